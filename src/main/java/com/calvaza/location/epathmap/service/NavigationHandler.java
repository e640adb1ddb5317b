/*
 * Turns an ordered SAILS route, a list of geo nodes that may span several floors, into a list of
 * prompt entries for turns, floor changes and the destination. For each position fix, it then
 * picks one entry and sets the text to show and speak. The constructor and getNavigationData both
 * prune near-duplicate nodes from the caller's list, split it into consecutive same-floor runs and
 * rebuild the entries. Voice-point state is carried over from stored entries at the same position.
 * getNavigationData then drops entries on floors already left and tests heading, off-route,
 * arrival, floor-change, turn and straight cases in a fixed order, returning at the first match.
 * Shared state is the entry list, the floor runs and a heading flag that persists between calls.
 */
package com.calvaza.location.epathmap.service;

import android.content.Context;
import android.text.TextUtils;

import com.sails.engine.LocationRegion;
import com.sails.engine.SAILS;
import com.sails.engine.SAILSMapView;
import com.sails.engine.overlay.ListOverlay;
import com.sails.engine.overlay.OverlayItem;
import com.calvaza.location.epathmap.utils.L;

import java.util.ArrayList;
import java.util.List;

/**
 * An instance holds the prompts for one route. The constructor builds them, and every
 * getNavigationData call rebuilds them from the route list it receives, so the list passed on the
 * latest call is what counts.
 */
public class NavigationHandler {
    private static String TAG = NavigationHandler.class.getName();
    /**
     * Half-width in degrees of each turn band around 90, 270, 45 and 315. With 22.5 the bands are
     * 67.5–112.5, 247.5–292.5, 22.5–67.5 and 292.5–337.5. Adjacent bands touch, so a shared edge
     * such as 67.5 goes to whichever band is tested first.
     */
    private static double TURN_BAND_HALF_WIDTH = 22.5;
    /**
     * Entries in route order; the first is the next prompt point. Matching between old and new
     * entries uses the exact latitude, longitude and floor of each entry's node.
     */
    private List<NavigationData> navigationDatas = new ArrayList<NavigationData>();
    /**
     * First entry remembered by removePreFirstPoint, so that a later call can tell when the old
     * second entry has moved to the front.
     */
    private NavigationData preFirstNavigationData;
    /**
     * Route split into runs of consecutive nodes sharing a floor, in route order; a floor visited
     * again later gets its own second run. Filled by classifyByFloorNumber and read by the floor
     * lookups and the mock-node builder.
     */
    private List<List<SAILS.GeoNode>> onPathAllPointsByFloorNumber = new ArrayList<List<SAILS.GeoNode>>();
    /**
     * True when the previous getNavigationData call found the user facing away from the first leg.
     * A second such call in a row enables the turn-round prompt.
     */
    private boolean isNegativeDirectionStart = false;
    /**
     * Cache for getCurrentFloorLastSelf. It keeps the last nonzero self found, so a floor with no
     * such entry returns the earlier value, or 0 if none was ever found.
     */
    private int currentFloorLastSelf = 0;


    public NavigationHandler(SAILS mSails, List<SAILS.GeoNode> currentAllPathNodes) {
        currentFloorLastSelf = 0;
        // The list is pruned in place, so the caller's own list loses near-duplicate nodes before
        // the entries are built from it.
        removeSimilarPoints(mSails, currentAllPathNodes);
        navigationHandlersForMultiFloor(currentAllPathNodes);
    }

    /**
     * Empties only the entries and the floor runs. The heading flag, the remembered first entry
     * and the cached self keep their values.
     */
    public void clear() {
        if (navigationDatas != null) {
            navigationDatas.clear();
        }
        if (onPathAllPointsByFloorNumber != null) {
            onPathAllPointsByFloorNumber.clear();
        }

    }

    public boolean isNaN(double v) {

        // Only NaN compares unequal to itself, so this is true for NaN and false for every other
        // double, infinities included.
        return (v != v);

    }


    /**
     * Runs follow route order, not floor value: floors 1,1,2,2,1 give the runs [1,1], [2,2] and
     * [1]. A null list leaves the old runs in place; otherwise they are discarded first.
     */
    public synchronized void classifyByFloorNumber(List<SAILS.GeoNode> list) {
        if (list == null) {
            return;
        }
        onPathAllPointsByFloorNumber.clear();
        // The flag starts at -1000, so any first node on a different floor opens the first run.
        int floorNumberFlag = -1000;
        List<SAILS.GeoNode> tempList = null;
        boolean isMustTocreateList = false;
        for (int i = 0; i < list.size(); i++) {
            if (floorNumberFlag != list.get(i).floornumber) {
                isMustTocreateList = true;
            }
            if (isMustTocreateList) {
                floorNumberFlag = list.get(i).floornumber;
                // A finished run is stored only when the next one opens.
                if (tempList != null) {
                    onPathAllPointsByFloorNumber.add(tempList);
                }
                tempList = new ArrayList<SAILS.GeoNode>();
                isMustTocreateList = false;
            }
            if (tempList != null) {
                tempList.add(list.get(i));
            }
        }
        // The run still open when the loop ends is stored here, because inside the loop a run is
        // stored only when its successor starts.
        onPathAllPointsByFloorNumber.add(tempList);
    }

    // 根据楼层获取每层第一个点
    private List<SAILS.GeoNode> getFirstGeoNodesByFloorNumber(int floornumber) {
        // Collects the first node of every run that starts on the given floor. A floor entered
        // twice along the route yields two nodes, in route order.
        List<SAILS.GeoNode> list = new ArrayList<SAILS.GeoNode>();
        for (int i = 0; i < onPathAllPointsByFloorNumber.size(); i++) {
            SAILS.GeoNode firstGeoNode = onPathAllPointsByFloorNumber.get(i).get(0);
            if (floornumber == firstGeoNode.floornumber) {
                list.add(firstGeoNode);
            }
        }
        return list;
    }

    /**
     * Returns the first node of the earliest run on the given floor, or null when no run matches.
     * When the current node lies in a region with a label, that first node must lie in a region
     * with the same label.
     */
    private SAILS.GeoNode getFirstGeoNodeByFloorNumber(SAILS mSails, SAILS.GeoNode currentGeoNode, int floornumber) {
        SAILS.GeoNode nextFirstGeoNode;
        LocationRegion lr0 = mSails.getInBuildingName(currentGeoNode.longitude, currentGeoNode.latitude);
        String currentBuild = null;
        if (lr0 != null && lr0.label != null) {
            currentBuild = lr0.label;
        }
        for (int i = 0; i < onPathAllPointsByFloorNumber.size(); i++) {
            nextFirstGeoNode = onPathAllPointsByFloorNumber.get(i).get(0);
            // An empty or missing label for the current node falls back to matching on floor
            // alone.
            if (!TextUtils.isEmpty(currentBuild)) {
                LocationRegion lr = mSails.getInBuildingName(nextFirstGeoNode.longitude, nextFirstGeoNode.latitude);
                if (null != lr && null != lr.label) {
                    String nextBuild = lr.label;
                    if (nextBuild.equals(currentBuild)) {
                        if (floornumber == nextFirstGeoNode.floornumber) {
                            return nextFirstGeoNode;
                        }
                    }
                }
            } else {
                if (floornumber == nextFirstGeoNode.floornumber) {
                    return nextFirstGeoNode;
                }
            }
        }
        return null;
    }

