import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Plays the game headless in MicroEmulator through its own key handling. The tests share one
 * running MIDlet, so they run in name order and each starts where the one before left off.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    static final int UP = 50, DOWN = 56, FIRE = 53, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @BeforeClass
    public static void startGame() throws Exception {
        Harness.start();
    }

    static void toMainMenu() throws Exception {
        for (int tries = 0; Harness.getInt("phaseTimer") != 9; tries++) {
            assertTrue("back to the main menu from phase " + Harness.getInt("phaseTimer"), tries < 30);
            Harness.press(RIGHT_SOFT);
            Thread.sleep(100);
        }
    }

    static void toMainMenuItem(int item, int key) throws Exception {
        toMainMenu();
        for (int tries = 0; Harness.getInt("menuIndex") != item; tries++) {
            assertTrue("main menu item " + item, tries < 10);
            Harness.press(key);
        }
    }

    @Test
    public void a1_startShowsSoundQuestionTitleAndMainMenu() throws Exception {
        assertTrue("loading ends on the sound question", Harness.waitPhase(5, 30000));
        Harness.press(FIRE);
        assertTrue("title", Harness.waitPhase(7, 3000));
        Harness.press(FIRE);
        assertTrue("main menu", Harness.waitPhase(9, 3000));
        assertEquals("the JAD's link adds an eighth item", 8, Harness.getInt("mainMenuCount"));
        Harness.press(DOWN);
        assertEquals(1, Harness.getInt("menuIndex"));
        Harness.press(UP);
        Harness.press(UP);
        assertEquals("up from the top wraps to Exit", 7, Harness.getInt("menuIndex"));
        Harness.press(DOWN);
        assertEquals(0, Harness.getInt("menuIndex"));
    }

    @Test
    public void b1_optionsAreSavedAndLoadedBack() throws Exception {
        toMainMenuItem(4, DOWN);
        Harness.press(FIRE);
        assertTrue("options", Harness.waitPhase(23, 3000));
        int sound = Harness.getInt("soundSetting");
        Harness.press(DOWN);
        Harness.press(FIRE);
        assertEquals("fire toggles the sound row", 1 - sound, Harness.getInt("soundSetting"));
        Harness.set("soundSetting", sound);
        Harness.call("storeSettings", false);
        assertEquals("the toggle was saved", 1 - sound, Harness.getInt("soundSetting"));
        Harness.press(FIRE);
        Harness.press(RIGHT_SOFT);
        assertTrue(Harness.waitPhase(9, 3000));
    }

    @Test
    public void b2_storeScreenOpensAndBackReturns() throws Exception {
        toMainMenuItem(3, DOWN);
        Harness.press(FIRE);
        assertTrue("the extra screen", Harness.waitPhase(49, 3000));
        assertTrue("opening it marks it seen, so the badge stops", Harness.get("recordStore") != null);
        Harness.press(RIGHT_SOFT);
        assertTrue(Harness.waitPhase(9, 3000));
        assertEquals(3, Harness.getInt("menuIndex"));
    }

    // The race loader's track reader, on each of the six tracks while the main menu is idle.
    @Test
    public void b3_everyTrackParsesWhole() throws Exception {
        toMainMenu();
        Class<?> unit = Harness.game.getClassLoader().loadClass("Unit");
        // The race loader sets the camera's focal length before it reads a track.
        Harness.set("focalLength", 128);
        for (int track = 0; track < 6; track++) {
            Harness.call("loadTrackData", track);
            Harness.call("releaseResource");
            assertTrue("track " + track + " segments", Harness.getInt("segmentCount") >= 100);
            int[][] racers = (int[][]) Harness.field(unit, "engineData").get(null);
            assertTrue("track " + track + " racers", Harness.getInt("racerCount") > 0 && racers[0][4] > 0);
        }
    }

    // Drives a whole quick race with the accelerator held: start sequence, three laps, finish,
    // results with the reward booked, and back to the main menu.
    @Test
    public void c1_quickRaceRunsToResultsAndBooksTheReward() throws Exception {
        toMainMenuItem(0, UP);
        int points = Harness.getInt("overallPoints");
        Harness.press(FIRE);
        assertTrue("start sequence", Harness.waitPhase(46, 30000));
        Thread.sleep(1500);
        Harness.press(FIRE);
        assertTrue("racing after the countdown", Harness.waitPhase(45, 15000));
        Harness.key("keyPressed", UP);
        long end = System.currentTimeMillis() + 400000;
        int lap = 1;
        // The race runs in phases 45 to 48 (46 between sequences, 47 and 48 paused) until the
        // reward is booked.
        while (Harness.getInt("phaseTimer") >= 45 && Harness.getInt("phaseTimer") <= 48 && System.currentTimeMillis() < end) {
            int now = Harness.getInt("lapCount");
            assertTrue("laps count up one at a time", now == lap || now == lap + 1 || now > Harness.getInt("totalLaps"));
            lap = now;
            Thread.sleep(200);
        }
        Harness.key("keyReleased", UP);
        assertTrue("all laps driven", Harness.getInt("lapCount") > Harness.getInt("totalLaps"));
        // The results screens (24 to 33) go on with the left soft key.
        for (int phase; (phase = Harness.getInt("phaseTimer")) != 9 && System.currentTimeMillis() < end; Thread.sleep(300)) {
            if (phase >= 24 && phase <= 33) {
                Harness.press(LEFT_SOFT);
            }
        }
        assertEquals("back on the main menu", 9, Harness.getInt("phaseTimer"));
        // A top-three place pays its place reward on top of what the race earned, and the total
        // is booked; below that nothing is.
        int place = Harness.getInt("racePosition");
        assertTrue("a place was reached", place >= 0);
        int booked = place < 3 ? Harness.getInt("raceReward") : 0;
        assertEquals("the reward is booked", points + booked, Harness.getInt("overallPoints"));
    }

    @Test
    public void z9_exitYesEndsTheMidlet() throws Exception {
        toMainMenuItem(7, UP);
        Harness.press(FIRE);
        assertTrue("exit question", Harness.waitPhase(40, 3000));
        Harness.press(DOWN);
        Harness.press(FIRE);
        assertTrue(Harness.waitPhase(-1, 3000));
    }
}
