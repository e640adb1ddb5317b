package com.calvaza.location.epathmap.model.bean;

/**
 * Location data collected in the background, handed to EpathLocationBackgroundListener.
 */
public class BackgroundData {
}
