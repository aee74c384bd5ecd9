import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Holds the car data loader, the font and sprite loaders, the image decoders
// and the flag and actor tables.
public final class GameCanvas extends Canvas implements Runnable {

    public static Graphics graphics;

    public static long startTime;

    public static long lastFrameTime;

    public static boolean paused;

    public static int mode;

    public static int gameState;

    public static int bitCount;

    public static int[] carFlags;

    public static int comboAccum;

    public static byte difficulty;

    public static short boostAmount;

    public static Sprite[] spriteSheets;

    public static Image[][] tileImages;

    public static byte[][] spriteData;

    public static Renderer cardDrawerA;

    public static Renderer cardDrawerB;

    public static short[][] enemyTypes;

    public static short[][] enemyStats;

    public static boolean[] flagSet;

    public static boolean[] flagValue;

    public static byte[] bitmap;

    public static boolean[] flagsC;

    public static Renderer[][] actorGrid;

    public static final void loadCarData(int index, Unit unit, int[] values, boolean withEffects) {
        openResource("/CAR.pak");
        seekResource(index);
        unit.setPosition(0, 0);
        try {
            values[0] = readUnsignedByte();
            values[1] = readUnsignedByte();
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
                int carIndex = carFlags[8];
                short s1;
                // Each of the four groups holds 12 words, and the flag picks the third word of one
                // triple; flag values 0 to 3 stay inside the group (3 * 3 + 2 = 11).
                int type1 = ((s1 = effects[0 + carIndex * 3 + 2]) & 0xe000) >> 13;
                int amount1 = (s1 & 0x1fff) >> 0;
                // A flag of 0 means no effect, although its word is still read.
                if (carIndex > 0) {
                    applyEffect(unit, type1, amount1, stats, angles, speeds);
                }
                int carIndex2 = carFlags[9];
                short s2;
                int type2 = ((s2 = effects[12 + carIndex2 * 3 + 2]) & 0xe000) >> 13;
                int amount2 = (s2 & 0x1fff) >> 0;
                if (carIndex2 > 0) {
                    applyEffect(unit, type2, amount2, stats, angles, speeds);
                }
                int carIndex3 = carFlags[10];
                short s3;
                int type3 = ((s3 = effects[24 + carIndex3 * 3 + 2]) & 0xe000) >> 13;
                int amount3 = (s3 & 0x1fff) >> 0;
                if (carIndex3 > 0) {
                    applyEffect(unit, type3, amount3, stats, angles, speeds);
                }
                int carIndex4 = carFlags[11];
                short s4;
                int type4 = ((s4 = effects[36 + carIndex4 * 3 + 2]) & 0xe000) >> 13;
                int amount4 = (s4 & 0x1fff) >> 0;
                if (carIndex4 > 0) {
                    applyEffect(unit, type4, amount4, stats, angles, speeds);
                }
            }
            // If any earlier read throws, the catch skips this line and the gear keeps its
            // previous value.
            unit.gear = (byte) readUnsignedByte();
        } catch (Exception ex) {
        }
        // When carFlags[2] is 3, the automatic flag is left unchanged.
        if (carFlags[2] != 3) {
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
        enemyTypes = new short[3][];
        enemyStats = new short[3][3];
        openResource("/FONT.pak");
        seekResource(0);
        int i = 0;
        try {
            for (i = 0; i < 3; i++) {
                count = readUnsignedShort();
                // The table is sized to the largest id + 1 and maps an id to its position in the
                // list. A -1 entry means the id is not present, and a duplicate id keeps the later
                // position.
                enemyTypes[i] = new short[readUnsignedShort() + 1];
                for (int j = 0; j < 3; j++) {
                    enemyStats[i][j] = readShort();
                }
                for (int j = 0; j < enemyTypes[i].length; j++) {
                    enemyTypes[i][j] = -1;
                }
                for (int j = 0; j < count; j++) {
                    int val = readUnsignedShort();
                    enemyTypes[i][val] = (short) j;
                }
            }
        } catch (Exception e) {
        }
        releaseResource();
    }

    public static final void loadSpriteGroup(int group) {
        switch (group) {
            case 0: {
                loadSpriteData("/SPRITE.pak", 1);
                return;
            }
            case 1: {
                loadSpriteData("/SPRITE.pak", 2);
                return;
            }
            case 2: {
                loadSpriteData("/SPRITE.pak", 26);
                return;
            }
            case 3: {
                loadSpriteData("/SPRITE.pak", 27);
                return;
            }
            case 4: {
                loadSpriteData("/SPRITE.pak", 29);
                return;
            }
            case 5: {
                loadSpriteData("/SPRITE.pak", 55);
                return;
            }
            case 6: {
                loadSpriteData("/SPRITE.pak", 56);
                return;
            }
            case 7: {
                loadSpriteData("/SPRITE.pak", 57);
                return;
            }
            case 8: {
                loadSpriteData("/SPRITE.pak", 66);
                return;
            }
            case 9: {
                loadSpriteData("/SPRITE.pak", 67);
                return;
            }
            case 10: {
                spriteSheets[11] = new Sprite(11);
                spriteSheets[12] = new Sprite(12);
                spriteSheets[13] = new Sprite(13);
                spriteSheets[22] = new Sprite(22);
                spriteSheets[23] = new Sprite(23);
                cardDrawerA = new Renderer();
                cardDrawerB = new Renderer();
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
                createSpriteImage(55, 0, 1);
                createSpriteImage(56, 0, 1);
                createSpriteImage(57, 0, 1);
                createSpriteImage(66, 0, 1);
                createSpriteImage(67, 0, 1);
                return;
            }
            case 13: {
                // These depend on groups 0 to 4 having been loaded.
                createSpriteImage(1, 1, 1);
                createSpriteImage(2, 0, 1);
                createSpriteImage(29, 0, 1);
                createSpriteImage(26, 0, 1);
                createSpriteImage(27, 0, 1);
            }
        }
    }

