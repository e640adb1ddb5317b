package com.sails.engine;

/**
 * Stand-in for the SAILS engine's map region: a building, or a stair, elevator or escalator that
 * a path node belongs to.
 */
public class LocationRegion {
    public String label;
    public int self;
    /** "stair", "elevator" or "escalator" for a floor connector. */
    public String subtype;
    /** The longitude/latitude box that SAILS.getInBuildingName tests. */
    public double minLongitude;
    public double minLatitude;
    public double maxLongitude;
    public double maxLatitude;
}
