package com.sails.engine;

/**
 * Stand-in for the SAILS engine's map view, a renderer that is not rebuilt here. NavigationHandler
 * only takes it as a parameter.
 */
public class SAILSMapView {
}
