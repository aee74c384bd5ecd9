import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   /**
    * Thresholds must ascend. The leading zeros mean the first two levels are always reached.
    */
   public static int[] scoreThresholdsA = new int[] {0, 0, 5000, 60000, 120000, 200000};
   public static int[] scoreThresholdsB = new int[] {0, 0, 50000, 100000, 150000, 225000};
   public static int[] bonusThresholds = new int[] {0, 0, 20000, 90000};
   public static String[] engineTypes = new String[] {"V", "I", "L"};
   /**
    * One row of sprite ids per car, indexed by carFlags[0]. Entries 2 and 3 are drawn only when
    * their upgrade is fitted.
    */
   public static byte[][] levelRewards = new byte[][] {{(byte)38, (byte)39, (byte)40, (byte)41}, {(byte)42, (byte)43}, {(byte)44, (byte)45, (byte)46, (byte)47}, {(byte)48, (byte)49, (byte)50}, {(byte)51, (byte)52}, {(byte)53, (byte)54}};
   public static int keyState;
   public static int keysPrev;
   public static Graphics graphics;
   public static int halfCycle;
   public static int quarterCycle;
   public static int phaseTimer;
   public static long startTime;
   public static long lastFrameTime;
   public static long frameTimeA;
   public static boolean firstLaunch;
   public static int bannerHeight;
   public static int bannerWidth;
   public static boolean finished;
   public static int mode;
   public static int animFrame;
   public static int menuCursor;
   public static int gameState;
   public static int bitCount;
   public static boolean detailMode;
   public static int[] carFlags;
   public static int[] savedTrackStack;
   public static int[] savedCursorStack;
   public static int[][][] carFrames;
   public static String[] textLines;
   public static Image[] images;
   public static int cursorY2;
   public static int cursor;
   public static int gaugeTarget;
   public static int comboAccum;
   public static int comboLevel;
   public static int[] scoreTable;
   public static int fuel;
   public static int energy;
   public static int ammo;
   public static int accelTimer;
   public static int alertTimer;
   public static int alertCode;
   public static byte difficulty;
   public static int cooldown;
   public static boolean flashActive;
   public static int brakeTimer;
   public static short boostAmount;
   public static Sprite[] spriteSheets;
   public static Image[][] tileImages;
   public static short[] levelSpeeds;
   public static Renderer font;
   public static Renderer bitmapDrawer;
   public static boolean boost;
   public static boolean bossActive;
   public static short[][] enemyStats;
   public static byte[][] enemyPaths;
   public static Unit player;
   public static int bestScore;
   public static int energy2;
   public static int ammo2;
   public static int bonusLevel;
   public static int[] bestTimes;
   public static int[] bestLapTimes;
   public static int ammoReserve;
   public static int maxPoints;
   public static int bonusBits;
   public static int[] bonusFlags;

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
   public static final void buildScaledStrips(byte[][] bitmaps, Image[][] strips, int maxWidth, int minWidth, int padding, int height, int farTint, int nearTint, int fadeStart, int fadeEnd, int lineDivisor) {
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
               tint = farTint;
            } else if(width <= fadeEnd) {
               amount = (fadeEnd - width << 8) / (fadeEnd - minWidth);
               tint = nearTint;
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
                  | ((left & 0xff0000) * (255 - fraction) + (right & 0xff0000) * fraction) / 255 & 0xff0000
                  | ((left & ~0xffffff) * (255 - fraction) + (right & ~0xffffff) * fraction) / 255 & ~0xffffff;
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
         levelSpeeds = new short[5120];

         for(int index = 0; index < 5120; ++index) {
            // Index 4096 spans one full period. The 1024 extra entries repeat the first quarter,
            // so sinLookup can read up to a quarter turn past a full one.
            int angle = index * halfCycle * 2 / 4096;
            // Stored as sin / 32, at most 2048, so it fits a short. The lookups double it to a
            // scale where 4096 is 1.0.
            levelSpeeds[index] = (short)((fixedSin(angle) >> 4) / 2);
         }
      } catch (Exception ex) {
      }

      System.gc();
   }

   // Cosine lookup: the table entry a quarter period ahead.
   public static final int cosLookup(int angle) {
      // Angles use 256 per turn: angle * 16 indexes the table and 1024 is a quarter turn. The sum
      // is masked, so any non-negative angle wraps.
      return levelSpeeds[1024 + (angle * 4096 >> 8) & 4095] << 1;
   }

   public static final int sinLookup(int angle) {
      // Not masked, so angle must lie in 0..319 to stay inside the 5120 entries.
      return levelSpeeds[angle * 4096 >> 8] << 1;
   }

   public static final void drawSeparator(int x, int y) {
      graphics.setColor(0);
      graphics.drawLine(x, y - 1, x + 240, y - 1);
      // Anchor 20 is Graphics.TOP | Graphics.LEFT.
      drawImage(tileImages[2][0], x, y, 20);
      graphics.drawLine(x, y + 1, x + 240, y + 1);
   }

   public static final void drawSelectionRow(int x, int y, int spacing, boolean withMarker) {
      graphics.setColor(0);
      fillClipRect(0, y + 1 + spacing * menuCursor - enemyStats[0][1] / 2, 240, enemyStats[0][1] + 2);
      drawImage(tileImages[3][0], x, y + 1 + spacing * menuCursor - enemyStats[0][1] / 2, 20);
      drawImage(tileImages[3][0], x, y + 1 + spacing * menuCursor + enemyStats[0][1] / 2, 20);
      if(withMarker) {
         bitmapDrawer.sprite = spriteSheets[3];
         bitmapDrawer.setFrame(1);
         bitmapDrawer.draw(x, y + 1 + spacing * menuCursor);
      }

   }

   public static final void drawHighlightBar(int y, int spacing) {
      graphics.setColor(0);
      graphics.drawRect(21, y + 2 + spacing * menuCursor - enemyStats[0][1] / 2, 198, enemyStats[0][1]);
      graphics.setColor(2043745);
      graphics.fillRect(22, y + 3 + spacing * menuCursor - enemyStats[0][1] / 2, 197, enemyStats[0][1] - 1);
   }

   public static final void drawNarrowBar(int y, int spacing) {
      graphics.setColor(0);
      graphics.drawRect(41, y + 2 + spacing * menuCursor - enemyStats[0][1] / 2, 158, enemyStats[0][1]);
      graphics.setColor(2043745);
      graphics.fillRect(42, y + 3 + spacing * menuCursor - enemyStats[0][1] / 2, 157, enemyStats[0][1] - 1);
   }

   public static final void drawLabels(int rightLabel, int leftLabel) {
      bitmapDrawer.sprite = spriteSheets[3];
      font.sprite = spriteSheets[1];
      font.offset = 0;
      // A label index of -1 skips that side. The font is reset to sheet 0 afterwards for later
      // text.
      if(leftLabel != -1) {
         bitmapDrawer.setFrame(2);
         bitmapDrawer.draw(0, 320);
         drawTextBlock(enemyPaths[leftLabel], 1, 8, 318, 36);
      }

      if(rightLabel != -1) {
         bitmapDrawer.setFrame(3);
         bitmapDrawer.draw(240, 320);
         drawTextBlock(enemyPaths[rightLabel], 1, 232, 318, 40);
      }

      font.sprite = spriteSheets[0];
      font.offset = 0;
   }

   public static final boolean hasNewKeyPress() {
      return (keyState & ~keysPrev) != 0;
   }

   public static final void handleInput() {
      clearKeys();
   }

   // Returns 1 on confirm, -1 on back and 0 otherwise; soundFlags selects which actions play a sound.
   public static final int handleMenuInput(int itemCount, int soundFlags) {
      // Actions fire on key release: bits set in keysPrev but cleared in keyState. If several are
      // released together, up wins over down and confirm over back. itemCount must be at least 1.
      if((~keyState & keysPrev & 513) != 0) {
         menuCursor = menuCursor == 0?itemCount - 1:menuCursor - 1;
         // Sound bit 4 covers moves, bit 2 back, and bit 1 confirm.
         if((soundFlags & 4) != 0) {
            playTrack(3, 1);
         }

         return 0;
      } else if((~keyState & keysPrev & 32770) != 0) {
         menuCursor = menuCursor == itemCount - 1?0:menuCursor + 1;
         if((soundFlags & 4) != 0) {
            playTrack(3, 1);
         }

         return 0;
      } else if((~keyState & keysPrev & 4112) == 0 && (~keyState & keysPrev & 2097152) == 0) {
         if((~keyState & keysPrev & 5242880) != 0) {
            if((soundFlags & 2) != 0) {
               playTrack(4, 1);
            }

            return -1;
         } else {
            return 0;
         }
      } else {
         if((soundFlags & 1) != 0) {
            playTrack(4, 1);
         }

         return 1;
      }
   }

   public static final void pushState() {
      font.sprite = spriteSheets[0];
      font.offset = 0;
      if(textLines != null) {
         for(int index = 0; index < textLines.length; ++index) {
            textLines[index] = null;
         }
      }

      if(images != null) {
         for(int index = 0; index < images.length; ++index) {
            images[index] = null;
         }
      }

      // The cursor is stored at the current depth before bitCount grows and read back after it
      // shrinks. Every popState must therefore follow a pushState, and both stacks must be longer
      // than the deepest nesting.
      savedCursorStack[bitCount] = menuCursor;
      images = null;
      detailMode = false;
      menuCursor = 0;
      gameState = 0;
      ++bitCount;
      savedTrackStack[bitCount] = phaseTimer;
      System.gc();
   }

   public static final void popState() {
      if(textLines != null) {
         for(int index = 0; index < textLines.length; ++index) {
            textLines[index] = null;
         }
      }

      if(images != null) {
         for(int index = 0; index < images.length; ++index) {
            images[index] = null;
         }
      }

      images = null;
      // computeScrollOffset takes its sign from this flag: false after a push, true after a pop.
      detailMode = true;
      menuCursor = 0;
      gameState = 0;
      savedTrackStack[bitCount] = 0;
      --bitCount;
      phaseTimer = savedTrackStack[bitCount];
      menuCursor = savedCursorStack[bitCount];
      System.gc();
   }

   public static final int computeScrollOffset(int index) {
      int steps;
      if(detailMode) {
         steps = -index + (bannerWidth - 1);
         if(steps < 0) {
            steps = 0;
         }

         // Offsets move in 20-pixel steps, e.g. bannerWidth 3 with index 0 gives -40 here. Outside
         // detail mode, index 7 gives 4 steps, 80.
         return -steps * 20;
      } else {
         steps = index - 5 + (bannerWidth - 1);
         if(steps < 0) {
            steps = 0;
         }

         return steps * 20;
      }
   }

   // Unpacks the chosen option of each of the eight upgrade slots from the car's bit mask.
   public static final void decodeUpgrades() {
      int car = carFlags[0];

      // bestLapTimes[car] holds eight 4-bit slots, each with one bit marking its option: slot =
      // bit / 4, option = bit % 4. If a nibble has several bits the highest wins, and a slot with
      // none keeps its current carFlags value.
      for(int bit = 0; bit < 32; ++bit) {
         if((bestLapTimes[car] & 1 << bit) != 0) {
            carFlags[4 + bit / 4] = bit % 4;
         }
      }

   }

   public static final void encodeUpgrades() {
      int car = carFlags[0];

      for(int slot = 0; slot < 8; ++slot) {
         int option = carFlags[slot + 4];
         bestLapTimes[car] &= ~(15 << (slot << 2));
         // Option must be 0..3, or the bit lands in the next slot's nibble; e.g. slot 2 with
         // option 3 sets bit 11.
         bestLapTimes[car] |= 1 << (slot << 2) + option;
      }

   }

   public static final void drawUpgradeSprites() {
      int car = carFlags[0];

      for(int part = 0; part < levelRewards[car].length; ++part) {
         if(part == 0) {
            int variant;
            // Cars at or above energy2 have not been reached in updateUnlocks, so they take the
            // default variant from their first row.
            if(car >= energy2) {
               variant = carFrames[car][0][6];
            } else {
               variant = carFlags[4];
            }

            createSpriteImage(levelRewards[car][part], variant, 1);
         } else if(part == 1) {
            createSpriteImage(levelRewards[car][part], 0, 1);
         } else if(part == 2 && carFlags[7] != 0) {
            createSpriteImage(levelRewards[car][part], carFlags[7] - 1, 1);
         } else if(part == 3 && carFlags[6] != 0) {
            createSpriteImage(levelRewards[car][part], carFlags[6] - 1, 1);
         }
      }

   }

   // Fills the four stat lines of a car, including the percentage bonuses of the fitted upgrades.
   public static final void updateCarInfo(int carIndex) {
      int speedBonus = 0;
      int powerBonus = 0;
      int accelBonus = 0;
      int weightBonus = 0;
      int speed;
      int power;
      int accel;
      int weight;
      if(carIndex < energy2) {
         for(int slot = 1; slot < 8; ++slot) {
            int option = carFlags[slot + 4];
            int upgrade;
            // Upgrade rows sit at 1 + slot * 4 + option, and slot 0 adds no stat bonus. Bits
            // 13..15 hold the kind and the remaining bits a percentage.
            if((upgrade = carFrames[carFlags[0]][slot * 4 + 1 + option][2]) != 0) {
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
         speed = carFrames[carIndex][0][0] + carFrames[carIndex][0][0] * speedBonus / 100;
         power = carFrames[carIndex][0][3] + carFrames[carIndex][0][3] * powerBonus / 100;
         accel = carFrames[carIndex][0][4] + carFrames[carIndex][0][4] * accelBonus / 100;
         weight = carFrames[carIndex][0][5] + carFrames[carIndex][0][5] * weightBonus / 100;
         if(!boost) {
            // Converts km/h to mph, e.g. 250 becomes 155.
            speed = speed * 62139 / 100000;
         }

         textLines[0] = new String(new StringBuffer().append(speed).append(boost?" KM/H":" MPH").toString());
         textLines[1] = new String(new StringBuffer().append(engineTypes[carFrames[carIndex][0][2]]).append(carFrames[carIndex][0][1]).append(" ").append(power).append(" HP").toString());
         textLines[2] = new String(new StringBuffer().append(weight).append(" KG").toString());
         // Acceleration is held in tenths of a second, e.g. 57 shows as "5,7 S".
         textLines[3] = new String(new StringBuffer().append(accel / 10).append(",").append(accel % 10).append(" S").toString());
      } else {
         textLines[0] = "????";
         textLines[1] = "????";
         textLines[2] = "????";
         textLines[3] = "????";
      }

   }

   public static final void drawCarSprite(int carIndex, int x, int y) {
      bitmapDrawer.sprite = spriteSheets[5 + carIndex];
      bitmapDrawer.setFrame(0);
      bitmapDrawer.draw(x, y);
      // Draw order sets the layering: body, the carFlags[6] part, frame 2 + carFlags[5], then the
      // carFlags[7] part.
      if(carFlags[6] != 0) {
         bitmapDrawer.setFrame(5);
         bitmapDrawer.draw(x, y);
      }

      bitmapDrawer.setFrame(2 + carFlags[5]);
      bitmapDrawer.draw(x, y);
      if(carFlags[7] != 0) {
         bitmapDrawer.setFrame(6);
         bitmapDrawer.draw(x, y);
      }

   }

   public static final void updateUnlocks() {
      int level;
      // Counts thresholds in ascending order and stops at the first one missed, so each table must
      // ascend. Bits and scoreTable counts record only levels new since the last call; e.g.
      // bestScore 70000 reaches 4 levels of scoreThresholdsA.
      for(level = 0; level < 4 && bestScore >= bonusThresholds[level]; ++level) {
         if(level >= bonusLevel) {
            bonusBits |= 1 << level;
         }
      }

      if(bonusLevel < level) {
         scoreTable[24] = level - bonusLevel;
         bonusLevel = level;
      }

      for(level = 0; level < 6 && bestScore >= scoreThresholdsA[level]; ++level) {
         if(level >= ammo2) {
            maxPoints |= 1 << level;
         }
      }

      if(ammo2 < level) {
         scoreTable[25] = level - ammo2;
         ammo2 = level;
      }

      for(level = 0; level < 6 && bestScore >= scoreThresholdsB[level]; ++level) {
         if(level >= energy2) {
            ammoReserve |= 1 << level;
         }
      }

      if(energy2 < level) {
         scoreTable[26] = level - energy2;
         energy2 = level;
      }

      for(int car = 0; car < 6; ++car) {
         for(int upgrade = 0; upgrade < 32; ++upgrade) {
            int required;
            // Entries of 65535 never unlock. Otherwise the value counts thousands and must be
            // strictly below bestScore. bestTimes keeps unlocked upgrades, and bonusFlags marks
            // them as new.
            if(carFrames[car][upgrade + 1][1] != '\uffff' && (bestTimes[car] & 1 << upgrade) == 0 && (required = carFrames[car][upgrade + 1][1] * 1000) < bestScore) {
               ++scoreTable[27];
               bestTimes[car] |= 1 << upgrade;
               bonusFlags[car] |= 1 << upgrade;
            }
         }
      }

   }

   public static final void applyStatChange(boolean reversible, int points, int gauge, int combo, int statIndex, int countIndex) {
      // Points double while cursorY2 is positive.
      int gained = points * (cursorY2 > 0?2:1);
      gaugeTarget += gauge;
      comboAccum += combo;
      // With carFlags[2] equal to 3, reversible changes subtract instead, and fuel is floored at
      // 0. A countIndex of -1 skips the counter.
      if(carFlags[2] != 3 || !reversible) {
         fuel += gained;
         scoreTable[statIndex] += gained;
      } else {
         fuel -= gained;
         if(fuel < 0) {
            fuel = 0;
         }

         if(Math.abs(points) != 2000) {
            Math.abs(points);
         }

         scoreTable[statIndex] += -gained;
      }

      if(countIndex != -1) {
         ++scoreTable[countIndex];
      }

   }

   public static final void triggerEvent(int event) {
      int carMode = carFlags[2];
      switch(event) {
      case 1:
         // These counters gain bannerHeight per call and pay out once they exceed 1000, keeping
         // the remainder; exactly 1000 waits for the next call.
         energy += bannerHeight;
         if(energy > 1000) {
            energy -= 1000;
            applyStatChange(false, 25, 2, 3, 13, 12);
         }
         break;
      case 2:
         ammo += bannerHeight;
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
            accelTimer += bannerHeight;
            if(accelTimer > 1000) {
               accelTimer -= 1000;
               applyStatChange(true, 10, 2, 2, 16, -1);
            }
         }
         break;
      case 5:
         if(player.speed > 0) {
            brakeTimer += bannerHeight;
            if(brakeTimer > 1000) {
               brakeTimer -= 1000;
               applyStatChange(true, 5, 1, 1, 16, -1);
            }
         }
         break;
      case 6:
         if(player.speed > 14222) {
            applyStatChange(false, 50, 3, 1 * ((player.speed - 14222) / 256), 17, -1);
         }
         break;
      case 7:
      default:
         break;
      case 8:
         if(carMode != 3 && player.speed > 10667) {
            // For example, speed 13227 gives (2560 >> 8) * 10 + 50 = 150 points.
            boostAmount = (short)((player.speed - 10667 >> 8) * 10 + 50);
            applyStatChange(true, boostAmount, 5, 2, 19, -1);
            playTrack(17, 1);
            flashActive = true;
            cooldown = 3000;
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
         if(difficulty >= 2) {
            // Returns before the caps and the alert. At lower difficulty, event 26 changes no stat
            // but still reaches them.
            return;
         }
      }

      if(gaugeTarget > 500) {
         gaugeTarget = 500;
      }

      // Each full 100 of comboAccum raises comboLevel by one and drops the remainder, e.g. 250
      // adds 2. At level 8, accumulation is discarded.
      if(comboLevel >= 8) {
         comboAccum = 0;
         comboLevel = 8;
      } else if(comboAccum >= 100) {
         comboAccum /= 100;
         comboLevel += comboAccum;
         comboAccum = 0;
         if(comboLevel > 8) {
            comboLevel = 8;
         }
      }

      // Alert codes are event + 18. A running alert is replaced only by a higher code or while
      // bossActive is set. Events 1..5 also need alertTimer at -3000 or below, and event 0 never
      // alerts.
      if(event >= 1 && (alertTimer <= 0 || event + 19 - 1 > alertCode || bossActive) && (event > 5 || alertTimer <= -3000)) {
         alertCode = event + 19 - 1;
         alertTimer = 1000;
      }

   }
}
