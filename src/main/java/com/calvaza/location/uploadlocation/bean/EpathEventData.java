/*
 * Plain getter/setter bean holding iBeacon readings as a string, plus a building id.
 */
package com.calvaza.location.uploadlocation.bean;

/**
 * 描述：Ibeacon数据的bean　
 */
public class EpathEventData {

    /**
     * iBeacons : {"00000005":53,"00000002":47}
     * buildingId : null
     */
    private String iBeacons;
    /**
     * This field is separate from iBeacons and differs only in case. getiBeacons/setiBeacons and
     * getIbeacons/setIbeacons each touch only their own field, so a value set through one pair is
     * not seen through the other.
     */
    private String ibeacons;
    private String buildingId;

    public String getiBeacons() {
        return iBeacons;
    }

    public void setiBeacons(String iBeacons) {
        this.iBeacons = iBeacons;
    }

    public String getIbeacons() {
        return ibeacons;
    }

    public void setIbeacons(String ibeacons) {
        this.ibeacons = ibeacons;
    }

    public String getBuildingId() {
        return buildingId;
    }

    public void setBuildingId(String buildingId) {
        this.buildingId = buildingId;
    }
}
