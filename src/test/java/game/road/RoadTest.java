/*
 * Tests Road geometry on track 1, built from the same level and config files the game loads.
 * Distances and coordinates are 16.16 values and are compared in whole units through units, with
 * small tolerances for rounding.
 */
package game.road;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import pelnetor.seed3D.drivers.SceneRenderer;
import pelnetor.seed3D.math.Vector3;
import pelnetor.seed3D.world.tiledLandscape.LandscapeLoader;
import pelnetor.tools.BinaryPropertyTable;

public class RoadTest {

    static BinaryPropertyTable table(String name) throws Exception {
        return new BinaryPropertyTable(Files.readAllBytes(Paths.get("src/main/resources", name)));
    }

    /** Track 1 as loadLevel builds it; the renderer holds the mesh slots that the layout fills. */
    static Road track1() throws Exception {
        new SceneRenderer();
        return new Road(table("track1.level"), table("track1.cfg"), false);
    }

    private static long units(long fixed) {
        // Rounds to the nearest unit: 98304 (1.5) becomes 2 and -98304 becomes -1, since
        // Math.round rounds halves up.
        return Math.round(fixed / 65536.0);
    }

    @Test
    public void layoutGivesTheClosedLoopAndItsObjects() throws Exception {
        Road road = track1();
        assertEquals(39879, units(road.totalLength), 2);
        // halfLength is totalLength / 2 in integer division.
        assertEquals(road.totalLength / 2, road.halfLength);
        assertEquals(7000, units(road.startPos.x));
        assertEquals(1700, units(road.startPos.z));
        // Twelve markers of the repeating objects and five one-off billboards.
        assertEquals(17, LandscapeLoader.objects.length);
        assertEquals(8L << 16, road.roadWidth);
        assertEquals(1L << 16, road.sideWidth);
        // d2obj names give their number, and a leading slash makes no difference.
        assertEquals(12, LandscapeLoader.parseObjectIndex("d2obj12"));
        assertEquals(3, LandscapeLoader.parseObjectIndex("/d2obj3"));
        assertEquals(307, LandscapeLoader.parseObjectIndex("g7"));
    }

    @Test
    public void distanceLookupsWrapAroundTheLap() throws Exception {
        Road road = track1();
        Vector3 start = new Vector3(road.pointOnRoad(0L, 0));
        // Distance 0 lies at (7000, 1750), while startPos at z 1700 projects to about 50, so z
        // falls as distance grows.
        assertEquals(7000, units(start.x));
        assertEquals(1750, units(start.z));
        Vector3 behind = new Vector3(road.pointOnRoad(-100L << 16, 0));
        Vector3 lapOn = new Vector3(road.pointOnRoad(road.totalLength - (100L << 16), 20));
        // A negative distance wraps: -100 gives the same point as totalLength - 100, at z 1850,
        // which is 100 units before distance 0.
        assertEquals(units(lapOn.x), units(behind.x));
        assertEquals(units(lapOn.z), units(behind.z));
        assertEquals(1850, units(behind.z));
        // Eleven sample distances from 500 to 37500: each lies between the start distance of its
        // segment and that of the next, and a second argument of 0 or 25 gives the same segment.
        for (long d = 500; d < 39000; d += 3700) {
            int segment = road.segmentIndex(d << 16, 0);
            assertEquals(segment, road.segmentIndex(d << 16, 25));
            assertTrue(road.distances[segment] <= d << 16 && d << 16 < road.distances[segment + 1]);
        }
        assertEquals(50, units(road.projectedDistance(road.startPos.x, road.startPos.z, 0)), 2);
        // Outside the first corner and far from the hinted segment, beside every segment's ends:
        // the segment that starts at the corner answers.
        assertEquals(3667, units(road.projectedDistance(9000L << 16, -2100L << 16, 20)), 5);
    }

    @Test
    public void lateralOffsetsAreSignedBySide() throws Exception {
        Road road = track1();
        long d = 20000L << 16;
        int segment = road.segmentIndex(d, 0);
        // The offset argument is a twentieth of the resulting distance, so 100 / 20 in gives about
        // 100 out.
        Vector3 left = new Vector3(road.pointWithLateralOffset(d, (100L << 16) / 20, segment));
        Vector3 right = new Vector3(road.pointWithLateralOffset(d, -(100L << 16) / 20, segment));
        long a = units(road.segmentDistance(left.x, left.z, segment));
        long b = units(road.segmentDistance(right.x, right.z, segment));
        assertEquals(100, Math.abs(a), 1);
        // Opposite offsets give distances of equal size and opposite sign, and nearestDistance
        // from hint 0 agrees with segmentDistance.
        assertEquals(-a, b, 1);
        assertEquals(a, units(road.nearestDistance(left.x, left.z, 0)), 1);
    }
}
