/*
 * Drives the MIDlet through Emulator, pressing keys and reading the game's static and instance
 * fields by reflection to check each screen before the race. Every test starts a fresh emulator,
 * either at the language list or, through atMainMenu, at the main menu, and each key press waits
 * two game-loop frames so that the asserted field has been updated. The values asserted for
 * GameMidlet.screen, state and subState are the ones the MIDlet reaches after the shown keys. For
 * example, screen 10 is the main menu that atMainMenu waits for, and subState 20111 and 20121 are
 * the track and car lists that startRace walks through.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The screens before the race, as a player reaches them in the running MIDlet. */
public class MenuTest {

    /**
     * Local copies of Emulator's key codes, so the tests read as key presses.
     */
    private static final int UP = Emulator.UP, DOWN = Emulator.DOWN, LEFT = Emulator.LEFT, RIGHT = Emulator.RIGHT,
            FIRE = Emulator.FIRE, SOFT_LEFT = Emulator.SOFT_LEFT, SOFT_RIGHT = Emulator.SOFT_RIGHT;

    @Test
    public void languageListStaysInRangeAndLoadsTheChosenTable() throws Exception {
        Emulator e = new Emulator();
        // UP on the first language does not wrap, so the index stays 0, and seven DOWN presses
        // stop at 5, the last index.
        e.key(UP);
        assertEquals(0, e.get("GameMidlet", "languageIndex"));
        for (int i = 0; i < 7; i++) {
            e.key(DOWN);
        }
        assertEquals(5, e.get("GameMidlet", "languageIndex"));
        // Two UP presses from 5 leave index 3, and SOFT_LEFT loads that table, whose strings
        // replace the menu items and labels checked below.
        e.key(UP);
        e.key(UP);
        e.key(SOFT_LEFT);
        assertEquals("GIOCA", ((String[]) e.get("MenuScreen", "mainMenuItems"))[1]);
        assertEquals("VELOCITÀ", ((String[]) e.get("MenuScreen", "labels"))[4]);
    }

    @Test
    public void splashShowsForAboutThreeSecondsBeforeTheMainMenu() throws Exception {
        Emulator e = new Emulator();
        long start = System.currentTimeMillis();
        // FIRE on the language list starts loading, and state is still 0 straight after the press.
        e.key(FIRE);
        assertEquals((byte) 0, e.get("GameMidlet", "state"));
        Thread.sleep(300);
        assertNotNull(e.get(e.canvas(), "loadingImage"));
        assertNotNull(e.get(e.canvas(), "splashImage"));
        e.waitFor("GameMidlet", "screen", 10);
        long took = System.currentTimeMillis() - start;
        // The menu must appear no sooner than 2900 ms after the FIRE press and before 6000 ms.
        assertTrue("menu after " + took + " ms", took >= 2900 && took < 6000);
        assertEquals((byte) 2, e.get("GameMidlet", "state"));
    }

    @Test
    public void mainMenuWrapsAndSkipsTheDemoEntry() throws Exception {
        Emulator e = Emulator.atMainMenu(0);
        // The first selected entry is 1, because entry 0 is skipped when no demo property is set.
        assertEquals(1, e.get(e.view(), "selected"));
        // LEFT from 1 wraps to the last entry, 4, and RIGHT from 4 wraps back to 1, passing over
        // entry 0 both ways.
        e.key(LEFT);
        assertEquals(4, e.get(e.view(), "selected"));
        e.key(RIGHT);
        assertEquals(1, e.get(e.view(), "selected"));
        e.key(LEFT);
        e.key(LEFT);
        assertEquals(3, e.get(e.view(), "selected"));
    }

