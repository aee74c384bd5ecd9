import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
  implements Runnable
{
  public static Graphics graphics;
  public static int mode;
  public static long tickCounter;
  public static long lastFrameTime;
  public static boolean hasFocus;
  public static int maxPoints;
  public static int comboAccum;
  public static int menuCursor;
  public static int gameState;
  public static int[] carFlags;
  public static int[][][] carFrames;
  public static boolean carLoaded;
  public static int ammo2;
  public static int audioTimer;
  public static int bitCount;
  public static byte difficulty;
  public static short boostAmount;
  public static byte[] configBytes;
  public static Sprite[] spriteSheets;
  public static Image[][] tileImages;
  public static byte[][] spriteData;
  public static int[][] frameDelays;
  public static int[][] carParams;
  public static int[][] carSpeeds;
  public static int[][] carOffsets;
  public static int[][] carWidths;
  public static int[][][] frameData;
  public static Image[][][] frameImages;
  public static Renderer font;
  public static Renderer bitmapDrawer;
  public static byte[][] enemyPaths;
  public static int focalLength;
  public static int[] scoreBuckets;
  public static int colorBright;
  public static int colorSecondary;
  public static int colorHighlight;
  public static int colorQuaternary;
  public static int colorBorder;
  public static Image[][] hudImages;
  public static int cursorFrame;
  public static int cursorSpeed;
  public static int hudFrame;
  public static int cameraOffset;
  public static int laserCharge;
  public static int laserMax;
  public static int bombCount;
  public static int colorDim;
  public static byte bombRadius;
  public static int curveSpacing;
  public static int curveStep;
  public static int curveOffset;
  public static int leftLaneMask;
  public static int rightLaneMask;
  public static int routeMax;
  public static int routeTimer;
  public static byte[] laneFlags;
  public static int packedOffset;
  public static byte[] hourSteps;
  public static byte[] angleTable;
  public static byte[] flags;
  public static boolean hasFinishLine;
  public static byte[][] chunkData;
  public static short propCount;
  public static byte[] decodeBuffer;
  public static short[][][] animationFrames;
  public static int[] frameDurations;
  public static byte[][] levelTiles;
  public static byte[][] levelObjects;
  public static int[] signTypes;
  public static int[] signDistances;
  public static int[] signSpeeds;
  public static byte[] collisionMap;
  public static byte[] paletteData;
  public static short frameDelay;
  public static byte[] obstacleKinds;
  public static short[] obstacleData;
  public static short[] cosTable;
  public static int actorCount;
  public static int actorIndex;
  public static int actorLimit;
  public static int actorTimer;
  public static int actorMode;
  public static int[] actorStates;
  public static short[] curveOffsets;
  public static short[] curveEnds;
  public static int resourceCount;
  public static int resourceMax;
  public static int cloudColor;
  public static int resourceRate;
  public static int horizonColor;
  public static int horizonHeight;
  public static int dayPhase;
  public static int labelOffset;
  public static int[] engineRpmTable;
  public static int[] engineTorqueTable;
  public static int[] engineGearTable;
  public static byte engineCount;
  public static boolean hasSave;
  public static boolean loaded;
  public static byte[] enemyHpTable = { 15, 16, 25, 22, 9, 11 };
  public static int[] scoreThresholdsA = { 0, 0, 5000, 60000, 120000, 200000 };
  public static byte[][] levelRewards = { { 38, 39, 40, 41 }, { 42, 43 }, { 44, 45, 46, 47 }, { 48, 49, 50 }, { 51, 52 }, { 53, 54 } };

  public static final void loadSpriteGroup(int paramInt, boolean paramBoolean)
  {
    switch (paramInt)
    {
    case 0:
      loadSpriteData("/SPRITE.pak", 1);

      break;
    case 10:
      if (paramBoolean)
      {
        // With false, sheets 0-3 must already exist from an earlier call, because font and
        // bitmapDrawer are bound to sheets 0 and 3 below.
        spriteSheets[0] = new Sprite(0);
        spriteSheets[1] = new Sprite(1);
        spriteSheets[2] = new Sprite(2);
        spriteSheets[3] = new Sprite(3);
      }
      spriteSheets[4] = new Sprite(4);
      font.sprite = spriteSheets[0];
      bitmapDrawer.sprite = spriteSheets[3];

      break;
    case 1:
      loadSpriteData("/SPRITE.pak", 2);
      loadSpriteData("/SPRITE.pak", 3);

      break;
    case 11:
      // Sheets 5-10 and 31, released again by releaseSprites.
      for (int k = 0; k < 6; k++)
        spriteSheets[(5 + k)] = new Sprite(5 + k);

      spriteSheets[31] = new Sprite(31);

      break;
    case 2:
      for (int k = 0; k < 6; k++)
        loadSpriteData("/SPRITE.pak", 4 + k);

      break;
    case 14:
    {
      loadCarData();
      // Progress is updated and saved only when carLoaded is set.
      if (carLoaded) {
         updateUnlocks();
         persistProgress(true);
      }
      break;
    }
    case 3:       loadSpriteData("/SPRITE.pak", 26);

      break;
    case 16:
      createSpriteImage(26, 0, 3);
      createSpriteImage(26, 1, 3);
      createSpriteImage(26, 2, 3);

      break;
    case 4:
      loadSpriteData("/SPRITE.pak", 27);

      break;
    case 12:
      if (paramBoolean)
        enemyPaths = loadTextData(0);

      break;
    case 5:
      loadSpriteData("/SPRITE.pak", 28);

      break;
    case 13:
      break;
    case 6:
      loadSpriteData("/SPRITE.pak", 29);

      break;
    case 7:
      loadSpriteData("/SPRITE.pak", 30);
      loadSpriteData("/SPRITE.pak", 31);
      loadSpriteData("/SPRITE.pak", 32);
      loadSpriteData("/SPRITE.pak", 33);
      loadSpriteData("/SPRITE.pak", 34);
      loadSpriteData("/SPRITE.pak", 35);

      break;
    case 8:
      loadSpriteData("/SPRITE.pak", 36);
      loadSpriteData("/SPRITE.pak", 37);

      break;
    case 9:
      // Loads every id listed in levelRewards (38-54), plus 75.
      for (int k = 0; k < 6; k++)
        for (int m = 0; m < levelRewards[k].length; m++)
          loadSpriteData("/SPRITE.pak", levelRewards[k][m]);

      loadSpriteData("/SPRITE.pak", 75);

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
      Graphics localGraphics1 = graphics;
      // Pre-render one 240x48 banner per car: the car itself if unlocked, its price otherwise
      for (i = 0; i < 6; i++)
      {
        Image localImage1;
        graphics = (localImage1 = Image.createImage(240, 48)).getGraphics();
        if (i < ammo2)
        {
          createSpriteImage(4 + i, 0, 1);
          // Anchor 20 is TOP | LEFT. Each car is raised by its enemyHpTable entry, so car 0 is
          // drawn at y = -15.
          drawImage(tileImages[(4 + i)][0], 0, 0 - enemyHpTable[i], 20);
          releaseImages(4 + i);
        } else {
          graphics.setColor(0);
          fillRect(0, 0, 240, 48);

          // Needs text block 0 in enemyPaths (case 12 with true) and sheet 0 from case 10. Car 2
          // shows the text followed by "5000 $".
          String str1 = new String(enemyPaths[94]) + " " + scoreThresholdsA[i] + " $";
          font.sprite = spriteSheets[0];
          font.alignment = 0;
          drawTextString(str1, 0, 120, 22, 3);
        }
        // The banner replaces frame 0 of image row 4 + i; the source data is dropped, so that row
        // cannot be rebuilt from spriteData afterwards.
        tileImages[(4 + i)][0] = localImage1;
        spriteData[(4 + i)] = null;
      }
      graphics = localGraphics1;
      break;
    }
    case 18:
      createSpriteImage(2, 0, 1);
      createSpriteImage(3, 0, 1);
      createSpriteImage(28, 0, 1);
      createSpriteImage(29, 0, 3);
      createSpriteImage(29, 1, 3);
      createSpriteImage(29, 2, 3);
      createSpriteImage(27, 0, 3);
      createSpriteImage(27, 1, 3);
      createSpriteImage(27, 2, 3);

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
  public static final void releaseSprites(boolean paramBoolean)
  {
    int i;
    // Renderer references are cleared first so nothing draws with a sheet released below.
    font.spriteSheet = null;
    font.sprite = null;
    bitmapDrawer.spriteSheet = null;
    bitmapDrawer.sprite = null;
    if (paramBoolean)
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
      if (spriteSheets[(5 + i)] != null)
      {
        spriteSheets[(5 + i)].release();
        spriteSheets[(5 + i)] = null;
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
      for (int j = 0; j < levelRewards[i].length; j++)
        releaseImages(levelRewards[i][j]);
    if (carFrames != null)
    {
      for (int k = 0; k < 6; k++)
        if (carFrames[k] != null)
        {
          for (int m = 0; m < carFrames[k].length; m++) {
            carFrames[k][m] = null;
          }
          carFrames[k] = ((int[][])null);
        }
      carFrames = ((int[][][])null);
    }
    if (paramBoolean)
    {
      // Must run before the loop below clears spriteData, since it builds from spriteData[26].
      if (spriteData[26] != null) {
        createSpriteImage(26, 3, 1);
      }
      releaseTexts();
      font.sprite = spriteSheets[0];
      font.alignment = 0;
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
  public static final void loadCarData()
  {
    carFrames = new int[6][][];
    openResource("/CAR.pak");
    for (int i = 0; i < 6; i++)
    {
      carFrames[i] = new int[34][];
      seekResource(i);
      try {
        skipBytes(23);
        carFrames[i][0] = new int[7];
        carFrames[i][0][0] = readUnsignedShort();
        int j = readUnsignedShort();
        // Splits one short into 4, 2 and 10 bit fields: 0x5A07 gives 5, 2 and 519.
        carFrames[i][0][1] = ((j & 0xF000) >> 12);
        carFrames[i][0][2] = ((j & 0xC00) >> 10);
        carFrames[i][0][3] = (j & 0x3FF);
        carFrames[i][0][4] = readByte();
        carFrames[i][0][5] = readUnsignedShort();
        for (int k = 1; k < 33; k++)
        {
          carFrames[i][k] = new int[3];
          for (int m = 0; m < 3; m++)
            carFrames[i][k][m] = readUnsignedShort();
        }
        int k = readUnsignedByte();
        carFrames[i][0][6] = k;
        carFrames[i][33] = new int[k];
        // Opaque ARGB colours read as R, G, B bytes
        for (int m = 0; m < k; m++)
          carFrames[i][33][m] = (255 << 24 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
      }
      catch (Exception localException) {
      }
    }
    releaseResource();
  }

  /**
   * Format: a count, then each entry as a length followed by that many bytes. On a read error the
   * result is null if the count was not read; otherwise later entries stay null.
   */
  public static final byte[][] loadTextData(int paramInt)
  {
    byte[][] arrayOfByte1 = (byte[][])null;
    openResource("/TEXT.pak");
    seekResource(paramInt);
    try {
      // The short cast turns counts above 32767 negative, which throws.
      arrayOfByte1 = new byte[(short)readUnsignedShort()][];
      for (int k = 0; k < arrayOfByte1.length; k++)
      {
        byte[] arrayOfByte2 = new byte[(short)readUnsignedShort()];
        readBytes(arrayOfByte2, arrayOfByte2.length);
        arrayOfByte1[k] = arrayOfByte2;
      }
    } catch (Exception localException) {
    }
    releaseResource();
    return arrayOfByte1;
  }

  public static final void releaseTexts()
  {
    if (enemyPaths != null)
    {
      for (int i = 0; i < enemyPaths.length; i++)
        enemyPaths[i] = ((byte[])null);
      enemyPaths = ((byte[][])null);
    }
  }

  public static final void loadTrackData(int paramInt)
  {
    openResource("/TRACK.pak");
    seekResource(paramInt);
    scoreBuckets = new int[6];
    try
    {
      scoreBuckets[0] = readUnsignedByte();

      // Alpha byte of the opaque colours read below
      int k = 255;

      colorBright = (k << 24 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
      colorSecondary = (k << 24 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
      colorHighlight = (k << 24 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
      colorQuaternary = (k << 24 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
      colorBorder = readUnsignedShort();
      scoreBuckets[1] = readUnsignedByte();
      scoreBuckets[2] = readUnsignedByte();
      scoreBuckets[3] = readUnsignedShort();
      scoreBuckets[4] = readUnsignedShort();
      scoreBuckets[5] = readUnsignedShort();
      readUnsignedByte();
      readUnsignedByte();
      readUnsignedByte();

      readUnsignedByte();
      readUnsignedByte();
      readUnsignedByte();

      readUnsignedByte();
      readUnsignedByte();
      readUnsignedByte();
      cameraOffset = readUnsignedShort();
      laserCharge = readUnsignedShort();
      readUnsignedShort();
      laserMax = (k << 24 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
      bombCount = (k << 24 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);

      byte b1;
      // The low 7 bits give bombRadius, which sizes laneFlags and divides curveStep, so 0 throws
      // at the division. The top bit sets hasFinishLine.
      bombRadius = (byte)((b1 = (byte)readUnsignedByte()) & 0x7F);
      hasFinishLine = ((b1 & 0x80) != 0);
      laneFlags = new byte[bombRadius];
      byte b2 = (byte)readUnsignedByte();
      // curveSpacing is 16% of cameraOffset, and curveStep shares twice the rest among bombRadius
      // lanes. With cameraOffset 1000 and bombRadius 4: spacing 160, step 420, curveOffset -840 +
      // 210 = -630.
      curveSpacing = (cameraOffset * 16 / 100);
      curveStep = 2 * (cameraOffset - curveSpacing) / bombRadius;

      // For 2, 3 and 4 lanes the final curveOffset is -(bombRadius - 1) * curveStep / 2. No other
      // count is handled here.
      if (bombRadius == 2) {
        curveOffset = (-curveStep);
      } else if (bombRadius == 3) {
        curveOffset = (-curveStep - curveStep / 2);
      } else if (bombRadius == 4) {
        curveOffset = (-2 * curveStep);
      }
      curveOffset += curveStep / 2;
      // High nibble to routeMax, low nibble to routeTimer.
      routeMax = ((byte)((b2 & 0xF0) >>> 4) & 0xF);
      routeTimer = ((byte)(b2 & 0xF));
      leftLaneMask = 0;
      rightLaneMask = 0;
      // These are bit counts, not masks. leftLaneMask counts bits set in routeTimer; rightLaneMask
      // counts bits set in routeTimer but clear in routeMax, looking only at the low bombRadius
      // bits. routeTimer 0110 and routeMax 0100 give 2 and 1.
      for (int m = 0; m < bombRadius; m++) {
        if ((routeTimer >> m & 0x1) == 1)
          leftLaneMask += 1;
      }
      for (int m = 0; m < bombRadius; m++) {
        if (((routeTimer & (routeMax ^ 0xFFFFFFFF)) >> m & 0x1) == 1)
          rightLaneMask += 1;
      }
      colorDim = (k << 24 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
      packedOffset = readUnsignedShort();
      hourSteps = new byte[packedOffset];
      angleTable = new byte[packedOffset];
      flags = new byte[packedOffset];
      for (int m = 0; m < packedOffset; m++)
      {
        // Stored times 4 in a byte, so only raw values -32..31 keep their sign and size; 10
        // becomes 40.
        hourSteps[m] = ((byte)(readByte() << 2));
        angleTable[m] = ((byte)(readByte() << 2));
        flags[m] = ((byte)readByte());
      }

      resourceCount = (k << 24 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
      resourceMax = (k << 24 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
      cloudColor = (k << 24 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
      resourceRate = (k << 24 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
      horizonColor = (k << 24 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
      labelOffset = readUnsignedShort();
      dayPhase = readUnsignedShort();
      horizonHeight = readUnsignedShort();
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
          actorStates[m] = (k << 24 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xFF) << 8 | readUnsignedByte() & 0xFF);
          curveOffsets[m] = readShort();
          curveEnds[m] = readShort();
        }
      } else {
        actorStates = null;
        curveOffsets = (null);
        curveEnds = null;
      }
      int n;
      signTypes = new int[n = readUnsignedShort()];
      signDistances = new int[n];
      signSpeeds = new int[n];
      collisionMap = new byte[n];
      paletteData = new byte[n];
      levelTiles = new byte[n][];
      levelObjects = new byte[n][];
      for (int m = 0; m < n; m++)
      {
        byte b3 = (byte)readUnsignedByte();
        byte b4 = (byte)readUnsignedByte();
        byte b5 = (byte)readUnsignedByte();
        byte b6 = (byte)readUnsignedByte();
        byte b7 = (byte)readUnsignedByte();
        byte b8 = (byte)readUnsignedByte();
        // A 0xFF byte marks an absent field. levelTiles[m] is null when the first byte is absent;
        // levelObjects[m] is null only when all three object bytes are.
        if (b3 != -1)
        {
          levelTiles[m] = new byte[3];
          levelTiles[m][0] = ((byte)b3);
          levelTiles[m][1] = ((byte)b4);
          levelTiles[m][2] = ((byte)b5);
        }
        if ((b6 != -1) || (b7 != -1) || (b8 != -1))
        {
          levelObjects[m] = new byte[3];
          levelObjects[m][0] = ((byte)b6);
          levelObjects[m][1] = ((byte)b7);
          levelObjects[m][2] = ((byte)b8);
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
      propCount = readShort();
      decodeBuffer = new byte[propCount];
      animationFrames = new short[propCount][][];
      frameDurations = new int[propCount];
      for (int m = 0; m < propCount; m++)
      {
        decodeBuffer[m] = ((byte)readByte());
        // The frame count is a signed byte, so a stored count above 127 gives a negative size and
        // throws.
        animationFrames[m] = new short[decodeBuffer[m]][];
        frameDurations[m] = readUnsignedShort();

        for (int p = 0; p < decodeBuffer[m]; p++)
        {
          byte b9;
          // Record kinds 0-4 have fixed lengths: three bytes, four shorts, six shorts, four
          // shorts, two shorts. Any other kind leaves the entry null and reads nothing more for
          // it.
          if ((b9 = (byte)readByte()) == 0)
          {
            animationFrames[m][p] = new short[4];
            animationFrames[m][p][0] = ((short)b9);
            animationFrames[m][p][1] = ((short)readUnsignedByte());
            animationFrames[m][p][2] = ((short)readUnsignedByte());
            animationFrames[m][p][3] = ((short)readUnsignedByte());
          }
          else if (b9 == 1)
          {
            animationFrames[m][p] = new short[5];
            animationFrames[m][p][0] = ((short)b9);
            animationFrames[m][p][1] = ((short)readUnsignedShort());
            animationFrames[m][p][2] = ((short)readUnsignedShort());
            animationFrames[m][p][3] = ((short)readUnsignedShort());
            animationFrames[m][p][4] = ((short)readUnsignedShort());
          }
          else if (b9 == 2)
          {
            animationFrames[m][p] = new short[7];
            animationFrames[m][p][0] = ((short)b9);
            animationFrames[m][p][1] = ((short)readUnsignedShort());
            animationFrames[m][p][2] = ((short)readUnsignedShort());
            animationFrames[m][p][3] = ((short)readUnsignedShort());
            animationFrames[m][p][4] = ((short)readUnsignedShort());
            animationFrames[m][p][5] = ((short)readUnsignedShort());
            animationFrames[m][p][6] = ((short)readUnsignedShort());
          }
          else if (b9 == 3)
          {
            animationFrames[m][p] = new short[5];
            animationFrames[m][p][0] = ((short)b9);
            animationFrames[m][p][1] = ((short)readUnsignedShort());
            animationFrames[m][p][2] = ((short)readUnsignedShort());
            animationFrames[m][p][3] = ((short)readUnsignedShort());
            animationFrames[m][p][4] = ((short)readUnsignedShort());
          }
          else if (b9 == 4)
          {
            animationFrames[m][p] = new short[3];
            animationFrames[m][p][0] = ((short)b9);
            animationFrames[m][p][1] = ((short)readUnsignedShort());
            animationFrames[m][p][2] = ((short)readUnsignedShort());
          }
        }
      }
      frameDelay = (short)readUnsignedShort();
      obstacleKinds = new byte[frameDelay];
      obstacleData = new short[frameDelay];
      for (int m = 0; m < frameDelay; m++)
      {
        obstacleKinds[m] = ((byte)readUnsignedByte());
        obstacleData[m] = ((short)readUnsignedShort());
      }
      cosTable = new short[packedOffset];
      for (int m = 0; m < packedOffset; m++)
      {
        short s1;
        // Object entries (0x6000) are dropped in modes 1 and 3 unless the object is of kind 0 or 1
        if (((s1 = (short)readUnsignedShort()) & 0xF000) == 24576)
        {
          int i2 = obstacleKinds[(s1 & 0x7FF)] & 0xFF;
          int i3 = levelObjects[i2][2];
          if (((carFlags[2] != 1) && (carFlags[2] != 3)) || (i3 == 0) || (i3 == 1))
            cosTable[m] = s1;
          else
            cosTable[m] = 0;
        }
        else {
          cosTable[m] = s1;
        }
      }
      // Rows 0-4 are kept apart from track data; track tile i uses row 5 + i, as loadTrackSprites
      // does with loadSprite(5 + i, ...).
      frameImages = new Image[5 + n][][];
      frameData = new int[5 + n][][];
      frameDelays = new int[5 + n][];
      carParams = new int[5 + n][];
      carSpeeds = new int[5 + n][];
      carOffsets = new int[5 + n][];
      carWidths = new int[5 + n][];

      engineCount = (byte)readUnsignedByte();
      // Two extra rows stay zero-filled beyond the engineCount read from the file.
      Unit.engineData = new int[engineCount + 2][];
      for (int m = 0; m < engineCount + 2; m++)
        Unit.engineData[m] = new int[7];
      for (int m = 0; m < engineCount; m++)
      {
        Unit.engineData[m][0] = readUnsignedByte();
        Unit.engineData[m][1] = readUnsignedShort();
        Unit.engineData[m][2] = readUnsignedByte();
        Unit.engineData[m][5] = readUnsignedByte();
        Unit.engineData[m][3] = readUnsignedShort();
        Unit.engineData[m][4] = Unit.engineData[m][5];
        Unit.engineData[m][6] = -1;
        // Turns a percentage into 8.8 fixed point: 50 becomes (50 << 8) / 100 = 128.
        Unit.engineData[m][0] = (short)((Unit.engineData[m][0] << 8) / 100);
        Unit.engineData[m][2] *= 1000;
      }
      engineRpmTable = new int[3];
      engineRpmTable[0] = 115200;
      engineRpmTable[1] = 110080;
      engineRpmTable[2] = 104960;
      engineTorqueTable = new int[3];
      engineTorqueTable[0] = 32768;
      engineTorqueTable[1] = 29184;
      engineTorqueTable[2] = 26880;
      engineGearTable = new int[3];
      engineGearTable[0] = 0;
      engineGearTable[1] = 1792;
      engineGearTable[2] = 3584;
      
      // These flags are reset only when the whole track parsed; a failure partway leaves them
      // unchanged.
      hasSave = false;
      loaded = false;
    }
    catch (Exception localException)
    {
    }
    
    releaseResource();
  }

  /**
   * False registers flags and entries for tiles and, when collisionMap bit 1 is set, for their
   * objects. True builds tile images, loads each tile into slot 5 + i, then frees the images and
   * sets levelTiles to null, so the false pass must come first.
   */
  public static final void loadTrackSprites(boolean paramBoolean)
  {
    int[] arrayOfInt = new int[1];
    if (paramBoolean)
    {
      for (int i = 0; i < levelTiles.length; i++)
      {
        if (levelTiles[i] == null)
          continue;
        byte j = levelTiles[i][1];
        // Tiles sharing a sprite id build its image only once, and its data is freed straight
        // after.
        if (tileImages[j][0] == null)
        {
          createSpriteImage(j, 0, 1);
          spriteData[j] = null;
        }
      }
      System.gc();
    }
    for (int i = 0; i < levelTiles.length; i++)
    {
      if (levelTiles[i] == null)
        continue;
      byte j = levelTiles[i][0];
      byte k = levelTiles[i][1];
      int m = levelTiles[i][2];
      if (paramBoolean)
      {
        // One-element array reused to pass the tile value into loadSprite.
        arrayOfInt[0] = m;
        loadSprite(5 + i, j, k, arrayOfInt, 0);
      }
      else
      {
        setFlag(k, true, -1);
        addEntry(j, null);
      }
      if (((collisionMap[i] & 0x2) == 0) || (levelObjects[i] == null))
        continue;
      byte n = levelObjects[i][0];
      byte i1 = levelObjects[i][1];
      int i2 = 0;
      if (n < 0)
        continue;
      if (paramBoolean)
        continue;
      setFlag(i1, false, 0);
      addEntry(n, null);
    }

    if (paramBoolean)
    {
      for (int i = 0; i < levelTiles.length; i++)
      {
        if (levelTiles[i] == null)
          continue;
        byte j = levelTiles[i][1];
        if (tileImages[j][0] != null)
          releaseImages(j);
        levelTiles[i] = null;
      }
      levelTiles = (byte[][])null;
    }
    System.gc();
  }

  /**
   * Reads chunkData, colours and scoreBuckets[3..5] set by loadTrackData, then nulls chunkData and
   * scoreBuckets, so it runs once per track load.
   */
  public static final void initHudImages()
  {
    cursorSpeed = 30;
    cursorFrame = 700;
    hudImages = new Image[2][150];
    hudFrame = 1;
    byte[][] arrayOfByte;
    expandTiles(arrayOfByte = new byte[2][], chunkData);
    buildScaledImages(arrayOfByte, hudImages, cursorFrame, cursorSpeed, 0, hudFrame, colorSecondary, colorHighlight, scoreBuckets[5], scoreBuckets[4], scoreBuckets[3]);

    chunkData[1] = null;
    chunkData[0] = null;
    arrayOfByte[1] = null;
    arrayOfByte[0] = null;
    chunkData = (byte[][])null;

    scoreBuckets = null;

    System.gc();
  }

}
