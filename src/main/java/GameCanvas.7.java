import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that runs the whole game from static state. tick() draws one frame of whichever screen
 * phaseTimer selects.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static Graphics graphics;
    public static InputStream inputStream;
    public static int tickCounter;
    public static long frameTimeA;
    public static long frameTime;
    public static long lastFrameTime;
    public static int frameDelta;
    /**
     * Counts down once per tick and rests at -1.
     */
    public static int stateTimer;
    public static boolean frameToggle;
    public static long splashEndTime;
    /**
     * Set when the whole screen must be repainted.
     */
    public static boolean fullRedraw;
    public static int cheatStep;
    public static boolean cheatsUsed;
    public static int loadStep;
    public static int menuIndex;
    public static int subIndex;
    public static int stateDepth;
    public static boolean scrollUp;
    public static boolean upgradeDirty;
    /**
     * [0] is the car, [1] the track, [2] the mode 0..3 and [3] the stake index. [4..11] hold the
     * choice per upgrade part, and [4] is also the colour.
     */
    public static int[] carFlags;
    public static int[] stateStack;
    public static int[] stateParams;
    public static int[][][] carTable;
    public static String[] lineBuffer;
    public static Image[] images;
    public static int resultBackground;
    public static boolean levelPassed;
    /**
     * Results layout: [0..15] are (count, amount) pairs, [16..20] single amounts, [21] the arrest
     * penalty, [22] the rank, [23] the reward and [24..27] the unlock counts.
     */
    public static int[] scoreTable;
    public static boolean quickRace;
    public static boolean raceFinished;
    public static boolean vibrationOn;
    public static boolean speedEssence;
    public static int soundSetting;
    public static int overallPoints;
    public static int unlockedCars;
    public static int unlockedTracks;
    public static int unlockedModes;
    /**
     * Bit part * 4 + k is set when upgrade k of that part is owned, so -1 owns everything.
     */
    public static int[] ownedUpgrades;
    public static int newCarsMask;
    public static int newTracksMask;
    public static int newModesMask;
    public static int[] newUpgradesMask;
    public static int trackProgress;
    public static int raceTime;
    public static int raceReward;
    public static int raceScore;
    public static int messageTimer;
    public static int nitroCount;
    public static int shownNitroCount;
    public static int pendingEvent = -1;
    public static int trackLength;
    public static int trackSegment;
    public static int playerLane;
    public static int playerOffset;
    public static int bannerTimer;
    public static int bannerTextId;
    public static int steerValue;
    public static byte lapCount;
    public static long finishDelay;
    public static int hitTimer;
    public static int photoTimer;
    public static boolean takePhoto;
    public static short photoBonus;
    public static Image photoImage;
    public static boolean photoPending;
    public static byte[] saveData;
    public static String statusText;
    public static Sprite[] spriteSets;
    public static Image[][] imageBank;
    public static int[][] spriteFrames;
    public static int[][] spriteOffsets;
    public static int[][][] spriteParts;
    public static SpriteRenderer textRenderer;
    public static SpriteRenderer spriteRenderer;
    public static SpriteRenderer helpAnimation;
    public static SpriteRenderer helpAnimationAlt;
    public static SpriteRenderer medalRenderer;
    public static SpriteRenderer finishRenderer;
    public static SpriteRenderer nitroRenderer;
    public static byte pickupCount;
    public static int raceClock;
    public static int gaugeLeft;
    public static int gaugeCenter;
    public static int gaugeRight;
    public static int nitroTimer;
    public static boolean nitroActive;
    public static int nitroBarStart;
    public static int nitroBarEnd;
    public static short[][] fontMetrics;
    public static byte[][] textLines;
    public static int cameraTilt;
    public static int cameraTiltFixed;
    public static int cameraHeight;
    /**
     * cameraHeight with 8 fraction bits; 450 is 115200.
     */
    public static int cameraHeightFixed;
    public static int skyTop;
    public static int skyBottom;
    public static int[] creditOffsets;
    public static Image sceneryImage;
    public static int sceneryOffset;
    public static int horizonY;
    public static int horizonDepth;
    public static int cameraBob;
    public static int cameraBobFixed;
    public static int skyColor;
    public static int groundColor;
    public static int groundFadeColor;
    public static int speedLineColor;
    public static int speedLineShade;
    public static int hudColor;
    public static int sliceRingSize;
    public static int sliceStart;
    public static int sliceCount;
    public static short[] sliceObjectCounts;
    /**
     * Entries pack a sprite id with the object's index shifted left 12; 0 is the player.
     */
    public static short[][] sliceObjects;
    public static int[][] sliceDepths;
    public static int groundLimit;
    public static int roadWidthScale;
    public static int roadHeightScale;
    public static int roadHeightDivisor;
    public static int[] segmentFlags;
    public static int[] segmentLeft;
    public static int[] segmentRight;
    public static int[] segmentNear;
    public static int[] segmentFar;
    public static int[] cameraHeightPresets;
    public static int[] cameraTiltPresets;
    public static int[] cameraBobPresets;
    public static Unit player;
    public static Unit[] opponents;
    public static Unit gateObject;
    public static Unit bannerObject;
    public static Unit flagObject;
    public static Unit[] pursuers;
    public static Unit[] trafficCars;
    public static byte racePosition;
    public static int finishAnimTimer;
    public static boolean finishShown;
    public static boolean busted;
    public static boolean bustedShown;
    public static byte bustedMode;
    public static int bustedTimer;
    public static int timeBonus;
    public static int totalLaps;
    /**
     * Per track: 0..2, used as text 81 + value.
     */
    public static byte[] trackDifficulty = {0, 0, 0, 1, 1, 2};
    /**
     * Price of car n, shown while it is locked.
     */
    public static int[] carPrices = {0, 0, 50000, 100000, 150000, 225000};
    /**
     * Reward for positions 0, 1 and 2 in mode 0.
     */
    public static int[] placeRewards = {5000, 2500, 1000};
    /**
     * Stake chosen by carFlags[3] and paid for a mode 1 win.
     */
    public static int[] stakeAmounts = {10000, 20000, 50000};
    /**
     * Image banks per car. Index 0 holds the colour variants; 3 and 2 hold the variants for
     * upgrade parts 2 and 3.
     */
    public static byte[][] carSpriteGroups = {{38, 39, 40, 41}, {42, 43}, {44, 45, 46, 47}, {48, 49, 50}, {51, 52}, {53, 54}};
    public static int previousKeys;
    public static int currentKeys;
    public static byte[] carTrackData;
    public static int menuLeft;
    public static int footerOffset;
    public static int mainMenuCount;
    public static RecordStore recordStore;
    public static int loadingBackground;
    public static int loadingTipId;
    public static boolean musicPending;
    public static int viewOffsetY;
    /**
     * Selects the screen or step that tick() runs; -1 matches no case.
     */
    public static int phaseTimer;
    public static int resumeState;
    public static int cameraTransitionTimer;
    public static boolean promptBlink;
    public static int[][] speedLines;
    public static int speedLineShift;
    public static long blinkClock;

    // Runs one frame: updates timing and keys, then updates and draws the current screen.
    // A key counts as pressed this frame when (~previousKeys & currentKeys & mask) != 0.
    public static final void tick() {
        int spare1 = 0;
        int spare2 = 0;
        int spare3 = 0;
        int spare4 = 0;
        int spare5 = 0;
        int spare6 = 0;
        int spare7 = 0;
        frameToggle = !frameToggle;
        lastFrameTime = frameTime;
        frameTime = System.currentTimeMillis();
        frameDelta = (int) (frameTime - lastFrameTime);
        frameTimeA += (long) frameDelta;
        tickCounter++;
        // stateTimer rests at -1. A value of 11 set in one frame reads 10 on the next tick, and
        // screens use == 10 to catch that one frame.
        if (stateTimer >= 0) {
            stateTimer--;
        }
        // Pending menu music starts only with sound on, in phases 6 to 40 except 12 to 17, 32 and
        // 33.
        if (phaseTimer < 41 && phaseTimer > 5 && (phaseTimer < 12 || phaseTimer > 17) && phaseTimer != 32 && phaseTimer != 33 && musicPending && soundSetting != 0) {
            playSound(0, 0);
            musicPending = false;
        }
        // Each of these set-up phases lasts a single frame, so the sound starts once per entry,
        // and only if stateTimer has already run out.
        if ((phaseTimer == 12 || phaseTimer == 14 || phaseTimer == 16) && stateTimer < 0) {
            playSound(1, 0);
        }
        if ((phaseTimer == 10 || phaseTimer == 8 || phaseTimer == 18 || phaseTimer == 20) && stateTimer < 0) {
            playSound(0, 0);
        }
        updateKeys();
        // Each label below closes just before the per-frame code of one screen. Breaking out of
        // label X continues right after X's closing brace, so a set-up case can build its images
        // and draw that screen's first frame in the same tick. break frame skips all screen code
        // and goes straight to the end-of-frame reset of fullRedraw.
        frame: {
            loadingScreen: {
                soundScreen: {
                    titleScreen: {
                        mainMenuScreen: {
                            modeScreen: {
                                carScreen: {
                                    carMenuScreen: {
                                        upgradeScreen: {
                                            trackScreen: {
                                                stakeScreen: {
                                                    optionsScreen: {
                                                        // Most even phases build a screen's images once and
                                                        // move to the next odd phase, which just jumps to
                                                        // the same label every later frame. Cases 26, 32, 38
                                                        // and 41 have no break and fall into the case below
                                                        // in the same tick.
                                                        switch (phaseTimer) {
                                                            // Entry phase. It runs once, switches to full-screen
                                                            // mode and starts the startup loader in phase 1.
                                                            case 0:
                                                                stateTimer = 40;
                                                                phaseTimer = 1;
                                                                loadStep = 0;
                                                                cMIDlet.canvas.setFullScreenMode(true);
                                                                // A false result from the first call is followed by
                                                                // one call with true, the same call made after every
                                                                // settings change.
                                                                if (!accessSettings(false)) {
                                                                    accessSettings(true);
                                                                }
                                                                break loadingScreen;
                                                            // Phases 1, 2 and 3 share the step loader after
                                                            // loadingScreen and differ only in how they end.
                                                            case 1:
                                                            case 2:
                                                            case 3:
                                                                break loadingScreen;
                                                            case 4:
                                                                // The splash stays until 3000 ms after the startup
                                                                // loader finished. Image bank 0 is released before
                                                                // the sound prompt.
                                                                if (System.currentTimeMillis() >= splashEndTime) {
                                                                    releaseImages(0);
                                                                    System.gc();
                                                                    phaseTimer = 5;
                                                                    break soundScreen;
                                                                }
                                                                fullRedraw = false;
                                                                setClip(0, 0, 240, 320);
                                                                graphics.setColor(0);
                                                                fillRect(0, 0, 240, 320);
                                                                drawImage(imageBank[0][0], 120, 160, 3);
                                                                break frame;
                                                            case 5:
                                                                break soundScreen;
                                                            case 6:
                                                                {
                                                                    loadImages(1, 0, 1);
                                                                    clearKeys();
                                                                    phaseTimer = 7;
                                                                    break titleScreen;
                                                                }
                                                            case 7:
                                                                break titleScreen;
                                                            case 8:
                                                                // comboStep adds an eighth item at index 3, drawn
                                                                // with palette 2. Without it, items from index 3 on
                                                                // take the next text along, so the text ids are 2,
                                                                // 3, 4, 6, 7, 8 and 9.
                                                                mainMenuCount = MenuScreen.comboStep ? 8 : 7;
                                                                // Slots 0..count-1 hold the plain labels and
                                                                // count..2*count-1 the highlighted copies; the
                                                                // cursor row draws item + count.
                                                                images = new Image[mainMenuCount * 2];
                                                                textRenderer.sprite = spriteSets[0];
                                                                textRenderer.palette = 0;
                                                                for (int item = 0; item < mainMenuCount; item++) {
                                                                    int textId = 2 + item + (MenuScreen.comboStep ? 0 : item >= 3 ? 1 : 0);
                                                                    if (MenuScreen.comboStep && item == 3) {
                                                                        textRenderer.sprite = spriteSets[0];
                                                                        textRenderer.palette = 2;
                                                                    }
                                                                    images[item] = renderText(textLines[textId], 0, 20);
                                                                    if (MenuScreen.comboStep && item == 3) {
                                                                        textRenderer.sprite = spriteSets[0];
                                                                        textRenderer.palette = 0;
                                                                    }
                                                                }
                                                                textRenderer.sprite = spriteSets[0];
                                                                textRenderer.palette = 2;
                                                                for (int slot = mainMenuCount; slot < mainMenuCount * 2; slot++) {
                                                                    int textId = 2 + slot - mainMenuCount;
                                                                    int skip = MenuScreen.comboStep ? 0 : slot >= 3 + mainMenuCount ? 1 : 0;
                                                                    images[slot] = renderText(textLines[textId + skip], 0, 20);
                                                                }
                                                                clearKeys();
                                                                phaseTimer = 9;
                                                                stateTimer = 11;
                                                                quickRace = false;
                                                                setStoreMode(false);
                                                                // The extra picture in bank 76 is loaded only while
                                                                // comboStep is set and recordStore is null. The menu
                                                                // blinks it with blinkClock.
                                                                if (MenuScreen.comboStep && recordStore == null && imageBank[76][0] == null) {
                                                                    loadPackImages("/SPRITE.pak", 76, 0, 1);
                                                                }
                                                                break mainMenuScreen;
                                                            case 9:
                                                                break mainMenuScreen;
                                                            case 10:
                                                                {
                                                                    // Slots 0 to 3 hold the mode labels; locked modes
                                                                    // get a "^ " prefix and palette 1. Slots 4 to 7 are
                                                                    // the highlighted labels, 8 to 11 the descriptions
                                                                    // wrapped to 224 px, and 12 the heading.
                                                                    images = new Image[13];
                                                                    for (int item = 0; item < 4; item++) {
                                                                        if (item < unlockedModes) {
                                                                            textRenderer.sprite = spriteSets[0];
                                                                            textRenderer.palette = 0;
                                                                        } else {
                                                                            textRenderer.sprite = spriteSets[0];
                                                                            textRenderer.palette = 1;
                                                                        }
                                                                        int textId = 11 + item;
                                                                        if (item < unlockedModes) {
                                                                            images[item] = renderText(textLines[textId], 0, 20);
                                                                        } else {
                                                                            String label = "^ " + new String(textLines[textId]);
                                                                            images[item] = renderString(label, 0, 20);
                                                                        }
                                                                    }
                                                                    textRenderer.sprite = spriteSets[0];
                                                                    textRenderer.palette = 2;
                                                                    for (int item = 4; item < 8; item++) {
                                                                        images[item] = renderText(textLines[11 + item - 4], 0, 20);
                                                                    }
                                                                    textRenderer.sprite = spriteSets[1];
                                                                    textRenderer.palette = 0;
                                                                    int slot;
                                                                    for (slot = 8; slot < 12; slot++) {
                                                                        byte[] wrapped = wrapText(textLines[39 + slot - 8], 1, 224, 72);
                                                                        images[slot] = renderText(wrapped, 1, 17);
                                                                    }
                                                                    textRenderer.sprite = spriteSets[0];
                                                                    textRenderer.palette = 0;
                                                                    // slot is 12 here, left over from the loop.
                                                                    images[slot] = renderText(textLines[10], 0, 20);
                                                                    clearKeys();
                                                                    phaseTimer = 11;
                                                                    stateTimer = 11;
                                                                    break modeScreen;
                                                                }
                                                            case 11:
                                                                break modeScreen;
                                                            case 12:
                                                                // Slots 0 to 5 hold the car names, or a price from
                                                                // carPrices for cars at or above unlockedCars. Slots
                                                                // 6 to 8 are stat captions and 12 is the point
                                                                // total. Slots 9 to 11 are filled later from
                                                                // lineBuffer.
                                                                images = new Image[13];
                                                                textRenderer.sprite = spriteSets[0];
                                                                textRenderer.palette = 0;
                                                                for (int car = 0; car < 6; car++) {
                                                                    if (car < unlockedCars) {
                                                                        images[car] = renderText(textLines[95 + car], 0, 20);
                                                                    } else {
                                                                        String label = new String(textLines[94]) + " " + carPrices[car] + " $";
                                                                        images[car] = renderString(label, 0, 20);
                                                                    }
                                                                }
                                                                textRenderer.sprite = spriteSets[1];
                                                                textRenderer.palette = 0;
                                                                for (int slot = 6; slot < 9; slot++) {
                                                                    int textId;
                                                                    if ((textId = 101 + slot - 6) == 104 && !speedEssence) {
                                                                        textId++;
                                                                    }
                                                                    images[slot] = renderText(textLines[textId], 1, 20);
                                                                }
                                                                textRenderer.sprite = spriteSets[2];
                                                                textRenderer.palette = 0;
                                                                images[12] = renderString(overallPoints + " $", 2, 20);
                                                                // The selection saved for carFlags[0] is loaded
                                                                // first, so the cursor starts on that car and its
                                                                // colour.
                                                                loadSelection();
                                                                menuIndex = carFlags[0];
                                                                subIndex = carFlags[4];
                                                                loadCarSprites();
                                                                clearKeys();
                                                                phaseTimer = 13;
                                                                refreshUpgradeRow(0);
                                                                break carScreen;
                                                            case 13:
                                                                break carScreen;
                                                            case 14:
                                                                images = new Image[12];
                                                                // menuLeft ends as the smallest left edge that
                                                                // centres any label on x 120. Widths 80 and 100 give
                                                                // min(80, 70) = 70.
                                                                menuLeft = 240;
                                                                textRenderer.sprite = spriteSets[0];
                                                                textRenderer.palette = 0;
                                                                for (int item = 0; item < 2; item++) {
                                                                    images[item] = renderText(textLines[106 + item], 0, 20);
                                                                    menuLeft = Math.min(120 - images[item].getWidth() / 2, menuLeft);
                                                                }
                                                                textRenderer.sprite = spriteSets[0];
                                                                textRenderer.palette = 2;
                                                                for (int item = 2; item < 4; item++) {
                                                                    images[item] = renderText(textLines[106 + item - 2], 0, 20);
                                                                    menuLeft = Math.min(120 - images[item].getWidth() / 2, menuLeft);
                                                                }
                                                                textRenderer.sprite = spriteSets[0];
                                                                textRenderer.palette = 0;
                                                                images[4] = renderText(textLines[95 + carFlags[0]], 0, 20);
                                                                textRenderer.sprite = spriteSets[1];
                                                                textRenderer.palette = 0;
                                                                for (int slot = 5; slot < 8; slot++) {
                                                                    int textId;
                                                                    if ((textId = 101 + slot - 5) == 104 && !speedEssence) {
                                                                        textId++;
                                                                    }
                                                                    images[slot] = renderText(textLines[textId], 1, 20);
                                                                }
                                                                textRenderer.sprite = spriteSets[2];
                                                                textRenderer.palette = 0;
                                                                images[11] = renderString(overallPoints + " $", 2, 20);
                                                                clearKeys();
                                                                phaseTimer = 15;
                                                                refreshUpgradeRow(0);
                                                                break carMenuScreen;
                                                            case 15:
                                                                break carMenuScreen;
                                                            case 16:
                                                                // Slots 0 to 7 hold the highlighted part names, 8
                                                                // the car name, 9 to 12 the upgrade rows built on
                                                                // demand, 13 to 16 the stat captions, 17 to 20 the
                                                                // stat values and 21 the points.
                                                                images = new Image[22];
                                                                textRenderer.sprite = spriteSets[0];
                                                                textRenderer.palette = 2;
                                                                for (int item = 0; item < 8; item++) {
                                                                    images[item] = renderText(textLines[108 + item], 0, 20);
                                                                }
                                                                textRenderer.sprite = spriteSets[0];
                                                                textRenderer.palette = 0;
                                                                images[8] = renderText(textLines[95 + carFlags[0]], 0, 20);
                                                                textRenderer.sprite = spriteSets[1];
                                                                textRenderer.palette = 0;
                                                                // Captions use texts 101 to 104, with 105 replacing
                                                                // 104 when speedEssence is off.
                                                                for (int slot = 13; slot < 17; slot++) {
                                                                    int textId;
                                                                    if ((textId = 101 + slot - 13) == 104 && !speedEssence) {
                                                                        textId++;
                                                                    }
                                                                    images[slot] = renderText(textLines[textId], 1, 20);
                                                                }
                                                                textRenderer.sprite = spriteSets[2];
                                                                textRenderer.palette = 0;
                                                                images[21] = renderString(overallPoints + " $", 2, 20);
                                                                clearKeys();
                                                                subIndex = carFlags[4];
                                                                scrollUp = false;
                                                                upgradeDirty = true;
                                                                phaseTimer = 17;
                                                                stateTimer = 11;
                                                                fullRedraw = true;
                                                                refreshUpgradeRow(0);
                                                                break upgradeScreen;
                                                            case 17:
                                                                break upgradeScreen;
                                                            case 18:
                                                                {
                                                                    // Slots 0 to 5 hold the track names (locked ones
                                                                    // with "^ "), 6 to 11 the highlighted names, 12 to
                                                                    // 17 texts 122 to 127, 18 to 23 the
                                                                    // speedEssence-dependent info, 24 to 29 the
                                                                    // difficulty, and 30 the points.
                                                                    images = new Image[31];
                                                                    for (int track = 0; track < 6; track++) {
                                                                        if (track < unlockedTracks) {
                                                                            textRenderer.sprite = spriteSets[0];
                                                                            textRenderer.palette = 0;
                                                                        } else {
                                                                            textRenderer.sprite = spriteSets[0];
                                                                            textRenderer.palette = 1;
                                                                        }
                                                                        int textId = 116 + track;
                                                                        if (track < unlockedTracks) {
                                                                            images[track] = renderText(textLines[textId], 0, 20);
                                                                        } else {
                                                                            String label = "^ " + new String(textLines[textId]);
                                                                            images[track] = renderString(label, 0, 20);
                                                                        }
                                                                    }
                                                                    textRenderer.sprite = spriteSets[0];
                                                                    textRenderer.palette = 2;
                                                                    for (int slot = 6; slot < 12; slot++) {
                                                                        images[slot] = renderText(textLines[116 + slot - 6], 0, 20);
                                                                    }
                                                                    textRenderer.sprite = spriteSets[0];
                                                                    textRenderer.palette = 2;
                                                                    for (int slot = 12; slot < 18; slot++) {
                                                                        images[slot] = renderText(textLines[122 + slot - 12], 0, 20);
                                                                    }
                                                                    textRenderer.sprite = spriteSets[1];
                                                                    textRenderer.palette = 0;
                                                                    for (int slot = 18; slot < 24; slot++) {
                                                                        int textId;
                                                                        if (speedEssence) {
                                                                            textId = 128 + slot - 18;
                                                                        } else {
                                                                            textId = 134 + slot - 18;
                                                                        }
                                                                        // The value comes from texts 128 to 133 with
                                                                        // speedEssence on, and from 134 to 139 with it off.
                                                                        String label = new String(textLines[141]) + " : " + new String(textLines[textId]);
                                                                        images[slot] = renderString(label, 1, 20);
                                                                    }
                                                                    textRenderer.sprite = spriteSets[1];
                                                                    textRenderer.palette = 0;
                                                                    for (int slot = 24; slot < 30; slot++) {
                                                                        // trackDifficulty holds 0 to 2, which selects texts
                                                                        // 81 to 83.
                                                                        int textId = 81 + trackDifficulty[slot - 24];
                                                                        String label = new String(textLines[140]) + " : " + new String(textLines[textId]);
                                                                        images[slot] = renderString(label, 1, 20);
                                                                    }
                                                                    textRenderer.sprite = spriteSets[2];
                                                                    textRenderer.palette = 0;
                                                                    images[30] = renderString(overallPoints + " $", 2, 20);
                                                                    loadImages(30, 0, 1);
                                                                    clearKeys();
                                                                    phaseTimer = 19;
                                                                    break trackScreen;
                                                                }
                                                            case 19:
                                                                break trackScreen;
                                                            case 20:
                                                                {
                                                                    images = new Image[7];
                                                                    textRenderer.sprite = spriteSets[0];
                                                                    textRenderer.palette = 0;
                                                                    for (int item = 0; item < 3; item++) {
                                                                        String label = "" + stakeAmounts[item] + " $";
                                                                        images[item] = renderString(label, 0, 20);
                                                                    }
                                                                    textRenderer.sprite = spriteSets[0];
                                                                    textRenderer.palette = 2;
                                                                    int item;
                                                                    for (item = 3; item < 6; item++) {
                                                                        String label = "" + stakeAmounts[item - 3] + " $";
                                                                        images[item] = renderString(label, 0, 20);
                                                                    }
                                                                    textRenderer.sprite = spriteSets[0];
                                                                    textRenderer.palette = 0;
                                                                    // item is 6 here, left over from the loop.
                                                                    images[item] = renderText(textLines[35], 0, 20);
                                                                    clearKeys();
                                                                    phaseTimer = 21;
                                                                    stateTimer = 11;
                                                                    break stakeScreen;
                                                                }
                                                            case 21:
                                                                break stakeScreen;
                                                            case 22:
                                                                // Slots 0 to 10 are plain and 11 to 21 highlighted
                                                                // renderings of texts 15 to 25. The options screen
                                                                // picks labels and values from both halves.
                                                                images = new Image[22];
                                                                textRenderer.sprite = spriteSets[0];
                                                                textRenderer.palette = 0;
                                                                for (int item = 0; item < 11; item++) {
                                                                    images[item] = renderText(textLines[15 + item], 0, 20);
                                                                }
                                                                textRenderer.sprite = spriteSets[0];
                                                                textRenderer.palette = 2;
                                                                for (int item = 11; item < 22; item++) {
                                                                    images[item] = renderText(textLines[15 + item - 11], 0, 20);
                                                                }
                                                                clearKeys();
                                                                phaseTimer = 23;
                                                                break optionsScreen;
                                                            case 23:
                                                                break optionsScreen;
                                                            case 24:
                                                            case 28:
                                                            case 30:
                                                                {
                                                                    // Results for modes 0, 2 and 3. Entry e uses
                                                                    // images[4 + 2e] for its label and images[5 + 2e]
                                                                    // for its amount. Entries 0 to 7 come from the
                                                                    // (count, amount) pairs in scoreTable[0..15],
                                                                    // entries 8 to 12 from scoreTable[16..20], and entry
                                                                    // 13 (images[30] and [31]) from scoreTable[21]. A
                                                                    // zero value leaves both slots null, and the entry
                                                                    // is skipped.
                                                                    menuIndex = 0;
                                                                    stateDepth = 0;
                                                                    stateStack[stateDepth] = phaseTimer;
                                                                    images = new Image[32];
                                                                    textRenderer.sprite = spriteSets[0];
                                                                    textRenderer.palette = 0;
                                                                    images[0] = renderText(textLines[46], 0, 20);
                                                                    images[2] = renderText(textLines[49], 0, 20);
                                                                    footerOffset = Math.max(118, images[2].getWidth());
                                                                    if (phaseTimer != 30) {
                                                                        // scoreTable[22] is the rank set when the race
                                                                        // ended, and it selects texts 70 onward.
                                                                        int rank = scoreTable[22];
                                                                        textRenderer.sprite = spriteSets[1];
                                                                        textRenderer.palette = 2;
                                                                        images[1] = renderString(new String(textLines[47]) + " " + new String(textLines[70 + rank]), 1, 20);
                                                                    } else {
                                                                        textRenderer.sprite = spriteSets[1];
                                                                        textRenderer.palette = 2;
                                                                        images[1] = renderText(textLines[52], 1, 20);
                                                                    }
                                                                    textRenderer.sprite = spriteSets[2];
                                                                    textRenderer.palette = 0;
                                                                    images[3] = renderString(scoreTable[23] + " $", 2, 20);
                                                                    textRenderer.sprite = spriteSets[1];
                                                                    textRenderer.palette = 0;
                                                                    for (int entry = 0; entry < 8; entry++) {
                                                                        if (scoreTable[entry * 2] != 0) {
                                                                            int textId;
                                                                            if (phaseTimer == 30 && entry == 0) {
                                                                                textId = 67;
                                                                            } else if (phaseTimer == 30 && entry == 5) {
                                                                                textId = 68;
                                                                            } else {
                                                                                textId = 53 + entry;
                                                                            }
                                                                            String label = new String(textLines[textId]) + " X " + scoreTable[entry * 2] + " :";
                                                                            images[4 + entry * 2] = renderString(label, 1, 20);
                                                                            images[4 + entry * 2 + 1] = renderString(scoreTable[entry * 2 + 1] + " $", 1, 20);
                                                                        }
                                                                    }
                                                                    for (int entry = 8; entry < 13; entry++) {
                                                                        if (scoreTable[16 + (entry - 8)] != 0) {
                                                                            int textId;
                                                                            if (phaseTimer == 30 && entry == 12) {
                                                                                textId = 69;
                                                                            } else {
                                                                                textId = 61 + entry - 8;
                                                                            }
                                                                            String label = new String(textLines[textId]) + " :";
                                                                            images[4 + entry * 2] = renderString(label, 1, 20);
                                                                            images[4 + entry * 2 + 1] = renderString(scoreTable[16 + entry - 8] + " $", 1, 20);
                                                                        }
                                                                    }
                                                                    if (scoreTable[21] != 0) {
                                                                        String label = new String(textLines[66]) + " :";
                                                                        images[30] = renderString(label, 1, 20);
                                                                        images[31] = renderString("-" + scoreTable[21] + " $", 1, 20);
                                                                    }
                                                                    System.gc();
                                                                    // Phase 28 never lists entry 0.
                                                                    if (phaseTimer == 28) {
                                                                        images[4] = null;
                                                                        images[5] = null;
                                                                    }
                                                                    // The cursor starts on the first entry that is
                                                                    // present. At least one entry must be present or
                                                                    // this loop never ends. A passed race in modes 0, 2
                                                                    // and 3 always sets scoreTable[20].
                                                                    while (images[4 + menuIndex * 2] == null) {
                                                                        menuIndex = menuIndex == 13 ? 0 : menuIndex + 1;
                                                                    }
                                                                    // resultBackground selects both image bank 36 +
                                                                    // value and sprite frame 2 + value behind the
                                                                    // results.
                                                                    resultBackground = randomInt(0, 2);
                                                                    loadImages(1, 1, 1);
                                                                    System.gc();
                                                                    loadImages(36 + resultBackground, 0, 1);
                                                                    System.gc();
                                                                    if (phaseTimer != 30) {
                                                                        loadCarSprites();
                                                                        System.gc();
                                                                    } else {
                                                                        loadImages(75, 0, 1);
                                                                        System.gc();
                                                                    }
                                                                    clearKeys();
                                                                    // The set-up moves on to 25, 29 or 31. The plain
                                                                    // break then leaves the switch and draws the first
                                                                    // results frame in the code after it.
                                                                    if (phaseTimer == 24) {
                                                                        phaseTimer = 25;
                                                                        break;
                                                                    }
                                                                    if (phaseTimer == 28) {
                                                                        phaseTimer = 29;
                                                                        break;
                                                                    }
                                                                    if (phaseTimer == 30) {
                                                                        phaseTimer = 31;
                                                                    }
                                                                    break;
                                                                }
                                                            // These phases only leave the switch; their drawing
                                                            // and input follow it.
                                                            case 25:
                                                            case 29:
                                                            case 31:
                                                                break;
                                                            // Mode 1 result: rank and reward only, with no entry
                                                            // list. It falls into 27 in the same tick.
                                                            case 26:
                                                                {
                                                                    menuIndex = 0;
                                                                    stateDepth = 0;
                                                                    stateStack[stateDepth] = phaseTimer;
                                                                    images = new Image[5];
                                                                    textRenderer.sprite = spriteSets[0];
                                                                    textRenderer.palette = 0;
                                                                    images[0] = renderText(textLines[46], 0, 20);
                                                                    images[2] = renderText(textLines[50], 0, 20);
                                                                    images[4] = renderText(textLines[51], 0, 20);
                                                                    int rank = scoreTable[22];
                                                                    textRenderer.sprite = spriteSets[1];
                                                                    textRenderer.palette = 2;
                                                                    images[1] = renderString(new String(textLines[47]) + " " + new String(textLines[70 + rank]), 1, 20);
                                                                    textRenderer.sprite = spriteSets[2];
                                                                    textRenderer.palette = 0;
                                                                    images[3] = renderString(scoreTable[23] + " $", 2, 20);
                                                                    resultBackground = randomInt(0, 2);
                                                                    loadImages(1, 1, 1);
                                                                    System.gc();
                                                                    loadImages(36 + resultBackground, 0, 1);
                                                                    System.gc();
                                                                    loadCarSprites();
                                                                    System.gc();
                                                                    clearKeys();
                                                                    phaseTimer = 27;
                                                                }
                                                            case 27:
                                                                setClip(0, 0, 240, 320);
                                                                drawBanner(120, -12);
                                                                spriteRenderer.sprite = spriteSets[4];
                                                                spriteRenderer.setFrame(2 + resultBackground);
                                                                spriteRenderer.draw(120, 117);
                                                                graphics.setColor(0);
                                                                fillRect(0, 0, 240, 36);
                                                                fillRect(0, 249, 240, 71);
                                                                drawSeparator(0, 296);
                                                                drawLabels(-1, 85);
                                                                drawSeparator(0, 37);
                                                                drawSeparator(0, 193);
                                                                drawSeparator(0, 249);
                                                                drawSeparator(0, 279);
                                                                graphics.setColor(2894892);
                                                                fillRect(0, 195, 240, 53);
                                                                drawImage(images[0], 120, 0, 17);
                                                                drawImage(images[1], 120, 18, 17);
                                                                drawImage(images[2], 118, 286, 10);
                                                                drawImage(images[3], 122, 287, 6);
                                                                drawImage(images[4], 120, 182, 33);
                                                                drawCarSprite(carFlags[0], 105, 209);
                                                                // Waits for a new press in 0x1010 or 0x200000.
                                                                if ((~previousKeys & currentKeys & 0x1010) == 0
                                                                        && (~previousKeys & currentKeys & 0x200000) == 0) {
                                                                    break frame;
                                                                }
                                                                // scoreTable[24..27] count what the race unlocked.
                                                                // When all are zero the game returns to the menus;
                                                                // otherwise it goes to the unlock screen in phase
                                                                // 32.
                                                                if (scoreTable[24] == 0 && scoreTable[26] == 0 && scoreTable[27] == 0
                                                                        && scoreTable[25] == 0) {
                                                                    spriteRenderer.frameCache = null;
                                                                    spriteRenderer.sprite = null;
                                                                    releaseImages(38 + carFlags[0] * 2);
                                                                    releaseImages(36 + resultBackground);
                                                                    // The stack is reset so its bottom entry is the main
                                                                    // menu (8). Outside a quick race, the mode menu (10)
                                                                    // is pushed on top of it.
                                                                    phaseTimer = 8;
                                                                    pushState();
                                                                    stateDepth = 0;
                                                                    stateStack[stateDepth] = phaseTimer;
                                                                    stateParams[stateDepth] = 0;
                                                                    if (!quickRace) {
                                                                        phaseTimer = 10;
                                                                        pushState();
                                                                    }
                                                                    break frame;
                                                                }
                                                                phaseTimer = 32;
                                                                pushState();
                                                                stateDepth = 0;
                                                                stateStack[stateDepth] = phaseTimer;
                                                                stateParams[stateDepth] = 0;
                                                                break frame;
                                                            case 32:
                                                                // Lists up to four unlock kinds. A count above 1
                                                                // uses texts 77 to 80 and a count of 1 uses 73 to
                                                                // 76. Kinds with a count of 0 leave their slot null.
                                                                images = new Image[7];
                                                                textRenderer.sprite = spriteSets[0];
                                                                textRenderer.palette = 0;
                                                                images[0] = renderText(textLines[46], 0, 20);
                                                                images[1] = renderText(textLines[48], 0, 20);
                                                                textRenderer.sprite = spriteSets[2];
                                                                textRenderer.palette = 0;
                                                                images[2] = renderString(overallPoints + " $", 2, 20);
                                                                // Centres images[1] and images[2] with a 4 px gap
                                                                // between them. Widths 100 and 60 give (240 - 164)
                                                                // >> 1 = 38.
                                                                footerOffset = 240 - images[1].getWidth() - images[2].getWidth() - 4 >> 1;
                                                                textRenderer.sprite = spriteSets[0];
                                                                textRenderer.palette = 2;
                                                                for (int kind = 0; kind < 4; kind++) {
                                                                    int amount;
                                                                    if ((amount = scoreTable[24 + kind]) != 0) {
                                                                        String prefix = "" + amount + " ";
                                                                        String label;
                                                                        if (amount > 1) {
                                                                            label = prefix + new String(textLines[77 + kind]);
                                                                        } else {
                                                                            label = prefix + new String(textLines[73 + kind]);
                                                                        }
                                                                        images[3 + kind] = renderString(label, 0, 20);
                                                                    }
                                                                }
                                                                playSound(2, 1);
                                                                clearKeys();
                                                                phaseTimer = 33;
                                                            case 33:
                                                                setClip(0, 0, 240, 320);
                                                                drawBanner(120, -22);
                                                                spriteRenderer.sprite = spriteSets[4];
                                                                spriteRenderer.setFrame(2 + resultBackground);
                                                                spriteRenderer.draw(120, 107);
                                                                graphics.setColor(0);
                                                                fillRect(0, 0, 240, 26);
                                                                fillRect(0, 249, 240, 71);
                                                                drawSeparator(0, 296);
                                                                drawLabels(-1, 85);
                                                                drawSeparator(0, 27);
                                                                drawSeparator(0, 193);
                                                                drawSeparator(0, 279);
                                                                graphics.setColor(2894892);
                                                                fillRect(0, 195, 240, 82);
                                                                drawImage(images[0], 120, 2, 17);
                                                                // The list blinks with tickCounter bit 3, 8 frames
                                                                // on and 8 off. Only present kinds take a row, so
                                                                // the rows stay packed.
                                                                if ((tickCounter & 8) != 0) {
                                                                    int row = 0;
                                                                    for (int kind = 0; kind < 4; kind++) {
                                                                        if (images[3 + kind] != null) {
                                                                            drawImage(images[3 + kind], 120, 203 + fontMetrics[0][1] * row, 3);
                                                                            row++;
                                                                        }
                                                                    }
                                                                }
                                                                drawImage(images[1], footerOffset, 286, 6);
                                                                drawImage(images[2], 240 - footerOffset, 287, 10);
                                                                if ((~previousKeys & currentKeys & 0x1010) == 0
                                                                        && (~previousKeys & currentKeys & 0x200000) == 0) {
                                                                    break frame;
                                                                }
                                                                playSound(4, 1);
                                                                spriteRenderer.frameCache = null;
                                                                spriteRenderer.sprite = null;
                                                                releaseImages(38 + carFlags[0] * 2);
                                                                releaseImages(36 + resultBackground);
                                                                releaseImages(75);
                                                                phaseTimer = 8;
                                                                pushState();
                                                                stateDepth = 0;
                                                                stateStack[stateDepth] = phaseTimer;
                                                                stateParams[stateDepth] = 0;
                                                                if (!quickRace) {
                                                                    phaseTimer = 10;
                                                                    pushState();
                                                                }
                                                                break frame;
                                                            case 34:
                                                                setClip(0, 0, 240, 320);
                                                                graphics.setColor(0);
                                                                fillRect(0, 0, 240, 320);
                                                                textRenderer.sprite = spriteSets[0];
                                                                textRenderer.palette = 0;
                                                                // Help loader: it draws the wait text once, prepares
                                                                // 14 steps and hands over to phase 35.
                                                                drawTextBlock(textLines[0], 0, 120, 160, 17);
                                                                drawProgressBar(120, 308, 0, 14);
                                                                prepareLoading(false);
                                                                loadStep = 0;
                                                                phaseTimer = 35;
                                                                flushLoading();
                                                                break frame;
                                                            case 35:
                                                                // A full redraw partway through restarts the 14
                                                                // steps from 0.
                                                                if (fullRedraw) {
                                                                    setClip(0, 0, 240, 320);
                                                                    graphics.setColor(0);
                                                                    fillRect(0, 0, 240, 320);
                                                                    releaseTextures();
                                                                    loadStep = 0;
                                                                    resetLoader();
                                                                }
                                                                flushLoading();
                                                                loadResourceStep(loadStep++);
                                                                drawProgressBar(120, 308, loadStep, 14);
                                                                if (loadStep == 14) {
                                                                    flushLoading();
                                                                    phaseTimer = 37;
                                                                    menuIndex = 0;
                                                                    stateTimer = 2;
                                                                    // Help starts on page 0. stateTimer 2 becomes 1 on
                                                                    // the next tick and triggers the one-off page
                                                                    // redraw.
                                                                    helpAnimation.sprite = spriteSets[13];
                                                                    helpAnimation.setFrame(32);
                                                                    helpAnimationAlt.finished = true;
                                                                }
                                                                break frame;
                                                            case 36:
                                                                setClip(0, 0, 240, 320);
                                                                graphics.setColor(0);
                                                                fillRect(0, 0, 240, 320);
                                                                textRenderer.sprite = spriteSets[0];
                                                                textRenderer.palette = 0;
                                                                drawTextBlock(textLines[0], 0, 120, 160, 17);
                                                                // Leaving help reloads the menus through phase 3,
                                                                // which returns to the main menu with the cursor on
                                                                // the help item.
                                                                resetLoader();
                                                                loadStep = 0;
                                                                phaseTimer = 3;
                                                                break frame;
                                                            case 37:
                                                                setClip(0, 0, 240, 320);
                                                                // The static parts are drawn only on the frame
                                                                // stateTimer reaches 1, or on a full redraw. A page
                                                                // change sets stateTimer to 2, and the decrement in
                                                                // tick() makes that 1.
                                                                if (stateTimer == 1 || fullRedraw) {
                                                                    graphics.setColor(0);
                                                                    fillRect(0, 0, 240, 30);
                                                                    fillRect(0, 270, 240, 50);
                                                                    drawBanner(120, 30);
                                                                    drawSeparator(0, 296);
                                                                    drawLabels(84, -1);
                                                                    drawSeparator(0, 190);
                                                                    drawSeparator(0, 268);
                                                                    textRenderer.sprite = spriteSets[1];
                                                                    textRenderer.palette = 0;
                                                                    drawTextBlock(wrapText(textLines[26 + menuIndex], 1, 212, 106), 1, 120, 126, 3);
                                                                }
                                                                setClip(0, 192, 240, 75);
                                                                graphics.setColor(6579300);
                                                                fillRect(0, 192, 240, 75);
                                                                // A finished animation restarts on its page's frame,
                                                                // so both animations loop while the page is shown.
                                                                if (helpAnimation.finished) {
                                                                    switch (menuIndex) {
                                                                        case 0:
                                                                            helpAnimation.sprite = spriteSets[13];
                                                                            helpAnimation.setFrame(32);
                                                                            break;
                                                                        case 1:
                                                                            helpAnimation.sprite = spriteSets[13];
                                                                            helpAnimation.setFrame(33);
                                                                            break;
                                                                        case 2:
                                                                            helpAnimation.sprite = spriteSets[13];
                                                                            helpAnimation.setFrame(34);
                                                                            break;
                                                                        case 3:
                                                                            helpAnimation.sprite = spriteSets[13];
                                                                            helpAnimation.setFrame(35);
                                                                            break;
                                                                        case 4:
                                                                            helpAnimation.sprite = spriteSets[22];
                                                                            helpAnimation.setFrame(5);
                                                                            break;
                                                                        case 5:
                                                                            helpAnimation.sprite = spriteSets[23];
                                                                            helpAnimation.setFrame(39);
                                                                            break;
                                                                        case 6:
                                                                            helpAnimation.sprite = spriteSets[23];
                                                                            helpAnimation.setFrame(41);
                                                                            break;
                                                                        case 7:
                                                                            helpAnimation.sprite = spriteSets[23];
                                                                            helpAnimation.setFrame(42);
                                                                            break;
                                                                        default:
                                                                            break;
                                                                    }
                                                                }
                                                                if (helpAnimationAlt.finished) {
                                                                    switch (menuIndex) {
                                                                        case 1:
                                                                            helpAnimationAlt.sprite = spriteSets[12];
                                                                            helpAnimationAlt.setFrame(6);
                                                                            break;
                                                                        case 2:
                                                                            helpAnimationAlt.sprite = spriteSets[11];
                                                                            helpAnimationAlt.setFrame(24);
                                                                            break;
                                                                        case 3:
                                                                            helpAnimationAlt.sprite = spriteSets[11];
                                                                            helpAnimationAlt.setFrame(23);
                                                                            break;
                                                                        case 5:
                                                                            helpAnimationAlt.sprite = spriteSets[23];
                                                                            helpAnimationAlt.setFrame(40);
                                                                            break;
                                                                        case 7:
                                                                            helpAnimationAlt.sprite = spriteSets[23];
                                                                            helpAnimationAlt.setFrame(43);
                                                                            break;
                                                                        default:
                                                                            break;
                                                                    }
                                                                }
                                                                if (!helpAnimation.finished) {
                                                                    helpAnimation.draw(120, 233);
                                                                }
                                                                if (!helpAnimationAlt.finished) {
                                                                    helpAnimationAlt.draw(120, 233);
                                                                }
                                                                if (stateTimer == 1 || fullRedraw) {
                                                                    setClip(0, 0, 240, 320);
                                                                    spriteRenderer.sprite = spriteSets[3];
                                                                    // Page 0 has no left arrow and page 8 no right
                                                                    // arrow; paging stops at both ends instead of
                                                                    // wrapping.
                                                                    if (menuIndex != 0) {
                                                                        spriteRenderer.setFrame(0);
                                                                        spriteRenderer.draw(15, 128);
                                                                    }
                                                                    if (menuIndex != 8) {
                                                                        spriteRenderer.setFrame(1);
                                                                        spriteRenderer.draw(225, 128);
                                                                    }
                                                                }
                                                                // When no page key is pressed, a new press in
                                                                // 0x500000 leaves help.
                                                                if ((~previousKeys & currentKeys & 0x804) == 0 && (~previousKeys & currentKeys & 0x2008) == 0) {
                                                                    if ((~previousKeys & currentKeys & 0x500000) != 0) {
                                                                        phaseTimer = 36;
                                                                        playSound(4, 1);
                                                                    }
                                                                    break frame;
                                                                }
                                                                stateTimer = 2;
                                                                if ((~previousKeys & currentKeys & 0x804) != 0) {
                                                                    menuIndex = menuIndex == 0 ? 0 : menuIndex - 1;
                                                                } else {
                                                                    menuIndex = menuIndex == 8 ? 8 : menuIndex + 1;
                                                                }
                                                                // Pages 0, 4, 6 and 8 show a single animation; the
                                                                // second one is marked finished so it is not drawn.
                                                                switch (menuIndex) {
                                                                    case 0:
                                                                        helpAnimation.sprite = spriteSets[13];
                                                                        helpAnimation.setFrame(32);
                                                                        helpAnimationAlt.finished = true;
                                                                        break frame;
                                                                    case 1:
                                                                        helpAnimation.sprite = spriteSets[13];
                                                                        helpAnimation.setFrame(33);
                                                                        helpAnimationAlt.sprite = spriteSets[12];
                                                                        helpAnimationAlt.setFrame(6);
                                                                        break frame;
                                                                    case 2:
                                                                        helpAnimation.sprite = spriteSets[13];
                                                                        helpAnimation.setFrame(34);
                                                                        helpAnimationAlt.sprite = spriteSets[11];
                                                                        helpAnimationAlt.setFrame(24);
                                                                        break frame;
                                                                    case 3:
                                                                        helpAnimation.sprite = spriteSets[13];
                                                                        helpAnimation.setFrame(35);
                                                                        helpAnimationAlt.sprite = spriteSets[11];
                                                                        helpAnimationAlt.setFrame(23);
                                                                        break frame;
                                                                    case 4:
                                                                        helpAnimation.sprite = spriteSets[22];
                                                                        helpAnimation.setFrame(5);
                                                                        helpAnimationAlt.finished = true;
                                                                        break frame;
                                                                    case 5:
                                                                        helpAnimation.sprite = spriteSets[23];
                                                                        helpAnimation.setFrame(39);
                                                                        helpAnimationAlt.sprite = spriteSets[23];
                                                                        helpAnimationAlt.setFrame(40);
                                                                        break frame;
                                                                    case 6:
                                                                        helpAnimation.sprite = spriteSets[23];
                                                                        helpAnimation.setFrame(41);
                                                                        helpAnimationAlt.finished = true;
                                                                        break frame;
                                                                    case 7:
                                                                        helpAnimation.sprite = spriteSets[23];
                                                                        helpAnimation.setFrame(42);
                                                                        helpAnimationAlt.sprite = spriteSets[23];
                                                                        helpAnimationAlt.setFrame(43);
                                                                        break frame;
                                                                    case 8:
                                                                        helpAnimation.sprite = spriteSets[11];
                                                                        helpAnimation.setFrame(25);
                                                                        helpAnimationAlt.finished = true;
                                                                        break frame;
                                                                    default:
                                                                        break frame;
                                                                }
                                                            case 38:
                                                                {
                                                                    // Credits use text set 1. Set 0 is loaded back
                                                                    // before popState because every other screen indexes
                                                                    // set 0.
                                                                    releaseTexts();
                                                                    System.gc();
                                                                    textLines = loadTexts(1);
                                                                    int rows;
                                                                    // Only enough rows for the 195 px window plus one
                                                                    // are rendered, and they are reused as they scroll
                                                                    // off. A row height of 15 gives 195 / 15 + 1 = 14
                                                                    // images.
                                                                    images = new Image[rows = 195 / fontMetrics[1][1] + 1];
                                                                    creditOffsets = new int[rows];
                                                                    loadStep = 0;
                                                                    textRenderer.sprite = spriteSets[1];
                                                                    textRenderer.palette = 0;
                                                                    String[] paragraphs = new String[86];
                                                                    for (int para = 0; para < 86; para++) {
                                                                        // Paragraph 1 gets the MIDlet-Version property
                                                                        // appended; if the property is missing,
                                                                        // getAppProperty returns null and "null" is
                                                                        // appended. A paragraph whose first byte is 10
                                                                        // becomes a null entry, shown as one blank row.
                                                                        if (para == 1) {
                                                                            paragraphs[para] = new String(textLines[0 + para]) + " "
                                                                                    + cMIDlet.instance.getAppProperty("MIDlet-Version");
                                                                        } else if (textLines[0 + para][0] != 10) {
                                                                            paragraphs[para] = new String(wrapText(textLines[0 + para], 1, 230, 250));
                                                                        } else {
                                                                            paragraphs[para] = null;
                                                                        }
                                                                    }
                                                                    int lineCount = 0;
                                                                    int spareCount = 0;
                                                                    // Each paragraph takes one line plus one per
                                                                    // newline; a null paragraph still takes one line.
                                                                    for (int para = 0; para < paragraphs.length; para++) {
                                                                        int lines = 1;
                                                                        if (paragraphs[para] != null) {
                                                                            for (int pos = 0; pos < paragraphs[para].length(); pos++) {
                                                                                if ((byte) paragraphs[para].charAt(pos) == 10) {
                                                                                    lines++;
                                                                                }
                                                                            }
                                                                        }
                                                                        lineCount += lines;
                                                                    }
                                                                    lineBuffer = new String[lineCount];
                                                                    int line = 0;
                                                                    int spareStart = 0;
                                                                    int spareEnd = 0;
                                                                    for (int para = 0; para < paragraphs.length; para++) {
                                                                        if (paragraphs[para] == null) {
                                                                            lineBuffer[line++] = null;
                                                                        } else {
                                                                            int start;
                                                                            int newline;
                                                                            for (start = 0; (newline = paragraphs[para]
                                                                                    .indexOf(10, start)) != -1; start = newline
                                                                                    + 1) {
                                                                                lineBuffer[line++] = paragraphs[para].substring(start, newline);
                                                                            }
                                                                            // A trailing newline leaves no final piece, so its
                                                                            // counted slot stays null and shows as a blank row.
                                                                            if (start < paragraphs[para].length()) {
                                                                                int length = paragraphs[para].length();
                                                                                lineBuffer[line++] = paragraphs[para].substring(start, length);
                                                                            }
                                                                        }
                                                                    }
                                                                    for (int para = 0; para < paragraphs.length; para++) {
                                                                        paragraphs[para] = null;
                                                                    }
                                                                    System.gc();
                                                                    // Rows start stacked from y 265, the bottom of the
                                                                    // clip window. Each sits below the previous one by
                                                                    // that row's height plus 1, or by the font row
                                                                    // height plus 1 for a blank row.
                                                                    for (int row = 0; row < images.length; row++) {
                                                                        if (row == 0) {
                                                                            creditOffsets[row] = 265;
                                                                        } else if (images[row - 1] != null) {
                                                                            creditOffsets[row] = creditOffsets[row - 1]
                                                                                    + images[row - 1].getHeight() + 1;
                                                                        } else {
                                                                            creditOffsets[row] = creditOffsets[row - 1] + fontMetrics[1][1] + 1;
                                                                        }
                                                                        if (lineBuffer[loadStep] != null) {
                                                                            images[row] = renderString(lineBuffer[loadStep], 1, 17);
                                                                        } else {
                                                                            images[row] = null;
                                                                        }
                                                                        loadStep++;
                                                                    }
                                                                    clearKeys();
                                                                    phaseTimer = 39;
                                                                }
                                                            case 39:
                                                                setClip(0, 0, 240, 320);
                                                                graphics.setColor(0);
                                                                fillRect(0, 0, 240, 30);
                                                                fillRect(0, 270, 240, 50);
                                                                drawBanner(120, 30);
                                                                drawSeparator(0, 296);
                                                                drawLabels(87, -1);
                                                                textRenderer.sprite = spriteSets[1];
                                                                textRenderer.palette = 0;
                                                                setClip(0, 70, 240, 195);
                                                                for (int row = 0; row < images.length; row++) {
                                                                    if (images[row] != null) {
                                                                        drawImage(images[row], 120, creditOffsets[row], 17);
                                                                    }
                                                                    // Every row moves up 1 px per frame, with or without
                                                                    // text.
                                                                    creditOffsets[row]--;
                                                                    int bottom;
                                                                    if (images[row] != null) {
                                                                        bottom = creditOffsets[row] + images[row].getHeight() + 1;
                                                                    } else {
                                                                        bottom = creditOffsets[row] + fontMetrics[1][1] + 1;
                                                                    }
                                                                    // a row that scrolled off the top is moved below the last row
                                                                    if (bottom < 70) {
                                                                        // The previous row in the ring was recycled just
                                                                        // before this one and is now the lowest, so this row
                                                                        // goes right below it. Row 0 follows the last row.
                                                                        int previous = row == 0 ? images.length - 1 : row - 1;
                                                                        if (images[previous] != null) {
                                                                            creditOffsets[row] = creditOffsets[previous] + images[previous].getHeight() + 1;
                                                                        } else {
                                                                            creditOffsets[row] = creditOffsets[previous] + fontMetrics[1][1] + 1;
                                                                        }
                                                                        if (lineBuffer[loadStep] != null) {
                                                                            images[row] = renderString(lineBuffer[loadStep], 1, 17);
                                                                        } else {
                                                                            images[row] = null;
                                                                        }
                                                                        loadStep = loadStep == lineBuffer.length - 1 ? 0 : loadStep + 1;
                                                                    }
                                                                }
                                                                if ((~previousKeys & currentKeys & 0x500000) != 0) {
                                                                    releaseTexts();
                                                                    textLines = loadTexts(0);
                                                                    creditOffsets = null;
                                                                    popState();
                                                                    playSound(4, 1);
                                                                }
                                                                break frame;
                                                            case 40:
                                                                {
                                                                    // The cursor returns to the first item whenever the
                                                                    // screen is fully redrawn.
                                                                    if (fullRedraw) {
                                                                        menuIndex = 0;
                                                                    }
                                                                    setClip(0, 0, 240, 320);
                                                                    graphics.setColor(0);
                                                                    fillRect(0, 0, 240, 320);
                                                                    drawBanner(120, 30);
                                                                    drawSeparator(0, 296);
                                                                    drawLabels(84, 88);
                                                                    drawTextBlock(textLines[93], 0, 120, 110, 17);
                                                                    drawSelectionBar(99, 160, fontMetrics[0][1] + 2, true);
                                                                    for (int item = 0; item < 2; item++) {
                                                                        if (item == menuIndex) {
                                                                            textRenderer.sprite = spriteSets[0];
                                                                            textRenderer.palette = 2;
                                                                        } else {
                                                                            textRenderer.sprite = spriteSets[0];
                                                                            textRenderer.palette = 0;
                                                                        }
                                                                        drawTextBlock(textLines[86 + item], 0, 110,
                                                                                160 + (fontMetrics[0][1] + 2) * item, 6);
                                                                    }
                                                                    int result;
                                                                    if ((result = handleMenuInput(2, 7)) > 0) {
                                                                        // Item 1 sets phase -1, which no case here handles.
                                                                        // Item 0 and back both return to the previous state.
                                                                        if (menuIndex == 1) {
                                                                            phaseTimer = -1;
                                                                            break frame;
                                                                        }
                                                                        popState();
                                                                        break frame;
                                                                    }
                                                                    if (result < 0) {
                                                                        popState();
                                                                    }
                                                                    break frame;
                                                                }
                                                            case 41:
                                                                // Quick race: mode 0 with a random unlocked car and
                                                                // track. It falls into the loader in the same tick.
                                                                quickRace = true;
                                                                carFlags[2] = 0;
                                                                carFlags[0] = randomInt(0, unlockedCars);
                                                                carFlags[1] = randomInt(0, unlockedTracks);
                                                                loadSelection();
                                                                phaseTimer = 42;
                                                            case 42:
                                                                {
                                                                    // loadingBackground selects image bank 36 + value,
                                                                    // sprite frame value and caption text 44 + value.
                                                                    loadingBackground = randomInt(0, 2);
                                                                    loadImages(36 + loadingBackground, 0, 1);
                                                                    setClip(0, 0, 240, 320);
                                                                    graphics.setColor(0);
                                                                    fillRect(0, 0, 240, 66);
                                                                    fillRect(0, 254, 240, 68);
                                                                    // The 188 lines fade the colour toward 0 from top to
                                                                    // bottom. Row 94 blends by 94 * 255 / 187 = 128.
                                                                    for (int row = 0; row <= 187; row++) {
                                                                        int lineY = row + 66;
                                                                        int color = blendColors(204940, 0, row * 255 / 187);
                                                                        graphics.setColor(color);
                                                                        graphics.drawLine(0, lineY, 240, lineY);
                                                                    }
                                                                    drawSeparator(0, 66);
                                                                    drawSeparator(0, 254);
                                                                    spriteRenderer.sprite = spriteSets[4];
                                                                    spriteRenderer.setFrame(0 + loadingBackground);
                                                                    spriteRenderer.draw(241, 160);
                                                                    textRenderer.sprite = spriteSets[1];
                                                                    textRenderer.palette = 1;
                                                                    drawTextBlock(textLines[43 + loadingBackground + 1], 1, 120, 235, 17);
                                                                    // Mode 0 shows one of tips 36 to 39 at random; modes
                                                                    // 1 to 3 show 40, 41 or 42. Any other mode keeps the
                                                                    // previous tip.
                                                                    if (carFlags[2] == 0) {
                                                                        loadingTipId = 36 + randomInt(0, 4);
                                                                    } else if (carFlags[2] == 1) {
                                                                        loadingTipId = 40;
                                                                    } else if (carFlags[2] == 2) {
                                                                        loadingTipId = 41;
                                                                    } else if (carFlags[2] == 3) {
                                                                        loadingTipId = 42;
                                                                    }
                                                                    byte[] tip = wrapText(textLines[loadingTipId], 1, 120, 125);
                                                                    textRenderer.sprite = spriteSets[1];
                                                                    textRenderer.palette = 0;
                                                                    drawTextBlock(tip, 1, 65, 137, 3);
                                                                    drawProgressBar(120, 210, 0, 24);
                                                                    // Settings are written before the level load begins.
                                                                    accessSettings(true);
                                                                    prepareLoading(true);
                                                                    loadStep = 0;
                                                                    phaseTimer = 43;
                                                                    fullRedraw = true;
                                                                    break frame;
                                                                }
                                                            case 43:
                                                                // This rebuilds the whole loading screen: loadStep
                                                                // goes back to 0, and each pack it needs is loaded,
                                                                // drawn from and released again. The true set by
                                                                // case 42 is cleared at the end of that same frame,
                                                                // so this block only runs if fullRedraw is set again
                                                                // before the next tick.
                                                                if (fullRedraw) {
                                                                    releaseTextures();
                                                                    loadStep = 0;
                                                                    releaseMenuData();
                                                                    setClip(0, 0, 240, 320);
                                                                    graphics.setColor(0);
                                                                    fillRect(0, 0, 240, 320);
                                                                    setClip(0, 0, 240, 320);
                                                                    graphics.setColor(0);
                                                                    fillRect(0, 0, 240, 66);
                                                                    fillRect(0, 254, 240, 68);
                                                                    for (int row = 0; row <= 187; row++) {
                                                                        int lineY = row + 66;
                                                                        int color = blendColors(204940, 0, row * 255 / 187);
                                                                        graphics.setColor(color);
                                                                        graphics.drawLine(0, lineY, 240, lineY);
                                                                    }
                                                                    loadPack("/SPRITE.pak", 2);
                                                                    loadImages(2, 0, 1);
                                                                    drawSeparator(0, 66);
                                                                    drawSeparator(0, 254);
                                                                    releaseImages(2);
                                                                    loadPack("/SPRITE.pak", 36 + loadingBackground);
                                                                    loadImages(36 + loadingBackground, 0, 1);
                                                                    spriteSets[4] = new Sprite(4);
                                                                    spriteRenderer.sprite = spriteSets[4];
                                                                    spriteRenderer.setFrame(0 + loadingBackground);
                                                                    spriteRenderer.draw(241, 160);
                                                                    releaseImages(36 + loadingBackground);
                                                                    if (spriteSets[4] != null) {
                                                                        spriteSets[4].release();
                                                                        spriteSets[4] = null;
                                                                    }
                                                                    spriteSets[1] = new Sprite(1);
                                                                    loadPack("/SPRITE.pak", 27);
                                                                    loadImages(27, 0, 3);
                                                                    loadImages(27, 1, 3);
                                                                    textLines = loadTexts(0);
                                                                    textRenderer.sprite = spriteSets[1];
                                                                    textRenderer.palette = 1;
                                                                    drawTextBlock(textLines[43 + loadingBackground + 1], 1, 120, 235, 17);
                                                                    byte[] tip = wrapText(textLines[loadingTipId], 1, 120, 125);
                                                                    textRenderer.sprite = spriteSets[1];
                                                                    textRenderer.palette = 0;
                                                                    drawTextBlock(tip, 1, 65, 137, 3);
                                                                    releaseImages(27);
                                                                    if (spriteSets[1] != null) {
                                                                        spriteSets[1].release();
                                                                        spriteSets[1] = null;
                                                                    }
                                                                    releaseTexts();
                                                                    releaseTextures();
                                                                    drawProgressBar(120, 210, 0, 24);
                                                                }
                                                                // A false result ends loading, and the race starts
                                                                // in phase 46 with scoreTable cleared.
                                                                if (!loadLevelStep(loadStep++)) {
                                                                    phaseTimer = 46;
                                                                    textRenderer.sprite = spriteSets[0];
                                                                    textRenderer.palette = 0;
                                                                    for (int slot = 0; slot < scoreTable.length; slot++) {
                                                                        scoreTable[slot] = 0;
                                                                    }
                                                                    clearKeys();
                                                                    pendingEvent = -1;
                                                                }
                                                                // This true survives only when the same frame
                                                                // switched to phase 46. For phase 43 the end of the
                                                                // tick clears it.
                                                                if (loadStep == 5) {
                                                                    fullRedraw = true;
                                                                }
                                                                // The bar counts loadStep out of 24.
                                                                drawProgressBar(120, 210, loadStep, 24);
                                                                break frame;
                                                            case 44:
                                                                setClip(0, 0, 240, 320);
                                                                graphics.setColor(0);
                                                                fillRect(0, 0, 240, 320);
                                                                // Back to the menus after a race. Phase 2 runs 19
                                                                // menu steps and then picks the results screen or a
                                                                // menu.
                                                                drawTextBlock(textLines[0], 0, 120, 160, 17);
                                                                releaseMenuData();
                                                                drawProgressBar(120, 308, 0, 19);
                                                                loadStep = 0;
                                                                phaseTimer = 2;
                                                                break frame;
                                                            case 45:
                                                            case 46:
                                                            case 47:
                                                            case 48:
                                                                {
                                                                    // Phases 47 and 48 are the pause overlay and its
                                                                    // confirmation dialog; the race is frozen while
                                                                    // either is up.
                                                                    int paused = phaseTimer != 47 && phaseTimer != 48 ? 0 : 1;
                                                                    int mode = carFlags[2];
                                                                    // The race ends when the laps are done, or when
                                                                    // canAdvanceStage() holds in mode 3, and the player
                                                                    // has stopped. finishDelay must then pass 10000 ms,
                                                                    // or 5000 ms with sound off, before the reward is
                                                                    // booked and the menus are loaded.
                                                                    if (paused == 0 && (mode == 3 && canAdvanceStage()
                                                                            || mode != 3 && lapCount > totalLaps) && player.speed == 0) {
                                                                        int delay = 10000;
                                                                        if (soundSetting == 0) {
                                                                            delay = 5000;
                                                                        }
                                                                        if (finishDelay > delay) {
                                                                            // Mode 1 pays the chosen stake only for position 0,
                                                                            // and it replaces raceReward instead of adding to
                                                                            // it.
                                                                            if (mode == 1) {
                                                                                if (racePosition + 1 == 1) {
                                                                                    levelPassed = true;
                                                                                    raceReward = stakeAmounts[carFlags[3]];
                                                                                    overallPoints += raceReward;
                                                                                    scoreTable[23] = raceReward;
                                                                                } else {
                                                                                    levelPassed = false;
                                                                                }
                                                                            } else if (mode == 2) {
                                                                                // Mode 2 grades by pickups. 10 or more pays 10000 at
                                                                                // rank 0, 8 or 9 pays 5000 at rank 1, 6 or 7 pays
                                                                                // 2500 at rank 2, and fewer fails.
                                                                                if (pickupCount >= 10) {
                                                                                    raceReward += 10000;
                                                                                    overallPoints += raceReward;
                                                                                    levelPassed = true;
                                                                                    scoreTable[20] = 10000;
                                                                                    scoreTable[23] = raceReward;
                                                                                    scoreTable[22] = 0;
                                                                                } else if (pickupCount >= 8) {
                                                                                    raceReward += 5000;
                                                                                    overallPoints += raceReward;
                                                                                    levelPassed = true;
                                                                                    scoreTable[20] = 5000;
                                                                                    scoreTable[23] = raceReward;
                                                                                    scoreTable[22] = 1;
                                                                                } else if (pickupCount >= 6) {
                                                                                    raceReward += 2500;
                                                                                    overallPoints += raceReward;
                                                                                    levelPassed = true;
                                                                                    scoreTable[20] = 2500;
                                                                                    scoreTable[23] = raceReward;
                                                                                    scoreTable[22] = 2;
                                                                                } else {
                                                                                    levelPassed = false;
                                                                                }
                                                                            } else if (mode == 0) {
                                                                                // Mode 0 pays placeRewards for positions 0 to 2,
                                                                                // that is 5000, 2500 or 1000.
                                                                                if (racePosition + 1 <= 3) {
                                                                                    raceReward += placeRewards[racePosition];
                                                                                    overallPoints += raceReward;
                                                                                    scoreTable[22] = racePosition;
                                                                                    scoreTable[23] = raceReward;
                                                                                    scoreTable[20] = placeRewards[racePosition];
                                                                                    levelPassed = true;
                                                                                } else {
                                                                                    levelPassed = false;
                                                                                }
                                                                            } else if (mode == 3) {
                                                                                // Mode 3 passes when Unit.carParams[0][4] has
                                                                                // dropped to 0 or below.
                                                                                if (Unit.carParams[0][4] <= 0) {
                                                                                    raceReward += 5000;
                                                                                    overallPoints += raceReward;
                                                                                    scoreTable[22] = 0;
                                                                                    scoreTable[23] = raceReward;
                                                                                    scoreTable[20] = 5000;
                                                                                    levelPassed = true;
                                                                                } else {
                                                                                    levelPassed = false;
                                                                                }
                                                                            } else {
                                                                                levelPassed = false;
                                                                            }
                                                                            phaseTimer = 44;
                                                                            break frame;
                                                                        }
                                                                        // This only counts while the finish conditions hold
                                                                        // and the game is not paused.
                                                                        finishDelay += (long) frameDelta;
                                                                    }
                                                                    // The arrest sequence runs every frame while
                                                                    // unpaused, but only on full redraws while paused.
                                                                    if ((paused == 0 || fullRedraw) && busted) {
                                                                        if (bustedShown && !isMusicPlaying() && bustedTimer <= 2000) {
                                                                            playSound(18, 1);
                                                                        }
                                                                        // Outside bustedMode 2 the engine stops, the view is
                                                                        // lifted 53 px and the camera height is set to 400,
                                                                        // which is 102400 in the fixed value.
                                                                        if (bustedMode != 2) {
                                                                            stopEngine();
                                                                            setTranslation(0, -53);
                                                                            cameraHeight = 400;
                                                                            cameraHeightFixed = cameraHeight << 8;
                                                                        }
                                                                        bustedTimer += frameDelta;
                                                                        // The arrest ends after 3500 ms once track 18 has
                                                                        // stopped, and after 5000 ms in any case.
                                                                        if (bustedTimer >= 3500 && (!isTrackPlaying(18) || bustedTimer >= 5000)) {
                                                                            stopMusic();
                                                                            setTranslation(0, 0);
                                                                            graphics.setColor(0);
                                                                            setClip(0, 0, 240, 320);
                                                                            fillRect(0, 0, 240, 320);
                                                                            previousKeys &= ~0x1010;
                                                                            player.resetPosition(player.segment, player.depth);
                                                                            trackProgress = 0;
                                                                            gateObject.active = false;
                                                                            bannerObject.active = false;
                                                                            flagObject.active = false;
                                                                            busted = false;
                                                                            // The penalty halves raceReward. The halved value is
                                                                            // added to scoreTable[21], which the results screen
                                                                            // shows with a minus sign.
                                                                            raceReward /= 2;
                                                                            scoreTable[21] += raceReward;
                                                                            fullRedraw = true;
                                                                            // pursuers close to the player are moved away again
                                                                            for (int chaser = 0; chaser < 2; chaser++) {
                                                                                int distance;
                                                                                // Only pursuers that are active, have health and are
                                                                                // not in state 3 or 4 are moved. Math.abs applies
                                                                                // the 10000 range on both sides of the player.
                                                                                if (pursuers[chaser].active && pursuers[chaser].health() > 0
                                                                                        && pursuers[chaser].state != 4 && pursuers[chaser].state != 3
                                                                                        && (distance = Math.abs(player.distance(player,
                                                                                        pursuers[chaser]))) < 10000) {
                                                                                    pursuers[chaser].placeNear(player.segment, player.depth, 10000);
                                                                                    pursuers[chaser].chaseTimer = 0;
                                                                                    if (pursuers[chaser].state == 2) {
                                                                                        pursuers[chaser].state = 0;
                                                                                    }
                                                                                }
                                                                            }
                                                                            // In mode 1, an arrest before lap 2 adds 30 to
                                                                            // timeBonus and raises event 26.
                                                                            if (mode == 1 && lapCount < 2) {
                                                                                timeBonus += 30;
                                                                                spawnEvent(26);
                                                                            }
                                                                        } else {
                                                                            // While the arrest is on screen frameDelta is
                                                                            // zeroed, so the race does not advance.
                                                                            frameDelta = 0;
                                                                        }
                                                                    }
                                                                    // step is the frame time after slow motion and is
                                                                    // what advances the race. frameDelta stays real time
                                                                    // for effects and the start animation.
                                                                    int step = frameDelta;
                                                                    if (nitroTimer > 0 && paused == 0) {
                                                                        nitroTimer -= step;
                                                                        if (nitroTimer <= 0) {
                                                                            fullRedraw = true;
                                                                            nitroActive = false;
                                                                            // When nitro ends during a camera transition, each
                                                                            // gauge gains 38, capped at 157, and the nitro
                                                                            // sprite is redrawn for the current count.
                                                                            if (cameraTransitionTimer > 0) {
                                                                                gaugeLeft += 38;
                                                                                gaugeRight += 38;
                                                                                gaugeCenter += 38;
                                                                                if (gaugeLeft > 157) {
                                                                                    gaugeLeft = 157;
                                                                                }
                                                                                if (gaugeRight > 157) {
                                                                                    gaugeRight = 157;
                                                                                }
                                                                                if (gaugeCenter > 157) {
                                                                                    gaugeCenter = 157;
                                                                                }
                                                                                graphics.setColor(hudColor);
                                                                                fillRect(0, 305, 19, 14);
                                                                                spriteRenderer.setFrame(5 + nitroCount);
                                                                                spriteRenderer.draw(120, 320);
                                                                                // A count higher than the one last shown sets
                                                                                // nitroRenderer to frame 3.
                                                                                if (shownNitroCount < nitroCount) {
                                                                                    nitroRenderer.setFrame(3);
                                                                                }
                                                                                shownNitroCount = nitroCount;
                                                                            }
                                                                        } else {
                                                                            // time runs slower at the start and end of the nitro
                                                                            int slowdown = 8192;
                                                                            // 1800 - nitroTimer << 10 shifts the difference,
                                                                            // because - binds tighter than <<. At nitroTimer
                                                                            // 1800 slowdown is 2048, which halves step. At 1300
                                                                            // it is 2048 + 1024 * 6 = 8192, one eighth. It stays
                                                                            // at 8192 down to 500 and falls back to 2048 at 0.
                                                                            if (nitroTimer >= 1300) {
                                                                                slowdown = 2048 + (1800 - nitroTimer << 10) / 500 * 6;
                                                                            }
                                                                            if (nitroTimer <= 500) {
                                                                                slowdown = 2048 + (nitroTimer << 10) / 500 * 6;
                                                                            }
                                                                            // The floor of 1024 is real time. Only a nitroTimer
                                                                            // above 1800 gets here.
                                                                            if (slowdown < 1024) {
                                                                                slowdown = 1024;
                                                                            }
                                                                            // For example, a 40 ms frame at slowdown 8192
                                                                            // advances the race by 40 * 1024 / 8192 = 5 ms.
                                                                            step = (step << 10) / slowdown;
                                                                            nitroActive = true;
                                                                        }
                                                                    }
                                                                    if (paused == 0 && !busted && photoTimer > 0) {
                                                                        photoTimer -= step;
                                                                    }
                                                                    if (paused == 0 && !busted && messageTimer > 0) {
                                                                        messageTimer -= step;
                                                                    }
                                                                    int spareValue = 0;
                                                                    Graphics savedGraphics = graphics;
                                                                    int savedHeight = cameraHeightFixed;
                                                                    if (paused != 0) {
                                                                        frameDelta = 0;
                                                                        step = 0;
                                                                    } else {
                                                                        // Phase 46 is the start sequence. The race clock,
                                                                        // banner timer, hit timer and race update all get 0
                                                                        // here.
                                                                        if (phaseTimer == 46) {
                                                                            step = 0;
                                                                        }
                                                                        raceClock += step;
                                                                        // bannerTimer stops at -3000. Once it is negative
                                                                        // the banner shows text 18.
                                                                        if (bannerTimer > -3000) {
                                                                            bannerTimer -= step;
                                                                            if (bannerTimer < 0 && bannerTextId != 18) {
                                                                                bannerTextId = 18;
                                                                            }
                                                                        }
                                                                        if (hitTimer > 0) {
                                                                            hitTimer -= step;
                                                                        }
                                                                        // updateRace gets at most 80 ms per call, so step
                                                                        // 200 runs as 80, 80 and 40. A zero step still makes
                                                                        // one call with 0.
                                                                        if (step == 0) {
                                                                            updateRace(0);
                                                                        } else {
                                                                            for (; step > 80; step -= 80) {
                                                                                updateRace(80);
                                                                            }
                                                                            if (step != 0) {
                                                                                updateRace(step);
                                                                            }
                                                                        }
                                                                        if (!busted) {
                                                                            updateTraffic();
                                                                            for (int car = 0; car < trafficCars.length; car++) {
                                                                                trafficCars[car].update();
                                                                            }
                                                                        }
                                                                        // the scene is drawn into the photo image this frame
                                                                        if (takePhoto) {
                                                                            // The photo area is filled on screen with colour
                                                                            // 16777215, and drawing is then redirected into
                                                                            // photoImage. The translation maps screen column 120
                                                                            // - width / 2 and row 230 - height to the image
                                                                            // origin. The image therefore holds the centred
                                                                            // strip ending at row 230, seen from camera height
                                                                            // 180 (46080 >> 8).
                                                                            graphics.setColor(16777215);
                                                                            fillRect(0, 53, 240, 237);
                                                                            graphics = photoImage.getGraphics();
                                                                            graphics.translate(-(120 - photoImage.getWidth() / 2),
                                                                                    -(290 - photoImage.getHeight() - 30) + 30);
                                                                            cameraHeightFixed = 46080;
                                                                            cameraHeight = cameraHeightFixed >> 8;
                                                                        }
                                                                        // A photo captured on the previous frame is turned
                                                                        // grey now, one frame after capture.
                                                                        if (photoPending) {
                                                                            toGrayscale(photoImage);
                                                                            photoPending = false;
                                                                        }
                                                                        // Phase 46 gets the real delta back here.
                                                                        if (phaseTimer == 46) {
                                                                            step = frameDelta;
                                                                        }
                                                                        updateCamera();
                                                                        updateSpeedLines();
                                                                        updateEffects(frameDelta);
                                                                    }
                                                                    // The scene is drawn on every unpaused frame, and
                                                                    // only on full redraws while paused.
                                                                    if (paused == 0 || fullRedraw) {
                                                                        resetClip();
                                                                        clipRect(0, skyTop, 240, skyBottom - skyTop);
                                                                        graphics.setColor(groundColor);
                                                                        int groundTop;
                                                                        // The ground starts at the horizon depth, clamped to
                                                                        // groundLimit and to row 53, the top of the view.
                                                                        if ((groundTop = horizonY + horizonDepth) > groundLimit) {
                                                                            groundTop = groundLimit;
                                                                        }
                                                                        if (groundTop < 53) {
                                                                            groundTop = 53;
                                                                        }
                                                                        int groundHeight;
                                                                        if ((groundHeight = 290 - groundTop) > 0) {
                                                                            // Four bands of 3, 6, 12 and 24 rows blend from
                                                                            // groundColor toward groundFadeColor by 64, 128, 192
                                                                            // and 256 of 256. With groundTop 100 the bands start
                                                                            // at rows 100, 103, 109 and 121, and the flat fill
                                                                            // runs from 145 to 290.
                                                                            for (int band = 0; band < 4; band++) {
                                                                                graphics.setColor(blendColors(groundColor, groundFadeColor, (band + 1) * 256 / 4));
                                                                                fillRect(0, groundTop, 240, 3 << band);
                                                                                groundTop += 3 << band;
                                                                            }
                                                                        }
                                                                        fillRect(0, groundTop, 240, 290 - groundTop);
                                                                        graphics.setColor(skyColor);
                                                                        resetClip();
                                                                        clipRect(0, 53, 240, 237);
                                                                        if (horizonY > skyTop) {
                                                                            fillRect(0, skyTop, 240, horizonY - skyTop);
                                                                        }
                                                                        drawRoad();
                                                                        resetClip();
                                                                        int clipRight = 240;
                                                                        int clipLeft = 0;
                                                                        int fillBottom = groundLimit;
                                                                        int groundBottom = groundLimit;
                                                                        // groundBottom and the starting fillBottom are the
                                                                        // lower of groundLimit and the horizon depth line.
                                                                        if (groundLimit > horizonY + horizonDepth) {
                                                                            groundBottom = fillBottom = horizonY + horizonDepth;
                                                                        }
                                                                        int columnLeft = 0;
                                                                        int columnRight = 240;
                                                                        int columnTop = horizonY;
                                                                        sceneryImage.getWidth();
                                                                        sceneryImage.getHeight();
                                                                        sceneryImage.getWidth();
                                                                        // fill the scenery around the road segments
                                                                        for (int seg = 0; seg < sliceCount; seg++) {
                                                                            // Segments flagged 2 only narrow the open column.
                                                                            // Segments flagged 1 first draw scenery beside the
                                                                            // road's outer edges and above its top, then narrow
                                                                            // the column. The outer edges are widened by
                                                                            // roadWidthScale / 1000 of the road width on each
                                                                            // side. After each flag-1 segment the clip values
                                                                            // return to the full width.
                                                                            if ((segmentFlags[seg] & 3) != 0) {
                                                                                if ((segmentFlags[seg] & 3) == 2) {
                                                                                    if (segmentRight[seg] < columnRight) {
                                                                                        columnRight = segmentRight[seg];
                                                                                    }
                                                                                    if (segmentLeft[seg] > columnLeft) {
                                                                                        columnLeft = segmentLeft[seg];
                                                                                    }
                                                                                    if (segmentFar[seg] > columnTop) {
                                                                                        columnTop = segmentFar[seg];
                                                                                    }
                                                                                } else if ((segmentFlags[seg] & 3) == 1) {
                                                                                    int left = segmentLeft[seg];
                                                                                    int right = segmentRight[seg];
                                                                                    int near = segmentNear[seg];
                                                                                    int far = segmentFar[seg];
                                                                                    // With left 80, right 160 and roadWidthScale 500,
                                                                                    // spread is 40 and the outer edges are at 40 and
                                                                                    // 200.
                                                                                    int spread = (right - left) * roadWidthScale / 1000;
                                                                                    int rise = (near - far) * roadHeightScale / roadHeightDivisor;
                                                                                    int outerLeft = left - spread;
                                                                                    int outerRight = right + spread;
                                                                                    int baseOffset = 0;
                                                                                    int top = near - rise;
                                                                                    if (outerRight > 0) {
                                                                                        clipLeft = outerRight;
                                                                                    }
                                                                                    if (outerLeft < 240) {
                                                                                        clipRight = outerLeft;
                                                                                    }
                                                                                    if (top < fillBottom) {
                                                                                        fillBottom = top;
                                                                                    }
                                                                                    if (columnLeft < clipRight) {
                                                                                        drawImageRegion(sceneryImage, sceneryOffset, columnTop - horizonY, columnLeft, columnTop, clipRight - columnLeft,
                                                                                                groundBottom - columnTop);
                                                                                    }
                                                                                    if (columnRight > clipLeft) {
                                                                                        drawImageRegion(sceneryImage, sceneryOffset, columnTop - horizonY, clipLeft, columnTop, columnRight - clipLeft,
                                                                                                groundBottom - columnTop);
                                                                                    }
                                                                                    if (columnTop < fillBottom) {
                                                                                        drawImageRegion(sceneryImage, sceneryOffset, columnTop - horizonY, columnLeft, columnTop, columnRight - columnLeft,
                                                                                                fillBottom - columnTop);
                                                                                    }
                                                                                    if (segmentRight[seg] < columnRight) {
                                                                                        columnRight = segmentRight[seg];
                                                                                    }
                                                                                    if (segmentLeft[seg] > columnLeft) {
                                                                                        columnLeft = segmentLeft[seg];
                                                                                    }
                                                                                    if (segmentFar[seg] > columnTop) {
                                                                                        columnTop = segmentFar[seg];
                                                                                    }
                                                                                    clipRight = 240;
                                                                                    clipLeft = 0;
                                                                                    fillBottom = groundLimit;
                                                                                    if (groundLimit > horizonY + horizonDepth) {
                                                                                        fillBottom = horizonY + horizonDepth;
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                        if (columnTop < fillBottom) {
                                                                            drawImageRegion(sceneryImage, sceneryOffset, columnTop - horizonY, columnLeft, columnTop, columnRight - columnLeft,
                                                                                    fillBottom - columnTop);
                                                                        }
                                                                        // sort every visible object into the road slice it stands on
                                                                        if (!busted) {
                                                                            for (int car = 0; car < trafficCars.length; car++) {
                                                                                if (trafficCars[car].active) {
                                                                                    int slice;
                                                                                    // The slice index is the segment's distance from
                                                                                    // sliceStart on a ring of sliceRingSize. With ring
                                                                                    // 64 and start 60, segment 3 gives 3 - 60 < 0, so 3
                                                                                    // + 64 - 60 = 7. Objects outside 0..sliceCount-1, or
                                                                                    // in a slice that is already full, are not drawn
                                                                                    // this frame.
                                                                                    if ((slice = trafficCars[car].segment - sliceStart) < 0) {
                                                                                        slice = trafficCars[car].segment + sliceRingSize - sliceStart;
                                                                                    }
                                                                                    short count;
                                                                                    if (slice >= 0 && slice < sliceCount
                                                                                            && (count = sliceObjectCounts[slice]) < sliceObjects[slice].length) {
                                                                                        // The id packs the sprite id with the object's array
                                                                                        // index in bits 12 and up. A sprite id above 4095
                                                                                        // would run into the index bits.
                                                                                        sliceObjects[slice][count] = (short) (trafficCars[car].spriteId
                                                                                                + (car << 12));
                                                                                        sliceDepths[slice][count] = trafficCars[car].depth;
                                                                                        sliceObjectCounts[slice]++;
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                        if (lapCount <= totalLaps && flagObject.active) {
                                                                            int slice;
                                                                            if ((slice = flagObject.segment - sliceStart) < 0) {
                                                                                slice = flagObject.segment + sliceRingSize - sliceStart;
                                                                            }
                                                                            short count;
                                                                            if (slice >= 0 && slice < sliceCount
                                                                                    && (count = sliceObjectCounts[slice]) < sliceObjects[slice].length) {
                                                                                sliceObjects[slice][count] = (short) flagObject.spriteId;
                                                                                sliceDepths[slice][count] = flagObject.depth;
                                                                                sliceObjectCounts[slice]++;
                                                                            }
                                                                        }
                                                                        for (int car = 0; car < opponents.length; car++) {
                                                                            if (opponents[car].active) {
                                                                                int slice;
                                                                                if ((slice = opponents[car].segment - sliceStart) < 0) {
                                                                                    slice = opponents[car].segment + sliceRingSize - sliceStart;
                                                                                }
                                                                                short count;
                                                                                if (slice >= 0 && slice < sliceCount
                                                                                        && (count = sliceObjectCounts[slice]) < sliceObjects[slice].length) {
                                                                                    sliceObjects[slice][count] = (short) (opponents[car].spriteId
                                                                                            + (car << 12));
                                                                                    sliceDepths[slice][count] = opponents[car].depth;
                                                                                    sliceObjectCounts[slice]++;
                                                                                }
                                                                            }
                                                                        }
                                                                        for (int car = 0; car < pursuers.length; car++) {
                                                                            if (pursuers[car].active) {
                                                                                int slice;
                                                                                if ((slice = pursuers[car].segment - sliceStart) < 0) {
                                                                                    slice = pursuers[car].segment + sliceRingSize - sliceStart;
                                                                                }
                                                                                short count;
                                                                                if (slice >= 0 && slice < sliceCount
                                                                                        && (count = sliceObjectCounts[slice]) < sliceObjects[slice].length) {
                                                                                    sliceObjects[slice][count] = (short) (pursuers[car].spriteId
                                                                                            + (car << 12));
                                                                                    sliceDepths[slice][count] = pursuers[car].depth;
                                                                                    sliceObjectCounts[slice]++;
                                                                                }
                                                                            }
                                                                        }
                                                                        if (lapCount <= totalLaps && gateObject.active) {
                                                                            int slice;
                                                                            if ((slice = gateObject.segment - sliceStart) < 0) {
                                                                                slice = gateObject.segment + sliceRingSize - sliceStart;
                                                                            }
                                                                            short count;
                                                                            if (slice >= 0 && slice < sliceCount
                                                                                    && (count = sliceObjectCounts[slice]) < sliceObjects[slice].length) {
                                                                                sliceObjects[slice][count] = (short) gateObject.spriteId;
                                                                                sliceDepths[slice][count] = gateObject.depth;
                                                                                sliceObjectCounts[slice]++;
                                                                            }
                                                                        }
                                                                        if (lapCount <= totalLaps && bannerObject.active) {
                                                                            int slice;
                                                                            if ((slice = bannerObject.segment - sliceStart) < 0) {
                                                                                slice = bannerObject.segment + sliceRingSize - sliceStart;
                                                                            }
                                                                            short count;
                                                                            if (slice >= 0 && slice < sliceCount
                                                                                    && (count = sliceObjectCounts[slice]) < sliceObjects[slice].length) {
                                                                                sliceObjects[slice][count] = (short) bannerObject.spriteId;
                                                                                // The banner is stored at depth 0, not at its own
                                                                                // depth, so it sorts to the end of its slice.
                                                                                sliceDepths[slice][count] = 0;
                                                                                sliceObjectCounts[slice]++;
                                                                            }
                                                                        }
                                                                        int playerSlice;
                                                                        if ((playerSlice = player.segment - sliceStart) < 0) {
                                                                            playerSlice = player.segment + sliceRingSize - sliceStart;
                                                                        }
                                                                        short playerCount;
                                                                        if (playerSlice >= 0 && playerSlice < sliceCount
                                                                                && (playerCount = sliceObjectCounts[playerSlice]) < sliceObjects[playerSlice].length) {
                                                                            // The player goes in last, as id 0.
                                                                            sliceObjects[playerSlice][playerCount] = 0;
                                                                            sliceDepths[playerSlice][playerCount] = player.depth;
                                                                            sliceObjectCounts[playerSlice] = (short) (playerCount + 1);
                                                                        }
                                                                        // order each slice by depth, farthest first
                                                                        for (int slice = 0; slice < sliceCount; slice++) {
                                                                            if (sliceObjectCounts[slice] > 1) {
                                                                                for (int first = 0; first < sliceObjectCounts[slice] - 1; first++) {
                                                                                    for (int second = first + 1; second < sliceObjectCounts[slice]; second++) {
                                                                                        // A swap happens when the earlier entry has the
                                                                                        // smaller depth, so each slice ends up in descending
                                                                                        // depth order.
                                                                                        if (sliceDepths[slice][first] < sliceDepths[slice][second]) {
                                                                                            short swapId = sliceObjects[slice][first];
                                                                                            sliceObjects[slice][first] = sliceObjects[slice][second];
                                                                                            sliceObjects[slice][second] = (short) swapId;
                                                                                            int swapDepth = sliceDepths[slice][first];
                                                                                            sliceDepths[slice][first] = sliceDepths[slice][second];
                                                                                            sliceDepths[slice][second] = swapDepth;
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                        drawSceneObjects();
                                                                        // Above speedLimits[1], 12 lines run from radius 20
                                                                        // around (120, 170 + cameraBob) out to (60 -
                                                                        // cameraBob + speedLines[n][1]) / 10.
                                                                        // drawPlayerCar() runs after them.
                                                                        if (!busted && player.speed > player.speedLimits[1]) {
                                                                            resetClip();
                                                                            clipRect(1, 54, 238, 235);
                                                                            for (int line = 0; line < 12; line++) {
                                                                                int dx = -sinFixed(speedLines[line][0]);
                                                                                int dy = cosFixed(speedLines[line][0]);
                                                                                int length = (60 - cameraBob + speedLines[line][1]) / 10;
                                                                                // Angles 78 to 177 use speedLineColor; all other
                                                                                // angles use speedLineShade.
                                                                                if (speedLines[line][0] >= 78 && speedLines[line][0] <= 177) {
                                                                                    graphics.setColor(speedLineColor);
                                                                                } else {
                                                                                    graphics.setColor(speedLineShade);
                                                                                }
                                                                                graphics.drawLine(120 + (dx * 20 >> 8),
                                                                                        170 + cameraBob + (dy * 20 >> 8),
                                                                                        120 + speedLineShift + (dx * length >> 8),
                                                                                        170 + cameraBob + (dy * length >> 8));
                                                                            }
                                                                            drawPlayerCar();
                                                                        }
                                                                        if (takePhoto) {
                                                                            photoPending = true;
                                                                            // Together with the first translation this gives a
                                                                            // net offset of (0, 70), so coordinates (0, -70)
                                                                            // land on the image origin. graphics and the camera
                                                                            // height are restored before anything else is drawn.
                                                                            graphics.translate(120 - photoImage.getWidth() / 2,
                                                                                    290 - photoImage.getHeight() - 30 + 40);
                                                                            drawFormattedNumber(scaleForScreen(player.speed), 0, 0, -70, 20, 4);
                                                                            graphics = savedGraphics;
                                                                            cameraHeightFixed = savedHeight;
                                                                            cameraHeight = cameraHeightFixed >> 8;
                                                                        }
                                                                        if (photoTimer > 0 && !takePhoto && !busted) {
                                                                            resetClip();
                                                                            int slideX = 0;
                                                                            int slideY = 0;
                                                                            // The photo card slides. Under 1000 ms left it moves
                                                                            // right by up to 100 px. Above 3000 ms it is raised
                                                                            // by (photoTimer - 3000) / 10, so 3500 gives 50 px.
                                                                            if (photoTimer < 1000) {
                                                                                slideX = (1000 - photoTimer) / 10;
                                                                            } else if (photoTimer > 3000) {
                                                                                slideY = (photoTimer - 3000) / 10;
                                                                            }
                                                                            graphics.setColor(16777215);
                                                                            fillRect(98 + slideX, 58 - slideY, photoImage.getWidth() + 4,
                                                                                    photoImage.getHeight() + 4);
                                                                            drawImage(photoImage, 100 + slideX, 60 - slideY, 20);
                                                                            fillRect(98 + slideX, 58 - slideY + photoImage.getHeight() + 4,
                                                                                    photoImage.getWidth() + 4, 16);
                                                                            drawTextString("+ " + photoBonus + " $",
                                                                                    0,
                                                                                    98 + (4 + photoImage.getWidth() >> 1) + slideX
                                                                                    - 22,
                                                                                    58 + photoImage.getHeight() + 2 + 16 - slideY + 1,
                                                                                    33);
                                                                        }
                                                                        // takePhoto applies to one frame only.
                                                                        takePhoto = false;
                                                                        // Normal race frames run the camera transition.
                                                                        // Phase 46, and full redraws before the start, show
                                                                        // the mode title, the tips or the start countdown
                                                                        // instead.
                                                                        if (phaseTimer != 46 && (finishShown || !fullRedraw)) {
                                                                            // Above 3500, cameraTransitionTimer eases toward the
                                                                            // preset for player.cameraMode. From 1500 to 3500 it
                                                                            // holds that preset, and below 1500 it eases back to
                                                                            // preset 0. Below 0 the values 450, 128 and 0 return
                                                                            // and cameraMode becomes 0. Each ease step covers
                                                                            // frameDelta / remaining of the gap. For example, 40
                                                                            // ms with 400 ms left moves a tenth of the way.
                                                                            if (cameraTransitionTimer >= 0) {
                                                                                if (cameraTransitionTimer == 0) {
                                                                                    cameraTransitionTimer--;
                                                                                } else if (cameraTransitionTimer > 3500) {
                                                                                    int remaining;
                                                                                    // remaining is floored at frameDelta, so the last
                                                                                    // step lands on the target and never goes past it.
                                                                                    if ((remaining = cameraTransitionTimer - 3500) < frameDelta) {
                                                                                        remaining = frameDelta;
                                                                                    }
                                                                                    // player.cameraMode - 1 + 1 equals
                                                                                    // player.cameraMode. The fixed values carry 8
                                                                                    // fraction bits.
                                                                                    cameraHeightFixed -= frameDelta * (cameraHeightFixed - cameraHeightPresets[player.cameraMode - 1 + 1]) / remaining;
                                                                                    cameraTiltFixed -= frameDelta * (cameraTiltFixed - cameraTiltPresets[player.cameraMode - 1 + 1]) / remaining;
                                                                                    cameraBobFixed -= frameDelta * (cameraBobFixed - cameraBobPresets[player.cameraMode - 1 + 1]) / remaining;
                                                                                } else if (cameraTransitionTimer < 1500) {
                                                                                    int remaining;
                                                                                    if ((remaining = cameraTransitionTimer) < frameDelta) {
                                                                                        remaining = frameDelta;
                                                                                    }
                                                                                    cameraHeightFixed += frameDelta * (cameraHeightPresets[0] - cameraHeightFixed) / remaining;
                                                                                    cameraTiltFixed += frameDelta * (cameraTiltPresets[0] - cameraTiltFixed) / remaining;
                                                                                    cameraBobFixed += frameDelta * (cameraBobPresets[0] - cameraBobFixed) / remaining;
                                                                                } else {
                                                                                    cameraHeightFixed = cameraHeightPresets[player.cameraMode - 1 + 1];
                                                                                    cameraTiltFixed = cameraTiltPresets[player.cameraMode - 1 + 1];
                                                                                    cameraBobFixed = cameraBobPresets[player.cameraMode - 1 + 1];
                                                                                }
                                                                                cameraTransitionTimer -= frameDelta;
                                                                                if (cameraTransitionTimer < 0) {
                                                                                    // 115200 is 450 << 8.
                                                                                    cameraHeight = 450;
                                                                                    cameraHeightFixed = 115200;
                                                                                    cameraTilt = 128;
                                                                                    cameraBob = 0;
                                                                                    player.cameraMode = 0;
                                                                                } else {
                                                                                    cameraHeight = cameraHeightFixed >> 8;
                                                                                    cameraTilt = cameraTiltFixed >> 8;
                                                                                    cameraBob = cameraBobFixed >> 8;
                                                                                }
                                                                            }
                                                                        } else {
                                                                            int messageId;
                                                                            if (quickRace) {
                                                                                messageId = 4;
                                                                            } else {
                                                                                messageId = mode - 0;
                                                                            }
                                                                            resetClip();
                                                                            // The title is text 56 + mode, or text 60 in a quick
                                                                            // race.
                                                                            String title = new String(textLines[56 + messageId]);
                                                                            drawTextString(" -- " + title + " -- ", 0, 120, 57,
                                                                                    3);
                                                                            if (!finishShown) {
                                                                                cameraTransitionTimer = -1;
                                                                                int tipCount = 0;
                                                                                int firstTip = 0;
                                                                                // Tips per mode: mode 0 uses texts 80 to 82, mode 1
                                                                                // 77 to 79, mode 2 69 to 73 and mode 3 74 to 76.
                                                                                if (mode == 0) {
                                                                                    tipCount = 3;
                                                                                    firstTip = 80;
                                                                                }
                                                                                if (mode == 2) {
                                                                                    tipCount = 5;
                                                                                    firstTip = 69;
                                                                                } else if (mode == 1) {
                                                                                    tipCount = 3;
                                                                                    firstTip = 77;
                                                                                } else if (mode == 3) {
                                                                                    tipCount = 3;
                                                                                    firstTip = 74;
                                                                                }
                                                                                resetClip();
                                                                                int textY = 105;
                                                                                for (int tip = 0; tip < tipCount; tip++) {
                                                                                    String tipLine;
                                                                                    // Anchor 36 hangs the text from its bottom edge, so
                                                                                    // room for extra lines is added before drawing. Each
                                                                                    // of the first two newlines adds a 21 px row.
                                                                                    if ((tipLine = "- " + new String(textLines[firstTip + tip])).indexOf(10) != -1) {
                                                                                        textY += 21;
                                                                                    }
                                                                                    if (tipLine.lastIndexOf(10) != tipLine.indexOf(10)) {
                                                                                        textY += 21;
                                                                                    }
                                                                                    drawTextString(tipLine, 0, 5, textY, 36);
                                                                                    textY += 21;
                                                                                }
                                                                                // On normal frames the prompt blinks with
                                                                                // tickCounter bit 3. On a full redraw it repeats the
                                                                                // state of the previous frame.
                                                                                if ((tickCounter & 8) != 0 && !fullRedraw || fullRedraw && promptBlink) {
                                                                                    drawTextBlock(textLines[68], 0, 120, 253, 33);
                                                                                    promptBlink = true;
                                                                                } else {
                                                                                    promptBlink = false;
                                                                                }
                                                                                // A new key press starts the countdown, but not
                                                                                // while paused in 47, and not while bit 0x40000 is
                                                                                // set in previousKeys.
                                                                                if ((previousKeys & 0x40000) == 0 && hasNewKeyPress() && phaseTimer != 47) {
                                                                                    finishShown = true;
                                                                                }
                                                                            } else {
                                                                                int animFrame = -1;
                                                                                // During the first 1000 ms the camera drops from
                                                                                // 1250 to 450 along a squared curve. At 500 ms, fade
                                                                                // is 512 and eased is 256, so the height is 450 +
                                                                                // 200 = 650.
                                                                                if (finishAnimTimer < 1000) {
                                                                                    fullRedraw = true;
                                                                                    drawHud();
                                                                                    cameraHeight = 450;
                                                                                    int fade;
                                                                                    int eased = (fade = 1024 - (finishAnimTimer << 10) / 1000) * fade
                                                                                            >> 10;
                                                                                    cameraHeight += 800 * eased >> 10;
                                                                                    cameraHeightFixed = cameraHeight << 8;
                                                                                } else if (finishAnimTimer >= 1200) {
                                                                                    if (finishAnimTimer < 2300) {
                                                                                        playSound(7, 1);
                                                                                        animFrame = 11;
                                                                                    } else if (finishAnimTimer < 3400) {
                                                                                        animFrame = 12;
                                                                                    } else if (finishAnimTimer < 4500) {
                                                                                        animFrame = 13;
                                                                                    } else if (finishAnimTimer < 5600) {
                                                                                        animFrame = 14;
                                                                                    } else {
                                                                                        if (phaseTimer != 47) {
                                                                                            phaseTimer = 45;
                                                                                        }
                                                                                        raceFinished = true;
                                                                                    }
                                                                                }
                                                                                if (animFrame != -1) {
                                                                                    resetClip();
                                                                                    finishRenderer.setFrame(animFrame);
                                                                                    finishRenderer.draw(120, 160);
                                                                                }
                                                                                if (finishAnimTimer >= 1200) {
                                                                                    if (mode == 3) {
                                                                                        if (tickCounter % 4 < 2) {
                                                                                            resetClip();
                                                                                            drawTextString(" $$ " + formatScore(10000) + " $$ ", 0, 120, 135, 3);
                                                                                        }
                                                                                    } else if (mode == 1 && tickCounter % 4 < 2) {
                                                                                        resetClip();
                                                                                        drawTextString(new String(textLines[52]) + "\n"
                                                                                                + new String(textLines[61 + carTrackData[carFlags[0] * 2 + 1]]), 0,
                                                                                                120, 140, 3);
                                                                                    }
                                                                                }
                                                                                // In phase 46 step carries the real frame delta
                                                                                // again, so this timer keeps running.
                                                                                finishAnimTimer += step;
                                                                            }
                                                                        }
                                                                        if (busted) {
                                                                            // The overlay appears once viewOffsetY is -53, the
                                                                            // value passed to setTranslation above, or right
                                                                            // away in bustedMode 2.
                                                                            if (viewOffsetY == -53 || bustedMode == 2) {
                                                                                bustedShown = true;
                                                                                cameraHeight = 450;
                                                                                cameraHeightFixed = cameraHeight << 8;
                                                                                setTranslation(0, 0);
                                                                                String penaltyText;
                                                                                if (mode == 1) {
                                                                                    penaltyText = "";
                                                                                } else {
                                                                                    // The amount shown is half of raceReward, taken
                                                                                    // before the halving at the end of the arrest.
                                                                                    String line1 = new String(textLines[46]) + "\n" + raceReward / 2 + " ";
                                                                                    String line2 = new String(textLines[47]);
                                                                                    penaltyText = line1 + line2;
                                                                                }
                                                                                if (bustedMode != 2) {
                                                                                    setClip(0, 0, 240, 320);
                                                                                    graphics.setColor(0);
                                                                                    fillRect(0, 0, 240, 84);
                                                                                    fillRect(0, 233, 240, 320);
                                                                                    drawTextBlock(textLines[45], 0, 120, 42, 3);
                                                                                    drawTextString(penaltyText, 0, 120, 278, 3);
                                                                                } else {
                                                                                    setClip(0, 0, 240, 320);
                                                                                    graphics.setColor(0);
                                                                                    fillRect(0, 0, 240, 61);
                                                                                    fillRect(0, 282, 240, 38);
                                                                                    drawTextBlock(textLines[45], 0, 120, 30, 3);
                                                                                    drawTextString(penaltyText, 0, 120, 297, 3);
                                                                                }
                                                                            }
                                                                            spriteRenderer.sprite = spriteSets[23];
                                                                            spriteRenderer.setFrame(38);
                                                                            spriteRenderer.draw(120, 320);
                                                                        }
                                                                        if (nitroActive) {
                                                                            setClip(0, 0, 240, 320);
                                                                            graphics.setColor(0);
                                                                            fillRect(0, 0, 240, 40);
                                                                            fillRect(0, 280, 240, 320);
                                                                            drawTextBlock(textLines[bannerTextId], 0, 120, 24, 3);
                                                                            drawTextString("NITRO + 2", 0, 120, 290, 3);
                                                                            // The light blinks 50 ms on and 50 ms off.
                                                                            if (frameTime % 100L < 50L) {
                                                                                graphics.setColor(16711680);
                                                                                graphics.fillArc(224, 65, 10, 10, 0, 360);
                                                                            }
                                                                            spriteRenderer.sprite = spriteSets[23];
                                                                            spriteRenderer.setFrame(38);
                                                                            spriteRenderer.draw(120, 320);
                                                                            spriteRenderer.setFrame(2);
                                                                            spriteRenderer.draw(120, 320);
                                                                            int barWidth = nitroBarEnd - nitroBarStart;
                                                                            int filled;
                                                                            // The bar fills with the time used out of 1800 ms.
                                                                            // With width 100 and 900 ms left it is 50 px,
                                                                            // clipped from x 13.
                                                                            if ((filled = (1800 - nitroTimer) * barWidth / 1800) > 0) {
                                                                                setClip(13, 280, nitroBarStart + filled, 40);
                                                                                spriteRenderer.setFrame(4);
                                                                                spriteRenderer.draw(120, 320);
                                                                            }
                                                                        }
                                                                        // After the finish, each frame raises lapCount until
                                                                        // it reaches totalLaps + 3. The result sound plays
                                                                        // on the single frame where lapCount equals
                                                                        // totalLaps + 2.
                                                                        if (lapCount > totalLaps || mode == 3 && canAdvanceStage()) {
                                                                            int success = 0;
                                                                            if (mode == 1) {
                                                                                success = racePosition == 0 ? 1 : 0;
                                                                            } else if (mode == 2) {
                                                                                success = pickupCount >= 6 ? 1 : 0;
                                                                            } else if (mode == 0) {
                                                                                success = racePosition <= 2 ? 1 : 0;
                                                                            } else if (mode == 3) {
                                                                                success = Unit.carParams[0][4] <= 0 ? 1 : 0;
                                                                            }
                                                                            if (lapCount == totalLaps + 2) {
                                                                                if (success != 0) {
                                                                                    playSound(6, 1);
                                                                                } else {
                                                                                    playSound(5, 1);
                                                                                }
                                                                            }
                                                                            if (lapCount < totalLaps + 3) {
                                                                                lapCount++;
                                                                            }
                                                                            resetClip();
                                                                            if (success != 0) {
                                                                                // Medal 0 is the best. Frame 11 + (2 - medal) gives
                                                                                // 13 for medal 0 down to 11 for medal 2. Mode 3
                                                                                // shows no medal.
                                                                                byte medal = racePosition;
                                                                                if (mode == 2) {
                                                                                    if (pickupCount >= 10) {
                                                                                        medal = 0;
                                                                                    } else if (pickupCount >= 8) {
                                                                                        medal = 1;
                                                                                    } else if (pickupCount >= 6) {
                                                                                        medal = 2;
                                                                                    }
                                                                                }
                                                                                if (mode != 3) {
                                                                                    medalRenderer.setFrame(11 + (2 - medal));
                                                                                    medalRenderer.draw(120, 163);
                                                                                }
                                                                            }
                                                                            graphics.setColor(0);
                                                                            // Every second row from 153 to 166 is darkened
                                                                            // behind the result text.
                                                                            for (int lineY = 153; lineY < 167; lineY += 2) {
                                                                                fillRect(0, lineY, 240, 1);
                                                                            }
                                                                            if (success != 0) {
                                                                                drawTextBlock(textLines[48], 0, 120, 158, 3);
                                                                            } else if (mode == 1) {
                                                                                drawTextBlock(textLines[51], 0, 120, 158, 3);
                                                                            } else {
                                                                                drawTextBlock(textLines[49], 0, 120, 158, 3);
                                                                            }
                                                                            if (player.speed == 0) {
                                                                                if (mode == 2) {
                                                                                    drawTextString(pickupCount + " " + new String(textLines[53]),
                                                                                            0, 120, 62, 3);
                                                                                } else if (mode == 3) {
                                                                                    int textId = 55;
                                                                                    if (success != 0) {
                                                                                        textId = 54;
                                                                                    }
                                                                                    drawTextBlock(textLines[textId], 0, 120, 74, 3);
                                                                                    if (success != 0 && tickCounter % 4 < 2) {
                                                                                        drawTextString("$$ " + formatScore(raceReward) + " $$", 0, 120, 104, 3);
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                        if (!busted) {
                                                                            if (!nitroActive) {
                                                                                drawHud();
                                                                            } else if (fullRedraw) {
                                                                                setClip(0, 40, 240, 13);
                                                                                graphics.setColor(skyColor);
                                                                                fillRect(0, 40, 240, 13);
                                                                            }
                                                                        }
                                                                        // Phase 48 keeps fullRedraw so that its own handler
                                                                        // sees it on the next frame and sets the starting
                                                                        // cursor.
                                                                        if (phaseTimer != 48) {
                                                                            fullRedraw = false;
                                                                        }
                                                                    }
                                                                    // Pause overlay. Row 0 returns to resumeState. Row 1
                                                                    // cycles soundSetting over 0..1. Row 2 toggles
                                                                    // vibration. Rows 3 and 4 open the confirmation
                                                                    // dialog in phase 48 with subIndex 3 or 4. Rows 1
                                                                    // and 2 also react to 0x804 and 0x2008 without a
                                                                    // confirm.
                                                                    if (phaseTimer == 47) {
                                                                        resetClip();
                                                                        for (int row = 0; row < 133; row++) {
                                                                            int lineY = row + 94;
                                                                            int color = blendColors(7698565, 3356485,
                                                                                    row * 255 / 133);
                                                                            graphics.setColor(color);
                                                                            graphics.drawLine(17, lineY, 223, lineY);
                                                                        }
                                                                        graphics.setColor(0);
                                                                        graphics.drawRect(16, 93, 208, 134);
                                                                        graphics.drawLine(16, 208, 223, 208);
                                                                        graphics.drawLine(16, 210, 223, 210);
                                                                        graphics.setColor(16777215);
                                                                        graphics.drawRect(15, 92, 210, 136);
                                                                        graphics.drawLine(16, 209, 224, 209);
                                                                        spriteRenderer.sprite = spriteSets[23];
                                                                        spriteRenderer.setFrame(37);
                                                                        spriteRenderer.draw(33, 227);
                                                                        drawTextBlock(textLines[18], 0, 32, 227, 36);
                                                                        drawHighlightBar(107, fontMetrics[0][1]);
                                                                        for (int row = 0; row < 5; row++) {
                                                                            String label;
                                                                            switch (row) {
                                                                                case 1:
                                                                                    label = new String(textLines[2 + row]) + " "
                                                                                            + new String(textLines[11 + soundSetting]);
                                                                                    break;
                                                                                case 2:
                                                                                    label = new String(textLines[2 + row]) + " "
                                                                                            + new String(textLines[11 + (vibrationOn ? 1 : 0)]);
                                                                                    break;
                                                                                default:
                                                                                    label = new String(textLines[2 + row]);
                                                                                    break;
                                                                            }
                                                                            drawTextString(label, 0, 120, 107 + fontMetrics[0][1] * row, 3);
                                                                        }
                                                                        int result;
                                                                        // A negative result, read as back, also returns to
                                                                        // resumeState.
                                                                        if ((result = handleMenuInput(5, 0)) <= 0
                                                                                && (~previousKeys & currentKeys & 0x804) == 0
                                                                                && (~previousKeys & currentKeys & 0x2008) == 0) {
                                                                            if (result < 0) {
                                                                                phaseTimer = resumeState;
                                                                                fullRedraw = true;
                                                                            }
                                                                            break frame;
                                                                        }
                                                                        switch (menuIndex) {
                                                                            case 0:
                                                                                if (result > 0) {
                                                                                    phaseTimer = resumeState;
                                                                                    fullRedraw = true;
                                                                                }
                                                                                break frame;
                                                                            case 1:
                                                                                {
                                                                                    if ((~previousKeys & currentKeys & 0x804) != 0) {
                                                                                        soundSetting = soundSetting == 0 ? 1 : soundSetting - 1;
                                                                                    } else {
                                                                                        soundSetting = soundSetting == 1 ? 0 : soundSetting + 1;
                                                                                    }
                                                                                    stopMusic();
                                                                                    accessSettings(true);
                                                                                    break frame;
                                                                                }
                                                                            case 2:
                                                                                {
                                                                                    vibrationOn = !vibrationOn;
                                                                                    if (vibrationOn) {
                                                                                        Display.getDisplay(cMIDlet.instance).vibrate(400);
                                                                                    }
                                                                                    accessSettings(true);
                                                                                    break frame;
                                                                                }
                                                                            case 3:
                                                                            case 4:
                                                                                if (result > 0) {
                                                                                    subIndex = menuIndex;
                                                                                    menuIndex = 0;
                                                                                    phaseTimer = 48;
                                                                                    fullRedraw = true;
                                                                                }
                                                                                break frame;
                                                                            default:
                                                                                break frame;
                                                                        }
                                                                    }
                                                                    // Confirmation dialog. For subIndex 3 the two rows
                                                                    // are swapped, so the cursor always starts on text
                                                                    // 14, and text 14 always leads back to the pause
                                                                    // overlay. Text 15 leaves the race: for subIndex 3
                                                                    // it loads the menus through phase 44 as a failed
                                                                    // quick race, and for subIndex 4 it sets phase -1,
                                                                    // which no case here handles.
                                                                    if (phaseTimer == 48) {
                                                                        if (fullRedraw) {
                                                                            fullRedraw = false;
                                                                            if (subIndex == 3) {
                                                                                menuIndex = 1;
                                                                            } else {
                                                                                menuIndex = 0;
                                                                            }
                                                                        }
                                                                        resetClip();
                                                                        for (int row = 0; row < 91; row++) {
                                                                            int lineY = row + 115;
                                                                            int color = blendColors(7698565, 3356485, row * 255 / 91);
                                                                            graphics.setColor(color);
                                                                            graphics.drawLine(37, lineY, 203, lineY);
                                                                        }
                                                                        graphics.setColor(0);
                                                                        graphics.drawRect(36, 114, 168, 92);
                                                                        graphics.drawLine(36, 187, 203, 187);
                                                                        graphics.drawLine(36, 189, 203, 189);
                                                                        graphics.setColor(16777215);
                                                                        graphics.drawRect(35, 113, 170, 94);
                                                                        graphics.drawLine(36, 188, 204, 188);
                                                                        spriteRenderer.sprite = spriteSets[23];
                                                                        spriteRenderer.setFrame(37);
                                                                        spriteRenderer.draw(53, 206);
                                                                        drawTextBlock(textLines[18], 0, 52, 206, 36);
                                                                        drawNarrowBar(149, fontMetrics[0][1]);
                                                                        drawTextBlock(textLines[13], 0, 120, 128, 3);
                                                                        for (int row = 0; row < 2; row++) {
                                                                            int textId;
                                                                            if (subIndex == 3) {
                                                                                textId = 15 - row;
                                                                            } else {
                                                                                textId = 14 + row;
                                                                            }
                                                                            drawTextBlock(textLines[textId], 0, 120, 149 + fontMetrics[0][1] * row, 3);
                                                                        }
                                                                        int result;
                                                                        if ((result = handleMenuInput(2, 0)) > 0) {
                                                                            if (subIndex == 3) {
                                                                                if (menuIndex == 0) {
                                                                                    resumeState = phaseTimer;
                                                                                    phaseTimer = 44;
                                                                                    levelPassed = false;
                                                                                    quickRace = true;
                                                                                } else {
                                                                                    phaseTimer = 47;
                                                                                    menuIndex = 0;
                                                                                }
                                                                            } else if (menuIndex == 1) {
                                                                                phaseTimer = -1;
                                                                            } else {
                                                                                phaseTimer = 47;
                                                                                menuIndex = 0;
                                                                            }
                                                                        }
                                                                        break frame;
                                                                    }
                                                                    // A new press in 0x500000 opens the pause overlay,
                                                                    // remembers the phase to return to and stops the
                                                                    // music.
                                                                    if ((~previousKeys & currentKeys & 0x500000) != 0) {
                                                                        resumeState = phaseTimer;
                                                                        phaseTimer = 47;
                                                                        menuIndex = 0;
                                                                        stopMusic();
                                                                    }
                                                                    break frame;
                                                                }
                                                            case 49:
                                                                {
                                                                    // Translates new presses into the key codes
                                                                    // MenuScreen.handleKey expects.
                                                                    MenuScreen.paint(graphics);
                                                                    int key = 0;
                                                                    if ((~previousKeys & currentKeys & 0x804) != 0) {
                                                                        key = 3;
                                                                    }
                                                                    if ((~previousKeys & currentKeys & 0x2008) != 0) {
                                                                        key = 4;
                                                                    }
                                                                    if ((~previousKeys & currentKeys & 0x201) != 0) {
                                                                        key = 1;
                                                                    }
                                                                    if ((~previousKeys & currentKeys & 0x8002) != 0) {
                                                                        key = 2;
                                                                    }
                                                                    if ((~previousKeys & currentKeys & 0x200000) != 0
                                                                            || (~previousKeys & currentKeys & 0x1010) != 0) {
                                                                        key = 5;
                                                                    }
                                                                    // This test comes last, so 0x500000 wins over every
                                                                    // other key.
                                                                    if ((~previousKeys & currentKeys & 0x500000) != 0) {
                                                                        key = 6;
                                                                    }
                                                                    // A true result closes this screen, returns to the
                                                                    // previous state and asks for the menu music again.
                                                                    if (MenuScreen.handleKey(key)) {
                                                                        playSound(4, 1);
                                                                        popState();
                                                                        musicPending = true;
                                                                    }
                                                                    break frame;
                                                                }
                                                            default:
                                                                break frame;
                                                        }
                                                        // Results screen for phases 25, 29 and 31, reached
                                                        // by the plain breaks above.
                                                        setClip(0, 0, 240, 320);
                                                        drawBanner(120, -12);
                                                        spriteRenderer.sprite = spriteSets[4];
                                                        spriteRenderer.setFrame(2 + resultBackground);
                                                        spriteRenderer.draw(120, 117);
                                                        graphics.setColor(0);
                                                        fillRect(0, 0, 240, 36);
                                                        fillRect(0, 249, 240, 71);
                                                        drawSeparator(0, 296);
                                                        drawLabels(-1, 85);
                                                        drawSeparator(0, 37);
                                                        drawSeparator(0, 193);
                                                        drawSeparator(0, 249);
                                                        drawSeparator(0, 279);
                                                        graphics.setColor(2894892);
                                                        fillRect(0, 195, 240, 53);
                                                        drawImage(images[0], 120, 0, 17);
                                                        drawImage(images[1], 120, 18, 17);
                                                        // Centres images[2] and images[3] with a 4 px gap,
                                                        // in the same way as the unlock screen.
                                                        footerOffset = 240 - images[2].getWidth() - images[3].getWidth() - 4 >> 1;
                                                        drawImage(images[2], footerOffset, 286, 6);
                                                        drawImage(images[3], 240 - footerOffset, 287, 10);
                                                        if (phaseTimer != 31) {
                                                            drawCarSprite(carFlags[0], 105, 209);
                                                        } else {
                                                            spriteRenderer.sprite = spriteSets[31];
                                                            spriteRenderer.setFrame(1);
                                                            spriteRenderer.draw(105, 209);
                                                        }
                                                        spriteRenderer.sprite = spriteSets[3];
                                                        spriteRenderer.setFrame(0);
                                                        spriteRenderer.draw(9, 265);
                                                        spriteRenderer.setFrame(1);
                                                        spriteRenderer.draw(231, 265);
                                                        drawImage(images[4 + menuIndex * 2], 15, 264, 6);
                                                        drawImage(images[4 + menuIndex * 2 + 1], 225, 264, 10);
                                                        // The cursor wraps over entries 0 to 13 and skips
                                                        // the null ones.
                                                        if ((~previousKeys & currentKeys & 0x804) != 0) {
                                                            menuIndex = menuIndex == 0 ? 13 : menuIndex - 1;
                                                            while (images[4 + menuIndex * 2] == null) {
                                                                menuIndex = menuIndex == 0 ? 13 : menuIndex - 1;
                                                            }
                                                            break frame;
                                                        }
                                                        if ((~previousKeys & currentKeys & 0x2008) != 0) {
                                                            menuIndex = menuIndex == 13 ? 0 : menuIndex + 1;
                                                            while (images[4 + menuIndex * 2] == null) {
                                                                menuIndex = menuIndex == 13 ? 0 : menuIndex + 1;
                                                            }
                                                            break frame;
                                                        }
                                                        if ((~previousKeys & currentKeys & 0x1010) == 0 && (~previousKeys & currentKeys & 0x200000) == 0) {
                                                            break frame;
                                                        }
                                                        if (scoreTable[24] == 0 && scoreTable[26] == 0 && scoreTable[27] == 0 && scoreTable[25] == 0) {
                                                            spriteRenderer.frameCache = null;
                                                            spriteRenderer.sprite = null;
                                                            releaseImages(38 + carFlags[0] * 2);
                                                            releaseImages(36 + resultBackground);
                                                            releaseImages(75);
                                                            phaseTimer = 8;
                                                            pushState();
                                                            stateDepth = 0;
                                                            stateStack[stateDepth] = phaseTimer;
                                                            stateParams[stateDepth] = 0;
                                                            if (!quickRace) {
                                                                phaseTimer = 10;
                                                                pushState();
                                                            }
                                                            break frame;
                                                        }
                                                        phaseTimer = 32;
                                                        pushState();
                                                        stateDepth = 0;
                                                        stateStack[stateDepth] = phaseTimer;
                                                        stateParams[stateDepth] = 0;
                                                        break frame;
                                                    }
                                                    // Options screen for phases 22 and 23.
                                                    setClip(0, 0, 240, 320);
                                                    graphics.setColor(0);
                                                    fillRect(0, 0, 240, 30);
                                                    fillRect(0, 270, 240, 50);
                                                    drawBanner(120, 30);
                                                    drawSeparator(0, 296);
                                                    drawLabels(84, 88);
                                                    drawSelectionBar(-4, 90, fontMetrics[0][1] + 6, false);
                                                    int spareLeft = 0;
                                                    int spareRight = 0;
                                                    for (int row = 0; row < 3; row++) {
                                                        // Labels come from slots 0 to 2, or 11 to 13 when
                                                        // highlighted. Row 0's value is 9 or 10 (20 or 21
                                                        // highlighted) depending on speedEssence. Rows 1 and
                                                        // 2 use 3 or 4 (14 or 15 highlighted) depending on
                                                        // soundSetting and vibrationOn.
                                                        int slot = row == menuIndex ? row + 11 : row;
                                                        drawImage(images[slot], 7, 90 + (fontMetrics[0][1] + 6) * row, 6);
                                                        switch (row) {
                                                            case 0:
                                                                slot = (row == menuIndex ? 20 : 9) + (speedEssence ? 0 : 1);
                                                                break;
                                                            case 1:
                                                                slot = (row == menuIndex ? 14 : 3) + soundSetting;
                                                                break;
                                                            case 2:
                                                                slot = (row == menuIndex ? 14 : 3) + (vibrationOn ? 1 : 0);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        if (row != menuIndex) {
                                                            drawImage(images[slot], 230, 90 + (fontMetrics[0][1] + 6) * row, 10);
                                                        } else {
                                                            spriteRenderer.sprite = spriteSets[3];
                                                            spriteRenderer.setFrame(1);
                                                            spriteRenderer.draw(228, 90 + (fontMetrics[0][1] + 6) * row);
                                                            spriteRenderer.measureFrame(0);
                                                            // The selected value moves left by the arrow width
                                                            // less the font gap, and the left arrow sits before
                                                            // it.
                                                            int valueRight = 230 - (spriteRenderer.frameWidth - fontMetrics[0][2]);
                                                            drawImage(images[slot], valueRight, 90 + (fontMetrics[0][1] + 6) * row, 10);
                                                            int arrowX = valueRight - (images[slot].getWidth() + fontMetrics[0][2]);
                                                            spriteRenderer.setFrame(0);
                                                            spriteRenderer.draw(arrowX + 2, 90 + (fontMetrics[0][1] + 6) * row);
                                                        }
                                                    }
                                                    int result;
                                                    // Backing out saves the settings and asks for the
                                                    // menu music to start again.
                                                    if ((result = handleMenuInput(3, 6)) < 0) {
                                                        popState();
                                                        musicPending = true;
                                                        accessSettings(true);
                                                        break frame;
                                                    }
                                                    if (result <= 0 && (~previousKeys & currentKeys & 0x804) == 0 && (~previousKeys & currentKeys & 0x2008) == 0) {
                                                        break frame;
                                                    }
                                                    switch (menuIndex) {
                                                        case 0:
                                                            // speedEssence flips on confirm or on a new press in
                                                            // 0x804 or 0x2008.
                                                            speedEssence = !speedEssence;
                                                            break frame;
                                                        case 1:
                                                            {
                                                                if ((~previousKeys & currentKeys & 0x804) != 0) {
                                                                    soundSetting = soundSetting == 0 ? 1 : soundSetting - 1;
                                                                } else {
                                                                    soundSetting = soundSetting == 1 ? 0 : soundSetting + 1;
                                                                }
                                                                stopMusic();
                                                                accessSettings(true);
                                                                break frame;
                                                            }
                                                        case 2:
                                                            vibrationOn = !vibrationOn;
                                                            vibrate(400, 0, 0);
                                                            break frame;
                                                        default:
                                                            break frame;
                                                    }
                                                }
                                                // Stake screen. images[6] is the heading, slots 0 to
                                                // 2 are the stakes and 3 to 5 the highlighted
                                                // stakes.
                                                setClip(0, 0, 240, 320);
                                                graphics.setColor(0);
                                                fillRect(0, 0, 240, 30);
                                                fillRect(0, 270, 240, 50);
                                                drawBanner(120, 30);
                                                drawSeparator(0, 296);
                                                drawLabels(84, 88);
                                                if (stateTimer < 1) {
                                                    drawSelectionBar(32, 120, fontMetrics[0][1] + 6, true);
                                                }
                                                drawImage(images[6], 120, 70, 17);
                                                for (int row = 0; row < 3; row++) {
                                                    int slot = row == menuIndex ? row + 3 : row;
                                                    drawImage(images[slot], 43 + computeScrollOffset(row), 120 + (fontMetrics[0][1] + 6) * row, 6);
                                                }
                                                int result;
                                                if ((result = handleMenuInput(3, 7)) > 0) {
                                                    phaseTimer = 12;
                                                    // carFlags[3] picks the mode 1 reward from
                                                    // stakeAmounts.
                                                    carFlags[3] = menuIndex;
                                                    pushState();
                                                    break frame;
                                                }
                                                if (result < 0) {
                                                    popState();
                                                }
                                                break frame;
                                            }
                                            // Track screen. The fixed parts are repainted on the
                                            // frame after a change (stateTimer 10), when settled,
                                            // and on full redraws.
                                            setClip(0, 0, 240, 320);
                                            if (stateTimer <= 0 || stateTimer == 10 || fullRedraw) {
                                                graphics.setColor(0);
                                                fillRect(0, 0, 240, 8);
                                                fillRect(0, 250, 240, 70);
                                                drawBanner(120, 9);
                                                drawSeparator(0, 296);
                                                drawLabels(84, 88);
                                                drawSeparator(0, 9);
                                                drawSeparator(0, 60);
                                                drawSeparator(0, 250);
                                                drawSeparator(0, 283);
                                            }
                                            if (stateTimer <= 0) {
                                                drawImage(imageBank[4 + menuIndex][0], 0, 11, 20);
                                            } else {
                                                // slide between the previous and the current track picture
                                                setClip(0, 11, 240, 48);
                                                int offset;
                                                int upperImage;
                                                int lowerImage;
                                                if (scrollUp) {
                                                    // The slide lasts the 11 frames of stateTimer, with
                                                    // offset = stateTimer * 48 / 11 (5 gives 21).
                                                    // Anchors 36 and 20 put the two 48 px pictures edge
                                                    // to edge at row 11 + offset, and the neighbours
                                                    // wrap over 0 to 5.
                                                    offset = stateTimer * 48 / 11;
                                                    upperImage = 4 + (menuIndex == 5 ? 0 : menuIndex + 1);
                                                    lowerImage = 4 + menuIndex;
                                                } else {
                                                    offset = 48 - stateTimer * 48 / 11;
                                                    upperImage = 4 + menuIndex;
                                                    lowerImage = 4 + (menuIndex == 0 ? 5 : menuIndex - 1);
                                                }
                                                drawImage(imageBank[upperImage][0], 0, 11 + offset, 36);
                                                drawImage(imageBank[lowerImage][0], 0, 11 + offset, 20);
                                                setClip(0, 0, 240, 320);
                                            }
                                            drawImage(images[12 + menuIndex], 236, 59, 10);
                                            if (stateTimer <= 0 || stateTimer == 10 || fullRedraw) {
                                                drawSelectionBar(12, 80, fontMetrics[0][1], menuIndex < unlockedTracks);
                                                drawImage(images[30], 240, 284, 24);
                                                drawImage(images[24 + menuIndex], 3, 249, 20);
                                                drawImage(images[18 + menuIndex], 3, 264, 20);
                                                // The new-track mark clears as soon as the cursor
                                                // rests on that track.
                                                if ((newTracksMask & 1 << menuIndex) != 0) {
                                                    newTracksMask &= ~(1 << menuIndex);
                                                }
                                                for (int track = 0; track < 6; track++) {
                                                    int slot = track == menuIndex && track < unlockedTracks ? track + 6 : track;
                                                    // Other new tracks blink their marker with
                                                    // tickCounter bit 3.
                                                    if ((newTracksMask & 1 << track) != 0 && (tickCounter & 8) != 0) {
                                                        spriteRenderer.sprite = spriteSets[3];
                                                        spriteRenderer.setFrame(14);
                                                        spriteRenderer.draw(8, 80 + fontMetrics[0][1] * track);
                                                    }
                                                    // Locked tracks are drawn 16 px further left to make
                                                    // room for the "^ " prefix.
                                                    drawImage(images[slot], 23 - (track < unlockedTracks ? 0 : 16), 80 + fontMetrics[0][1] * track, 6);
                                                }
                                                if (menuIndex < unlockedTracks) {
                                                    spriteRenderer.sprite = spriteSets[3];
                                                    spriteRenderer.setFrame(15 + menuIndex);
                                                    if (menuIndex == 5) {
                                                        spriteRenderer.draw(230, 100);
                                                    } else {
                                                        spriteRenderer.draw(240, 100);
                                                    }
                                                }
                                            }
                                            int previousTrack = menuIndex;
                                            int result;
                                            // Only unlocked tracks can be confirmed. Mode 3 goes
                                            // straight to loading; the other modes go on to the
                                            // car screen.
                                            if ((result = handleMenuInput(6, 7)) > 0 && menuIndex < unlockedTracks) {
                                                carFlags[1] = menuIndex;
                                                if (carFlags[2] == 3) {
                                                    phaseTimer = 42;
                                                } else {
                                                    phaseTimer = 12;
                                                }
                                                newTracksMask &= ~(1 << menuIndex);
                                                pushState();
                                                break frame;
                                            }
                                            if (result < 0) {
                                                releaseImages(30 + previousTrack);
                                                System.gc();
                                                popState();
                                                break frame;
                                            }
                                            if ((~previousKeys & currentKeys & 0x201) == 0 && (~previousKeys & currentKeys & 0x8002) == 0) {
                                                break frame;
                                            }
                                            // Moving starts an 11-frame slide, and the picture for
                                            // the old track is released before the new one is
                                            // loaded.
                                            stateTimer = 11;
                                            releaseImages(30 + previousTrack);
                                            loadImages(30 + menuIndex, 0, 1);
                                            System.gc();
                                            if ((~previousKeys & currentKeys & 0x201) != 0) {
                                                scrollUp = true;
                                                break frame;
                                            }
                                            scrollUp = false;
                                            break frame;
                                        }
                                        // Upgrade screen. carTable[car][part * 4 + 1 + k] holds
                                        // upgrade k of a part: [0] is its text id, or 65535 for
                                        // none, and [1] is its price in thousands.
                                        // ownedUpgrades[car] has bit part * 4 + k set when that
                                        // upgrade is owned; part 2, upgrade 1 is bit 9.
                                        setClip(0, 0, 240, 320);
                                        if (stateTimer != 10 && !fullRedraw && !upgradeDirty) {
                                            drawRegion(imageBank[1][0], 0, 106, 240, 60, 0, 0, 136, 20);
                                        } else {
                                            drawBanner(120, 30);
                                        }
                                        if (stateTimer == 10 || fullRedraw || upgradeDirty) {
                                            graphics.setColor(0);
                                            fillRect(0, 0, 240, 30);
                                            fillRect(0, 270, 240, 50);
                                            drawSeparator(0, 296);
                                            // The entry below the top of the stack is 14 when this
                                            // screen was reached from the car menu; only then can
                                            // 0x200000 start the race.
                                            if (stateStack[stateDepth - 1] == 14) {
                                                drawLabels(84, 90);
                                            } else {
                                                drawLabels(84, -1);
                                            }
                                            drawSeparator(0, 33);
                                            drawSeparator(0, 66);
                                            drawSeparator(0, 88);
                                            drawSeparator(0, 114);
                                            drawSeparator(0, 131);
                                            drawSeparator(0, 205);
                                            drawSeparator(0, 283);
                                            graphics.setColor(2894892);
                                            fillRect(0, 34, 240, 32);
                                            drawCarSprite(carFlags[0], 78, 44);
                                            spriteRenderer.sprite = spriteSets[5 + carFlags[0]];
                                            spriteRenderer.setFrame(1);
                                            spriteRenderer.draw(0, 11);
                                            spriteRenderer.sprite = spriteSets[3];
                                            for (int part = 0; part < 8; part++) {
                                                if (part == menuIndex) {
                                                    spriteRenderer.palette = 0;
                                                } else if (carTable[carFlags[0]][part * 4 + 1 + 0][0] != 65535) {
                                                    spriteRenderer.palette = 1;
                                                } else {
                                                    spriteRenderer.palette = 2;
                                                }
                                                spriteRenderer.setFrame(4 + part);
                                                spriteRenderer.draw(11 + part * 30, 101);
                                            }
                                            drawImage(images[menuIndex], 47, 121, 6);
                                            spriteRenderer.palette = 0;
                                            spriteRenderer.setFrame(0);
                                            spriteRenderer.draw(47 - fontMetrics[0][2], 122);
                                            spriteRenderer.setFrame(1);
                                            spriteRenderer.draw(47 + images[menuIndex].getWidth() + fontMetrics[0][2], 122);
                                            // A null images[9] marks the upgrade rows as stale.
                                            // They are rebuilt from the first slot up to the first
                                            // 65535 entry: owned rows show their name and the
                                            // others their price.
                                            if (images[9] == null && carTable[carFlags[0]][menuIndex * 4 + 1 + 0][0] != 65535) {
                                                textRenderer.sprite = spriteSets[1];
                                                textRenderer.palette = 0;
                                                int textId;
                                                for (int slot = 9; slot < 13
                                                        && (textId = carTable[carFlags[0]][menuIndex * 4 + 1 + slot - 9][0]) != 65535; slot++) {
                                                    int car = carFlags[0];
                                                    if ((ownedUpgrades[car] & 1 << menuIndex * 4 + (slot - 9)) != 0) {
                                                        images[slot] = renderText(textLines[textId], 1, 20);
                                                    } else {
                                                        // A stored 15 shows as 15000 $.
                                                        int price = carTable[carFlags[0]][menuIndex * 4 + 1 + slot - 9][1] * 1000;
                                                        String label = new String(textLines[94]) + " " + price + " $";
                                                        images[slot] = renderString(label, 1, 20);
                                                    }
                                                }
                                                for (int row = 1; row <= 4; row++) {
                                                    refreshUpgradeRow(row);
                                                }
                                            }
                                        }
                                        drawMarkedImage(images[8], 40, 11, 6, 0);
                                        if (stateTimer < 1) {
                                            graphics.setColor(16095010);
                                            fillRect(46, 135 + (fontMetrics[1][1] - 3) * subIndex, images[9 + subIndex].getWidth() + 2,
                                                    images[9 + subIndex].getHeight() - 4);
                                        }
                                        for (int row = 0; row < 4 && images[9 + row] != null; row++) {
                                            // Once settled, rows still marked in newUpgradesMask
                                            // blink with tickCounter bit 3.
                                            if (stateTimer >= 0 || (tickCounter & 8) == 0 || (newUpgradesMask[carFlags[0]] & 1 << menuIndex * 4 + row) == 0) {
                                                drawMarkedImage(images[9 + row], 47 + computeScrollOffset(row), 131 + (fontMetrics[1][1] - 3) * row, 20, row + 1);
                                            }
                                        }
                                        if (stateTimer == 10 || fullRedraw || upgradeDirty) {
                                            // A null lineBuffer[0] means the stats are stale and
                                            // must be rebuilt.
                                            if (lineBuffer[0] == null) {
                                                buildCarStats(carFlags[0]);
                                                textRenderer.sprite = spriteSets[1];
                                                textRenderer.palette = 0;
                                                for (int slot = 17; slot < 21; slot++) {
                                                    images[slot] = renderString(lineBuffer[0 + slot - 17], 1, 20);
                                                }
                                            }
                                            for (int row = 0; row < 4; row++) {
                                                drawImage(images[13 + row], 123, 207 + (fontMetrics[1][1] - 3) * row, 24);
                                                drawImage(images[17 + row], 123 + fontMetrics[0][2], 207 + (fontMetrics[1][1] - 3) * row, 20);
                                            }
                                            drawImage(images[21], 240, 284, 24);
                                        }
                                        upgradeDirty = false;
                                        // No input is taken until stateTimer has run down to -1.
                                        if (stateTimer >= 0) {
                                            break frame;
                                        }
                                        if ((~previousKeys & currentKeys & 0x804) == 0 && (~previousKeys & currentKeys & 0x2008) == 0
                                                && (~previousKeys & currentKeys & 0x1010) == 0) {
                                            if ((~previousKeys & currentKeys & 0x201) == 0 && (~previousKeys & currentKeys & 0x8002) == 0) {
                                                if ((~previousKeys & currentKeys & 0x200000) != 0) {
                                                    if (stateStack[stateDepth - 1] == 14) {
                                                        phaseTimer = 42;
                                                        storeSelection();
                                                        pushState();
                                                        playSound(4, 1);
                                                    }
                                                    break frame;
                                                }
                                                if ((~previousKeys & currentKeys & 0x500000) != 0) {
                                                    storeSelection();
                                                    popState();
                                                    playSound(4, 1);
                                                }
                                                break frame;
                                            }
                                            int car = carFlags[0];
                                            // step to the previous or next owned upgrade of this part
                                            pickUpgrade: {
                                                // Moving left from 0, or onto an entry that is not
                                                // owned, wraps to the highest owned upgrade,
                                                // searching down from 3. That search needs at least
                                                // one owned entry in this part. break pickUpgrade
                                                // skips the plain decrement below.
                                                if ((~previousKeys & currentKeys & 0x201) != 0) {
                                                    if (subIndex <= 0 || (ownedUpgrades[car] & 1 << menuIndex * 4 + subIndex - 1) == 0) {
                                                        subIndex = 3;
                                                        while (true) {
                                                            if (carTable[carFlags[0]][menuIndex * 4 + 1 + subIndex][0] != 65535
                                                                    && (ownedUpgrades[car] & 1 << menuIndex * 4 + subIndex) != 0) {
                                                                break pickUpgrade;
                                                            }
                                                            subIndex--;
                                                        }
                                                    }
                                                    subIndex--;
                                                } else {
                                                    if ((~previousKeys & currentKeys & 0x8002) == 0) {
                                                        break frame;
                                                    }
                                                    // Moving right takes the next entry only when it
                                                    // exists and is owned; otherwise the cursor wraps to
                                                    // 0.
                                                    if (subIndex < 3 && carTable[carFlags[0]][menuIndex * 4 + 1 + subIndex + 1][0] != 65535
                                                            && (ownedUpgrades[car] & 1 << menuIndex * 4 + subIndex + 1) != 0) {
                                                        subIndex++;
                                                    } else {
                                                        subIndex = 0;
                                                    }
                                                }
                                            }
                                            // carFlags[4 + part] keeps the choice, so part 0
                                            // shares carFlags[4] with the colour picked on the car
                                            // screen. Choosing an entry also clears its new mark.
                                            carFlags[4 + menuIndex] = subIndex;
                                            newUpgradesMask[car] &= ~(1 << menuIndex * 4 + subIndex);
                                            // Part 0 loads colour subIndex from group 0. Parts 2
                                            // and 3 load entry subIndex - 1 from groups 3 and 2,
                                            // and load nothing for entry 0.
                                            if (menuIndex == 0) {
                                                loadImages(carSpriteGroups[car][0], subIndex, 1);
                                            } else if (menuIndex == 2 && subIndex != 0) {
                                                loadImages(carSpriteGroups[car][3], subIndex - 1, 1);
                                            } else if (menuIndex == 3 && subIndex != 0) {
                                                loadImages(carSpriteGroups[car][2], subIndex - 1, 1);
                                            }
                                            upgradeDirty = true;
                                            for (int line = 0; line < lineBuffer.length; line++) {
                                                lineBuffer[line] = null;
                                            }
                                            System.gc();
                                            break frame;
                                        }
                                        // The part cursor wraps over 0..7 and skips parts whose
                                        // first slot is 65535. At least one part must have an
                                        // upgrade or this loop never ends.
                                        if ((~previousKeys & currentKeys & 0x804) != 0) {
                                            menuIndex = menuIndex == 0 ? 7 : menuIndex - 1;
                                            while (carTable[carFlags[0]][menuIndex * 4 + 1 + 0][0] == 65535) {
                                                menuIndex = menuIndex == 0 ? 7 : menuIndex - 1;
                                            }
                                        } else {
                                            menuIndex = menuIndex == 7 ? 0 : menuIndex + 1;
                                            while (carTable[carFlags[0]][menuIndex * 4 + 1 + 0][0] == 65535) {
                                                menuIndex = menuIndex == 7 ? 0 : menuIndex + 1;
                                            }
                                        }
                                        // Switching parts restores that part's choice, starts an
                                        // 11-frame slide and drops the upgrade rows and stats so
                                        // they are rebuilt.
                                        subIndex = carFlags[4 + menuIndex];
                                        stateTimer = 11;
                                        for (int line = 0; line < lineBuffer.length; line++) {
                                            lineBuffer[line] = null;
                                        }
                                        for (int slot = 9; slot < 13; slot++) {
                                            images[slot] = null;
                                        }
                                        System.gc();
                                        break frame;
                                    }
                                    // Car menu for phases 14 and 15.
                                    setClip(0, 0, 240, 320);
                                    drawBanner(120, 42);
                                    graphics.setColor(0);
                                    fillRect(0, 0, 240, 70);
                                    fillRect(0, 282, 240, 38);
                                    drawSeparator(0, 296);
                                    drawLabels(84, 88);
                                    drawSeparator(0, 15);
                                    drawSeparator(0, 42);
                                    drawSeparator(0, 62);
                                    drawSeparator(0, 94);
                                    drawSeparator(0, 180);
                                    drawSeparator(0, 283);
                                    graphics.setColor(2894892);
                                    fillRect(0, 64, 240, 29);
                                    drawCarSprite(carFlags[0], 78, 58);
                                    spriteRenderer.sprite = spriteSets[5 + carFlags[0]];
                                    spriteRenderer.setFrame(1);
                                    spriteRenderer.draw(0, 27);
                                    drawMarkedImage(images[4], 40, 27, 6, 0);
                                    drawSelectionBar(menuLeft - 11 - 1, 200, fontMetrics[0][1] + 2, true);
                                    for (int row = 0; row < 2; row++) {
                                        int slot = row == menuIndex ? row + 2 : row;
                                        drawImage(images[slot], menuLeft, 200 + (fontMetrics[0][1] + 2) * row, 6);
                                    }
                                    if (lineBuffer[0] == null) {
                                        buildCarStats(carFlags[0]);
                                        textRenderer.sprite = spriteSets[1];
                                        textRenderer.palette = 0;
                                        for (int slot = 8; slot < 11; slot++) {
                                            images[slot] = renderString(lineBuffer[0 + slot - 8], 1, 20);
                                        }
                                    }
                                    for (int row = 0; row < 3; row++) {
                                        drawImage(images[5 + row], 151, 126 + fontMetrics[1][1] * row, 10);
                                        drawImage(images[8 + row], 151 + fontMetrics[0][2], 126 + fontMetrics[1][1] * row, 6);
                                    }
                                    drawImage(images[11], 240, 284, 24);
                                    int result;
                                    // Item 0 opens the upgrade screen (16) and item 1 the level
                                    // loader (42).
                                    if ((result = handleMenuInput(2, 7)) > 0) {
                                        switch (menuIndex) {
                                            case 0:
                                                phaseTimer = 16;
                                                break;
                                            case 1:
                                                phaseTimer = 42;
                                                break;
                                            default:
                                                break;
                                        }
                                        pushState();
                                        break frame;
                                    }
                                    if (result < 0) {
                                        popState();
                                    }
                                    break frame;
                                }
                                // Car carousel over cars 0 to 5. Locked cars show their price and
                                // no colour swatches, and they cannot be confirmed.
                                setClip(0, 0, 240, 320);
                                drawBanner(120, 42);
                                graphics.setColor(0);
                                fillRect(0, 0, 240, 70);
                                fillRect(0, 282, 240, 38);
                                drawSeparator(0, 296);
                                if (menuIndex < unlockedCars) {
                                    drawLabels(84, 88);
                                } else {
                                    drawLabels(84, -1);
                                }
                                drawSeparator(0, 15);
                                drawSeparator(0, 42);
                                drawSeparator(0, 62);
                                drawSeparator(0, 94);
                                drawSeparator(0, 180);
                                drawSeparator(0, 283);
                                graphics.setColor(2894892);
                                fillRect(0, 64, 240, 29);
                                if (menuIndex < unlockedCars) {
                                    // carTable[car][0][6] is the number of colours and
                                    // carTable[car][33] holds their RGB values. The chosen colour
                                    // is outlined in 16777215.
                                    for (int color = 0; color < carTable[menuIndex][0][6]; color++) {
                                        graphics.setColor(carTable[menuIndex][33][color]);
                                        fillRect(187, 64 + 8 * color, 26, 6);
                                        if (color == subIndex) {
                                            graphics.setColor(16777215);
                                        } else {
                                            graphics.setColor(0);
                                        }
                                        graphics.drawRect(187, 64 + 8 * color, 25, 5);
                                    }
                                }
                                drawMarkedImage(images[menuIndex], 40, 27, 6, 0);
                                drawCarSprite(menuIndex, 58, 74);
                                if (menuIndex < unlockedCars) {
                                    spriteRenderer.sprite = spriteSets[5 + menuIndex];
                                    spriteRenderer.setFrame(1);
                                    spriteRenderer.draw(0, 27);
                                }
                                spriteRenderer.sprite = spriteSets[3];
                                int previousCar = menuIndex == 0 ? 5 : menuIndex - 1;
                                // Neighbour arrows for cars in newCarsMask blink with tickCounter
                                // bit 3; locked neighbours use palette 2.
                                if ((newCarsMask & 1 << previousCar) != 0 && (tickCounter & 8) != 0 || (newCarsMask & 1 << previousCar) == 0) {
                                    spriteRenderer.palette = (byte) (previousCar < unlockedCars ? 0 : 2);
                                    spriteRenderer.setFrame(0);
                                    spriteRenderer.draw(10, 78);
                                }
                                int nextCar = menuIndex == 5 ? 0 : menuIndex + 1;
                                if ((newCarsMask & 1 << nextCar) != 0 && (tickCounter & 8) != 0 || (newCarsMask & 1 << nextCar) == 0) {
                                    spriteRenderer.palette = (byte) (nextCar < unlockedCars ? 0 : 2);
                                    spriteRenderer.setFrame(1);
                                    spriteRenderer.draw(150, 78);
                                }
                                spriteRenderer.palette = 0;
                                if (lineBuffer[0] == null) {
                                    buildCarStats(menuIndex);
                                    textRenderer.sprite = spriteSets[1];
                                    textRenderer.palette = 0;
                                    for (int slot = 9; slot < 12; slot++) {
                                        images[slot] = renderString(lineBuffer[0 + slot - 9], 1, 20);
                                    }
                                }
                                for (int row = 0; row < 3; row++) {
                                    drawImage(images[6 + row], 151, 126 + fontMetrics[1][1] * row, 10);
                                    drawImage(images[9 + row], 151 + fontMetrics[0][2], 126 + fontMetrics[1][1] * row, 6);
                                }
                                drawImage(images[12], 240, 284, 24);
                                if ((~previousKeys & currentKeys & 0x804) == 0 && (~previousKeys & currentKeys & 0x2008) == 0) {
                                    if ((~previousKeys & currentKeys & 0x201) != 0) {
                                        if (menuIndex >= unlockedCars) {
                                            break frame;
                                        }
                                        // The colour wraps over 0 to count - 1, and carFlags[4]
                                        // follows it.
                                        subIndex = subIndex == 0 ? carTable[menuIndex][0][6] - 1 : subIndex - 1;
                                        carFlags[4] = subIndex;
                                        loadImages(carSpriteGroups[menuIndex][0], subIndex, 1);
                                        break frame;
                                    }
                                    if ((~previousKeys & currentKeys & 0x8002) != 0) {
                                        if (menuIndex >= unlockedCars) {
                                            break frame;
                                        }
                                        subIndex = subIndex == carTable[menuIndex][0][6] - 1 ? 0 : subIndex + 1;
                                        carFlags[4] = subIndex;
                                        loadImages(carSpriteGroups[menuIndex][0], subIndex, 1);
                                        break frame;
                                    }
                                    if ((~previousKeys & currentKeys & 0x1010) == 0 && (~previousKeys & currentKeys & 0x200000) == 0) {
                                        if ((~previousKeys & currentKeys & 0x500000) != 0) {
                                            // Browsing writes every visited car into carFlags[0],
                                            // so a locked car left there is reset to car 0 on the
                                            // way out.
                                            if (carFlags[0] >= unlockedCars) {
                                                carFlags[0] = 0;
                                            }
                                            for (int group = 0; group < carSpriteGroups[menuIndex].length; group++) {
                                                releaseImages(carSpriteGroups[menuIndex][group]);
                                            }
                                            System.gc();
                                            popState();
                                            stopMusic();
                                            musicPending = true;
                                        }
                                        break frame;
                                    }
                                    if (menuIndex >= unlockedCars) {
                                        break frame;
                                    }
                                    // When the main menu (8) is below on the stack, the car screen
                                    // leads to upgrades; otherwise it leads to the car menu.
                                    if (stateStack[stateDepth - 1] == 8) {
                                        phaseTimer = 16;
                                    } else {
                                        phaseTimer = 14;
                                    }
                                    newCarsMask &= ~(1 << menuIndex);
                                    storeSelection();
                                    pushState();
                                    playSound(4, 1);
                                    break frame;
                                }
                                // The current car's choice is saved only if the car is unlocked,
                                // and its sprite groups are released before moving.
                                if (menuIndex < unlockedCars) {
                                    carFlags[0] = menuIndex;
                                    carFlags[4] = subIndex;
                                    storeSelection();
                                }
                                if ((newCarsMask & 1 << menuIndex) != 0) {
                                    newCarsMask &= ~(1 << menuIndex);
                                }
                                for (int group = 0; group < carSpriteGroups[menuIndex].length; group++) {
                                    releaseImages(carSpriteGroups[menuIndex][group]);
                                }
                                if ((~previousKeys & currentKeys & 0x804) != 0) {
                                    menuIndex = menuIndex == 0 ? 5 : menuIndex - 1;
                                } else {
                                    menuIndex = menuIndex == 5 ? 0 : menuIndex + 1;
                                }
                                // carFlags[0] follows the cursor, even onto locked cars.
                                carFlags[0] = menuIndex;
                                loadSelection();
                                subIndex = carFlags[4];
                                loadCarSprites();
                                refreshUpgradeRow(0);
                                for (int line = 0; line < lineBuffer.length; line++) {
                                    lineBuffer[line] = null;
                                }
                                System.gc();
                                break frame;
                            }
                            // Mode screen. The description shows only once the slide has settled,
                            // and locked modes sit 16 px left for the "^ " prefix.
                            setClip(0, 0, 240, 320);
                            graphics.setColor(0);
                            fillRect(0, 0, 240, 30);
                            fillRect(0, 270, 240, 50);
                            drawBanner(120, 30);
                            drawSeparator(0, 214);
                            fillRect(0, 215, 240, 80);
                            drawSeparator(0, 296);
                            drawLabels(84, 88);
                            drawImage(images[12], 120, 80, 17);
                            if (stateTimer < 1) {
                                drawSelectionBar(32, 120, fontMetrics[0][1] + 2, true);
                                drawImage(images[8 + menuIndex], 120, 255, 3);
                            }
                            if ((newModesMask & 1 << menuIndex) != 0) {
                                newModesMask &= ~(1 << menuIndex);
                            }
                            for (int mode = 0; mode < 4; mode++) {
                                int slot = mode == menuIndex ? mode + 4 : mode;
                                if ((newModesMask & 1 << mode) != 0 && (tickCounter & 8) != 0) {
                                    spriteRenderer.sprite = spriteSets[3];
                                    spriteRenderer.setFrame(14);
                                    spriteRenderer.draw(28, 120 + (fontMetrics[0][1] + 2) * mode);
                                }
                                drawImage(images[slot], 43 + computeScrollOffset(mode) - (mode < unlockedModes ? 0 : 16), 120 + (fontMetrics[0][1] + 2) * mode, 6);
                            }
                            int result;
                            // The cursor is limited to unlocked modes. Modes 0 and 2 go to track
                            // select. Mode 1 picks a random track and asks for a stake. Mode 3
                            // picks a random track and loads at once.
                            if ((result = handleMenuInput(unlockedModes, 7)) > 0) {
                                switch (menuIndex) {
                                    case 0:
                                        phaseTimer = 18;
                                        carFlags[2] = 0;
                                        break;
                                    case 1:
                                        phaseTimer = 20;
                                        carFlags[2] = 1;
                                        carFlags[1] = randomInt(0, unlockedTracks);
                                        break;
                                    case 2:
                                        phaseTimer = 18;
                                        carFlags[2] = 2;
                                        break;
                                    case 3:
                                        phaseTimer = 42;
                                        carFlags[2] = 3;
                                        carFlags[1] = randomInt(0, unlockedTracks);
                                        break;
                                    default:
                                        break;
                                }
                                pushState();
                                break frame;
                            }
                            if (result < 0) {
                                popState();
                            }
                            break frame;
                        }
                        setClip(0, 0, 240, 320);
                        graphics.setColor(0);
                        fillRect(0, 0, 240, 30);
                        fillRect(0, 270, 240, 50);
                        drawBanner(120, 30);
                        drawSeparator(0, 296);
                        drawLabels(-1, 88);
                        int top = MenuScreen.comboStep ? 90 : 105;
                        if (stateTimer < 1) {
                            drawSelectionBar(32, top, fontMetrics[0][1] + 2, true);
                        }
                        for (int item = 0; item < mainMenuCount; item++) {
                            int slot = item == menuIndex ? item + mainMenuCount : item;
                            drawImage(images[slot], 43 + computeScrollOffset(item), top + (fontMetrics[0][1] + 2) * item, 6);
                        }
                        if (MenuScreen.comboStep && recordStore == null && blinkClock % 1000L > 500L) {
                            drawImage(imageBank[76][0], 238, 161, 10);
                        }
                        int result;
                        if ((result = handleMenuInput(mainMenuCount, 5)) > 0) {
                            // Maps the cursor back to the actions of the eight-item menu. Without
                            // comboStep, index 3 and up count one higher, so index 3 opens case 4.
                            switch (menuIndex + (MenuScreen.comboStep ? 0 : menuIndex >= 3 ? 1 : 0)) {
                                case 0:
                                    phaseTimer = 41;
                                    break;
                                case 1:
                                    phaseTimer = 10;
                                    break;
                                case 2:
                                    phaseTimer = 12;
                                    break;
                                case 3:
                                    setStoreMode(true);
                                    phaseTimer = 49;
                                    MenuScreen.open(new String(textLines[0]), 0);
                                    break;
                                case 4:
                                    phaseTimer = 22;
                                    break;
                                case 5:
                                    phaseTimer = 34;
                                    break;
                                case 6:
                                    phaseTimer = 38;
                                    break;
                                case 7:
                                    phaseTimer = 40;
                                    break;
                                default:
                                    break;
                            }
                            pushState();
                            break frame;
                        }
                        // hidden key sequence on the main menu
                        if (result == 0) {
                            // This needs new presses of 0x4000, 0x400, 0x10000 and 0x100 in that
                            // order. Pressing another of these keys out of turn starts over, and
                            // other keys are ignored. A fifth 0x100 sets 10000000 points, unlocks
                            // everything and marks every upgrade owned. A fifth 0x400 adds 10000
                            // points instead. Both save at once.
                            switch (cheatStep) {
                                case 0:
                                    if ((~previousKeys & currentKeys & 0x4000) != 0) {
                                        cheatStep++;
                                        break;
                                    }
                                    if ((~previousKeys & currentKeys & 0x400) == 0 && (~previousKeys & currentKeys & 0x10000) == 0 && (~previousKeys & currentKeys & 0x100) == 0) {
                                        break;
                                    }
                                    cheatStep = 0;
                                    break;
                                case 1:
                                    if ((~previousKeys & currentKeys & 0x400) != 0) {
                                        cheatStep++;
                                        break;
                                    }
                                    if ((~previousKeys & currentKeys & 0x4000) == 0 && (~previousKeys & currentKeys & 0x10000) == 0 && (~previousKeys & currentKeys & 0x100) == 0) {
                                        break;
                                    }
                                    cheatStep = 0;
                                    break;
                                case 2:
                                    if ((~previousKeys & currentKeys & 0x10000) != 0) {
                                        cheatStep++;
                                        break;
                                    }
                                    if ((~previousKeys & currentKeys & 0x400) == 0 && (~previousKeys & currentKeys & 0x4000) == 0 && (~previousKeys & currentKeys & 0x100) == 0) {
                                        break;
                                    }
                                    cheatStep = 0;
                                    break;
                                case 3:
                                    if ((~previousKeys & currentKeys & 0x100) != 0) {
                                        cheatStep++;
                                        break;
                                    }
                                    if ((~previousKeys & currentKeys & 0x400) == 0 && (~previousKeys & currentKeys & 0x10000) == 0 && (~previousKeys & currentKeys & 0x4000) == 0) {
                                        break;
                                    }
                                    cheatStep = 0;
                                    break;
                                case 4:
                                    if ((~previousKeys & currentKeys & 0x100) != 0) {
                                        playSound(4, 1);
                                        cheatsUsed = true;
                                        cheatStep = 0;
                                        overallPoints = 10000000;
                                        unlockedCars = 6;
                                        unlockedTracks = 6;
                                        unlockedModes = 4;
                                        for (int car = 0; car < 6; car++) {
                                            // -1 has every bit set, so every upgrade of every part
                                            // counts as owned.
                                            ownedUpgrades[car] = -1;
                                        }
                                        saveProgress();
                                        break;
                                    }
                                    if ((~previousKeys & currentKeys & 0x400) != 0) {
                                        playSound(4, 1);
                                        cheatStep = 0;
                                        overallPoints += 10000;
                                        saveProgress();
                                        break;
                                    }
                                    if ((~previousKeys & currentKeys & 0x4000) == 0 && (~previousKeys & currentKeys & 0x10000) == 0) {
                                        break;
                                    }
                                    cheatStep = 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break frame;
                    }
                    // Title screen. Any new key press opens the main menu, clears all twelve
                    // carFlags and reloads bank 1 in variant 1.
                    setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    fillRect(0, 0, 240, 30);
                    fillRect(0, 270, 240, 50);
                    drawImage(imageBank[1][0], 120, 30, 17);
                    drawSeparator(0, 296);
                    if ((tickCounter & 8) != 0) {
                        drawTextBlock(textLines[92], 1, 120, 299, 17);
                    }
                    // The sound is skipped if track 0 is already playing.
                    if (hasNewKeyPress()) {
                        if (!isTrackPlaying(0)) {
                            playSound(4, 1);
                        }
                        phaseTimer = 8;
                        menuIndex = 0;
                        stateDepth = 0;
                        stateStack[stateDepth] = phaseTimer;
                        for (int slot = 0; slot < 12; slot++) {
                            carFlags[slot] = 0;
                        }
                        releaseImages(1);
                        System.gc();
                        loadImages(1, 1, 1);
                    }
                    break frame;
                }
                // Sound prompt. Item 0 (text 87) sets soundSetting to 1 and item 1 (text 86) sets
                // it to 0; the cursor wraps over the two items.
                setClip(0, 0, 240, 320);
                graphics.setColor(0);
                fillRect(0, 0, 240, 320);
                drawTextBlock(textLines[91], 0, 120, 80, 17);
                drawLabels(-1, 88);
                for (int item = 0; item < 2; item++) {
                    drawTextBlock(textLines[87 - item], 0, 110, 160 + fontMetrics[0][1] * item, 20);
                    if (item == menuIndex) {
                        drawTextBlock(textLines[1], 0, 105, 160 + fontMetrics[0][1] * item, 24);
                    }
                }
                if ((~previousKeys & currentKeys & 0x201) != 0) {
                    menuIndex = menuIndex == 0 ? 1 : menuIndex - 1;
                    break frame;
                }
                if ((~previousKeys & currentKeys & 0x8002) != 0) {
                    menuIndex = menuIndex == 1 ? 0 : menuIndex + 1;
                    break frame;
                }
                if ((~previousKeys & currentKeys & 0x1010) == 0 && (~previousKeys & currentKeys & 0x200000) == 0) {
                    break frame;
                }
                if (menuIndex == 0) {
                    soundSetting = 1;
                } else {
                    soundSetting = 0;
                }
                textRenderer.sprite = spriteSets[1];
                textRenderer.palette = 0;
                phaseTimer = 6;
                menuIndex = 0;
                break frame;
            }
            // A full redraw restarts the current load from step 0. Phase 3 passes false to
            // prepareLoading and loadMenuStep; phases 1 and 2 pass true.
            if (fullRedraw) {
                setClip(0, 0, 240, 320);
                graphics.setColor(0);
                fillRect(0, 0, 240, 320);
                releaseTextures();
                loadStep = 0;
                if (phaseTimer == 3) {
                    prepareLoading(false);
                } else {
                    prepareLoading(true);
                }
            }
            // Startup draws the splash under the progress bar, loading bank 0 from the pack when
            // it is missing.
            if (phaseTimer == 1 && loadStep == 0) {
                if (imageBank[0][0] == null) {
                    loadPackImages("/SPRITE.pak", 0, 0, 1);
                }
                setClip(0, 0, 240, 320);
                graphics.setColor(0);
                fillRect(0, 0, 240, 320);
                drawImage(imageBank[0][0], 120, 160, 3);
            }
            if (phaseTimer == 3) {
                loadMenuStep(loadStep++, false);
            } else {
                loadMenuStep(loadStep++, true);
            }
            drawProgressBar(120, 308, loadStep, 19);
            // After all 19 steps: startup shows the splash for 3000 ms. Phase 3 returns to the
            // main menu on the help item (index 5, or 4 without comboStep). Phase 2 goes to the
            // results for the mode when the level was passed, otherwise to the mode menu, or to
            // the main menu after a quick race.
            if (loadStep == 19) {
                int startItem = 0;
                if (phaseTimer == 1) {
                    phaseTimer = 4;
                    menuIndex = 0;
                    splashEndTime = System.currentTimeMillis() + 3000L;
                } else if (phaseTimer == 3) {
                    phaseTimer = 8;
                    startItem = MenuScreen.comboStep ? 5 : 4;
                } else if (phaseTimer == 2) {
                    textRenderer.sprite = spriteSets[1];
                    textRenderer.palette = 0;
                    if (levelPassed) {
                        if (carFlags[2] == 0) {
                            phaseTimer = 24;
                        } else if (carFlags[2] == 1) {
                            phaseTimer = 26;
                        } else if (carFlags[2] == 2) {
                            phaseTimer = 28;
                        } else if (carFlags[2] == 3) {
                            phaseTimer = 30;
                        }
                        stateTimer = 1;
                    } else if (!quickRace) {
                        phaseTimer = 8;
                        pushState();
                        stateDepth = 0;
                        stateStack[stateDepth] = phaseTimer;
                        stateParams[stateDepth] = 0;
                        phaseTimer = 10;
                        pushState();
                        for (int slot = 0; slot < 12; slot++) {
                            carFlags[slot] = 0;
                        }
                        loadImages(1, 1, 1);
                    } else {
                        phaseTimer = 8;
                    }
                    clearKeys();
                    levelPassed = false;
                }
                System.gc();
                // Entering the main menu always resets the stack to just that menu and clears
                // carFlags.
                if (phaseTimer == 8) {
                    menuIndex = startItem;
                    stateDepth = 0;
                    stateStack[stateDepth] = phaseTimer;
                    for (int slot = 0; slot < 12; slot++) {
                        carFlags[slot] = 0;
                    }
                    loadImages(1, 1, 1);
                }
            }
        }
        // fullRedraw lasts a single frame, except in phases 45, 46 and 48, where the race code
        // clears it itself.
        if (phaseTimer != 45 && phaseTimer != 48 && phaseTimer != 46) {
            fullRedraw = false;
        }
    }
}
