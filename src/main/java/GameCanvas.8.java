import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that drives the game loop as a Runnable and keeps all game state in static fields.
 * Everything is drawn into a 240 by 320 back buffer, and paint copies that buffer to the screen.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static Graphics bufferGraphics;
    public static InputStream resourceStream;
    public static long resumeTime;
    public static long timeStamp;
    public static int tickCount;
    public static boolean initPending;
    public static long stateDeadline;
    public static boolean needsRedraw;
    public static int selection;
    public static boolean storageDisabled;
    public static int cursor;
    public static int pauseSelection;
    public static int scrollOffset;
    public static boolean redrawAll;
    public static int[] raceOptions;
    public static int[] stats;
    public static int[] bestStats;
    public static String[] labels;
    public static int loadStep;
    public static boolean loaded;
    public static int[] trackTimes;
    public static boolean bonusUnlocked;
    public static boolean vibrationEnabled;
    public static boolean metricUnits;
    public static int soundLevel;
    public static int cash;
    public static int controlScheme;
    public static int graphicsDetail;
    public static int soundVolume;
    public static int[] unlockedCars;
    public static int currentRace;
    public static int currentCar;
    public static int currentLeague;
    public static int[] completedRaces;
    public static int[] unlockedTracks;
    public static int cameraX;
    public static int cameraY;
    public static int cameraZ;
    public static int lapCount;
    public static int raceTime;
    public static int bestLap;
    public static int position;
    public static int speed;
    public static int currentTrack;
    public static int gear;
    public static byte currentLap;
    public static int lapMessageTimer;
    public static byte[] fileBuffer;
    public static String statusText;
    public static Sprite[] sprites;
    public static Image[][] images;
    public static byte[][] imageData;
    public static int[] rgbBuffer;
    public static int[][] spriteFrames;
    public static int[][] frameOffsets;
    public static int[][][] animations;
    public static Panel mainPanel;
    public static Panel optionsPanel;
    public static Panel garagePanel;
    public static Panel trackPanel;
    public static Panel pausePanel;
    public static Panel resultsPanel;
    public static Panel helpPanel;
    public static int frameCounter;
    public static boolean gameOver;
    public static int segmentCount;
    public static byte[][] objectTypes;
    public static byte[] objectTypeIndex;
    public static short[] objectPositions;
    public static short[] segmentFlags;
    public static int[] segmentIndices;
    public static Car[] traffic;
    public static int spawnSegment;
    public static boolean paused;
    public static int lapTotal;
    public static Player player;
    public static int currentSound;
    public static long soundStartTime;
    public static long[] soundDurations;
    public static int[] scrollPositions;
    public static int[] scrollDelays;
    public static byte[] shakeWaves;
    public static byte shakeX;
    public static byte shakeY;
    public static byte shakePattern;
    public static short shakeDuration;
    public static short vibrateElapsed;
    public static short shakePhaseX;
    public static short shakePhaseY;
    public static int translateX;
    public static int translateY;
    private static boolean initializing;
    public static int state;
    public static int stateBeforePause;
    public static boolean hidden;
    public static Random random;
    public static int lastRandom;
    public static long frameStart;
    public static int menuScroll;
    public static boolean loadingDone;
    public static int[][] particles;
    public static Image backBuffer;
    public static long lastFrameTime;

    // spawns traffic on the track segments ahead of the player
    public static final void spawnTraffic() {
        // Advances the spawn cursor until it is no longer behind the player. The second test
        // covers the wrap: a cursor more than half a track ahead counts as behind. Each segment it
        // passes is handled exactly once.
        while (segmentIndices[0] >= spawnSegment && segmentIndices[0] - spawnSegment < segmentCount / 2
                || spawnSegment - segmentIndices[0] > segmentCount / 2) {
            // The cursor wrapping to segment 0 counts a lap. The guard stops the count at lapTotal
            // + 1.
            if (spawnSegment == 0 && currentLap <= lapTotal) {
                currentLap++;
                lapMessageTimer = 5000;
            }
            short flags;
            // Top four bits equal to 6 mark an object segment, and the low 11 bits index
            // objectPositions and objectTypeIndex. On the last lap, nothing spawns in the final 50
            // segments.
            if (((flags = segmentFlags[spawnSegment]) & 0xf000) == 24576
                    && (currentLap != lapTotal || spawnSegment + 50 < segmentCount)) {
                int segment = spawnSegment;
                int objectIndex = flags & 0x7ff;
                short lane = objectPositions[objectIndex];
                int type = objectTypeIndex[objectIndex] & 0xff;
                // Behaviours 1 and 4 are thinned out on early laps. randomRange(0, 5) gives 0..4,
                // so lap 1 skips 4 of 5 and lap 2 skips 3 of 5. From lap 5 on, and on the last
                // lap, none are skipped.
                if ((objectTypes[type][2] == 4 || objectTypes[type][2] == 1) && currentLap != lapTotal
                        && randomRange(0, 5) >= currentLap) {
                    // continue bypasses the increment at the bottom of the loop, so the cursor is
                    // advanced and wrapped here.
                    spawnSegment++;
                    if (spawnSegment == segmentCount) {
                        spawnSegment = 0;
                    }
                    continue;
                }
                // Takes the first inactive car. When all are active, the object is dropped without
                // a spawn.
                int slot = 0;
                while (true) {
                    if (slot >= traffic.length) {
                        break;
                    }
                    if (!traffic[slot].active) {
                        traffic[slot].active = true;
                        traffic[slot].offset = 0;
                        traffic[slot].timer = 0;
                        traffic[slot].targetSegment = segment + 20;
                        // segment is below segmentCount, so one subtraction wraps it back onto the
                        // track.
                        if (traffic[slot].targetSegment >= segmentCount) {
                            traffic[slot].targetSegment -= segmentCount;
                        }
                        traffic[slot].distance = 0;
                        traffic[slot].lane = lane;
                        traffic[slot].setType(5 + type);
                        traffic[slot].behaviour = objectTypes[type][2];
                        traffic[slot].segment = segment;
                        break;
                    }
                    slot++;
                }
            } else if ((flags & 0xf000) == 28672 && currentLap == 2 && raceOptions[2] != 3 && raceOptions[2] != 1) {
                triggerEvent(8);
            }
            spawnSegment++;
            if (spawnSegment == segmentCount) {
                spawnSegment = 0;
            }
        }
        int lookAhead = segmentIndices[10];
        short flags;
        // This test runs on every call, so event 7 repeats for as long as the looked-up segment
        // stays of that kind.
        if (((flags = segmentFlags[lookAhead]) & 0xf000) == 28672 && currentLap == 2 && raceOptions[2] != 3
                && raceOptions[2] != 1) {
            triggerEvent(7);
        }
    }

    // draws an image; when it is too wide for the screen it scrolls horizontally in a loop
    public static final void drawScrollingImage(Image image, int x, int y, int anchor, int slot) {
        int width = image.getWidth();
        // Only left-anchored images (bit 4) wider than the space to the screen edge scroll. All
        // others are drawn as they are.
        if ((anchor & 4) != 0 && x + width > 240) {
            // The counter reloads to 2, so the position moves one pixel every third call.
            if (scrollDelays[slot]-- == 0) {
                scrollDelays[slot] = 2;
                if (++scrollPositions[slot] >= width) {
                    // Restarting at -40 leaves a 40 pixel gap before the image slides in again.
                    scrollPositions[slot] = -40;
                }
            }
            int srcX = scrollPositions[slot];
            int visibleWidth = 240 - x - 2;
            // A negative position shifts the image right instead of cropping it. Example: x 10,
            // position -40 gives a width of 228 - 40 = 188 drawn at x 50.
            if (srcX < 0) {
                visibleWidth += scrollPositions[slot];
                x -= scrollPositions[slot];
                srcX = 0;
            }
            if (visibleWidth > width - srcX) {
                visibleWidth = width - srcX;
            }
            drawRegion(image, srcX, 0, visibleWidth, image.getHeight(), 0, x, y, anchor);
            int wrapX;
            // A second copy follows 40 pixels after the first one's right edge while it still
            // starts left of the 2 pixel margin.
            if ((wrapX = x + (visibleWidth + 40)) < 238) {
                int wrapWidth;
                if ((wrapWidth = 238 - wrapX) > width) {
                    wrapWidth = width;
                }
                drawRegion(image, 0, 0, wrapWidth, image.getHeight(), 0, wrapX, y, anchor);
            }
            return;
        }
        drawImage(image, x, y, anchor);
    }

    public static final void resetScroll(int slot) {
        // A fresh scroll starts 20 pixels right of x and slides left from there.
        scrollPositions[slot] = -20;
        scrollDelays[slot] = 0;
    }

    public static final void drawLogoScreen(int x, int y) {
        bufferGraphics.setColor(0);
        fillRect(0, 0, 240, 320);
        drawImage(images[1][0], x, y, 17);
    }

    public static final void startVibration(int duration, int waveX, int waveY) {
        shakeDuration = (short) duration;
        // Bits 0-2 hold the x wave and bits 3-5 the y wave, each 0..7. A pattern of 0 means no
        // shake, so passing 0 for both gives none.
        shakePattern = (byte) (waveX << 0 | waveY << 3);
        vibrateElapsed = 0;
        shakeX = 0;
        shakeY = 0;
        // Random start phases keep repeated shakes from looking identical.
        shakePhaseX = (short) randomRange(0, 127);
        shakePhaseY = (short) randomRange(0, 127);
        if (vibrationEnabled) {
            Display.getDisplay(cMIDlet.instance).vibrate(shakeDuration);
        }
    }

    public static final void stopVibration() {
        shakePattern = 0;
        vibrateElapsed = 0;
        shakeX = 0;
        shakeY = 0;
        if (!isMusicPlaying()) {
            Display.getDisplay(cMIDlet.instance).vibrate(0);
        }
        // Puts the drawing origin back to 0, 0.
        setTranslation(shakeX, shakeY);
    }

    // advances the screen shake and offsets the drawing by it
    public static final void updateShake(int elapsed) {
        if (gameOver) {
            return;
        }
        if (paused) {
            return;
        }
        if (shakePattern != 0) {
            if (vibrateElapsed > shakeDuration) {
                shakePattern = 0;
                return;
            }
            // 256 phase steps per 1000 units of elapsed time. shakeWaves holds a pair per wave:
            // amplitude at even indices, frequency at odd ones.
            int phase = (vibrateElapsed << 8) / 1000;
            int waveX = (shakePattern & 7) >> 0;
            int waveY = (shakePattern & 0x38) >> 3;
            int angleX = phase * shakeWaves[waveX * 2 + 1] + shakePhaseX;
            int angleY = phase * shakeWaves[waveY * 2 + 1] + shakePhaseY;
            int indexX = angleX & 0xff;
            int indexY = angleY & 0xff;
            // Fade runs from about 1024 down to 0 over the duration. Example: duration 500,
            // elapsed 250 gives (249 << 10) / 500 = 509.
            int fade = (shakeDuration - 1 - vibrateElapsed << 10) / shakeDuration;
            int amplitudeX = shakeWaves[waveX * 2 + 0] * fade >> 10;
            shakeX = (byte) (sin(indexX) * amplitudeX >> 12);
            int amplitudeY = shakeWaves[waveY * 2 + 0] * fade >> 10;
            shakeY = (byte) (sin(indexY) * amplitudeY >> 12);
            setTranslation(shakeX, shakeY);
            // Reapplies the clip for state 45, because clip rectangles are converted using the
            // current translation.
            if (state == 45) {
                clipToGameArea();
            }
            vibrateElapsed += (short) elapsed;
        }
    }

    public static final void setTranslation(int x, int y) {
        // Undoes the previous offset before applying the new one, so translateX and translateY
        // always equal the active offset.
        bufferGraphics.translate(-translateX, -translateY);
        translateX = x;
        translateY = y;
        bufferGraphics.translate(translateX, translateY);
    }

    public static final void clipToGameArea() {
        setClip(0, 53, 240, 237);
    }

    public static final void setClip(int x, int y, int width, int height) {
        // Subtracting the translation keeps callers in screen coordinates while the screen shakes.
        bufferGraphics.setClip(x - translateX, y - translateY, width, height);
    }

    public static final void clipRect(int x, int y, int width, int height) {
        bufferGraphics.clipRect(x - translateX, y - translateY, width, height);
    }

    public GameCanvas() {
        // Keeps paint from running until the resources are allocated.
        initializing = true;
        Car.carData = null;
        loadConfig();
        state = 0;
        hidden = false;
        // random stays null until after allocateResources, so randomRange cannot be used during
        // loading.
        random = null;
        lastRandom = 0;
        resumeTime = System.currentTimeMillis();
        initPending = true;
        needsRedraw = false;
        bonusUnlocked = false;
        frameCounter = 0;
        gameOver = false;
        mainPanel = new Panel();
        optionsPanel = new Panel();
        garagePanel = new Panel();
        pausePanel = new Panel();
        trackPanel = new Panel();
        resultsPanel = new Panel();
        helpPanel = new Panel();
        loaded = false;
        bonusUnlocked = false;
        raceOptions = new int[12];
        stats = new int[8];
        bestStats = new int[8];
        labels = new String[4];
        vibrationEnabled = true;
        metricUnits = true;
        soundLevel = 1;
        trackTimes = new int[28];
        unlockedCars = new int[6];
        unlockedTracks = new int[6];
        completedRaces = new int[6];
        cash = 0;
        controlScheme = 2;
        graphicsDetail = 2;
        soundVolume = 2;
        currentRace = 0;
        currentCar = 0;
        currentLeague = 0;
        menuScroll = 0;
        loadingDone = false;
        // For every group, unlockedCars becomes 0x1111111F and unlockedTracks 0x11111111.
        for (int group = 0; group < 6; group++) {
            for (int bit = 0; bit < 4; bit++) {
                unlockedCars[group] |= 1 << bit;
            }
            for (int bit = 4; bit < 32; bit += 4) {
                unlockedCars[group] |= 1 << bit;
            }
            completedRaces[group] = 0;
            for (int bit = 0; bit < 32; bit += 4) {
                unlockedTracks[group] |= 1 << bit;
            }
        }
        selection = 0;
        storageDisabled = false;
        allocateResources();
        initializing = false;
        random = new Random(System.currentTimeMillis());
        backBuffer = Image.createImage(240, 320);
        bufferGraphics = backBuffer.getGraphics();
        // A failure here is only printed, so construction still completes.
        try {
            ExternalLink.init();
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
    }

    public final void showNotify() {
        if (hidden) {
            hidden = false;
            if (state != 43) {
                needsRedraw = true;
            }
            resetKeys();
            // Restarts the pause clock, so time spent hidden is not counted.
            if (paused) {
                resumeTime = System.currentTimeMillis();
            }
            if (state == 4) {
                // State 4 gets a fresh 3000 ms before it moves on.
                stateDeadline = System.currentTimeMillis() + 3000L;
            }
        }
    }

    public final void hideNotify() {
        // Leaving the screen during states 45 or 46 switches to state 47 with the first entry
        // selected. stateBeforePause keeps the state to return to.
        if (state == 45 || state == 46) {
            stateBeforePause = state;
            state = 47;
            pauseSelection = 0;
        }
        repaint();
        hidden = true;
        resetKeys();
        stopMusic();
    }

    public final void resume() {
        if (hidden) {
            hidden = false;
            needsRedraw = true;
            resetKeys();
            setFullScreenMode(true);
        }
    }

    /**
     * Same state switch as hideNotify, without repainting or stopping music.
     */
    public static final void pause() {
        if (state == 45 || state == 46) {
            stateBeforePause = state;
            state = 47;
            pauseSelection = 0;
        }
        hidden = true;
        resetKeys();
    }

    public static final void initParticles() {
        // 12 particles, x in 0..255 and y in 0..49. particles needs at least 12 rows of two
        // entries.
        for (int index = 0; index < 12; index++) {
            particles[index][0] = randomRange(0, 256);
            particles[index][1] = randomRange(0, 50);
        }
    }

    public final void run() {
        setFullScreenMode(true);
        setCommandListener(null);
        while (state != -1) {
            frameStart = System.currentTimeMillis();
            if (!hidden) {
                lastFrameTime = System.currentTimeMillis();
                // A pending link ends the loop and hands the URL to the platform. destroyApp then
                // runs after the loop.
                if (ExternalLink.url != null) {
                    state = -1;
                    try {
                        cMIDlet.instance.platformRequest(ExternalLink.url);
                    } catch (Exception ex) {
                        System.out.println("Exceptie: " + ex.toString());
                    }
                }
                repaint();
                // Once the current sound has played for its listed duration, sound 19 is started.
                if (player != null && currentSound != -1
                        && System.currentTimeMillis() - soundStartTime >= soundDurations[currentSound]) {
                    playSound(19, 0);
                }
                serviceRepaints();
                // race states are limited to one frame every 25 ms
                if (state >= 5 && state <= 40) {
                    while (System.currentTimeMillis() - frameStart < 25L) {}
                }
            }
            // While hidden, the loop only yields.
            Thread.yield();
        }
        cMIDlet.instance.destroyApp(true);
    }

    public final void paint(Graphics graphics) {
        if (initializing) {
            return;
        }
        if (hidden) {
            return;
        }
        graphics.drawImage(backBuffer, 0, 0, 20);
        // The overlay is drawn after the buffer, so it sits on top of it.
        paintOverlay();
    }

    // random number in [min, max), or max when both are equal
    public static final int randomRange(int min, int max) {
        if (max != min) {
            lastRandom = random.nextInt();
            // lastRandom keeps this non-negative raw value for later reads.
            if (lastRandom < 0) {
                lastRandom *= -1;
            }
            return min + lastRandom % (max - min);
        }
        return max;
    }

    // saves the settings and progress when save is true, loads them otherwise
    public static final boolean storeSettings(boolean save) {
        if (storageDisabled) {
            return false;
        }
        // The record layout is 95 bytes with big-endian ints. Bytes 0-5 hold settings, 6-29
        // unlockedCars, 30 league, 34 race, 38 car, 42-65 completedRaces, 66-89 unlockedTracks, 90
        // cash and 94 bonus. Load and save must use the same offsets.
        if (!save) {
            try {
                Object placeholder = null;
                RecordStore store;
                // An empty store returns false and keeps the current values.
                if ((store = RecordStore.openRecordStore("Asphalt2", true)).getNumRecords() == 0) {
                    return false;
                }
                byte[] record = store.getRecord(1);
                store.closeRecordStore();
                metricUnits = record[0] != 0;
                soundLevel = record[1];
                vibrationEnabled = record[2] != 0;
                soundVolume = record[3];
                controlScheme = record[4];
                graphicsDetail = record[5];
                for (int group = 0; group < 6; group++) {
                    unlockedCars[group] = record[6 + group * 4 + 3] & 0xff | (record[6 + group * 4 + 2] & 0xff) << 8
                            | ((record[6 + group * 4 + 1] & 0xff) << 16 | (record[6 + group * 4] & 0xff) << 24);
                }
                currentLeague = record[33] & 0xff | (record[32] & 0xff) << 8
                        | ((record[31] & 0xff) << 16 | (record[30] & 0xff) << 24);
                currentRace = record[37] & 0xff | (record[36] & 0xff) << 8
                        | ((record[35] & 0xff) << 16 | (record[34] & 0xff) << 24);
                currentCar = record[41] & 0xff | (record[40] & 0xff) << 8
                        | ((record[39] & 0xff) << 16 | (record[38] & 0xff) << 24);
                for (int group = 0; group < 6; group++) {
                    completedRaces[group] = record[42 + group * 4 + 3] & 0xff | (record[42 + group * 4 + 2] & 0xff) << 8
                            | ((record[42 + group * 4 + 1] & 0xff) << 16 | (record[42 + group * 4] & 0xff) << 24);
                }
                for (int group = 0; group < 6; group++) {
                    unlockedTracks[group] = record[66 + group * 4 + 3] & 0xff | (record[66 + group * 4 + 2] & 0xff) << 8
                            | ((record[66 + group * 4 + 1] & 0xff) << 16 | (record[66 + group * 4] & 0xff) << 24);
                }
                cash = record[93] & 0xff | (record[92] & 0xff) << 8
                        | ((record[91] & 0xff) << 16 | (record[90] & 0xff) << 24);
                bonusUnlocked = record[94] != 0;
            } catch (Exception ex) {
                return false;
            }
        } else {
            try {
                byte[] data = new byte[95];
                RecordStore store = RecordStore.openRecordStore("Asphalt2", true);
                data[0] = (byte) (metricUnits ? 1 : 0);
                // Settings are stored in one byte each, so only values from -128 to 127 survive a
                // round trip.
                data[1] = (byte) soundLevel;
                data[2] = (byte) (vibrationEnabled ? 1 : 0);
                data[3] = (byte) soundVolume;
                data[4] = (byte) controlScheme;
                data[5] = (byte) graphicsDetail;
                for (int group = 0; group < 6; group++) {
                    data[6 + group * 4] = (byte) (unlockedCars[group] >>> 24);
                    data[6 + group * 4 + 1] = (byte) (unlockedCars[group] >>> 16 & 0xff);
                    data[6 + group * 4 + 2] = (byte) (unlockedCars[group] >>> 8 & 0xff);
                    data[6 + group * 4 + 3] = (byte) (unlockedCars[group] & 0xff);
                }
                data[30] = (byte) (currentLeague >>> 24);
                data[31] = (byte) (currentLeague >>> 16 & 0xff);
                data[32] = (byte) (currentLeague >>> 8 & 0xff);
                data[33] = (byte) (currentLeague & 0xff);
                data[34] = (byte) (currentRace >>> 24);
                data[35] = (byte) (currentRace >>> 16 & 0xff);
                data[36] = (byte) (currentRace >>> 8 & 0xff);
                data[37] = (byte) (currentRace & 0xff);
                data[38] = (byte) (currentCar >>> 24);
                data[39] = (byte) (currentCar >>> 16 & 0xff);
                data[40] = (byte) (currentCar >>> 8 & 0xff);
                data[41] = (byte) (currentCar & 0xff);
                for (int group = 0; group < 6; group++) {
                    data[42 + group * 4] = (byte) (completedRaces[group] >>> 24);
                    data[42 + group * 4 + 1] = (byte) (completedRaces[group] >>> 16 & 0xff);
                    data[42 + group * 4 + 2] = (byte) (completedRaces[group] >>> 8 & 0xff);
                    data[42 + group * 4 + 3] = (byte) (completedRaces[group] & 0xff);
                }
                for (int group = 0; group < 6; group++) {
                    data[66 + group * 4] = (byte) (unlockedTracks[group] >>> 24);
                    data[66 + group * 4 + 1] = (byte) (unlockedTracks[group] >>> 16 & 0xff);
                    data[66 + group * 4 + 2] = (byte) (unlockedTracks[group] >>> 8 & 0xff);
                    data[66 + group * 4 + 3] = (byte) (unlockedTracks[group] & 0xff);
                }
                data[90] = (byte) (cash >>> 24);
                data[91] = (byte) (cash >>> 16 & 0xff);
                data[92] = (byte) (cash >>> 8 & 0xff);
                data[93] = (byte) (cash & 0xff);
                data[94] = (byte) (bonusUnlocked ? 1 : 0);
                // The first save creates record 1. Later saves overwrite it.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
                store.closeRecordStore();
            } catch (Exception ex) {
                return false;
            }
        }
        System.gc();
        return true;
    }

    public static final void allocateResources() {
        // 77 image groups with 4 slots each and 32 sprite slots, set up before the loaders run.
        images = new Image[77][];
        for (int index = 0; index < 77; index++) {
            images[index] = new Image[4];
        }
        imageData = new byte[77][];
        sprites = new Sprite[32];
        loadSpriteData();
        loadStrings();
    }

    // draws a 50 pixel wide bar centred on x, filled in proportion to value / max
    public static final void drawBar(int x, int y, int value, int max) {
        x -= 25;
        y--;
        bufferGraphics.setColor(0);
        bufferGraphics.drawRect(x - 1, y - 1, 51, 3);
        bufferGraphics.setColor(4737096);
        fillRect(x, y, 50, 2);
        if (value > 0) {
            bufferGraphics.setColor(16711680);
            // Fill width is value / max of 50 pixels. Example: value 3, max 4 gives 300 / 4 / 2 =
            // 37. max must not be 0 when value is positive.
            fillRect(x, y, value * 100 / max / 2, 2);
        }
    }

    // draws a strip of an image that wraps around horizontally
    public static final void drawTiledImage(Image image, int srcX, int srcY, int x, int y, int stripWidth, int stripHeight) {
        int height = image.getHeight();
        int width = image.getWidth();
        for (; stripWidth < 0; stripWidth += width) {}
        int firstWidth = stripWidth;
        int secondWidth = stripWidth;
        int drawHeight = stripHeight;
        int copied = 0;
        int startX;
        // The source column depends on srcX plus the screen x, reduced to 0..width-1. Example:
        // width 100 and a sum of 250 give 50.
        for (startX = srcX + x; startX >= width; startX -= width) {}
        // A strip crossing the image's right edge is drawn in two parts. Example: start 50, strip
        // 80 gives 50 pixels, then 30 from column 0. Only one wrap is handled, so the strip must
        // be no wider than the image.
        if (width < startX + stripWidth) {
            firstWidth = width - startX;
            secondWidth = stripWidth - firstWidth;
        }
        if (height < srcY + stripHeight) {
            drawHeight = height - srcY;
        }
        drawRegion(image, startX, srcY, firstWidth, drawHeight, 0, x, y, 20);
        if (firstWidth != stripWidth) {
            drawRegion(image, 0, srcY, secondWidth, drawHeight, 0, x + firstWidth, y, 20);
        }
    }

    // turns a mutable image into grey scale, a few rows at a time
    public static final void toGrayscale(Image image) {
        // The image must be mutable for getGraphics.
        Graphics graphics = image.getGraphics();
        // rgbBuffer must hold at least one row. Otherwise rowsPerPass is 0 and the loop never
        // advances.
        int rowsPerPass = rgbBuffer.length / image.getWidth();
        int width = image.getWidth();
        int height = image.getHeight();
        int endRow = 0;
        int unusedCounter = 0;
        for (int startRow = 0; startRow < height; startRow = endRow) {
            if ((endRow += rowsPerPass) > height) {
                endRow = height;
            }
            image.getRGB(rgbBuffer, 0, width, 0, startRow, width, endRow - startRow);
            for (int pixel = 0; pixel < (endRow - startRow) * width; pixel++) {
                // Grey is the plain average of red, green and blue, and alpha is dropped. Example:
                // 0xFF8040 gives (255 + 128 + 64) / 3 = 149.
                int grey = ((rgbBuffer[pixel] & 0xff) + (rgbBuffer[pixel] >> 8 & 0xff) + (rgbBuffer[pixel] >> 16 & 0xff)) / 3;
                rgbBuffer[pixel] = grey + (grey << 8) + (grey << 16);
            }
            graphics.drawRGB(rgbBuffer, 0, width, 0, startRow, width, endRow - startRow, false);
        }
    }

    // converts the internal speed to km/h or mph
    public static final int toDisplaySpeed(int rawSpeed) {
        if (rawSpeed == 0) {
            return 0;
        }
        int result;
        if (metricUnits) {
            // The added half of the multiplier rounds the result. Example: raw 2560 gives 36 km/h
            // or 22 mph.
            result = (rawSpeed * 36 + 18) / 2560;
        } else {
            result = (rawSpeed * 22 + 11) / 2560;
        }
        return result;
    }

    // formats a number with a space before the last three digits
    public static final String formatThousands(int value) {
        String digits;
        String result = digits = "" + value;
        // Only one separator is added, so 1234567 becomes "1234 567".
        if (digits.length() > 3) {
            result = digits.substring(0, digits.length() - 3) + " "
                    + digits.substring(digits.length() - 3, digits.length());
        }
        return result;
    }

    public static final boolean raceFinished() {
        // Finished once the lap count passes lapTotal, or on track 18 once Car.carData[0][4] is no
        // longer positive.
        if (currentLap <= lapTotal && (Car.carData[0][4] > 0 || currentTrack != 18)) {
            return false;
        }
        return true;
    }
}
