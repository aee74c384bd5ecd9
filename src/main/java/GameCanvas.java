import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that runs the whole game from static state. tick() draws one frame of whichever screen
 * gamePhase selects.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static Graphics graphics;

    public static long startTime;

    public static long lastFrameTime;

    public static boolean paused;

    public static int loadStep;

    public static int subIndex;

    public static int stateDepth;


    public static int nitroCharge;

    public static byte lapCount;

    public static short photoBonus;

    public static Sprite[] spriteSheets;

    public static Image[][] imageBank;

    public static byte[][] spriteData;

    public static Renderer helpAnimation;

    public static Renderer helpAnimationAlt;

    public static short[][] fontGlyphMap;

    public static short[][] fontMetrics;

    public static boolean[] spriteNeeded;

    public static boolean[] spriteDeferred;

    public static byte[] requestedFrames;

    public static boolean[] sheetUsed;

    public static Renderer[][] sheetRenderers;

    public static final void loadCarData(int index, Unit unit, int[] spriteSlots, boolean withEffects) {
        openResource("/CAR.pak");
        seekResource(index);
        unit.setPosition(0, 0);
        try {
            spriteSlots[0] = readUnsignedByte();
            spriteSlots[1] = readUnsignedByte();
            for (int i = 0; i <= 4; i++) {
                int raw;
                // stored as a signed byte
                if ((raw = readUnsignedByte()) > 127) {
                    raw = -(256 - raw);
                }
                // Shifted left by 8, so a stored -3 becomes -768.
                unit.angles[i] = raw << 8;
            }
            for (int i = 0; i <= 4; i++) {
                int value;
                if (i == 1) {
                    // Only index 1 holds a full 16-bit value. The others are a byte doubled.
                    value = readUnsignedShort();
                } else {
                    value = readUnsignedByte() * 2;
                }
                // Adding 18, half of 36, rounds to nearest. For example, a value of 10 gives
                // (25600 + 18) / 36 = 711.
                unit.speeds[i] = (value * 2560 + 18) / 36;
            }
            unit.stats = new short[10];
            unit.stats[0] = (short) (readUnsignedByte() * 10);
            unit.stats[1] = (short) (readUnsignedByte() * 10);
            unit.stats[2] = (short) (readUnsignedByte() * 100);
            unit.stats[3] = (short) (readUnsignedByte() * 100);
            unit.stats[4] = (short) readUnsignedByte();
            unit.stats[5] = (short) (readUnsignedByte() * 10);
            unit.stats[6] = (short) (readUnsignedByte() * 10);
            unit.stats[7] = (short) readUnsignedByte();
            unit.stats[8] = (short) readUnsignedByte();
            unit.stats[9] = (short) readUnsignedByte();
            skipBytes(7);
            if (!withEffects) {
                // Both branches consume 192 bytes (96 skipped plus 48 two-byte effects), so the
                // gear byte is read from the same offset either way.
                skipBytes(192);
            } else {
                // Copies of the unmodified values are taken first so every effect scales from the
                // base, not from values already changed by an earlier effect.
                short[] stats = new short[unit.stats.length];
                System.arraycopy(unit.stats, 0, stats, 0, stats.length);
                int[] angles = new int[unit.angles.length];
                System.arraycopy(unit.angles, 0, angles, 0, angles.length);
                int[] speeds = new int[unit.speeds.length];
                System.arraycopy(unit.speeds, 0, speeds, 0, speeds.length);
                skipBytes(96);
                short[] effects = new short[48];
                for (int i = 0; i < 48; i++) {
                    effects[i] = readShort();
                }
                // each effect word: top 3 bits are the type, low 13 bits the amount
                int option1 = raceSetup[8];
                short word1;
                // Each of the four groups holds 12 words, and the flag picks the third word of one
                // triple; flag values 0 to 3 stay inside the group (3 * 3 + 2 = 11).
                int type1 = ((word1 = effects[option1 * 3 + 2]) & 0xe000) >> 13;
                int amount1 = word1 & 0x1fff;
                // A flag of 0 means no effect, although its word is still read.
                if (option1 > 0) {
                    applyEffect(unit, type1, amount1, stats, angles, speeds);
                }
                int option2 = raceSetup[9];
                short word2;
                int type2 = ((word2 = effects[12 + option2 * 3 + 2]) & 0xe000) >> 13;
                int amount2 = word2 & 0x1fff;
                if (option2 > 0) {
                    applyEffect(unit, type2, amount2, stats, angles, speeds);
                }
                int option3 = raceSetup[10];
                short word3;
                int type3 = ((word3 = effects[24 + option3 * 3 + 2]) & 0xe000) >> 13;
                int amount3 = word3 & 0x1fff;
                if (option3 > 0) {
                    applyEffect(unit, type3, amount3, stats, angles, speeds);
                }
                int option4 = raceSetup[11];
                short word4;
                int type4 = ((word4 = effects[36 + option4 * 3 + 2]) & 0xe000) >> 13;
                int amount4 = word4 & 0x1fff;
                if (option4 > 0) {
                    applyEffect(unit, type4, amount4, stats, angles, speeds);
                }
            }
            // If any earlier read throws, the catch skips this line and the variantCount keeps its
            // previous value.
            unit.variantCount = (byte) readUnsignedByte();
        } catch (Exception ex) {
        }
        // When raceSetup[2] is 3, the automatic flag is left unchanged.
        if (raceSetup[2] != 3) {
            unit.automatic = (index == 1);
        }
    }

    public static final void applyPercent(int[] values, int[] base, int index, int percent) {
        // Integer division truncates. A base of 200 at 15 percent adds 30, but a base of 7 at 10
        // percent adds 0.
        values[index] += base[index] * percent / 100;
    }

    public static final void applyPercent(short[] values, short[] base, int index, int percent) {
        values[index] += base[index] * percent / 100;
    }

    public static final void applyEffect(Unit unit, int type, int amount, short[] stats, int[] angles, int[] speeds) {
        switch (type) {
            case 0: {
                applyPercent(unit.angles, angles, 1, amount);
                return;
            }
            case 1: {
                applyPercent(unit.speeds, speeds, 1, amount);
                applyPercent(unit.speeds, speeds, 2, amount);
                applyPercent(unit.speeds, speeds, 3, amount);
                applyPercent(unit.speeds, speeds, 4, amount);
                return;
            }
            case 2: {
                applyPercent(unit.angles, angles, 1, -amount);
                applyPercent(unit.stats, stats, 4, amount);
                return;
            }
            case 3: {
                applyPercent(unit.angles, angles, 1, amount);
                applyPercent(unit.stats, stats, 4, -amount);
                // Unlike the other changes, this adds a flat amount * 10 and does not depend on
                // the base.
                unit.stats[2] += amount * 10;
                return;
            }
            case 4: {
                applyPercent(unit.stats, stats, 0, -amount);
                applyPercent(unit.stats, stats, 1, -amount);
            }
        }
    }

    public static final void loadFont() {
        int count;
        fontGlyphMap = new short[3][];
        fontMetrics = new short[3][3];
        openResource("/FONT.pak");
        seekResource(0);
        int i = 0;
        try {
            for (i = 0; i < 3; i++) {
                count = readUnsignedShort();
                // The table is sized to the largest id + 1 and maps an id to its position in the
                // list. A -1 entry means the id is not present, and a duplicate id keeps the later
                // position.
                fontGlyphMap[i] = new short[readUnsignedShort() + 1];
                for (int j = 0; j < 3; j++) {
                    fontMetrics[i][j] = readShort();
                }
                for (int j = 0; j < fontGlyphMap[i].length; j++) {
                    fontGlyphMap[i][j] = -1;
                }
                for (int j = 0; j < count; j++) {
                    int id = readUnsignedShort();
                    fontGlyphMap[i][id] = (short) j;
                }
            }
        } catch (Exception e) {
        }
        releaseResource();
    }

    public static final void loadHelpStep(int group) {
        switch (group) {
            case 0: {
                loadPack("/SPRITE.pak", 1);
                return;
            }
            case 1: {
                loadPack("/SPRITE.pak", 2);
                return;
            }
            case 2: {
                loadPack("/SPRITE.pak", 26);
                return;
            }
            case 3: {
                loadPack("/SPRITE.pak", 27);
                return;
            }
            case 4: {
                loadPack("/SPRITE.pak", 29);
                return;
            }
            case 5: {
                loadPack("/SPRITE.pak", 55);
                return;
            }
            case 6: {
                loadPack("/SPRITE.pak", 56);
                return;
            }
            case 7: {
                loadPack("/SPRITE.pak", 57);
                return;
            }
            case 8: {
                loadPack("/SPRITE.pak", 66);
                return;
            }
            case 9: {
                loadPack("/SPRITE.pak", 67);
                return;
            }
            case 10: {
                spriteSheets[11] = new Sprite(11);
                spriteSheets[12] = new Sprite(12);
                spriteSheets[13] = new Sprite(13);
                spriteSheets[22] = new Sprite(22);
                spriteSheets[23] = new Sprite(23);
                helpAnimation = new Renderer();
                helpAnimationAlt = new Renderer();
                return;
            }
            case 11: {
                // Closes the pack and asks for collection after the load steps.
                releaseResource();
                System.gc();
                return;
            }
            case 12: {
                // These build images from data loaded by groups 5 to 9, so those groups must run
                // first.
                loadImages(55, 0, 1);
                loadImages(56, 0, 1);
                loadImages(57, 0, 1);
                loadImages(66, 0, 1);
                loadImages(67, 0, 1);
                return;
            }
            case 13: {
                // These depend on groups 0 to 4 having been loaded.
                loadImages(1, 1, 1);
                loadImages(2, 0, 1);
                loadImages(29, 0, 1);
                loadImages(26, 0, 1);
                loadImages(27, 0, 1);
            }
        }
    }

    public static final void releaseHelp() {
        // The buffers are cleared before the references are dropped, so a Renderer still held
        // elsewhere also lets go of them.
        if (helpAnimation != null) {
            helpAnimation.frameCache = null;
            helpAnimation.sprite = null;
        }
        if (helpAnimationAlt != null) {
            helpAnimationAlt.frameCache = null;
            helpAnimationAlt.sprite = null;
        }
        helpAnimation = null;
        helpAnimationAlt = null;
        releaseImages(55);
        releaseImages(56);
        releaseImages(57);
        releaseImages(66);
        releaseImages(67);
        releaseImages(1);
        releaseImages(2);
        releaseImages(29);
        releaseImages(26);
        releaseImages(27);

        if (spriteSheets[11] != null) {
            spriteSheets[11].release();
            spriteSheets[11] = null;
        }
        if (spriteSheets[12] != null) {
            spriteSheets[12].release();
            spriteSheets[12] = null;
        }
        if (spriteSheets[13] != null) {
            spriteSheets[13].release();
            spriteSheets[13] = null;
        }
        if (spriteSheets[22] != null) {
            spriteSheets[22].release();
            spriteSheets[22] = null;
        }
        if (spriteSheets[23] != null) {
            spriteSheets[23].release();
            spriteSheets[23] = null;
        }
        System.gc();
    }

    public static final Image loadPackImages(String resource, int group, int frame, int flags) {
        try {
            openResource(resource);
            seekResource(group);
            int headerSize = readUnsignedShort();
            int tailSize = readUnsignedShort();
            int frameSize = readUnsignedShort();
            readUnsignedShort();
            byte[] data;
            // The buffer is assembled as header, frame, tail, while the stream order is header,
            // tail, frames. That is why the tail is read into the end first and the frame is read
            // last.
            if (readBytes(data = new byte[headerSize + frameSize + tailSize], headerSize) != headerSize) {
                return null;
            }
            if (readBytesOffset(data, headerSize + frameSize, tailSize) != tailSize) {
                return null;
            }
            if (frame != 0) {
                // Skips the frames that come before the requested one.
                skipBytes(frame * frameSize);
            }
            if (readBytesOffset(data, headerSize, frameSize) != frameSize) {
                return null;
            }
            Image image = Image.createImage(data, 0, headerSize + frameSize + tailSize);
            if ((flags & 1) != 0 && (flags & 2) == 0) {
                for (int i = 0; i < 4; i++) {
                    imageBank[group][i] = image;
                }
            } else if ((flags & 1) != 0 && (flags & 2) != 0) {
                imageBank[group][frame] = image;
            }
            return image;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static final void loadPack(String resource, int group) {
        byte[] data = null;
        try {
            openResource(resource);
            seekResource(group);
            int headerSize = readUnsignedShort();
            int tailSize = readUnsignedShort();
            int frameSize = readUnsignedShort();
            int frameCount = readUnsignedShort();
            (data = new byte[6 + headerSize + frameSize + tailSize + frameCount * frameSize])[0] = (byte) (frameCount & 0xFF);
            data[1] = (byte) (frameCount >> 8 & 0xFF);
            data[2] = (byte) (headerSize & 0xFF);
            data[3] = (byte) (headerSize >> 8 & 0xFF);
            data[4] = (byte) (frameSize & 0xFF);
            data[5] = (byte) (frameSize >> 8 & 0xFF);
            // The stream holds headerSize, then tailSize, then the frames. A short read returns before
            // spriteData[group] is assigned.
            if (readBytesOffset(data, 6 + frameCount * frameSize, headerSize) != headerSize) {
                return;
            }
            if (readBytesOffset(data, 6 + frameCount * frameSize + headerSize + frameSize, tailSize) != tailSize) {
                return;
            }
            if (readBytesOffset(data, 6, frameCount * frameSize) != frameCount * frameSize) {
                return;
            }
        } catch (Exception e) {
            return;
        }
        spriteData[group] = data;
    }

    public static final Image loadImages(int group, int frame, int flags) {
        byte[] data;
        int frameCount = (data = spriteData[group])[0] & 0xFF | (data[1] & 0xFF) << 8;
        int headerSize = data[2] & 0xFF | (data[3] & 0xFF) << 8;
        int frameSize = data[4] & 0xFF | (data[5] & 0xFF) << 8;
        int imageStart = 6 + frameCount * frameSize;
        // copy the chosen frame into the slot between the two fixed image parts
        System.arraycopy(data, 6 + frameSize * frame, data, imageStart + headerSize, frameSize);
        Image image = Image.createImage(data, imageStart, data.length - imageStart);
        // Bit 0 stores the image in imageBank and returns null. Without bit 1, all four entries
        // share one image; with bit 1, only the entry at frame is set, so frame must be below 4.
        if ((flags & 1) != 0 && (flags & 2) == 0) {
            for (int i = 0; i < 4; i++) {
                imageBank[group][i] = image;
            }
            image = null;
        } else if ((flags & 1) != 0 && (flags & 2) != 0) {
            imageBank[group][frame] = image;
            image = null;
        }
        return image;
    }

    public static final void releaseImages(int group) {
        if (imageBank[group] == null) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            imageBank[group][i] = null;
        }
    }

    public static final byte[] decodeImageBytes(int group) {
        // The resource must already be open, because only the seek happens here.
        seekResource(group);
        byte[] result;
        try {
            int skip = readUnsignedByte();
            readUnsignedByte();
            readUnsignedByte();
            int padCount = readUnsignedShort();
            int entryCount = readUnsignedShort();
            readUnsignedByte();
            skipBytes(4);
            int width = readUnsignedShort();
            int height = readUnsignedShort();
            readUnsignedByte();
            int flagsByte = readUnsignedByte();
            if (skip != 0) {
                skipBytes(skip);
            }
            // 2 size bytes, a 256-entry palette of 3 bytes each, then the pixels
            result = new byte[770 + width * height];
            int pos = 0;
            pos++;
            // Width and height keep only their low 8 bits.
            result[0] = (byte) (width & 0xFF);
            pos++;
            result[1] = (byte) (height & 0xFF);
            // Zeroed entries come first, then the stored entries. padCount + entryCount must not
            // exceed 256 to fit in the 768 palette bytes.
            for (; padCount != 0; padCount--) {
                result[pos++] = 0;
                result[pos++] = 0;
                result[pos++] = 0;
            }
            for (; entryCount != 0; entryCount--) {
                int channel0 = readUnsignedByte();
                int channel1 = readUnsignedByte();
                int channel2 = readUnsignedByte();
                // The channels are written in reverse of the order they are read.
                result[pos++] = (byte) channel2;
                result[pos++] = (byte) channel1;
                result[pos++] = (byte) channel0;
            }
            int rowOffset;
            // bit 0x20 clear means rows are stored bottom-up
            if ((flagsByte & 0x20) == 0) {
                // Bottom-up rows start at the last row. With width 4 and height 3, the first row
                // read lands at 778.
                rowOffset = (height - 1) * width + 768 + 2;
            } else {
                rowOffset = 770;
            }
            for (; height != 0; height--) {
                readBytesOffset(result, rowOffset, width);
                if ((flagsByte & 0x20) == 0) {
                    rowOffset -= width;
                } else {
                    rowOffset += width;
                }
            }
        } catch (Exception ex) {
            result = null;
        }
        return result;
    }

    public static final void requestSprite(int index, boolean deferred, int frame) {
        // Only the first call for an index takes effect, and later calls are ignored. A true value
        // stores -1 in the requestedFrames; a false value stores the frame cut to a byte.
        if (!spriteNeeded[index]) {
            spriteNeeded[index] = true;
            spriteDeferred[index] = deferred;
            if (!deferred) {
                requestedFrames[index] = (byte) frame;
            } else {
                requestedFrames[index] = -1;
            }
        }
    }

    public static final void requestSheet(int index, Renderer entry) {
        if (!sheetUsed[index]) {
            // The row of four is created on first use.
            sheetRenderers[index] = new Renderer[4];
            sheetUsed[index] = true;
        }
        int slot;
        // The entry goes into the first empty slot, so each index holds at most four entries.
        for (slot = 0; slot < 4 && sheetRenderers[index][slot] != null; slot++) {
        }
        sheetRenderers[index][slot] = entry;
    }

    public static InputStream packStream;

    public static int tickCounter;

    public static int loopCounter;

    public static boolean firstLaunch;
    public static int drawTick;

    /**
     * Read by loadRaceStep: [0] is the car id passed to loadCarData, and [2] selects the setup, with
     * 1 and 3 handled specially. [4] is the car variant, and [5] to [7] are decor choices where 0
     * means none.
     */
    public static int[] menuValues;

    public static boolean raceWon;
    public static boolean bonusUnlocked;
    public static boolean running;

    public static int unlockedModes, newTracksMask;
    public static int pursuitLevel;
    public static int score;
    public static int raceReward, nitroCount;
    public static int accelTimer, brakeTimer;
    public static int energy, ammo;
    public static int bannerTimer, bannerTextId;
    public static int gaugeLevel;

    public static long finishDelay;

    public static int bannerShown;
    public static boolean takePhoto;

    public static Image photoImage;


    public static int[] pixelBuffer;
    public static int[][] frameWidths, frameHeights, carSpeeds, frameOffsetsX, frameOffsetsY;
    public static int[][][] framePixels;

    public static Renderer textRenderer;
    public static Renderer bitmapDrawer;

    public static Renderer bulletActorA, bulletActorB;
    public static Renderer medalDrawer;
    public static Renderer alertDrawer;
    public static Renderer countdownDrawer;

    public static byte wreckPoints;
    public static byte wreckPointsShown;

    public static int scrollOffsetX, scrollOffsetY;
    public static int laneCount;

    public static byte[][] textLines;

    public static int focalLength;
    public static int focalLengthFixed;
    public static int cameraHeight;

    public static int azimuth, cursorY;
    public static int cameraSegment, cameraOffset;
    public static int cameraLateral;

    public static int prevSegment, prevOffset;

    public static int nearClip, baseY;
    public static int[] loadParams;
    public static int scenerySlot;

    public static Image sceneryImage;

    public static int sceneryOffset, dialogIndex, horizonDepth;

    public static int cameraBob, cameraBobFixed;
    public static Image[][] roadStrips;

    public static byte[] laneFlags, segmentCurves, segmentHills, segmentFlags;
    public static byte[][] roadBitmaps;
    public static byte[] animationLengths;

    public static short[][][] animationFrames;
    public static int[] frameDurations;

    public static byte[][] objectSprites, objectTypes;

    public static int[] signTypes, signDistances, signSpeeds;

    public static byte[] collisionMap, paletteData, obstacleKinds;
    public static short[] obstacleLanes, segmentObjects;

    public static int[] enemyXs, enemyYs, enemySpeeds, enemyHealth, enemyTimers, enemyStates, cellWidths, cellHeights;
    public static short[] enemyAnimIds;
    public static short[][] enemyPaths2;
    public static int[][] enemyWaypoints;

    public static int[] actorX, actorY, actorDirX, actorDirY, actorHp, actorMaxHp, actorStates;
    public static short[] curveOffsets, curveEnds;

    public static int[] itemX, itemY, itemType, itemCount, itemTimers;
    public static int[] cameraHeightPresets, focalLengthPresets, cameraBobPresets;

    public static int carImageSlot, carSheet, rivalImageSlot, rivalSheet, loadIndex;

    public static Unit player;
    public static Unit[] trafficCars;
    public static boolean stageReset;
    public static boolean raceOver;
    public static Unit pursuer, hoverUnit;
    public static Unit[] rivals;
    public static Unit roadblock;
    public static Unit[] trackObjects;

    public static int pauseCount;
    public static byte racePosition, positionShown;
    public static int selectedIndex;
    public static int tapCount;

    public static boolean bonusActive;
    public static boolean bonusTaken;

    public static int rivalLead, totalLaps;



    /**
     * Per car: a track, then the car it races in a duel (mode 1), whose name is race text 61 + id.
     */
    public static byte[] carTrackData = {0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 0};

    public static int streak;

    // Runs one step of stage loading; returns false once loading is complete.
    public static final boolean loadRaceStep(int phase) {
        // Yields so other threads get a turn between heavy loading steps.
        Thread.yield();
        switch (phase) {
            case 1:
                textLines = loadTexts(2);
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
                photoImage = Image.createImage(110, 95);
                spriteNeeded = new boolean[77]; requestedFrames = new byte[77]; spriteDeferred = new boolean[77]; sheetUsed = new boolean[32]; sheetRenderers = new Renderer[32][];
                // cameraHeightFixed is cameraHeight in 8-bit fixed point: 1250 << 8 = 320000.
                focalLength = 128; focalLengthFixed = 32768; cameraHeight = 1250; cameraHeightFixed = cameraHeight << 8;
                cameraBob = 0; cameraBobFixed = 0; raceWon = false;
                break;
            case 3:
                loadTrackData(raceSetup[1]); scenerySlot = loadParams[0];
                break;
            case 4:
                requestSprite(loadParams[0], false, 0);
                break;
            case 5:
                roadBitmaps = new byte[2][];
                // The pak stays open across phases 5 and 6. roadBitmaps must be created here, before
                // phase 6 fills index 1.
                openResource("/ROAD.pak");
                roadBitmaps[0] = decodeImageBytes(loadParams[1]);
                break;
            case 6:
                roadBitmaps[1] = decodeImageBytes(loadParams[2]);
                releaseResource();
                break;
            case 7:
                buildRoadStrips();
                break;
            case 8:
                loadTrackSprites(false);
                break;
            case 9:
                requestSprite(55, false, 0); requestSprite(56, false, 0);
                break;
            case 10:
                requestSprite(67, false, 0); requestSprite(68, false, 0); requestSprite(68, false, 0);
                requestSheet(23, null); requestSheet(24, bulletActorA); requestSheet(24, bulletActorB); requestSheet(24, medalDrawer);
                break;
            case 11: {
                int[] carSlots = new int[2];
                player = new Unit(0, 5);
                if (raceSetup[2] == 3) {
                    loadCarData(6, player, carSlots, false);
                } else {
                    loadCarData(raceSetup[0], player, carSlots, true);
                }
                player.speed = 0; player.position = 0;
                // In setup 3 the player draws from car 6, but its config slots come from a second
                // load of car 0 into the same unit.
                if (raceSetup[2] == 3) {
                    int[] playerSlots = new int[2];
                    loadCarData(0, player, playerSlots, true);
                    carImageSlot = playerSlots[0]; carSheet = playerSlots[1];
                    requestSprite(carImageSlot, true, -1); requestSheet(carSheet, null);
                    requestSprite(63, false, 0); requestSheet(19, player.renderers[0]);
                } else {
                    carImageSlot = carSlots[0]; carSheet = carSlots[1];
                    requestSprite(carImageSlot, true, -1); requestSheet(carSheet, player.renderers[0]);
                }
                requestSheet(11, player.renderers[1]); requestSheet(12, player.renderers[2]); requestSheet(12, player.renderers[4]);
                // Each car owns four consecutive decor slots starting at decorBase. For example,
                // raceSetup[0] = 2 gives slots 18 to 21. raceSetup[5] = n picks decorBase + n - 1,
                // raceSetup[7] uses decorBase+2 and raceSetup[6] uses decorBase+3.
                int decorBase = 10 + raceSetup[0] * 4; int decorId;
                if ((decorId = raceSetup[5]) > 0) { requestSprite(decorBase + decorId - 1, true, -1); }
                if ((decorId = raceSetup[6]) > 0) { requestSprite(decorBase + 3, true, -1); }
                if ((decorId = raceSetup[7]) > 0) { requestSprite(decorBase + 2, true, -1); }
                trackObjects = new Unit[6];
                for (int i = 0; i < 6; i++) {
                    trackObjects[i] = new Unit(4, 0);
                }
                requestSprite(65, true, -1); requestSheet(21, null);
                trafficCars = new Unit[1];
                for (int i = 0; i < 1; i++) {
                    trafficCars[i] = new Unit(2, 0); trafficCars[i].params = new short[10];
                    trafficCars[i].params[5] = 250; trafficCars[i].params[6] = 350;
                }
                int chosenCar = raceSetup[0];
                if (raceSetup[2] == 1) {
                    // Setup 1 takes the enemy car from the odd entries of carTrackData, so car
                    // 3 reads index 7.
                    chosenCar = carTrackData[chosenCar * 2 + 1];
                }
                if (raceSetup[2] == 3) {
                    chosenCar = 0;
                }
                rivals = new Unit[2];
                for (int i = 0; i < 2; i++) {
                    rivals[i] = new Unit(1, 1);
                    loadCarData(chosenCar, rivals[i], carSlots, false);
                }
                if (raceSetup[2] == 1 || raceSetup[2] == 3) {
                    // This must run before loadCarData for pursuer below overwrites carSlots. At this
                    // point carSlots holds the cells written for rivals[1], the last loadCarData
                    // in the loop above.
                    rivalImageSlot = carSlots[0]; rivalSheet = carSlots[1];
                    requestSprite(rivalImageSlot, true, -1); requestSheet(rivalSheet, null);
                }
                pursuer = new Unit(3, 2); loadCarData(6, pursuer, carSlots, false);
                if (raceSetup[2] != 3) {
                    // In setup 3, slot 19 already received player.renderers[0] above, so the
                    // pursuer's renderer is not added.
                    requestSprite(63, false, 0); requestSheet(19, pursuer.renderers[0]);
                }
                hoverUnit = new Unit(5, 1); requestSprite(64, false, 0); requestSheet(20, hoverUnit.renderers[0]);
                requestSheet(11, countdownDrawer);
                roadblock = new Unit(6, 0); roadblock.params = new short[10];
                roadblock.params[5] = 500; roadblock.params[6] = 350;
                requestSprite(75, true, -1); requestSheet(31, null);
                // loadIndex must be 0 when phase 12 starts its walk over the sprite slots.
                System.gc(); loadIndex = 0;
                break;
            }
            case 12: {
                int index = loadIndex;
                if (spriteNeeded[index]) {
                    loadPack("/SPRITE.pak", index);
                }
                // stay in this phase until every sprite slot has been visited
                if (++loadIndex >= 77) {
                    // 77 is the slot count allocated in phase 2. The resource is released once,
                    // after the last slot, not once per sprite.
                    loadIndex = 0; releaseResource();
                } else { loadStep--; }
                break;
            }
            case 13: {
                int index = loadIndex;
                // Deferred slots keep their spriteData here, so later phases can still call
                // loadImages on them.
                if (spriteNeeded[index] && !spriteDeferred[index]) {
                    byte frame = requestedFrames[index];
                    // A negative frame count skips image creation and leaves spriteData in place.
                    if (frame >= 0) {
                        loadImages(index, frame, 1);
                        spriteData[index] = null; System.gc();
                    }
                }
                // This is the same 77-slot walk as phase 12, repeated through loadStep-- until
                // loadIndex wraps to 0.
                if (++loadIndex >= 77) { loadIndex = 0; }
                else { loadStep--; }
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
                for (variant = raceSetup[4]; variant == raceSetup[4]; variant = randomInt(0, player.variantCount)) {
                }
                int[] frames;
                // Setup 1 with a special enemy adds frames 32 and 33 to the three shared ones.
                if (rivals[0].isSpecial && raceSetup[2] == 1) {
                    frames = new int[5]; frames[0] = 7; frames[1] = 6;
                    frames[2] = 30; frames[3] = 32; frames[4] = 33;
                } else {
                    frames = new int[3]; frames[0] = 7; frames[1] = 6; frames[2] = 30;
                }
                // Setups 1 and 3 dress the enemies from the bottom slot at variant 0. Other setups
                // reuse the player's config slot with the variant picked above. The images are
                // released only after both enemies are bound.
                if (raceSetup[2] == 1 || raceSetup[2] == 3) {
                    loadImages(rivalImageSlot, 0, 1);
                    loadSprite(1, rivalSheet, rivalImageSlot, frames, 0);
                    for (int i = 0; i < 2; i++) {
                        rivals[i].bindSprites(1);
                    }
                    releaseImages(rivalImageSlot); System.gc();
                } else {
                    loadImages(carImageSlot, variant, 1);
                    loadSprite(1, carSheet, carImageSlot, frames, variant);
                    for (int i = 0; i < 2; i++) {
                        rivals[i].bindSprites(1);
                    }
                    releaseImages(carImageSlot); System.gc();
                }
                break;
            }
            case 16:
                // Setup 3 keeps the plain variant 0 image, with no decor layers and no key color
                // pass.
                if (raceSetup[2] == 3) {
                    loadImages(carImageSlot, 0, 1);
                } else {
                    // compose the car with its decor layers, then turn the magenta key color transparent
                    loadImages(carImageSlot, raceSetup[4], 1);
                    int w = imageBank[carImageSlot][0].getWidth();
                    int h = imageBank[carImageSlot][0].getHeight();
                    Image carImage = Image.createImage(w, h);
                    // drawImage and fillRect paint through the static graphics, so it points
                    // at carImage while the car is composed and is restored afterwards.
                    Graphics savedGraphics = graphics;
                    graphics = carImage.getGraphics();
                    graphics.setColor(0x00FF00FF); fillRect(0, 0, w, h);
                    drawImage(imageBank[carImageSlot][0], 0, 0, 20);
                    releaseImages(carImageSlot); System.gc();
                    int decorBase = 10 + raceSetup[0] * 4; int decorId;
                    // Layers are drawn back to front: slot decorBase+2, then decorBase+3, then the raceSetup[5]
                    // layer on top. That last layer uses the car variant raceSetup[4], while the
                    // other two use their own flag value minus one.
                    if ((decorId = raceSetup[7]) > 0) {
                        decorId = decorBase + 2; loadImages(decorId, raceSetup[7] - 1, 1);
                        drawImage(imageBank[decorId][0], 0, 0, 20);
                        releaseImages(decorId); spriteData[decorId] = null; System.gc();
                    }
                    if ((decorId = raceSetup[6]) > 0) {
                        decorId = decorBase + 3; loadImages(decorId, raceSetup[6] - 1, 1);
                        drawImage(imageBank[decorId][0], 0, 0, 20);
                        releaseImages(decorId); spriteData[decorId] = null; System.gc();
                    }
                    if ((decorId = raceSetup[5]) > 0) {
                        decorId = decorBase + raceSetup[5] - 1;
                        loadImages(decorId, raceSetup[4], 1);
                        drawImage(imageBank[decorId][0], 0, 0, 20);
                        releaseImages(decorId); spriteData[decorId] = null; System.gc();
                    }
                    int[] pixels = new int[w * h]; carImage.getRGB(pixels, 0, w, 0, 0, w, h); System.gc();
                    // The display may show magenta as a nearby color, so the key is compared
                    // against the color the device actually displays. Only the RGB bits are
                    // compared, because getRGB fills in the alpha byte.
                    int magenta = graphics.getDisplayColor(0x00FF00FF);
                    int total = w * h;
                    for (int ii = 0; ii < total; ii++) {
                        // Alpha 0 makes the pixel transparent, because createRGBImage below is
                        // asked to process alpha.
                        if ((pixels[ii] & 0x00FFFFFF) == magenta) pixels[ii] = 0x00FFFFFF;
                    }
                    imageBank[carImageSlot][0] = Image.createRGBImage(pixels, w, h, true);
                    graphics = savedGraphics; System.gc();
                }
                // This is the last use of the config slot's raw data, which phases 15 and 16 both
                // need, so it is freed only here.
                spriteData[carImageSlot] = null;
                break;
            case 17:
                loadTrackSprites(true);
                break;
            case 18: {
                loadImages(75, 0, 1);
                int[] roadblockFrames = new int[1]; roadblockFrames[0] = 0;
                loadSprite(4, 31, 75, roadblockFrames, 0);
                roadblock.bindSprites(4); releaseImages(75); spriteData[75] = null; System.gc();
                break;
            }
            case 19: {
                int[] row0Frames = new int[2]; row0Frames[0] = 2; row0Frames[1] = 19;
                loadSprite(0, 11, 55, row0Frames, 0);
                loadImages(65, 0, 1);
                int[] trafficFrames = new int[2]; trafficFrames[0] = 1; trafficFrames[1] = 0;
                loadSprite(2, 21, 65, trafficFrames, 0);
                for (int i = 0; i < 1; i++) {
                    trafficCars[i].bindSprites(2);
                }
                spriteData[65] = null; releaseImages(65); System.gc(); System.gc();
                break;
            }
            case 20:{
                int maxLen = 0;
                for (int i = 0; i < framePixels.length; i++) {
                    if (framePixels[i] == null) continue;
                    for (int j = 0; j < framePixels[i].length; j++) {
                        // The largest width times height over all frames sizes one shared pixel
                        // buffer. Frames of 40 by 30 and 64 by 16 give 1200 ints. If every product
                        // is 0, pixelBuffer keeps its old value.
                        int w = frameWidths[i][j]; int h = frameHeights[i][j];
                        if (w * h > maxLen) maxLen = w * h;
                    }
                }
                if (maxLen != 0) pixelBuffer = new int[maxLen];
                break;
            }
            case 21:
                sceneryImage = imageBank[scenerySlot][0];
                horizonDepth = sceneryImage.getHeight(); azimuth = 0; cursorY = 0;
                cameraSegment = 0; cameraOffset = 360; cameraLateral = 0;
                prevSegment = cameraSegment; prevOffset = cameraOffset; sceneryOffset = 0;
                dialogIndex = 89; nearClip = 350; baseY = 116;
                racePosition = -1; positionShown = -1; selectedIndex = -1; score = 0; accelTimer = 0;
                brakeTimer = 0; nitroCharge = 0; nitroCount = 2; streak = 0; raceReward = 0;
                lapCount = 0; tapCount = 0;
                // The bonus activates only in setup 0, and only when bonusUnlocked is set.
                if (raceSetup[2] == 0 && bonusUnlocked) { bonusActive = true; }
                else { bonusActive = false; }
                bonusTaken = false; cameraLateral = player.lateral;
                wreckPoints = 0; wreckPointsShown = 0; bannerTextId = 18; bannerTimer = 0;
                scrollOffsetX = 0; scrollOffsetY = 0; laneCount = 0;
                // This needs spriteSheets[23], which exists only if phase 14 built sheet 23.
                alertDrawer.sprite = spriteSheets[23]; alertDrawer.finished = true;
                stageReset = true; pauseCount = 0; Unit.resetAll();
                resetStageState();
                finishDelay = 0; totalLaps = 3;
                // These are setup-specific overrides of the defaults set above.
                if (raceSetup[2] == 1) { rivalLead = 20; totalLaps = 2; }
                else if (raceSetup[2] == 3) { raceReward = 10000; nitroCount = 8; }
                // These overwrite the zeroes given to brakeTimer and accelTimer earlier in this
                // phase.
                energy = 1000; ammo = 1000; brakeTimer = 1000; accelTimer = 1000;
                takePhoto = false; bannerShown = 0;
                break;
            case 23:
                try {
                    if (spriteData != null) {
                        for (int i = 0; i < spriteData.length; i++) spriteData[i] = null;
                    }
                } catch (Exception ex) {
                    System.out.println("ex");
                }
                // Phase 23 is the only place that sets fullRedraw and the only phase that returns
                // false.
                fullRedraw = true;
                return false;
        }
        // Phases without a case, such as 0 and 22, do nothing and still return true.
        return true;
    }

    public static final void releaseRaceData() {
        // loadParams is nulled here, so it must be assigned again before loadRaceStep reaches phase
        // 3.
        loadParams = null; photoImage = null; spriteNeeded = null; requestedFrames = null; spriteDeferred = null; sheetUsed = null;
        if (sheetRenderers != null) { for (int i = 0; i < sheetRenderers.length; i++) { sheetRenderers[i] = null; } sheetRenderers = null; }
        enemyXs = null; enemyYs = null; enemySpeeds = null; enemyHealth = null;
        enemyTimers = null; enemyStates = null; cellWidths = null; cellHeights = null; enemyAnimIds = null;
        if (enemyPaths2 != null) { for (int i = 0; i < enemyPaths2.length; i++) { enemyPaths2[i] = null; } enemyPaths2 = null; }
        if (enemyWaypoints != null) { for (int i = 0; i < enemyWaypoints.length; i++) { enemyWaypoints[i] = null; } enemyWaypoints = null; }
        actorX = null; actorY = null; actorDirX = null; actorDirY = null; actorHp = null; actorMaxHp = null;
        itemX = null; itemY = null; itemType = null; itemCount = null; itemTimers = null;
        sceneryImage = null;
        segmentCurves = null; segmentHills = null; segmentFlags = null; laneFlags = null; actorStates = null;
        curveOffsets = null; curveEnds = null; signTypes = null; signDistances = null; signSpeeds = null;
        collisionMap = null; paletteData = null;
        if (objectSprites != null) { for (int i = 0; i < objectSprites.length; i++) objectSprites[i] = null; objectSprites = null; }
        if (objectTypes != null) { for (int i = 0; i < objectTypes.length; i++) { objectTypes[i] = null; } objectTypes = null; }
        obstacleKinds = null; obstacleLanes = null; segmentObjects = null;
        if (roadStrips != null) {
            for (int i = 0; i < roadStrips.length; i++) {
                if (roadStrips[i] != null) { for (int j = 0; j < roadStrips[i].length; j++) roadStrips[i][j] = null; }
                roadStrips[i] = null;
            }
            roadStrips = null;
        }
        frameDurations = null; animationLengths = null;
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
        cameraHeightPresets = null; focalLengthPresets = null; cameraBobPresets = null;
        // The Renderer objects stay in place for reuse. Only their data and sprite references are
        // dropped.
        if (textRenderer != null) { textRenderer.frameCache = null; textRenderer.sprite = null; }
        if (bitmapDrawer != null) { bitmapDrawer.frameCache = null; bitmapDrawer.sprite = null; }
        if (bulletActorA != null) { bulletActorA.frameCache = null; bulletActorA.sprite = null; }
        if (bulletActorB != null) { bulletActorB.frameCache = null; bulletActorB.sprite = null; }
        if (medalDrawer != null) { medalDrawer.frameCache = null; medalDrawer.sprite = null; }
        if (alertDrawer != null) { alertDrawer.frameCache = null; alertDrawer.sprite = null; }
        if (countdownDrawer != null) { countdownDrawer.frameCache = null; countdownDrawer.sprite = null; }
        pixelBuffer = null;
        if (player != null) { player.release(); player = null; }
        if (roadblock != null) { roadblock.release(); roadblock = null; }
        if (hoverUnit != null) { hoverUnit.release(); hoverUnit = null; }
        if (pursuer != null) { pursuer.release(); pursuer = null; }
        if (trafficCars != null) {
            for (int i = 0; i < trafficCars.length; i++) {
                if (trafficCars[i] != null) { trafficCars[i].release(); trafficCars[i] = null; }
            }
            trafficCars = null;
        }
        if (rivals != null) {
            for (int i = 0; i < rivals.length; i++) {
                if (rivals[i] != null) { rivals[i].release(); rivals[i] = null; }
            }
            rivals = null;
        }
        if (trackObjects != null) {
            for (int i = 0; i < trackObjects.length; i++) {
                if (trackObjects[i] != null) { trackObjects[i].release(); trackObjects[i] = null; }
            }
            trackObjects = null;
        }
        // The shared Unit table is cleared only after every unit has been released.
        if (Unit.racerRows != null) { for (int i = 0; i < Unit.racerRows.length; i++) Unit.racerRows[i] = null; Unit.racerRows = null; }
        if (framePixels != null) {
            for (int i = 0; i < framePixels.length; i++) {
                if (framePixels[i] != null) {
                    for (int j = 0; j < framePixels[i].length; j++) framePixels[i][j] = null;
                    framePixels[i] = null;
                }
            }
            framePixels = null;
        }
        if (frameWidths != null) { for (int i = 0; i < frameWidths.length; i++) frameWidths[i] = null; frameWidths = null; }
        if (frameHeights != null) { for (int i = 0; i < frameHeights.length; i++) frameHeights[i] = null; frameHeights = null; }
        if (carSpeeds != null) { for (int i = 0; i < carSpeeds.length; i++) carSpeeds[i] = null; carSpeeds = null; }
        if (frameOffsetsX != null) { for (int i = 0; i < frameOffsetsX.length; i++) frameOffsetsX[i] = null; frameOffsetsX = null; }
        if (frameOffsetsY != null) { for (int i = 0; i < frameOffsetsY.length; i++) frameOffsetsY[i] = null; frameOffsetsY = null; }
        // sheet 0 and image set 26 are kept loaded
        if (spriteSheets != null) {
            for (int i = 0; i < spriteSheets.length; i++) {
                if (spriteSheets[i] != null && i != 0) { spriteSheets[i].release(); spriteSheets[i] = null; }
            }
        }
        if (imageBank != null) {
            for (int i = 0; i < imageBank.length; i++) {
                if (imageBank[i] != null && i != 26) { releaseImages(i); }
            }
        }
        releaseTexts();
        // The spriteData array itself stays allocated. Only its entries are dropped.
        if (spriteData != null) { for (int i = 0; i < spriteData.length; i++) spriteData[i] = null; }
        System.gc();
    }
  public static boolean hasFocus;
  public static int menuIndex;
  public static int[][][] carTable;
  public static int unlockedTracks;
  public static int audioTimer;
  public static byte[] configBytes;
  public static Image[][][] frameImages;
  public static int colorBright;
  public static int roadWideTint;
  public static int roadNarrowTint;
  public static int colorQuaternary;
  public static int stripMaxWidth;
  public static int stripMinWidth;
  public static int roadLineHeight;
  public static int roadHalfWidth;
  public static int laserCharge;
  public static int laserMax;
  public static int bombCount;
  public static int colorDim;
  public static byte roadLaneCount;
  public static int laneMargin;
  public static int laneSpacing;
  public static int firstLaneOffset;
  public static int leftLaneMask;
  public static int rightLaneMask;
  public static int routeMax;
  public static int routeTimer;
  public static int segmentCount;
  public static boolean hasFinishLine;
  public static short animationCount;
  public static short obstacleCount;
  public static int actorCount;
  public static int actorIndex;
  public static int actorLimit;
  public static int actorTimer;
  public static int actorMode;
  public static byte racerCount;
  public static boolean hasSave;
  public static boolean loaded;
  public static byte[] bannerRaise = { 15, 16, 25, 22, 9, 11 };
  public static int[] trackPrices = { 0, 0, 5000, 60000, 120000, 200000 };

  public static final void loadMenuStep(int step, boolean fullLoad)
  {
    switch (step)
    {
    case 0:
      loadPack("/SPRITE.pak", 1);

      break;
    case 10:
      if (fullLoad)
      {
        // With false, sheets 0-3 must already exist from an earlier call, because textRenderer and
        // bitmapDrawer are bound to sheets 0 and 3 below.
        spriteSheets[0] = new Sprite(0);
        spriteSheets[1] = new Sprite(1);
        spriteSheets[2] = new Sprite(2);
        spriteSheets[3] = new Sprite(3);
      }
      spriteSheets[4] = new Sprite(4);
      textRenderer.sprite = spriteSheets[0];
      bitmapDrawer.sprite = spriteSheets[3];

      break;
    case 1:
      loadPack("/SPRITE.pak", 2);
      loadPack("/SPRITE.pak", 3);

      break;
    case 11:
      // Sheets 5-10 and 31, released again by prepareLoading.
      for (int k = 0; k < 6; k++)
        spriteSheets[5 + k] = new Sprite(5 + k);

      spriteSheets[31] = new Sprite(31);

      break;
    case 2:
      for (int k = 0; k < 6; k++)
        loadPack("/SPRITE.pak", 4 + k);

      break;
    case 14:
    {
      loadCarTable();
      // Progress is updated and saved only when raceWon is set.
      if (raceWon) {
         updateUnlocks();
         storeSettings(true);
      }
      break;
    }
    case 3:       loadPack("/SPRITE.pak", 26);

      break;
    case 16:
      loadImages(26, 0, 3);
      loadImages(26, 1, 3);
      loadImages(26, 2, 3);

      break;
    case 4:
      loadPack("/SPRITE.pak", 27);

      break;
    case 12:
      if (fullLoad)
        textLines = loadTexts(0);

      break;
    case 5:
      loadPack("/SPRITE.pak", 28);

      break;
    case 13:
      break;
    case 6:
      loadPack("/SPRITE.pak", 29);

      break;
    case 7:
      loadPack("/SPRITE.pak", 30);
      loadPack("/SPRITE.pak", 31);
      loadPack("/SPRITE.pak", 32);
      loadPack("/SPRITE.pak", 33);
      loadPack("/SPRITE.pak", 34);
      loadPack("/SPRITE.pak", 35);

      break;
    case 8:
      loadPack("/SPRITE.pak", 36);
      loadPack("/SPRITE.pak", 37);

      break;
    case 9:
      // Loads every id listed in carSpriteGroups (38-54), plus 75.
      for (int k = 0; k < 6; k++)
        for (int m = 0; m < carSpriteGroups[k].length; m++)
          loadPack("/SPRITE.pak", carSpriteGroups[k][m]);

      loadPack("/SPRITE.pak", 75);

      break;
    case 15:
      releaseResource();

      System.gc();
      break;
    case 17:
    {
      int i;
      // The draw helpers paint through the static graphics field, so it is pointed at each
      // offscreen banner and restored after the loop.
      Graphics savedGraphics = graphics;
      // Pre-render one 240x48 banner per car: the car itself if unlocked, its price otherwise
      for (i = 0; i < 6; i++)
      {
        Image banner;
        graphics = (banner = Image.createImage(240, 48)).getGraphics();
        if (i < unlockedTracks)
        {
          loadImages(4 + i, 0, 1);
          // Anchor 20 is TOP | LEFT. Each car is raised by its bannerRaise entry, so car 0 is
          // drawn at y = -15.
          drawImage(imageBank[4 + i][0], 0, -bannerRaise[i], 20);
          releaseImages(4 + i);
        } else {
          graphics.setColor(0);
          fillRect(0, 0, 240, 48);

          // Needs text block 0 in textLines (case 12 with true) and sheet 0 from case 10. Car 2
          // shows the text followed by "5000 $".
          String priceText = new String(textLines[94]) + " " + trackPrices[i] + " $";
          textRenderer.sprite = spriteSheets[0];
          textRenderer.palette = 0;
          drawTextString(priceText, 0, 120, 22, 3);
        }
        // The banner replaces frame 0 of image row 4 + i; the source data is dropped, so that row
        // cannot be rebuilt from spriteData afterwards.
        imageBank[4 + i][0] = banner;
        spriteData[4 + i] = null;
      }
      graphics = savedGraphics;
      break;
    }
    case 18:
      loadImages(2, 0, 1);
      loadImages(3, 0, 1);
      loadImages(28, 0, 1);
      loadImages(29, 0, 3);
      loadImages(29, 1, 3);
      loadImages(29, 2, 3);
      loadImages(27, 0, 3);
      loadImages(27, 1, 3);
      loadImages(27, 2, 3);

      // Frames for 27 and 29 are built before their data is dropped; 2, 3 and 28 keep theirs.
      spriteData[27] = null;
      spriteData[29] = null;

      break;
    default:
      break;
    }
  }

  /**
   * Releases loaded sheets and images. True also frees sheets 1-3 and the texts; sheet 0 is never
   * released here.
   */
  public static final void prepareLoading(boolean fullRelease)
  {
    int i;
    // Renderer references are cleared first so nothing draws with a sheet released below.
    textRenderer.frameCache = null;
    textRenderer.sprite = null;
    bitmapDrawer.frameCache = null;
    bitmapDrawer.sprite = null;
    if (fullRelease)
    {
      if (spriteSheets[1] != null)
      {
        spriteSheets[1].release();
        spriteSheets[1] = null;
      }
      if (spriteSheets[2] != null)
      {
        spriteSheets[2].release();
        spriteSheets[2] = null;
      }
      if (spriteSheets[3] != null)
      {
        spriteSheets[3].release();
        spriteSheets[3] = null;
      }
    }
    if (spriteSheets[4] != null)
    {
      spriteSheets[4].release();
      spriteSheets[4] = null;
    }
    for (i = 0; i < 6; i++) {
      if (spriteSheets[5 + i] != null)
      {
        spriteSheets[5 + i].release();
        spriteSheets[5 + i] = null;
      }
    }
    if (spriteSheets[31] != null)
    {
      spriteSheets[31].release();
      spriteSheets[31] = null;
    }
    releaseImages(1);
    releaseImages(2);
    releaseImages(3);
    releaseImages(29);
    releaseImages(28);
    releaseImages(26);
    releaseImages(27);
    for (i = 0; i < 6; i++)
      releaseImages(30 + i);
    for (i = 0; i < 2; i++)
      releaseImages(36 + i);
    for (i = 0; i < 6; i++) {
      releaseImages(4 + i);
    }
    for (i = 0; i < 6; i++)
      for (int j = 0; j < carSpriteGroups[i].length; j++)
        releaseImages(carSpriteGroups[i][j]);
    if (carTable != null)
    {
      for (int k = 0; k < 6; k++)
        if (carTable[k] != null)
        {
          for (int m = 0; m < carTable[k].length; m++) {
            carTable[k][m] = null;
          }
          carTable[k] = null;
        }
      carTable = null;
    }
    if (fullRelease)
    {
      // Must run before the loop below clears spriteData, since it builds from spriteData[26].
      if (spriteData[26] != null) {
        loadImages(26, 3, 1);
      }
      releaseTexts();
      textRenderer.sprite = spriteSheets[0];
      textRenderer.palette = 0;
    }
    for (i = 0; i < spriteData.length; i++) {
      spriteData[i] = null;
    }
    System.gc();
  }

  /**
   * Per car, after 23 skipped bytes: a 7-int header, frames 1-32 of three shorts each, then a
   * palette whose length byte is also kept in header slot 6.
   */
  public static final void loadCarTable()
  {
    carTable = new int[6][][];
    openResource("/CAR.pak");
    for (int i = 0; i < 6; i++)
    {
      carTable[i] = new int[34][];
      seekResource(i);
      try {
        skipBytes(23);
        carTable[i][0] = new int[7];
        carTable[i][0][0] = readUnsignedShort();
        int engine = readUnsignedShort();
        // Splits one short into 4, 2 and 10 bit fields: 0x5A07 gives 5, 2 and 519.
        carTable[i][0][1] = ((engine & 0xF000) >> 12);
        carTable[i][0][2] = ((engine & 0xC00) >> 10);
        carTable[i][0][3] = (engine & 0x3FF);
        carTable[i][0][4] = readByte();
        carTable[i][0][5] = readUnsignedShort();
        for (int k = 1; k < 33; k++)
        {
          carTable[i][k] = new int[3];
          for (int m = 0; m < 3; m++)
            carTable[i][k][m] = readUnsignedShort();
        }
        int paletteLength = readUnsignedByte();
        carTable[i][0][6] = paletteLength;
        carTable[i][33] = new int[paletteLength];
        // Opaque ARGB colours read as R, G, B bytes
        for (int m = 0; m < paletteLength; m++)
          carTable[i][33][m] = (255 << 24 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
      }
      catch (Exception ex) {
      }
    }
    releaseResource();
  }

  /**
   * Format: a count, then each entry as a length followed by that many bytes. On a read error the
   * result is null if the count was not read; otherwise later entries stay null.
   */
  public static final byte[][] loadTexts(int block)
  {
    byte[][] texts = null;
    openResource("/TEXT.pak");
    seekResource(block);
    try {
      // The short cast turns counts above 32767 negative, which throws.
      texts = new byte[(short)readUnsignedShort()][];
      for (int k = 0; k < texts.length; k++)
      {
        byte[] text = new byte[(short)readUnsignedShort()];
        readBytes(text, text.length);
        texts[k] = text;
      }
    } catch (Exception ex) {
    }
    releaseResource();
    return texts;
  }

  public static final void releaseTexts()
  {
    if (textLines != null)
    {
      for (int i = 0; i < textLines.length; i++)
        textLines[i] = null;
      textLines = null;
    }
  }

  public static final void loadTrackData(int track)
  {
    openResource("/TRACK.pak");
    seekResource(track);
    loadParams = new int[6];
    try
    {
      loadParams[0] = readUnsignedByte();

      // Alpha byte of the opaque colours read below
      int alpha = 255;

      colorBright = (alpha << 24 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
      roadWideTint = (alpha << 24 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
      roadNarrowTint = (alpha << 24 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
      colorQuaternary = (alpha << 24 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
      fadeStart = readUnsignedShort();
      loadParams[1] = readUnsignedByte();
      loadParams[2] = readUnsignedByte();
      loadParams[3] = readUnsignedShort();
      loadParams[4] = readUnsignedShort();
      loadParams[5] = readUnsignedShort();
      readUnsignedByte();
      readUnsignedByte();
      readUnsignedByte();

      readUnsignedByte();
      readUnsignedByte();
      readUnsignedByte();

      readUnsignedByte();
      readUnsignedByte();
      readUnsignedByte();
      roadHalfWidth = readUnsignedShort();
      laserCharge = readUnsignedShort();
      readUnsignedShort();
      laserMax = (alpha << 24 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
      bombCount = (alpha << 24 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);

      byte laneInfo;
      // The low 7 bits give roadLaneCount, which sizes laneFlags and divides laneSpacing, so 0 throws
      // at the division. The top bit sets hasFinishLine.
      roadLaneCount = (byte)((laneInfo = (byte)readUnsignedByte()) & 0x7F);
      hasFinishLine = ((laneInfo & 0x80) != 0);
      laneFlags = new byte[roadLaneCount];
      byte laneMasks = (byte)readUnsignedByte();
      // laneMargin is 16% of roadHalfWidth, and laneSpacing shares twice the rest among roadLaneCount
      // lanes. With roadHalfWidth 1000 and roadLaneCount 4: spacing 160, step 420, firstLaneOffset -840 +
      // 210 = -630.
      laneMargin = (roadHalfWidth * 16 / 100);
      laneSpacing = 2 * (roadHalfWidth - laneMargin) / roadLaneCount;

      // For 2, 3 and 4 lanes the final firstLaneOffset is -(roadLaneCount - 1) * laneSpacing / 2. No other
      // count is handled here.
      if (roadLaneCount == 2) {
        firstLaneOffset = (-laneSpacing);
      } else if (roadLaneCount == 3) {
        firstLaneOffset = (-laneSpacing - laneSpacing / 2);
      } else if (roadLaneCount == 4) {
        firstLaneOffset = (-2 * laneSpacing);
      }
      firstLaneOffset += laneSpacing / 2;
      // High nibble to routeMax, low nibble to routeTimer.
      routeMax = ((byte)((laneMasks & 0xF0) >>> 4) & 0xF);
      routeTimer = ((byte)(laneMasks & 0xF));
      leftLaneMask = 0;
      rightLaneMask = 0;
      // These are bit counts, not masks. leftLaneMask counts bits set in routeTimer; rightLaneMask
      // counts bits set in routeTimer but clear in routeMax, looking only at the low roadLaneCount
      // bits. routeTimer 0110 and routeMax 0100 give 2 and 1.
      for (int m = 0; m < roadLaneCount; m++) {
        if ((routeTimer >> m & 0x1) == 1)
          leftLaneMask += 1;
      }
      for (int m = 0; m < roadLaneCount; m++) {
        if (((routeTimer & ~routeMax) >> m & 0x1) == 1)
          rightLaneMask += 1;
      }
      colorDim = (alpha << 24 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
      segmentCount = readUnsignedShort();
      segmentCurves = new byte[segmentCount];
      segmentHills = new byte[segmentCount];
      segmentFlags = new byte[segmentCount];
      for (int m = 0; m < segmentCount; m++)
      {
        // Stored times 4 in a byte, so only raw values -32..31 keep their sign and size; 10
        // becomes 40.
        segmentCurves[m] = ((byte)(readByte() << 2));
        segmentHills[m] = ((byte)(readByte() << 2));
        segmentFlags[m] = ((byte)readByte());
      }

      skyColor = (alpha << 24 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
      groundColor = (alpha << 24 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
      groundFadeColor = (alpha << 24 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
      speedLineColor = (alpha << 24 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
      speedLineShade = (alpha << 24 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
      gateHeight = readUnsignedShort();
      roadHeightScale = readUnsignedShort();
      roadWidthScale = readUnsignedShort();
      actorCount = readUnsignedShort();
      actorIndex = readUnsignedShort();
      actorLimit = readUnsignedShort();
      actorTimer = readUnsignedShort();
      actorMode = readUnsignedShort();
      if (actorMode != 0)
      {
        actorStates = new int[actorMode];
        curveOffsets = new short[actorMode];
        curveEnds = new short[actorMode];
        for (int m = 0; m < actorMode; m++)
        {
          actorStates[m] = (alpha << 24 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
          curveOffsets[m] = readShort();
          curveEnds[m] = readShort();
        }
      } else {
        actorStates = null;
        curveOffsets = null;
        curveEnds = null;
      }
      int kindCount;
      signTypes = new int[kindCount = readUnsignedShort()];
      signDistances = new int[kindCount];
      signSpeeds = new int[kindCount];
      collisionMap = new byte[kindCount];
      paletteData = new byte[kindCount];
      objectSprites = new byte[kindCount][];
      objectTypes = new byte[kindCount][];
      for (int m = 0; m < kindCount; m++)
      {
        byte spriteSheet = (byte)readUnsignedByte();
        byte spriteImage = (byte)readUnsignedByte();
        byte spriteFrame = (byte)readUnsignedByte();
        byte objectSheet = (byte)readUnsignedByte();
        byte objectImage = (byte)readUnsignedByte();
        byte objectBehaviour = (byte)readUnsignedByte();
        // A 0xFF byte marks an absent field. objectSprites[m] is null when the first byte is absent;
        // objectTypes[m] is null only when all three object bytes are.
        if (spriteSheet != -1)
        {
          objectSprites[m] = new byte[3];
          objectSprites[m][0] = spriteSheet;
          objectSprites[m][1] = spriteImage;
          objectSprites[m][2] = spriteFrame;
        }
        if ((objectSheet != -1) || (objectImage != -1) || (objectBehaviour != -1))
        {
          objectTypes[m] = new byte[3];
          objectTypes[m][0] = objectSheet;
          objectTypes[m][1] = objectImage;
          objectTypes[m][2] = objectBehaviour;
        }
        signTypes[m] = readUnsignedShort();
        signDistances[m] = readUnsignedShort();
        signSpeeds[m] = readUnsignedShort();
        collisionMap[m] = ((byte)readByte());
        paletteData[m] = ((byte)readByte());
        // Scales the raw distance by 640*512/(focalLength*100); raw 100 with focalLength 256 gives
        // 1280. The product stays within int only for raw values up to 6553, and a focalLength of
        // 0 throws and ends parsing.
        signDistances[m] = signDistances[m] * 640 * 512 / (focalLength * 100);
      }
      animationCount = readShort();
      animationLengths = new byte[animationCount];
      animationFrames = new short[animationCount][][];
      frameDurations = new int[animationCount];
      for (int m = 0; m < animationCount; m++)
      {
        animationLengths[m] = ((byte)readByte());
        // The frame count is a signed byte, so a stored count above 127 gives a negative size and
        // throws.
        animationFrames[m] = new short[animationLengths[m]][];
        frameDurations[m] = readUnsignedShort();

        for (int p = 0; p < animationLengths[m]; p++)
        {
          byte kind;
          // Record kinds 0-4 have fixed lengths: three bytes, four shorts, six shorts, four
          // shorts, two shorts. Any other kind leaves the entry null and reads nothing more for
          // it.
          if ((kind = (byte)readByte()) == 0)
          {
            animationFrames[m][p] = new short[4];
            animationFrames[m][p][0] = kind;
            animationFrames[m][p][1] = ((short)readUnsignedByte());
            animationFrames[m][p][2] = ((short)readUnsignedByte());
            animationFrames[m][p][3] = ((short)readUnsignedByte());
          }
          else if (kind == 1)
          {
            animationFrames[m][p] = new short[5];
            animationFrames[m][p][0] = kind;
            animationFrames[m][p][1] = ((short)readUnsignedShort());
            animationFrames[m][p][2] = ((short)readUnsignedShort());
            animationFrames[m][p][3] = ((short)readUnsignedShort());
            animationFrames[m][p][4] = ((short)readUnsignedShort());
          }
          else if (kind == 2)
          {
            animationFrames[m][p] = new short[7];
            animationFrames[m][p][0] = kind;
            animationFrames[m][p][1] = ((short)readUnsignedShort());
            animationFrames[m][p][2] = ((short)readUnsignedShort());
            animationFrames[m][p][3] = ((short)readUnsignedShort());
            animationFrames[m][p][4] = ((short)readUnsignedShort());
            animationFrames[m][p][5] = ((short)readUnsignedShort());
            animationFrames[m][p][6] = ((short)readUnsignedShort());
          }
          else if (kind == 3)
          {
            animationFrames[m][p] = new short[5];
            animationFrames[m][p][0] = kind;
            animationFrames[m][p][1] = ((short)readUnsignedShort());
            animationFrames[m][p][2] = ((short)readUnsignedShort());
            animationFrames[m][p][3] = ((short)readUnsignedShort());
            animationFrames[m][p][4] = ((short)readUnsignedShort());
          }
          else if (kind == 4)
          {
            animationFrames[m][p] = new short[3];
            animationFrames[m][p][0] = kind;
            animationFrames[m][p][1] = ((short)readUnsignedShort());
            animationFrames[m][p][2] = ((short)readUnsignedShort());
          }
        }
      }
      obstacleCount = (short)readUnsignedShort();
      obstacleKinds = new byte[obstacleCount];
      obstacleLanes = new short[obstacleCount];
      for (int m = 0; m < obstacleCount; m++)
      {
        obstacleKinds[m] = ((byte)readUnsignedByte());
        obstacleLanes[m] = ((short)readUnsignedShort());
      }
      segmentObjects = new short[segmentCount];
      for (int m = 0; m < segmentCount; m++)
      {
        short entry;
        // Object entries (0x6000) are dropped in modes 1 and 3 unless the object is of kind 0 or 1
        if (((entry = (short)readUnsignedShort()) & 0xF000) == 24576)
        {
          int type = obstacleKinds[entry & 0x7FF] & 0xFF;
          int behaviour = objectTypes[type][2];
          if (((raceSetup[2] != 1) && (raceSetup[2] != 3)) || (behaviour == 0) || (behaviour == 1))
            segmentObjects[m] = entry;
          else
            segmentObjects[m] = 0;
        }
        else {
          segmentObjects[m] = entry;
        }
      }
      // Rows 0-4 are kept apart from track data; track tile i uses row 5 + i, as loadTrackSprites
      // does with loadSprite(5 + i, ...).
      frameImages = new Image[5 + kindCount][][];
      framePixels = new int[5 + kindCount][][];
      frameWidths = new int[5 + kindCount][];
      frameHeights = new int[5 + kindCount][];
      carSpeeds = new int[5 + kindCount][];
      frameOffsetsX = new int[5 + kindCount][];
      frameOffsetsY = new int[5 + kindCount][];

      racerCount = (byte)readUnsignedByte();
      // Two extra rows stay zero-filled beyond the racerCount read from the file.
      Unit.racerRows = new int[racerCount + 2][];
      for (int m = 0; m < racerCount + 2; m++)
        Unit.racerRows[m] = new int[7];
      for (int m = 0; m < racerCount; m++)
      {
        Unit.racerRows[m][0] = readUnsignedByte();
        Unit.racerRows[m][1] = readUnsignedShort();
        Unit.racerRows[m][2] = readUnsignedByte();
        Unit.racerRows[m][5] = readUnsignedByte();
        Unit.racerRows[m][3] = readUnsignedShort();
        Unit.racerRows[m][4] = Unit.racerRows[m][5];
        Unit.racerRows[m][6] = -1;
        // Turns a percentage into 8.8 fixed point: 50 becomes (50 << 8) / 100 = 128.
        Unit.racerRows[m][0] = (short)((Unit.racerRows[m][0] << 8) / 100);
        Unit.racerRows[m][2] *= 1000;
      }
      cameraHeightPresets = new int[3];
      cameraHeightPresets[0] = 115200;
      cameraHeightPresets[1] = 110080;
      cameraHeightPresets[2] = 104960;
      focalLengthPresets = new int[3];
      focalLengthPresets[0] = 32768;
      focalLengthPresets[1] = 29184;
      focalLengthPresets[2] = 26880;
      cameraBobPresets = new int[3];
      cameraBobPresets[0] = 0;
      cameraBobPresets[1] = 1792;
      cameraBobPresets[2] = 3584;
      
      // These flags are reset only when the whole track parsed; a failure partway leaves them
      // unchanged.
      hasSave = false;
      loaded = false;
    }
    catch (Exception ex)
    {
    }
    
    releaseResource();
  }

  /**
   * False registers flags and entries for tiles and, when collisionMap bit 1 is set, for their
   * objects. True builds tile images, loads each tile into slot 5 + i, then frees the images and
   * sets objectSprites to null, so the false pass must come first.
   */
  public static final void loadTrackSprites(boolean buildImages)
  {
    int[] frames = new int[1];
    if (buildImages)
    {
      for (int i = 0; i < objectSprites.length; i++)
      {
        if (objectSprites[i] == null)
          continue;
        byte image = objectSprites[i][1];
        // Tiles sharing a sprite id build its image only once, and its data is freed straight
        // after.
        if (imageBank[image][0] == null)
        {
          loadImages(image, 0, 1);
          spriteData[image] = null;
        }
      }
      System.gc();
    }
    for (int i = 0; i < objectSprites.length; i++)
    {
      if (objectSprites[i] == null)
        continue;
      byte sheet = objectSprites[i][0];
      byte image = objectSprites[i][1];
      int frame = objectSprites[i][2];
      if (buildImages)
      {
        // One-element array reused to pass the tile value into loadSprite.
        frames[0] = frame;
        loadSprite(5 + i, sheet, image, frames, 0);
      }
      else
      {
        requestSprite(image, true, -1);
        requestSheet(sheet, null);
      }
      if (((collisionMap[i] & 0x2) == 0) || (objectTypes[i] == null))
        continue;
      byte objectSheet = objectTypes[i][0];
      byte objectImage = objectTypes[i][1];
      if (objectSheet < 0)
        continue;
      if (buildImages)
        continue;
      requestSprite(objectImage, false, 0);
      requestSheet(objectSheet, null);
    }

    if (buildImages)
    {
      for (int i = 0; i < objectSprites.length; i++)
      {
        if (objectSprites[i] == null)
          continue;
        byte image = objectSprites[i][1];
        if (imageBank[image][0] != null)
          releaseImages(image);
        objectSprites[i] = null;
      }
      objectSprites = null;
    }
    System.gc();
  }

  /**
   * Reads roadBitmaps, colours and loadParams[3..5] set by loadTrackData, then nulls roadBitmaps and
   * loadParams, so it runs once per track load.
   */
  public static final void buildRoadStrips()
  {
    stripMinWidth = 30;
    stripMaxWidth = 700;
    roadStrips = new Image[2][150];
    roadLineHeight = 1;
    byte[][] bitmaps;
    buildMirroredBitmaps(bitmaps = new byte[2][], roadBitmaps);
    buildScaledStrips(bitmaps, roadStrips, stripMaxWidth, stripMinWidth, 0, roadLineHeight, roadWideTint, roadNarrowTint, loadParams[5], loadParams[4], loadParams[3]);

    roadBitmaps[1] = null;
    roadBitmaps[0] = null;
    bitmaps[1] = null;
    bitmaps[0] = null;
    roadBitmaps = null;

    loadParams = null;

    System.gc();
  }
   /**
    * Thresholds must ascend. The leading zeros mean the first two levels are always reached.
    */
   public static int[] modeThresholds = new int[] {0, 0, 20000, 90000};
   public static String[] engineTypes = new String[] {"V", "I", "L"};
   public static int previousKeys;
   public static int currentKeys;
   public static int halfCycle;
   public static int quarterCycle;
   public static long elapsedTime;
   public static int frameDelta;
   public static int animFrame;
   public static boolean scrollUp;
   public static int[] stateStack;
   public static int[] menuIndexStack;
   public static String[] lineBuffer;
   public static Image[] images;
   public static int cursorY2;
   public static int cursor;
   public static int photoTimer;
   public static short[] sinTable;
   public static boolean metricUnits;
   public static boolean bossActive;
   public static int overallPoints;
   public static int unlockedCars;
   public static int[] upgradeChoices;
   public static int newCarsMask;
   public static int newModesMask;
   public static int[] newUpgradesMask;

   // Builds bitmaps of double width: each row is copied and then mirrored into its right half.
   public static final void buildMirroredBitmaps(byte[][] target, byte[][] source) {
      for(int bitmap = 0; bitmap < 2; ++bitmap) {
         int sourceWidth = source[bitmap][0] & 255;
         int height = source[bitmap][1] & 255;
         int width = sourceWidth * 2;
         // Layout is a 2-byte header (width, height), a 768-byte RGB palette of 256 entries, then
         // width * height palette indices.
         target[bitmap] = new byte[770 + width * height];
         // The width is stored in one byte and read back with & 255, so the source width must stay
         // at 127 or below.
         target[bitmap][0] = (byte)width;
         target[bitmap][1] = (byte)height;
         System.arraycopy(source[bitmap], 2, target[bitmap], 2, 768);
         int sourceOffset = 770;
         int targetOffset = 770;

         for(int row = 0; row < height; ++row) {
            System.arraycopy(source[bitmap], sourceOffset, target[bitmap], targetOffset, sourceWidth);
            sourceOffset += sourceWidth;
            targetOffset += width;
         }

         int readPos = 770;
         int writePos = 770 + width - 1;

         for(int row = 0; row < height; ++row) {
            for(int count = width >> 1; count != 0; --count) {
               target[bitmap][writePos--] = target[bitmap][readPos++];
            }

            // After width / 2 bytes, writePos sits at the left half's last index. Adding width +
            // width / 2 reaches the next row's last index, e.g. width 8: 773 + 12 = 785 = 778 + 7.
            // readPos then skips the right half.
            writePos += width + (width >> 1);
            readPos += width >> 1;
         }
      }

   }

   // Creates one image strip per width step, tinted towards a colour near both ends of the width range.
   public static final void buildScaledStrips(byte[][] bitmaps, Image[][] strips, int maxWidth, int minWidth, int padding, int height, int wideTint, int narrowTint, int fadeStart, int fadeEnd, int lineDivisor) {
      int[] row = new int[maxWidth * 2];
      int[] palette = new int[256];

      for(int bitmap = 0; bitmap < 2; ++bitmap) {
         int lineCount = bitmaps[bitmap][1] & 255;
         int stripIndex = 0;
         int width = minWidth;
         int tint = 0;

         // Width grows by 5, so strips needs (maxWidth - minWidth) / 5 + 1 slots per bitmap.
         while(width <= maxWidth) {
            int amount = 0;
            if(width >= fadeStart) {
               // Tint strength rises from 0 at fadeStart to 256 at maxWidth, e.g. fadeStart 100,
               // maxWidth 200 and width 150 give 128. This needs fadeStart < maxWidth, and fadeEnd
               // > minWidth, whenever those ranges are reached.
               amount = (width - fadeStart << 8) / (maxWidth - fadeStart);
               tint = wideTint;
            } else if(width <= fadeEnd) {
               amount = (fadeEnd - width << 8) / (fadeEnd - minWidth);
               tint = narrowTint;
            }

            if(amount != 0) {
               buildTintedPalette(palette, bitmaps[bitmap], tint, amount, -1);
            } else {
               buildPalette(palette, bitmaps[bitmap], -1);
            }

            int scale = 256000 / width;
            // Narrower strips take later bitmap lines, e.g. width 100, lineCount 64 and
            // lineDivisor 1000 give 2560 * 63 / 1000 = 161, and 161 % 64 = 33.
            int line = scale * (lineCount - 1) / lineDivisor % lineCount;
            scaleRowMirrored(row, palette, bitmaps[bitmap], 0, width, line);
            // Copies the first row into the image's second row. It must run after
            // scaleRowMirrored, which also writes one entry at index width. Since row holds
            // maxWidth * 2 ints, height may be at most 2.
            System.arraycopy(row, 0, row, width, width);
            strips[bitmap][stripIndex] = Image.createRGBImage(row, width, height, false);
            width += 5;
            ++stripIndex;
            if(++line >= lineCount) {
            }
         }
      }

      System.gc();
   }

   // Samples one bitmap line at the given width with linear filtering, filling the row from both ends.
   public static final void scaleRowMirrored(int[] row, int[] palette, byte[] bitmap, int start, int width, int line) {
      int fullWidth = width;
      int sourceWidth = bitmap[0] & 255;
      // Positions are 24.8 fixed point. The shift applies to the whole sum, which skips the 2-byte
      // header and the 768-byte palette. Starting half a step in samples pixel centres.
      int lineStart = sourceWidth * line + 768 + 2 << 8;
      int step = (sourceWidth << 8) / width;
      int sample = lineStart + (step >> 1);

      // Runs fullWidth / 2 + 1 times, filling the left half forwards and the right half backwards
      // from index fullWidth. The strip comes out symmetric, and only the first half of the source
      // line is read.
      for(; width >= fullWidth / 2; --width) {
         // Blends with the next byte only when the position falls between bytes and that byte
         // exists. Otherwise it takes the nearest byte as is.
         if((sample & 255) > 0 && sample >> 8 < bitmap.length - 1) {
            int fraction = sample & 255;
            int left = palette[bitmap[sample >> 8] & 255];
            int right = palette[bitmap[(sample >> 8) + 1] & 255];
            int color = ((left & 0xff) * (255 - fraction) + (right & 0xff) * fraction) / 255 & 0xff
                  | ((left & 0xff00) * (255 - fraction) + (right & 0xff00) * fraction) / 255 & 0xff00
                  | ((left >> 16 & 0xff) * (255 - fraction) + (right >> 16 & 0xff) * fraction) / 255 << 16
                  | ((left >>> 24) * (255 - fraction) + (right >>> 24) * fraction) / 255 << 24;
            row[start++] = color;
            row[width] = color;
         } else {
            row[start++] = palette[bitmap[sample >> 8] & 255];
            row[width] = palette[bitmap[sample >> 8] & 255];
         }

         sample += step;
      }

   }

   // Reads the bitmap's RGB palette, mixed with the tint colour by amount/256.
   public static final void buildTintedPalette(int[] palette, byte[] bitmap, int tint, int amount, int transparentIndex) {
      int tintRed = (tint >> 16 & 255) * amount;
      int tintGreen = (tint >> 8 & 255) * amount;
      int tintBlue = (tint & 255) * amount;
      int remaining = 256 - amount;
      int offset = 2;
      int index = 0;

      while(index < 256) {
         int red = bitmap[offset++] & 255;
         int green = bitmap[offset++] & 255;
         int blue = bitmap[offset++] & 255;
         if(index == transparentIndex) {
            palette[index++] = 0;
         } else {
            // Each channel is (tint * amount + colour * (256 - amount)) >> 8, so 256 gives the
            // pure tint and 0 the bitmap colour. A transparentIndex of -1 matches no entry.
            palette[index++] = 0xff000000 | tintRed + red * remaining >> 8 << 16 | tintGreen + green * remaining >> 8 << 8 | tintBlue + blue * remaining >> 8;
         }
      }

   }

   public static final void buildPalette(int[] palette, byte[] bitmap, int transparentIndex) {
      int offset = 2;
      int index = 0;

      while(index < 256) {
         int red = bitmap[offset++] & 255;
         int green = bitmap[offset++] & 255;
         int blue = bitmap[offset++] & 255;
         if(index == transparentIndex) {
            palette[index++] = 0;
         } else {
            palette[index++] = 0xff000000 | red << 16 | green << 8 | blue;
         }
      }

   }

   public static final int blendColors(int first, int second, int weight) {
      // Weight 255 returns first and 0 returns second. Only values above 255 are clamped, and the
      // result is always opaque.
      if(weight > 255) {
         weight = 255;
      }

      return 0xff000000 | (first >> 16 & 255) * weight / 255 + (second >> 16 & 255) * (255 - weight) / 255 << 16
            | (first >> 8 & 255) * weight / 255 + (second >> 8 & 255) * (255 - weight) / 255 << 8
            | (first & 255) * weight / 255 + (second & 255) * (255 - weight) / 255;
   }

   // 16.16 fixed-point multiplication.
   public static final int fixedMul(int first, int second) {
      // The long product keeps the multiplication from overflowing before the shift, e.g. 0x8000 *
      // 0x8000 (0.5 * 0.5) gives 0x4000.
      return (int)((long)first * second >> 16);
   }

   // Polynomial sine approximation in 16.16 fixed point, folded into the first quarter.
   public static final int fixedSin(int angle) {
      // Angles are expected in [0, 2 * halfCycle]; negative angles are not folded.
      int sign = 1;
      if(angle > quarterCycle && angle <= halfCycle) {
         angle = halfCycle - angle;
      } else if(angle > halfCycle && angle <= halfCycle + quarterCycle) {
         angle -= halfCycle;
         sign = -1;
      } else if(angle > halfCycle + quarterCycle) {
         angle = (halfCycle << 1) - angle;
         sign = -1;
      }

      int square = fixedMul(angle, angle);
      // The coefficients are about 1, 1/6 and 1/120 in 16.16, an odd series for sin x. So angle is
      // radians in 16.16, halfCycle must hold pi on that scale, and after folding angle lies in
      // [0, quarterCycle].
      return sign * fixedMul(fixedMul(fixedMul(498, square) - 10882, square) + 65536, angle);
   }

   public static final void initSineTable() {
      try {
         sinTable = new short[5120];

         for(int index = 0; index < 5120; ++index) {
            // Index 4096 spans one full period. The 1024 extra entries repeat the first quarter,
            // so sinLookup can read up to a quarter turn past a full one.
            int angle = index * halfCycle * 2 / 4096;
            // Stored as sin / 32, at most 2048, so it fits a short. The lookups double it to a
            // scale where 4096 is 1.0.
            sinTable[index] = (short)((fixedSin(angle) >> 4) / 2);
         }
      } catch (Exception ex) {
      }

      System.gc();
   }

   // Cosine lookup: the table entry a quarter period ahead.
   public static final int cosLookup(int angle) {
      // Angles use 256 per turn: angle * 16 indexes the table and 1024 is a quarter turn. The sum
      // is masked, so any non-negative angle wraps.
      return sinTable[1024 + (angle * 4096 >> 8) & 4095] << 1;
   }

   public static final int sinLookup(int angle) {
      // Not masked, so angle must lie in 0..319 to stay inside the 5120 entries.
      return sinTable[angle * 4096 >> 8] << 1;
   }

   public static final void drawSeparator(int x, int y) {
      graphics.setColor(0);
      graphics.drawLine(x, y - 1, x + 240, y - 1);
      // Anchor 20 is Graphics.TOP | Graphics.LEFT.
      drawImage(imageBank[2][0], x, y, 20);
      graphics.drawLine(x, y + 1, x + 240, y + 1);
   }

   public static final void drawSelectionBar(int x, int y, int spacing, boolean withMarker) {
      graphics.setColor(0);
      fillRect(0, y + 1 + spacing * menuIndex - fontMetrics[0][1] / 2, 240, fontMetrics[0][1] + 2);
      drawImage(imageBank[3][0], x, y + 1 + spacing * menuIndex - fontMetrics[0][1] / 2, 20);
      drawImage(imageBank[3][0], x, y + 1 + spacing * menuIndex + fontMetrics[0][1] / 2, 20);
      if(withMarker) {
         bitmapDrawer.sprite = spriteSheets[3];
         bitmapDrawer.setFrame(1);
         bitmapDrawer.draw(x, y + 1 + spacing * menuIndex);
      }

   }

   public static final void drawHighlightBar(int y, int spacing) {
      graphics.setColor(0);
      graphics.drawRect(21, y + 2 + spacing * menuIndex - fontMetrics[0][1] / 2, 198, fontMetrics[0][1]);
      graphics.setColor(2043745);
      graphics.fillRect(22, y + 3 + spacing * menuIndex - fontMetrics[0][1] / 2, 197, fontMetrics[0][1] - 1);
   }

   public static final void drawNarrowBar(int y, int spacing) {
      graphics.setColor(0);
      graphics.drawRect(41, y + 2 + spacing * menuIndex - fontMetrics[0][1] / 2, 158, fontMetrics[0][1]);
      graphics.setColor(2043745);
      graphics.fillRect(42, y + 3 + spacing * menuIndex - fontMetrics[0][1] / 2, 157, fontMetrics[0][1] - 1);
   }

   public static final void drawLabels(int rightLabel, int leftLabel) {
      bitmapDrawer.sprite = spriteSheets[3];
      textRenderer.sprite = spriteSheets[1];
      textRenderer.palette = 0;
      // A label index of -1 skips that side. The font is reset to sheet 0 afterwards for later
      // text.
      if(leftLabel != -1) {
         bitmapDrawer.setFrame(2);
         bitmapDrawer.draw(0, 320);
         drawTextBlock(textLines[leftLabel], 1, 8, 318, 36);
      }

      if(rightLabel != -1) {
         bitmapDrawer.setFrame(3);
         bitmapDrawer.draw(240, 320);
         drawTextBlock(textLines[rightLabel], 1, 232, 318, 40);
      }

      textRenderer.sprite = spriteSheets[0];
      textRenderer.palette = 0;
   }

   public static final boolean hasNewKeyPress() {
      return (currentKeys & ~previousKeys) != 0;
   }

   public static final void handleInput() {
      clearKeys();
   }

   // Returns 1 on confirm, -1 on back and 0 otherwise; soundFlags selects which actions play a sound.
   public static final int handleMenuInput(int itemCount, int soundFlags) {
      // Actions fire on key release: bits set in previousKeys but cleared in currentKeys. If several are
      // released together, up wins over down and confirm over back. itemCount must be at least 1.
      if((~currentKeys & previousKeys & 513) != 0) {
         menuIndex = menuIndex == 0?itemCount - 1:menuIndex - 1;
         // Sound bit 4 covers moves, bit 2 back, and bit 1 confirm.
         if((soundFlags & 4) != 0) {
            playSound(3, 1);
         }

         return 0;
      } else if((~currentKeys & previousKeys & 32770) != 0) {
         menuIndex = menuIndex == itemCount - 1?0:menuIndex + 1;
         if((soundFlags & 4) != 0) {
            playSound(3, 1);
         }

         return 0;
      } else if((~currentKeys & previousKeys & 4112) == 0 && (~currentKeys & previousKeys & 2097152) == 0) {
         if((~currentKeys & previousKeys & 5242880) != 0) {
            if((soundFlags & 2) != 0) {
               playSound(4, 1);
            }

            return -1;
         } else {
            return 0;
         }
      } else {
         if((soundFlags & 1) != 0) {
            playSound(4, 1);
         }

         return 1;
      }
   }

   public static final void pushState() {
      textRenderer.sprite = spriteSheets[0];
      textRenderer.palette = 0;
      if(lineBuffer != null) {
         for(int index = 0; index < lineBuffer.length; ++index) {
            lineBuffer[index] = null;
         }
      }

      if(images != null) {
         for(int index = 0; index < images.length; ++index) {
            images[index] = null;
         }
      }

      // The cursor is stored at the current depth before stateDepth grows and read back after it
      // shrinks. Every popState must therefore follow a pushState, and both stacks must be longer
      // than the deepest nesting.
      menuIndexStack[stateDepth] = menuIndex;
      images = null;
      scrollUp = false;
      menuIndex = 0;
      subIndex = 0;
      ++stateDepth;
      stateStack[stateDepth] = gamePhase;
      System.gc();
   }

   public static final void popState() {
      if(lineBuffer != null) {
         for(int index = 0; index < lineBuffer.length; ++index) {
            lineBuffer[index] = null;
         }
      }

      if(images != null) {
         for(int index = 0; index < images.length; ++index) {
            images[index] = null;
         }
      }

      images = null;
      // computeScrollOffset takes its sign from this flag: false after a push, true after a pop.
      scrollUp = true;
      menuIndex = 0;
      subIndex = 0;
      stateStack[stateDepth] = 0;
      --stateDepth;
      gamePhase = stateStack[stateDepth];
      menuIndex = menuIndexStack[stateDepth];
      System.gc();
   }

   public static final int computeScrollOffset(int index) {
      int steps;
      if(scrollUp) {
         steps = -index + (stateTimer - 1);
         if(steps < 0) {
            steps = 0;
         }

         // Offsets move in 20-pixel steps, e.g. stateTimer 3 with index 0 gives -40 here. Outside
         // detail mode, index 7 gives 4 steps, 80.
         return -steps * 20;
      } else {
         steps = index - 5 + (stateTimer - 1);
         if(steps < 0) {
            steps = 0;
         }

         return steps * 20;
      }
   }

   // Unpacks the chosen option of each of the eight upgrade slots from the car's bit mask.
   public static final void loadSelection() {
      int car = raceSetup[0];

      // upgradeChoices[car] holds eight 4-bit slots, each with one bit marking its option: slot =
      // bit / 4, option = bit % 4. If a nibble has several bits the highest wins, and a slot with
      // none keeps its current raceSetup value.
      for(int bit = 0; bit < 32; ++bit) {
         if((upgradeChoices[car] & 1 << bit) != 0) {
            raceSetup[4 + bit / 4] = bit % 4;
         }
      }

   }

   public static final void storeSelection() {
      int car = raceSetup[0];

      for(int slot = 0; slot < 8; ++slot) {
         int option = raceSetup[slot + 4];
         upgradeChoices[car] &= ~(15 << (slot << 2));
         // Option must be 0..3, or the bit lands in the next slot's nibble; e.g. slot 2 with
         // option 3 sets bit 11.
         upgradeChoices[car] |= 1 << (slot << 2) + option;
      }

   }

   public static final void loadCarSprites() {
      int car = raceSetup[0];

      for(int part = 0; part < carSpriteGroups[car].length; ++part) {
         if(part == 0) {
            int variant;
            // Cars at or above unlockedCars have not been reached in updateUnlocks, so they take the
            // default variant from their first row.
            if(car >= unlockedCars) {
               variant = carTable[car][0][6];
            } else {
               variant = raceSetup[4];
            }

            loadImages(carSpriteGroups[car][part], variant, 1);
         } else if(part == 1) {
            loadImages(carSpriteGroups[car][part], 0, 1);
         } else if(part == 2 && raceSetup[7] != 0) {
            loadImages(carSpriteGroups[car][part], raceSetup[7] - 1, 1);
         } else if(part == 3 && raceSetup[6] != 0) {
            loadImages(carSpriteGroups[car][part], raceSetup[6] - 1, 1);
         }
      }

   }

   // Fills the four stat lines of a car, including the percentage bonuses of the fitted upgrades.
   public static final void buildCarStats(int carIndex) {
      int speedBonus = 0;
      int powerBonus = 0;
      int accelBonus = 0;
      int weightBonus = 0;
      int speed;
      int power;
      int accel;
      int weight;
      if(carIndex < unlockedCars) {
         for(int slot = 1; slot < 8; ++slot) {
            int option = raceSetup[slot + 4];
            int upgrade;
            // Upgrade rows sit at 1 + slot * 4 + option, and slot 0 adds no stat bonus. Bits
            // 13..15 hold the kind and the remaining bits a percentage.
            if((upgrade = carTable[raceSetup[0]][slot * 4 + 1 + option][2]) != 0) {
               int kind = (upgrade & 57344) >> 13;
               int amount = upgrade & ~57344;
               if(kind == 0) {
                  accelBonus -= amount / 2;
                  powerBonus += amount;
               } else if(kind == 1) {
                  speedBonus += amount;
                  powerBonus += amount;
               } else if(kind == 2) {
                  weightBonus += amount;
                  accelBonus += amount / 2;
               } else if(kind == 3) {
                  weightBonus -= amount;
                  accelBonus -= amount / 2;
               }
            }
         }

         // Percentages apply to the base with integer division, e.g. base 200 with +15 gives 230.
         speed = carTable[carIndex][0][0] + carTable[carIndex][0][0] * speedBonus / 100;
         power = carTable[carIndex][0][3] + carTable[carIndex][0][3] * powerBonus / 100;
         accel = carTable[carIndex][0][4] + carTable[carIndex][0][4] * accelBonus / 100;
         weight = carTable[carIndex][0][5] + carTable[carIndex][0][5] * weightBonus / 100;
         if(!metricUnits) {
            // Converts km/h to mph, e.g. 250 becomes 155.
            speed = speed * 62139 / 100000;
         }

         lineBuffer[0] = new StringBuffer().append(speed).append(metricUnits?" KM/H":" MPH").toString();
         lineBuffer[1] = new StringBuffer().append(engineTypes[carTable[carIndex][0][2]]).append(carTable[carIndex][0][1]).append(" ").append(power).append(" HP").toString();
         lineBuffer[2] = new StringBuffer().append(weight).append(" KG").toString();
         // Acceleration is held in tenths of a second, e.g. 57 shows as "5,7 S".
         lineBuffer[3] = new StringBuffer().append(accel / 10).append(",").append(accel % 10).append(" S").toString();
      } else {
         lineBuffer[0] = "????";
         lineBuffer[1] = "????";
         lineBuffer[2] = "????";
         lineBuffer[3] = "????";
      }

   }

   public static final void drawCarSprite(int carIndex, int x, int y) {
      bitmapDrawer.sprite = spriteSheets[5 + carIndex];
      bitmapDrawer.setFrame(0);
      bitmapDrawer.draw(x, y);
      // Draw order sets the layering: body, the raceSetup[6] part, frame 2 + raceSetup[5], then the
      // raceSetup[7] part.
      if(raceSetup[6] != 0) {
         bitmapDrawer.setFrame(5);
         bitmapDrawer.draw(x, y);
      }

      bitmapDrawer.setFrame(2 + raceSetup[5]);
      bitmapDrawer.draw(x, y);
      if(raceSetup[7] != 0) {
         bitmapDrawer.setFrame(6);
         bitmapDrawer.draw(x, y);
      }

   }

   public static final void updateUnlocks() {
      int level;
      // Counts thresholds in ascending order and stops at the first one missed, so each table must
      // ascend. Bits and scoreTable counts record only levels new since the last call; e.g.
      // overallPoints 70000 reaches 4 levels of trackPrices.
      for(level = 0; level < 4 && overallPoints >= modeThresholds[level]; ++level) {
         if(level >= unlockedModes) {
            newModesMask |= 1 << level;
         }
      }

      if(unlockedModes < level) {
         scoreTable[24] = level - unlockedModes;
         unlockedModes = level;
      }

      for(level = 0; level < 6 && overallPoints >= trackPrices[level]; ++level) {
         if(level >= unlockedTracks) {
            newTracksMask |= 1 << level;
         }
      }

      if(unlockedTracks < level) {
         scoreTable[25] = level - unlockedTracks;
         unlockedTracks = level;
      }

      for(level = 0; level < 6 && overallPoints >= carPrices[level]; ++level) {
         if(level >= unlockedCars) {
            newCarsMask |= 1 << level;
         }
      }

      if(unlockedCars < level) {
         scoreTable[26] = level - unlockedCars;
         unlockedCars = level;
      }

      for(int car = 0; car < 6; ++car) {
         for(int upgrade = 0; upgrade < 32; ++upgrade) {
            int required;
            // Entries of 65535 never unlock. Otherwise the value counts thousands and must be
            // strictly below overallPoints. ownedUpgrades keeps unlocked upgrades, and newUpgradesMask marks
            // them as new.
            if(carTable[car][upgrade + 1][1] != 65535 && (ownedUpgrades[car] & 1 << upgrade) == 0 && (required = carTable[car][upgrade + 1][1] * 1000) < overallPoints) {
               ++scoreTable[27];
               ownedUpgrades[car] |= 1 << upgrade;
               newUpgradesMask[car] |= 1 << upgrade;
            }
         }
      }

   }

   public static final void applyStatChange(boolean reversible, int points, int gauge, int combo, int statIndex, int countIndex) {
      // Points double while cursorY2 is positive.
      int gained = points * (cursorY2 > 0?2:1);
      pursuitLevel += gauge;
      nitroCharge += combo;
      // With raceSetup[2] equal to 3, reversible changes subtract instead, and raceReward is floored at
      // 0. A countIndex of -1 skips the counter.
      if(raceSetup[2] != 3 || !reversible) {
         raceReward += gained;
         scoreTable[statIndex] += gained;
      } else {
         raceReward -= gained;
         if(raceReward < 0) {
            raceReward = 0;
         }

         if(Math.abs(points) != 2000) {
            Math.abs(points);
         }

         scoreTable[statIndex] -= gained;
      }

      if(countIndex != -1) {
         ++scoreTable[countIndex];
      }

   }

   public static final void spawnEvent(int event) {
      int carMode = raceSetup[2];
      switch(event) {
      case 1:
         // These counters gain frameDelta per call and pay out once they exceed 1000, keeping
         // the remainder; exactly 1000 waits for the next call.
         energy += frameDelta;
         if(energy > 1000) {
            energy -= 1000;
            applyStatChange(false, 25, 2, 3, 13, 12);
         }
         break;
      case 2:
         ammo += frameDelta;
         if(ammo > 1000) {
            ammo -= 1000;
            applyStatChange(false, 50, 3, 4, 15, 14);
         }
         break;
      case 3:
         applyStatChange(false, 10, 1, 1, 17, -1);
         break;
      case 4:
         if(player.speed > 0) {
            accelTimer += frameDelta;
            if(accelTimer > 1000) {
               accelTimer -= 1000;
               applyStatChange(true, 10, 2, 2, 16, -1);
            }
         }
         break;
      case 5:
         if(player.speed > 0) {
            brakeTimer += frameDelta;
            if(brakeTimer > 1000) {
               brakeTimer -= 1000;
               applyStatChange(true, 5, 1, 1, 16, -1);
            }
         }
         break;
      case 6:
         if(player.speed > 14222) {
            applyStatChange(false, 50, 3, (player.speed - 14222) / 256, 17, -1);
         }
         break;
      case 7:
      default:
         break;
      case 8:
         if(carMode != 3 && player.speed > 10667) {
            // For example, speed 13227 gives (2560 >> 8) * 10 + 50 = 150 points.
            photoBonus = (short)((player.speed - 10667 >> 8) * 10 + 50);
            applyStatChange(true, photoBonus, 5, 2, 19, -1);
            playSound(17, 1);
            takePhoto = true;
            photoTimer = 3000;
         }
         break;
      case 9:
         applyStatChange(true, 100, 2, 4, 11, 10);
         break;
      case 10:
      case 25:
         applyStatChange(true, 50, 5, 4, 9, 8);
         break;
      case 11:
      case 12:
      case 13:
      case 14:
      case 27:
         int hitPoints = 250;
         if(event == 27) {
            hitPoints = -250;
            // Event 27 scores negative points and is renumbered so that its alert matches event
            // 14.
            event = 14;
         }

         applyStatChange(true, hitPoints, 5, 15, 7, 6);
         break;
      case 15:
      case 16:
         applyStatChange(true, 250, 5, 6, 7, 6);
         break;
      case 18:
      case 19:
      case 24:
         int crashPoints = 2000;
         if(event == 24) {
            crashPoints = -2000;
         }

         applyStatChange(true, crashPoints, 15, 200, 5, 4);
         break;
      case 20:
      case 21:
         applyStatChange(true, 3000, 20, 200, 1, 0);
         break;
      case 22:
         applyStatChange(true, 250, 5, 6, 3, 2);
         break;
      case 23:
         applyStatChange(true, 2000, 15, 200, 1, 0);
         break;
      case 26:
         if(lapCount >= 2) {
            // Returns before the caps and the alert. At lower difficulty, event 26 changes no stat
            // but still reaches them.
            return;
         }
      }

      if(pursuitLevel > 500) {
         pursuitLevel = 500;
      }

      // Each full 100 of nitroCharge raises nitroCount by one and drops the remainder, e.g. 250
      // adds 2. At level 8, accumulation is discarded.
      if(nitroCount >= 8) {
         nitroCharge = 0;
         nitroCount = 8;
      } else if(nitroCharge >= 100) {
         nitroCharge /= 100;
         nitroCount += nitroCharge;
         nitroCharge = 0;
         if(nitroCount > 8) {
            nitroCount = 8;
         }
      }

      // Alert codes are event + 18. A running alert is replaced only by a higher code or while
      // bossActive is set. Events 1..5 also need bannerTimer at -3000 or below, and event 0 never
      // alerts.
      if(event >= 1 && (bannerTimer <= 0 || event + 19 - 1 > bannerTextId || bossActive) && (event > 5 || bannerTimer <= -3000)) {
         bannerTextId = event + 19 - 1;
         bannerTimer = 1000;
      }

   }

	public static long pauseTime;
	public static int nextState;
	public static int menuSize;
	public static boolean menuOpen;
	public static int soundSetting;
	public static int raceCount;
	public static int gaugeShown;
	public static int shownNitroCount;
	public static int messageTimer;
	public static short trackId;
	public static byte[] skipBuffer;
	public static int packPosition;
	public static String packName;
	public static int entryCount;
	public static int[] entryOffsets;
	public static int dataStart;
	public static int[] entrySizes;
	public static int[][] tileMap;
	public static int nitroGaugeWidth;
	public static int nitroGaugeSlideWidth;
	public static int nitroGaugeStartWidth;
	public static int skyColor;
	public static int hudColor;
	public static Player audioPlayer;
	public static int currentSound;
	public static long lastSoundTime;
	// Start of each sound in all_sounds.mid in microseconds, and its length in ms.
	public static long[] trackTimes = {0L, 13300000L, 23400000L, 25200000L, 25700000L, 26300000L, 28600000L, 31200000L, 35600000L, 36800000L, 37400000L, 38500000L, 40500000L, 41200000L, 42100000L, 42900000L, 43700000L, 45000000L, 45700000L, 48000000L};
	public static long[] trackLengths = {12810L, 9610L, 1330L, 70L, 170L, 1810L, 2110L, 3910L, 710L, 160L, 670L, 1510L, 250L, 460L, 330L, 360L, 890L, 250L, 1810L, 2010L};

	public static int leadDistance = -1;


	public static int pursuerTimer, rightTimer;
	public static int boostTimer, nitroTimer, rewardShown;

	public static boolean gameOver2;
	public static boolean multiLineBanner = false;

	public static final boolean isTrackPlaying(int id) {
		if (audioPlayer != null) {
			if (id == currentSound) {
				return true;
			}
		}
		return false;
	}

	public static final boolean isMusicPlaying() {
		if (audioPlayer != null) {
			// Track 19 and -1 both count as no music.
			if (currentSound != 19 && currentSound != -1)
				return true;
		}
		return false;
	}

	/**
	 * Bar width is 24 + (level - 1) * 19 plus accum * 19 / 100 when the level is above 0, or accum
	 * * 24 / 100 at level 0. For example, level 2 with accum 50 gives 24 + 19 + 9 = 52. The start
	 * width is captured only when no shrink is already running, so a second drop keeps the first
	 * start.
	 */
	public final static void useNitro() {
		if (boostTimer <= 0) {
			if (nitroCount > 0) {
				nitroGaugeStartWidth = 24 + (nitroCount - 1) * 19;
				nitroGaugeStartWidth += nitroCharge * 19 / 100;
			} else {
				nitroGaugeStartWidth = nitroCharge * 24 / 100;
			}
			nitroGaugeSlideWidth = nitroGaugeStartWidth;
		}
		boostTimer = 4000;
		nitroCount--;
		if (nitroCount > 0) {
			nitroGaugeWidth = 24 + (nitroCount - 1) * 19;
		} else {
			nitroGaugeWidth = 0;
		}
	}

	public final static void startSlowMotion() {
		nitroTimer = 1800;
		// A non-zero nitroGaugeSlideWidth means the bar is still mid-slide, so its current width is used.
		if (nitroGaugeSlideWidth != 0) {
			nitroBarStart = nitroGaugeSlideWidth;
			nitroBarEnd = nitroGaugeSlideWidth + 38;
		} else {
			nitroBarStart = nitroGaugeWidth;
			nitroBarEnd = nitroGaugeWidth + 38;
		}
	}

	public final static void drawHud() {
		if (gameOver2) {
			return;
		}
		// Each HUD field is redrawn on its own tick of a 0 to 5 cycle, and its "last drawn" copy
		// is only synced on that same tick below. A changed alert sets hudTick to -1, which skips every
		// per-tick redraw and sync for this frame.
		int hudTick = tickCounter % 6;
		if (bannerTextId != bannerShown) {
			hudTick = -1;
		}
		int mode = raceSetup[2];
		bitmapDrawer.sprite = spriteSheets[23];
		setClip(0, 290, 240, 30);

		int aliveCount = 0;
		for (int i = 0; i < racerCount; i++) {
			if (Unit.racerRows[i][4] > 0) {
				aliveCount++;
			}
		}

		if (boostTimer > 0) {
			// bar shrinks towards its target while the timer runs
			int newX = nitroGaugeWidth + (nitroGaugeStartWidth - nitroGaugeWidth) * boostTimer / 4000;
			int deltaX = newX - nitroGaugeSlideWidth;
			if (deltaX < 0) {
				setClip(20 + newX, 306, deltaX * -1, 14);
				bitmapDrawer.setFrame(2);
				bitmapDrawer.draw(120, 320);
			}
			nitroGaugeSlideWidth = newX;
		} else if (nitroGaugeSlideWidth != 0) {
			if (nitroCount > 0) {
				nitroGaugeWidth = 24 + (nitroCount - 1) * 19;
				nitroGaugeWidth += nitroCharge * 19 / 100;
			} else {
				nitroGaugeWidth = nitroCharge * 24 / 100;
			}

			bitmapDrawer.setFrame(2);
			bitmapDrawer.draw(120, 320);

			graphics.setColor(hudColor);
			fillRect(0, 305, 19, 14);
			bitmapDrawer.setFrame(5 + nitroCount);
			bitmapDrawer.draw(120, 320);
			shownNitroCount = nitroCount;
			if (shownNitroCount < nitroCount) {
				alertDrawer.setFrame(3);
			}
			if (nitroGaugeWidth > 0) {
				setClip(20, 306, nitroGaugeWidth, 14);
				bitmapDrawer.setFrame(4);
				bitmapDrawer.draw(120, 320);
			}
			nitroGaugeSlideWidth = 0;
		}
		setClip(0, 290, 240, 30);
		if (!alertDrawer.finished) {
			alertDrawer.draw(120, 320);
		}
		if (fullRedraw) {

			if (metricUnits) {
				bitmapDrawer.setFrame(1);
			} else {
				bitmapDrawer.setFrame(0);
			}
			bitmapDrawer.draw(120, 320);

			bitmapDrawer.setFrame(38);
			bitmapDrawer.draw(120, 320);

			bitmapDrawer.setFrame(2);
			bitmapDrawer.draw(120, 320);
			if (nitroGaugeSlideWidth != 0) {
				graphics.setColor(hudColor);
				fillRect(0, 305, 19, 14);
				bitmapDrawer.setFrame(5 + shownNitroCount);
				bitmapDrawer.draw(120, 320);
				shownNitroCount = nitroCount;
				setClip(20, 306, nitroGaugeSlideWidth, 14);
				bitmapDrawer.setFrame(4);
				bitmapDrawer.draw(120, 320);
			} else {
				graphics.setColor(hudColor);
				fillRect(0, 305, 19, 14);
				bitmapDrawer.setFrame(5 + nitroCount);
				bitmapDrawer.draw(120, 320);
				shownNitroCount = nitroCount;
				if (nitroCount > 0) {
					nitroGaugeWidth = 24 + (nitroCount - 1) * 19;
					nitroGaugeWidth += nitroCharge * 19 / 100;
				} else {
					nitroGaugeWidth = nitroCharge * 24 / 100;
				}
				if (nitroGaugeWidth != 0) {
					setClip(20, 306, nitroGaugeWidth, 14);
					bitmapDrawer.setFrame(4);
					bitmapDrawer.draw(120, 320);
				}
			}

			if (mode == 1) {
				setClip(0, 0, 240, 53);
				graphics.setColor(skyColor);
				fillRect(174, 0, 64, fontMetrics[0][1]);
				final String stakeText = new String(textLines[50]) + " " + stakeAmounts[raceSetup[3]] + "$";
				drawTextString(stakeText, 0, 238, fontMetrics[0][1], 40);
			} else {
				setClip(0, 0, 240, 53);
				graphics.setColor(skyColor);
				fillRect(165, -4, 75, 20);
				drawFormattedNumber(raceReward, 0, 240, -4, 24, 2);
			}

			setClip(0, 0, 240, 53);
			bitmapDrawer.setFrame(29 + racePosition);
			bitmapDrawer.draw(120, 0);

			setClip(0, 0, 240, 53);
			bitmapDrawer.setFrame(28);
			bitmapDrawer.draw(120, 0);

			setClip(0, 0, 240, 53);
			bitmapDrawer.setFrame(18 + aliveCount);
			bitmapDrawer.draw(120, 0);

			if ((mode != 1) && (mode != 3)) {
				bitmapDrawer.setFrame(15);
				bitmapDrawer.draw(120, 0);

				// Maps a gauge of 0 to 500 onto 90 px starting at x 142. For example, 250 gives 45
				// px.
				int progressWidth = pursuitLevel * 90 / 500;
				if (progressWidth > 0) {
					setClip(142, 0, progressWidth, 53);
					bitmapDrawer.setFrame(16);
					bitmapDrawer.draw(120, 0);
				}
			}
			if (mode == 2) {
				setClip(0, 0, 240, 53);
				drawTextString(new StringBuffer().append(wreckPoints).append(" PTS").toString(), 0, 136, 33, 40);
			}

		} else {
			if ((shownNitroCount != nitroCount)
					&& ((boostTimer < 0) || (nitroCount < shownNitroCount))) {
				graphics.setColor(hudColor);
				fillRect(0, 305, 19, 14);
				bitmapDrawer.setFrame(5 + nitroCount);
				bitmapDrawer.draw(120, 320);
				if (shownNitroCount < nitroCount) {
					alertDrawer.setFrame(3);
				}
				shownNitroCount = nitroCount;
			}
			if (boostTimer <= 0) {
				int newX;
				if (nitroCount > 0) {
					newX = 24 + (nitroCount - 1) * 19;
					newX += nitroCharge * 19 / 100;
				} else {
					newX = nitroCharge * 24 / 100;
				}
				int deltaX = newX - nitroGaugeWidth;
				if (deltaX > 0) {
					setClip(20 + nitroGaugeWidth, 306, deltaX, 14);
					bitmapDrawer.setFrame(4);
					bitmapDrawer.draw(120, 320);
				} else if (deltaX < 0) {
					setClip(20 + newX, 306, deltaX * -1, 14);
					bitmapDrawer.setFrame(2);
					bitmapDrawer.draw(120, 320);
				}
				nitroGaugeWidth = newX;
			}

			setClip(0, 0, 240, 237);
			if ((mode != 1) && (raceReward != rewardShown) && (hudTick == 3)) {
				graphics.setColor(skyColor);
				fillRect(165, -4, 75, 20);
				drawFormattedNumber(raceReward, 0, 240, -4, 24, 2);
			}

			if ((positionShown != racePosition) && (hudTick == 4)) {
				graphics.setColor(skyColor);
				fillRect(0, 0, 44, 31);
				bitmapDrawer.setFrame(29 + racePosition);
				bitmapDrawer.draw(120, 0);
			}

			if ((aliveCount != lastCount) && (hudTick == 5)) {
				graphics.setColor(skyColor);
				fillRect(59, 3, 17, 17);
				bitmapDrawer.setFrame(18 + aliveCount);
				bitmapDrawer.draw(120, 0);
			}

			if ((mode != 1) && (mode != 3) && (gaugeShown != pursuitLevel) && (hudTick == 0)) {
				int x = (gaugeShown * 90 / 500) + 142;
				int xto = (pursuitLevel * 90 / 500) + 142;

				if (gaugeShown < pursuitLevel && xto - x > 0) {
					setClip(x, 0, xto - x, 53);
					bitmapDrawer.setFrame(16);
					bitmapDrawer.draw(120, 0);

				}
				if (gaugeShown != pursuitLevel && x - xto > 0) {
					setClip(xto, 0, x - xto, 53);

					graphics.setColor(skyColor);
					fillRect(142, 16, 20, 15);
					fillRect(162, 19, 72, 12);

					bitmapDrawer.setFrame(15);
					bitmapDrawer.draw(120, 0);
				}
			}
		}

		// The message strip is cleared after an alert change, after a multi-line message (which
		// drew over the whole screen), or on a full repaint.
		if (bannerTextId != bannerShown || multiLineBanner || fullRedraw) {
			setClip(0, 0, 240, 53);
			graphics.setColor(skyColor);
			if (mode == 2) {
				fillRect(0, 34, 240, 21);
			} else {
				fillRect(0, 34, 240, 21);
			}

			if (bannerTimer > 0) {
				// Codes below 19 draw no text. An expired timer parks the code at 18.
				if (bannerTextId >= 19 && nitroTimer <= 0) {
					String msg = new String(textLines[bannerTextId]);
					if (mode == 1) {
						if (bannerTextId == 44) {
							// Computed once per showing and kept while non-negative. Any other
							// alert resets it to -1. * 1000 / 100 multiplies by 10, and the
							// non-turbo value is a further * 109 / 100.
							if (leadDistance < 0) {
								leadDistance = segmentCount - player.segment + rivalLead;
								leadDistance = leadDistance * 1000 / 100;
								if (!metricUnits) {
									leadDistance = leadDistance * 109 / 100;
								}
							}
							String distanceText = msg + " " + leadDistance;
							if (metricUnits) {
								distanceText += " M";
							} else {
								distanceText += " Y";
							}
							msg = distanceText;
						} else {
							leadDistance = -1;
						}
					}
					// multi-line messages need the whole screen
					multiLineBanner = msg.indexOf(0x0a) > 0;
					if (multiLineBanner) {
						setClip(0, 0, 240, 320);
					}
					drawTextString(msg, 0, 120, 32, 17);
				}
			} else {
				bannerTextId = 18;
			}
		}
		if (mode == 2 && wreckPoints != wreckPointsShown) {
			setClip(0, 0, 240, 53);
			graphics.setColor(skyColor);
			fillRect(81, 18, 55, 14);
			drawTextString(new StringBuffer().append(wreckPoints).append(" PTS").toString(), 0, 136, 33, 40);
		}

		// Remembers this frame's alert so the next frame can detect a change.
		bannerShown = bannerTextId;

		if (hudTick == 0) {
			gaugeShown = pursuitLevel;
		}
		if (hudTick == 3) {
			rewardShown = raceReward;
		}
		if (hudTick == 4) {
			positionShown = racePosition;
		}
		if (hudTick == 5) {
			lastCount = aliveCount;
		}
		if (hudTick == 5) {
			wreckPointsShown = wreckPoints;
		}
	}

	public static int counter;
	public static int nitroBarStart;
	public static int nitroBarEnd;

	public final static void awardPointsFor(final Unit target) {

		// Type 3 scores 1. Type 1 scores 2 when GE[slot][6] is 0 to 2, otherwise 1. The byte wraps
		// past 127.
		if (target.type == 3) {
			wreckPoints = (byte) (wreckPoints + 1);
		} else if (target.type == 1) {
			int place = Unit.racerRows[target.slot][6] + 1;
			if (place >= 1 && place <= 3) {
				wreckPoints = (byte) (wreckPoints + 2);
			} else {
				wreckPoints = (byte) (wreckPoints + 1);
			}
		}
	}
	public static int lastGauge;

	public final static void scoreCollision(final Unit collider, final Unit target) {
		final int mode = raceSetup[2];
		// Only type 0 colliders pick a sound by target. Mode 3 chooses by slot, and mode 2 awards
		// points when the target's health is 0 or less.
		if (collider.type == 0) {
			if (target.health() > 0) {
				if (target.type == 2) {
					if (mode == 3) {
						spawnEvent(25);
					} else {
						spawnEvent(10);
					}
				} else if (target.type == 1) {
					if (mode == 3) {
						if (target.slot == 0) {
							spawnEvent(27);
						} else {
							spawnEvent(22);

						}
					} else if (target.flag == 1) {
						if (distanceTravelled < 0x320) {
							spawnEvent(12);
						} else {
							spawnEvent(11);
						}

					} else if (target.impactSpeed < 1400) {
						spawnEvent(13);
					} else {
						spawnEvent(14);
					}
				} else if (target.type == 3) {

					if (target.impactSpeed < 1400) {
						spawnEvent(15);
					} else {
						spawnEvent(16);
					}
				} else {
					spawnEvent(9);
				}
			} else if (mode == 3) {
				if (target.slot == 0) {
					spawnEvent(24);
				} else {
					spawnEvent(23);
				}
			} else {
				if (mode == 2) {
					awardPointsFor(target);
				}
				if (target.type == 3) {
					spawnEvent(20);
				} else if (target.type == 1) {
					spawnEvent(18);
				}
			}

		} else {
			if ((target.type == 0) && (mode == 2)) {
				spawnEvent(17);
			}
		}
	}

	public final static void updateWorld(final int dt) {

		if (raceSetup[2] == 1) {
			if (gamePhase == 45) {
				int stake = raceSetup[3];
				if ((stake == 0 || stake == 2) && !pursuer.active) {
					// dt is added every call, and a spawn happens once 5000 has built up. The
					// timer restarts from 0 afterwards.
					if ((pursuerTimer += dt) >= 5000) {
						Unit.spawnPursuer();
						pursuerTimer = 0;
					}

				}
				if ((stake == 1 || stake == 2) && !hoverUnit.active) {
					if ((rightTimer += dt) >= 5000) {
						Unit.spawnHoverUnit();
						rightTimer = 0;
					}
				}
			}
			if (lapCount == 2) {

				if (player.segment == 3 && !rivals[0].active && rivalLead < segmentCount) {
					Unit.racerRows[0][0] = 243;
					Unit.racerRows[0][1] = 0;
					Unit.racerRows[0][2] = 300000;
					Unit.racerRows[0][3] = 150;
					Unit.racerRows[0][5] = 130;
					Unit.racerRows[0][4] = 130;
					rivals[0].stats[4] = (short) (rivals[0].stats[4] * 150 / 100);
					rivals[0].slot = 0;
					rivals[0].active = true;
					rivals[0].spawn(player.segment, player.position, rivalLead * 1000);

					rivals[0].state = 3;
					rivals[0].target = player.target;
					rivals[0].launch();
				}
			}

			if (lapCount >= 2) {
				if (!rivals[0].active) {
					autoMode = true;
				}
			}

			// Fires on level 1 and every 50th level, never on level 0.
			if ((player.segment % 50 == 0 || player.segment == 1) && player.segment != 0 && lapCount < 2) {
				if (player.target != 0) {
					// Does not replace an alert that is showing codes 38, 39 or 44.
					if (bannerTextId != 0x26 && bannerTextId != 0x27 && bannerTextId != 0x2c) {
						spawnEvent(26);
					}
				}
			}

		} else if (raceSetup[2] == 0 || raceSetup[2] == 2) {

			// Clamping down first means a gauge that falls and rises again crosses the thresholds
			// anew and spawns again.
			if (lastGauge > pursuitLevel)
			{
				lastGauge = pursuitLevel;
			}


			// Thresholds are 190, 345, 420 and 500. The two lower bands spawn only when the gauge
			// first rises past their start.
			if ((pursuitLevel >= 0xbe) && (pursuitLevel < 0x159)) {
				if (lastGauge < 0xbe) {
					Unit.spawnPursuer();
				}

			} else if ((pursuitLevel >= 0x159) && (pursuitLevel < 0x1a4)) {
				if (lastGauge < 0x159) {
					Unit.spawnHoverUnit();
				}
			} else if ((pursuitLevel >= 0x1a4) && (pursuitLevel < 0x1f4)) {

				if (lastGauge > 0x1a4 && rightTimer < 5000) {
					rightTimer += dt;
				} else if (player.segment <= segmentCount - 20 || lapCount < totalLaps) {
					Unit.spawnRoadblock();
					rightTimer = 0;
				}
			} else if (pursuitLevel >= 0x1f4) {
				if (pursuer.active) {
					pursuerTimer = 0;
				} else if (pursuerTimer >= 10000) {
					Unit.spawnPursuer();

					pursuerTimer = 0;
				} else {
					pursuerTimer += dt;
				}
				Unit.spawnHoverUnit();
			}

			lastGauge = pursuitLevel;
		}
	}

	public static final void releaseResource() {
		if (packName != null) {
			try {
				if (packStream != null) {
					packStream.close();
					packStream = null;
				}
			} catch (Exception ex) {}
			// -1 marks that no pack is open, and openResource relies on this.
			packPosition = -1;
			packName = null;
			System.gc();
		}
	}

	public static final boolean openResource(String name) {
		// Compares references, so only the same String object with a pack still open skips
		// reopening.
		if (name == packName && packPosition != -1) {
			return true;
		}
		releaseResource();
		if (skipBuffer == null) {
			skipBuffer = new byte[1024];
		}
		packName = name;
		try {
			packStream = packName.getClass().getResourceAsStream(name);
			// header: 16-bit entry count, then one 32-bit offset per entry (little endian)
			entryCount = packStream.read() & 0xff | (packStream.read() & 0xff) << 8;
			// Entry offsets count from the end of the header. For example, 10 entries put data at
			// 2 + 40 = 42.
			dataStart = 2 + (entryCount << 2);
			entryOffsets = new int[entryCount];
			entrySizes = new int[entryCount];
			for (int i = 0; i < entryCount; i++) {
				entryOffsets[i] = packStream.read() & 0xff | (packStream.read() & 0xff) << 8
						| ((packStream.read() & 0xff) << 16 | (packStream.read() & 0xff) << 24);
				// A size is known only once the next offset is read, so the last entry's size is
				// never set here and stays 0.
				if (i != 0) {
					entrySizes[i - 1] = entryOffsets[i] - entryOffsets[i - 1];
				}
			}
			packPosition = dataStart;
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public static final void seekResource(int index) {
		// An out-of-range index leaves the stream where it is.
		if (index >= 0 && index < entryCount) {
			int target = entryOffsets[index] + dataStart;
			try {
				if (target >= packPosition) {
					skipBytes(target - packPosition);
				} else {
					// seeking backwards: reopen the resource and skip forward
					try {
						if (packStream != null) {
							packStream.close();
							packStream = null;
						}
					} catch (Exception ex) {}
					System.gc();
					packStream = packName.getClass().getResourceAsStream(packName);
					packPosition = target;
					// Reads in chunks no larger than skipBuffer. For example, target 2500 reads
					// 1024, 1024, then 452.
					for (; target > 1024; target -= 1024) {
						packStream.read(skipBuffer, 0, 1024);
					}
					if (target > 0) {
						packStream.read(skipBuffer, 0, target);
					}
				}
				return;
			} catch (Exception ex) {
				ex.printStackTrace();
				return;
			}
		}
	}

	public static final int readBytes(byte[] buffer, int length) {
		int count = 0;
		try {
			count = packStream.read(buffer, 0, length);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Advances by the requested length, not by the count the stream returned.
		packPosition += length;
		return count;
	}

	public static final int readBytesOffset(byte[] buffer, int offset, int length) {
		int count = 0;
		try {
			count = packStream.read(buffer, offset, length);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		packPosition += length;
		return count;
	}

	/**
	 * Masked, so end of stream reads as 255. readByte instead returns -1 there.
	 */
	public static final int readUnsignedByte() {
		try {
			packPosition++;
			return packStream.read() & 0xff;
		} catch (Exception ex) {
			ex.printStackTrace();
			return 0;
		}
	}

	public static final int readByte() {
		try {
			packPosition++;
			return packStream.read();
		} catch (Exception ex) {
			ex.printStackTrace();
			return 0;
		}
	}

	/**
	 * Little endian and sign-extended by the cast. For example, bytes FE FF give -2.
	 */
	public static final short readShort() {
		try {
			packPosition += 2;
			return (short) (packStream.read() & 0xff | (packStream.read() & 0xff) << 8);
		} catch (Exception ex) {
			ex.printStackTrace();
			return 0;
		}
	}

	public static final int readUnsignedShort() {
		try {
			packPosition += 2;
			return packStream.read() & 0xff | (packStream.read() & 0xff) << 8;
		} catch (Exception ex) {
			ex.printStackTrace();
			return 0;
		}
	}

	public static final void skipBytes(int count) {
		try {
			packPosition += count;
			for (; count > 1024; count -= 1024) {
				packStream.read(skipBuffer, 0, 1024);
			}
			if (count > 0) {
				packStream.read(skipBuffer, 0, count);
			}
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}

	public static final void initSound() {
		try {
			// Any class serves for the resource lookup. The path is absolute.
			InputStream midiStream = "a".getClass().getResourceAsStream("/all_sounds.mid");
			try {
				if (audioPlayer != null) {
					audioPlayer.close();
					audioPlayer = null;
				}
				audioPlayer = Manager.createPlayer(midiStream, "audio/midi");
				audioPlayer.realize();
				audioPlayer.prefetch();
			} catch (Exception ex) {}
			midiStream.close();
			System.gc();
			if (audioPlayer != null) {
				// Parks the new player on the silent track 19.
				playSound(19, 0);
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}

	// all sounds live in one MIDI file; a track is played by seeking to its start time
	public static final void playSound(int track, int unused) {
		// Tracks above 19 are ignored. Track 19 is what stopMusic plays and always gets through.
		// Other tracks play only when soundSetting is not 0.
		if (track <= 19 && (track >= 19 || soundSetting != 0)) {
			// Restarting the track already selected is skipped, except for track 19.
			if (track != 19 && track == currentSound) {
				return;
			}
			// Within 200 ms of the last sound, short tracks of length 300 or less are dropped.
			if (System.currentTimeMillis() - lastSoundTime < 200L && trackLengths[track] <= 300L) {
				return;
			}
			// Track 3 never cuts off track 0.
			if (track == 3 && isTrackPlaying(0)) {
				return;
			}
			// 0 = closed, 200 = realized: the player has to be set up again
			if (audioPlayer == null || audioPlayer.getState() == 0 || audioPlayer.getState() == 200) {
				initSound();
			}
			try {
				// MMAPI media time is in microseconds. currentSound is updated only if the seek
				// succeeds.
				audioPlayer.setMediaTime(trackTimes[track]);
				currentSound = track;
				lastSoundTime = System.currentTimeMillis();
				// 300 = prefetched
				if (audioPlayer.getState() == 300) {
					audioPlayer.start();
				}
				return;
			} catch (Exception ex) {
				System.out.println(ex.toString());
				return;
			}
		}
	}

	public static final void stopMusic() {
		playSound(19, 0);
	}

	public static final byte[] digitBuffer = new byte[8];

	public final static void drawFormattedNumber(int score, int font, int x, int y, int anchor, int suffixLength) {
		// Digits are right-aligned in the slots before the suffix, and higher digits that don't
		// fit are dropped. For example, a length of 8 with suffixLength 2 and score 345 gives "   345
		// $". Zero or negative prints a single '0'.
		for (int i = 0; i < digitBuffer.length - suffixLength; i++) {
			if (score > 0) {
				digitBuffer[digitBuffer.length - (i + 1 + suffixLength)] = (byte) ((score % 10) + '0');
			} else if (i == 0) {
				digitBuffer[digitBuffer.length - (i + 1 + suffixLength)] = (byte) '0';
			} else {
				digitBuffer[digitBuffer.length - (i + 1 + suffixLength)] = (byte) ' ';
			}

			score /= 10;
		}

		// suffixLength 2 writes " $". suffixLength 4 writes a speed unit chosen by metricUnits.
		if (suffixLength == 2) {
			digitBuffer[digitBuffer.length - suffixLength] = (byte) ' ';
			digitBuffer[digitBuffer.length - suffixLength + 1] = (byte) '$';
		} else if (suffixLength == 4) {
			int s = digitBuffer.length - suffixLength;
			if (metricUnits) {
				digitBuffer[s] = (byte) 'K';
				digitBuffer[s + 1] = (byte) 'M';
				digitBuffer[s + 2] = (byte) '/';
				digitBuffer[s + 3] = (byte) 'H';
			} else {

				digitBuffer[s] = (byte) ' ';
				digitBuffer[s + 1] = (byte) 'M';
				digitBuffer[s + 2] = (byte) 'P';
				digitBuffer[s + 3] = (byte) 'H';
			}
		}
		drawTextBlock(digitBuffer, font, x, y, anchor);
	}

	public final static void drawNumber(int score, int font, int x, int y, int anchor) {
		// Suffix count 0, so the whole buffer holds digits.
		drawFormattedNumber(score, font, x, y, anchor, 0);
	}

	public static int lastCount;
	public static boolean autoMode;

	public static int distanceTravelled;

	public static boolean gameOver;
    public static boolean statusFlag;
    public static int gameTimer;
    public static int viewWidth;
    public static int viewX;
    public static int viewY;
    public static int stage;
    public static boolean nitroActive;
    public static int cameraDistance;
    public static int skyScroll;
    public static int trackPitch;
    public static int skyTop;
    public static int skyBottom;
    public static int horizonY;
    public static int backdropY;
    public static int fadeStart;
    public static byte timerCount;
    public static byte[] timers;
    public static int firstVisibleSegment;
    public static int visibleCount;
    public static int[] sliceSegment;
    public static int[] sliceX;
    public static int[] sliceZ;
    public static int[] sliceY;
    public static int[] sliceDx;
    public static int[] sliceDz;
    public static int[] sliceDy;
    public static int[] sliceClipY;
    public static short[] sliceCounts;
    public static int roadTop;
    public static int[] sliceNearX;
    public static int[] sliceNearY;
    public static int[] sliceNearWidth;
    public static int[] sliceFarX;
    public static int[] sliceFarY;
    public static int[] sliceFarWidth;
    public static int gateHeight;
    public static int[] gateFlags;
    public static int[] gateLeft;
    public static int[] gateRight;
    public static int[] gateBottom;
    public static int[] gateTop;
    public static int pitchScale;

    /**
     * Breaks text into lines no wider than maxWidth, stopping after as many lines
     * as fit into maxHeight.
     */
    public static final byte[] wrapText(byte[] text, int font, int maxWidth, int maxHeight) {
        // Font metrics as read here: entry 0 is the spacing after each glyph, entry 1 the line
        // height, entry 2 the width of a space.
        short[] glyphMap = fontGlyphMap[font];
        short[] metrics = fontMetrics[font];
        int lineStart = 0;
        int lineWidth = 0;
        int lineCount = 0;
        textRenderer.select(0);
        // Any output beyond this many lines is dropped. For example, a line height of 12 and
        // maxHeight of 50 gives 4 lines.
        int maxLines = maxHeight / metrics[1];
        // One line is collected here before it is copied out, so a single line must fit in 256
        // bytes.
        byte[] lineBuffer = new byte[256];
        // Sized for the input plus one inserted newline per roughly estimated line, with the line
        // height minus one used as the character-width guess.
        byte[] output = new byte[text.length + text.length / (maxWidth / (metrics[1] - 1))];
        int outLength = 0;
        int wordWidth = 0;
        int spaceWidth = 0;
        int wordStart = 0;
        int wordCount = 0;
        int bufferLength = 0;
        for (int pos = 0; pos < text.length; pos++) {
            int end = pos;
            if (pos < text.length && text[end] == 32) {
                spaceWidth = 0;
                for (; end < text.length && text[end] == 32; end++) {
                    spaceWidth += metrics[2];
                }
            }
            if (end < text.length && text[end] != 32 && text[end] != 10) {
                wordWidth = 0;
                wordStart = end;
                for (; end < text.length && text[end] != 32 && text[end] != 10; end++) {
                    if ((text[end] & 0xff) < glyphMap.length) {
                        textRenderer.setFrame(glyphMap[text[end] & 0xff]);
                        wordWidth += textRenderer.frameWidth + metrics[0];
                    } else {
                        wordWidth += metrics[2];
                    }
                }
            }
            // The pending spaces and word fit, so their bytes join the current line.
            if (wordWidth + spaceWidth + lineWidth <= maxWidth) {
                lineWidth += wordWidth + spaceWidth;
                wordWidth = 0;
                spaceWidth = 0;
                int copy = pos;
                while (copy < end) {
                    lineBuffer[bufferLength] = text[copy];
                    copy++;
                    bufferLength++;
                }
                if (end < text.length) {
                    // The loop increment brings pos back to end, so scanning resumes at the first
                    // byte not yet consumed.
                    pos = end - 1;
                }
            }
            // The line is flushed when the next word overflows, the text ends, or an explicit
            // newline follows.
            if (wordWidth + spaceWidth + lineWidth > maxWidth || end == text.length || text[end] == 10) {
                if (bufferLength != 0) {
                    // The copy stops at the first zero byte. The buffer is zeroed after every
                    // flush so stale bytes never leak into the next line.
                    for (int k = 0; lineBuffer[k] != 0; k++) {
                        output[outLength++] = lineBuffer[k];
                    }
                    for (int k = 0; k < 256; k++) {
                        lineBuffer[k] = 0;
                    }
                    // On overflow, scanning restarts at the word that did not fit so it begins the
                    // next line. Otherwise it continues after end, and the loop increment skips
                    // the newline there.
                    pos = wordWidth + spaceWidth + lineWidth > maxWidth ? wordStart - 1 : end;
                    wordWidth = 0;
                    spaceWidth = 0;
                    bufferLength = 0;
                } else {
                    // A word wider than a whole line still goes out, on a line of its own.
                    for (; wordWidth + spaceWidth + lineWidth > maxWidth && pos < end; pos++) {
                        output[outLength++] = text[pos];
                    }
                    pos = end;
                }
                // No trailing newline is written after the last line of text.
                if (pos != text.length) {
                    output[outLength++] = 10;
                }
                lineWidth = 0;
                if (++lineCount == maxLines) {
                    break;
                }
            }
        }
        // The result is trimmed to the bytes actually written.
        byte[] result = new byte[outLength];
        System.arraycopy(output, 0, result, 0, outLength);
        return result;
    }

    /**
     * Each char is cast to a byte, so only its low 8 bits select a glyph.
     */
    public static final void drawTextString(String s, int font, int x, int y, int anchor) {
        byte[] bytes = new byte[s.length()];
        for (int pos = 0; pos < s.length(); pos++) {
            bytes[pos] = (byte) s.charAt(pos);
        }
        drawTextBlock(bytes, font, x, y, anchor);
    }

    /**
     * Draws byte text with a sprite font. Bytes outside the glyph map are drawn as spaces, and
     * glyphs with a negative map entry advance by a space width.
     */
    public static final void drawTextBlock(byte[] text, int font, int x, int y, int anchor) {
        short[] glyphMap = fontGlyphMap[font];
        short[] metrics;
        int textHeight = (metrics = fontMetrics[font])[1];
        int firstLineWidth = 0;
        int drawX = x;
        int drawY = y;
        textRenderer.select(0);
        for (int pos = 0; pos < text.length; pos++) {
            int ch;
            if ((ch = text[pos] & 0xff) < glyphMap.length) {
                if (ch == 10) {
                    textHeight += metrics[1];
                } else if (textHeight == metrics[1]) {
                    if (ch != 32 && glyphMap[ch] >= 0) {
                        textRenderer.setFrame(glyphMap[ch]);
                        firstLineWidth += textRenderer.frameWidth + metrics[0];
                    } else {
                        firstLineWidth += metrics[2];
                    }
                }
            } else if (textHeight == metrics[1]) {
                firstLineWidth += metrics[2];
            }
        }
        // anchor bits: 8 right, 1 horizontal centre, 0x20 bottom, 2 vertical centre
        if ((anchor & 8) != 0) {
            // Right alignment places the last pixel column on x, hence the minus one.
            drawX -= firstLineWidth - 1;
        } else if ((anchor & 1) != 0) {
            drawX -= firstLineWidth >> 1;
        }
        if ((anchor & 0x20) != 0) {
            drawY -= textHeight;
        } else if ((anchor & 2) != 0) {
            drawY -= textHeight >> 1;
        }
        for (int pos = 0; pos < text.length; pos++) {
            int ch;
            if ((ch = text[pos] & 0xff) >= glyphMap.length) {
                ch = 32;
            }
            if (ch == 10) {
                drawX = x;
                int nextLineWidth = 0;
                int nextCh;
                // Each following line is measured up to the next newline so it gets the same
                // horizontal alignment as the first.
                for (int next = pos + 1; next < text.length && (nextCh = text[next] & 0xff) != 10; next++) {
                    if (nextCh != 32 && nextCh < glyphMap.length && glyphMap[nextCh] >= 0) {
                        textRenderer.setFrame(glyphMap[nextCh]);
                        nextLineWidth += textRenderer.frameWidth + metrics[0];
                    } else {
                        nextLineWidth += metrics[2];
                    }
                }
                if ((anchor & 8) != 0) {
                    drawX -= nextLineWidth - 1;
                } else if ((anchor & 1) != 0) {
                    drawX -= nextLineWidth >> 1;
                }
                drawY += metrics[1];
            } else if (glyphMap[ch] >= 0) {
                textRenderer.setFrame(glyphMap[ch]);
                textRenderer.draw(drawX, drawY);
                drawX += textRenderer.frameWidth + metrics[0];
            } else {
                drawX += metrics[2];
            }
        }
    }

    public static final Image renderString(String s, int font, int anchor) {
        byte[] bytes = new byte[s.length()];
        for (int pos = 0; pos < s.length(); pos++) {
            bytes[pos] = (byte) s.charAt(pos);
        }
        return renderText(bytes, font, anchor);
    }

    /**
     * Renders text into a new image with a transparent background, positioned inside the image by
     * the anchor. Returns null when the text has no width, for example empty text.
     */
    public static final Image renderText(byte[] text, int font, int anchor) {
        short[] glyphMap = fontGlyphMap[font];
        short[] metrics;
        int height = (metrics = fontMetrics[font])[1];
        int lineWidth = 0;
        int maxLineWidth = 0;
        for (int pos = 0; pos < text.length; pos++) {
            int ch;
            if ((ch = text[pos] & 0xff) < glyphMap.length) {
                if (ch == 10) {
                    height += metrics[1];
                    if (lineWidth > maxLineWidth) {
                        maxLineWidth = lineWidth;
                    }
                    lineWidth = 0;
                } else if (ch != 32 && glyphMap[ch] >= 0) {
                    textRenderer.setFrame(glyphMap[ch]);
                    lineWidth += textRenderer.frameWidth + metrics[0];
                } else {
                    lineWidth += metrics[2];
                }
            } else {
                lineWidth += metrics[2];
            }
        }
        if (lineWidth > maxLineWidth) {
            maxLineWidth = lineWidth;
        }
        int width = maxLineWidth;
        if (maxLineWidth <= 0) {
            return null;
        }
        // One extra pixel in each direction, so right- or bottom-anchored text at the image edge
        // still fits.
        width++;
        height++;
        int originX = 0;
        int originY = 0;
        if ((anchor & 8) != 0) {
            originX = width;
        } else if ((anchor & 1) != 0) {
            originX = width >> 1;
        }
        if ((anchor & 0x20) != 0) {
            originY = height;
        } else if ((anchor & 2) != 0) {
            originY = height >> 1;
        }
        // Text is drawn by temporarily pointing the shared graphics at the new image. It is
        // restored before returning.
        Graphics previous = graphics;
        Image image = Image.createImage(width, height);
        int[] pixels = new int[width * height];
        graphics = image.getGraphics();
        // draw on magenta, then turn the magenta pixels transparent
        graphics.setColor(-65281);
        fillRect(0, 0, width, height);
        drawTextBlock(text, font, originX, originY, anchor);
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        // The device may store magenta as a nearby colour, so the pixels are compared with the
        // colour it actually displays rather than the literal. A host that cannot tell answers -1
        // (MicroEmulator does); it keeps colours as they are, so the literal applies there.
        int displayColor = graphics.getDisplayColor(16711935);
        if (displayColor < 0) {
            displayColor = 16711935;
        }
        for (int p = 0; p < width * height; p++) {
            if ((pixels[p] & 0xffffff) == displayColor) {
                // Alpha zero with white RGB. The image is created with alpha enabled, so these
                // pixels become fully transparent.
                pixels[p] = 16777215;
            }
        }
        graphics = previous;
        return Image.createRGBImage(pixels, width, height, true);
    }

    /** Projects the next 16 track segments in front of the camera onto the screen. */
    public static final void updateCamera() {
        int segment = cameraSegment;
        // The camera's heading is scaled by how much of the current segment's curve remains ahead.
        // The +360 quarter turn makes the sine lookups below give dz as the cosine of the curve,
        // so a straight road has dx 0 and a full dz.
        int yaw = segmentCurves[segment] * (1000 - cameraOffset) / 1000 + 360;
        if (takePhoto) {
            // 40 units is a 10 degree turn of the view.
            yaw -= 40;
        }
        // Wraps yaw into 0..1439 so the table index stays within one turn.
        for (; yaw < 0; yaw += 1440) {}
        for (; yaw >= 1440; yaw -= 1440) {}
        int pitch;
        for (pitch = segmentHills[segment] - trackPitch; pitch < 0; pitch += 1440) {}
        for (; pitch >= 1440; pitch -= 1440) {}
        int sx = cameraLateral * -1;
        int sz = cameraOffset * -1;
        int sy;
        if (nitroActive) {
            sy = cameraHeight * -1 + 100;
        } else {
            sy = cameraHeight * -1;
        }
        firstVisibleSegment = segment;
        visibleCount = 0;
        for (int slice = 0; slice < 16; slice++) {
            sliceCounts[slice] = 0;
            // The index maps 1440 units onto 4096 table steps. Doubling and shifting by 12 means a
            // table value of 2048 yields a full 1000-unit step.
            int dx = sinTable[(360 + yaw << 12) / 1440] * 2 * 1000 >> 12;
            // The forward step shrinks with the cosine of the pitch, so climbing segments advance
            // less in depth.
            int dz = (sinTable[(yaw << 12) / 1440] * 2 * (sinTable[(360 + pitch << 12) / 1440] * 2) >> 12) * 1000 >> 12;
            int dy = sinTable[(pitch << 12) / 1440] * 2 * 1000 >> 12;
            int nearZ = sz;
            int farZ = sz + dz;
            int nearWidth = roadHalfWidth << 1;
            int farWidth = roadHalfWidth << 1;
            int nearX;
            int farX = (nearX = sx - roadHalfWidth) + dx;
            int nearY = sy;
            int farY = sy + dy;
            // A slice lying wholly in front of the near plane gets no screen coordinates. drawRoad
            // skips it with the same test, so its stale entries are never read.
            if (farZ >= nearClip) {
                if (nearZ < nearClip) {
                    // The near endpoint is moved along the segment to the near plane, so the
                    // division by depth below never uses a depth under nearClip.
                    nearX = (farX - nearX) * (nearClip - nearZ) / (farZ - nearZ) + nearX;
                    nearY = (farY - nearY) * (nearClip - nearZ) / (farZ - nearZ) + nearY;
                    nearZ = nearClip;
                }
                // 16.16 fixed-point scale. For example, focalLength 200 at depth 1000 gives 0.2,
                // so 500 units project to 100 pixels.
                int nearScale = (focalLength << 16) / nearZ;
                int nearScreenY = horizonY - (nearY * nearScale >> 16);
                // 120 is the horizontal screen centre.
                int nearScreenX = 120 + (nearX * nearScale >> 16);
                int nearScreenWidth = nearWidth * nearScale >> 16;
                int farScale = (focalLength << 16) / farZ;
                int farScreenY = horizonY - (farY * farScale >> 16);
                int farScreenX = 120 + (farX * farScale >> 16);
                int farScreenWidth = farWidth * farScale >> 16;
                // With two-pixel line steps, screen rows are rounded up to even values so every
                // slice lands on the same row grid.
                if (roadLineHeight == 2) {
                    nearScreenY = nearScreenY + 1 & ~1;
                    farScreenY = farScreenY + 1 & ~1;
                }
                sliceNearX[slice] = nearScreenX;
                sliceNearY[slice] = nearScreenY;
                sliceNearWidth[slice] = nearScreenWidth;
                sliceFarX[slice] = farScreenX;
                sliceFarY[slice] = farScreenY;
                sliceFarWidth[slice] = farScreenWidth;
            }
            sliceSegment[slice] = segment;
            sliceX[slice] = sx;
            sliceZ[slice] = sz;
            sliceY[slice] = sy;
            sliceDx[slice] = dx;
            sliceDz[slice] = dz;
            sliceDy[slice] = dy;
            visibleCount++;
            // The track is a loop, so the segment index wraps to 0.
            if (++segment >= segmentCount) {
                segment = 0;
            }
            sx += dx;
            sz += dz;
            sy += dy;
            yaw += segmentCurves[segment];
            pitch = segmentHills[segment] - trackPitch;
            for (; yaw < 0; yaw += 1440) {}
            for (; yaw >= 1440; yaw -= 1440) {}
            for (; pitch < 0; pitch += 1440) {}
            for (; pitch >= 1440; pitch -= 1440) {}
        }
    }

    /** Draws the projected road line by line, from the bottom of the screen upwards. */
    public static final void drawRoad() {
        int segment = cameraSegment;
        roadTop = 290;
        int clipY = 290;
        graphics.setColor(16711680);
        resetClip();
        for (int slice = 0; slice < 16; slice++) {
            int farZ = sliceZ[slice] + sliceDz[slice];
            if (farZ < nearClip) {
                if (++segment >= segmentCount) {
                    segment = 0;
                }
            } else {
                sliceClipY[slice] = clipY;
                int nearX = sliceNearX[slice];
                int nearY = sliceNearY[slice];
                int nearWidth = sliceNearWidth[slice];
                int farX = sliceFarX[slice];
                int farY = sliceFarY[slice];
                int farWidth = sliceFarWidth[slice];
                if (nearY >= skyTop && farY <= skyBottom) {
                    // The far end projects lower than the near end, so this slice faces away and
                    // is hidden. Only the clip row is recorded.
                    if (nearY < farY) {
                        if (nearY < clipY) {
                            clipY = nearY + 1;
                        }
                        sliceClipY[slice] = clipY;
                    } else if (nearY >= farY) {
                        int lineY = nearY;
                        if (nearY >= roadTop) {
                            // Drawing starts just above what nearer slices already covered.
                            lineY = roadTop - roadLineHeight;
                        }
                        if (lineY >= skyBottom) {
                            lineY = skyBottom - roadLineHeight;
                        }
                        if (farY < skyTop) {
                            farY = skyTop;
                        }
                        if (lineY >= farY) {
                            // farY is at most nearY here, so the divisor is negative and never
                            // zero. X and width are stepped in 16.16 fixed point per screen row.
                            int stepX = (farX - nearX << 16) / (farY - nearY - 1);
                            int stepWidth = (farWidth - nearWidth << 16) / (farY - nearY - 1);
                            int lineX = (nearX << 16) + (lineY - nearY) * stepX;
                            int lineWidth = (nearWidth << 16) + (lineY - nearY) * stepWidth;
                            // Rows are skipped in pairs, so the per-row steps are doubled to
                            // match.
                            if (roadLineHeight == 2) {
                                stepX <<= 1;
                                stepWidth <<= 1;
                            }
                            // Only the first 12 slices draw stripes. Farther slices just advance
                            // roadTop to their far row.
                            if (slice < 12) {
                                // Stripe images alternate by segment parity.
                                Image[] stripes = roadStrips[segment & 1];
                                while (lineY >= farY) {
                                    int width;
                                    if ((width = lineWidth >> 16) >= stripMinWidth && width <= stripMaxWidth) {
                                        // One stripe image covers each 5-pixel band of widths. For
                                        // example, width 37 with a minimum of 12 gives image 5.
                                        int index = (width - stripMinWidth) / 5;
                                        int imageWidth;
                                        int margin = (imageWidth = stripes[index].getWidth()) - width;
                                        // The wider image is centred on the road row, then shifted
                                        // against the camera's lateral position in proportion to
                                        // the spare margin.
                                        int left = (lineX >> 16) - (margin >> 1) - margin * cameraLateral / (roadHalfWidth << 1);
                                        // Segments with flag 0x10 draw only the middle half of the
                                        // stripe image. The anchor 20 is TOP|LEFT.
                                        if ((segmentFlags[segment] & 0x10) != 0) {
                                            drawRegion(stripes[index], imageWidth >> 2, 0, imageWidth >> 1, roadLineHeight, 0, left + (imageWidth >> 2), lineY,
                                                    20);
                                        } else {
                                            drawImage(stripes[index], left, lineY, 20);
                                        }
                                    }
                                    lineY -= roadLineHeight;
                                    lineX -= stepX;
                                    lineWidth -= stepWidth;
                                }
                                roadTop = lineY + roadLineHeight;
                            } else {
                                roadTop = farY;
                            }
                        }
                    }
                }
                if (++segment >= segmentCount) {
                    segment = 0;
                }
            }
        }
        resetClip();
    }

    /** Advances all racers, the standings and the camera by the elapsed time. */
    public static final void updateRace(int elapsed) {
        for (int t = 0; t < timerCount; t++) {
            if (timers[t] > 0) {
                timers[t] -= elapsed;
            }
        }
        for (int n = 0; n < trafficCars.length; n++) {
            trafficCars[n].updateTraffic(elapsed);
        }
        player.updatePlayer(elapsed);
        for (int n = 0; n < rivals.length; n++) {
            rivals[n].updateRival(elapsed);
        }
        pursuer.updatePursuer(elapsed);
        hoverUnit.updateHoverUnit(elapsed);
        int playerDown;
        // While the player is in state 9, collisions and rival and traffic updates are skipped.
        if ((playerDown = player.state == 9 ? 1 : 0) == 0) {
            for (int n = 0; n < trackObjects.length; n++) {
                if (trackObjects[n].active) {
                    trackObjects[n].updateAgainst(player, elapsed);
                }
            }
        }
        if (playerDown == 0) {
            for (int n = 0; n < rivals.length; n++) {
                // Only rivals fewer than 3 segments ahead of the player, or any distance behind,
                // are simulated.
                if (rivals[n].active && rivals[n].segment - player.segment < 3) {
                    if (rivals[n].health() > 0) {
                        rivals[n].steer(elapsed);
                    }
                    if (rivals[n].health() > 0) {
                        rivals[n].updateAgainst(player, elapsed);
                    }
                    rivals[n].move(elapsed);
                }
            }
        }
        if (playerDown == 0) {
            for (int n = 0; n < trafficCars.length; n++) {
                if (trafficCars[n].active) {
                    trafficCars[n].updateAgainst(player, elapsed);
                    trafficCars[n].move(elapsed);
                }
            }
        }
        if (!paused) {
            roadblock.updateRoadblock(elapsed);
        }
        // Player input and movement wait until the countdown reaches the go threshold.
        if (!paused && lapCount <= totalLaps) {
            player.steer(elapsed);
            player.move(elapsed);
        }
        if (player.state != 9 && pursuer.active) {
            if (pursuer.health() > 0) {
                pursuer.steer(elapsed);
            }
            if (pursuer.health() > 0) {
                pursuer.updateAgainst(player, elapsed);
            }
            pursuer.move(elapsed);
        }
        if (lapCount <= totalLaps) {
            int position = 0;
            int activeCount = 0;
            int finishedCount = 0;
            for (int r = 0; r < racerCount; r++) {
                // A positive column 4 counts a racer as active, and -2 in column 6 marks it
                // finished. Remaining active racers get consecutive positions in table order.
                // Inactive racers get -1.
                if (Unit.racerRows[r][4] > 0) {
                    activeCount++;
                    if (Unit.racerRows[r][6] == -2) {
                        finishedCount++;
                    } else {
                        Unit.racerRows[r][6] = position;
                        position++;
                    }
                } else {
                    Unit.racerRows[r][6] = -1;
                }
            }
            racePosition = -1;
            // Only the first two rivals are checked, so rivals needs at least two entries. The
            // player takes the best rank among them, and each counted rival moves one place down.
            for (int r = 0; r < 2; r++) {
                if (rivals[r].active && rivals[r].slot >= 0 && rivals[r].health() > 0 && rivals[r].getFinishOrder() < 0) {
                    int rank = Unit.racerRows[rivals[r].slot][6];
                    if (racePosition == -1 || racePosition > rank) {
                        racePosition = (byte) rank;
                    }
                    Unit.racerRows[rivals[r].slot][6]++;
                }
            }
            // With no counted rival, the player is first when no active racer has a position.
            // Otherwise the player ranks one behind the worst active rival, or after all
            // unfinished racers.
            if (racePosition == -1) {
                int r;
                for (r = 0; r < racerCount && (Unit.racerRows[r][6] < 0 || Unit.racerRows[r][4] <= 0); r++) {}
                if (r == racerCount) {
                    racePosition = 0;
                } else {
                    int highest = -1;
                    for (int n = 0; n < 2; n++) {
                        int rank;
                        if (rivals[n].active && rivals[n].slot >= 0 && rivals[n].health() > 0 && (rank = Unit.racerRows[rivals[n].slot][6]) > highest) {
                            highest = rank;
                        }
                    }
                    if (highest == -1) {
                        racePosition = (byte) (activeCount - finishedCount);
                    } else {
                        racePosition = (byte) (highest + 1);
                    }
                }
            }
            // The race ends once the leader is inactive and either no racer is active or the
            // player is first.
            if (!pursuer.active && (activeCount <= 0 || racePosition == 0)) {
                raceOver = true;
            }
        }
        updateWorld(elapsed);
        skyTop = 53;
        skyBottom = 290;
        // Half of cameraBob lowers the horizon, while double of it moves the backdrop.
        horizonY = 180 + (cameraBob >> 1);
        cameraDistance = 640;
        prevSegment = cameraSegment;
        prevOffset = cameraOffset;
        cameraSegment = player.segment;
        // The camera sits cameraDistance behind the player. For example, position 300 gives -340,
        // which becomes offset 660 in the previous segment.
        cameraOffset = player.position - cameraDistance;
        if (cameraOffset < 0) {
            cameraOffset += 1000;
            cameraSegment--;
            if (cameraSegment < 0) {
                cameraSegment += segmentCount;
            }
        }
        cameraLateral = player.lateral;
        int previous;
        if ((previous = cameraSegment - 1) < 0) {
            previous += segmentCount;
        }
        // Pitch is interpolated linearly from the previous segment's hill value to the current one
        // across the segment.
        trackPitch = (segmentHills[cameraSegment] - segmentHills[previous]) * cameraOffset / 1000 + segmentHills[previous];
        int angle = trackPitch * pitchScale / 720;
        backdropY = 85 + (cameraBob << 1) + (fixedSin(angle) * 128 >> 16);
        // scroll the sky by the curvature passed since the last update
        if (prevSegment == cameraSegment) {
            int turn = segmentCurves[prevSegment] * 16 * (cameraOffset - prevOffset) / 1000;
            skyScroll -= turn;
        } else {
            int turn = segmentCurves[prevSegment] * 16 * (1000 - prevOffset) / 1000;
            skyScroll -= turn;
            int nextTurn = segmentCurves[cameraSegment] * 16 * cameraOffset / 1000;
            skyScroll -= nextTurn;
        }
        while (skyScroll < 0) {
            skyScroll += 5760;
        }
        while (skyScroll > 5760) {
            skyScroll -= 5760;
        }
        // 5760 scroll units span one 240-pixel repeat of the sky. For example, 2880 gives sceneryOffset
        // 120.
        sceneryOffset = 240 * skyScroll / 5760;
        while (sceneryOffset < 0) {
            sceneryOffset += 240;
        }
        while (sceneryOffset > 240) {
            sceneryOffset -= 240;
        }
    }

    /** Projects the overhead objects (types 4096 and 4097) of the visible segments. */
    public static final void projectSegmentObjects() {
        for (int slice = visibleCount - 1; slice >= 0; slice--) {
            gateFlags[slice] = 0;
            int segment = sliceSegment[slice];
            short object;
            if ((object = segmentObjects[segment]) == 4096 || object == 4097) {
                int left = roadHalfWidth * -1 + sliceX[slice];
                int right = roadHalfWidth + sliceX[slice];
                int bottom = sliceY[slice];
                int top = gateHeight + sliceY[slice];
                int depth;
                if ((depth = sliceZ[slice]) > 500) {
                    // The low bits are 1 for type 4096 and 2 for type 4097. Bits 8 and up hold a
                    // fade of 0..255 from fadeStart to depth 16000. For example, fadeStart 8000 at
                    // depth 12000 gives 127.
                    gateFlags[slice] = (object & 1) + 1;
                    int fade;
                    if (depth >= fadeStart) {
                        fade = (depth - fadeStart) * 255 / (16000 - fadeStart);
                    } else {
                        fade = 0;
                    }
                    gateFlags[slice] |= fade << 8;
                    // Uses the same 16.16 scale, centre column and horizon as updateCamera.
                    int scale = (focalLength << 16) / depth;
                    gateLeft[slice] = 120 + (left * scale >> 16);
                    gateRight[slice] = 120 + (right * scale >> 16);
                    gateBottom[slice] = horizonY - (bottom * scale >> 16);
                    gateTop[slice] = horizonY - (top * scale >> 16);
                }
            }
        }
    }
    public static long frameTime;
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
    public static boolean upgradeDirty;
    /**
     * [0] is the car, [1] the track, [2] the mode 0..3 and [3] the stake index. [4..11] hold the
     * choice per upgrade part, and [4] is also the colour.
     */
    public static int[] raceSetup;
    public static int resultBackground;
    /**
     * Results layout: [0..15] are (count, amount) pairs, [16..20] single amounts, [21] the arrest
     * penalty, [22] the rank, [23] the reward and [24..27] the unlock counts.
     */
    public static int[] scoreTable;
    public static boolean quickRace;
    public static boolean countdownDone;
    public static boolean vibrationOn;
    /**
     * Bit part * 4 + k is set when upgrade k of that part is owned, so -1 owns everything.
     */
    public static int[] ownedUpgrades;
    public static int raceTime;
    public static int raceScore;
    public static int pendingEvent = -1;
    public static int trackLength;
    public static int trackSegment;
    public static int playerLane;
    public static int playerOffset;
    public static int steerValue;
    public static int hitTimer;
    public static boolean photoPending;
    public static byte[] saveData;
    public static String statusText;
    public static int[][] spriteFrames;
    public static int[][] frameOffsets;
    public static int[][][] animations;
    public static int raceClock;
    /**
     * cameraHeight with 8 fraction bits; 450 is 115200.
     */
    public static int cameraHeightFixed;
    public static int[] creditOffsets;
    public static int groundColor;
    public static int groundFadeColor;
    public static int speedLineColor;
    public static int speedLineShade;
    /**
     * Entries pack a sprite id with the object's index shifted left 12; 0 is the player.
     */
    public static short[][] sliceObjects;
    public static int[][] sliceDepths;
    public static int roadWidthScale;
    public static int roadHeightScale;
    /** No track value names the colour of a gate's face. */
    public static final int GATE_COLOR = 0x606870;
    public static int countdownTimer;
    public static boolean countdownStarted;
    public static boolean busted;
    public static boolean bustedShown;
    public static byte bustedMode;
    public static int bustedTimer;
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
     * Stake chosen by raceSetup[3] and paid for a mode 1 win.
     */
    public static int[] stakeAmounts = {10000, 20000, 50000};
    /**
     * Image banks per car. Index 0 holds the colour variants; 3 and 2 hold the variants for
     * upgrade parts 2 and 3.
     */
    public static byte[][] carSpriteGroups = {{38, 39, 40, 41}, {42, 43}, {44, 45, 46, 47}, {48, 49, 50}, {51, 52}, {53, 54}};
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
    public static int gamePhase;
    public static int resumeState;
    public static boolean promptBlink;
    public static int[][] speedLines;
    public static int speedLineShift;
    public static long blinkClock;

    // Runs one frame: updates timing and keys, then updates and draws the current screen.
    // A key counts as pressed this frame when (~previousKeys & currentKeys & mask) != 0.
    public static final void tick() {
        frameToggle = !frameToggle;
        lastFrameTime = frameTime;
        frameTime = System.currentTimeMillis();
        frameDelta = (int) (frameTime - lastFrameTime);
        elapsedTime += frameDelta;
        tickCounter++;
        // stateTimer rests at -1. A value of 11 set in one frame reads 10 on the next tick, and
        // screens use == 10 to catch that one frame.
        if (stateTimer >= 0) {
            stateTimer--;
        }
        // Pending menu music starts only with sound on, in phases 6 to 40 except 12 to 17, 32 and
        // 33.
        if (gamePhase < 41 && gamePhase > 5 && (gamePhase < 12 || gamePhase > 17) && gamePhase != 32 && gamePhase != 33 && musicPending && soundSetting != 0) {
            playSound(0, 0);
            musicPending = false;
        }
        // Each of these set-up phases lasts a single frame, so the sound starts once per entry,
        // and only if stateTimer has already run out.
        if ((gamePhase == 12 || gamePhase == 14 || gamePhase == 16) && stateTimer < 0) {
            playSound(1, 0);
        }
        if ((gamePhase == 10 || gamePhase == 8 || gamePhase == 18 || gamePhase == 20) && stateTimer < 0) {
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
                                                        switch (gamePhase) {
                                                            // Entry phase. It runs once, switches to full-screen
                                                            // mode and starts the startup loader in phase 1.
                                                            case 0:
                                                                stateTimer = 40;
                                                                gamePhase = 1;
                                                                loadStep = 0;
                                                                cMIDlet.canvas.setFullScreenMode(true);
                                                                // A false result from the first call is followed by
                                                                // one call with true, the same call made after every
                                                                // settings change.
                                                                if (!storeSettings(false)) {
                                                                    storeSettings(true);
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
                                                                    gamePhase = 5;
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
                                                                    gamePhase = 7;
                                                                    break titleScreen;
                                                                }
                                                            case 7:
                                                                break titleScreen;
                                                            case 8:
                                                                // hasLink adds an eighth item at index 3, drawn
                                                                // with palette 2. Without it, items from index 3 on
                                                                // take the next text along, so the text ids are 2,
                                                                // 3, 4, 6, 7, 8 and 9.
                                                                mainMenuCount = MenuScreen.hasLink ? 8 : 7;
                                                                // Slots 0..count-1 hold the plain labels and
                                                                // count..2*count-1 the highlighted copies; the
                                                                // cursor row draws item + count.
                                                                images = new Image[mainMenuCount * 2];
                                                                textRenderer.sprite = spriteSheets[0];
                                                                textRenderer.palette = 0;
                                                                for (int item = 0; item < mainMenuCount; item++) {
                                                                    int textId = 2 + item + (MenuScreen.hasLink ? 0 : item >= 3 ? 1 : 0);
                                                                    if (MenuScreen.hasLink && item == 3) {
                                                                        textRenderer.sprite = spriteSheets[0];
                                                                        textRenderer.palette = 2;
                                                                    }
                                                                    images[item] = renderText(textLines[textId], 0, 20);
                                                                    if (MenuScreen.hasLink && item == 3) {
                                                                        textRenderer.sprite = spriteSheets[0];
                                                                        textRenderer.palette = 0;
                                                                    }
                                                                }
                                                                textRenderer.sprite = spriteSheets[0];
                                                                textRenderer.palette = 2;
                                                                for (int slot = mainMenuCount; slot < mainMenuCount * 2; slot++) {
                                                                    int textId = 2 + slot - mainMenuCount;
                                                                    int skip = MenuScreen.hasLink ? 0 : slot >= 3 + mainMenuCount ? 1 : 0;
                                                                    images[slot] = renderText(textLines[textId + skip], 0, 20);
                                                                }
                                                                clearKeys();
                                                                gamePhase = 9;
                                                                stateTimer = 11;
                                                                quickRace = false;
                                                                setStoreMode(false);
                                                                // The extra picture in bank 76 is loaded only while
                                                                // hasLink is set and recordStore is null. The menu
                                                                // blinks it with blinkClock.
                                                                if (MenuScreen.hasLink && recordStore == null && imageBank[76][0] == null) {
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
                                                                            textRenderer.sprite = spriteSheets[0];
                                                                            textRenderer.palette = 0;
                                                                        } else {
                                                                            textRenderer.sprite = spriteSheets[0];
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
                                                                    textRenderer.sprite = spriteSheets[0];
                                                                    textRenderer.palette = 2;
                                                                    for (int item = 4; item < 8; item++) {
                                                                        images[item] = renderText(textLines[11 + item - 4], 0, 20);
                                                                    }
                                                                    textRenderer.sprite = spriteSheets[1];
                                                                    textRenderer.palette = 0;
                                                                    int slot;
                                                                    for (slot = 8; slot < 12; slot++) {
                                                                        byte[] wrapped = wrapText(textLines[39 + slot - 8], 1, 224, 72);
                                                                        images[slot] = renderText(wrapped, 1, 17);
                                                                    }
                                                                    textRenderer.sprite = spriteSheets[0];
                                                                    textRenderer.palette = 0;
                                                                    // slot is 12 here, left over from the loop.
                                                                    images[slot] = renderText(textLines[10], 0, 20);
                                                                    clearKeys();
                                                                    gamePhase = 11;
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
                                                                textRenderer.sprite = spriteSheets[0];
                                                                textRenderer.palette = 0;
                                                                for (int car = 0; car < 6; car++) {
                                                                    if (car < unlockedCars) {
                                                                        images[car] = renderText(textLines[95 + car], 0, 20);
                                                                    } else {
                                                                        String label = new String(textLines[94]) + " " + carPrices[car] + " $";
                                                                        images[car] = renderString(label, 0, 20);
                                                                    }
                                                                }
                                                                textRenderer.sprite = spriteSheets[1];
                                                                textRenderer.palette = 0;
                                                                for (int slot = 6; slot < 9; slot++) {
                                                                    int textId;
                                                                    if ((textId = 101 + slot - 6) == 104 && !metricUnits) {
                                                                        textId++;
                                                                    }
                                                                    images[slot] = renderText(textLines[textId], 1, 20);
                                                                }
                                                                textRenderer.sprite = spriteSheets[2];
                                                                textRenderer.palette = 0;
                                                                images[12] = renderString(overallPoints + " $", 2, 20);
                                                                // The selection saved for raceSetup[0] is loaded
                                                                // first, so the cursor starts on that car and its
                                                                // colour.
                                                                loadSelection();
                                                                menuIndex = raceSetup[0];
                                                                subIndex = raceSetup[4];
                                                                loadCarSprites();
                                                                clearKeys();
                                                                gamePhase = 13;
                                                                resetScroll(0);
                                                                break carScreen;
                                                            case 13:
                                                                break carScreen;
                                                            case 14:
                                                                images = new Image[12];
                                                                // menuLeft ends as the smallest left edge that
                                                                // centres any label on x 120. Widths 80 and 100 give
                                                                // min(80, 70) = 70.
                                                                menuLeft = 240;
                                                                textRenderer.sprite = spriteSheets[0];
                                                                textRenderer.palette = 0;
                                                                for (int item = 0; item < 2; item++) {
                                                                    images[item] = renderText(textLines[106 + item], 0, 20);
                                                                    menuLeft = Math.min(120 - images[item].getWidth() / 2, menuLeft);
                                                                }
                                                                textRenderer.sprite = spriteSheets[0];
                                                                textRenderer.palette = 2;
                                                                for (int item = 2; item < 4; item++) {
                                                                    images[item] = renderText(textLines[106 + item - 2], 0, 20);
                                                                    menuLeft = Math.min(120 - images[item].getWidth() / 2, menuLeft);
                                                                }
                                                                textRenderer.sprite = spriteSheets[0];
                                                                textRenderer.palette = 0;
                                                                images[4] = renderText(textLines[95 + raceSetup[0]], 0, 20);
                                                                textRenderer.sprite = spriteSheets[1];
                                                                textRenderer.palette = 0;
                                                                for (int slot = 5; slot < 8; slot++) {
                                                                    int textId;
                                                                    if ((textId = 101 + slot - 5) == 104 && !metricUnits) {
                                                                        textId++;
                                                                    }
                                                                    images[slot] = renderText(textLines[textId], 1, 20);
                                                                }
                                                                textRenderer.sprite = spriteSheets[2];
                                                                textRenderer.palette = 0;
                                                                images[11] = renderString(overallPoints + " $", 2, 20);
                                                                clearKeys();
                                                                gamePhase = 15;
                                                                resetScroll(0);
                                                                break carMenuScreen;
                                                            case 15:
                                                                break carMenuScreen;
                                                            case 16:
                                                                // Slots 0 to 7 hold the highlighted part names, 8
                                                                // the car name, 9 to 12 the upgrade rows built on
                                                                // demand, 13 to 16 the stat captions, 17 to 20 the
                                                                // stat values and 21 the points.
                                                                images = new Image[22];
                                                                textRenderer.sprite = spriteSheets[0];
                                                                textRenderer.palette = 2;
                                                                for (int item = 0; item < 8; item++) {
                                                                    images[item] = renderText(textLines[108 + item], 0, 20);
                                                                }
                                                                textRenderer.sprite = spriteSheets[0];
                                                                textRenderer.palette = 0;
                                                                images[8] = renderText(textLines[95 + raceSetup[0]], 0, 20);
                                                                textRenderer.sprite = spriteSheets[1];
                                                                textRenderer.palette = 0;
                                                                // Captions use texts 101 to 104, with 105 replacing
                                                                // 104 when metricUnits is off.
                                                                for (int slot = 13; slot < 17; slot++) {
                                                                    int textId;
                                                                    if ((textId = 101 + slot - 13) == 104 && !metricUnits) {
                                                                        textId++;
                                                                    }
                                                                    images[slot] = renderText(textLines[textId], 1, 20);
                                                                }
                                                                textRenderer.sprite = spriteSheets[2];
                                                                textRenderer.palette = 0;
                                                                images[21] = renderString(overallPoints + " $", 2, 20);
                                                                clearKeys();
                                                                subIndex = raceSetup[4];
                                                                scrollUp = false;
                                                                upgradeDirty = true;
                                                                gamePhase = 17;
                                                                stateTimer = 11;
                                                                fullRedraw = true;
                                                                resetScroll(0);
                                                                break upgradeScreen;
                                                            case 17:
                                                                break upgradeScreen;
                                                            case 18:
                                                                {
                                                                    // Slots 0 to 5 hold the track names (locked ones
                                                                    // with "^ "), 6 to 11 the highlighted names, 12 to
                                                                    // 17 texts 122 to 127, 18 to 23 the
                                                                    // metricUnits-dependent info, 24 to 29 the
                                                                    // difficulty, and 30 the points.
                                                                    images = new Image[31];
                                                                    for (int track = 0; track < 6; track++) {
                                                                        if (track < unlockedTracks) {
                                                                            textRenderer.sprite = spriteSheets[0];
                                                                            textRenderer.palette = 0;
                                                                        } else {
                                                                            textRenderer.sprite = spriteSheets[0];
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
                                                                    textRenderer.sprite = spriteSheets[0];
                                                                    textRenderer.palette = 2;
                                                                    for (int slot = 6; slot < 12; slot++) {
                                                                        images[slot] = renderText(textLines[116 + slot - 6], 0, 20);
                                                                    }
                                                                    textRenderer.sprite = spriteSheets[0];
                                                                    textRenderer.palette = 2;
                                                                    for (int slot = 12; slot < 18; slot++) {
                                                                        images[slot] = renderText(textLines[122 + slot - 12], 0, 20);
                                                                    }
                                                                    textRenderer.sprite = spriteSheets[1];
                                                                    textRenderer.palette = 0;
                                                                    for (int slot = 18; slot < 24; slot++) {
                                                                        int textId;
                                                                        if (metricUnits) {
                                                                            textId = 128 + slot - 18;
                                                                        } else {
                                                                            textId = 134 + slot - 18;
                                                                        }
                                                                        // The value comes from texts 128 to 133 with
                                                                        // metricUnits on, and from 134 to 139 with it off.
                                                                        String label = new String(textLines[141]) + " : " + new String(textLines[textId]);
                                                                        images[slot] = renderString(label, 1, 20);
                                                                    }
                                                                    textRenderer.sprite = spriteSheets[1];
                                                                    textRenderer.palette = 0;
                                                                    for (int slot = 24; slot < 30; slot++) {
                                                                        // trackDifficulty holds 0 to 2, which selects texts
                                                                        // 81 to 83.
                                                                        int textId = 81 + trackDifficulty[slot - 24];
                                                                        String label = new String(textLines[140]) + " : " + new String(textLines[textId]);
                                                                        images[slot] = renderString(label, 1, 20);
                                                                    }
                                                                    textRenderer.sprite = spriteSheets[2];
                                                                    textRenderer.palette = 0;
                                                                    images[30] = renderString(overallPoints + " $", 2, 20);
                                                                    loadImages(30, 0, 1);
                                                                    clearKeys();
                                                                    gamePhase = 19;
                                                                    break trackScreen;
                                                                }
                                                            case 19:
                                                                break trackScreen;
                                                            case 20:
                                                                {
                                                                    images = new Image[7];
                                                                    textRenderer.sprite = spriteSheets[0];
                                                                    textRenderer.palette = 0;
                                                                    for (int item = 0; item < 3; item++) {
                                                                        String label = stakeAmounts[item] + " $";
                                                                        images[item] = renderString(label, 0, 20);
                                                                    }
                                                                    textRenderer.sprite = spriteSheets[0];
                                                                    textRenderer.palette = 2;
                                                                    int item;
                                                                    for (item = 3; item < 6; item++) {
                                                                        String label = stakeAmounts[item - 3] + " $";
                                                                        images[item] = renderString(label, 0, 20);
                                                                    }
                                                                    textRenderer.sprite = spriteSheets[0];
                                                                    textRenderer.palette = 0;
                                                                    // item is 6 here, left over from the loop.
                                                                    images[item] = renderText(textLines[35], 0, 20);
                                                                    clearKeys();
                                                                    gamePhase = 21;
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
                                                                textRenderer.sprite = spriteSheets[0];
                                                                textRenderer.palette = 0;
                                                                for (int item = 0; item < 11; item++) {
                                                                    images[item] = renderText(textLines[15 + item], 0, 20);
                                                                }
                                                                textRenderer.sprite = spriteSheets[0];
                                                                textRenderer.palette = 2;
                                                                for (int item = 11; item < 22; item++) {
                                                                    images[item] = renderText(textLines[15 + item - 11], 0, 20);
                                                                }
                                                                clearKeys();
                                                                gamePhase = 23;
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
                                                                    stateStack[stateDepth] = gamePhase;
                                                                    images = new Image[32];
                                                                    textRenderer.sprite = spriteSheets[0];
                                                                    textRenderer.palette = 0;
                                                                    images[0] = renderText(textLines[46], 0, 20);
                                                                    images[2] = renderText(textLines[49], 0, 20);
                                                                    footerOffset = Math.max(118, images[2].getWidth());
                                                                    if (gamePhase != 30) {
                                                                        // scoreTable[22] is the rank set when the race
                                                                        // ended, and it selects texts 70 onward.
                                                                        int rank = scoreTable[22];
                                                                        textRenderer.sprite = spriteSheets[1];
                                                                        textRenderer.palette = 2;
                                                                        images[1] = renderString(new String(textLines[47]) + " " + new String(textLines[70 + rank]), 1, 20);
                                                                    } else {
                                                                        textRenderer.sprite = spriteSheets[1];
                                                                        textRenderer.palette = 2;
                                                                        images[1] = renderText(textLines[52], 1, 20);
                                                                    }
                                                                    textRenderer.sprite = spriteSheets[2];
                                                                    textRenderer.palette = 0;
                                                                    images[3] = renderString(scoreTable[23] + " $", 2, 20);
                                                                    textRenderer.sprite = spriteSheets[1];
                                                                    textRenderer.palette = 0;
                                                                    for (int entry = 0; entry < 8; entry++) {
                                                                        if (scoreTable[entry * 2] != 0) {
                                                                            int textId;
                                                                            if (gamePhase == 30 && entry == 0) {
                                                                                textId = 67;
                                                                            } else if (gamePhase == 30 && entry == 5) {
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
                                                                            if (gamePhase == 30 && entry == 12) {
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
                                                                    if (gamePhase == 28) {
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
                                                                    if (gamePhase != 30) {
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
                                                                    if (gamePhase == 24) {
                                                                        gamePhase = 25;
                                                                        break;
                                                                    }
                                                                    if (gamePhase == 28) {
                                                                        gamePhase = 29;
                                                                        break;
                                                                    }
                                                                    if (gamePhase == 30) {
                                                                        gamePhase = 31;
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
                                                                    stateStack[stateDepth] = gamePhase;
                                                                    images = new Image[5];
                                                                    textRenderer.sprite = spriteSheets[0];
                                                                    textRenderer.palette = 0;
                                                                    images[0] = renderText(textLines[46], 0, 20);
                                                                    images[2] = renderText(textLines[50], 0, 20);
                                                                    images[4] = renderText(textLines[51], 0, 20);
                                                                    int rank = scoreTable[22];
                                                                    textRenderer.sprite = spriteSheets[1];
                                                                    textRenderer.palette = 2;
                                                                    images[1] = renderString(new String(textLines[47]) + " " + new String(textLines[70 + rank]), 1, 20);
                                                                    textRenderer.sprite = spriteSheets[2];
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
                                                                    gamePhase = 27;
                                                                }
                                                            case 27:
                                                                setClip(0, 0, 240, 320);
                                                                drawBanner(120, -12);
                                                                bitmapDrawer.sprite = spriteSheets[4];
                                                                bitmapDrawer.setFrame(2 + resultBackground);
                                                                bitmapDrawer.draw(120, 117);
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
                                                                drawCarSprite(raceSetup[0], 105, 209);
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
                                                                    bitmapDrawer.frameCache = null;
                                                                    bitmapDrawer.sprite = null;
                                                                    releaseImages(38 + raceSetup[0] * 2);
                                                                    releaseImages(36 + resultBackground);
                                                                    // The stack is reset so its bottom entry is the main
                                                                    // menu (8). Outside a quick race, the mode menu (10)
                                                                    // is pushed on top of it.
                                                                    gamePhase = 8;
                                                                    pushState();
                                                                    stateDepth = 0;
                                                                    stateStack[stateDepth] = gamePhase;
                                                                    menuIndexStack[stateDepth] = 0;
                                                                    if (!quickRace) {
                                                                        gamePhase = 10;
                                                                        pushState();
                                                                    }
                                                                    break frame;
                                                                }
                                                                gamePhase = 32;
                                                                pushState();
                                                                stateDepth = 0;
                                                                stateStack[stateDepth] = gamePhase;
                                                                menuIndexStack[stateDepth] = 0;
                                                                break frame;
                                                            case 32:
                                                                // Lists up to four unlock kinds. A count above 1
                                                                // uses texts 77 to 80 and a count of 1 uses 73 to
                                                                // 76. Kinds with a count of 0 leave their slot null.
                                                                images = new Image[7];
                                                                textRenderer.sprite = spriteSheets[0];
                                                                textRenderer.palette = 0;
                                                                images[0] = renderText(textLines[46], 0, 20);
                                                                images[1] = renderText(textLines[48], 0, 20);
                                                                textRenderer.sprite = spriteSheets[2];
                                                                textRenderer.palette = 0;
                                                                images[2] = renderString(overallPoints + " $", 2, 20);
                                                                // Centres images[1] and images[2] with a 4 px gap
                                                                // between them. Widths 100 and 60 give (240 - 164)
                                                                // >> 1 = 38.
                                                                footerOffset = 240 - images[1].getWidth() - images[2].getWidth() - 4 >> 1;
                                                                textRenderer.sprite = spriteSheets[0];
                                                                textRenderer.palette = 2;
                                                                for (int kind = 0; kind < 4; kind++) {
                                                                    int amount;
                                                                    if ((amount = scoreTable[24 + kind]) != 0) {
                                                                        String prefix = amount + " ";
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
                                                                gamePhase = 33;
                                                            case 33:
                                                                setClip(0, 0, 240, 320);
                                                                drawBanner(120, -22);
                                                                bitmapDrawer.sprite = spriteSheets[4];
                                                                bitmapDrawer.setFrame(2 + resultBackground);
                                                                bitmapDrawer.draw(120, 107);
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
                                                                bitmapDrawer.frameCache = null;
                                                                bitmapDrawer.sprite = null;
                                                                releaseImages(38 + raceSetup[0] * 2);
                                                                releaseImages(36 + resultBackground);
                                                                releaseImages(75);
                                                                gamePhase = 8;
                                                                pushState();
                                                                stateDepth = 0;
                                                                stateStack[stateDepth] = gamePhase;
                                                                menuIndexStack[stateDepth] = 0;
                                                                if (!quickRace) {
                                                                    gamePhase = 10;
                                                                    pushState();
                                                                }
                                                                break frame;
                                                            case 34:
                                                                setClip(0, 0, 240, 320);
                                                                graphics.setColor(0);
                                                                fillRect(0, 0, 240, 320);
                                                                textRenderer.sprite = spriteSheets[0];
                                                                textRenderer.palette = 0;
                                                                // Help loader: it draws the wait text once, prepares
                                                                // 14 steps and hands over to phase 35.
                                                                drawTextBlock(textLines[0], 0, 120, 160, 17);
                                                                drawProgressBar(120, 308, 0, 14);
                                                                prepareLoading(false);
                                                                loadStep = 0;
                                                                gamePhase = 35;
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
                                                                    releaseHelp();
                                                                }
                                                                flushLoading();
                                                                loadHelpStep(loadStep++);
                                                                drawProgressBar(120, 308, loadStep, 14);
                                                                if (loadStep == 14) {
                                                                    flushLoading();
                                                                    gamePhase = 37;
                                                                    menuIndex = 0;
                                                                    stateTimer = 2;
                                                                    // Help starts on page 0. stateTimer 2 becomes 1 on
                                                                    // the next tick and triggers the one-off page
                                                                    // redraw.
                                                                    helpAnimation.sprite = spriteSheets[13];
                                                                    helpAnimation.setFrame(32);
                                                                    helpAnimationAlt.finished = true;
                                                                }
                                                                break frame;
                                                            case 36:
                                                                setClip(0, 0, 240, 320);
                                                                graphics.setColor(0);
                                                                fillRect(0, 0, 240, 320);
                                                                textRenderer.sprite = spriteSheets[0];
                                                                textRenderer.palette = 0;
                                                                drawTextBlock(textLines[0], 0, 120, 160, 17);
                                                                // Leaving help reloads the menus through phase 3,
                                                                // which returns to the main menu with the cursor on
                                                                // the help item.
                                                                releaseHelp();
                                                                loadStep = 0;
                                                                gamePhase = 3;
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
                                                                    textRenderer.sprite = spriteSheets[1];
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
                                                                            helpAnimation.sprite = spriteSheets[13];
                                                                            helpAnimation.setFrame(32);
                                                                            break;
                                                                        case 1:
                                                                            helpAnimation.sprite = spriteSheets[13];
                                                                            helpAnimation.setFrame(33);
                                                                            break;
                                                                        case 2:
                                                                            helpAnimation.sprite = spriteSheets[13];
                                                                            helpAnimation.setFrame(34);
                                                                            break;
                                                                        case 3:
                                                                            helpAnimation.sprite = spriteSheets[13];
                                                                            helpAnimation.setFrame(35);
                                                                            break;
                                                                        case 4:
                                                                            helpAnimation.sprite = spriteSheets[22];
                                                                            helpAnimation.setFrame(5);
                                                                            break;
                                                                        case 5:
                                                                            helpAnimation.sprite = spriteSheets[23];
                                                                            helpAnimation.setFrame(39);
                                                                            break;
                                                                        case 6:
                                                                            helpAnimation.sprite = spriteSheets[23];
                                                                            helpAnimation.setFrame(41);
                                                                            break;
                                                                        case 7:
                                                                            helpAnimation.sprite = spriteSheets[23];
                                                                            helpAnimation.setFrame(42);
                                                                            break;
                                                                        default:
                                                                            break;
                                                                    }
                                                                }
                                                                if (helpAnimationAlt.finished) {
                                                                    switch (menuIndex) {
                                                                        case 1:
                                                                            helpAnimationAlt.sprite = spriteSheets[12];
                                                                            helpAnimationAlt.setFrame(6);
                                                                            break;
                                                                        case 2:
                                                                            helpAnimationAlt.sprite = spriteSheets[11];
                                                                            helpAnimationAlt.setFrame(24);
                                                                            break;
                                                                        case 3:
                                                                            helpAnimationAlt.sprite = spriteSheets[11];
                                                                            helpAnimationAlt.setFrame(23);
                                                                            break;
                                                                        case 5:
                                                                            helpAnimationAlt.sprite = spriteSheets[23];
                                                                            helpAnimationAlt.setFrame(40);
                                                                            break;
                                                                        case 7:
                                                                            helpAnimationAlt.sprite = spriteSheets[23];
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
                                                                    bitmapDrawer.sprite = spriteSheets[3];
                                                                    // Page 0 has no left arrow and page 8 no right
                                                                    // arrow; paging stops at both ends instead of
                                                                    // wrapping.
                                                                    if (menuIndex != 0) {
                                                                        bitmapDrawer.setFrame(0);
                                                                        bitmapDrawer.draw(15, 128);
                                                                    }
                                                                    if (menuIndex != 8) {
                                                                        bitmapDrawer.setFrame(1);
                                                                        bitmapDrawer.draw(225, 128);
                                                                    }
                                                                }
                                                                // When no page key is pressed, a new press in
                                                                // 0x500000 leaves help.
                                                                if ((~previousKeys & currentKeys & 0x804) == 0 && (~previousKeys & currentKeys & 0x2008) == 0) {
                                                                    if ((~previousKeys & currentKeys & 0x500000) != 0) {
                                                                        gamePhase = 36;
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
                                                                        helpAnimation.sprite = spriteSheets[13];
                                                                        helpAnimation.setFrame(32);
                                                                        helpAnimationAlt.finished = true;
                                                                        break frame;
                                                                    case 1:
                                                                        helpAnimation.sprite = spriteSheets[13];
                                                                        helpAnimation.setFrame(33);
                                                                        helpAnimationAlt.sprite = spriteSheets[12];
                                                                        helpAnimationAlt.setFrame(6);
                                                                        break frame;
                                                                    case 2:
                                                                        helpAnimation.sprite = spriteSheets[13];
                                                                        helpAnimation.setFrame(34);
                                                                        helpAnimationAlt.sprite = spriteSheets[11];
                                                                        helpAnimationAlt.setFrame(24);
                                                                        break frame;
                                                                    case 3:
                                                                        helpAnimation.sprite = spriteSheets[13];
                                                                        helpAnimation.setFrame(35);
                                                                        helpAnimationAlt.sprite = spriteSheets[11];
                                                                        helpAnimationAlt.setFrame(23);
                                                                        break frame;
                                                                    case 4:
                                                                        helpAnimation.sprite = spriteSheets[22];
                                                                        helpAnimation.setFrame(5);
                                                                        helpAnimationAlt.finished = true;
                                                                        break frame;
                                                                    case 5:
                                                                        helpAnimation.sprite = spriteSheets[23];
                                                                        helpAnimation.setFrame(39);
                                                                        helpAnimationAlt.sprite = spriteSheets[23];
                                                                        helpAnimationAlt.setFrame(40);
                                                                        break frame;
                                                                    case 6:
                                                                        helpAnimation.sprite = spriteSheets[23];
                                                                        helpAnimation.setFrame(41);
                                                                        helpAnimationAlt.finished = true;
                                                                        break frame;
                                                                    case 7:
                                                                        helpAnimation.sprite = spriteSheets[23];
                                                                        helpAnimation.setFrame(42);
                                                                        helpAnimationAlt.sprite = spriteSheets[23];
                                                                        helpAnimationAlt.setFrame(43);
                                                                        break frame;
                                                                    case 8:
                                                                        helpAnimation.sprite = spriteSheets[11];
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
                                                                    textRenderer.sprite = spriteSheets[1];
                                                                    textRenderer.palette = 0;
                                                                    String[] paragraphs = new String[86];
                                                                    for (int para = 0; para < 86; para++) {
                                                                        // Paragraph 1 gets the MIDlet-Version property
                                                                        // appended; if the property is missing,
                                                                        // getAppProperty returns null and "null" is
                                                                        // appended. A paragraph whose first byte is 10
                                                                        // becomes a null entry, shown as one blank row.
                                                                        if (para == 1) {
                                                                            paragraphs[para] = new String(textLines[para]) + " "
                                                                                    + cMIDlet.instance.getAppProperty("MIDlet-Version");
                                                                        } else if (textLines[para][0] != 10) {
                                                                            paragraphs[para] = new String(wrapText(textLines[para], 1, 230, 250));
                                                                        } else {
                                                                            paragraphs[para] = null;
                                                                        }
                                                                    }
                                                                    int lineCount = 0;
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
                                                                                lineBuffer[line++] = paragraphs[para].substring(start, paragraphs[para].length());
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
                                                                    gamePhase = 39;
                                                                }
                                                            case 39:
                                                                setClip(0, 0, 240, 320);
                                                                graphics.setColor(0);
                                                                fillRect(0, 0, 240, 30);
                                                                fillRect(0, 270, 240, 50);
                                                                drawBanner(120, 30);
                                                                drawSeparator(0, 296);
                                                                drawLabels(87, -1);
                                                                textRenderer.sprite = spriteSheets[1];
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
                                                                            textRenderer.sprite = spriteSheets[0];
                                                                            textRenderer.palette = 2;
                                                                        } else {
                                                                            textRenderer.sprite = spriteSheets[0];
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
                                                                            gamePhase = -1;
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
                                                                raceSetup[2] = 0;
                                                                raceSetup[0] = randomInt(0, unlockedCars);
                                                                raceSetup[1] = randomInt(0, unlockedTracks);
                                                                loadSelection();
                                                                gamePhase = 42;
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
                                                                    bitmapDrawer.sprite = spriteSheets[4];
                                                                    bitmapDrawer.setFrame(loadingBackground);
                                                                    bitmapDrawer.draw(241, 160);
                                                                    textRenderer.sprite = spriteSheets[1];
                                                                    textRenderer.palette = 1;
                                                                    drawTextBlock(textLines[44 + loadingBackground], 1, 120, 235, 17);
                                                                    // Mode 0 shows one of tips 36 to 39 at random; modes
                                                                    // 1 to 3 show 40, 41 or 42. Any other mode keeps the
                                                                    // previous tip.
                                                                    if (raceSetup[2] == 0) {
                                                                        loadingTipId = 36 + randomInt(0, 4);
                                                                    } else if (raceSetup[2] == 1) {
                                                                        loadingTipId = 40;
                                                                    } else if (raceSetup[2] == 2) {
                                                                        loadingTipId = 41;
                                                                    } else if (raceSetup[2] == 3) {
                                                                        loadingTipId = 42;
                                                                    }
                                                                    byte[] tip = wrapText(textLines[loadingTipId], 1, 120, 125);
                                                                    textRenderer.sprite = spriteSheets[1];
                                                                    textRenderer.palette = 0;
                                                                    drawTextBlock(tip, 1, 65, 137, 3);
                                                                    drawProgressBar(120, 210, 0, 24);
                                                                    // Settings are written before the level load begins.
                                                                    storeSettings(true);
                                                                    prepareLoading(true);
                                                                    loadStep = 0;
                                                                    gamePhase = 43;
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
                                                                    releaseRaceData();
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
                                                                    spriteSheets[4] = new Sprite(4);
                                                                    bitmapDrawer.sprite = spriteSheets[4];
                                                                    bitmapDrawer.setFrame(loadingBackground);
                                                                    bitmapDrawer.draw(241, 160);
                                                                    releaseImages(36 + loadingBackground);
                                                                    if (spriteSheets[4] != null) {
                                                                        spriteSheets[4].release();
                                                                        spriteSheets[4] = null;
                                                                    }
                                                                    spriteSheets[1] = new Sprite(1);
                                                                    loadPack("/SPRITE.pak", 27);
                                                                    loadImages(27, 0, 3);
                                                                    loadImages(27, 1, 3);
                                                                    textLines = loadTexts(0);
                                                                    textRenderer.sprite = spriteSheets[1];
                                                                    textRenderer.palette = 1;
                                                                    drawTextBlock(textLines[44 + loadingBackground], 1, 120, 235, 17);
                                                                    byte[] tip = wrapText(textLines[loadingTipId], 1, 120, 125);
                                                                    textRenderer.sprite = spriteSheets[1];
                                                                    textRenderer.palette = 0;
                                                                    drawTextBlock(tip, 1, 65, 137, 3);
                                                                    releaseImages(27);
                                                                    if (spriteSheets[1] != null) {
                                                                        spriteSheets[1].release();
                                                                        spriteSheets[1] = null;
                                                                    }
                                                                    releaseTexts();
                                                                    releaseTextures();
                                                                    drawProgressBar(120, 210, 0, 24);
                                                                }
                                                                // A false result ends loading, and the race starts
                                                                // in phase 46 with scoreTable cleared.
                                                                if (!loadRaceStep(loadStep++)) {
                                                                    gamePhase = 46;
                                                                    textRenderer.sprite = spriteSheets[0];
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
                                                                releaseRaceData();
                                                                drawProgressBar(120, 308, 0, 19);
                                                                loadStep = 0;
                                                                gamePhase = 2;
                                                                break frame;
                                                            case 45:
                                                            case 46:
                                                            case 47:
                                                            case 48:
                                                                {
                                                                    // Phases 47 and 48 are the pause overlay and its
                                                                    // confirmation dialog; the race is frozen while
                                                                    // either is up.
                                                                    int paused = gamePhase != 47 && gamePhase != 48 ? 0 : 1;
                                                                    int mode = raceSetup[2];
                                                                    // The race ends when the laps are done, or when
                                                                    // raceFinished() holds in mode 3, and the player
                                                                    // has stopped. finishDelay must then pass 10000 ms,
                                                                    // or 5000 ms with sound off, before the reward is
                                                                    // booked and the menus are loaded.
                                                                    if (paused == 0 && (mode == 3 && raceFinished()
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
                                                                                    raceWon = true;
                                                                                    raceReward = stakeAmounts[raceSetup[3]];
                                                                                    overallPoints += raceReward;
                                                                                    scoreTable[23] = raceReward;
                                                                                } else {
                                                                                    raceWon = false;
                                                                                }
                                                                            } else if (mode == 2) {
                                                                                // Mode 2 grades by pickups. 10 or more pays 10000 at
                                                                                // rank 0, 8 or 9 pays 5000 at rank 1, 6 or 7 pays
                                                                                // 2500 at rank 2, and fewer fails.
                                                                                if (wreckPoints >= 10) {
                                                                                    raceReward += 10000;
                                                                                    overallPoints += raceReward;
                                                                                    raceWon = true;
                                                                                    scoreTable[20] = 10000;
                                                                                    scoreTable[23] = raceReward;
                                                                                    scoreTable[22] = 0;
                                                                                } else if (wreckPoints >= 8) {
                                                                                    raceReward += 5000;
                                                                                    overallPoints += raceReward;
                                                                                    raceWon = true;
                                                                                    scoreTable[20] = 5000;
                                                                                    scoreTable[23] = raceReward;
                                                                                    scoreTable[22] = 1;
                                                                                } else if (wreckPoints >= 6) {
                                                                                    raceReward += 2500;
                                                                                    overallPoints += raceReward;
                                                                                    raceWon = true;
                                                                                    scoreTable[20] = 2500;
                                                                                    scoreTable[23] = raceReward;
                                                                                    scoreTable[22] = 2;
                                                                                } else {
                                                                                    raceWon = false;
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
                                                                                    raceWon = true;
                                                                                } else {
                                                                                    raceWon = false;
                                                                                }
                                                                            } else if (mode == 3) {
                                                                                // Mode 3 passes when Unit.racerRows[0][4] has
                                                                                // dropped to 0 or below.
                                                                                if (Unit.racerRows[0][4] <= 0) {
                                                                                    raceReward += 5000;
                                                                                    overallPoints += raceReward;
                                                                                    scoreTable[22] = 0;
                                                                                    scoreTable[23] = raceReward;
                                                                                    scoreTable[20] = 5000;
                                                                                    raceWon = true;
                                                                                } else {
                                                                                    raceWon = false;
                                                                                }
                                                                            } else {
                                                                                raceWon = false;
                                                                            }
                                                                            gamePhase = 44;
                                                                            break frame;
                                                                        }
                                                                        // This only counts while the finish conditions hold
                                                                        // and the game is not paused.
                                                                        finishDelay += frameDelta;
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
                                                                            stopVibration();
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
                                                                            player.resetPosition(player.segment, player.position);
                                                                            pursuitLevel = 0;
                                                                            pursuer.active = false;
                                                                            hoverUnit.active = false;
                                                                            roadblock.active = false;
                                                                            busted = false;
                                                                            // The penalty halves raceReward. The halved value is
                                                                            // added to scoreTable[21], which the results screen
                                                                            // shows with a minus sign.
                                                                            raceReward /= 2;
                                                                            scoreTable[21] += raceReward;
                                                                            fullRedraw = true;
                                                                            // pursuers close to the player are moved away again
                                                                            for (int chaser = 0; chaser < 2; chaser++) {
                                                                                // Only pursuers that are active, have health and are
                                                                                // not in state 3 or 4 are moved. Math.abs applies
                                                                                // the 10000 range on both sides of the player.
                                                                                if (rivals[chaser].active && rivals[chaser].health() > 0
                                                                                        && rivals[chaser].state != 4 && rivals[chaser].state != 3
                                                                                        && Math.abs(player.distance(player,
                                                                                        rivals[chaser])) < 10000) {
                                                                                    rivals[chaser].placeNear(player.segment, player.position, 10000);
                                                                                    rivals[chaser].chaseTimer = 0;
                                                                                    if (rivals[chaser].state == 2) {
                                                                                        rivals[chaser].state = 0;
                                                                                    }
                                                                                }
                                                                            }
                                                                            // In mode 1, an arrest before lap 2 adds 30 to
                                                                            // rivalLead and raises event 26.
                                                                            if (mode == 1 && lapCount < 2) {
                                                                                rivalLead += 30;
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
                                                                            if (boostTimer > 0) {
                                                                                nitroGaugeWidth += 38;
                                                                                nitroGaugeStartWidth += 38;
                                                                                nitroGaugeSlideWidth += 38;
                                                                                if (nitroGaugeWidth > 157) {
                                                                                    nitroGaugeWidth = 157;
                                                                                }
                                                                                if (nitroGaugeStartWidth > 157) {
                                                                                    nitroGaugeStartWidth = 157;
                                                                                }
                                                                                if (nitroGaugeSlideWidth > 157) {
                                                                                    nitroGaugeSlideWidth = 157;
                                                                                }
                                                                                graphics.setColor(hudColor);
                                                                                fillRect(0, 305, 19, 14);
                                                                                bitmapDrawer.setFrame(5 + nitroCount);
                                                                                bitmapDrawer.draw(120, 320);
                                                                                // A count higher than the one last shown sets
                                                                                // alertDrawer to frame 3.
                                                                                if (shownNitroCount < nitroCount) {
                                                                                    alertDrawer.setFrame(3);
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
                                                                    Graphics savedGraphics = graphics;
                                                                    int savedHeight = cameraHeightFixed;
                                                                    if (paused != 0) {
                                                                        frameDelta = 0;
                                                                        step = 0;
                                                                    } else {
                                                                        // Phase 46 is the start sequence. The race clock,
                                                                        // banner timer, hit timer and race update all get 0
                                                                        // here.
                                                                        if (gamePhase == 46) {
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
                                                                            for (int car = 0; car < trackObjects.length; car++) {
                                                                                trackObjects[car].update();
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
                                                                        if (gamePhase == 46) {
                                                                            step = frameDelta;
                                                                        }
                                                                        updateCamera();
                                                                        projectSegmentObjects();
                                                                        updateSpeedLines();
                                                                        updateShake(frameDelta);
                                                                    }
                                                                    // The scene is drawn on every unpaused frame, and
                                                                    // only on full redraws while paused.
                                                                    if (paused == 0 || fullRedraw) {
                                                                        resetClip();
                                                                        clipRect(0, skyTop, 240, skyBottom - skyTop);
                                                                        graphics.setColor(groundColor);
                                                                        int groundTop;
                                                                        // The ground starts at the horizon depth, clamped to
                                                                        // roadTop and to row 53, the top of the view.
                                                                        if ((groundTop = horizonY + horizonDepth) > roadTop) {
                                                                            groundTop = roadTop;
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
                                                                        int fillBottom = roadTop;
                                                                        int groundBottom = roadTop;
                                                                        // groundBottom and the starting fillBottom are the
                                                                        // lower of roadTop and the horizon depth line.
                                                                        if (roadTop > horizonY + horizonDepth) {
                                                                            groundBottom = fillBottom = horizonY + horizonDepth;
                                                                        }
                                                                        int columnLeft = 0;
                                                                        int columnRight = 240;
                                                                        int columnTop = horizonY;
                                                                        sceneryImage.getWidth();
                                                                        sceneryImage.getHeight();
                                                                        sceneryImage.getWidth();
                                                                        // fill the scenery around the road segments
                                                                        for (int seg = 0; seg < visibleCount; seg++) {
                                                                            // Segments flagged 2 only narrow the open column.
                                                                            // Segments flagged 1 first draw scenery beside the
                                                                            // road's outer edges and above its top, then narrow
                                                                            // the column. The outer edges are widened by
                                                                            // roadWidthScale / 1000 of the road width on each
                                                                            // side. After each flag-1 segment the clip values
                                                                            // return to the full width.
                                                                            if ((gateFlags[seg] & 3) != 0) {
                                                                                if ((gateFlags[seg] & 3) == 2) {
                                                                                    if (gateRight[seg] < columnRight) {
                                                                                        columnRight = gateRight[seg];
                                                                                    }
                                                                                    if (gateLeft[seg] > columnLeft) {
                                                                                        columnLeft = gateLeft[seg];
                                                                                    }
                                                                                    if (gateTop[seg] > columnTop) {
                                                                                        columnTop = gateTop[seg];
                                                                                    }
                                                                                } else if ((gateFlags[seg] & 3) == 1) {
                                                                                    int left = gateLeft[seg];
                                                                                    int right = gateRight[seg];
                                                                                    int near = gateBottom[seg];
                                                                                    int far = gateTop[seg];
                                                                                    // With left 80, right 160 and roadWidthScale 500,
                                                                                    // spread is 40 and the outer edges are at 40 and
                                                                                    // 200.
                                                                                    int spread = (right - left) * roadWidthScale / 1000;
                                                                                    int rise = (near - far) * roadHeightScale / gateHeight;
                                                                                    int outerLeft = left - spread;
                                                                                    int outerRight = right + spread;
                                                                                    int top = near - rise;
                                                                                    // The gate's face: a post on each side of the
                                                                                    // opening and the beam above it, in the view.
                                                                                    clipRect(0, 53, 240, 237);
                                                                                    graphics.setColor(GATE_COLOR);
                                                                                    fillRect(outerLeft, top, left - outerLeft, near - top);
                                                                                    fillRect(right, top, outerRight - right, near - top);
                                                                                    fillRect(left, top, right - left, far - top);
                                                                                    resetClip();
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
                                                                                    if (gateRight[seg] < columnRight) {
                                                                                        columnRight = gateRight[seg];
                                                                                    }
                                                                                    if (gateLeft[seg] > columnLeft) {
                                                                                        columnLeft = gateLeft[seg];
                                                                                    }
                                                                                    if (gateTop[seg] > columnTop) {
                                                                                        columnTop = gateTop[seg];
                                                                                    }
                                                                                    clipRight = 240;
                                                                                    clipLeft = 0;
                                                                                    fillBottom = roadTop;
                                                                                    if (roadTop > horizonY + horizonDepth) {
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
                                                                            for (int car = 0; car < trackObjects.length; car++) {
                                                                                if (trackObjects[car].active) {
                                                                                    int slice;
                                                                                    // The slice index is the segment's distance from
                                                                                    // firstVisibleSegment on a ring of segmentCount. With ring
                                                                                    // 64 and start 60, segment 3 gives 3 - 60 < 0, so 3
                                                                                    // + 64 - 60 = 7. Objects outside 0..sliceCount-1, or
                                                                                    // in a slice that is already full, are not drawn
                                                                                    // this frame.
                                                                                    if ((slice = trackObjects[car].segment - firstVisibleSegment) < 0) {
                                                                                        slice = trackObjects[car].segment + segmentCount - firstVisibleSegment;
                                                                                    }
                                                                                    short count;
                                                                                    if (slice >= 0 && slice < visibleCount
                                                                                            && (count = sliceCounts[slice]) < sliceObjects[slice].length) {
                                                                                        // The id packs the sprite id with the object's array
                                                                                        // index in bits 12 and up. A sprite id above 4095
                                                                                        // would run into the index bits.
                                                                                        sliceObjects[slice][count] = (short) (trackObjects[car].spriteId
                                                                                                + (car << 12));
                                                                                        sliceDepths[slice][count] = trackObjects[car].position;
                                                                                        sliceCounts[slice]++;
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                        if (lapCount <= totalLaps && roadblock.active) {
                                                                            int slice;
                                                                            if ((slice = roadblock.segment - firstVisibleSegment) < 0) {
                                                                                slice = roadblock.segment + segmentCount - firstVisibleSegment;
                                                                            }
                                                                            short count;
                                                                            if (slice >= 0 && slice < visibleCount
                                                                                    && (count = sliceCounts[slice]) < sliceObjects[slice].length) {
                                                                                sliceObjects[slice][count] = (short) roadblock.spriteId;
                                                                                sliceDepths[slice][count] = roadblock.position;
                                                                                sliceCounts[slice]++;
                                                                            }
                                                                        }
                                                                        for (int car = 0; car < trafficCars.length; car++) {
                                                                            if (trafficCars[car].active) {
                                                                                int slice;
                                                                                if ((slice = trafficCars[car].segment - firstVisibleSegment) < 0) {
                                                                                    slice = trafficCars[car].segment + segmentCount - firstVisibleSegment;
                                                                                }
                                                                                short count;
                                                                                if (slice >= 0 && slice < visibleCount
                                                                                        && (count = sliceCounts[slice]) < sliceObjects[slice].length) {
                                                                                    sliceObjects[slice][count] = (short) (trafficCars[car].spriteId
                                                                                            + (car << 12));
                                                                                    sliceDepths[slice][count] = trafficCars[car].position;
                                                                                    sliceCounts[slice]++;
                                                                                }
                                                                            }
                                                                        }
                                                                        for (int car = 0; car < rivals.length; car++) {
                                                                            if (rivals[car].active) {
                                                                                int slice;
                                                                                if ((slice = rivals[car].segment - firstVisibleSegment) < 0) {
                                                                                    slice = rivals[car].segment + segmentCount - firstVisibleSegment;
                                                                                }
                                                                                short count;
                                                                                if (slice >= 0 && slice < visibleCount
                                                                                        && (count = sliceCounts[slice]) < sliceObjects[slice].length) {
                                                                                    sliceObjects[slice][count] = (short) (rivals[car].spriteId
                                                                                            + (car << 12));
                                                                                    sliceDepths[slice][count] = rivals[car].position;
                                                                                    sliceCounts[slice]++;
                                                                                }
                                                                            }
                                                                        }
                                                                        if (lapCount <= totalLaps && pursuer.active) {
                                                                            int slice;
                                                                            if ((slice = pursuer.segment - firstVisibleSegment) < 0) {
                                                                                slice = pursuer.segment + segmentCount - firstVisibleSegment;
                                                                            }
                                                                            short count;
                                                                            if (slice >= 0 && slice < visibleCount
                                                                                    && (count = sliceCounts[slice]) < sliceObjects[slice].length) {
                                                                                sliceObjects[slice][count] = (short) pursuer.spriteId;
                                                                                sliceDepths[slice][count] = pursuer.position;
                                                                                sliceCounts[slice]++;
                                                                            }
                                                                        }
                                                                        if (lapCount <= totalLaps && hoverUnit.active) {
                                                                            int slice;
                                                                            if ((slice = hoverUnit.segment - firstVisibleSegment) < 0) {
                                                                                slice = hoverUnit.segment + segmentCount - firstVisibleSegment;
                                                                            }
                                                                            short count;
                                                                            if (slice >= 0 && slice < visibleCount
                                                                                    && (count = sliceCounts[slice]) < sliceObjects[slice].length) {
                                                                                sliceObjects[slice][count] = (short) hoverUnit.spriteId;
                                                                                // The banner is stored at depth 0, not at its own
                                                                                // depth, so it sorts to the end of its slice.
                                                                                sliceDepths[slice][count] = 0;
                                                                                sliceCounts[slice]++;
                                                                            }
                                                                        }
                                                                        int playerSlice;
                                                                        if ((playerSlice = player.segment - firstVisibleSegment) < 0) {
                                                                            playerSlice = player.segment + segmentCount - firstVisibleSegment;
                                                                        }
                                                                        short playerCount;
                                                                        if (playerSlice >= 0 && playerSlice < visibleCount
                                                                                && (playerCount = sliceCounts[playerSlice]) < sliceObjects[playerSlice].length) {
                                                                            // The player goes in last, as id 0.
                                                                            sliceObjects[playerSlice][playerCount] = 0;
                                                                            sliceDepths[playerSlice][playerCount] = player.position;
                                                                            sliceCounts[playerSlice] = (short) (playerCount + 1);
                                                                        }
                                                                        // order each slice by depth, farthest first
                                                                        for (int slice = 0; slice < visibleCount; slice++) {
                                                                            if (sliceCounts[slice] > 1) {
                                                                                for (int first = 0; first < sliceCounts[slice] - 1; first++) {
                                                                                    for (int second = first + 1; second < sliceCounts[slice]; second++) {
                                                                                        // A swap happens when the earlier entry has the
                                                                                        // smaller depth, so each slice ends up in descending
                                                                                        // depth order.
                                                                                        if (sliceDepths[slice][first] < sliceDepths[slice][second]) {
                                                                                            short swapId = sliceObjects[slice][first];
                                                                                            sliceObjects[slice][first] = sliceObjects[slice][second];
                                                                                            sliceObjects[slice][second] = swapId;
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
                                                                        if (!busted && player.speed > player.speeds[1]) {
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
                                                                            drawFormattedNumber(toDisplaySpeed(player.speed), 0, 0, -70, 20, 4);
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
                                                                        if (gamePhase != 46 && (countdownStarted || !fullRedraw)) {
                                                                            // Above 3500, boostTimer eases toward the
                                                                            // preset for player.cameraMode. From 1500 to 3500 it
                                                                            // holds that preset, and below 1500 it eases back to
                                                                            // preset 0. Below 0 the values 450, 128 and 0 return
                                                                            // and cameraMode becomes 0. Each ease step covers
                                                                            // frameDelta / remaining of the gap. For example, 40
                                                                            // ms with 400 ms left moves a tenth of the way.
                                                                            if (boostTimer >= 0) {
                                                                                if (boostTimer == 0) {
                                                                                    boostTimer--;
                                                                                } else if (boostTimer > 3500) {
                                                                                    int remaining;
                                                                                    // remaining is floored at frameDelta, so the last
                                                                                    // step lands on the target and never goes past it.
                                                                                    if ((remaining = boostTimer - 3500) < frameDelta) {
                                                                                        remaining = frameDelta;
                                                                                    }
                                                                                    // The fixed values carry 8 fraction bits.
                                                                                    cameraHeightFixed -= frameDelta * (cameraHeightFixed - cameraHeightPresets[player.cameraMode]) / remaining;
                                                                                    focalLengthFixed -= frameDelta * (focalLengthFixed - focalLengthPresets[player.cameraMode]) / remaining;
                                                                                    cameraBobFixed -= frameDelta * (cameraBobFixed - cameraBobPresets[player.cameraMode]) / remaining;
                                                                                } else if (boostTimer < 1500) {
                                                                                    int remaining;
                                                                                    if ((remaining = boostTimer) < frameDelta) {
                                                                                        remaining = frameDelta;
                                                                                    }
                                                                                    cameraHeightFixed += frameDelta * (cameraHeightPresets[0] - cameraHeightFixed) / remaining;
                                                                                    focalLengthFixed += frameDelta * (focalLengthPresets[0] - focalLengthFixed) / remaining;
                                                                                    cameraBobFixed += frameDelta * (cameraBobPresets[0] - cameraBobFixed) / remaining;
                                                                                } else {
                                                                                    cameraHeightFixed = cameraHeightPresets[player.cameraMode];
                                                                                    focalLengthFixed = focalLengthPresets[player.cameraMode];
                                                                                    cameraBobFixed = cameraBobPresets[player.cameraMode];
                                                                                }
                                                                                boostTimer -= frameDelta;
                                                                                if (boostTimer < 0) {
                                                                                    // 115200 is 450 << 8.
                                                                                    cameraHeight = 450;
                                                                                    cameraHeightFixed = 115200;
                                                                                    focalLength = 128;
                                                                                    cameraBob = 0;
                                                                                    player.cameraMode = 0;
                                                                                } else {
                                                                                    cameraHeight = cameraHeightFixed >> 8;
                                                                                    focalLength = focalLengthFixed >> 8;
                                                                                    cameraBob = cameraBobFixed >> 8;
                                                                                }
                                                                            }
                                                                        } else {
                                                                            int messageId;
                                                                            if (quickRace) {
                                                                                messageId = 4;
                                                                            } else {
                                                                                messageId = mode;
                                                                            }
                                                                            resetClip();
                                                                            // The title is text 56 + mode, or text 60 in a quick
                                                                            // race.
                                                                            String title = new String(textLines[56 + messageId]);
                                                                            drawTextString(" -- " + title + " -- ", 0, 120, 57,
                                                                                    3);
                                                                            if (!countdownStarted) {
                                                                                boostTimer = -1;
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
                                                                                if ((previousKeys & 0x40000) == 0 && hasNewKeyPress() && gamePhase != 47) {
                                                                                    countdownStarted = true;
                                                                                }
                                                                            } else {
                                                                                int animFrame = -1;
                                                                                // During the first 1000 ms the camera drops from
                                                                                // 1250 to 450 along a squared curve. At 500 ms, fade
                                                                                // is 512 and eased is 256, so the height is 450 +
                                                                                // 200 = 650.
                                                                                if (countdownTimer < 1000) {
                                                                                    fullRedraw = true;
                                                                                    drawHud();
                                                                                    cameraHeight = 450;
                                                                                    int fade;
                                                                                    int eased = (fade = 1024 - (countdownTimer << 10) / 1000) * fade
                                                                                            >> 10;
                                                                                    cameraHeight += 800 * eased >> 10;
                                                                                    cameraHeightFixed = cameraHeight << 8;
                                                                                } else if (countdownTimer >= 1200) {
                                                                                    if (countdownTimer < 2300) {
                                                                                        playSound(7, 1);
                                                                                        animFrame = 11;
                                                                                    } else if (countdownTimer < 3400) {
                                                                                        animFrame = 12;
                                                                                    } else if (countdownTimer < 4500) {
                                                                                        animFrame = 13;
                                                                                    } else if (countdownTimer < 5600) {
                                                                                        animFrame = 14;
                                                                                    } else {
                                                                                        if (gamePhase != 47) {
                                                                                            gamePhase = 45;
                                                                                        }
                                                                                        countdownDone = true;
                                                                                    }
                                                                                }
                                                                                if (animFrame != -1) {
                                                                                    resetClip();
                                                                                    countdownDrawer.setFrame(animFrame);
                                                                                    countdownDrawer.draw(120, 160);
                                                                                }
                                                                                if (countdownTimer >= 1200) {
                                                                                    if (mode == 3) {
                                                                                        if (tickCounter % 4 < 2) {
                                                                                            resetClip();
                                                                                            drawTextString(" $$ " + formatScore(10000) + " $$ ", 0, 120, 135, 3);
                                                                                        }
                                                                                    } else if (mode == 1 && tickCounter % 4 < 2) {
                                                                                        resetClip();
                                                                                        drawTextString(new String(textLines[52]) + "\n"
                                                                                                + new String(textLines[61 + carTrackData[raceSetup[0] * 2 + 1]]), 0,
                                                                                                120, 140, 3);
                                                                                    }
                                                                                }
                                                                                // In phase 46 step carries the real frame delta
                                                                                // again, so this timer keeps running.
                                                                                countdownTimer += step;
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
                                                                            bitmapDrawer.sprite = spriteSheets[23];
                                                                            bitmapDrawer.setFrame(38);
                                                                            bitmapDrawer.draw(120, 320);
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
                                                                            bitmapDrawer.sprite = spriteSheets[23];
                                                                            bitmapDrawer.setFrame(38);
                                                                            bitmapDrawer.draw(120, 320);
                                                                            bitmapDrawer.setFrame(2);
                                                                            bitmapDrawer.draw(120, 320);
                                                                            int barWidth = nitroBarEnd - nitroBarStart;
                                                                            int filled;
                                                                            // The bar fills with the time used out of 1800 ms.
                                                                            // With width 100 and 900 ms left it is 50 px,
                                                                            // clipped from x 13.
                                                                            if ((filled = (1800 - nitroTimer) * barWidth / 1800) > 0) {
                                                                                setClip(13, 280, nitroBarStart + filled, 40);
                                                                                bitmapDrawer.setFrame(4);
                                                                                bitmapDrawer.draw(120, 320);
                                                                            }
                                                                        }
                                                                        // After the finish, each frame raises lapCount until
                                                                        // it reaches totalLaps + 3. The result sound plays
                                                                        // on the single frame where lapCount equals
                                                                        // totalLaps + 2.
                                                                        if (lapCount > totalLaps || mode == 3 && raceFinished()) {
                                                                            int success = 0;
                                                                            if (mode == 1) {
                                                                                success = racePosition == 0 ? 1 : 0;
                                                                            } else if (mode == 2) {
                                                                                success = wreckPoints >= 6 ? 1 : 0;
                                                                            } else if (mode == 0) {
                                                                                success = racePosition <= 2 ? 1 : 0;
                                                                            } else if (mode == 3) {
                                                                                success = Unit.racerRows[0][4] <= 0 ? 1 : 0;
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
                                                                                    if (wreckPoints >= 10) {
                                                                                        medal = 0;
                                                                                    } else if (wreckPoints >= 8) {
                                                                                        medal = 1;
                                                                                    } else if (wreckPoints >= 6) {
                                                                                        medal = 2;
                                                                                    }
                                                                                }
                                                                                if (mode != 3) {
                                                                                    medalDrawer.setFrame(11 + (2 - medal));
                                                                                    medalDrawer.draw(120, 163);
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
                                                                                    drawTextString(wreckPoints + " " + new String(textLines[53]),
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
                                                                        if (gamePhase != 48) {
                                                                            fullRedraw = false;
                                                                        }
                                                                    }
                                                                    // Pause overlay. Row 0 returns to resumeState. Row 1
                                                                    // cycles soundSetting over 0..1. Row 2 toggles
                                                                    // vibration. Rows 3 and 4 open the confirmation
                                                                    // dialog in phase 48 with subIndex 3 or 4. Rows 1
                                                                    // and 2 also react to 0x804 and 0x2008 without a
                                                                    // confirm.
                                                                    if (gamePhase == 47) {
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
                                                                        bitmapDrawer.sprite = spriteSheets[23];
                                                                        bitmapDrawer.setFrame(37);
                                                                        bitmapDrawer.draw(33, 227);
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
                                                                                gamePhase = resumeState;
                                                                                fullRedraw = true;
                                                                            }
                                                                            break frame;
                                                                        }
                                                                        switch (menuIndex) {
                                                                            case 0:
                                                                                if (result > 0) {
                                                                                    gamePhase = resumeState;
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
                                                                                    storeSettings(true);
                                                                                    break frame;
                                                                                }
                                                                            case 2:
                                                                                {
                                                                                    vibrationOn = !vibrationOn;
                                                                                    if (vibrationOn) {
                                                                                        Display.getDisplay(cMIDlet.instance).vibrate(400);
                                                                                    }
                                                                                    storeSettings(true);
                                                                                    break frame;
                                                                                }
                                                                            case 3:
                                                                            case 4:
                                                                                if (result > 0) {
                                                                                    subIndex = menuIndex;
                                                                                    menuIndex = 0;
                                                                                    gamePhase = 48;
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
                                                                    if (gamePhase == 48) {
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
                                                                        bitmapDrawer.sprite = spriteSheets[23];
                                                                        bitmapDrawer.setFrame(37);
                                                                        bitmapDrawer.draw(53, 206);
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
                                                                                    resumeState = gamePhase;
                                                                                    gamePhase = 44;
                                                                                    raceWon = false;
                                                                                    quickRace = true;
                                                                                } else {
                                                                                    gamePhase = 47;
                                                                                    menuIndex = 0;
                                                                                }
                                                                            } else if (menuIndex == 1) {
                                                                                gamePhase = -1;
                                                                            } else {
                                                                                gamePhase = 47;
                                                                                menuIndex = 0;
                                                                            }
                                                                        }
                                                                        break frame;
                                                                    }
                                                                    // A new press in 0x500000 opens the pause overlay,
                                                                    // remembers the phase to return to and stops the
                                                                    // music.
                                                                    if ((~previousKeys & currentKeys & 0x500000) != 0) {
                                                                        resumeState = gamePhase;
                                                                        gamePhase = 47;
                                                                        menuIndex = 0;
                                                                        stopMusic();
                                                                        clearKeys();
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
                                                        bitmapDrawer.sprite = spriteSheets[4];
                                                        bitmapDrawer.setFrame(2 + resultBackground);
                                                        bitmapDrawer.draw(120, 117);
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
                                                        if (gamePhase != 31) {
                                                            drawCarSprite(raceSetup[0], 105, 209);
                                                        } else {
                                                            bitmapDrawer.sprite = spriteSheets[31];
                                                            bitmapDrawer.setFrame(1);
                                                            bitmapDrawer.draw(105, 209);
                                                        }
                                                        bitmapDrawer.sprite = spriteSheets[3];
                                                        bitmapDrawer.setFrame(0);
                                                        bitmapDrawer.draw(9, 265);
                                                        bitmapDrawer.setFrame(1);
                                                        bitmapDrawer.draw(231, 265);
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
                                                            bitmapDrawer.frameCache = null;
                                                            bitmapDrawer.sprite = null;
                                                            releaseImages(38 + raceSetup[0] * 2);
                                                            releaseImages(36 + resultBackground);
                                                            releaseImages(75);
                                                            gamePhase = 8;
                                                            pushState();
                                                            stateDepth = 0;
                                                            stateStack[stateDepth] = gamePhase;
                                                            menuIndexStack[stateDepth] = 0;
                                                            if (!quickRace) {
                                                                gamePhase = 10;
                                                                pushState();
                                                            }
                                                            break frame;
                                                        }
                                                        gamePhase = 32;
                                                        pushState();
                                                        stateDepth = 0;
                                                        stateStack[stateDepth] = gamePhase;
                                                        menuIndexStack[stateDepth] = 0;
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
                                                    for (int row = 0; row < 3; row++) {
                                                        // Labels come from slots 0 to 2, or 11 to 13 when
                                                        // highlighted. Row 0's value is 9 or 10 (20 or 21
                                                        // highlighted) depending on metricUnits. Rows 1 and
                                                        // 2 use 3 or 4 (14 or 15 highlighted) depending on
                                                        // soundSetting and vibrationOn.
                                                        int slot = row == menuIndex ? row + 11 : row;
                                                        drawImage(images[slot], 7, 90 + (fontMetrics[0][1] + 6) * row, 6);
                                                        switch (row) {
                                                            case 0:
                                                                slot = (row == menuIndex ? 20 : 9) + (metricUnits ? 0 : 1);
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
                                                            bitmapDrawer.sprite = spriteSheets[3];
                                                            bitmapDrawer.setFrame(1);
                                                            bitmapDrawer.draw(228, 90 + (fontMetrics[0][1] + 6) * row);
                                                            bitmapDrawer.measureFrame(0);
                                                            // The selected value moves left by the arrow width
                                                            // less the font gap, and the left arrow sits before
                                                            // it.
                                                            int valueRight = 230 - (bitmapDrawer.frameWidth - fontMetrics[0][2]);
                                                            drawImage(images[slot], valueRight, 90 + (fontMetrics[0][1] + 6) * row, 10);
                                                            int arrowX = valueRight - (images[slot].getWidth() + fontMetrics[0][2]);
                                                            bitmapDrawer.setFrame(0);
                                                            bitmapDrawer.draw(arrowX + 2, 90 + (fontMetrics[0][1] + 6) * row);
                                                        }
                                                    }
                                                    int result;
                                                    // Backing out saves the settings and asks for the
                                                    // menu music to start again.
                                                    if ((result = handleMenuInput(3, 6)) < 0) {
                                                        popState();
                                                        musicPending = true;
                                                        storeSettings(true);
                                                        break frame;
                                                    }
                                                    if (result <= 0 && (~previousKeys & currentKeys & 0x804) == 0 && (~previousKeys & currentKeys & 0x2008) == 0) {
                                                        break frame;
                                                    }
                                                    switch (menuIndex) {
                                                        case 0:
                                                            // metricUnits flips on confirm or on a new press in
                                                            // 0x804 or 0x2008.
                                                            metricUnits = !metricUnits;
                                                            break frame;
                                                        case 1:
                                                            {
                                                                if ((~previousKeys & currentKeys & 0x804) != 0) {
                                                                    soundSetting = soundSetting == 0 ? 1 : soundSetting - 1;
                                                                } else {
                                                                    soundSetting = soundSetting == 1 ? 0 : soundSetting + 1;
                                                                }
                                                                stopMusic();
                                                                storeSettings(true);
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
                                                    gamePhase = 12;
                                                    // raceSetup[3] picks the mode 1 reward from
                                                    // stakeAmounts.
                                                    raceSetup[3] = menuIndex;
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
                                                        bitmapDrawer.sprite = spriteSheets[3];
                                                        bitmapDrawer.setFrame(14);
                                                        bitmapDrawer.draw(8, 80 + fontMetrics[0][1] * track);
                                                    }
                                                    // Locked tracks are drawn 16 px further left to make
                                                    // room for the "^ " prefix.
                                                    drawImage(images[slot], 23 - (track < unlockedTracks ? 0 : 16), 80 + fontMetrics[0][1] * track, 6);
                                                }
                                                if (menuIndex < unlockedTracks) {
                                                    bitmapDrawer.sprite = spriteSheets[3];
                                                    bitmapDrawer.setFrame(15 + menuIndex);
                                                    if (menuIndex == 5) {
                                                        bitmapDrawer.draw(230, 100);
                                                    } else {
                                                        bitmapDrawer.draw(240, 100);
                                                    }
                                                }
                                            }
                                            int previousTrack = menuIndex;
                                            int result;
                                            // Only unlocked tracks can be confirmed. Mode 3 goes
                                            // straight to loading; the other modes go on to the
                                            // car screen.
                                            if ((result = handleMenuInput(6, 7)) > 0 && menuIndex < unlockedTracks) {
                                                raceSetup[1] = menuIndex;
                                                if (raceSetup[2] == 3) {
                                                    gamePhase = 42;
                                                } else {
                                                    gamePhase = 12;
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
                                            if ((~currentKeys & previousKeys & 0x201) == 0 && (~currentKeys & previousKeys & 0x8002) == 0) {
                                                break frame;
                                            }
                                            // Moving starts an 11-frame slide, and the picture for
                                            // the old track is released before the new one is
                                            // loaded.
                                            stateTimer = 11;
                                            releaseImages(30 + previousTrack);
                                            loadImages(30 + menuIndex, 0, 1);
                                            System.gc();
                                            if ((~currentKeys & previousKeys & 0x201) != 0) {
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
                                            drawCarSprite(raceSetup[0], 78, 44);
                                            bitmapDrawer.sprite = spriteSheets[5 + raceSetup[0]];
                                            bitmapDrawer.setFrame(1);
                                            bitmapDrawer.draw(0, 11);
                                            bitmapDrawer.sprite = spriteSheets[3];
                                            for (int part = 0; part < 8; part++) {
                                                if (part == menuIndex) {
                                                    bitmapDrawer.palette = 0;
                                                } else if (carTable[raceSetup[0]][part * 4 + 1][0] != 65535) {
                                                    bitmapDrawer.palette = 1;
                                                } else {
                                                    bitmapDrawer.palette = 2;
                                                }
                                                bitmapDrawer.setFrame(4 + part);
                                                bitmapDrawer.draw(11 + part * 30, 101);
                                            }
                                            drawImage(images[menuIndex], 47, 121, 6);
                                            bitmapDrawer.palette = 0;
                                            bitmapDrawer.setFrame(0);
                                            bitmapDrawer.draw(47 - fontMetrics[0][2], 122);
                                            bitmapDrawer.setFrame(1);
                                            bitmapDrawer.draw(47 + images[menuIndex].getWidth() + fontMetrics[0][2], 122);
                                            // A null images[9] marks the upgrade rows as stale.
                                            // They are rebuilt from the first slot up to the first
                                            // 65535 entry: owned rows show their name and the
                                            // others their price.
                                            if (images[9] == null && carTable[raceSetup[0]][menuIndex * 4 + 1][0] != 65535) {
                                                textRenderer.sprite = spriteSheets[1];
                                                textRenderer.palette = 0;
                                                int textId;
                                                for (int slot = 9; slot < 13
                                                        && (textId = carTable[raceSetup[0]][menuIndex * 4 + 1 + slot - 9][0]) != 65535; slot++) {
                                                    int car = raceSetup[0];
                                                    if ((ownedUpgrades[car] & 1 << menuIndex * 4 + (slot - 9)) != 0) {
                                                        images[slot] = renderText(textLines[textId], 1, 20);
                                                    } else {
                                                        // A stored 15 shows as 15000 $.
                                                        int price = carTable[raceSetup[0]][menuIndex * 4 + 1 + slot - 9][1] * 1000;
                                                        String label = new String(textLines[94]) + " " + price + " $";
                                                        images[slot] = renderString(label, 1, 20);
                                                    }
                                                }
                                                for (int row = 1; row <= 4; row++) {
                                                    resetScroll(row);
                                                }
                                            }
                                        }
                                        drawScrollingImage(images[8], 40, 11, 6, 0);
                                        if (stateTimer < 1) {
                                            graphics.setColor(16095010);
                                            fillRect(46, 135 + (fontMetrics[1][1] - 3) * subIndex, images[9 + subIndex].getWidth() + 2,
                                                    images[9 + subIndex].getHeight() - 4);
                                        }
                                        for (int row = 0; row < 4 && images[9 + row] != null; row++) {
                                            // Once settled, rows still marked in newUpgradesMask
                                            // blink with tickCounter bit 3.
                                            if (stateTimer >= 0 || (tickCounter & 8) == 0 || (newUpgradesMask[raceSetup[0]] & 1 << menuIndex * 4 + row) == 0) {
                                                drawScrollingImage(images[9 + row], 47 + computeScrollOffset(row), 131 + (fontMetrics[1][1] - 3) * row, 20, row + 1);
                                            }
                                        }
                                        if (stateTimer == 10 || fullRedraw || upgradeDirty) {
                                            // A null lineBuffer[0] means the stats are stale and
                                            // must be rebuilt.
                                            if (lineBuffer[0] == null) {
                                                buildCarStats(raceSetup[0]);
                                                textRenderer.sprite = spriteSheets[1];
                                                textRenderer.palette = 0;
                                                for (int slot = 17; slot < 21; slot++) {
                                                    images[slot] = renderString(lineBuffer[slot - 17], 1, 20);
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
                                                        gamePhase = 42;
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
                                            int car = raceSetup[0];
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
                                                            if (carTable[raceSetup[0]][menuIndex * 4 + 1 + subIndex][0] != 65535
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
                                                    if (subIndex < 3 && carTable[raceSetup[0]][menuIndex * 4 + 1 + subIndex + 1][0] != 65535
                                                            && (ownedUpgrades[car] & 1 << menuIndex * 4 + subIndex + 1) != 0) {
                                                        subIndex++;
                                                    } else {
                                                        subIndex = 0;
                                                    }
                                                }
                                            }
                                            // raceSetup[4 + part] keeps the choice, so part 0
                                            // shares raceSetup[4] with the colour picked on the car
                                            // screen. Choosing an entry also clears its new mark.
                                            raceSetup[4 + menuIndex] = subIndex;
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
                                            while (carTable[raceSetup[0]][menuIndex * 4 + 1][0] == 65535) {
                                                menuIndex = menuIndex == 0 ? 7 : menuIndex - 1;
                                            }
                                        } else {
                                            menuIndex = menuIndex == 7 ? 0 : menuIndex + 1;
                                            while (carTable[raceSetup[0]][menuIndex * 4 + 1][0] == 65535) {
                                                menuIndex = menuIndex == 7 ? 0 : menuIndex + 1;
                                            }
                                        }
                                        // Switching parts restores that part's choice, starts an
                                        // 11-frame slide and drops the upgrade rows and stats so
                                        // they are rebuilt.
                                        subIndex = raceSetup[4 + menuIndex];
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
                                    drawCarSprite(raceSetup[0], 78, 58);
                                    bitmapDrawer.sprite = spriteSheets[5 + raceSetup[0]];
                                    bitmapDrawer.setFrame(1);
                                    bitmapDrawer.draw(0, 27);
                                    drawScrollingImage(images[4], 40, 27, 6, 0);
                                    drawSelectionBar(menuLeft - 11 - 1, 200, fontMetrics[0][1] + 2, true);
                                    for (int row = 0; row < 2; row++) {
                                        int slot = row == menuIndex ? row + 2 : row;
                                        drawImage(images[slot], menuLeft, 200 + (fontMetrics[0][1] + 2) * row, 6);
                                    }
                                    if (lineBuffer[0] == null) {
                                        buildCarStats(raceSetup[0]);
                                        textRenderer.sprite = spriteSheets[1];
                                        textRenderer.palette = 0;
                                        for (int slot = 8; slot < 11; slot++) {
                                            images[slot] = renderString(lineBuffer[slot - 8], 1, 20);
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
                                                gamePhase = 16;
                                                break;
                                            case 1:
                                                gamePhase = 42;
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
                                drawScrollingImage(images[menuIndex], 40, 27, 6, 0);
                                drawCarSprite(menuIndex, 58, 74);
                                if (menuIndex < unlockedCars) {
                                    bitmapDrawer.sprite = spriteSheets[5 + menuIndex];
                                    bitmapDrawer.setFrame(1);
                                    bitmapDrawer.draw(0, 27);
                                }
                                bitmapDrawer.sprite = spriteSheets[3];
                                int previousCar = menuIndex == 0 ? 5 : menuIndex - 1;
                                // Neighbour arrows for cars in newCarsMask blink with tickCounter
                                // bit 3; locked neighbours use palette 2.
                                if ((newCarsMask & 1 << previousCar) != 0 && (tickCounter & 8) != 0 || (newCarsMask & 1 << previousCar) == 0) {
                                    bitmapDrawer.palette = (byte) (previousCar < unlockedCars ? 0 : 2);
                                    bitmapDrawer.setFrame(0);
                                    bitmapDrawer.draw(10, 78);
                                }
                                int nextCar = menuIndex == 5 ? 0 : menuIndex + 1;
                                if ((newCarsMask & 1 << nextCar) != 0 && (tickCounter & 8) != 0 || (newCarsMask & 1 << nextCar) == 0) {
                                    bitmapDrawer.palette = (byte) (nextCar < unlockedCars ? 0 : 2);
                                    bitmapDrawer.setFrame(1);
                                    bitmapDrawer.draw(150, 78);
                                }
                                bitmapDrawer.palette = 0;
                                if (lineBuffer[0] == null) {
                                    buildCarStats(menuIndex);
                                    textRenderer.sprite = spriteSheets[1];
                                    textRenderer.palette = 0;
                                    for (int slot = 9; slot < 12; slot++) {
                                        images[slot] = renderString(lineBuffer[slot - 9], 1, 20);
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
                                        // The colour wraps over 0 to count - 1, and raceSetup[4]
                                        // follows it.
                                        subIndex = subIndex == 0 ? carTable[menuIndex][0][6] - 1 : subIndex - 1;
                                        raceSetup[4] = subIndex;
                                        loadImages(carSpriteGroups[menuIndex][0], subIndex, 1);
                                        break frame;
                                    }
                                    if ((~previousKeys & currentKeys & 0x8002) != 0) {
                                        if (menuIndex >= unlockedCars) {
                                            break frame;
                                        }
                                        subIndex = subIndex == carTable[menuIndex][0][6] - 1 ? 0 : subIndex + 1;
                                        raceSetup[4] = subIndex;
                                        loadImages(carSpriteGroups[menuIndex][0], subIndex, 1);
                                        break frame;
                                    }
                                    if ((~previousKeys & currentKeys & 0x1010) == 0 && (~previousKeys & currentKeys & 0x200000) == 0) {
                                        if ((~previousKeys & currentKeys & 0x500000) != 0) {
                                            // Browsing writes every visited car into raceSetup[0],
                                            // so a locked car left there is reset to car 0 on the
                                            // way out.
                                            if (raceSetup[0] >= unlockedCars) {
                                                raceSetup[0] = 0;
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
                                        gamePhase = 16;
                                    } else {
                                        gamePhase = 14;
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
                                    raceSetup[0] = menuIndex;
                                    raceSetup[4] = subIndex;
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
                                // raceSetup[0] follows the cursor, even onto locked cars.
                                raceSetup[0] = menuIndex;
                                loadSelection();
                                subIndex = raceSetup[4];
                                loadCarSprites();
                                resetScroll(0);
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
                                    bitmapDrawer.sprite = spriteSheets[3];
                                    bitmapDrawer.setFrame(14);
                                    bitmapDrawer.draw(28, 120 + (fontMetrics[0][1] + 2) * mode);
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
                                        gamePhase = 18;
                                        raceSetup[2] = 0;
                                        break;
                                    case 1:
                                        gamePhase = 20;
                                        raceSetup[2] = 1;
                                        raceSetup[1] = randomInt(0, unlockedTracks);
                                        break;
                                    case 2:
                                        gamePhase = 18;
                                        raceSetup[2] = 2;
                                        break;
                                    case 3:
                                        gamePhase = 42;
                                        raceSetup[2] = 3;
                                        raceSetup[1] = randomInt(0, unlockedTracks);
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
                        int top = MenuScreen.hasLink ? 90 : 105;
                        if (stateTimer < 1) {
                            drawSelectionBar(32, top, fontMetrics[0][1] + 2, true);
                        }
                        for (int item = 0; item < mainMenuCount; item++) {
                            int slot = item == menuIndex ? item + mainMenuCount : item;
                            drawImage(images[slot], 43 + computeScrollOffset(item), top + (fontMetrics[0][1] + 2) * item, 6);
                        }
                        if (MenuScreen.hasLink && recordStore == null && blinkClock % 1000L > 500L) {
                            drawImage(imageBank[76][0], 238, 161, 10);
                        }
                        int result;
                        if ((result = handleMenuInput(mainMenuCount, 5)) > 0) {
                            // Maps the cursor back to the actions of the eight-item menu. Without
                            // hasLink, index 3 and up count one higher, so index 3 opens case 4.
                            switch (menuIndex + (MenuScreen.hasLink ? 0 : menuIndex >= 3 ? 1 : 0)) {
                                case 0:
                                    gamePhase = 41;
                                    break;
                                case 1:
                                    gamePhase = 10;
                                    break;
                                case 2:
                                    gamePhase = 12;
                                    break;
                                case 3:
                                    setStoreMode(true);
                                    gamePhase = 49;
                                    MenuScreen.open(new String(textLines[0]), 0);
                                    break;
                                case 4:
                                    gamePhase = 22;
                                    break;
                                case 5:
                                    gamePhase = 34;
                                    break;
                                case 6:
                                    gamePhase = 38;
                                    break;
                                case 7:
                                    gamePhase = 40;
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
                                        storeSettings(true);
                                        break;
                                    }
                                    if ((~previousKeys & currentKeys & 0x400) != 0) {
                                        playSound(4, 1);
                                        cheatStep = 0;
                                        overallPoints += 10000;
                                        storeSettings(true);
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
                    // raceSetup and reloads bank 1 in variant 1.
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
                        gamePhase = 8;
                        menuIndex = 0;
                        stateDepth = 0;
                        stateStack[stateDepth] = gamePhase;
                        for (int slot = 0; slot < 12; slot++) {
                            raceSetup[slot] = 0;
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
                textRenderer.sprite = spriteSheets[1];
                textRenderer.palette = 0;
                gamePhase = 6;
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
                if (gamePhase == 3) {
                    prepareLoading(false);
                } else {
                    prepareLoading(true);
                }
            }
            // Startup draws the splash under the progress bar, loading bank 0 from the pack when
            // it is missing.
            if (gamePhase == 1 && loadStep == 0) {
                if (imageBank[0][0] == null) {
                    loadPackImages("/SPRITE.pak", 0, 0, 1);
                }
                setClip(0, 0, 240, 320);
                graphics.setColor(0);
                fillRect(0, 0, 240, 320);
                drawImage(imageBank[0][0], 120, 160, 3);
            }
            if (gamePhase == 3) {
                loadMenuStep(loadStep++, false);
            } else {
                loadMenuStep(loadStep++, true);
            }
            drawProgressBar(120, 308, loadStep, 19);
            // After all 19 steps: startup shows the splash for 3000 ms. Phase 3 returns to the
            // main menu on the help item (index 5, or 4 without hasLink). Phase 2 goes to the
            // results for the mode when the level was passed, otherwise to the mode menu, or to
            // the main menu after a quick race.
            if (loadStep == 19) {
                int startItem = 0;
                if (gamePhase == 1) {
                    gamePhase = 4;
                    menuIndex = 0;
                    splashEndTime = System.currentTimeMillis() + 3000L;
                } else if (gamePhase == 3) {
                    gamePhase = 8;
                    startItem = MenuScreen.hasLink ? 5 : 4;
                } else if (gamePhase == 2) {
                    textRenderer.sprite = spriteSheets[1];
                    textRenderer.palette = 0;
                    if (raceWon) {
                        if (raceSetup[2] == 0) {
                            gamePhase = 24;
                        } else if (raceSetup[2] == 1) {
                            gamePhase = 26;
                        } else if (raceSetup[2] == 2) {
                            gamePhase = 28;
                        } else if (raceSetup[2] == 3) {
                            gamePhase = 30;
                        }
                        stateTimer = 1;
                    } else if (!quickRace) {
                        gamePhase = 8;
                        pushState();
                        stateDepth = 0;
                        stateStack[stateDepth] = gamePhase;
                        menuIndexStack[stateDepth] = 0;
                        gamePhase = 10;
                        pushState();
                        for (int slot = 0; slot < 12; slot++) {
                            raceSetup[slot] = 0;
                        }
                        loadImages(1, 1, 1);
                    } else {
                        gamePhase = 8;
                    }
                    clearKeys();
                    raceWon = false;
                }
                System.gc();
                // Entering the main menu always resets the stack to just that menu and clears
                // raceSetup.
                if (gamePhase == 8) {
                    menuIndex = startItem;
                    stateDepth = 0;
                    stateStack[stateDepth] = gamePhase;
                    for (int slot = 0; slot < 12; slot++) {
                        raceSetup[slot] = 0;
                    }
                    loadImages(1, 1, 1);
                }
            }
        }
        // fullRedraw lasts a single frame, except in phases 45, 46 and 48, where the race code
        // clears it itself.
        if (gamePhase != 45 && gamePhase != 48 && gamePhase != 46) {
            fullRedraw = false;
        }
    }
    public static long resumeTime;
    public static long timeStamp;
    public static boolean initPending;
    public static boolean storageDisabled;
    public static int scrollOffset;
    public static boolean redrawAll;
    public static int cameraX;
    public static int cameraY;
    public static int cameraZ;
    public static int bestLap;
    public static int position;
    public static int speed;
    public static int gear;
    public static byte[] fileBuffer;
    public static int frameCounter;
    public static int spawnSegment;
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
    private static boolean initializing;
    public static boolean hidden;
    public static Random random;
    public static int lastRandom;
    public static long frameStart;
    public static int menuScroll;
    public static boolean loadingDone;
    public static int[][] particles;
    public static Image backBuffer;

    // spawns traffic on the track segments ahead of the player
    public static final void updateTraffic() {
        // Advances the spawn cursor until it is no longer behind the player. The second test
        // covers the wrap: a cursor more than half a track ahead counts as behind. Each segment it
        // passes is handled exactly once.
        while (sliceSegment[0] >= spawnSegment && sliceSegment[0] - spawnSegment < segmentCount / 2
                || spawnSegment - sliceSegment[0] > segmentCount / 2) {
            // The cursor wrapping to segment 0 counts a lap. The guard stops the count at totalLaps
            // + 1.
            if (spawnSegment == 0 && lapCount <= totalLaps) {
                lapCount++;
                messageTimer = 5000;
            }
            short flags;
            // Top four bits equal to 6 mark an object segment, and the low 11 bits index
            // obstacleLanes and obstacleKinds. On the last lap, nothing spawns in the final 50
            // segments.
            if (((flags = segmentObjects[spawnSegment]) & 0xf000) == 24576
                    && (lapCount != totalLaps || spawnSegment + 50 < segmentCount)) {
                int segment = spawnSegment;
                int objectIndex = flags & 0x7ff;
                short lane = obstacleLanes[objectIndex];
                int type = obstacleKinds[objectIndex] & 0xff;
                // Behaviours 1 and 4 are thinned out on early laps. randomInt(0, 5) gives 0..4,
                // so lap 1 skips 4 of 5 and lap 2 skips 3 of 5. From lap 5 on, and on the last
                // lap, none are skipped.
                if ((objectTypes[type][2] == 4 || objectTypes[type][2] == 1) && lapCount != totalLaps
                        && randomInt(0, 5) >= lapCount) {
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
                    if (slot >= trackObjects.length) {
                        break;
                    }
                    if (!trackObjects[slot].active) {
                        trackObjects[slot].active = true;
                        trackObjects[slot].lateral = 0;
                        trackObjects[slot].timer = 0;
                        trackObjects[slot].targetSegment = segment + 20;
                        // segment is below segmentCount, so one subtraction wraps it back onto the
                        // track.
                        if (trackObjects[slot].targetSegment >= segmentCount) {
                            trackObjects[slot].targetSegment -= segmentCount;
                        }
                        trackObjects[slot].distance = 0;
                        trackObjects[slot].lane = lane;
                        trackObjects[slot].setType(5 + type);
                        trackObjects[slot].behaviour = objectTypes[type][2];
                        trackObjects[slot].segment = segment;
                        break;
                    }
                    slot++;
                }
            } else if ((flags & 0xf000) == 28672 && lapCount == 2 && raceSetup[2] != 3 && raceSetup[2] != 1) {
                spawnEvent(8);
            }
            spawnSegment++;
            if (spawnSegment == segmentCount) {
                spawnSegment = 0;
            }
        }
        int lookAhead = sliceSegment[10];
        // This test runs on every call, so event 7 repeats for as long as the looked-up segment
        // stays of that kind.
        if ((segmentObjects[lookAhead] & 0xf000) == 28672 && lapCount == 2 && raceSetup[2] != 3
                && raceSetup[2] != 1) {
            spawnEvent(7);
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
            if ((wrapX = x + visibleWidth + 40) < 238) {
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

    public static final void drawBanner(int x, int y) {
        graphics.setColor(0);
        fillRect(0, 0, 240, 320);
        drawImage(imageBank[1][0], x, y, 17);
    }

    public static final void vibrate(int duration, int waveX, int waveY) {
        shakeDuration = (short) duration;
        // Bits 0-2 hold the x wave and bits 3-5 the y wave, each 0..7. A pattern of 0 means no
        // shake, so passing 0 for both gives none.
        shakePattern = (byte) (waveX | waveY << 3);
        vibrateElapsed = 0;
        shakeX = 0;
        shakeY = 0;
        // Random start phases keep repeated shakes from looking identical.
        shakePhaseX = (short) randomInt(0, 127);
        shakePhaseY = (short) randomInt(0, 127);
        if (vibrationOn) {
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
            int waveX = shakePattern & 7;
            int waveY = (shakePattern & 0x38) >> 3;
            int angleX = phase * shakeWaves[waveX * 2 + 1] + shakePhaseX;
            int angleY = phase * shakeWaves[waveY * 2 + 1] + shakePhaseY;
            int indexX = angleX & 0xff;
            int indexY = angleY & 0xff;
            // Fade runs from about 1024 down to 0 over the duration. Example: duration 500,
            // elapsed 250 gives (249 << 10) / 500 = 509.
            int fade = (shakeDuration - 1 - vibrateElapsed << 10) / shakeDuration;
            int amplitudeX = shakeWaves[waveX * 2] * fade >> 10;
            shakeX = (byte) (sinLookup(indexX) * amplitudeX >> 12);
            int amplitudeY = shakeWaves[waveY * 2] * fade >> 10;
            shakeY = (byte) (sinLookup(indexY) * amplitudeY >> 12);
            setTranslation(shakeX, shakeY);
            // Reapplies the clip for state 45, because clip rectangles are converted using the
            // current translation.
            if (gamePhase == 45) {
                clipToGameArea();
            }
            vibrateElapsed += (short) elapsed;
        }
    }

    public static final void setTranslation(int x, int y) {
        // Undoes the previous offset before applying the new one, so translateX and viewOffsetY
        // always equal the active offset.
        graphics.translate(-translateX, -viewOffsetY);
        translateX = x;
        viewOffsetY = y;
        graphics.translate(translateX, viewOffsetY);
    }

    public static final void clipToGameArea() {
        setClip(0, 53, 240, 237);
    }

    public static final void setClip(int x, int y, int width, int height) {
        // Subtracting the translation keeps callers in screen coordinates while the screen shakes.
        graphics.setClip(x - translateX, y - viewOffsetY, width, height);
    }

    public static final void clipRect(int x, int y, int width, int height) {
        graphics.clipRect(x - translateX, y - viewOffsetY, width, height);
    }

    public GameCanvas() {
        // Keeps paint from running until the resources are allocated.
        initializing = true;
        Unit.racerRows = null;
        loadConfig();
        gamePhase = 0;
        hidden = false;
        // random stays null until after allocateResources, so randomInt cannot be used during
        // loading.
        random = null;
        lastRandom = 0;
        resumeTime = System.currentTimeMillis();
        initPending = true;
        fullRedraw = false;
        bonusUnlocked = false;
        frameCounter = 0;
        gameOver = false;
        textRenderer = new Renderer();
        bitmapDrawer = new Renderer();
        bulletActorA = new Renderer();
        medalDrawer = new Renderer();
        bulletActorB = new Renderer();
        alertDrawer = new Renderer();
        countdownDrawer = new Renderer();
        raceWon = false;
        bonusUnlocked = false;
        raceSetup = new int[12];
        stateStack = new int[8];
        menuIndexStack = new int[8];
        lineBuffer = new String[4];
        scrollPositions = new int[5];
        scrollDelays = new int[5];
        vibrationOn = true;
        metricUnits = true;
        soundSetting = 1;
        scoreTable = new int[28];
        ownedUpgrades = new int[6];
        upgradeChoices = new int[6];
        newUpgradesMask = new int[6];
        overallPoints = 0;
        unlockedCars = 2;
        unlockedTracks = 2;
        unlockedModes = 2;
        newCarsMask = 0;
        newTracksMask = 0;
        newModesMask = 0;
        menuScroll = 0;
        loadingDone = false;
        // For every group, ownedUpgrades becomes 0x1111111F and upgradeChoices 0x11111111.
        for (int group = 0; group < 6; group++) {
            for (int bit = 0; bit < 4; bit++) {
                ownedUpgrades[group] |= 1 << bit;
            }
            for (int bit = 4; bit < 32; bit += 4) {
                ownedUpgrades[group] |= 1 << bit;
            }
            newUpgradesMask[group] = 0;
            for (int bit = 0; bit < 32; bit += 4) {
                upgradeChoices[group] |= 1 << bit;
            }
        }
        cheatStep = 0;
        storageDisabled = false;
        allocateResources();
        initializing = false;
        random = new Random(System.currentTimeMillis());
        backBuffer = Image.createImage(240, 320);
        graphics = backBuffer.getGraphics();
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
            if (gamePhase != 43) {
                fullRedraw = true;
            }
            clearKeys();
            // Restarts the pause clock, so time spent hidden is not counted.
            if (paused) {
                resumeTime = System.currentTimeMillis();
            }
            if (gamePhase == 4) {
                // State 4 gets a fresh 3000 ms before it moves on.
                splashEndTime = System.currentTimeMillis() + 3000L;
            }
        }
    }

    public final void hideNotify() {
        // Leaving the screen during states 45 or 46 switches to state 47 with the first entry
        // selected. resumeState keeps the state to return to.
        if (gamePhase == 45 || gamePhase == 46) {
            resumeState = gamePhase;
            gamePhase = 47;
            menuIndex = 0;
        }
        repaint();
        hidden = true;
        clearKeys();
        stopMusic();
    }

    public final void resume() {
        if (hidden) {
            hidden = false;
            fullRedraw = true;
            clearKeys();
            setFullScreenMode(true);
        }
    }

    /**
     * Same state switch as hideNotify, without repainting or stopping music.
     */
    public static final void pause() {
        if (gamePhase == 45 || gamePhase == 46) {
            resumeState = gamePhase;
            gamePhase = 47;
            menuIndex = 0;
        }
        hidden = true;
        clearKeys();
    }

    public static final void initParticles() {
        // 12 particles, x in 0..255 and y in 0..49. particles needs at least 12 rows of two
        // entries.
        for (int index = 0; index < 12; index++) {
            particles[index][0] = randomInt(0, 256);
            particles[index][1] = randomInt(0, 50);
        }
    }

    public final void run() {
        setFullScreenMode(true);
        setCommandListener(null);
        while (gamePhase != -1) {
            frameStart = System.currentTimeMillis();
            if (!hidden) {
                blinkClock = System.currentTimeMillis();
                // A pending link ends the loop and hands the URL to the platform. destroyApp then
                // runs after the loop.
                if (ExternalLink.url != null) {
                    gamePhase = -1;
                    try {
                        cMIDlet.instance.platformRequest(ExternalLink.url);
                    } catch (Exception ex) {
                        System.out.println("Exceptie: " + ex.toString());
                    }
                }
                repaint();
                // Once the current sound has played for its listed duration, sound 19 is started.
                if (audioPlayer != null && currentSound != -1
                        && System.currentTimeMillis() - lastSoundTime >= trackLengths[currentSound]) {
                    playSound(19, 0);
                }
                serviceRepaints();
                // race states are limited to one frame every 25 ms
                if (gamePhase >= 5 && gamePhase <= 40) {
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
        tick();
    }

    // random number in [min, max), or max when both are equal
    public static final int randomInt(int min, int max) {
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
        // ownedUpgrades, 30 league, 34 race, 38 car, 42-65 newUpgradesMask, 66-89 upgradeChoices, 90
        // overallPoints and 94 bonus. Load and save must use the same offsets.
        if (!save) {
            try {
                RecordStore store;
                // An empty store returns false and keeps the current values.
                if ((store = RecordStore.openRecordStore("Asphalt2", true)).getNumRecords() == 0) {
                    return false;
                }
                byte[] record = store.getRecord(1);
                store.closeRecordStore();
                metricUnits = record[0] != 0;
                soundSetting = record[1];
                vibrationOn = record[2] != 0;
                unlockedModes = record[3];
                unlockedCars = record[4];
                unlockedTracks = record[5];
                for (int group = 0; group < 6; group++) {
                    ownedUpgrades[group] = record[6 + group * 4 + 3] & 0xff | (record[6 + group * 4 + 2] & 0xff) << 8
                            | ((record[6 + group * 4 + 1] & 0xff) << 16 | (record[6 + group * 4] & 0xff) << 24);
                }
                newModesMask = record[33] & 0xff | (record[32] & 0xff) << 8
                        | ((record[31] & 0xff) << 16 | (record[30] & 0xff) << 24);
                newCarsMask = record[37] & 0xff | (record[36] & 0xff) << 8
                        | ((record[35] & 0xff) << 16 | (record[34] & 0xff) << 24);
                newTracksMask = record[41] & 0xff | (record[40] & 0xff) << 8
                        | ((record[39] & 0xff) << 16 | (record[38] & 0xff) << 24);
                for (int group = 0; group < 6; group++) {
                    newUpgradesMask[group] = record[42 + group * 4 + 3] & 0xff | (record[42 + group * 4 + 2] & 0xff) << 8
                            | ((record[42 + group * 4 + 1] & 0xff) << 16 | (record[42 + group * 4] & 0xff) << 24);
                }
                for (int group = 0; group < 6; group++) {
                    upgradeChoices[group] = record[66 + group * 4 + 3] & 0xff | (record[66 + group * 4 + 2] & 0xff) << 8
                            | ((record[66 + group * 4 + 1] & 0xff) << 16 | (record[66 + group * 4] & 0xff) << 24);
                }
                overallPoints = record[93] & 0xff | (record[92] & 0xff) << 8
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
                data[1] = (byte) soundSetting;
                data[2] = (byte) (vibrationOn ? 1 : 0);
                data[3] = (byte) unlockedModes;
                data[4] = (byte) unlockedCars;
                data[5] = (byte) unlockedTracks;
                for (int group = 0; group < 6; group++) {
                    data[6 + group * 4] = (byte) (ownedUpgrades[group] >>> 24);
                    data[6 + group * 4 + 1] = (byte) (ownedUpgrades[group] >>> 16 & 0xff);
                    data[6 + group * 4 + 2] = (byte) (ownedUpgrades[group] >>> 8 & 0xff);
                    data[6 + group * 4 + 3] = (byte) (ownedUpgrades[group] & 0xff);
                }
                data[30] = (byte) (newModesMask >>> 24);
                data[31] = (byte) (newModesMask >>> 16 & 0xff);
                data[32] = (byte) (newModesMask >>> 8 & 0xff);
                data[33] = (byte) (newModesMask & 0xff);
                data[34] = (byte) (newCarsMask >>> 24);
                data[35] = (byte) (newCarsMask >>> 16 & 0xff);
                data[36] = (byte) (newCarsMask >>> 8 & 0xff);
                data[37] = (byte) (newCarsMask & 0xff);
                data[38] = (byte) (newTracksMask >>> 24);
                data[39] = (byte) (newTracksMask >>> 16 & 0xff);
                data[40] = (byte) (newTracksMask >>> 8 & 0xff);
                data[41] = (byte) (newTracksMask & 0xff);
                for (int group = 0; group < 6; group++) {
                    data[42 + group * 4] = (byte) (newUpgradesMask[group] >>> 24);
                    data[42 + group * 4 + 1] = (byte) (newUpgradesMask[group] >>> 16 & 0xff);
                    data[42 + group * 4 + 2] = (byte) (newUpgradesMask[group] >>> 8 & 0xff);
                    data[42 + group * 4 + 3] = (byte) (newUpgradesMask[group] & 0xff);
                }
                for (int group = 0; group < 6; group++) {
                    data[66 + group * 4] = (byte) (upgradeChoices[group] >>> 24);
                    data[66 + group * 4 + 1] = (byte) (upgradeChoices[group] >>> 16 & 0xff);
                    data[66 + group * 4 + 2] = (byte) (upgradeChoices[group] >>> 8 & 0xff);
                    data[66 + group * 4 + 3] = (byte) (upgradeChoices[group] & 0xff);
                }
                data[90] = (byte) (overallPoints >>> 24);
                data[91] = (byte) (overallPoints >>> 16 & 0xff);
                data[92] = (byte) (overallPoints >>> 8 & 0xff);
                data[93] = (byte) (overallPoints & 0xff);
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
        imageBank = new Image[77][];
        for (int index = 0; index < 77; index++) {
            imageBank[index] = new Image[4];
        }
        spriteData = new byte[77][];
        spriteSheets = new Sprite[32];
        loadSpriteData();
        loadFont();
    }

    // draws a 50 pixel wide bar centred on x, filled in proportion to value / max
    public static final void drawProgressBar(int x, int y, int value, int max) {
        x -= 25;
        y--;
        graphics.setColor(0);
        graphics.drawRect(x - 1, y - 1, 51, 3);
        graphics.setColor(4737096);
        fillRect(x, y, 50, 2);
        if (value > 0) {
            graphics.setColor(16711680);
            // Fill width is value / max of 50 pixels. Example: value 3, max 4 gives 300 / 4 / 2 =
            // 37. max must not be 0 when value is positive.
            fillRect(x, y, value * 100 / max / 2, 2);
        }
    }

    // draws a strip of an image that wraps around horizontally
    public static final void drawImageRegion(Image image, int srcX, int srcY, int x, int y, int stripWidth, int stripHeight) {
        int height = image.getHeight();
        int width = image.getWidth();
        for (; stripWidth < 0; stripWidth += width) {}
        int firstWidth = stripWidth;
        int secondWidth = stripWidth;
        int drawHeight = stripHeight;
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
        Graphics imageGraphics = image.getGraphics();
        // pixelBuffer must hold at least one row. Otherwise rowsPerPass is 0 and the loop never
        // advances.
        int rowsPerPass = pixelBuffer.length / image.getWidth();
        int width = image.getWidth();
        int height = image.getHeight();
        int endRow = 0;
        for (int startRow = 0; startRow < height; startRow = endRow) {
            if ((endRow += rowsPerPass) > height) {
                endRow = height;
            }
            image.getRGB(pixelBuffer, 0, width, 0, startRow, width, endRow - startRow);
            for (int pixel = 0; pixel < (endRow - startRow) * width; pixel++) {
                // Grey is the plain average of red, green and blue, and alpha is dropped. Example:
                // 0xFF8040 gives (255 + 128 + 64) / 3 = 149.
                int grey = ((pixelBuffer[pixel] & 0xff) + (pixelBuffer[pixel] >> 8 & 0xff) + (pixelBuffer[pixel] >> 16 & 0xff)) / 3;
                pixelBuffer[pixel] = grey + (grey << 8) + (grey << 16);
            }
            imageGraphics.drawRGB(pixelBuffer, 0, width, 0, startRow, width, endRow - startRow, false);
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
    public static final String formatScore(int value) {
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
        // Finished once the lap count passes totalLaps, or on track 18 once Unit.racerRows[0][4] is no
        // longer positive.
        if (lapCount <= totalLaps && (Unit.racerRows[0][4] > 0 || bannerTextId != 18)) {
            return false;
        }
        return true;
    }

    public static int heldKeys;
    public static int pressedKeys;

    // Maps a key code to its bit: digits by code (bit 7 + digit), * and #, the soft keys, then the
    // game actions; any other key sets bit 23 so that "press any key" still reacts.
    public final int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (7 + keyCode - KEY_NUM0);
        }
        if (keyCode == KEY_STAR || keyCode == KEY_POUND) {
            return keyCode == KEY_STAR ? 0x20000 : 0x40000;
        }
        if (keyCode == -6 || keyCode == -21 || keyCode == 21) {
            return 0x200000;
        }
        if (keyCode == -7 || keyCode == -22 || keyCode == 22) {
            return 0x400000;
        }
        if (keyCode == -8 || keyCode == -11) {
            return 0x100000;
        }
        try {
            switch (getGameAction(keyCode)) {
                case UP:
                    return 0x1;
                case DOWN:
                    return 0x2;
                case LEFT:
                    return 0x4;
                case RIGHT:
                    return 0x8;
                case FIRE:
                    return 0x10;
                default:
                    break;
            }
        } catch (Exception ex) {
        }
        return 0x800000;
    }

    protected final void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        heldKeys |= bit;
        pressedKeys |= bit;
    }

    protected final void keyReleased(int keyCode) {
        heldKeys &= ~keyBit(keyCode);
    }

    // Once per tick: a tap shorter than a frame still shows for one frame.
    public static final void updateKeys() {
        previousKeys = currentKeys;
        currentKeys = heldKeys | pressedKeys;
        pressedKeys = 0;
    }

    // Forgets every key, including those still held, until they are pressed again.
    public static final void clearKeys() {
        previousKeys = 0;
        currentKeys = 0;
        heldKeys = 0;
        pressedKeys = 0;
    }

    public static final void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public static final void drawImage(Image image, int x, int y, int anchor) {
        if (image != null) {
            graphics.drawImage(image, x, y, anchor);
        }
    }

    // Graphics.drawRegion with the source kept inside the image; an empty region draws nothing.
    public static final void drawRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        if (image == null) {
            return;
        }
        width = Math.min(width, image.getWidth() - srcX);
        height = Math.min(height, image.getHeight() - srcY);
        if (width > 0 && height > 0) {
            graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
        }
    }

    public static final void resetClip() {
        setClip(0, 0, 240, 320);
    }

    // 256 steps per turn, 256 = 1.0.
    public static final int sinFixed(int angle) {
        return sinLookup(angle & 255) >> 4;
    }

    public static final int cosFixed(int angle) {
        return cosLookup(angle & 255) >> 4;
    }

    // Start-up constants, read before the settings: the sine scale and the sine table.
    public static final void loadConfig() {
        halfCycle = 205887;
        quarterCycle = halfCycle >> 1;
        pitchScale = halfCycle;
        initSineTable();
    }

    // Loads the 32 sheet definitions of /SHEET.pak: frames (image, x, y, w, h), their offsets and
    // the animations (frame, delay pairs).
    public static final void loadSpriteData() {
        spriteFrames = new int[32][];
        frameOffsets = new int[32][];
        animations = new int[32][][];
        openResource("/SHEET.pak");
        for (int id = 0; id < 32; id++) {
            seekResource(id);
            int count = readUnsignedShort();
            spriteFrames[id] = new int[count * 5];
            frameOffsets[id] = new int[count * 2];
            for (int n = 0; n < count; n++) {
                spriteFrames[id][n * 5] = readUnsignedByte();
                for (int k = 1; k < 5; k++) {
                    spriteFrames[id][n * 5 + k] = readUnsignedShort();
                }
                frameOffsets[id][n * 2] = readShort();
                frameOffsets[id][n * 2 + 1] = readShort();
            }
            animations[id] = new int[readUnsignedShort()][];
            for (int a = 0; a < animations[id].length; a++) {
                animations[id][a] = new int[readUnsignedByte() * 2];
                for (int k = 0; k < animations[id][a].length; k++) {
                    animations[id][a][k] = readUnsignedShort();
                }
            }
        }
        releaseResource();
    }

    // Drops the raw image data that loaders keep and closes the pack.
    public static final void releaseTextures() {
        for (int i = 0; i < spriteData.length; i++) {
            spriteData[i] = null;
        }
        releaseResource();
        System.gc();
    }

    public static final void flushLoading() {
        System.gc();
    }

    // The extra screen's badge blinks while no store marks it as seen; opening the screen
    // creates that store.
    public static final void setStoreMode(boolean create) {
        try {
            recordStore = RecordStore.openRecordStore("MenuScreen", create);
        } catch (Exception ex) {
            recordStore = null;
        }
    }

    // Fills sprite row `row` with frames `frames` of sheet `sheet`, cut from image `image`: the
    // pixels, width, height, offsets and an image per frame, so the units can draw after the
    // image is released.
    public static final void loadSprite(int row, int sheet, int image, int[] frames, int variant) {
        Sprite sprite = new Sprite(sheet);
        Image source = imageBank[image][Math.min(variant, 3)];
        framePixels[row] = new int[frames.length][];
        frameWidths[row] = new int[frames.length];
        frameHeights[row] = new int[frames.length];
        frameOffsetsX[row] = new int[frames.length];
        frameOffsetsY[row] = new int[frames.length];
        for (int j = 0; j < frames.length; j++) {
            int n = frames[j];
            if (source == null || n >= sprite.frameCount()) {
                continue;
            }
            int x = sprite.frames[n * 5 + 1];
            int y = sprite.frames[n * 5 + 2];
            int w = Math.min(sprite.frames[n * 5 + 3], source.getWidth() - x);
            int h = Math.min(sprite.frames[n * 5 + 4], source.getHeight() - y);
            if (w <= 0 || h <= 0) {
                continue;
            }
            framePixels[row][j] = new int[w * h];
            source.getRGB(framePixels[row][j], 0, w, x, y, w, h);
            frameWidths[row][j] = w;
            frameHeights[row][j] = h;
            frameOffsetsX[row][j] = sprite.offsets[n * 2];
            frameOffsetsY[row][j] = sprite.offsets[n * 2 + 1];
        }
        sprite.release();
    }

    // Per-stage race state back to the start of a race, with the per-slice tables of the 16
    // projected segments.
    public static final void resetStageState() {
        busted = false;
        bustedShown = false;
        bustedTimer = 0;
        countdownStarted = false;
        countdownTimer = 0;
        countdownDone = false;
        pursuitLevel = 0;
        nitroTimer = 0;
        photoTimer = 0;
        hitTimer = 0;
        raceClock = 0;
        boostTimer = -1;
        spawnSegment = 0;
        lastGauge = 0;
        pursuerTimer = 0;
        rightTimer = 0;
        timers = new byte[timerCount];
        sliceSegment = new int[16];
        sliceX = new int[16];
        sliceZ = new int[16];
        sliceY = new int[16];
        sliceDx = new int[16];
        sliceDz = new int[16];
        sliceDy = new int[16];
        sliceClipY = new int[16];
        sliceCounts = new short[16];
        sliceNearX = new int[16];
        sliceNearY = new int[16];
        sliceNearWidth = new int[16];
        sliceFarX = new int[16];
        sliceFarY = new int[16];
        sliceFarWidth = new int[16];
        gateFlags = new int[16];
        gateLeft = new int[16];
        gateRight = new int[16];
        gateBottom = new int[16];
        gateTop = new int[16];
        sliceObjects = new short[16][8];
        sliceDepths = new int[16][8];
        speedLines = new int[12][2];
        speedLineShift = 0;
    }

    // Speed lines fly outward from the centre and start again at a new angle.
    public static final void updateSpeedLines() {
        for (int line = 0; line < 12; line++) {
            speedLines[line][1] += player.speed * frameDelta >> 12;
            if (speedLines[line][1] > 1200) {
                speedLines[line][0] = randomInt(0, 256);
                speedLines[line][1] = randomInt(0, 300);
            }
        }
        speedLineShift = -player.lateral >> 5;
    }

    // The unit of a slice entry: spriteId (the unit type) below bit 12, the array index above.
    public static final Unit sceneUnit(int id) {
        int index = id >> 12;
        switch (id & 0xFFF) {
            case 1:
                return rivals[index];
            case 2:
                return trafficCars[index];
            case 3:
                return pursuer;
            case 4:
                return trackObjects[index];
            case 5:
                return hoverUnit;
            default:
                return roadblock;
        }
    }

    // Draws the sorted slices from far to near: id 0 is the player, the others are drawn from
    // their unit's renderer or sprite row at their place in the slice, projected and scaled like
    // the road. A frame has its own size at the player's distance, where the player's car is drawn.
    public static final void drawSceneObjects() {
        for (int slice = visibleCount - 1; slice >= 0; slice--) {
            for (int k = 0; k < sliceCounts[slice]; k++) {
                int id = sliceObjects[slice][k];
                if (id == 0) {
                    drawPlayerCar();
                    continue;
                }
                Unit unit = sceneUnit(id);
                int depth = unit.position;
                int z = sliceZ[slice] + sliceDz[slice] * depth / 1000;
                if (z < nearClip) {
                    continue;
                }
                int scale = (focalLength << 16) / z;
                int x = 120 + ((sliceX[slice] + sliceDx[slice] * depth / 1000 + unit.lateral) * scale >> 16);
                int y = horizonY - ((sliceY[slice] + sliceDy[slice] * depth / 1000) * scale >> 16);
                int size = (cameraDistance << 16) / z;
                resetClip();
                clipRect(0, 53, 240, Math.min(sliceClipY[slice], 290) - 53);
                if (unit.renderers != null && unit.renderers.length > 0 && unit.renderers[0].sprite != null) {
                    Renderer renderer = unit.renderers[0];
                    Sprite sprite = renderer.sprite;
                    renderer.advance();
                    int n = renderer.currentFrame();
                    Image image = sprite.image(n, renderer.palette);
                    if (!renderer.finished && image != null) {
                        int w = sprite.frames[n * 5 + 3], h = sprite.frames[n * 5 + 4];
                        if (regionPixels == null || regionPixels.length < w * h) {
                            regionPixels = new int[w * h];
                        }
                        image.getRGB(regionPixels, 0, w, sprite.frames[n * 5 + 1], sprite.frames[n * 5 + 2], w, h);
                        drawScaled(regionPixels, w, h, sprite.offsets[n * 2], sprite.offsets[n * 2 + 1], x, y, size);
                    }
                } else if (unit.row >= 0 && framePixels[unit.row] != null && framePixels[unit.row][0] != null) {
                    drawScaled(framePixels[unit.row][0], frameWidths[unit.row][0], frameHeights[unit.row][0],
                            frameOffsetsX[unit.row][0], frameOffsetsY[unit.row][0], x, y, size);
                }
            }
        }
        resetClip();
    }

    /** The pixels of a renderer's frame, read for scaling. */
    public static int[] regionPixels;

    // Draws w x h pixels scaled by size (16.16), the offset (dx, dy) from (x, y) scaled alike,
    // through pixelBuffer with alpha, as many rows at a time as it holds. The rows go through an
    // image, because MicroEmulator's drawRGB keeps neither the clip nor the alpha.
    public static final void drawScaled(int[] pixels, int w, int h, int dx, int dy, int x, int y, int size) {
        int width = w * size >> 16;
        int height = h * size >> 16;
        if (width <= 0 || height <= 0 || pixelBuffer == null || width > pixelBuffer.length) {
            return;
        }
        int left = x + (dx * size >> 16);
        int top = y + (dy * size >> 16);
        int band = pixelBuffer.length / width;
        for (int first = 0; first < height; first += band) {
            int rows = Math.min(band, height - first);
            for (int row = 0; row < rows; row++) {
                int source = (first + row) * h / height * w;
                for (int column = 0; column < width; column++) {
                    pixelBuffer[row * width + column] = pixels[source + column * w / width];
                }
            }
            drawImage(Image.createRGBImage(pixelBuffer, width, rows, true), left, top + first, 20);
        }
    }

    public static final void drawPlayerCar() {
        if (player.renderers[0].sprite != null) {
            resetClip();
            player.renderers[0].draw(120, horizonY + cameraHeight * focalLength / 640);
        }
    }
}