    @Test
    public void helpAndAboutScrollAndReturnToTheMenu() throws Exception {
        Emulator e = Emulator.atMainMenu(0);
        // RIGHT then FIRE opens entry 2, the help text on screen 5.
        e.key(RIGHT);
        e.key(FIRE);
        assertEquals(5, e.get("GameMidlet", "screen"));
        assertSame(e.get("MenuScreen", "infoTexts"), e.get(e.view(), "currentList"));
        e.key(DOWN);
        e.key(DOWN);
        assertEquals(2, e.get(e.view(), "scrollPos"));
        // Three UP presses from 2 stop at 0, so the scroll position does not go negative.
        e.key(UP);
        e.key(UP);
        e.key(UP);
        assertEquals(0, e.get(e.view(), "scrollPos"));
        int lines = ((String[]) e.get("MenuScreen", "infoTexts")).length;
        // Pressing DOWN once per line reaches the bottom, where scrollPos stops at lines - 4; with
        // 10 lines it would stop at 6.
        for (int i = 0; i < lines; i++) {
            e.key(DOWN);
        }
        assertEquals(lines - 4, e.get(e.view(), "scrollPos"));
        // SOFT_RIGHT leaves the text and returns to the main menu, screen 10.
        e.key(SOFT_RIGHT);
        assertEquals(10, e.get("GameMidlet", "screen"));

        // Two more RIGHT presses reach the entry that opens the legal text on screen 12.
        e.key(RIGHT);
        e.key(RIGHT);
        e.key(FIRE);
        assertEquals(12, e.get("GameMidlet", "screen"));
        assertSame(e.get("MenuScreen", "legalTexts"), e.get(e.view(), "currentList"));
        e.key(DOWN);
        assertEquals(1, e.get(e.view(), "scrollPos"));
        e.key(SOFT_RIGHT);
        assertEquals(10, e.get("GameMidlet", "screen"));
    }

    @Test
    public void exitAsksForConfirmationThenQuits() throws Exception {
        Emulator e = Emulator.atMainMenu(0);
        // LEFT wraps to the exit entry, and FIRE shows a confirmation instead of quitting.
        e.key(LEFT);
        e.key(FIRE);
        assertEquals(true, e.get(e.view(), "showingInfo"));
        // SOFT_RIGHT cancels. FIRE then opens the confirmation again, and a second FIRE confirms.
        e.key(SOFT_RIGHT);
        assertEquals(false, e.get(e.view(), "showingInfo"));
        assertEquals(false, e.get("GameMidlet", "quitRequested"));
        e.key(FIRE);
        e.key(FIRE);
        assertEquals(true, e.get("GameMidlet", "quitRequested"));
        // After the quit, the canvas clears its loop thread within 100 ms.
        Thread.sleep(100);
        assertNull(e.get(e.canvas(), "thread"));
    }

    @Test
    public void trackListChoosesAndReturnsToTheMenu() throws Exception {
        Emulator e = Emulator.atMainMenu(0);
        e.key(FIRE);
        assertEquals(2, e.get("GameMidlet", "screen"));
        e.waitFor("GameMidlet", "subState", 20111);
        // There are two tracks: RIGHT goes from 0 to 1 and then wraps back to 0.
        e.key(RIGHT);
        assertEquals(1, e.get(e.view(), "selected"));
        e.key(RIGHT);
        assertEquals(0, e.get(e.view(), "selected"));
        e.key(SOFT_RIGHT);
        assertEquals(10, e.get("GameMidlet", "screen"));
    }

    @Test
    public void lockedTrackOrCarFromTheRecordStoreOpensTheDialog() throws Exception {
        Emulator e = Emulator.atMainMenu(0);
        // Writes the unlock record before the track list opens, so the list reads the masks 1 and
        // 2 from it; unlockMask holds the first.
        e.call("pelnetor.io.ResourceCache", "saveText", new Class<?>[] {String.class, String.class}, "RDO_CommonData", "1,2");
        e.key(FIRE);
        e.waitFor("GameMidlet", "subState", 20111);
        assertEquals(1, e.get("MenuScreen", "unlockMask"));
        // Track 1 is locked by mask 1, so FIRE opens a dialog, and subState stays on the track
        // list until FIRE closes it.
        e.key(RIGHT);
        e.key(FIRE);
        assertEquals(true, e.get(e.view(), "dialogOpen"));
        assertEquals(20111, e.get("GameMidlet", "subState"));
        e.key(FIRE);
        assertEquals(false, e.get(e.view(), "dialogOpen"));
        e.key(LEFT);
        e.key(FIRE);
        e.waitFor("GameMidlet", "subState", 20121);
        // The car list is locked by the second mask: the first car is locked, the second is not.
        e.key(FIRE);
        // State stays 2, so no race starts while the dialog is open.
        assertEquals(true, e.get(e.view(), "dialogOpen"));
        assertEquals((byte) 2, e.get("GameMidlet", "state"));
        e.key(FIRE);
        // After the dialog closes, RIGHT moves to the second car, which is open, and FIRE picks
        // car2.
        e.key(RIGHT);
        e.key(FIRE);
        assertEquals("car2", e.get("GameMidlet", "carConfigName"));
    }

