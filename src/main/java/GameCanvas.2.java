import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas whose state is all static. loadStage builds a stage one phase per call, and
 * releaseResources drops that state again.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static Graphics graphics;
    public static InputStream inputStream;

    public static int tickCounter;
    public static long startTime;

    public static int loopCounter;

    public static boolean firstLaunch;
    public static long lastFrameTime;
    public static boolean finished;
    public static int mode;
    public static int drawTick, gameState;

    /**
     * Read by loadStage: [0] is the car id passed to loadCarData, and [2] selects the setup, with
     * 1 and 3 handled specially. [4] is the car variant, and [5] to [7] are decor choices where 0
     * means none.
     */
    public static int[] carFlags;
    public static int[] menuValues;

    public static boolean carLoaded;
    public static boolean bonusReady;
    public static boolean running;

    public static int bonusLevel, maxPoints;
    public static int gaugeTarget;
    public static int lapCount, score;
    public static int comboAccum, fuel, comboLevel;
    public static int animFrame, brakeTimer;
    public static int energy, ammo;
    public static int alertCode, alertTicks;
    public static int gaugeLevel;

    public static byte cachedDifficulty;
    public static long bonusAccum;

    public static int bonusTimer;
    public static boolean flashActive;

    public static Image bufferImage;

    public static Sprite[] spriteSheets;

    public static Image[][] tileImages;
    public static byte[][] spriteData;
    public static int[] pixelBuffer;
    public static int[][] frameDelays, carParams, carSpeeds, carOffsets, carWidths;
    public static int[][][] frameData;

    public static Renderer font;
    public static Renderer bitmapDrawer;

    public static Renderer bulletActorA, bulletActorB;
    public static Renderer bonusDrawer;
    public static Renderer alertDrawer;
    public static Renderer cursorRenderer;

    public static byte bestScoreHigh;
    public static byte bestScoreLow;

    public static int scrollOffsetX, scrollOffsetY;
    public static int laneCount;

    public static byte[][] enemyPaths;

    public static int focalLength;
    public static int maxDepth;
    public static int baseSpeed;
    public static int scaledSpeed;

    public static int azimuth, cursorY;
    public static int dayIndex, dayFraction;
    public static int moonOffset;

    public static int coinCount, gemCount;

    public static int endAngle, baseY;
    public static int[] loadParams;
    public static int currentStage;

    public static Image currentSprite;

    public static int dialogState, dialogIndex, dialogMax;

    public static int halfWidth, outroTicks;
    public static Image[][] hudImages;

    public static byte[] laneFlags, hourSteps, angleTable, flags;
    public static byte[][] chunkData;
    public static byte[] decodeBuffer;

    public static short[][][] animationFrames;
    public static int[] frameDurations;

    public static byte[][] levelTiles, levelObjects;

    public static int[] signTypes, signDistances, signSpeeds;

    public static byte[] collisionMap, paletteData, obstacleKinds;
    public static short[] obstacleData, cosTable;

    public static int[] enemyXs, enemyYs, enemySpeeds, enemyHealth, enemyTimers, enemyStates, cellWidths, cellHeights;
    public static short[] enemyAnimIds;
    public static short[][] enemyPaths2;
    public static int[][] enemyWaypoints;

    public static int[] actorX, actorY, actorDirX, actorDirY, actorHp, actorMaxHp, actorStates;
    public static short[] curveOffsets, curveEnds;

    public static int[] itemX, itemY, itemType, itemCount, itemTimers;
    public static int[] engineRpmTable, engineTorqueTable, engineGearTable;

    public static int configIndex, configIndexSeed, bottomSlotIndex, bottomSlotAux, loadIndex;

    public static Unit player;
    public static Unit[] menuLayers;
    public static boolean stageReset;
    public static Unit enemy, boss;
    public static Unit[] enemies;
    public static Unit background;
    public static Unit[] comets;

    public static int pauseCount;
    public static byte cellSize, cellPadding;
    public static int selectedIndex;
    public static int tapCount;

    public static boolean bonusActive;
    public static boolean bonusTaken;

    public static int stageTarget, chances;

    public static boolean[] spriteNeeded;
    public static boolean[] spriteDeferred;
    public static byte[] spriteFrames;
    public static boolean[] sheetUsed;

    public static Renderer[][] sheetRenderers;

    public static byte[] partnerCarTable;

    public static int streak;

    // Runs one step of stage loading; returns false once loading is complete.
    public static final boolean loadStage(int phase) {
        // Yields so other threads get a turn between heavy loading steps.
        Thread.yield();
        switch (phase) {
            case 1:
                enemyPaths = loadTextData(2);
                break;
            case 2:
                // Twenty enemy and actor slots, sixteen item slots, 77 sprite slots and 32 sprite
                // sheets are allocated here. Later phases index within these bounds.
                enemyXs = new int[20]; enemyYs = new int[20]; enemySpeeds = new int[20];
                enemyHealth = new int[20]; enemyTimers = new int[20]; enemyStates = new int[20];
                cellWidths = new int[20]; cellHeights = new int[20]; enemyAnimIds = new short[20];
                enemyPaths2 = new short[20][10]; enemyWaypoints = new int[20][10];
                actorX = new int[20]; actorY = new int[20]; actorDirX = new int[20];
                actorHp = new int[20]; actorDirY = new int[20]; actorMaxHp = new int[20];
                itemX = new int[16]; itemY = new int[16]; itemType = new int[16];
                itemCount = new int[16]; itemTimers = new int[16];
                bufferImage = Image.createImage(110, 95);
                spriteNeeded = new boolean[77]; spriteFrames = new byte[77]; spriteDeferred = new boolean[77]; sheetUsed = new boolean[32]; sheetRenderers = new Renderer[32][];
                // scaledSpeed is baseSpeed in 8-bit fixed point: 1250 << 8 = 320000.
                focalLength = 128; maxDepth = 32768; baseSpeed = 1250; scaledSpeed = baseSpeed << 8;
                halfWidth = 0; outroTicks = 0; carLoaded = false;
                break;
            case 3:
                loadTrackData(carFlags[1]); currentStage = loadParams[0];
                break;
            case 4:
                setFlag(loadParams[0], false, 0);
                break;
            case 5:
                chunkData = new byte[2][];
                // The pak stays open across phases 5 and 6. chunkData must be created here, before
                // phase 6 fills index 1.
                openResource("/ROAD.pak");
                chunkData[0] = decodeImageBytes(loadParams[1]);
                break;
            case 6:
                chunkData[1] = decodeImageBytes(loadParams[2]);
                releaseResource();
                break;
            case 7:
                initHudImages();
                break;
            case 8:
                loadTrackSprites(false);
                break;
            case 9:
                setFlag(55, false, 0); setFlag(56, false, 0);
                break;
            case 10:
                setFlag(67, false, 0); setFlag(68, false, 0); setFlag(68, false, 0);
                addEntry(23, null); addEntry(24, bulletActorA); addEntry(24, bulletActorB); addEntry(24, bonusDrawer);
                break;
            case 11: {
                int[] cellBuf = new int[2];
                player = new Unit(0, 5);
                if (carFlags[2] == 3) {
                    loadCarData(6, player, cellBuf, false);
                } else {
                    loadCarData(carFlags[0], player, cellBuf, true);
                }
                player.velocity = 0; player.position = 0;
                // In setup 3 the player draws from car 6, but its config slots come from a second
                // load of car 0 into the same unit.
                if (carFlags[2] == 3) {
                    int[] tmpBuf = new int[2];
                    loadCarData(0, player, tmpBuf, true);
                    configIndex = tmpBuf[0]; configIndexSeed = tmpBuf[1];
                    setFlag(configIndex, true, -1); addEntry(configIndexSeed, null);
                    setFlag(63, false, 0); addEntry(19, player.renderers[0]);
                } else {
                    configIndex = cellBuf[0]; configIndexSeed = cellBuf[1];
                    setFlag(configIndex, true, -1); addEntry(configIndexSeed, player.renderers[0]);
                }
                addEntry(11, player.renderers[1]); addEntry(12, player.renderers[2]); addEntry(12, player.renderers[4]);
                // Each car owns four consecutive decor slots starting at rid. For example,
                // carFlags[0] = 2 gives slots 18 to 21. carFlags[5] = n picks rid + n - 1,
                // carFlags[7] uses rid+2 and carFlags[6] uses rid+3.
                int rid = 10 + carFlags[0] * 4; int decorId;
                if ((decorId = carFlags[5]) > 0) { setFlag(rid + decorId - 1, true, -1); }
                if ((decorId = carFlags[6]) > 0) { setFlag(rid + 3, true, -1); }
                if ((decorId = carFlags[7]) > 0) { setFlag(rid + 2, true, -1); }
                comets = new Unit[6];
                for (int i = 0; i < 6; i++) {
                    comets[i] = new Unit(4, 0);
                }
                setFlag(65, true, -1); addEntry(21, null);
                menuLayers = new Unit[1];
                for (int i = 0; i < 1; i++) {
                    menuLayers[i] = new Unit(2, 0); menuLayers[i].params = new short[10];
                    menuLayers[i].params[5] = 250; menuLayers[i].params[6] = 350;
                }
                int chosenCar = carFlags[0];
                if (carFlags[2] == 1) {
                    // Setup 1 takes the enemy car from the odd entries of partnerCarTable, so car
                    // 3 reads index 7.
                    chosenCar = partnerCarTable[chosenCar * 2 + 1];
                }
                if (carFlags[2] == 3) {
                    chosenCar = 0;
                }
                enemies = new Unit[2];
                for (int i = 0; i < 2; i++) {
                    enemies[i] = new Unit(1, 1);
                    loadCarData(chosenCar, enemies[i], cellBuf, false);
                }
                if (carFlags[2] == 1 || carFlags[2] == 3) {
                    // This must run before loadCarData for enemy below overwrites cellBuf. At this
                    // point cellBuf holds the cells written for enemies[1], the last loadCarData
                    // in the loop above.
                    bottomSlotIndex = cellBuf[0]; bottomSlotAux = cellBuf[1];
                    setFlag(bottomSlotIndex, true, -1); addEntry(bottomSlotAux, null);
                }
                enemy = new Unit(3, 2); loadCarData(6, enemy, cellBuf, false);
                if (carFlags[2] != 3) {
                    // In setup 3, slot 19 already received player.renderers[0] above, so the
                    // enemy's renderer is not added.
                    setFlag(63, false, 0); addEntry(19, enemy.renderers[0]);
                }
                boss = new Unit(5, 1); setFlag(64, false, 0); addEntry(20, boss.renderers[0]);
                addEntry(11, cursorRenderer);
                background = new Unit(6, 0); background.params = new short[10];
                background.params[5] = 500; background.params[6] = 350;
                setFlag(75, true, -1); addEntry(31, null);
                // loadIndex must be 0 when phase 12 starts its walk over the sprite slots.
                System.gc(); loadIndex = 0;
                break;
            }
            case 12: {
                int index = loadIndex;
                if (spriteNeeded[index]) {
                    loadSpriteData("/SPRITE.pak", index);
                }
                // stay in this phase until every sprite slot has been visited
                if (++loadIndex >= 77) {
                    // 77 is the slot count allocated in phase 2. The resource is released once,
                    // after the last slot, not once per sprite.
                    loadIndex = 0; releaseResource();
                } else { mode--; }
                break;
            }
            case 13: {
                int index = loadIndex;
                // Deferred slots keep their spriteData here, so later phases can still call
                // createSpriteImage on them.
                if (spriteNeeded[index] && !spriteDeferred[index]) {
                    byte frameCount = spriteFrames[index];
                    // A negative frame count skips image creation and leaves spriteData in place.
                    if (frameCount >= 0) {
                        createSpriteImage(index, frameCount, 1);
                        spriteData[index] = null; System.gc();
                    }
                }
                // This is the same 77-slot walk as phase 12, repeated through mode-- until
                // loadIndex wraps to 0.
                if (++loadIndex >= 77) { loadIndex = 0; }
                else { mode--; }
                break;
            }
            case 14:
                for (int i = 0; i < 32; i++) {
                    if (sheetUsed[i]) {
                        spriteSheets[i] = new Sprite(i);
                        for (int j = 0; j < 4; j++) {
                            // sheetRenderers[i] must hold at least four entries whenever
                            // sheetUsed[i] is set. Each bound renderer restarts at frame 0.
                            if (sheetRenderers[i][j] != null) {
                                sheetRenderers[i][j].sprite = spriteSheets[i]; sheetRenderers[i][j].frame = 0;
                            }
                        }
                    }
                }
                releaseResource(); System.gc();
                break;
            case 15: {
                int variant;
                // pick a variant different from the player's one
                for (variant = carFlags[4]; variant == carFlags[4]; variant = randomInt(0, player.variantCount)) {
                }
                int[] configs;
                // Setup 1 with a special enemy adds configs 32 and 33 to the three shared ones.
                if (enemies[0].isSpecial && carFlags[2] == 1) {
                    configs = new int[5]; configs[0] = 7; configs[1] = 6;
                    configs[2] = 30; configs[3] = 32; configs[4] = 33;
                } else {
                    configs = new int[3]; configs[0] = 7; configs[1] = 6; configs[2] = 30;
                }
                // Setups 1 and 3 dress the enemies from the bottom slot at variant 0. Other setups
                // reuse the player's config slot with the variant picked above. The images are
                // released only after both enemies are bound.
                if (carFlags[2] == 1 || carFlags[2] == 3) {
                    createSpriteImage(bottomSlotIndex, 0, 1);
                    loadSprite(1, bottomSlotAux, bottomSlotIndex, configs, 0);
                    for (int i = 0; i < 2; i++) {
                        enemies[i].bindSprites(1);
                    }
                    releaseImages(bottomSlotIndex); System.gc();
                } else {
                    createSpriteImage(configIndex, variant, 1);
                    loadSprite(1, configIndexSeed, configIndex, configs, variant);
                    for (int i = 0; i < 2; i++) {
                        enemies[i].bindSprites(1);
                    }
                    releaseImages(configIndex); System.gc();
                }
                break;
            }
            case 16:
                // Setup 3 keeps the plain variant 0 image, with no decor layers and no key color
                // pass.
                if (carFlags[2] == 3) {
                    createSpriteImage(configIndex, 0, 1);
                } else {
                    // compose the car with its decor layers, then turn the magenta key color transparent
                    createSpriteImage(configIndex, carFlags[4], 1);
                    int w = tileImages[configIndex][0].getWidth();
                    int h = tileImages[configIndex][0].getHeight();
                    Image tmp = Image.createImage(w, h);
                    // drawImage and fillClipRect paint through the static graphics, so it points
                    // at tmp while the car is composed and is restored afterwards.
                    Graphics savedGraphics = graphics;
                    graphics = tmp.getGraphics();
                    graphics.setColor(0x00FF00FF); fillClipRect(0, 0, w, h);
                    drawImage(tileImages[configIndex][0], 0, 0, 20);
                    releaseImages(configIndex); System.gc();
                    int rid = 10 + carFlags[0] * 4; int decorId;
                    // Layers are drawn back to front: slot rid+2, then rid+3, then the carFlags[5]
                    // layer on top. That last layer uses the car variant carFlags[4], while the
                    // other two use their own flag value minus one.
                    if ((decorId = carFlags[7]) > 0) {
                        decorId = rid + 2; createSpriteImage(decorId, carFlags[7] - 1, 1);
                        drawImage(tileImages[decorId][0], 0, 0, 20);
                        releaseImages(decorId); spriteData[decorId] = null; System.gc();
                    }
                    if ((decorId = carFlags[6]) > 0) {
                        decorId = rid + 3; createSpriteImage(decorId, carFlags[6] - 1, 1);
                        drawImage(tileImages[decorId][0], 0, 0, 20);
                        releaseImages(decorId); spriteData[decorId] = null; System.gc();
                    }
                    if ((decorId = carFlags[5]) > 0) {
                        decorId = rid + carFlags[5] - 1;
                        createSpriteImage(decorId, carFlags[4], 1);
                        drawImage(tileImages[decorId][0], 0, 0, 20);
                        releaseImages(decorId); spriteData[decorId] = null; System.gc();
                    }
                    int[] pix = new int[w * h]; tmp.getRGB(pix, 0, w, 0, 0, w, h); System.gc();
                    // The display may show magenta as a nearby color, so the key is compared
                    // against the color the device actually displays. Only the RGB bits are
                    // compared, because getRGB fills in the alpha byte.
                    int magenta = graphics.getDisplayColor(0x00FF00FF);
                    int total = w * h;
                    for (int ii = 0; ii < total; ii++) {
                        // Alpha 0 makes the pixel transparent, because createRGBImage below is
                        // asked to process alpha.
                        if ((pix[ii] & 0x00FFFFFF) == magenta) pix[ii] = 0x00FFFFFF;
                    }
                    tileImages[configIndex][0] = Image.createRGBImage(pix, w, h, true);
                    graphics = savedGraphics; System.gc();
                }
                // This is the last use of the config slot's raw data, which phases 15 and 16 both
                // need, so it is freed only here.
                spriteData[configIndex] = null;
                break;
            case 17:
                loadTrackSprites(true);
                break;
            case 18: {
                createSpriteImage(75, 0, 1);
                int[] bgPalettes = new int[1]; bgPalettes[0] = 0;
                loadSprite(4, 31, 75, bgPalettes, 0);
                background.bindSprites(4); releaseImages(75); spriteData[75] = null; System.gc();
                break;
            }
            case 19: {
                int[] pal1 = new int[2]; pal1[0] = 2; pal1[1] = 19;
                loadSprite(0, 11, 55, pal1, 0);
                createSpriteImage(65, 0, 1);
                int[] pal2 = new int[2]; pal2[0] = 1; pal2[1] = 0;
                loadSprite(2, 21, 65, pal2, 0);
                for (int i = 0; i < 1; i++) {
                    menuLayers[i].bindSprites(2);
                }
                spriteData[65] = null; releaseImages(65); System.gc(); System.gc();
                break;
            }
            case 20:{
                int maxLen = 0; int total = 0; int index = 0;
                for (int i = 0; i < frameData.length; i++) {
                    if (frameData[i] == null) continue;
                    for (int j = 0; j < frameData[i].length; j++) {
                        // The largest width times height over all frames sizes one shared pixel
                        // buffer. Frames of 40 by 30 and 64 by 16 give 1200 ints. If every product
                        // is 0, pixelBuffer keeps its old value.
                        int w = frameDelays[i][j]; int h = carParams[i][j];
                        if (w * h > maxLen) maxLen = w * h;
                    }
                }
                if (maxLen != 0) pixelBuffer = new int[maxLen];
                break;
            }
            case 21:
                currentSprite = tileImages[currentStage][0];
                dialogMax = currentSprite.getHeight(); azimuth = 0; cursorY = 0;
                dayIndex = 0; dayFraction = 360; moonOffset = 0;
                coinCount = dayIndex; gemCount = dayFraction; dialogState = 0;
                dialogIndex = 89; endAngle = 350; baseY = 116;
                cellSize = -1; cellPadding = -1; selectedIndex = -1; score = 0; animFrame = 0;
                brakeTimer = 0; comboAccum = 0; comboLevel = 2; streak = 0; fuel = 0;
                cachedDifficulty = 0; tapCount = 0;
                // The bonus activates only in setup 0, and only when bonusReady is set.
                if (carFlags[2] == 0 && bonusReady) { bonusActive = true; }
                else { bonusActive = false; }
                bonusTaken = false; moonOffset = player.offset;
                bestScoreHigh = 0; bestScoreLow = 0; alertTicks = 18; alertCode = 0;
                scrollOffsetX = 0; scrollOffsetY = 0; laneCount = 0;
                // This needs spriteSheets[23], which exists only if phase 14 built sheet 23.
                alertDrawer.sprite = spriteSheets[23]; alertDrawer.visible = true;
                stageReset = true; pauseCount = 0; Unit.resetAll();
                resetStageState();
                bonusAccum = 0; chances = 3;
                // These are setup-specific overrides of the defaults set above.
                if (carFlags[2] == 1) { stageTarget = 20; chances = 2; }
                else if (carFlags[2] == 3) { fuel = 10000; comboLevel = 8; }
                // These overwrite the zeroes given to brakeTimer and animFrame earlier in this
                // phase.
                energy = 1000; ammo = 1000; brakeTimer = 1000; animFrame = 1000;
                flashActive = false; bonusTimer = 0;
                break;
            case 23:
                try {
                    if (spriteData != null) {
                        for (int i = 0; i < spriteData.length; i++) spriteData[i] = null;
                    }
                } catch (Exception ex) {
                    System.out.println("ex");
                }
                // Phase 23 is the only place that sets finished and the only phase that returns
                // false.
                finished = true;
                return false;
        }
        // Phases without a case, such as 0 and 22, do nothing and still return true.
        return true;
    }

    public static final void releaseResources() {
        // loadParams is nulled here, so it must be assigned again before loadStage reaches phase
        // 3.
        loadParams = null; bufferImage = null; spriteNeeded = null; spriteFrames = null; spriteDeferred = null; sheetUsed = null;
        if (sheetRenderers != null) { for (int i = 0; i < sheetRenderers.length; i++) { sheetRenderers[i] = null; } sheetRenderers = null; }
        enemyXs = null; enemyYs = null; enemySpeeds = null; enemyHealth = null;
        enemyTimers = null; enemyStates = null; cellWidths = null; cellHeights = null; enemyAnimIds = null;
        if (enemyPaths2 != null) { for (int i = 0; i < enemyPaths2.length; i++) { enemyPaths2[i] = null; } enemyPaths2 = null; }
        if (enemyWaypoints != null) { for (int i = 0; i < enemyWaypoints.length; i++) { enemyWaypoints[i] = null; } enemyWaypoints = null; }
        actorX = null; actorY = null; actorDirX = null; actorDirY = null; actorHp = null; actorMaxHp = null;
        itemX = null; itemY = null; itemType = null; itemCount = null; itemTimers = null;
        currentSprite = null;
        hourSteps = null; angleTable = null; flags = null; laneFlags = null; actorStates = null;
        curveOffsets = null; curveEnds = null; signTypes = null; signDistances = null; signSpeeds = null;
        collisionMap = null; paletteData = null;
        if (levelTiles != null) { for (int i = 0; i < levelTiles.length; i++) levelTiles[i] = null; levelTiles = null; }
        if (levelObjects != null) { for (int i = 0; i < levelObjects.length; i++) { levelObjects[i] = null; } levelObjects = null; }
        obstacleKinds = null; obstacleData = null; cosTable = null;
        if (hudImages != null) {
            for (int i = 0; i < hudImages.length; i++) {
                if (hudImages[i] != null) { for (int j = 0; j < hudImages[i].length; j++) hudImages[i][j] = null; }
                hudImages[i] = null;
            }
            hudImages = null;
        }
        frameDurations = null; decodeBuffer = null;
        if (animationFrames != null) {
            for (int i = 0; i < animationFrames.length; i++) {
                if (animationFrames[i] != null) {
                    for (int j = 0; j < animationFrames[i].length; j++) {
                        animationFrames[i][j] = null;
                    }
                    animationFrames[i] = null;
                }
            }
            animationFrames = null;
        }
        engineRpmTable = null; engineTorqueTable = null; engineGearTable = null;
        // The Renderer objects stay in place for reuse. Only their data and sprite references are
        // dropped.
        if (font != null) { font.data = null; font.sprite = null; }
        if (bitmapDrawer != null) { bitmapDrawer.data = null; bitmapDrawer.sprite = null; }
        if (bulletActorA != null) { bulletActorA.data = null; bulletActorA.sprite = null; }
        if (bulletActorB != null) { bulletActorB.data = null; bulletActorB.sprite = null; }
        if (bonusDrawer != null) { bonusDrawer.data = null; bonusDrawer.sprite = null; }
        if (alertDrawer != null) { alertDrawer.data = null; alertDrawer.sprite = null; }
        if (cursorRenderer != null) { cursorRenderer.data = null; cursorRenderer.sprite = null; }
        pixelBuffer = null;
        if (player != null) { player.release(); player = null; }
        if (background != null) { background.release(); background = null; }
        if (boss != null) { boss.release(); boss = null; }
        if (enemy != null) { enemy.release(); enemy = null; }
        if (menuLayers != null) {
            for (int i = 0; i < menuLayers.length; i++) {
                if (menuLayers[i] != null) { menuLayers[i].release(); menuLayers[i] = null; }
            }
            menuLayers = null;
        }
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null) { enemies[i].release(); enemies[i] = null; }
            }
            enemies = null;
        }
        if (comets != null) {
            for (int i = 0; i < comets.length; i++) {
                if (comets[i] != null) { comets[i].release(); comets[i] = null; }
            }
            comets = null;
        }
        // The shared Unit table is cleared only after every unit has been released.
        if (Unit.sharedTable != null) { for (int i = 0; i < Unit.sharedTable.length; i++) Unit.sharedTable[i] = null; Unit.sharedTable = null; }
        if (frameData != null) {
            for (int i = 0; i < frameData.length; i++) {
                if (frameData[i] != null) {
                    for (int j = 0; j < frameData[i].length; j++) frameData[i][j] = null;
                    frameData[i] = null;
                }
            }
            frameData = null;
        }
        if (frameDelays != null) { for (int i = 0; i < frameDelays.length; i++) frameDelays[i] = null; frameDelays = null; }
        if (carParams != null) { for (int i = 0; i < carParams.length; i++) carParams[i] = null; carParams = null; }
        if (carSpeeds != null) { for (int i = 0; i < carSpeeds.length; i++) carSpeeds[i] = null; carSpeeds = null; }
        if (carOffsets != null) { for (int i = 0; i < carOffsets.length; i++) carOffsets[i] = null; carOffsets = null; }
        if (carWidths != null) { for (int i = 0; i < carWidths.length; i++) carWidths[i] = null; carWidths = null; }
        // sheet 0 and image set 26 are kept loaded
        if (spriteSheets != null) {
            for (int i = 0; i < spriteSheets.length; i++) {
                if (spriteSheets[i] != null && i != 0) { spriteSheets[i].release(); spriteSheets[i] = null; }
            }
        }
        if (tileImages != null) {
            for (int i = 0; i < tileImages.length; i++) {
                if (tileImages[i] != null && i != 26) { releaseImages(i); }
            }
        }
        releaseTexts();
        // The spriteData array itself stays allocated. Only its entries are dropped.
        if (spriteData != null) { for (int i = 0; i < spriteData.length; i++) spriteData[i] = null; }
        System.gc();
    }

}
