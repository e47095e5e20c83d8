/*
 * Plays races end to end in the emulated MIDlet. Each test reaches the main menu, starts a race
 * through Emulator.startRace, then presses keys, sleeps for real time and reads or sets the
 * running car's fields by reflection. The car is fetched again through car() after a restart,
 * because a restart replaces the object, as two tests assert. nearTheFinish shortens a lap by
 * moving the car while the race is paused, and 16.16 fixed-point fields are read through whole.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A race as a player runs it in the MIDlet, from the car list to the results. */
public class RaceTest {

    private static final int UP = Emulator.UP, DOWN = Emulator.DOWN, LEFT = Emulator.LEFT, RIGHT = Emulator.RIGHT,
            FIRE = Emulator.FIRE, SOFT_LEFT = Emulator.SOFT_LEFT, SOFT_RIGHT = Emulator.SOFT_RIGHT;

    /**
     * Takes the whole part of a 16.16 value by arithmetic shift, which rounds toward minus
     * infinity: -60.5 becomes -61, not -60.
     */
    private static long whole(Object fixed) {
        return ((Long) fixed) >> 16;
    }

    private static Object car(Emulator e) throws Exception {
        return e.get(e.canvas(), "car");
    }

    /** Pauses the race, puts the car 300 units before the start line a lap on, and resumes. */
    private static void nearTheFinish(Emulator e) throws Exception {
        // SOFT_LEFT pauses the race first, so the game loop does not advance the car while its
        // fields are rewritten.
        e.key(SOFT_LEFT);
        Object car = car(e);
        Object road = e.get("GameMidlet", "track");
        // startLineDistance plus one totalLength is the start line one lap on; taking off 300
        // units (300 << 16 in 16.16) lets the car cross it soon after resuming.
        long before = (Long) e.get(car, "startLineDistance") + (Long) e.get(road, "totalLength") - (300L << 16);
        e.set(car, "trackPosition", before);
        // trackPosition, previousPos, roadSegment and position are all set to the same spot, so
        // every field that locates the car agrees.
        e.set(car, "previousPos", before);
        e.set(car, "roadSegment", e.invoke(road, "segmentIndex", before, 0));
        e.invoke(e.get(car, "position"), "set", e.invoke(road, "pointOnRoad", before, 0));
        // FIRE on the first pause entry resumes the race, as
        // pauseMenuResumesRestartsAndQuitsTheRace shows.
        e.key(FIRE);
    }

    @Test
    public void raceLoadsItsSceneAndWaitsForTheCountdown() throws Exception {
        Emulator e = Emulator.atMainMenu(0);
        // Track index 1 and car index 1 give track2 and car2.
        e.startRace(1, 1);
        assertEquals("track2", e.get("GameMidlet", "levelName"));
        Object renderer = e.get(e.canvas(), "renderer");
        assertNotNull(e.get(renderer, "skyImage"));
        Object[] meshes = (Object[]) e.get("pelnetor.seed3D.drivers.SceneRenderer", "models");
        for (int i = 1; i <= 5; i++) {
            assertNotNull("mesh " + i, meshes[i]);
        }
        // car2 picks the second palette, so the sprite decodes only with a mended PLTE CRC.
        assertNotNull(e.get(e.get(car(e), "actionSprite"), "image"));
        // Before the countdown ends, simulating is false, and holding LEFT for 300 ms leaves the
        // clock, speed and lateral offset at zero.
        assertEquals(false, e.get("game.obj.CarPhysics", "simulating"));
        e.display.keyPressed(LEFT);
        Thread.sleep(300);
        assertEquals(0, e.get(car(e), "lapIndex"));
        assertEquals(0L, e.get(car(e), "speed"));
        assertEquals(0L, e.get(car(e), "lateralOffset"));
        e.display.keyReleased(LEFT);
        // Once simulating turns true, the clock in lapIndex runs, so after a second it is above 0
        // and scene objects have been placed.
        e.waitFor("game.obj.CarPhysics", "simulating", true);
        Thread.sleep(1000);
        assertTrue((Integer) e.get(car(e), "lapIndex") > 0);
        assertTrue(((java.util.Vector) e.get(renderer, "sceneObjects")).size() > 0);

        // With the loop held, one frame drawn here shows the car in its blue palette colour.
        e.invoke(e.canvas(), "hideNotify");
        Thread.sleep(100);
        Image frame = Image.createImage(128, 160);
        e.invoke(renderer, "render", frame.getGraphics());
        int[] pixel = new int[1];
        frame.getRGB(pixel, 0, 1, 64, 118, 1, 1);
        assertEquals(0x1e50c8, pixel[0] & 0xffffff);

        // A grass pair on both sides of the road: each draws its own points.
        long at = (Long) e.get(car(e), "trackPosition");
        // ModelInstance is built with its first public constructor, from mesh 3, the view matrix,
        // a distance 600 units ahead, a lateral offset of 115 or -115, and the renderer.
        Constructor<?> grass = e.loader.loadClass("pelnetor.seed3D.model.ModelInstance").getConstructors()[0];
        Object right = grass.newInstance(meshes[3], e.get(renderer, "viewMatrix"), at + (600L << 16), 115L << 16, renderer, true);
        Object left = grass.newInstance(meshes[3], e.get(renderer, "viewMatrix"), at + (600L << 16), -115L << 16, renderer, true);
        e.invoke(right, "render", frame.getGraphics(), at, renderer);
        e.invoke(left, "render", frame.getGraphics(), at, renderer);
        // If both instances shared one screenX array, or projected to the same x values, the
        // arrays would be equal.
        assertFalse(Arrays.equals((short[]) e.get(right, "screenX"), (short[]) e.get(left, "screenX")));

        // A repeating object whose range start is unpaired is not placed, and the scene goes on.
        long[][] ranges = (long[][]) e.get(renderer, "gapRanges");
        for (int i = 0; i < ranges.length; i++) {
            // Each range keeps only its first value, and updateObjects over the next 2000 units
            // must then return without throwing.
            ranges[i] = new long[] {ranges[i][0]};
        }
        e.invoke(renderer, "updateObjects", at, at + (2000L << 16));
    }

