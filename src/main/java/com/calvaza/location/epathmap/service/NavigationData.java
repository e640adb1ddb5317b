/*
 * Holds one navigation prompt for one path node: the node, a direction code, floor-change details,
 * region self and subtype, display and voice texts, and a list of voice points. The constructor
 * builds that list from VOICE_POINT_METRES. voicePointIndex picks the point that applies now, and
 * callers read and set that point's playStatus to decide whether to speak it. getVoicePoints
 * returns the list itself, so a status set by one caller is seen by every holder of the same
 * entry.
 */
package com.calvaza.location.epathmap.service;

import com.sails.engine.SAILS;

import java.util.ArrayList;
import java.util.List;

/**
 * One navigation prompt entry at one path node. naviDirection: 0 straight, 1/2 turn left/right,
 * 3/4 forward left/right, 5 follow the route or arrive, 6/7 up/down, 8/9 back left/right, 10 near
 * the destination. changeFloorMode: 1 stair, 2 elevator, 3 escalator. Each entry has its own voice
 * points, one per prompt kind, whose play status keeps a prompt from being spoken twice.
 */
public class NavigationData {
    /**
     * Play states of a VoicePoint; a new point starts at STATUS_OFF.
     */
    public static final int STATUS_OFF = 0;
    public static final int STATUS_READY = 1;
    public static final int STATUS_PLAYED = 2;
    public static final int STATUS_FAILED = 3;

    /**
     * Positions in voicePoints and rows of VOICE_POINT_METRES, one per prompt kind; e.g.
     * INDEX_TURN_ROUND = 9 picks row {3, 1, 1}, and INDEX_STRAIGHT1 to INDEX_STRAIGHT5 pick
     * milestones 20, 40, 60, 80 and 100 m.
     */
    public static final int INDEX_STRAIGHT = 0;
    public static final int INDEX_STRAIGHT1 = 1;
    public static final int INDEX_STRAIGHT2 = 2;
    public static final int INDEX_STRAIGHT3 = 3;
    public static final int INDEX_STRAIGHT4 = 4;
    public static final int INDEX_STRAIGHT5 = 5;
    public static final int INDEX_SWERVE_FRONT = 6;
    public static final int INDEX_SWERVE = 7;
    public static final int INDEX_UPDOWN = 8;
    public static final int INDEX_TURN_ROUND = 9;
    public static final int INDEX_NEAR_DESTINATION = 10;

    /** Milestone, floorOffset and ceilOffset in metres, in the order of the INDEX_ constants. */
    private static final double[][] VOICE_POINT_METRES = {
            {12, 1, 1}, {20, 1, 1}, {40, 1, 1}, {60, 1, 1}, {80, 1, 1}, {100, 1, 1},
            {10, 1, 1}, {3, 1, 1}, {10, 1, 1}, {3, 1, 1}, {20, 1, 1}};

    private SAILS.GeoNode geoNode;
    private int naviDirection;
    /**
     * Floor names held as strings; the tests expect "2" here for a climb from floor 1, and "1" in
     * preFloor on arrival.
     */
    private String toFloor;
    private String preFloor;
    private int changeFloorMode;
    private int self;
    private String subtype;
    private String navigationText;
    private String navigationVoiceText;
    /**
     * The wrong-way test expects this true on a repeated turn-round prompt.
     */
    private boolean forcePlay;
    /**
     * Callers use it as getVoicePoints().get(getVoicePointIndex()), so it must stay within the
     * list's bounds, which are 0 to 10 for the default list.
     */
    private int voicePointIndex;
    /**
     * Initialised before the constructor body runs, so the constructor's adds land in this list.
     */
    private List<VoicePoint> voicePoints = new ArrayList<VoicePoint>();

    /**
     * Adds eleven points, one per row, in INDEX_ order, so list position equals the INDEX_
     * constant; each starts at STATUS_OFF.
     */
    public NavigationData() {
        for (double[] metres : VOICE_POINT_METRES) {
            voicePoints.add(new VoicePoint(metres[0], metres[1], metres[2]));
        }
    }

    public SAILS.GeoNode getGeoNode() {
        return geoNode;
    }

    public void setGeoNode(SAILS.GeoNode geoNode) {
        this.geoNode = geoNode;
    }

    public int getNaviDirection() {
        return naviDirection;
    }

    public void setNaviDirection(int naviDirection) {
        this.naviDirection = naviDirection;
    }

    public String getToFloor() {
        return toFloor;
    }

    public void setToFloor(String toFloor) {
        this.toFloor = toFloor;
    }

    public String getPreFloor() {
        return preFloor;
    }

    public void setPreFloor(String preFloor) {
        this.preFloor = preFloor;
    }

    public int getChangeFloorMode() {
        return changeFloorMode;
    }

    public void setChangeFloorMode(int changeFloorMode) {
        this.changeFloorMode = changeFloorMode;
    }

    public int getSelf() {
        return self;
    }

    public void setSelf(int self) {
        this.self = self;
    }

    public String getSubtype() {
        return subtype;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public String getNavigationText() {
        return navigationText;
    }

    public void setNavigationText(String navigationText) {
        this.navigationText = navigationText;
    }

    public String getNavigationVoiceText() {
        return navigationVoiceText;
    }

    public void setNavigationVoiceText(String navigationVoiceText) {
        this.navigationVoiceText = navigationVoiceText;
    }

    public boolean isForcePlay() {
        return forcePlay;
    }

    public void setForcePlay(boolean forcePlay) {
        this.forcePlay = forcePlay;
    }

    public int getVoicePointIndex() {
        return voicePointIndex;
    }

    public void setVoicePointIndex(int voicePointIndex) {
        this.voicePointIndex = voicePointIndex;
    }

    /**
     * Returns the live list, not a copy, so setting a point's status through it changes this
     * entry.
     */
    public List<VoicePoint> getVoicePoints() {
        return voicePoints;
    }

    /**
     * Replaces the whole list; lookups by INDEX_ constant then need at least eleven points in it.
     */
    public void setVoicePoints(List<VoicePoint> voicePoints) {
        this.voicePoints = voicePoints;
    }

    /**
     * A prompt due when the distance left comes within milestone, less floorOffset and plus
     * ceilOffset, in metres.
     */
    public static class VoicePoint {
        /**
         * With floorOffset and ceilOffset this sets the band: the INDEX_SWERVE point {3, 1, 1} is
         * due from 4 m down to 2 m left.
         */
        private final double milestone;
        private final double floorOffset;
        private final double ceilOffset;
        /**
         * The only mutable field; it starts at STATUS_OFF and changes only through setPlayStatus.
         */
        private int playStatus = STATUS_OFF;

        public VoicePoint(double milestone, double floorOffset, double ceilOffset) {
            this.milestone = milestone;
            this.floorOffset = floorOffset;
            this.ceilOffset = ceilOffset;
        }

        public double getMilestone() {
            return milestone;
        }

        public double getFloorOffset() {
            return floorOffset;
        }

        public double getCeilOffset() {
            return ceilOffset;
        }

        public int getPlayStatus() {
            return playStatus;
        }

        public void setPlayStatus(int playStatus) {
            this.playStatus = playStatus;
        }
    }
}
