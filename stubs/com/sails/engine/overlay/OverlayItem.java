package com.sails.engine.overlay;

/**
 * Stand-in for the SAILS engine's map overlay item, part of its renderer. NavigationHandler only
 * takes it as a parameter.
 */
public class OverlayItem {
}
