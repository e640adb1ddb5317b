package com.sails.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SAILS positioning engine, which is not served by any registry. It does the
 * geometry for real; the heading and the buildings, which the engine measures and reads from its
 * map, are told to it by the caller through userHeading and buildings.
 */
public class SAILS {
    private static final double EARTH_RADIUS = 6371000;

    /** The user's heading in degrees, clockwise from north. */
    public double userHeading;
    /** The building regions whose longitude/latitude boxes getInBuildingName tests. */
    public List<LocationRegion> buildings = new ArrayList<LocationRegion>();

    /**
     * Compass bearing from the first point to the second, in degrees clockwise from north, from 0
     * up to 360.
     */
    public static double GetBearDegree(double lon1, double lat1, double lon2, double lat2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dLon = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dLon) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLon);
        double bearing = Math.toDegrees(Math.atan2(y, x));
        return bearing < 0 ? bearing + 360 : bearing;
    }

    /** Ground distance between the two points in metres (haversine). */
    public double getMapDistanceByLngLat(double lon1, double lat1, double lon2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** The first building whose box holds the point, else null. */
    public LocationRegion getInBuildingName(double lon, double lat) {
        for (LocationRegion region : buildings) {
            if (lon >= region.minLongitude && lon <= region.maxLongitude
                    && lat >= region.minLatitude && lat <= region.maxLatitude) {
                return region;
            }
        }
        return null;
    }

    public double getUserHeading() {
        return userHeading;
    }

    /** A point on the map, with the floor it lies on and the region that holds it. */
    public static class GeoNode {
        public double longitude;
        public double latitude;
        public int floornumber;
        public String floorname;
        public LocationRegion BelongsRegion;

        public GeoNode(double longitude, double latitude) {
            this.longitude = longitude;
            this.latitude = latitude;
        }
    }
}
