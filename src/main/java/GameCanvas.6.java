import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the whole game state in static fields. The text routines draw into whatever the shared
 * graphics field points at, so callers can retarget them by swapping it.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static Graphics graphics;
    public static boolean statusFlag;
    public static int gameState;
    public static int gameTimer;
    public static int keyState;
    public static int viewWidth;
    public static int viewX;
    public static int viewY;
    public static int stage;
    public static byte countdown;
    public static boolean viewShifted;
    public static Image offscreen;
    public static short[] sinTable;
    public static SpriteSheet glyphs;
    public static boolean raisedCamera;
    public static short[][] fontGlyphMap;
    public static short[][] fontMetrics;
    public static int focalLength;
    public static int cameraHeight;
    public static int cameraDistance;
    public static int skyScroll;
    public static int trackPitch;
    public static int cameraSegment;
    public static int cameraOffset;
    public static int cameraLateral;
    public static int prevSegment;
    public static int prevOffset;
    public static int nearClip;
    public static int clipTop;
    public static int clipBottom;
    public static int horizonY;
    public static int skyX;
    public static int backdropY;
    public static int viewAdjust;
    public static int fadeStart;
    public static Image[][] roadStripes;
    public static int maxStripeWidth;
    public static int minStripeWidth;
    public static int lineStep;
    public static int roadHalfWidth;
    public static byte timerCount;
    public static byte[] timers;
    public static int segmentCount;
    public static byte[] segmentCurves;
    public static byte[] segmentHills;
    public static byte[] segmentFlags;
    public static short[] segmentObjects;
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
    public static short[] sliceMarks;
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
    public static Racer player;
    public static Racer[] traffic;
    public static boolean raceOver;
    public static Racer leader;
    public static Racer marker;
    public static Racer[] rivals;
    public static Racer helper;
    public static Racer[] obstacles;
    public static byte racerCount;
    public static byte playerRank;
    public static boolean paused;
    public static int goThreshold;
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
        glyphs.select(0);
        // Any output beyond this many lines is dropped. For example, a line height of 12 and
        // maxHeight of 50 gives 4 lines.
        int maxLines = maxHeight / metrics[1];
        // One line is collected here before it is copied out, so a single line must fit in 256
        // bytes.
        byte[] lineBuffer = new byte[256];
        int capacity;
        // Sized for the input plus one inserted newline per roughly estimated line, with the line
        // height minus one used as the character-width guess.
        byte[] output = new byte[capacity = text.length + text.length / (maxWidth / (metrics[1] - 1))];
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
                        glyphs.setFrame(glyphMap[text[end] & 0xff]);
                        wordWidth += glyphs.frameWidth + metrics[0];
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
    public static final void drawString(String s, int font, int x, int y, int anchor) {
        byte[] bytes = new byte[s.length()];
        for (int pos = 0; pos < s.length(); pos++) {
            bytes[pos] = (byte) s.charAt(pos);
        }
        drawText(bytes, font, x, y, anchor);
    }

    /**
     * Draws byte text with a sprite font. Bytes outside the glyph map are drawn as spaces, and
     * glyphs with a negative map entry advance by a space width.
     */
    public static final void drawText(byte[] text, int font, int x, int y, int anchor) {
        short[] glyphMap = fontGlyphMap[font];
        short[] metrics;
        int textHeight = (metrics = fontMetrics[font])[1];
        int firstLineWidth = 0;
        int drawX = x;
        int drawY = y;
        glyphs.select(0);
        for (int pos = 0; pos < text.length; pos++) {
            int ch;
            if ((ch = text[pos] & 0xff) < glyphMap.length) {
                if (ch == 10) {
                    textHeight += metrics[1];
                } else if (textHeight == metrics[1]) {
                    if (ch != 32 && glyphMap[ch] >= 0) {
                        glyphs.setFrame(glyphMap[ch]);
                        firstLineWidth += glyphs.frameWidth + metrics[0];
                    } else {
                        firstLineWidth += metrics[2];
                    }
                }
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
                        glyphs.setFrame(glyphMap[nextCh]);
                        nextLineWidth += glyphs.frameWidth + metrics[0];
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
                glyphs.setFrame(glyphMap[ch]);
                glyphs.draw(drawX, drawY);
                drawX += glyphs.frameWidth + metrics[0];
            } else {
                drawX += metrics[2];
            }
        }
    }

    public static final Image createStringImage(String s, int font, int anchor) {
        byte[] bytes = new byte[s.length()];
        for (int pos = 0; pos < s.length(); pos++) {
            bytes[pos] = (byte) s.charAt(pos);
        }
        return createTextImage(bytes, font, anchor);
    }

    /**
     * Renders text into a new image with a transparent background, positioned inside the image by
     * the anchor. Returns null when the text has no width, for example empty text.
     */
    public static final Image createTextImage(byte[] text, int font, int anchor) {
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
                    glyphs.setFrame(glyphMap[ch]);
                    lineWidth += glyphs.frameWidth + metrics[0];
                } else {
                    lineWidth += metrics[2];
                }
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
        drawText(text, font, originX, originY, anchor);
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        // The device may store magenta as a nearby colour, so the pixels are compared with the
        // colour it actually displays rather than the literal.
        int displayColor = graphics.getDisplayColor(16711935);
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
    public static final void projectTrack() {
        int segment = cameraSegment;
        int curve;
        // The camera's heading is scaled by how much of the current segment's curve remains ahead.
        // The +360 quarter turn makes the sine lookups below give dz as the cosine of the curve,
        // so a straight road has dx 0 and a full dz.
        int yaw = (curve = segmentCurves[segment] * (1000 - cameraOffset) / 1000) + 360;
        if (viewShifted) {
            // 40 units is a 10 degree turn of the view.
            yaw -= 40;
        }
        // Wraps yaw into 0..1439 so the table index stays within one turn.
        for (; yaw < 0; yaw += 1440) {}
        for (; yaw >= 1440; yaw -= 1440) {}
        byte hill;
        int pitch;
        for (pitch = (hill = segmentHills[segment]) - trackPitch; pitch < 0; pitch += 1440) {}
        for (; pitch >= 1440; pitch -= 1440) {}
        int sx = cameraLateral * -1;
        int sz = cameraOffset * -1;
        int sy;
        if (raisedCamera) {
            sy = cameraHeight * -1 + 100;
        } else {
            sy = cameraHeight * -1;
        }
        firstVisibleSegment = segment;
        visibleCount = 0;
        for (int slice = 0; slice < 16; slice++) {
            sliceMarks[slice] = 0;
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
                if (lineStep == 2) {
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
            byte nextHill;
            pitch = (nextHill = segmentHills[segment]) - trackPitch;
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
        updateClip();
        for (int slice = 0; slice < 16; slice++) {
            int nearZ;
            int farZ = (nearZ = sliceZ[slice]) + sliceDz[slice];
            int stripeLeft = 0;
            int stripeTop = 0;
            int stripeRight = 0;
            int stripeBottom = 0;
            int stripeCount = 0;
            int stripeSpan = 0;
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
                if (nearY >= clipTop && farY <= clipBottom) {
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
                            lineY = roadTop - lineStep;
                        }
                        if (lineY >= clipBottom) {
                            lineY = clipBottom - lineStep;
                        }
                        if (farY < clipTop) {
                            farY = clipTop;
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
                            if (lineStep == 2) {
                                stepX <<= 1;
                                stepWidth <<= 1;
                            }
                            // Only the first 12 slices draw stripes. Farther slices just advance
                            // roadTop to their far row.
                            if (slice < 12) {
                                // Stripe images alternate by segment parity.
                                Image[] stripes = roadStripes[segment & 1];
                                while (lineY >= farY) {
                                    int width;
                                    if ((width = lineWidth >> 16) >= minStripeWidth && width <= maxStripeWidth) {
                                        int drawnWidth = width;
                                        int widthOffset;
                                        // One stripe image covers each 5-pixel band of widths. For
                                        // example, width 37 with a minimum of 12 gives image 5.
                                        int index = (widthOffset = width - minStripeWidth) / 5;
                                        int imageWidth;
                                        int margin = (imageWidth = stripes[index].getWidth()) - drawnWidth;
                                        // The wider image is centred on the road row, then shifted
                                        // against the camera's lateral position in proportion to
                                        // the spare margin.
                                        int left = (lineX >> 16) - (margin >> 1) - margin * cameraLateral / (roadHalfWidth << 1);
                                        // Segments with flag 0x10 draw only the middle half of the
                                        // stripe image. The anchor 20 is TOP|LEFT.
                                        if ((segmentFlags[segment] & 0x10) != 0) {
                                            drawRegion(stripes[index], imageWidth >> 2, 0, imageWidth >> 1, lineStep, 0, left + (imageWidth >> 2), lineY,
                                                    20);
                                        } else {
                                            drawImage(stripes[index], left, lineY, 20);
                                        }
                                    }
                                    lineY -= lineStep;
                                    lineX -= stepX;
                                    lineWidth -= stepWidth;
                                }
                                roadTop = lineY + lineStep;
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
        updateClip();
    }

    /** Advances all racers, the standings and the camera by the elapsed time. */
    public static final void update(int elapsed) {
        for (int t = 0; t < timerCount; t++) {
            if (timers[t] > 0) {
                timers[t] -= elapsed;
            }
        }
        for (int n = 0; n < traffic.length; n++) {
            traffic[n].updateTraffic(elapsed);
        }
        player.updatePlayer(elapsed);
        for (int n = 0; n < rivals.length; n++) {
            rivals[n].updateRival(elapsed);
        }
        leader.updateLeader(elapsed);
        marker.updateMarker(elapsed);
        int playerDown;
        // While the player is in state 9, collisions and rival and traffic updates are skipped.
        if ((playerDown = player.state == 9 ? 1 : 0) == 0) {
            for (int n = 0; n < obstacles.length; n++) {
                if (obstacles[n].active) {
                    obstacles[n].updateAgainst(player, elapsed);
                }
            }
        }
        if (playerDown == 0) {
            for (int n = 0; n < rivals.length; n++) {
                // Only rivals fewer than 3 segments ahead of the player, or any distance behind,
                // are simulated.
                if (rivals[n].active && rivals[n].segment - player.segment < 3) {
                    if (rivals[n].getEnergy() > 0) {
                        rivals[n].steer(elapsed);
                    }
                    if (rivals[n].getEnergy() > 0) {
                        rivals[n].updateAgainst(player, elapsed);
                    }
                    rivals[n].move(elapsed);
                }
            }
        }
        if (playerDown == 0) {
            for (int n = 0; n < traffic.length; n++) {
                if (traffic[n].active) {
                    traffic[n].updateAgainst(player, elapsed);
                    traffic[n].move(elapsed);
                }
            }
        }
        if (!paused) {
            helper.updateHelper(elapsed);
        }
        // Player input and movement wait until the countdown reaches the go threshold.
        if (!paused && countdown <= goThreshold) {
            player.steer(elapsed);
            player.move(elapsed);
        }
        int playerDownNow;
        if ((playerDownNow = player.state == 9 ? 1 : 0) == 0 && leader.active) {
            if (leader.getEnergy() > 0) {
                leader.steer(elapsed);
            }
            if (leader.getEnergy() > 0) {
                leader.updateAgainst(player, elapsed);
            }
            leader.move(elapsed);
        }
        if (countdown <= goThreshold) {
            int position = 0;
            int activeCount = 0;
            int finishedCount = 0;
            for (int r = 0; r < racerCount; r++) {
                // A positive column 4 counts a racer as active, and -2 in column 6 marks it
                // finished. Remaining active racers get consecutive positions in table order.
                // Inactive racers get -1.
                if (Racer.standings[r][4] > 0) {
                    activeCount++;
                    if (Racer.standings[r][6] == -2) {
                        finishedCount++;
                    } else {
                        Racer.standings[r][6] = position;
                        position++;
                    }
                } else {
                    Racer.standings[r][6] = -1;
                }
            }
            playerRank = -1;
            // Only the first two rivals are checked, so rivals needs at least two entries. The
            // player takes the best rank among them, and each counted rival moves one place down.
            for (int r = 0; r < 2; r++) {
                if (rivals[r].active && rivals[r].slot >= 0 && rivals[r].getEnergy() > 0 && rivals[r].getFinishOrder() < 0) {
                    int rank = Racer.standings[rivals[r].slot][6];
                    if (playerRank == -1 || playerRank > rank) {
                        playerRank = (byte) rank;
                    }
                    Racer.standings[rivals[r].slot][6]++;
                }
            }
            // With no counted rival, the player is first when no active racer has a position.
            // Otherwise the player ranks one behind the worst active rival, or after all
            // unfinished racers.
            if (playerRank == -1) {
                int r;
                for (r = 0; r < racerCount && (Racer.standings[r][6] < 0 || Racer.standings[r][4] <= 0); r++) {}
                if (r == racerCount) {
                    playerRank = 0;
                } else {
                    int highest = -1;
                    for (int n = 0; n < 2; n++) {
                        int rank;
                        if (rivals[n].active && rivals[n].slot >= 0 && rivals[n].getEnergy() > 0 && (rank = Racer.standings[rivals[n].slot][6]) > highest) {
                            highest = rank;
                        }
                    }
                    if (highest == -1) {
                        playerRank = (byte) (activeCount - finishedCount);
                    } else {
                        playerRank = (byte) (highest + 1);
                    }
                }
            }
            // The race ends once the leader is inactive and either no racer is active or the
            // player is first.
            if (!leader.active && (activeCount <= 0 || playerRank == 0)) {
                raceOver = true;
            }
        }
        updateWorld(elapsed);
        clipTop = 53;
        clipBottom = 290;
        // Half of viewAdjust lowers the horizon, while double of it moves the backdrop.
        horizonY = 180 + (viewAdjust >> 1);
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
        int hillDelta;
        // Pitch is interpolated linearly from the previous segment's hill value to the current one
        // across the segment.
        trackPitch = (hillDelta = segmentHills[cameraSegment] - segmentHills[previous]) * cameraOffset / 1000 + segmentHills[previous];
        int angle = trackPitch * pitchScale / 720;
        backdropY = 85 + (viewAdjust << 1) + (sinFixed(angle) * 128 >> 16);
        // scroll the sky by the curvature passed since the last update
        if (prevSegment == cameraSegment) {
            byte curve;
            int turn = (curve = segmentCurves[prevSegment]) * 16 * (cameraOffset - prevOffset) / 1000;
            skyScroll -= turn;
        } else {
            byte curve;
            int turn = (curve = segmentCurves[prevSegment]) * 16 * (1000 - prevOffset) / 1000;
            skyScroll -= turn;
            byte nextCurve;
            int nextTurn = (nextCurve = segmentCurves[cameraSegment]) * 16 * cameraOffset / 1000;
            skyScroll -= nextTurn;
        }
        while (skyScroll < 0) {
            skyScroll += 5760;
        }
        while (skyScroll > 5760) {
            skyScroll -= 5760;
        }
        // 5760 scroll units span one 240-pixel repeat of the sky. For example, 2880 gives skyX
        // 120.
        skyX = 240 * skyScroll / 5760;
        while (skyX < 0) {
            skyX += 240;
        }
        while (skyX > 240) {
            skyX -= 240;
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
                int bottom = 0 + sliceY[slice];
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
                    // Uses the same 16.16 scale, centre column and horizon as projectTrack.
                    int scale = (focalLength << 16) / depth;
                    gateLeft[slice] = 120 + (left * scale >> 16);
                    gateRight[slice] = 120 + (right * scale >> 16);
                    gateBottom[slice] = horizonY - (bottom * scale >> 16);
                    gateTop[slice] = horizonY - (top * scale >> 16);
                }
            }
        }
    }
}