    @Test
    public void carSpeedsUpBrakesSteersAndIsPushedBackOntoTheRoad() throws Exception {
        Emulator e = Emulator.atMainMenu(0);
        e.startRace(0, 0);
        e.waitFor("game.obj.CarPhysics", "simulating", true);
        Thread.sleep(1500);
        Object car = car(e);
        long top = whole(e.get(car, "speed"));
        // mv 200 gives a top speed of 55.5, capped at 80%.
        assertEquals(44, top);
        // Holding DOWN sets braking, and within 200 ms the speed falls by more than 10 from 44.
        e.display.keyPressed(DOWN);
        Thread.sleep(200);
        assertEquals(true, e.get(car, "braking"));
        assertTrue(whole(e.get(car, "speed")) < top - 10);
        e.display.keyReleased(DOWN);
        // Holding LEFT for a second drives the car off the left side, where lateralOffset is
        // negative; the check allows -60 down to -110 around the edge limit.
        e.display.keyPressed(LEFT);
        Thread.sleep(1000);
        long lateral = whole(e.get(car, "lateralOffset"));
        // Road half-width 80 and curb 20: the car's outer edge, 15 out, is pushed back to about 100.
        assertTrue("lateral " + lateral, lateral < -60 && lateral > -110);
        // Leaving the road also slows the car below 30.
        assertTrue(whole(e.get(car, "speed")) < 30);
        e.display.keyReleased(LEFT);
        // A second of RIGHT must move the car more than 40 units back toward the right.
        e.display.keyPressed(RIGHT);
        Thread.sleep(1000);
        e.display.keyReleased(RIGHT);
        assertTrue(whole(e.get(car, "lateralOffset")) > lateral + 40);
    }

    @Test
    public void crossingTheStartLineAgainEndsTheRaceAndTheCarStops() throws Exception {
        Emulator e = Emulator.atMainMenu(0);
        e.startRace(0, 0);
        e.waitFor("game.obj.CarPhysics", "simulating", true);
        Thread.sleep(1000);
        // gameOver is still false after a second of driving, before the car is moved.
        assertEquals(false, e.get("GameMidlet", "gameOver"));
        nearTheFinish(e);
        e.waitFor("GameMidlet", "gameOver", true);
        Object car = car(e);
        // Crossing the start line again advances lap to 2 and hands the car to autoPilot, which
        // brakes it to a stop.
        assertEquals(2, e.get(car, "lap"));
        assertEquals(true, e.get(car, "autoPilot"));
        // The clock value is kept here, as gameOver turns true, to compare after the results
        // screen, 11, appears.
        int time = (Integer) e.get(car, "lapIndex");
        e.waitFor("GameMidlet", "state", (byte) 2);
        assertEquals(11, e.get("GameMidlet", "screen"));
        assertEquals(0L, e.get(car, "speed"));
        // The clock stopped when the race ended.
        assertEquals(time, e.get(car, "lapIndex"));
    }

