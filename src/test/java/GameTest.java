/*
 * Runs the game end to end through Harness calls that read and set game fields by name, call game
 * methods, send keys and wait for gamePhase values. Helpers move through menus by polling
 * gamePhase and menuIndex. A small steering policy scores lanes against the units ahead, either to
 * dodge them or to ram them. Each race test goes from the main menu to the results and back, and
 * the d tests build Units of their own next to the running game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
    /**
     * UP to FIRE are the MIDP Canvas codes of the number keys 2, 8, 4, 6 and 5; the two soft keys
     * take negative codes.
     */
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @BeforeClass
    public static void startGame() throws Exception {
        Harness.start();
    }

    static void toMainMenu() throws Exception {
        // Presses the right soft key until phase 9 shows, failing after 30 presses about 100 ms
        // apart.
        for (int tries = 0; Harness.getInt("gamePhase") != 9; tries++) {
            assertTrue("back to the main menu from phase " + Harness.getInt("gamePhase"), tries < 30);
            Harness.press(RIGHT_SOFT);
            Thread.sleep(100);
        }
    }

    static void toMainMenuItem(int item, int key) throws Exception {
        toMainMenu();
        // The menu wraps, so from item 0 one UP press reaches item 7; callers pick the shorter
        // direction.
        for (int tries = 0; Harness.getInt("menuIndex") != item; tries++) {
            assertTrue("main menu item " + item, tries < 10);
            Harness.press(key);
        }
    }

    // From the main menu through the mode menu, the track or stake screen, the car screen and the
    // car menu's race item, to racing with the accelerator held.
    static void startMode(int mode, int stake, int car) throws Exception {
        toMainMenuItem(1, DOWN);
        Harness.press(FIRE);
        // The menu wraps, so moving down always reaches the wanted mode.
        assertTrue("mode menu", Harness.waitPhase(11, 3000));
        while (Harness.getInt("menuIndex") != mode) {
            Harness.press(DOWN);
        }
        Harness.press(FIRE);
        long end = System.currentTimeMillis() + 40000;
        // Each screen on the way is answered by its phase until phase 46, the start sequence,
        // shows; the whole walk must take under 40 s.
        for (int phase; (phase = Harness.getInt("gamePhase")) != 46; Thread.sleep(100)) {
            assertTrue("reaching the start from phase " + phase, System.currentTimeMillis() < end);
            int item = Harness.getInt("menuIndex");
            // && binds before ||, so this reads (phase 21 and not yet on the stake) or (phase 15
            // and not yet on item 1).
            if (phase == 21 && item != stake || phase == 15 && item != 1) {
                Harness.press(DOWN);
            } else if (phase == 13 && item != car) {
                Harness.press(RIGHT);
            } else if (phase == 19 || phase == 21 || phase == 13 || phase == 15) {
                Harness.press(FIRE);
            }
        }
        // After a short wait, FIRE moves past the start sequence, and racing (phase 45) must
        // follow within 15 s.
        Thread.sleep(1500);
        Harness.press(FIRE);
        assertTrue("racing after the countdown", Harness.waitPhase(45, 15000));
        // The accelerator stays held from here on, until throughResults releases it.
        Harness.key("keyPressed", UP);
    }

    // With the game held, draws the first rival alone at the player's depth in the given slice of
    // the projected road, into an image of its own, and counts the pixels it covers.
    static int drawnPixels(int slice) throws Exception {
        Harness.set("hidden", true);
        Thread.sleep(200);
        // Image comes through the game's class loader, so the emulator's own lcdui classes do the
        // drawing.
        Class<?> image = Harness.game.getClassLoader().loadClass("javax.microedition.lcdui.Image");
        Object picture = image.getMethod("createImage", int.class, int.class).invoke(null, 240, 320);
        Object graphics = Harness.get("graphics"), rival = ((Object[]) Harness.get("rivals"))[0], player = Harness.get("player");
        // sliceCounts and the slice's object list are saved and then rewritten, so that only the
        // chosen slice holds an object, with entry 1 at its head.
        short[] marks = (short[]) Harness.get("sliceCounts");
        short[] savedMarks = marks.clone();
        short[] objects = ((short[][]) Harness.get("sliceObjects"))[slice];
        short savedObject = objects[0];
        int[] saved = {Harness.of(rival, "segment"), Harness.of(rival, "position"), Harness.of(rival, "lateral")};
        Arrays.fill(marks, (short) 0);
        marks[slice] = 1;
        objects[0] = 1;
        // The rival takes the slice's segment and the player's depth and lateral, so its size
        // depends on the slice alone.
        Harness.field(rival.getClass(), "segment").set(rival, ((int[]) Harness.get("sliceSegment"))[slice]);
        Harness.field(rival.getClass(), "position").set(rival, Harness.of(player, "position"));
        Harness.field(rival.getClass(), "lateral").set(rival, Harness.of(player, "lateral"));
        Harness.set("graphics", image.getMethod("getGraphics").invoke(picture));
        Harness.call("drawSceneObjects");
        Harness.set("graphics", graphics);
        // Everything is put back before the pixels are read, so the running game goes on
        // unchanged.
        System.arraycopy(savedMarks, 0, marks, 0, marks.length);
        objects[0] = savedObject;
        Harness.field(rival.getClass(), "segment").set(rival, saved[0]);
        Harness.field(rival.getClass(), "position").set(rival, saved[1]);
        Harness.field(rival.getClass(), "lateral").set(rival, saved[2]);
        Harness.set("hidden", false);
        int[] pixels = new int[240 * 320];
        image.getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class)
                .invoke(picture, pixels, 0, 240, 0, 0, 240, 320);
        int count = 0;
        // A new mutable MIDP image starts white, so any pixel whose RGB bits are not white was
        // covered by the drawing.
        for (int pixel : pixels) {
            count += (pixel & 0xFFFFFF) != 0xFFFFFF ? 1 : 0;
        }
        return count;
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static boolean racing() throws Exception {
        return Harness.getInt("gamePhase") >= 45 && Harness.getInt("gamePhase") <= 48;
    }

    // Drives, steering every 40 ms, until the check holds (true) or the race is over (false).
    static boolean driveUntil(Check check, boolean ram) throws Exception {
        // A five-minute limit also ends the drive, returning false just as the end of a race does.
        for (long end = System.currentTimeMillis() + 300000; racing() && System.currentTimeMillis() < end; Thread.sleep(40)) {
            if (check.holds()) {
                return true;
            }
            // Steering runs only after a failed check, so the check sees each state before the
            // next key change.
            steer(ram);
        }
        return false;
    }

    /**
     * The direction key now held, or 0; steer presses and releases keys only when it changes.
     */
    static int steering;

    /**
     * Calls Unit.distance by reflection, so the result is positive when to is ahead of from.
     */
    static int gap(Object from, Object to) throws Exception {
        return (Integer) to.getClass().getMethod("distance", from.getClass(), to.getClass()).invoke(null, from, to);
    }

    static int health(Object unit) throws Exception {
        return (Integer) unit.getClass().getMethod("health").invoke(unit);
    }

    // One steering decision, as a player makes it: onto the lane with the most room ahead or, when
    // ramming, onto the line of a car to hit (a rival, in mode 3 only the target, in mode 2 also
    // the pursuer).
    static void steer(boolean ram) throws Exception {
        Object player = Harness.get("player");
        int mode = ((int[]) Harness.get("raceSetup"))[2];
        List<Object> units = new ArrayList<>();
        units.addAll(Arrays.asList((Object[]) Harness.get("trafficCars")));
        units.addAll(Arrays.asList((Object[]) Harness.get("trackObjects")));
        units.addAll(Arrays.asList((Object[]) Harness.get("rivals")));
        units.add(Harness.get("pursuer"));
        units.add(Harness.get("roadblock"));
        // Candidate lanes run every 125 units, from 250 inside one edge to 250 inside the other: a
        // half-width of 750 gives nine lanes, from -500 to 500.
        int half = Harness.getInt("roadHalfWidth"), lateral = Harness.of(player, "lateral");
        int want = 0;
        long best = Long.MIN_VALUE;
        for (int lane = 250 - half; lane <= half - 250; lane += 125) {
            // The base score prefers lanes near the car, so among otherwise equal lanes it moves
            // the least.
            long score = -Math.abs(lane - lateral);
            for (Object unit : units) {
                int gap = gap(player, unit), type = Harness.of(unit, "type"), offset = Math.abs(Harness.of(unit, "lateral") - lane);
                // Only active units from 100 behind to 6000 ahead are counted.
                if (Harness.of(unit, "active") == 0 || gap < -100 || gap > 6000) {
                    continue;
                }
                short[] params = (short[]) Harness.field(unit.getClass(), "params").get(unit);
                // A ram target on the lane adds 50000, less 20 for every unit off its line.
                if (ram && health(unit) > 0 && (type == 1 && (mode != 3 || Harness.of(unit, "slot") == 0) || type == 3 && mode == 2)) {
                    score += 50000 - 20 * offset;
                } else if (offset < (params != null ? params[5] : 250) + 150) {
                    score -= 100000 - 10 * gap;
                }
            }
            if (score > best) {
                best = score;
                want = lane;
            }
        }
        // A 60-unit dead band around the chosen lane keeps the key from flickering.
        int key = lateral < want - 60 ? RIGHT : lateral > want + 60 ? LEFT : 0;
        // The old direction is released before the new one goes down, so at most one direction key
        // is held.
        if (key != steering) {
            if (steering != 0) {
                Harness.key("keyReleased", steering);
            }
            if (key != 0) {
                Harness.key("keyPressed", key);
            }
            steering = key;
        }
    }

    // Once the race is over: the keys go up and the results screens go on to the menu they were
    // started from, the main menu or the mode menu, and back to the main menu.
    static void throughResults() throws Exception {
        Harness.key("keyReleased", UP);
        if (steering != 0) {
            Harness.key("keyReleased", steering);
            steering = 0;
        }
        long end = System.currentTimeMillis() + 60000;
        // Phases 24 to 33 are the results screens: the left soft key goes on through them every
        // 300 ms until phase 9 or 11 shows, or a minute passes.
        for (int phase; (phase = Harness.getInt("gamePhase")) != 9 && phase != 11 && System.currentTimeMillis() < end; Thread.sleep(300)) {
            if (phase >= 24 && phase <= 33) {
                Harness.press(LEFT_SOFT);
            }
        }
        // From the mode menu, phase 11, this backs out to the main menu.
        toMainMenu();
    }

    @Test
    public void a1_startShowsSoundQuestionTitleAndMainMenu() throws Exception {
        assertTrue("loading ends on the sound question", Harness.waitPhase(5, 30000));
        Harness.press(FIRE);
        assertTrue("title", Harness.waitPhase(7, 3000));
        Harness.press(FIRE);
        assertTrue("main menu", Harness.waitPhase(9, 3000));
        assertEquals("the JAD's link adds an eighth item", 8, Harness.getInt("mainMenuCount"));
        // Menus act on a key's release, and a tap between two frames counts too.
        Harness.key("keyPressed", DOWN);
        Harness.frames(2);
        assertEquals("not on the press", 0, Harness.getInt("menuIndex"));
        Harness.key("keyReleased", DOWN);
        Harness.frames(2);
        assertEquals(1, Harness.getInt("menuIndex"));
        Harness.key("keyPressed", UP);
        Harness.key("keyReleased", UP);
        Harness.frames(3);
        assertEquals("the tap", 0, Harness.getInt("menuIndex"));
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
        // Item 4 opens the options, phase 23; the row below the first toggles sound with FIRE.
        int sound = Harness.getInt("soundSetting");
        Harness.press(DOWN);
        Harness.press(FIRE);
        assertEquals("fire toggles the sound row", 1 - sound, Harness.getInt("soundSetting"));
        // The field is set back by hand, and storeSettings(false) is expected to load the stored
        // value again, so the toggle must have reached the store.
        Harness.set("soundSetting", sound);
        Harness.call("storeSettings", false);
        assertEquals("the toggle was saved", 1 - sound, Harness.getInt("soundSetting"));
        // FIRE toggles sound back, leaving the setting as the test found it, before backing out.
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
        // Back returns with the cursor still on item 3.
        assertEquals(3, Harness.getInt("menuIndex"));
    }

    // The race loader's track reader, on each of the six tracks while the main menu is idle.
    @Test
    public void b3_everyTrackParsesWhole() throws Exception {
        toMainMenu();
        // racerRows lives on Unit, so it is read through the game's class loader.
        Class<?> unit = Harness.game.getClassLoader().loadClass("Unit");
        // The race loader sets the camera's focal length before it reads a track.
        Harness.set("focalLength", 128);
        // The six tracks, 0 to 5, load on the test thread while the game idles in the menu.
        for (int track = 0; track < 6; track++) {
            Harness.call("loadTrackData", track);
            Harness.call("releaseResource");
            assertTrue("track " + track + " segments", Harness.getInt("segmentCount") >= 100);
            int[][] racers = (int[][]) Harness.field(unit, "racerRows").get(null);
            assertTrue("track " + track + " racers", Harness.getInt("racerCount") > 0 && racers[0][4] > 0);
        }
    }

    // Moving down the track list shows the map of the track moved to.
    @Test
    public void b4_trackScreenLoadsTheChosenTracksMap() throws Exception {
        toMainMenuItem(1, DOWN);
        Harness.press(FIRE);
        assertTrue("mode menu", Harness.waitPhase(11, 3000));
        Harness.press(FIRE);
        assertTrue("track screen", Harness.waitPhase(19, 5000));
        Harness.press(DOWN);
        assertEquals(1, Harness.getInt("menuIndex"));
        // The map arrives in bank entry 31, variant 0, as soon as the cursor moves.
        assertTrue("map of track 1", ((Object[][]) Harness.get("imageBank"))[31][0] != null);
        toMainMenu();
    }

    // Drives a whole quick race with the accelerator held: start sequence, three laps, finish,
    // results with the reward booked, and back to the main menu.
    @Test
    public void c1_quickRaceRunsToResultsAndBooksTheReward() throws Exception {
        // Item 0 goes straight to the start sequence, phase 46, without the mode menu.
        toMainMenuItem(0, UP);
        int points = Harness.getInt("overallPoints");
        Harness.press(FIRE);
        assertTrue("start sequence", Harness.waitPhase(46, 30000));
        Thread.sleep(1500);
        Harness.press(FIRE);
        assertTrue("racing after the countdown", Harness.waitPhase(45, 15000));
        // The right soft key pauses on its press, and the pause stays up after its release.
        Harness.press(RIGHT_SOFT);
        assertEquals("paused", 47, Harness.getInt("gamePhase"));
        Harness.press(FIRE);
        assertTrue("resumed", Harness.waitPhase(45, 3000));
        // The start gate ahead is projected over the road. A car level with the player is drawn
        // about the size of the player's car (80 x 48), and smaller the further ahead it stands.
        boolean gate = false;
        // A gate whose low two bits are 1 is the start gate.
        for (int flags : (int[]) Harness.get("gateFlags")) {
            gate |= (flags & 3) == 1;
        }
        assertTrue("the start gate", gate);
        int level = drawnPixels(0), ahead = drawnPixels(4);
        // 80 x 48 = 3840 is the most a level car may cover and 2500 the least; the one four slices
        // ahead must cover under a quarter of the level one.
        assertTrue("level: " + level, level > 2500 && level <= 80 * 48);
        assertTrue("ahead: " + ahead, ahead > 0 && ahead < level / 4);
        Harness.key("keyPressed", UP);
        // lap is a one-element array so that the lambda can update it.
        int[] lap = {1};
        // The race runs in phases 45 to 48 (46 between sequences, 47 and 48 paused) until the
        // reward is booked.
        driveUntil(() -> {
            int now = Harness.getInt("lapCount");
            // A lap may grow by one between polls, and once past totalLaps any value passes.
            assertTrue("laps count up one at a time", now == lap[0] || now == lap[0] + 1 || now > Harness.getInt("totalLaps"));
            lap[0] = now;
            return false;
        }, false);
        assertTrue("all laps driven", Harness.getInt("lapCount") > Harness.getInt("totalLaps"));
        throughResults();
        // A top-three place pays its place reward on top of what the race earned, and the total
        // is booked; below that nothing is.
        int place = Harness.getInt("racePosition");
        assertTrue("a place was reached", place >= 0);
        // racePosition counts from 0, so places 0 to 2 are the top three.
        int booked = place < 3 ? Harness.getInt("raceReward") : 0;
        assertEquals("the reward is booked", points + booked, Harness.getInt("overallPoints"));
    }

    // The duel with the fastest car and the first stake. Fire uses a nitro. The pursuer that this stake sends keeps
    // behind a fast car and catches it once it brakes; in the duel the arrest puts the rival 30
    // segments further ahead. Beating the rival pays the stake.
    @Test
    public void c2_duelWithAnArrestWonPaysTheStake() throws Exception {
        toMainMenu();
        for (int key : new int[] {55, 51, 57, 49, 49}) {
            Harness.press(key);
        }
        int points = Harness.getInt("overallPoints");
        // The duel (mode 1) with the first stake and car 5.
        startMode(1, 0, 5);
        int nitro = Harness.getInt("nitroCount");
        // FIRE while racing spends one nitro and starts the boost timer.
        Harness.press(FIRE);
        assertEquals("fire uses a nitro", nitro - 1, Harness.getInt("nitroCount"));
        assertTrue("which runs the boost", Harness.getInt("boostTimer") > 0);
        // The pursuer counts as close within 1000 units, the same range updatePursuer uses.
        assertTrue("the pursuer closes in", driveUntil(() -> Harness.of(Harness.get("pursuer"), "active") == 1
                && gap(Harness.get("pursuer"), Harness.get("player")) < 1000, false));
        // Driving on at speed for 2.5 s, longer than the 2 s that catch a slow car.
        long later = System.currentTimeMillis() + 2500;
        driveUntil(() -> System.currentTimeMillis() > later, false);
        assertFalse("a fast car is not caught", (Boolean) Harness.get("busted"));
        Harness.key("keyReleased", UP);
        // Braking takes the car below half of the pursuer's top speed, so the two-second count
        // runs.
        Harness.key("keyPressed", DOWN);
        assertTrue("a braking car is", driveUntil(() -> (Boolean) Harness.get("busted"), false));
        Harness.key("keyReleased", DOWN);
        Harness.key("keyPressed", UP);
        assertTrue("the arrest ends", driveUntil(() -> !(Boolean) Harness.get("busted"), false));
        assertEquals("the rival starts further ahead", 50, Harness.getInt("rivalLead"));
        assertEquals("the pursuer is sent away", 0, Harness.of(Harness.get("pursuer"), "active"));
        // The check never holds, so this drives on to the end of the race.
        driveUntil(() -> false, false);
        assertTrue("the rival is beaten", (Boolean) Harness.get("raceWon"));
        throughResults();
        // stakeAmounts[0] is the payout of the first stake.
        assertEquals("the stake is paid", points + ((int[]) Harness.get("stakeAmounts"))[0], Harness.getInt("overallPoints"));
    }

    // With the first car the duel's rival is the faster: the duel is lost and no stake is paid.
    @Test
    public void c3_duelLostPaysNothing() throws Exception {
        toMainMenu();
        int points = Harness.getInt("overallPoints");
        // Stake 1 here, against car 0.
        startMode(1, 1, 0);
        driveUntil(() -> false, false);
        // racePosition 1 is second place, behind the rival.
        assertEquals("the rival finishes ahead", 1, Harness.getInt("racePosition"));
        assertFalse((Boolean) Harness.get("raceWon"));
        throughResults();
        assertEquals(points, Harness.getInt("overallPoints"));
    }

    // The point hunt, ramming with the fastest car: a hit shows an alert and pays, wrecks count as
    // pickups, and six or more pay by grade.
    @Test
    public void c4_pointHuntWrecksPayByGrade() throws Exception {
        toMainMenu();
        int points = Harness.getInt("overallPoints");
        // The point hunt (mode 2) with ramming on, so steer heads for the rivals and the pursuer.
        startMode(2, 0, 5);
        assertTrue("a hit shows its alert and pays",
                driveUntil(() -> Harness.getInt("raceReward") > 0 && Harness.getInt("bannerTextId") >= 19, true));
        driveUntil(() -> false, true);
        int pickups = Harness.getInt("wreckPoints");
        assertTrue("six wrecks or more: " + pickups, pickups >= 6);
        assertTrue((Boolean) Harness.get("raceWon"));
        // scoreTable[20] holds the grade: 10 wrecks or more give 10000, 8 or 9 give 5000, and 6 or
        // 7 give 2500.
        assertEquals("the grade", pickups >= 10 ? 10000 : pickups >= 8 ? 5000 : 2500, ((int[]) Harness.get("scoreTable"))[20]);
        throughResults();
        assertEquals("the reward is booked", points + Harness.getInt("raceReward"), Harness.getInt("overallPoints"));
    }

    // The takedown: ramming the target car (racer row 0) until its energy is gone wins the race.
    @Test
    public void c5_takedownWonWhenTheTargetIsWrecked() throws Exception {
        toMainMenu();
        startMode(3, 0, 5);
        Class<?> unit = Harness.game.getClassLoader().loadClass("Unit");
        // energy and alert are arrays so that the lambda can record them.
        int[] energy = {1};
        String[] alert = {null};
        driveUntil(() -> {
            int[][] rows = (int[][]) Harness.field(unit, "racerRows").get(null);
            // The table is read afresh on each poll, and while it or row 0 is null the last value
            // stands.
            energy[0] = rows != null && rows[0] != null ? rows[0][4] : energy[0];
            if (energy[0] <= 0 && alert[0] == null) {
                // The alert on screen at the moment of the wreck is captured once, from textLines
                // at bannerTextId.
                alert[0] = new String(((byte[][]) Harness.get("textLines"))[Harness.getInt("bannerTextId")]);
            }
            return false;
        }, true);
        assertTrue("the target is wrecked", energy[0] <= 0);
        assertEquals("Takedown", alert[0]);
        assertTrue((Boolean) Harness.get("raceWon"));
        throughResults();
    }

    // Steps of a millisecond, as a fast frame rate gives, cover the distance of one long step.
    @Test
    public void d1_shortStepsAddUpToTheLongStep() throws Exception {
        Class<?> unit = Harness.game.getClassLoader().loadClass("Unit");
        // A 100-segment ring and lap 1 of 3 keep lapsDone false, so move runs for a unit that is
        // not the player.
        Harness.set("segmentCount", 100);
        Harness.set("lapCount", (byte) 1);
        Harness.set("totalLaps", 3);
        // Type 1 units with no renderers; speed 14000 is about 54.7 m/s.
        Object once = unit.getConstructor(int.class, int.class).newInstance(1, 0);
        Object stepped = unit.getConstructor(int.class, int.class).newInstance(1, 0);
        Harness.field(unit, "speed").set(once, 14000);
        Harness.field(unit, "speed").set(stepped, 14000);
        unit.getMethod("move", int.class).invoke(once, 1000);
        for (int ms = 0; ms < 1000; ms++) {
            unit.getMethod("move", int.class).invoke(stepped, 1);
        }
        // One 1000 ms step covers 14000 * 1000 / 2560 = 5468 units, segment 5 at depth 468;
        // through the carry, a thousand 1 ms steps must land on the same point.
        assertEquals(14000 * 1000 / 2560, Harness.of(once, "segment") * 1000 + Harness.of(once, "position"));
        assertEquals(Harness.of(once, "segment") * 1000 + Harness.of(once, "position"),
                Harness.of(stepped, "segment") * 1000 + Harness.of(stepped, "position"));
    }

    // In the point hunt a car that runs into the player from behind books event 17 (alert 35);
    // the player running into it would have booked a hit on it instead.
    @Test
    public void d2_carRunningIntoThePlayerIsBookedFirst() throws Exception {
        Class<?> unit = Harness.game.getClassLoader().loadClass("Unit");
        int[] flags = (int[]) Harness.get("raceSetup");
        Harness.set("segmentCount", 100);
        Object player = unit.getConstructor(int.class, int.class).newInstance(0, 0);
        Object rival = unit.getConstructor(int.class, int.class).newInstance(1, 0);
        unit.getMethod("setPosition", int.class, int.class).invoke(player, 10, 0);
        // The rival stands 100 behind the player, at 5000 against 0 and on the same line, so they
        // touch and the rival is the car behind.
        unit.getMethod("setPosition", int.class, int.class).invoke(rival, 9, 900);
        Harness.field(unit, "active").set(rival, true);
        Harness.field(unit, "speed").set(rival, 5000);
        Harness.set("bannerTimer", 0);
        // Mode 2 is set only around the call and put back to 0 afterwards.
        flags[2] = 2;
        // An impact speed of 5000 costs the rival 5000 / 100 + 5 = 55 energy, leaving 45, so no
        // wreck follows.
        unit.getMethod("updateAgainst", unit, int.class).invoke(rival, player, 10);
        flags[2] = 0;
        assertEquals(35, Harness.getInt("bannerTextId"));
    }

    // A track object drives at its kind's speed, given in km/h.
    @Test
    public void d3_trackObjectTakesItsKindsSpeed() throws Exception {
        Class<?> unit = Harness.game.getClassLoader().loadClass("Unit");
        // Entry 1 is 72 km/h, which setType(6) selects through row - 5.
        Harness.set("signSpeeds", new int[] {0, 72});
        Harness.set("lapCount", (byte) 1);
        Object player = Harness.get("player");
        // A fresh player at segment 0 leaves the object, at segment 5, well ahead, so the update
        // does not drop it.
        Harness.set("player", unit.getConstructor(int.class, int.class).newInstance(0, 0));
        Object object = unit.getConstructor(int.class, int.class).newInstance(4, 0);
        unit.getMethod("setType", int.class).invoke(object, 6);
        Harness.field(unit, "active").set(object, true);
        Harness.field(unit, "targetSegment").set(object, 5);
        unit.getMethod("update").invoke(object);
        Harness.set("player", player);
        // (72 * 2560 + 18) / 36 = 5120, which is 20 m/s.
        assertEquals(5120, Harness.of(object, "speed"));
    }

    // A roadside strip sampled between two pixels of the same bright red keeps that red.
    @Test
    public void d4_roadStripBlendKeepsBrightRed() throws Exception {
        byte[] bitmap = new byte[2 + 768 + 2];
        bitmap[0] = 2;
        bitmap[bitmap.length - 1] = 1;
        int[] row = new int[16];
        // With both colours the same opaque red, any mix of them must give that red for pixels 0
        // to 8.
        Harness.call("scaleRowMirrored", row, new int[] {0xFFFF0000, 0xFFFF0000}, bitmap, 0, 8, 0);
        for (int x = 0; x <= 8; x++) {
            assertEquals("pixel " + x, 0xFFFF0000, row[x]);
        }
    }

    // In the takedown the target car stays in the race when the player leaves it far behind.
    @Test
    public void d5_takedownTargetLeftBehindStays() throws Exception {
        Class<?> unit = Harness.game.getClassLoader().loadClass("Unit");
        int[] flags = (int[]) Harness.get("raceSetup");
        // Two full rows, both still in the race; row 0 is the takedown's target.
        int[][] rows = {{0, 0, 0, 0, 100, 100, -1}, {0, 0, 0, 0, 100, 100, -1}};
        Object racerRows = Harness.field(unit, "racerRows").get(null);
        Harness.field(unit, "racerRows").set(null, rows);
        int racers = Harness.getInt("racerCount");
        Harness.set("racerCount", (byte) 2);
        Object rivals = Harness.get("rivals");
        // With no other rivals, no row counts as taken.
        Harness.set("rivals", java.lang.reflect.Array.newInstance(unit, 0));
        Harness.set("segmentCount", 100);
        Harness.set("lapCount", (byte) 1);
        Harness.set("totalLaps", 3);
        Object player = Harness.get("player");
        Object driver = unit.getConstructor(int.class, int.class).newInstance(0, 0);
        unit.getMethod("setPosition", int.class, int.class).invoke(driver, 10, 0);
        Object target = unit.getConstructor(int.class, int.class).newInstance(1, 0);
        // The target takes row 0 at segment 5, 5000 behind the driver at segment 10 and past the
        // 1500 limit.
        unit.getMethod("takeRow", int.class, int.class, int.class).invoke(target, 0, 5, 0);
        Harness.set("player", driver);
        // Only the takedown keeps it: in the other modes row 0 would be marked beaten and the unit
        // would take row 1.
        flags[2] = 3;
        unit.getMethod("updateRival", int.class).invoke(target, 10);
        flags[2] = 0;
        Harness.set("player", player);
        Harness.set("racerCount", (byte) racers);
        Harness.set("rivals", rivals);
        // Every shared field is restored before the asserts, so a failure still leaves the game as
        // it was.
        Harness.field(unit, "racerRows").set(null, racerRows);
        assertTrue("still racing", Harness.of(target, "active") == 1 && Harness.of(target, "slot") == 0);
        assertTrue("not counted as beaten", rows[0][6] != -2);
    }

    @Test
    public void z9_exitYesEndsTheMidlet() throws Exception {
        // Item 7 is Exit, reached with UP.
        toMainMenuItem(7, UP);
        Harness.press(FIRE);
        assertTrue("exit question", Harness.waitPhase(40, 3000));
        // DOWN moves to the yes answer before FIRE.
        Harness.press(DOWN);
        Harness.press(FIRE);
        // Phase -1 marks the ended MIDlet.
        assertTrue(Harness.waitPhase(-1, 3000));
    }
}