    /**
     * Checks entry i and entry i+index: entry i+index is returned when both lie on the given floor
     * and, if the current node has a labeled region, entry i+index shares that label. Example,
     * entry floors [1,1,2,2,2] and floor 2: index 0 gives entry 2, index 1 gives entry 3, index 2
     * gives entry 4. Returns null when no pair qualifies.
     */
    private NavigationData getIndexNavigationDataByFloor(SAILS mSails, SAILS.GeoNode currentGeoNode, int index, int floornumber) {
        LocationRegion lr0 = mSails.getInBuildingName(currentGeoNode.longitude, currentGeoNode.latitude);
        String currentBuild = null;
        if (lr0 != null && lr0.label != null) {
            currentBuild = lr0.label;
        }
        // The bound on i + index keeps the offset entry inside the list. With index+1 or fewer
        // entries the loop body never runs.
        for (int i = 0; navigationDatas != null && (i + index) < navigationDatas.size(); i++) {
            NavigationData nav = navigationDatas.get(i);
            NavigationData navSel = navigationDatas.get(i + index);
            SAILS.GeoNode geoNode = nav.getGeoNode();
            SAILS.GeoNode geoNodeSel = navSel.getGeoNode();
            if (!TextUtils.isEmpty(currentBuild)) {
                LocationRegion lr = mSails.getInBuildingName(geoNodeSel.longitude, geoNodeSel.latitude);
                if (null != lr && null != lr.label) {
                    String nextBuild = lr.label;
                    if (nextBuild.equals(currentBuild)) {
                        if (floornumber == geoNode.floornumber) {
                            if (floornumber == geoNodeSel.floornumber) {
                                return navSel;
                            }
                        }
                    }
                }
            } else {
                if (floornumber == geoNode.floornumber) {
                    if (floornumber == geoNodeSel.floornumber) {
                        return navSel;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Counts entries whose node is on the given floor, wherever they sit in the list.
     */
    private int getCurrentFloorNavigationDataSize(int floornumber) {
        int count = 0;
        for (int i = 0; i < navigationDatas.size(); i++) {
            SAILS.GeoNode geoNode = navigationDatas.get(i).getGeoNode();
            if (floornumber == geoNode.floornumber) {
                count++;
            }
        }

        return count;
    }

    /**
     * Returns the first entry on the given floor whose successor is on another floor, which is the
     * floor-change entry leaving it. Returns null in two cases: when that floor's entries run to
     * the end of the list, as on the destination floor, or when fewer than two entries exist.
     */
    private NavigationData getFloorLastNavigationData(int floornumber) {
        NavigationData navigationData = null;
        for (int i = 0; i < navigationDatas.size() - 1; i++) {
            NavigationData navigationData1 = navigationDatas.get(i);
            NavigationData navigationData2 = navigationDatas.get(i + 1);
            if (floornumber == navigationData1.getGeoNode().floornumber
                    && floornumber != navigationData2.getGeoNode().floornumber) {
                navigationData = navigationData1;
                break;
            }
        }

        return navigationData;
    }

    // 提取转弯数据：除最后一层外的各楼层
    public synchronized void navigationHandlersForMultiFloor(List<SAILS.GeoNode> allList) {
        // Builds all entries from scratch. Every run but the last adds its turn entries and one
        // floor-change entry at its end. The last run goes to navigationHandlersForSingleFloor for
        // its turns and the destination entry. Example, runs [A,B,C] on floor 1 and [D,E] on floor
        // 2: a turn at B if the bearing change falls in a band, an up entry to floor 2 at C, then
        // a destination entry at E.
        classifyByFloorNumber(allList);
        List<NavigationData> datas = new ArrayList<NavigationData>();
        for (int n = 0; n < onPathAllPointsByFloorNumber.size() - 1; n++) {
            List<SAILS.GeoNode> list = onPathAllPointsByFloorNumber.get(n);

            // A null run ends the method before anything is stored, so the previously stored
            // entries stay in place.
            if (list == null) {
                return;
            }
            int size = list.size();

            // A one-node run has no turns, and its only node becomes the floor-change entry.
            // Adjacent runs always differ in floor, so the else branch means the next floor is
            // lower.
            if (size == 1) {
                SAILS.GeoNode geoNode = list.get(size - 1);
                SAILS.GeoNode nextFloorNode = onPathAllPointsByFloorNumber.get(n + 1).get(0);
                // Direction 6 is up and 7 is down, which getDirection turns into the up and down
                // words of the floor prompt.
                if (nextFloorNode.floornumber > geoNode.floornumber) {
                    NavigationData navigationData = new NavigationData();
                    navigationData.setGeoNode(geoNode);
                    navigationData.setNaviDirection(6);
                    navigationData.setToFloor(nextFloorNode.floornumber + "");
                    // The mode is read from the region of the next run's first node, the point
                    // where the user arrives on the new floor.
                    navigationData.setChangeFloorMode(getChangeFloorMode(nextFloorNode));
                    datas.add(navigationData);
                } else {
                    NavigationData navigationData = new NavigationData();
                    navigationData.setGeoNode(geoNode);
                    navigationData.setNaviDirection(7);
                    navigationData.setToFloor(nextFloorNode.floornumber + "");
                    navigationData.setChangeFloorMode(getChangeFloorMode(nextFloorNode));
                    datas.add(navigationData);
                }
            } else {
                // Each triple of consecutive nodes gives the bearing change at its middle node; a
                // two-node run skips the loop. Example: bearings 300 then 30 wrap to 90, so the
                // middle node gets direction 2.
                for (int i = 0; i < size - 2; i++) {
                    double bearDiff = getDegreeDiff(list.get(i), list.get(i + 1), list.get(i + 2));
                    // Bands are tested in the order 90, 270, 45, 315. Changes below 22.5, above
                    // 337.5 or between 112.5 and 247.5 add no entry, so near-straight bends and
                    // sharp reversals are not prompted.
                    if (bearDiff >= 90 - TURN_BAND_HALF_WIDTH && bearDiff <= 90
                            + TURN_BAND_HALF_WIDTH) {// 90度右转
                        NavigationData navigationData = new NavigationData();
                        SAILS.GeoNode geoNode = list.get(i + 1);
                        navigationData.setGeoNode(geoNode);
                        navigationData.setNaviDirection(2);
                        datas.add(navigationData);
                    } else if (bearDiff >= 270 - TURN_BAND_HALF_WIDTH
                            && bearDiff <= 270 + TURN_BAND_HALF_WIDTH) {// 90度左转
                        NavigationData navigationData = new NavigationData();
                        SAILS.GeoNode geoNode = list.get(i + 1);
                        navigationData.setGeoNode(geoNode);
                        navigationData.setNaviDirection(1);
                        datas.add(navigationData);
                    } else if (bearDiff >= 45 - TURN_BAND_HALF_WIDTH
                            && bearDiff <= 45 + TURN_BAND_HALF_WIDTH) {// 45度右转
                        NavigationData navigationData = new NavigationData();
                        SAILS.GeoNode geoNode = list.get(i + 1);
                        navigationData.setGeoNode(geoNode);
                        navigationData.setNaviDirection(4);
                        datas.add(navigationData);
                    } else if (bearDiff >= 315 - TURN_BAND_HALF_WIDTH
                            && bearDiff <= 315 + TURN_BAND_HALF_WIDTH) {// 45度左转
                        NavigationData navigationData = new NavigationData();
                        SAILS.GeoNode geoNode = list.get(i + 1);
                        navigationData.setGeoNode(geoNode);
                        navigationData.setNaviDirection(3);
                        datas.add(navigationData);
                    }
                }

                // The run's last node carries the floor-change entry. Its direction, target floor
                // and mode come from comparing its floor with the next run's first node.
                NavigationData navigationData = new NavigationData();
                SAILS.GeoNode geoNode = list.get(size - 1);
                SAILS.GeoNode nextFloorNode = onPathAllPointsByFloorNumber.get(n + 1).get(0);
                if (nextFloorNode.floornumber > geoNode.floornumber) {
                    navigationData.setNaviDirection(6);
                    navigationData.setToFloor(nextFloorNode.floornumber + "");
                    navigationData.setChangeFloorMode(getChangeFloorMode(nextFloorNode));
                    // self and subtype come from the last node's region, or from the node before
                    // it when the last node has none. If neither node has a region, both values
                    // stay unset and only a log line is written.
                    SAILS.GeoNode geoNode1 = list.get(list.size() - 1);
                    LocationRegion belongsRegion1 = geoNode1.BelongsRegion;
                    if (belongsRegion1 != null) {
                        navigationData.setSelf(belongsRegion1.self);
                        navigationData.setSubtype(belongsRegion1.subtype);
                    } else {
                        geoNode1 = list.get(size - 2);
                        belongsRegion1 = geoNode1.BelongsRegion;
                        if (belongsRegion1 != null) {
                            navigationData.setSelf(belongsRegion1.self);
                            navigationData.setSubtype(belongsRegion1.subtype);
                        } else {
                            L.e(TAG, "last has pointer");
                        }
                    }


                }
                // The down branch mirrors the up branch. Adjacent runs never share a floor, so
                // exactly one of the two ifs runs.
                if (geoNode.floornumber > nextFloorNode.floornumber) {
                    navigationData.setNaviDirection(7);
                    navigationData.setToFloor(nextFloorNode.floornumber + "");
                    navigationData.setChangeFloorMode(getChangeFloorMode(nextFloorNode));
                    SAILS.GeoNode geoNode1 = list.get(list.size() - 1);
                    LocationRegion belongsRegion1 = geoNode1.BelongsRegion;
                    if (belongsRegion1 != null) {
                        navigationData.setSelf(belongsRegion1.self);
                        navigationData.setSubtype(belongsRegion1.subtype);
                    } else {
                        geoNode1 = list.get(size - 2);
                        belongsRegion1 = geoNode1.BelongsRegion;
                        if (belongsRegion1 != null) {
                            navigationData.setSelf(belongsRegion1.self);
                            navigationData.setSubtype(belongsRegion1.subtype);
                        } else {
                            L.e(TAG, "last has pointer");
                        }
                    }
                }
                navigationData.setGeoNode(geoNode);
                datas.add(navigationData);
            }

        }
        // The last run holds the destination, so it ends in an arrival entry rather than a floor
        // change.
        if (onPathAllPointsByFloorNumber.size() > 0) {
            navigationHandlersForSingleFloor(onPathAllPointsByFloorNumber.get(
                    onPathAllPointsByFloorNumber.size() - 1), datas);
        }

        // Working backwards, each entry whose floor differs from the entry before it gets that
        // floor as preFloor. This marks the first entry on each newly entered floor; index 0 never
        // gets a preFloor.
        for (int i = datas.size() - 1; i > 0; i--) {
            NavigationData data1 = datas.get(i);
            NavigationData data2 = datas.get(i - 1);
            if (data1.getGeoNode().floornumber != data2.getGeoNode().floornumber) {
                data1.setPreFloor(data2.getGeoNode().floornumber + "");
            }
        }

        // Stored through setNavigationDatas so that voice-point state from entries at the same
        // positions carries into the new entries.
        setNavigationDatas(datas);

    }

    /**
     * Maps the node's region subtype: stair gives 1, elevator 2, escalator 3. A null node, region
     * or subtype, or any other subtype, leaves the default 1.
     */
    private int getChangeFloorMode(SAILS.GeoNode geoNode) {
        int changeFloorMode = 1;
        if (null != geoNode) {
            LocationRegion lr = geoNode.BelongsRegion;
            if (null != lr && null != lr.subtype) {
                switch (lr.subtype) {
                    case "stair":
                        changeFloorMode = 1;
                        break;
                    case "elevator":
                        changeFloorMode = 2;
                        break;
                    case "escalator":
                        changeFloorMode = 3;
                        break;
                    default:
                        break;
                }
            }
        }
        return changeFloorMode;
    }

    /**
     * Replaces the stored entries with the given list. Each new entry takes the voice points and
     * voice-point index of every stored entry at exactly the same latitude, longitude and floor,
     * so the last match wins. A null or empty list leaves the stored entries untouched.
     */
    public synchronized void setNavigationDatas(List<NavigationData> navigationDatas) {
        if (null != navigationDatas && navigationDatas.size() > 0) {
            if (null != this.navigationDatas && this.navigationDatas.size() > 0) {
                for (int i = 0; i < navigationDatas.size(); i++) {
                    for (int j = 0; j < this.navigationDatas.size(); j++) {
                        SAILS.GeoNode geoNode = this.navigationDatas.get(j).getGeoNode();
                        SAILS.GeoNode geoNodeNew = navigationDatas.get(i).getGeoNode();
                        if (geoNode.latitude == geoNodeNew.latitude
                                && geoNode.longitude == geoNodeNew.longitude
                                && geoNode.floornumber == geoNodeNew.floornumber) {
                            navigationDatas.get(i).setVoicePoints(this.navigationDatas.get(j).getVoicePoints());
                            navigationDatas.get(i).setVoicePointIndex(this.navigationDatas.get(j).getVoicePointIndex());
                        }
                    }
                }
            }
            // The clear must come after the merge, because the loop above still reads the old
            // entries.
            this.navigationDatas.clear();
            this.navigationDatas.addAll(navigationDatas);
        }
    }

    /**
     * Passes the given entry's voice points to the first stored entry at the same latitude,
     * longitude and floor. The voice-point index is not passed on. Nothing changes when the list
     * is empty or no entry matches.
     */
    public void setNavigationData(NavigationData mNavigationData) {
        if (null != navigationDatas && navigationDatas.size() > 0) {
            for (int i = 0; i < navigationDatas.size(); i++) {
                SAILS.GeoNode geoNode = navigationDatas.get(i).getGeoNode();
                SAILS.GeoNode geoNodeNew = mNavigationData.getGeoNode();
                if (geoNode.latitude == geoNodeNew.latitude
                        && geoNode.longitude == geoNodeNew.longitude
                        && geoNode.floornumber == geoNodeNew.floornumber) {
                    navigationDatas.get(i).setVoicePoints(mNavigationData.getVoicePoints());
                    break;
                }
            }
        }
    }

    /**
     * 获取当前楼层的所有上楼下楼全部数据
     */
    public List<NavigationData> getCurrentFloorFirstData(SAILS mSails, int currentFloorNumber) {
        // For each run starting on the current floor, a new entry is made at the run's first node
        // for each stored entry on that floor that has a preFloor. A pair qualifies when both
        // region lookups return labels and the labels match, or when either lookup returns null. A
        // region with a null label adds nothing. Several qualifying entries add one new entry
        // each.
        List<NavigationData> navigationDatasFloor = new ArrayList<>();
        List<SAILS.GeoNode> geoNodes = getFirstGeoNodesByFloorNumber(currentFloorNumber);
        for (int j = 0; j < geoNodes.size(); j++) {
            SAILS.GeoNode geoNode = geoNodes.get(j);
            for (int i = 0; i < navigationDatas.size(); i++) {
                NavigationData navigationData = navigationDatas.get(i);
                if (geoNode != null && (navigationData.getGeoNode().floornumber == currentFloorNumber)) {
                    if (navigationData.getPreFloor() != null) {
                        LocationRegion lr1 = mSails.getInBuildingName(geoNode.longitude, geoNode.latitude);
                        LocationRegion lr2 = mSails.getInBuildingName(navigationData.getGeoNode().longitude, navigationData.getGeoNode().latitude);
                        if (null != lr1 && null != lr2 && lr1.label != null && lr2.label != null && lr1.label.equals(lr2.label)) {
                            NavigationData navigationData1 = new NavigationData();
                            navigationData1.setGeoNode(geoNode);
                            navigationData1.setPreFloor(navigationData.getPreFloor());
                            navigationDatasFloor.add(navigationData1);
                        }
                        if (null == lr1 || null == lr2) {
                            NavigationData navigationData1 = new NavigationData();
                            navigationData1.setGeoNode(geoNode);
                            navigationData1.setPreFloor(navigationData.getPreFloor());
                            navigationDatasFloor.add(navigationData1);
                        }
                    }
                }
            }
        }
        return navigationDatasFloor;

    }

    /**
     * Returns, in route order, the entries on the given floor that carry a target floor; these are
     * the floor-change entries leaving it.
     */
    public List<NavigationData> getCurrentFloorLastData(int currentFloor) {
        List<NavigationData> navigationDatasFloor = new ArrayList<>();
        for (int i = 0; i < navigationDatas.size(); i++) {
            NavigationData navigationData = navigationDatas.get(i);
            SAILS.GeoNode geoNode = navigationData.getGeoNode();
            if (geoNode.floornumber == currentFloor && navigationData.getToFloor() != null) {
                navigationDatasFloor.add(navigationData);
            }
        }
        return navigationDatasFloor;
    }

    // 提取转弯数据：最后一层
    public synchronized void navigationHandlersForSingleFloor(List<SAILS.GeoNode> list, List<NavigationData> datas) {
        // Appends to datas the turn entries of the destination run, using the same bands and
        // direction codes as the multi-floor pass. It then adds an entry with direction 5 at the
        // run's last node, which is the route's end. A null run leaves datas unchanged.
        if (list == null) {
            return;
        }

        int size = list.size();
        for (int i = 0; i < size - 2; i++) {
            double bearDiff = getDegreeDiff(list.get(i), list.get(i + 1), list.get(i + 2));
            if (bearDiff >= 90 - TURN_BAND_HALF_WIDTH && bearDiff <= 90
                    + TURN_BAND_HALF_WIDTH) {// 90度右转
                NavigationData navigationData = new NavigationData();
                SAILS.GeoNode geoNode = list.get(i + 1);
                navigationData.setGeoNode(geoNode);
                navigationData.setNaviDirection(2);
                datas.add(navigationData);
            } else if (bearDiff >= 270 - TURN_BAND_HALF_WIDTH
                    && bearDiff <= 270 + TURN_BAND_HALF_WIDTH) {// 90度左转
                NavigationData navigationData = new NavigationData();
                SAILS.GeoNode geoNode = list.get(i + 1);
                navigationData.setGeoNode(geoNode);
                navigationData.setNaviDirection(1);
                datas.add(navigationData);
            } else if (bearDiff >= 45 - TURN_BAND_HALF_WIDTH
                    && bearDiff <= 45 + TURN_BAND_HALF_WIDTH) {// 45度右转
                NavigationData navigationData = new NavigationData();
                SAILS.GeoNode geoNode = list.get(i + 1);
                navigationData.setGeoNode(geoNode);
                navigationData.setNaviDirection(4);
                datas.add(navigationData);
            } else if (bearDiff >= 315 - TURN_BAND_HALF_WIDTH
                    && bearDiff <= 315 + TURN_BAND_HALF_WIDTH) {// 45度左转
                NavigationData navigationData = new NavigationData();
                SAILS.GeoNode geoNode = list.get(i + 1);
                navigationData.setGeoNode(geoNode);
                navigationData.setNaviDirection(3);
                datas.add(navigationData);
            }
        }

        // The last node always gets an entry, even for a one-node run, where the turn loop never
        // runs.
        NavigationData navigationData = new NavigationData();
        SAILS.GeoNode geoNode = list.get(size - 1);
        navigationData.setGeoNode(geoNode);
        navigationData.setNaviDirection(5);
        datas.add(navigationData);

        for (int j = 0; j < datas.size(); j++) {
            // Logs every entry collected so far on all floors, not only those of this run.
            L.d(TAG, datas.get(j).getNavigationText() + "楼层 " + datas.get(j).getGeoNode().floornumber);
        }
    }

    /**
     * Returns the entry to show for this fix. Apart from the fresh empty entry, it is one of the
     * stored entries, changed in place along with its voice points. A voice point is made
     * STATUS_READY only when it is still STATUS_OFF, or also STATUS_FAILED for the first straight
     * prompt. isGuide 0 turns off both heading prompts. Each call rebuilds the entries from
     * currentAllPathNodes and prunes that list.
     */
    public synchronized NavigationData getNavigationData(SAILS.GeoNode currentGeoNode,
                                                         SAILS mSails, List<SAILS.GeoNode> currentAllPathNodes,
                                                         List<OverlayItem> myLocationOverlayItems, ListOverlay myLocationOverlay,
                                                         SAILSMapView mMapView, Context mContext, int isGuide) {

        // Rebuilding on every call keeps the entries in step with the route list passed in now.
        removeSimilarPoints(mSails, currentAllPathNodes);
        navigationHandlersForMultiFloor(currentAllPathNodes);

        //及时删除以前楼层的导航信息
        for (int j = 0; currentGeoNode != null && j < navigationDatas.size(); j++) {
            // Leading entries are removed until one is on the current floor. Setting j to -1 makes
            // the next test look at index 0 again. If no entry is on the current floor, the list
            // ends up empty and the empty entry below is returned.
            SAILS.GeoNode geoNode = navigationDatas.get(j).getGeoNode();
            if (geoNode.floornumber == currentGeoNode.floornumber) {
               break;
            }
            navigationDatas.remove(j);
            j = -1;
        }


        // A fresh entry with no text is what callers get when nothing is left to guide.
        NavigationData navigationData = new NavigationData();

        // A missing fix or a NaN coordinate returns the positioning-failed message, which asks the
        // user to move to an open area.
        if (currentGeoNode == null || isNaN(currentGeoNode.longitude) || isNaN(currentGeoNode.latitude)) {
            navigationData.setNavigationText("当前室内定位失败，请到开阔地！");
            navigationData.setNavigationVoiceText("当前室内定位失败，请到开阔地！");
            return navigationData;
        }



        if (navigationDatas.isEmpty() || currentAllPathNodes == null || currentAllPathNodes.isEmpty()) {
            return navigationData;
        }
        // From here on the first stored entry is the target, and the branches below write into it.
        navigationData = navigationDatas.get(0);

        SAILS.GeoNode nextGeoNode = navigationData.getGeoNode();
        double distanceToNext = getDistance(mSails, currentGeoNode, nextGeoNode);
        // The distance left on this floor: from the user to the first entry, plus the legs between
        // the following entries up to the first floor change.
        double distanceCurrentFloor = getCurrentFloorDistance(mSails, currentGeoNode);
        List<NavigationData.VoicePoint> voicePoints = navigationData.getVoicePoints();

        //获取第一个导航点
        SAILS.GeoNode firstGeoNode = currentAllPathNodes.get(0);
        // extraDistanceToNext is positive when the user is farther from the next point than the
        // route start is. Example: 12 to the next point and a route start 8 from it give 4.
        double distanceFirstGeo = getDistance(mSails, currentGeoNode, firstGeoNode);
        double extraDistanceToNext = distanceToNext - getDistance(mSails, firstGeoNode, nextGeoNode);

        double bearDegree = SAILS.GetBearDegree(firstGeoNode.longitude,
                firstGeoNode.latitude, nextGeoNode.longitude, nextGeoNode.latitude);
        double userHeading = mSails.getUserHeading();
        // Heading minus the bearing of the first leg, wrapped into 0 to 360. Example: heading 10
        // and bearing 200 give -190, then 170, which lies in the facing-away range.
        double bearDiff = userHeading - bearDegree;
        if (bearDiff < 0) {
            bearDiff += 360;
        }
        //当前用户方向与路线方向夹角在90到270度之间，连续两次时提醒用户调整方向与路线方向一致
        boolean isNegativeDirection = false;
        // A facing-away reading only counts on the second consecutive call. The first one only
        // sets isNegativeDirectionStart, and any reading outside 90 to 270 clears it.
        if (bearDiff < 270 && bearDiff > 90) {
            if (isNegativeDirectionStart) {
                isNegativeDirection = true;
            }
            isNegativeDirectionStart = true;
        } else {
            isNegativeDirectionStart = false;

        }

        // 掉头
        if (extraDistanceToNext > voicePoints.get(NavigationData.INDEX_TURN_ROUND).getMilestone() && isNegativeDirection
                && isGuide != 0 && distanceCurrentFloor > voicePoints.get(NavigationData.INDEX_TURN_ROUND).getMilestone()
                + voicePoints.get(NavigationData.INDEX_TURN_ROUND).getCeilOffset()) {
            // Full turn-round prompt. It needs all of these: the user is farther off than the
            // turn-round milestone, has faced away on two calls in a row, guidance is on, and more
            // than that milestone plus its ceiling offset remains on this floor. It also sets
            // forcePlay.
            String navigationText = "请调整方向与路线方向一致";
            String navigationVoiceText = "请调整方向与路线方向一致";
            navigationData.setNavigationText(navigationText);
            navigationData.setNavigationVoiceText(navigationVoiceText);
            navigationData.setForcePlay(true);
            navigationData.setVoicePointIndex(NavigationData.INDEX_TURN_ROUND);
            if (voicePoints.get(navigationData.getVoicePointIndex()).getPlayStatus() == NavigationData.STATUS_OFF) {//没有播放的状态
                voicePoints.get(NavigationData.INDEX_TURN_ROUND).setPlayStatus(NavigationData.STATUS_READY);
            }
            return navigationData;

        } else if (isNegativeDirectionStart && isGuide != 0 && distanceCurrentFloor > voicePoints.get(NavigationData.INDEX_TURN_ROUND).getMilestone()
                + voicePoints.get(NavigationData.INDEX_TURN_ROUND).getCeilOffset()) {
            // After a single facing-away reading only the text is set, and no voice point changes.
            String navigationText = "请调整方向与路线方向一致";
            navigationData.setNavigationText(navigationText);
            return navigationData;
        }

        // 离路线起点超过3米时提示沿路线行走
        if (distanceFirstGeo > 3 && distanceCurrentFloor > voicePoints.get(NavigationData.INDEX_UPDOWN).getMilestone()
                + voicePoints.get(NavigationData.INDEX_UPDOWN).getCeilOffset()) {
            // More than 3 from the route start, with more of the floor route left than the UPDOWN
            // milestone plus ceiling: the user is told to follow the route, with direction 5 and
            // the SWERVE_FRONT voice point.
            String navigationText = "请沿路线行走";
            navigationData.setNavigationText(navigationText);
            navigationData.setNavigationVoiceText(navigationText);
            navigationData.setVoicePointIndex(NavigationData.INDEX_SWERVE_FRONT);
            navigationData.setNaviDirection(5);
            if (voicePoints.get(navigationData.getVoicePointIndex()).getPlayStatus() == NavigationData.STATUS_OFF) {//没有播放的状态
                voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).setPlayStatus(NavigationData.STATUS_READY);
            }
            return navigationData;
        } else if (navigationDatas.size() == 1
                && currentGeoNode.floornumber == navigationDatas.get(navigationDatas.size() - 1).getGeoNode().floornumber
                && currentGeoNode.floornumber == currentAllPathNodes.get(currentAllPathNodes.size() - 1).floornumber
                && (distanceCurrentFloor <= 21)) {
            //到达最终点的情况
            String navigationText = getDistanceShow(distanceCurrentFloor) + "米后" + "到达目的地";
            // Arrival case: only the destination entry remains, the user, that entry and the route
            // end share a floor, and at most 21 of route is left. The text gives the floored
            // distance and then reaching the destination, with direction 10.
            navigationData.setNavigationText(navigationText);
            navigationData.setNavigationVoiceText(navigationText);
            navigationData.setNaviDirection(10);
            navigationData.setForcePlay(true);
            navigationData.setVoicePointIndex(NavigationData.INDEX_NEAR_DESTINATION);
            voicePoints = navigationData.getVoicePoints();
            if (voicePoints.get(NavigationData.INDEX_NEAR_DESTINATION).getPlayStatus()
                    == NavigationData.STATUS_OFF) {//没有播放的状态
                voicePoints.get(NavigationData.INDEX_NEAR_DESTINATION).setPlayStatus(NavigationData.STATUS_READY);
            }
            return navigationData;
        }  else if (navigationDatas.size() == 2
                && currentGeoNode.floornumber == navigationDatas.get(navigationDatas.size() - 1).getGeoNode().floornumber
                && currentGeoNode.floornumber == currentAllPathNodes.get(currentAllPathNodes.size() - 1).floornumber
                && (distanceCurrentFloor <= 21)) {
            // With two entries left, the message moves to the second entry, the destination, when
            // the two lie closer than the SWERVE_FRONT milestone of the first entry. Otherwise
            // control falls through to the general cases.
            NavigationData navigationData1 = navigationDatas.get(1);
            SAILS.GeoNode secondGeoNode = navigationData1.getGeoNode();
            double distanceNextToSecond = getDistance(mSails, nextGeoNode, secondGeoNode);
            if (distanceNextToSecond < voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone()) {
                //到达最终点的情况
                String navigationText = getDistanceShow(distanceCurrentFloor) + "米后" + "到达目的地";
                navigationData = navigationDatas.get(1);
                navigationData.setNavigationText(navigationText);
                navigationData.setNavigationVoiceText(navigationText);
                navigationData.setNaviDirection(10);
                navigationData.setForcePlay(true);
                navigationData.setVoicePointIndex(NavigationData.INDEX_NEAR_DESTINATION);
                voicePoints = navigationData.getVoicePoints();
                if (voicePoints.get(NavigationData.INDEX_NEAR_DESTINATION).getPlayStatus() == NavigationData.STATUS_OFF) {//没有播放的状态
                    voicePoints.get(NavigationData.INDEX_NEAR_DESTINATION).setPlayStatus(NavigationData.STATUS_READY);
                }
                return navigationData;
            }
        }

        // With one entry, distanceNextToSecond stays 0 and the turn block below is skipped.
        SAILS.GeoNode secondGeoNode = null;
        NavigationData navigationData1 = null;
        double distanceNextToSecond = 0;
        if (navigationDatas.size() > 1) {
            navigationData1 = navigationDatas.get(1);
            secondGeoNode = navigationData1.getGeoNode();
            distanceNextToSecond = getDistance(mSails, nextGeoNode, secondGeoNode);
            // Debug output of the user, the next two points and the distances between them.
            L.d("ddd","currentGeoNode:"+currentGeoNode.latitude+","+currentGeoNode.longitude+","+currentGeoNode.floornumber);
            L.d("ddd","nextGeoNode:"+nextGeoNode.latitude+","+nextGeoNode.longitude+","+nextGeoNode.floornumber);
            L.d("ddd","secondGeoNode:"+secondGeoNode.latitude+","+secondGeoNode.longitude+","+secondGeoNode.floornumber);
            L.d("ddd","distanceX:"+distanceToNext+", distanceY:"+distanceNextToSecond);
            L.d("ddd","currentFloorDistance:"+distanceCurrentFloor+"");
        }
        //是否还有后续导航点
        if (navigationDatas.size() > 1) {
            //上下楼的导航
            NavigationData navigationDataLocal = getFloorLastNavigationData(currentGeoNode.floornumber);
            // Floor-change case: the entry leaving the current floor has a target floor, and the
            // floor route left is within the UPDOWN milestone plus ceiling. The message is then
            // built on that entry rather than on the first one.
            if (navigationDataLocal != null && navigationDataLocal.getToFloor() != null
                    && distanceCurrentFloor <= voicePoints.get(NavigationData.INDEX_UPDOWN).getMilestone()
                    + voicePoints.get(NavigationData.INDEX_UPDOWN).getCeilOffset()) {
                navigationData = navigationDataLocal;
                voicePoints = navigationData.getVoicePoints();
                // The text says to go up or down to the target floor. The voice text names the
                // escalator, elevator or stairs when the subtype is one of those.
                String navigationText = "请" + getDirection(navigationData.getNaviDirection()) + navigationData.getToFloor() + "楼";
                String subType = navigationData.getSubtype();

                String navigationVoiceText = navigationText;
                if (subType != null) {
                    if (subType.equals("escalator")) {
                        navigationVoiceText = "请乘扶梯" + getDirection(navigationData.getNaviDirection()) + navigationData.getToFloor() + "楼";
                    } else if (subType.equals("elevator")) {
                        navigationVoiceText = "请乘电梯" + getDirection(navigationData.getNaviDirection()) + navigationData.getToFloor() + "楼";
                    } else if (subType.equals("stair")) {
                        navigationVoiceText = "请走楼梯" + getDirection(navigationData.getNaviDirection()) + navigationData.getToFloor() + "楼";
                    }
                }
                // toFloor is always set from an int during the build pass, so parsing gives back
                // the target floor number.
                int floor = Integer.parseInt(navigationData.getToFloor());

                // The first three entries on the target floor supply the first turn after arrival,
                // plus the two after it, for a then-suffix.
                NavigationData firstAfterNavigationData = getIndexNavigationDataByFloor(mSails, currentGeoNode, 0, floor);
                NavigationData secondAfterNavigationData = getIndexNavigationDataByFloor(mSails, currentGeoNode, 1, floor);
                NavigationData thirdAfterNavigationData = getIndexNavigationDataByFloor(mSails, currentGeoNode, 2, floor);

                if (null != firstAfterNavigationData) {
                    SAILS.GeoNode nextFloorGeoNode = firstAfterNavigationData.getGeoNode();
                    // If no run on the target floor matches, this is null, getDistance returns 0
                    // and no suffix is added.
                    SAILS.GeoNode nextFloorFirstGeoNode = getFirstGeoNodeByFloorNumber(mSails, currentGeoNode, floor);

                    double nextFloor = getDistance(mSails, nextFloorFirstGeoNode, nextFloorGeoNode);

                    double nextFloorF = 0;
                    double nextFloorS = 0;
                    // The suffix is added only when the first turn on the new floor lies more than
                    // 1 from the point where the floor is entered.
                    if (nextFloor > 1) {
                        int direction = firstAfterNavigationData.getNaviDirection();

                        if (null != secondAfterNavigationData && null != thirdAfterNavigationData) {
                            SAILS.GeoNode nextFloorSecondGeoNode = secondAfterNavigationData.getGeoNode();
                            SAILS.GeoNode nextFloorThirdGeoNode = thirdAfterNavigationData.getGeoNode();

                            double nextFloor1 = getDistance(mSails, nextFloorGeoNode, nextFloorSecondGeoNode);
                            double nextFloor2 = getDistance(mSails, nextFloorSecondGeoNode, nextFloorThirdGeoNode);
                            nextFloorF = nextFloor1;
                            nextFloorS = nextFloor2;
                            // Two same-side 90-degree turns close together, followed by a long
                            // leg, merge into back-left (8) or back-right (9). Example with a
                            // milestone of 10: left turns 3 apart, then a leg of 20, give 8.
                            if (nextFloor1 < voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone()
                                    && firstAfterNavigationData.getNaviDirection() == secondAfterNavigationData.getNaviDirection()
                                    && nextFloor2 >= voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone()) {
                                if (firstAfterNavigationData.getNaviDirection() == 1) {
                                    direction = 8;
                                } else if (firstAfterNavigationData.getNaviDirection() == 2) {
                                    direction = 9;
                                }
                            }
                        }
                        // A first turn farther away than the SWERVE_FRONT milestone turns the
                        // suffix into go-straight (0). This test runs last, so it overrides 8 and
                        // 9.
                        if (nextFloor > voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone()) {
                            direction = 0;
                        }

                        L.d("ddd", "nextFloor:" + nextFloor + "," + nextFloorF + "," + nextFloorS+ ",direction:"+ direction);

                        navigationText = navigationText + " 之后" + getDirection(direction);
                        navigationVoiceText = navigationVoiceText + "。之后" + getDirection(direction);
                    }
                }

                navigationData.setNavigationText(navigationText);
                navigationData.setNavigationVoiceText(navigationVoiceText);

                navigationData.setForcePlay(true);
                navigationData.setVoicePointIndex(NavigationData.INDEX_UPDOWN);
                if (voicePoints.get(navigationData.getVoicePointIndex()).getPlayStatus() == NavigationData.STATUS_OFF) {//没有播放的状态
                    voicePoints.get(NavigationData.INDEX_UPDOWN).setPlayStatus(NavigationData.STATUS_READY);
                }
                return navigationData;
            } else if (distanceToNext >= 1 && distanceToNext <= voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone()
                    - voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).getFloorOffset() && distanceNextToSecond > voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone()) {
                //临近转弯点，且下一个转弯点较远
                int naviDirection = navigationData.getNaviDirection();
                // Close-turn case: the user is between 1 and the milestone minus floor offset from
                // the next point, and the point after it lies beyond the milestone. The text gives
                // the floored distance and the turn, or the follow-the-route text for direction 5.
                String navigationText = getDistanceShow(distanceToNext) + "米后" + getDirection(naviDirection);

                if (naviDirection == 5) {
                    navigationText = "请沿路线行走";
                }
                navigationData.setNavigationText(navigationText);

                // Voice is set only inside the SWERVE window, while SWERVE is still off and
                // SWERVE_FRONT has not been played. This voice is therefore skipped once the ahead
                // prompt has played.
                if (distanceToNext > voicePoints.get(NavigationData.INDEX_SWERVE).getMilestone()
                        - voicePoints.get(NavigationData.INDEX_SWERVE).getFloorOffset()
                        && distanceToNext <= voicePoints.get(NavigationData.INDEX_SWERVE).getMilestone()
                        + voicePoints.get(NavigationData.INDEX_SWERVE).getCeilOffset()
                        && voicePoints.get(NavigationData.INDEX_SWERVE).getPlayStatus() == NavigationData.STATUS_OFF
                        && voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).getPlayStatus() != NavigationData.STATUS_PLAYED) {//没有播放的状态
                    navigationData.setNavigationVoiceText(getDirection(naviDirection));
                    //距离在转弯点附近
                    navigationData.setVoicePointIndex(NavigationData.INDEX_SWERVE);
                    voicePoints.get(NavigationData.INDEX_SWERVE).setPlayStatus(NavigationData.STATUS_READY);
                }
                return navigationData;
            } else if (distanceToNext >= voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone()
                    - voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).getFloorOffset()
                    && distanceToNext <= voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone()
                    + voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).getCeilOffset() && distanceNextToSecond >= voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone()) {
                //满足前方转弯的提示
                String navigationText = getDistanceShow(distanceToNext) + "米后" + getDirection(navigationData.getNaviDirection());
                // Turn-ahead case: the distance lies inside the SWERVE_FRONT window and the
                // following point is at least the milestone away. The voice says ahead plus the
                // turn, except for 3 and 4, whose wording already describes walking front-left or
                // front-right.
                String navigationVoiceText = "前方" + getDirection(navigationData.getNaviDirection());
                if (navigationData.getNaviDirection() == 3 || navigationData.getNaviDirection() == 4) {
                    navigationVoiceText = getDirection(navigationData.getNaviDirection());
                }
                navigationData.setNavigationText(navigationText);
                navigationData.setNavigationVoiceText(navigationVoiceText);
                navigationData.setVoicePointIndex(NavigationData.INDEX_SWERVE_FRONT);
                if (voicePoints.get(navigationData.getVoicePointIndex()).getPlayStatus() == NavigationData.STATUS_OFF) {//没有播放的状态
                    voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).setPlayStatus(NavigationData.STATUS_READY);
                }
                return navigationData;
            } else if (distanceToNext >= 1 && distanceToNext <= voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone()
                    - voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).getFloorOffset() && distanceNextToSecond < voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone() && distanceNextToSecond > 0) {
                // 两个同向转弯点相距很近时合并为向后方行走
                String navigationText = "请沿路线行走";
                // Close turns lying close to each other, with a gap above 0. The default is
                // follow-the-route (5). When the first two entries turn the same way (1 or 2) and
                // a third entry lies at least the milestone beyond the second, the result is
                // back-left 8 or back-right 9.
                int dir = 5;
                if (navigationDatas.size() > 2) {
                    NavigationData navigationData2 = navigationDatas.get(2);
                    SAILS.GeoNode geoNode3 = navigationData2.getGeoNode();
                    double distanceTemp = getDistance(mSails, secondGeoNode, geoNode3);
                    if (navigationData.getNaviDirection() == navigationData1.getNaviDirection()
                            && navigationData.getNaviDirection() == 1
                            && distanceTemp >= voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone()) {
                        navigationText = getDistanceShow(distanceToNext) + "米后" + "向左后方行走";
                        dir = 8;
                    } else if (navigationData.getNaviDirection() == navigationData1.getNaviDirection()
                            && navigationData.getNaviDirection() == 2
                            && distanceTemp >= voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone()) {
                        navigationText = getDistanceShow(distanceToNext) + "米后" + "向右后方行走";
                        dir = 9;
                    }
                }
                navigationData.setNavigationText(navigationText);
                navigationData.setNavigationVoiceText(navigationText);
                navigationData.setVoicePointIndex(NavigationData.INDEX_SWERVE_FRONT);
                navigationData.setNaviDirection(dir);
                if (voicePoints.get(navigationData.getVoicePointIndex()).getPlayStatus() == NavigationData.STATUS_OFF) {//没有播放的状态
                    voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).setPlayStatus(NavigationData.STATUS_READY);
                }
                return navigationData;
            }
        }

        // Straight prompts apply only while the next point is on the user's floor.
        if (currentGeoNode.floornumber == nextGeoNode.floornumber) {
            // 第一次直行
            if ((voicePoints.get(NavigationData.INDEX_STRAIGHT).getPlayStatus() == NavigationData.STATUS_OFF ||
                    voicePoints.get(NavigationData.INDEX_STRAIGHT).getPlayStatus() == NavigationData.STATUS_FAILED)
                    && distanceToNext >= voicePoints.get(NavigationData.INDEX_STRAIGHT).getMilestone() -
                    voicePoints.get(NavigationData.INDEX_STRAIGHT).getFloorOffset()) {
                // The first straight prompt is given while INDEX_STRAIGHT is off or failed and the
                // distance is at least its milestone minus floor offset.
                return getGoStraightData(distanceToNext, navigationData);
            }

            // 继续直行
            else if (distanceToNext >= voicePoints.get(NavigationData.INDEX_STRAIGHT4).getMilestone() +
                    voicePoints.get(NavigationData.INDEX_STRAIGHT4).getCeilOffset()
                    && distanceToNext <= voicePoints.get(NavigationData.INDEX_STRAIGHT5).getMilestone() +
                    voicePoints.get(NavigationData.INDEX_STRAIGHT5).getCeilOffset()) {
                // Continue-straight bands are tested from STRAIGHT5 down to STRAIGHT1. Each band
                // runs from the lower point's milestone plus ceiling to its own milestone plus
                // ceiling. A distance on a shared edge takes the higher band: with zero ceilings,
                // STRAIGHT4 at 40 and STRAIGHT5 at 50, both 45 and 40 pick STRAIGHT5.
                return getContinueGoStraightData(distanceToNext, navigationData, NavigationData.INDEX_STRAIGHT5);
            }

            else if (distanceToNext >= voicePoints.get(NavigationData.INDEX_STRAIGHT3).getMilestone() +
                    voicePoints.get(NavigationData.INDEX_STRAIGHT3).getCeilOffset()
                    && distanceToNext <= voicePoints.get(NavigationData.INDEX_STRAIGHT4).getMilestone() +
                    voicePoints.get(NavigationData.INDEX_STRAIGHT4).getCeilOffset()) {
                return getContinueGoStraightData(distanceToNext, navigationData, NavigationData.INDEX_STRAIGHT4);
            }

            else if (distanceToNext >= voicePoints.get(NavigationData.INDEX_STRAIGHT2).getMilestone() +
                    voicePoints.get(NavigationData.INDEX_STRAIGHT2).getCeilOffset()
                    && distanceToNext <= voicePoints.get(NavigationData.INDEX_STRAIGHT3).getMilestone() +
                    voicePoints.get(NavigationData.INDEX_STRAIGHT3).getCeilOffset()) {
                return getContinueGoStraightData(distanceToNext, navigationData, NavigationData.INDEX_STRAIGHT3);
            }

            else if (distanceToNext >= voicePoints.get(NavigationData.INDEX_STRAIGHT1).getMilestone() +
                    voicePoints.get(NavigationData.INDEX_STRAIGHT1).getCeilOffset()
                    && distanceToNext <= voicePoints.get(NavigationData.INDEX_STRAIGHT2).getMilestone() +
                    voicePoints.get(NavigationData.INDEX_STRAIGHT2).getCeilOffset()) {
                return getContinueGoStraightData(distanceToNext, navigationData, NavigationData.INDEX_STRAIGHT2);
            }

            else if (distanceToNext >= voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone() +
                    voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).getCeilOffset()
                    && distanceToNext <= voicePoints.get(NavigationData.INDEX_STRAIGHT1).getMilestone() +
                    voicePoints.get(NavigationData.INDEX_STRAIGHT1).getCeilOffset()) {
                // The lowest band starts at the upper edge of the SWERVE_FRONT window, where the
                // turn-ahead case stops.
                return getContinueGoStraightData(distanceToNext, navigationData, NavigationData.INDEX_STRAIGHT1);
            }
        }

        // A fix outside every band, or a next point on another floor, gets the first entry without
        // any text set in this call.
        return navigationData;
    }

    /**
     * Sets the text with the floored distance, the short straight voice text, direction 0 and the
     * INDEX_STRAIGHT voice point. It readies that point under the same test the caller used.
     */
    private NavigationData getGoStraightData(double distanceToNext, NavigationData navigationData) {

        List<NavigationData.VoicePoint> voicePoints = navigationData.getVoicePoints();

        String navigationText = "请直行" + getDistanceShow(distanceToNext) + "米";
        String navigationVoiceText = "请直行";
        navigationData.setNavigationText(navigationText);
        navigationData.setNavigationVoiceText(navigationVoiceText);
        navigationData.setNaviDirection(0);

        navigationData.setVoicePointIndex(NavigationData.INDEX_STRAIGHT);
        if ((voicePoints.get(NavigationData.INDEX_STRAIGHT).getPlayStatus() == NavigationData.STATUS_OFF ||
                voicePoints.get(NavigationData.INDEX_STRAIGHT).getPlayStatus() == NavigationData.STATUS_FAILED)
                && distanceToNext >= voicePoints.get(NavigationData.INDEX_STRAIGHT).getMilestone() -
                voicePoints.get(NavigationData.INDEX_STRAIGHT).getFloorOffset()) {
            voicePoints.get(NavigationData.INDEX_STRAIGHT).setPlayStatus(NavigationData.STATUS_READY);
        }
        return navigationData;

    }

    /**
     * Same as the first straight prompt but for the band's index, with continue-straight voice
     * text. It readies the point only from STATUS_OFF, not FAILED, and only at or beyond that
     * band's milestone minus floor offset.
     */
    private NavigationData getContinueGoStraightData(double distanceToNext, NavigationData navigationData, final int index) {
        List<NavigationData.VoicePoint> voicePoints = navigationData.getVoicePoints();

        String navigationText = "请直行" + getDistanceShow(distanceToNext) + "米";
        String navigationVoiceText = "请继续直行";
        navigationData.setNavigationText(navigationText);
        navigationData.setNavigationVoiceText(navigationVoiceText);
        navigationData.setNaviDirection(0);

        navigationData.setVoicePointIndex(index);
        if (voicePoints.get(navigationData.getVoicePointIndex()).getPlayStatus() == NavigationData.STATUS_OFF
                && distanceToNext >= voicePoints.get(index).getMilestone()
                - voicePoints.get(index).getFloorOffset()) {
            voicePoints.get(index).setPlayStatus(NavigationData.STATUS_READY);
        }
        return navigationData;
    }

    /**
     * Builds evenly spaced nodes along each floor run, reading the runs from the last
     * classifyByFloorNumber call. Each leg gives int(distance*10) nodes from its start to its end
     * inclusive. Example: a leg of 2.35 gives 23 nodes over 22 equal steps. A one-node run gives a
     * copy of its node, and a null run makes the whole result null.
     */
    public List<SAILS.GeoNode> productMockNodesForMultiFloor(SAILS mSails) {
        List<SAILS.GeoNode> mockNodes = new ArrayList<SAILS.GeoNode>();
        for (int n = 0; n < onPathAllPointsByFloorNumber.size(); n++) {
            List<SAILS.GeoNode> list = onPathAllPointsByFloorNumber.get(n);

            if (list == null) {
                return null;
            }
            int listSize = list.size();
            if (listSize == 1) {
                SAILS.GeoNode geoNode = new SAILS.GeoNode(list.get(0).longitude, list.get(0).latitude);
                geoNode.floornumber = list.get(0).floornumber;
                geoNode.floorname = list.get(0).floorname;
                mockNodes.add(geoNode);
            } else {
                for (int i = 0; i < listSize - 1; i++) {
                    double longitudePre = list.get(i).longitude;
                    double latitudePre = list.get(i).latitude;

                    double longitudeNext = list.get(i + 1).longitude;
                    double latitudeNext = list.get(i + 1).latitude;

                    double distance = mSails.getMapDistanceByLngLat(longitudePre, latitudePre, longitudeNext, latitudeNext);
                    int length = (int) (distance * 10);
                    for (int j = 0; j < length; j++) {
                        // A length of 1 would make the step divisor zero, so only the start node
                        // is added. A leg under 0.1 gives length 0 and adds no nodes.
                        if (length != 1) {
                            double mockLongitude = longitudePre + (longitudeNext - longitudePre) / (length - 1) * j;
                            double mockLatitude = latitudePre + (latitudeNext - latitudePre) / (length - 1) * j;
                            SAILS.GeoNode geoNode = new SAILS.GeoNode(mockLongitude, mockLatitude);
                            geoNode.floornumber = list.get(i).floornumber;
                            geoNode.floorname = list.get(i).floorname;
                            mockNodes.add(geoNode);
                        } else {
                            SAILS.GeoNode geoNode = new SAILS.GeoNode(longitudePre, latitudePre);
                            geoNode.floornumber = list.get(i).floornumber;
                            geoNode.floorname = list.get(i).floorname;
                            mockNodes.add(geoNode);
                            break;
                        }
                    }
                }
            }
        }
        return mockNodes;
    }


    /**
     * 处理转弯点距离小于0.5米或者移除两点距离小于0.5米的点
     */
    private synchronized void removeSimilarPoints(SAILS mSails, List<SAILS.GeoNode> geoNodeList) {
        // Removes, in place, the second node of any same-floor pair closer than 0.5, unless that
        // node's region has a nonzero self. A pair whose distance lookup fails measures 0 and so
        // also counts as close. Example: A and B 0.3 apart on one floor, B without a region: B is
        // removed and the scan starts again.
        if (geoNodeList == null) {
            return;
        }
        for (int i = 0; i < geoNodeList.size() - 1; i++) {
            SAILS.GeoNode geoNode = geoNodeList.get(i);
            SAILS.GeoNode geoNodeNext = geoNodeList.get(i + 1);
            double geoDistance = getDistance(mSails, geoNode, geoNodeNext);
            if (geoDistance < 0.5 && geoNode.floornumber == geoNodeNext.floornumber) {
                LocationRegion belongsRegion = geoNodeNext.BelongsRegion;
                //过楼梯当作转弯点不删除。
                if (belongsRegion == null || belongsRegion.self == 0) {
                    geoNodeList.remove(i + 1);
                    // Setting i to -1 makes the loop restart at index 0 after the list has
                    // shifted.
                    i = -1;//删除后从头重新遍历
                }
            }
        }
    }


    /**
     * 计算当前线与前一条线的夹角
     */
    private double getDegreeDiff(SAILS.GeoNode geoNode1, SAILS.GeoNode geoNode2, SAILS.GeoNode geoNode3) {
        // Returns the bearing of the second leg minus that of the first, wrapped once by 360. With
        // bearings in 0 to 360 the result stays in that range. Example: 350 then 10 give -340,
        // then 20, which lies below every turn band.
        double bearFirst = SAILS.GetBearDegree(geoNode1.longitude,
                geoNode1.latitude, geoNode2.longitude, geoNode2.latitude);
        double bearNext = SAILS.GetBearDegree(geoNode2.longitude,
                geoNode2.latitude, geoNode3.longitude, geoNode3.latitude);
        double bearDiff = bearNext - bearFirst;
        if (bearDiff < 0) {
            bearDiff += 360;
        }
        return bearDiff;
    }

    // 靠近起点时移除第一个导航点，并记住新的第一个导航点
    private void removePreFirstPoint(double distanceToDashPoint) {
        // Drops the first entry in two cases: the user is within 3 and nothing is remembered yet,
        // or the user is within 6 and the remembered entry is now second. It then remembers the
        // current first entry. Example: remembered X, list [Y, X], distance 5: Y is dropped and X
        // is remembered.
        if (navigationDatas.size() > 0 && preFirstNavigationData == null && distanceToDashPoint < 3)
            navigationDatas.remove(0);
        if (navigationDatas.size() > 1 && preFirstNavigationData != null && preFirstNavigationData.getGeoNode().floornumber == navigationDatas.get(1).getGeoNode().floornumber
                && preFirstNavigationData.getGeoNode().latitude == navigationDatas.get(1).getGeoNode().latitude
                && preFirstNavigationData.getGeoNode().longitude == navigationDatas.get(1).getGeoNode().longitude && distanceToDashPoint <= 6)
            navigationDatas.remove(0);
        if (navigationDatas.size() > 0)
            preFirstNavigationData = navigationDatas.get(0);
    }


    //获得本楼层剩余路线的距离
    public double getCurrentFloorDistance(SAILS mSails, SAILS.GeoNode currentGeoNode) {
        // With no entries the result is 0. A null node skips the user-to-first-entry part and adds
        // only the same-floor legs.
        double distance = 0;

        if (navigationDatas.size() > 0 && currentGeoNode != null) {
            SAILS.GeoNode geoNodeFirst = navigationDatas.get(0).getGeoNode();
            distance += getDistance(mSails, currentGeoNode, geoNodeFirst);
        }
        for (int k = 0; k < navigationDatas.size() - 1; k++) {
            SAILS.GeoNode firstGeoNode = navigationDatas.get(k).getGeoNode();
            SAILS.GeoNode secondGeoNode = navigationDatas.get(k + 1).getGeoNode();
            if (firstGeoNode.floornumber != secondGeoNode.floornumber) {
                break;
            }
            distance += getDistance(mSails, firstGeoNode, secondGeoNode);
        }
        return distance;
    }


    /**
     * Takes the first entry on the floor with a nonzero self and caches that value. When no such
     * entry exists, the earlier cached value is returned.
     */
    public int getCurrentFloorLastSelf(int currentFloorNumber) {
        for (int k = 0; k < navigationDatas.size(); k++) {
            SAILS.GeoNode firstGeoNode = navigationDatas.get(k).getGeoNode();
            if (firstGeoNode.floornumber == currentFloorNumber) {
                if (navigationDatas.get(k).getSelf() != 0) {
                    currentFloorLastSelf = navigationDatas.get(k).getSelf();
                    break;
                }

            }
        }

        return currentFloorLastSelf;
    }


    /**
     * Maps direction codes to Chinese prompt fragments: 1 and 2 are left and right turns, 3 and 4
     * front-left and front-right, 8 and 9 back-left and back-right, 0 straight, 6 and 7 up and
     * down. 5, 10 and any other code give the follow-the-route text.
     */
    private String getDirection(final int navigationDirection) {
        String direction = "";
        switch (navigationDirection) {
            case 1:
                direction = "左转";
                break;
            case 2:
                direction = "右转";
                break;
            case 3:
                direction = "向左前方行走";
                break;
            case 4:
                direction = "向右前方行走";
                break;
            case 0:
                direction = "请直行";
                break;
            case 6:
                direction = "上";
                break;
            case 7:
                direction = "下";
                break;
            case 9:
                direction = "向右后方行走";
                break;
            case 8:
                direction = "向左后方行走";
                break;
            default:
                direction = "请沿路线行走";
                break;
        }
        return direction;
    }


    /**
     * Floors the distance for display, with 1 as the minimum. 0.7 gives 1 and 12.9 gives 12;
     * negatives and NaN also give 1, since (int) of NaN is 0.
     */
    private int getDistanceShow(double distance) {
        int distanceShow = 1;

        if ((int) Math.floor(distance) > 0) {
            distanceShow = (int) Math.floor(distance);
        }
        return distanceShow;
    }

    /**
     * If the distance call throws, for example on a missing node, 0 is returned.
     */
    private double getDistance(SAILS mSails, SAILS.GeoNode geoNode1, SAILS.GeoNode geoNode2) {
        // All thresholds in this class, such as 0.5, 3 and 21, are compared against the values
        // this map distance call returns.
        try {
            return mSails.getMapDistanceByLngLat(geoNode1.longitude, geoNode1.latitude, geoNode2.longitude, geoNode2.latitude);
        } catch (Exception e) {
            return 0;
        }
    }


}
