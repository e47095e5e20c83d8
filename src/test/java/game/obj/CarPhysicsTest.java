/*
 * Tests CarPhysics directly, without the emulator. Before each test, a fresh renderer, road and
 * car are built from the track 1 resource files. The car is then either stepped with a key code
 * and the fixed step, or has its offset corrected by a direct call. Key codes follow Emulator's
 * values, so -2 is DOWN and -3 is LEFT, while -99 matches none of them and steps with no key held.
 */
package game.obj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

import game.road.Road;
import pelnetor.io.ResourceCache;
import pelnetor.seed3D.drivers.SceneRenderer;
import pelnetor.seed3D.math.Vector3;
import pelnetor.tools.BinaryPropertyTable;

public class CarPhysicsTest {

    private static final long STEP = 4975L; // the fixed update step of GameMidlet.update

    private Road road;
    private CarPhysics car;
    private SceneRenderer renderer;

    private static byte[] resource(String name) throws Exception {
        return Files.readAllBytes(Paths.get("src/main/resources", name));
    }

    /** The car on track 1 as loadLevel places it, with the countdown over. */
    @Before
    public void placeCar() throws Exception {
        renderer = new SceneRenderer();
        BinaryPropertyTable track = new BinaryPropertyTable(resource("track1.cfg"));
        road = new Road(new BinaryPropertyTable(resource("track1.level")), track, false);
        renderer.road = road;
        // The car's files are put into ResourceCache before load reads them, since no MIDlet jar
        // is present.
        ResourceCache.cacheResource("/car1.cfg", resource("car1.cfg"));
        ResourceCache.cacheResource("/CarAction1.bin", resource("CarAction1.bin"));
        car = new CarPhysics();
        car.load(road, "/car1.cfg", track);
        car.startLineDistance = road.projectedDistance(road.startPos.x, road.startPos.z, 0);
        // The car starts 200 units past the start line, with previousPos equal to trackPosition.
        car.trackPosition = car.startLineDistance + (200L << 16);
        car.previousPos = car.trackPosition;
        car.position.set(road.pointOnRoad(car.trackPosition, 0));
        car.lap = 1;
        // simulating is static and shared by every CarPhysics, and setting it true skips the
        // countdown.
        CarPhysics.simulating = true;
    }

    @Test
    public void speedRisesToFourFifthsOfTheTopSpeedAndBrakingStopsAtZero() {
        long previous = 0;
        for (int i = 0; i < 60; i++) {
            // Speed never drops while no key is held, and it settles at exactly maxSpeed * 4 / 5
            // in integer division.
            car.step(-99, STEP);
            assertTrue(car.speed >= previous);
            previous = car.speed;
        }
        assertEquals(car.maxSpeed * 4 / 5, car.speed);
        for (int i = 0; i < 20; i++) {
            // While braking, braking stays true and the speed stops at zero, never going negative.
            car.step(-2, STEP);
            assertTrue(car.braking && car.speed >= 0);
        }
        assertEquals(0L, car.speed);
        // With autoPilot on, a step with no key still brakes.
        car.autoPilot = true;
        car.step(-99, STEP);
        assertTrue(car.braking);
        assertEquals(0L, car.speed);
    }

    @Test
    public void leavingTheRoadPushesTheCarBackAndSlowsIt() {
        Vector3 roadPoint = new Vector3(road.pointAtDistance(car.trackPosition));
        // 300 units to the side, well past the 80 of the road and the 20 of the curb.
        car.position.x += 300L << 16;
        car.lateralOffset = 300L << 16;
        car.speed = 40L << 16;
        // Worked case: 300 units out at speed 40, the centre ends at 85 within 1 << 10, and the
        // speed falls from 40 to 38.
        car.correctOffset(STEP);
        long left = car.position.x - roadPoint.x;
        // The outer edge, half the car's 30 out, is put back on the 100 limit.
        assertEquals(85L << 16, left, 1L << 10);
        assertEquals(38L << 16, car.speed);
        // The same 300-unit offset again (85 + 215), but at speed 5, leaves the speed at 5.
        car.speed = 5L << 16;
        car.lateralOffset = 300L << 16;
        car.position.x += 215L << 16;
        car.correctOffset(STEP);
        assertEquals(5L << 16, car.speed);
    }

    @Test
    public void steeringTurnsTheHeadingAndReleasingTurnsItBackToTheRoad() {
        for (int i = 0; i < 30; i++) {
            car.step(-99, STEP);
        }
        for (int i = 0; i < 5; i++) {
            // Five LEFT steps after 30 free steps turn heading.x below -5/64 (5 << 10 in 16.16)
            // and move the car left.
            car.step(-3, STEP);
        }
        assertTrue(car.heading.x < -(5L << 10));
        assertTrue(car.lateralOffset < 0);
        long turned = Math.abs(car.heading.x);
        // Twenty steps without a key turn the heading back to under a quarter of its turned size.
        for (int i = 0; i < 20; i++) {
            car.step(-99, STEP);
        }
        assertTrue(Math.abs(car.heading.x) < turned / 4);
    }

    @Test
    public void aLapCountsOnlyWhenTheStartLineIsCrossedForward() {
        long line = car.startLineDistance;
        // isNear counts a distance 10 units past the line, or a full lap plus 10, as near, but not
        // one 10 units behind it or 10 past half a lap; wrapLoop removes the whole lap.
        assertTrue(renderer.isNear(line + (10L << 16), line));
        assertTrue(!renderer.isNear(line - (10L << 16), line));
        assertTrue(!renderer.isNear(line + road.halfLength + (10L << 16), line));
        assertTrue(renderer.isNear(line + road.totalLength + (10L << 16), line));
        assertEquals(10L << 16, renderer.wrapLoop(road.totalLength + (10L << 16)));
    }
}