    @Test
    public void resultsSaveTheUnlocksAndLeadToARestartOrTheMenu() throws Exception {
        Emulator e = Emulator.atMainMenu(0);
        // Both unlock masks start at 1. After finishing track 1 with car 1, the saved text reads
        // 3,3, so each mask has gained bit 1.
        e.call("pelnetor.io.ResourceCache", "saveText", new Class<?>[] {String.class, String.class}, "RDO_CommonData", "1,1");
        e.startRace(0, 0);
        e.waitFor("game.obj.CarPhysics", "simulating", true);
        nearTheFinish(e);
        e.waitFor("GameMidlet", "state", (byte) 2);
        Thread.sleep(200);
        assertEquals("3,3", e.call("pelnetor.io.ResourceCache", "loadText", new Class<?>[] {String.class, String.class}, "RDO_CommonData", null));
        Object finished = car(e);
        // SOFT_LEFT on the results restarts the same track with a new car object.
        e.key(SOFT_LEFT);
        e.waitFor("GameMidlet", "state", (byte) 3);
        assertNotSame(finished, car(e));
        assertEquals("track1", e.get("GameMidlet", "levelName"));
        e.waitFor("game.obj.CarPhysics", "simulating", true);
        nearTheFinish(e);
        e.waitFor("GameMidlet", "state", (byte) 2);
        // SOFT_RIGHT on the results returns to the main menu.
        e.key(SOFT_RIGHT);
        e.waitFor("GameMidlet", "screen", 10);
        assertEquals((byte) 2, e.get("GameMidlet", "state"));
    }

    @Test
    public void pauseMenuResumesRestartsAndQuitsTheRace() throws Exception {
        Emulator e = Emulator.atMainMenu(0);
        e.startRace(0, 1);
        e.waitFor("game.obj.CarPhysics", "simulating", true);
        // SOFT_LEFT pauses the race (state 4). The pause menu wraps, with UP from entry 0 going to
        // entry 3 and DOWN from 3 back to 0, and lapIndex does not change while paused.
        e.key(SOFT_LEFT);
        assertEquals((byte) 4, e.get("GameMidlet", "state"));
        int time = (Integer) e.get(car(e), "lapIndex");
        e.key(UP);
        assertEquals(3, e.get(e.canvas(), "menuIndex"));
        e.key(DOWN);
        assertEquals(0, e.get(e.canvas(), "menuIndex"));
        assertEquals(time, e.get(car(e), "lapIndex"));
        e.key(FIRE);
        assertEquals((byte) 3, e.get("GameMidlet", "state"));

        // On entry 1, the first FIRE sets menuIndex to -1, a confirmation, and SOFT_RIGHT cancels
        // back to 1; a FIRE pair then confirms, and the race restarts with a new car.
        e.key(SOFT_LEFT);
        e.key(DOWN);
        e.key(FIRE);
        assertEquals(-1, e.get(e.canvas(), "menuIndex"));
        e.key(SOFT_RIGHT);
        assertEquals(1, e.get(e.canvas(), "menuIndex"));
        Object before = car(e);
        e.key(FIRE);
        e.key(FIRE);
        e.waitFor("GameMidlet", "state", (byte) 3);
        assertNotSame(before, car(e));

        // Entry 2 with two FIRE presses leaves the race for the main menu.
        e.key(SOFT_LEFT);
        e.key(DOWN);
        e.key(DOWN);
        e.key(FIRE);
        e.key(FIRE);
        e.waitFor("GameMidlet", "screen", 10);
        assertEquals((byte) 2, e.get("GameMidlet", "state"));
    }

    @Test
    public void hidingTheScreenPausesAndExitQuits() throws Exception {
        Emulator e = Emulator.atMainMenu(0);
        e.startRace(0, 0);
        // hideNotify alone pauses the race, and after showNotify the pause menu still takes the
        // keys: UP wraps to the last entry, which needs two FIRE presses to quit.
        e.invoke(e.canvas(), "hideNotify");
        assertEquals((byte) 4, e.get("GameMidlet", "state"));
        e.invoke(e.canvas(), "showNotify");
        e.key(UP);
        e.key(FIRE);
        assertEquals(false, e.get("GameMidlet", "quitRequested"));
        e.key(FIRE);
        assertEquals(true, e.get("GameMidlet", "quitRequested"));
    }

    @Test
    public void demoRaceStopsAtOneMinuteAndExitLeadsToTheDemoScreen() throws Exception {
        Emulator e = Emulator.atMainMenu(0, "ms-dSup: 1", "ms-demoMode: 1", "ms-demoUrl: http://localhost/demo");
        // RIGHT moves off the demo entry 0 before startRace presses FIRE.
        e.key(RIGHT);
        e.startRace(0, 0);
        // The demo race ends by itself on screen 14, with lapIndex exactly 60000, the one-minute
        // limit.
        e.waitFor("GameMidlet", "screen", 14);
        assertEquals((byte) 2, e.get("GameMidlet", "state"));
        assertEquals(60000, e.get(car(e), "lapIndex"));
        e.key(SOFT_RIGHT);
        e.key(RIGHT);
        e.startRace(0, 0);
        // Quitting from the pause menu in the demo also leads to screen 14, and from there two
        // FIRE presses quit.
        e.key(SOFT_LEFT);
        e.key(UP);
        e.key(FIRE);
        e.key(FIRE);
        e.waitFor("GameMidlet", "screen", 14);
        e.key(FIRE);
        assertEquals(false, e.get("GameMidlet", "quitRequested"));
        e.key(FIRE);
        assertEquals(true, e.get("GameMidlet", "quitRequested"));
    }
}
