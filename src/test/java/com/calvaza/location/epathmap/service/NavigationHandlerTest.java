/*
 * Runs NavigationHandler under Robolectric on short synthetic routes laid out in metres around a
 * fixed origin. The tests check the floor-change entries the constructor builds and the texts,
 * voice texts and play status returned along a walk. They also cover the prompts for a failed
 * position or the wrong heading, floor distance, mock walk nodes, how play status carries over,
 * turn bands, connector modes, dropping of short legs, and merged backward turns. Each handler
 * gets its own copy of the route, since the pruning test shows the constructor removes nodes from
 * the list in place.
 */
package com.calvaza.location.epathmap.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sails.engine.LocationRegion;
import com.sails.engine.SAILS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NavigationHandlerTest {
    /**
     * Degrees of latitude per metre, at about 111194 m per degree. METRE_LON divides by cos 31°
     * because a degree of longitude is shorter at the origin's latitude.
     */
    private static final double METRE_LAT = 1 / 111194.0;
    private static final double METRE_LON = METRE_LAT / Math.cos(Math.toRadians(31));
    /**
     * A single SAILS per test instance; the wrong-way test sets userHeading on it before later
     * calls.
     */
    private final SAILS sails = new SAILS();

    /** A node x metres east and y metres north of the origin. */
    private static SAILS.GeoNode node(double x, double y, int floor, LocationRegion region) {
        // For example, node(0, 30) lies 30 × METRE_LAT degrees north of (121, 31).
        SAILS.GeoNode node = new SAILS.GeoNode(121 + x * METRE_LON, 31 + y * METRE_LAT);
        node.floornumber = floor;
        node.BelongsRegion = region;
        return node;
    }

    private static SAILS.GeoNode node(double x, double y) {
        return node(x, y, 1, null);
    }

    private static LocationRegion region(int self, String subtype) {
        LocationRegion region = new LocationRegion();
        region.self = self;
        region.subtype = subtype;
        return region;
    }

    /** North 30 m, right turn, east 20 m to a connector; on floor 2 north 15 m, left, west 25 m. */
    private static List<SAILS.GeoNode> twoFloorRoute(String connector) {
        // Both connector nodes share this region with self 7, which the tests read back as self
        // and subtype.
        LocationRegion region = region(7, connector);
        // Nodes 2 and 3 sit at the same spot on floors 1 and 2, which makes the floor change.
        return new ArrayList<>(Arrays.asList(node(0, 0), node(0, 30), node(20, 30, 1, region),
                node(20, 30, 2, region), node(20, 45, 2, null), node(-5, 45, 2, null)));
    }

    /**
     * The position becomes the first node of the remaining path, which is how every test calls
     * getNavigationData.
     */
    private NavigationData promptAt(NavigationHandler handler, SAILS.GeoNode here, List<SAILS.GeoNode> ahead, int isGuide) {
        List<SAILS.GeoNode> path = new ArrayList<>();
        path.add(here);
        path.addAll(ahead);
        return handler.getNavigationData(here, sails, path, null, null, null, RuntimeEnvironment.getApplication(), isGuide);
    }

    private static int status(NavigationData prompt) {
        // Play status of the voice point that the prompt currently selects.
        return prompt.getVoicePoints().get(prompt.getVoicePointIndex()).getPlayStatus();
    }

    @Test
    public void constructorBuildsTheMultiFloorPromptList() {
        List<SAILS.GeoNode> route = twoFloorRoute("elevator");
        // This adds a leg of only 0.3 m, making seven nodes.
        route.add(1, node(0, 0.3));
        NavigationHandler handler = new NavigationHandler(sails, route);
        // Back to six, so the constructor dropped the short leg from the list it was given.
        assertEquals(6, route.size());

        // The floor-1 exit is expected to be one entry: direction 6 (up), to floor "2", mode 2
        // (elevator), self 7 and the connector subtype.
        List<NavigationData> up = handler.getCurrentFloorLastData(1);
        assertEquals(1, up.size());
        assertEquals(6, up.get(0).getNaviDirection());
        assertEquals("2", up.get(0).getToFloor());
        assertEquals(2, up.get(0).getChangeFloorMode());
        assertEquals(7, up.get(0).getSelf());
        assertEquals("elevator", up.get(0).getSubtype());
        assertTrue(handler.getCurrentFloorLastData(2).isEmpty());

        // The first entry on floor 2 is expected at the arrival node route.get(3), with preFloor
        // "1".
        List<NavigationData> arrived = handler.getCurrentFloorFirstData(sails, 2);
        assertEquals(1, arrived.size());
        assertEquals(route.get(3), arrived.get(0).getGeoNode());
        assertEquals("1", arrived.get(0).getPreFloor());
    }

    @Test
    public void walkGetsThePromptsInOrder() {
        List<SAILS.GeoNode> route = twoFloorRoute("elevator");
        NavigationHandler handler = new NavigationHandler(sails, new ArrayList<>(route));
        // Each row holds a position as x,y in metres, the route index where the remaining path
        // starts, the expected display text and the expected voice text. At "0,20" the turn at
        // (0,30) is 10 m ahead.
        String[][] walk = {
                {"0,0", "1", "请直行30米", "请直行"},
                {"0,10", "1", "请直行20米", "请继续直行"},
                {"0,20", "1", "10米后右转", "前方右转"},
                {"0,27", "1", "3米后右转", "右转"},
                {"12,30", "2", "请上2楼 之后请直行", "请乘电梯上2楼。之后请直行"},
                {"20,35", "4", "10米后左转", "前方左转"},
                {"15,45", "5", "20米后到达目的地", "20米后到达目的地"}};
        for (String[] step : walk) {
            String[] xy = step[0].split(",");
            // An index above 3 puts the user on floor 2; e.g. row "20,35" has index 4.
            SAILS.GeoNode here = node(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]),
                    Integer.parseInt(step[1]) > 3 ? 2 : 1, null);
            NavigationData prompt = promptAt(handler, here, route.subList(Integer.parseInt(step[1]), route.size()), 0);
            assertEquals(step[2], prompt.getNavigationText());
            assertEquals(step[3], prompt.getNavigationVoiceText());
            // Every step expects READY, because this test never marks a point as played.
            assertEquals(NavigationData.STATUS_READY, status(prompt));
        }
    }

    @Test
    public void failedPositionAndWrongWayGetTheirOwnPrompts() {
        List<SAILS.GeoNode> route = twoFloorRoute("stair");
        NavigationHandler handler = new NavigationHandler(sails, new ArrayList<>(route));
        String failed = "当前室内定位失败，请到开阔地！";
        // A null position and a NaN longitude are both expected to give the position-failed text.
        assertEquals(failed, handler.getNavigationData(null, sails, route, null, null, null, null, 0).getNavigationText());
        assertEquals(failed, promptAt(handler, node(Double.NaN, 0), route, 0).getNavigationVoiceText());

        // This point is 5 m south of the start, which is behind the route.
        SAILS.GeoNode behind = node(0, -5);
        assertEquals("请沿路线行走", handler.getNavigationData(behind, sails, route, null, null, null, null, 0).getNavigationText());
        // A heading of 180 faces away from the northward first leg.
        sails.userHeading = 180;
        // With isGuide 1, the first call gives the turn-round text but leaves INDEX_TURN_ROUND
        // OFF. Only the identical second call is expected to set the voice text, forcePlay and
        // READY.
        NavigationData first = handler.getNavigationData(behind, sails, route, null, null, null, null, 1);
        assertEquals("请调整方向与路线方向一致", first.getNavigationText());
        assertEquals(NavigationData.STATUS_OFF, first.getVoicePoints().get(NavigationData.INDEX_TURN_ROUND).getPlayStatus());
        NavigationData second = handler.getNavigationData(behind, sails, route, null, null, null, null, 1);
        assertEquals("请调整方向与路线方向一致", second.getNavigationVoiceText());
        assertTrue(second.isForcePlay());
        assertEquals(NavigationData.STATUS_READY, status(second));
    }

    @Test
    public void currentFloorDistanceAndLastSelf() {
        List<SAILS.GeoNode> route = twoFloorRoute("escalator");
        NavigationHandler handler = new NavigationHandler(sails, new ArrayList<>(route));
        // On floor 1 the distance is 30 m north plus 20 m east to the connector, which gives 50.
        assertEquals(50, handler.getCurrentFloorDistance(sails, route.get(0)), 0.01);
        assertEquals(7, handler.getCurrentFloorLastSelf(1));
    }

    @Test
    public void mockNodesLieAboutTenToTheMetreAlongEachFloor() {
        List<SAILS.GeoNode> route = twoFloorRoute("escalator");
        NavigationHandler handler = new NavigationHandler(sails, new ArrayList<>(route));
        List<SAILS.GeoNode> walk = handler.productMockNodesForMultiFloor(sails);
        // The route is 30 + 20 + 15 + 25 = 90 m, which at about ten nodes per metre gives roughly
        // 900 nodes; the range allows for rounding on each leg.
        assertTrue(walk.size() >= 896 && walk.size() <= 900);
        SAILS.GeoNode last = walk.get(walk.size() - 1);
        assertEquals(0, sails.getMapDistanceByLngLat(last.longitude, last.latitude,
                route.get(5).longitude, route.get(5).latitude), 0.01);
        for (int i = 1; i < walk.size(); i++) {
            SAILS.GeoNode a = walk.get(i - 1);
            SAILS.GeoNode b = walk.get(i);
            // Steps stay under 0.11 m, and the floor never goes down, since the walk climbs from 1
            // to 2.
            assertTrue(sails.getMapDistanceByLngLat(a.longitude, a.latitude, b.longitude, b.latitude) < 0.11);
            assertTrue(b.floornumber >= a.floornumber);
        }
    }

    @Test
    public void playStatusOutlivesRebuildsAndSetNavigationDataAndClear() {
        List<SAILS.GeoNode> route = twoFloorRoute("elevator");
        NavigationHandler handler = new NavigationHandler(sails, new ArrayList<>(route));
        // At (0,20) the turn is 10 m ahead, so the near-turn voice text is expected.
        NavigationData prompt = promptAt(handler, node(0, 20), route.subList(1, 6), 0);
        assertEquals("前方右转", prompt.getNavigationVoiceText());
        prompt.getVoicePoints().get(prompt.getVoicePointIndex()).setPlayStatus(NavigationData.STATUS_PLAYED);
        // Moving 0.2 m and asking again is expected to return a point that still reads PLAYED.
        assertEquals(NavigationData.STATUS_PLAYED, status(promptAt(handler, node(0, 20.2), route.subList(1, 6), 0)));

        // This entry is for route.get(1) with its INDEX_STRAIGHT point already PLAYED. After
        // setNavigationData, the start position is expected to give the second voice text of the
        // walk table rather than the first.
        NavigationData played = new NavigationData();
        played.setGeoNode(route.get(1));
        played.getVoicePoints().get(NavigationData.INDEX_STRAIGHT).setPlayStatus(NavigationData.STATUS_PLAYED);
        NavigationHandler fresh = new NavigationHandler(sails, new ArrayList<>(route));
        fresh.setNavigationData(played);
        assertEquals("请继续直行", promptAt(fresh, route.get(0), route.subList(1, 6), 0).getNavigationVoiceText());

        // After clear there should be no mock nodes and no floor data.
        fresh.clear();
        assertTrue(fresh.productMockNodesForMultiFloor(sails).isEmpty());
        assertTrue(fresh.getCurrentFloorLastData(1).isEmpty());
    }

    @Test
    public void turnBandsLeftAndRight() {
        // Each case turns at (0,10) onto a 15 m leg at the given bearing, measured clockwise from
        // north. 90° and 270° are expected as right and left turns, 45° and 315° as forward right
        // and forward left, and 10° as straight with no turn text.
        Object[][] cases = {{90.0, "10米后右转"}, {270.0, "10米后左转"}, {45.0, "10米后向右前方行走"},
                {315.0, "10米后向左前方行走"}, {10.0, "请直行24米"}};
        for (Object[] c : cases) {
            double bearing = Math.toRadians((Double) c[0]);
            List<SAILS.GeoNode> path = new ArrayList<>(Arrays.asList(node(0, 0), node(0, 10),
                    node(15 * Math.sin(bearing), 10 + 15 * Math.cos(bearing))));
            NavigationHandler handler = new NavigationHandler(sails, new ArrayList<>(path));
            assertEquals(c[1], promptAt(handler, path.get(0), path.subList(1, 3), 0).getNavigationText());
        }
    }

    @Test
    public void changeFloorModesFollowTheConnector() {
        // Each row holds the connector subtype, the expected mode and the expected voice prefix; a
        // null subtype expects mode 1 and the plain go-up text.
        String[][] cases = {{"stair", "1", "请走楼梯上2楼"}, {"elevator", "2", "请乘电梯上2楼"},
                {"escalator", "3", "请乘扶梯上2楼"}, {null, "1", "请上2楼"}};
        for (String[] c : cases) {
            List<SAILS.GeoNode> route = twoFloorRoute(c[0]);
            NavigationHandler handler = new NavigationHandler(sails, new ArrayList<>(route));
            assertEquals(Integer.parseInt(c[1]), handler.getCurrentFloorLastData(1).get(0).getChangeFloorMode());
            // From (15,30), 5 m short of the connector, the voice is expected to be the
            // floor-change text with a fixed suffix.
            String voice = promptAt(handler, node(15, 30), route.subList(2, 6), 0).getNavigationVoiceText();
            assertEquals(c[2] + "。之后请直行", voice);
        }
    }

    @Test
    public void pointsUnderHalfAMetreAreDroppedUnlessTheirRegionHasSelf() {
        List<SAILS.GeoNode> path = new ArrayList<>(Arrays.asList(node(0, 0), node(0, 0.4), node(0, 20)));
        new NavigationHandler(sails, path);
        // The 0.4 m leg is dropped in place, which leaves two nodes.
        assertEquals(2, path.size());

        path = new ArrayList<>(Arrays.asList(node(0, 0), node(0, 0.4, 1, region(3, "stair")), node(0, 20)));
        new NavigationHandler(sails, path);
        // The same short leg is kept when its node belongs to a region with self 3.
        assertEquals(3, path.size());
    }

    @Test
    public void twoCloseTurnsTheSameWayMergeIntoOneBackwardPrompt() {
        // The path goes 5 m north, 4 m to one side and then 20 m south: two right turns for side 1
        // and two left turns for side -1. The test expects one backward prompt at 5 m, with
        // direction 9 for right and 8 for left.
        for (int side : new int[]{1, -1}) {
            List<SAILS.GeoNode> path = new ArrayList<>(Arrays.asList(node(0, 0), node(0, 5),
                    node(4 * side, 5), node(4 * side, -15)));
            NavigationHandler handler = new NavigationHandler(sails, new ArrayList<>(path));
            NavigationData prompt = promptAt(handler, path.get(0), path.subList(1, 4), 0);
            assertEquals(side == 1 ? "5米后向右后方行走" : "5米后向左后方行走", prompt.getNavigationText());
            assertEquals(side == 1 ? 9 : 8, prompt.getNaviDirection());
        }
    }
}