    public static final void releaseSprites() {
        // The buffers are cleared before the references are dropped, so a Renderer still held
        // elsewhere also lets go of them.
        if (cardDrawerA != null) {
            cardDrawerA.buffer = null;
            cardDrawerA.table = null;
        }
        if (cardDrawerB != null) {
            cardDrawerB.buffer = null;
            cardDrawerB.table = null;
        }
        cardDrawerA = null;
        cardDrawerB = null;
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

    public static final Image loadImage(String resource, int group, int frame, int flags) {
        try {
            openResource(resource);
            seekResource(group);
            int sizeA = readUnsignedShort();
            int sizeB = readUnsignedShort();
            int frameWidth = readUnsignedShort();
            readUnsignedShort();
            byte[] data;
            // The buffer is assembled as header, frame, tail, while the stream order is header,
            // tail, frames. That is why the tail is read into the end first and the frame is read
            // last.
            if (readBytes(data = new byte[sizeA + frameWidth + sizeB], sizeA) != sizeA) {
                return null;
            }
            if (readBytesOffset(data, sizeA + frameWidth, sizeB) != sizeB) {
                return null;
            }
            if (frame != 0) {
                // Skips the frames that come before the requested one.
                skipBytes(frame * frameWidth);
            }
            if (readBytesOffset(data, sizeA, frameWidth) != frameWidth) {
                return null;
            }
            Image image = Image.createImage(data, 0, sizeA + frameWidth + sizeB);
            if ((flags & 1) != 0 && (flags & 2) == 0) {
                for (int i = 0; i < 4; i++) {
                    tileImages[group][i] = image;
                }
            } else if ((flags & 1) != 0 && (flags & 2) != 0) {
                tileImages[group][frame] = image;
            }
            return image;
        } catch (Exception ex) {
            Exception exception = ex;
            ex.printStackTrace();
            return null;
        }
    }

    public static final void loadSpriteData(String resource, int group) {
        byte[] data = null;
        try {
            openResource(resource);
            seekResource(group);
            int sizeA = readUnsignedShort();
            int sizeB = readUnsignedShort();
            int frameWidth = readUnsignedShort();
            int frameCount = readUnsignedShort();
            (data = new byte[6 + sizeA + frameWidth + sizeB + frameCount * frameWidth])[0] = (byte) (frameCount & 0xFF);
            data[1] = (byte) (frameCount >> 8 & 0xFF);
            data[2] = (byte) (sizeA & 0xFF);
            data[3] = (byte) (sizeA >> 8 & 0xFF);
            data[4] = (byte) (frameWidth & 0xFF);
            data[5] = (byte) (frameWidth >> 8 & 0xFF);
            // The stream holds sizeA, then sizeB, then the frames. A short read returns before
            // spriteData[group] is assigned.
            if (readBytesOffset(data, 6 + frameCount * frameWidth, sizeA) != sizeA) {
                return;
            }
            if (readBytesOffset(data, 6 + frameCount * frameWidth + sizeA + frameWidth, sizeB) != sizeB) {
                return;
            }
            if (readBytesOffset(data, 6, frameCount * frameWidth) != frameCount * frameWidth) {
                return;
            }
        } catch (Exception e) {
        }
        spriteData[group] = data;
    }

    public static final Image createSpriteImage(int group, int frame, int flags) {
        byte[] data;
        int frameCount = (data = spriteData[group])[0] & 0xFF | (data[1] & 0xFF) << 8;
        int sizeA = data[2] & 0xFF | (data[3] & 0xFF) << 8;
        int frameWidth = data[4] & 0xFF | (data[5] & 0xFF) << 8;
        int imageStart = 6 + frameCount * frameWidth;
        // copy the chosen frame into the slot between the two fixed image parts
        System.arraycopy(data, 6 + frameWidth * frame, data, imageStart + sizeA, frameWidth);
        Image image = Image.createImage(data, imageStart, data.length - imageStart);
        // Bit 0 stores the image in tileImages and returns null. Without bit 1, all four entries
        // share one image; with bit 1, only the entry at frame is set, so frame must be below 4.
        if ((flags & 1) != 0 && (flags & 2) == 0) {
            for (int i = 0; i < 4; i++) {
                tileImages[group][i] = image;
            }
            image = null;
        } else if ((flags & 1) != 0 && (flags & 2) != 0) {
            tileImages[group][frame] = image;
            image = null;
        }
        return image;
    }

    public static final void releaseImages(int group) {
        if (tileImages[group] == null) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            tileImages[group][i] = null;
        }
    }

    public static final byte[] decodeImageBytes(int group) {
        Object unused = null;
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

    public static final void setFlag(int index, boolean value, int fallback) {
        // Only the first call for an index takes effect, and later calls are ignored. A true value
        // stores -1 in the bitmap; a false value stores the fallback cut to a byte.
        if (!flagSet[index]) {
            flagSet[index] = true;
            flagValue[index] = value;
            if (!value) {
                bitmap[index] = (byte) fallback;
            } else {
                bitmap[index] = -1;
            }
        }
    }

    public static final void addEntry(int index, Renderer entry) {
        if (!flagsC[index]) {
            // The row of four is created on first use.
            actorGrid[index] = new Renderer[4];
            flagsC[index] = true;
        }
        int slot;
        // The entry goes into the first empty slot, so each index holds at most four entries.
        for (slot = 0; slot < 4 && actorGrid[index][slot] != null; slot++) {
        }
        actorGrid[index][slot] = entry;
    }

}