    @Test
    public void carListChoosesReturnsAndStartsLoading() throws Exception {
        Emulator e = Emulator.atMainMenu(0);
        e.key(FIRE);
        e.waitFor("GameMidlet", "subState", 20111);
        e.key(RIGHT);
        e.key(FIRE);
        e.waitFor("GameMidlet", "subState", 20121);
        e.key(RIGHT);
        assertEquals(1, e.get(e.view(), "selected"));
        // SOFT_RIGHT goes back one step to the track list, not to the main menu.
        e.key(SOFT_RIGHT);
        e.waitFor("GameMidlet", "subState", 20111);
        // FIRE enters the car list again; the level loaded is track1, although RIGHT had moved to
        // the second track on the first pass.
        e.key(FIRE);
        e.waitFor("GameMidlet", "subState", 20121);
        e.key(RIGHT);
        e.key(FIRE);
        assertEquals("track1", e.get("GameMidlet", "levelName"));
        assertEquals("car2", e.get("GameMidlet", "carConfigName"));
        // Leaving state 2 shows that loading began once the car was picked.
        assertTrue((Byte) e.get("GameMidlet", "state") != (byte) 2);
    }

    @Test
    public void demoAndUpsellPropertiesChangeTheMainMenu() throws Exception {
        // With both flag pairs on, the demo and upgrade entries are added, making six, and entry 0
        // becomes selectable.
        Emulator e = Emulator.atMainMenu(0, "ms-dSup: 1", "ms-demoMode: 1", "ms-demoUrl: http://localhost/demo",
                "ms-uSup: 1", "ms-upSell: 1", "ms-upSellUrl: http://localhost/upgrade");
        assertEquals(6, ((String[]) e.get("MenuScreen", "mainMenuItems")).length);
        assertEquals("DEMO VERSION", e.get("MenuScreen", "title"));
        assertEquals(0, e.get(e.view(), "selected"));
        // FIRE on entry 0 shows the demo message list on screen 5.
        e.key(FIRE);
        assertEquals(5, e.get("GameMidlet", "screen"));
        assertSame(e.get("MenuScreen", "messageTexts"), e.get(e.view(), "currentList"));
        e.key(SOFT_RIGHT);
        // Two LEFT presses from 0 wrap to the entry that opens the warning list on screen 13, and
        // one more LEFT reaches screen 14.
        e.key(LEFT);
        e.key(LEFT);
        e.key(FIRE);
        assertEquals(13, e.get("GameMidlet", "screen"));
        assertSame(e.get("MenuScreen", "warningTexts"), e.get(e.view(), "currentList"));
        e.key(SOFT_RIGHT);
        e.key(LEFT);
        e.key(FIRE);
        assertEquals(14, e.get("GameMidlet", "screen"));
        e.key(SOFT_RIGHT);
        assertEquals(10, e.get("GameMidlet", "screen"));
        // Exit in this menu takes three FIRE presses, and only the third sets quitRequested.
        e.key(LEFT);
        e.key(FIRE);
        e.key(FIRE);
        assertEquals(false, e.get("GameMidlet", "quitRequested"));
        e.key(FIRE);
        assertEquals(true, e.get("GameMidlet", "quitRequested"));
    }

    @Test
    public void aPropertyWithoutBothFlagsIsDropped() throws Exception {
        // ms-demoMode 0 drops the demo URL although ms-dSup is 1, while the upsell pair, both 1,
        // still adds UPGRADE as entry 4.
        Emulator e = Emulator.atMainMenu(0, "ms-dSup: 1", "ms-demoMode: 0", "ms-demoUrl: http://localhost/demo",
                "ms-uSup: 1", "ms-upSell: 1", "ms-upSellUrl: http://localhost/upgrade");
        assertNull(e.get("GameMidlet", "demoUrl"));
        assertEquals("0", e.get("GameMidlet", "demoMode"));
        assertEquals("UPGRADE", ((String[]) e.get("MenuScreen", "mainMenuItems"))[4]);
        assertEquals(6, ((String[]) e.get("MenuScreen", "mainMenuItems")).length);
        // Without the demo entry, selection starts at 1, as in the plain menu.
        assertEquals(1, e.get(e.view(), "selected"));
    }
}
