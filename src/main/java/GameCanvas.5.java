import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

	public static Graphics graphics;
	public static InputStream packStream;
	public static long startTime;
	public static long pauseTime;
	public static boolean finished;
	public static int gameState;
	public static int nextState;
	public static int menuIndex;
	public static int menuSize;
	public static boolean menuOpen;
	public static boolean isTurbo;
	public static int soundMode;
	public static int lapCount;
	public static int racePosition;
	public static int raceCount;
	public static int gaugeShown;
	public static int comboAccum;
	public static int fuel;
	public static int comboLevel;
	public static int lastLevelIndex;
	public static int messageTimer;
	public static int alertTimer;
	public static int alertCode;
	public static short trackId;
	public static byte[] skipBuffer;
	public static int packPosition;
	public static String packName;
	public static int entryCount;
	public static int[] entryOffsets;
	public static int dataStart;
	public static int[] entrySizes;
	public static SpriteSheet[] spriteSheets;
	public static int[][] tileMap;
	public static int[][][] frameData;
	public static SpriteDrawer bitmapDrawer;
	public static SpriteDrawer alertDrawer;
	public static int bgX;
	public static int bgY;
	public static int bonusCount;
	public static short[][] enemyStats;
	public static byte[][] enemyPaths;
	public static int COLOR_1;
	public static int COLOR_DARK_GRAY;
	public static int packedOffset;
	public static Unit player;
	public static Unit enemy;
	public static Unit boss;
	public static Unit[] enemies;
	public static byte multi_count;
	public static byte cellSize;
	public static byte cellPadding;
	public static Player audioPlayer;
	public static int currentTrack;
	public static long lastSoundTime;
	public static long[] trackTimes;
	public static long[] trackLengths;

	public static int angle = -1;
	public static byte difficulty;
	public static boolean paused;
	public static int tickCounter;
	public static int[] carFlags;

	public static int gaugeTarget;
	public static byte bestRank;
	public static byte bestRank2;
	public static int phaseTimer;

	public static int leftTimer, rightTimer;
	public static int frameCount, initPhase, countdown;

	public static boolean gameOver2;
	public static int finalStage;
	public static boolean initDone = false;

	public static final boolean isTrackPlaying(int id) {
		if (audioPlayer != null) {
			if (id == currentTrack) {
				return true;
			}
		}
		return false;
	}

	public static final boolean isMusicPlaying() {
		if (audioPlayer != null) {
			// Track 19 and -1 both count as no music.
			if (currentTrack != 19 && currentTrack != -1)
				return true;
		}
		return false;
	}
	public static int[] bonusThresholds2 = {10000, 20000, 50000};

	/**
	 * Bar width is 24 + (level - 1) * 19 plus accum * 19 / 100 when the level is above 0, or accum
	 * * 24 / 100 at level 0. For example, level 2 with accum 50 gives 24 + 19 + 9 = 52. The start
	 * width is captured only when no shrink is already running, so a second drop keeps the first
	 * start.
	 */
	public final static void updateComboTimer() {
		if (frameCount <= 0) {
			if (comboLevel > 0) {
				bonusCount = 24 + (comboLevel - 1) * 19;
				bonusCount += comboAccum * 19 / 100;
			} else {
				bonusCount = comboAccum * 24 / 100;
			}
			bgY = bonusCount;
		}
		frameCount = 4000;
		comboLevel--;
		if (comboLevel > 0) {
			bgX = 24 + (comboLevel - 1) * 19;
		} else {
			bgX = 0;
		}
	}

	public final static void resetBossBar() {
		initPhase = 1800;
		// A non-zero bgY means the bar is still mid-slide, so its current width is used.
		if (bgY != 0) {
			bossHealth = bgY;
			bossPhase = bgY + 38;
		} else {
			bossHealth = bgX;
			bossPhase = bgX + 38;
		}
	}

	public final static void paintHud() {
		if (gameOver2) {
			return;
		}
		// Each HUD field is redrawn on its own tick of a 0 to 5 cycle, and its "last drawn" copy
		// is only synced on that same tick below. A changed alert sets ms to -1, which skips every
		// per-tick redraw and sync for this frame.
		int ms = tickCounter % 6;
		if (alertCode != bonusTimer) {
			ms = -1;
		}
		int mode = carFlags[2];
		bitmapDrawer.sprite = spriteSheets[23];
		setClip(0, 290, 240, 30);

		int aliveCount = 0;
		for (int i = 0; i < multi_count; i++) {
			if (Unit.GE[i][4] > 0) {
				aliveCount++;
			}
		}

		if (frameCount > 0) {
			// bar shrinks towards its target while the timer runs
			int newX = bgX + (bonusCount - bgX) * frameCount / 4000;
			int deltaX = newX - bgY;
			if (deltaX < 0) {
				setClip(20 + newX, 306, deltaX * -1, 14);
				bitmapDrawer.setFrame(2);
				bitmapDrawer.drawAt(120, 320);
			}
			bgY = newX;
		} else if (bgY != 0) {
			if (comboLevel > 0) {
				bgX = 24 + (comboLevel - 1) * 19;
				bgX += comboAccum * 19 / 100;
			} else {
				bgX = comboAccum * 24 / 100;
			}

			bitmapDrawer.setFrame(2);
			bitmapDrawer.drawAt(120, 320);

			graphics.setColor(COLOR_DARK_GRAY);
			fillRect(0, 305, 19, 14);
			bitmapDrawer.setFrame(5 + comboLevel);
			bitmapDrawer.drawAt(120, 320);
			lastLevelIndex = comboLevel;
			if (lastLevelIndex < comboLevel) {
				alertDrawer.setFrame(3);
			}
			if (bgX > 0) {
				setClip(20, 306, bgX, 14);
				bitmapDrawer.setFrame(4);
				bitmapDrawer.drawAt(120, 320);
			}
			bgY = 0;
		}
		setClip(0, 290, 240, 30);
		if (!alertDrawer.ready) {
			alertDrawer.drawAt(120, 320);
		}
		if (finished) {

			if (isTurbo) {
				bitmapDrawer.setFrame(1);
			} else {
				bitmapDrawer.setFrame(0);
			}
			bitmapDrawer.drawAt(120, 320);

			bitmapDrawer.setFrame(38);
			bitmapDrawer.drawAt(120, 320);

			bitmapDrawer.setFrame(2);
			bitmapDrawer.drawAt(120, 320);
			if (bgY != 0) {
				graphics.setColor(COLOR_DARK_GRAY);
				fillRect(0, 305, 19, 14);
				bitmapDrawer.setFrame(5 + lastLevelIndex);
				bitmapDrawer.drawAt(120, 320);
				lastLevelIndex = comboLevel;
				setClip(20, 306, bgY, 14);
				bitmapDrawer.setFrame(4);
				bitmapDrawer.drawAt(120, 320);
			} else {
				graphics.setColor(COLOR_DARK_GRAY);
				fillRect(0, 305, 19, 14);
				bitmapDrawer.setFrame(5 + comboLevel);
				bitmapDrawer.drawAt(120, 320);
				lastLevelIndex = comboLevel;
				if (comboLevel > 0) {
					bgX = 24 + (comboLevel - 1) * 19;
					bgX += comboAccum * 19 / 100;
				} else {
					bgX = comboAccum * 24 / 100;
				}
				if (bgX != 0) {
					setClip(20, 306, bgX, 14);
					bitmapDrawer.setFrame(4);
					bitmapDrawer.drawAt(120, 320);
				}
			}

			if (mode == 1) {
				setClip(0, 0, 240, 53);
				graphics.setColor(COLOR_1);
				fillRect(174, 0, 64, enemyStats[0][1]);
				final String m = new String(enemyPaths[50]) + " " + new Integer(bonusThresholds2[carFlags[3]]).toString() + "$";
				drawText(m, 0, 238, enemyStats[0][1], 40);
			} else {
				setClip(0, 0, 240, 53);
				graphics.setColor(COLOR_1);
				fillRect(165, -4, 75, 20);
				drawScore(fuel, 0, 240, -4, 24, 2);
			}

			setClip(0, 0, 240, 53);
			bitmapDrawer.setFrame(29 + cellSize);
			bitmapDrawer.drawAt(120, 0);

			setClip(0, 0, 240, 53);
			bitmapDrawer.setFrame(28);
			bitmapDrawer.drawAt(120, 0);

			setClip(0, 0, 240, 53);
			bitmapDrawer.setFrame(18 + aliveCount);
			bitmapDrawer.drawAt(120, 0);

			if ((mode != 1) && (mode != 3)) {
				bitmapDrawer.setFrame(15);
				bitmapDrawer.drawAt(120, 0);

				// Maps a gauge of 0 to 500 onto 90 px starting at x 142. For example, 250 gives 45
				// px.
				int xx = gaugeTarget * 90 / 500;
				if (xx > 0) {
					setClip(142, 0, xx, 53);
					bitmapDrawer.setFrame(16);
					bitmapDrawer.drawAt(120, 0);
				}
			}
			if (mode == 2) {
				setClip(0, 0, 240, 53);
				drawText(new StringBuffer().append(bestRank).append(" PTS").toString(), 0, 136, 33, 40);
			}

		} else {
			if ((lastLevelIndex != comboLevel)
					&& ((frameCount < 0) || (comboLevel < lastLevelIndex))) {
				graphics.setColor(COLOR_DARK_GRAY);
				fillRect(0, 305, 19, 14);
				bitmapDrawer.setFrame(5 + comboLevel);
				bitmapDrawer.drawAt(120, 320);
				if (lastLevelIndex < comboLevel) {
					alertDrawer.setFrame(3);
				}
				lastLevelIndex = comboLevel;
			}
			if (frameCount <= 0) {
				int newX;
				if (comboLevel > 0) {
					newX = 24 + (comboLevel - 1) * 19;
					newX += comboAccum * 19 / 100;
				} else {
					newX = comboAccum * 24 / 100;
				}
				int deltaX = newX - bgX;
				if (deltaX > 0) {
					setClip(20 + bgX, 306, deltaX, 14);
					bitmapDrawer.setFrame(4);
					bitmapDrawer.drawAt(120, 320);
				} else if (deltaX < 0) {
					setClip(20 + newX, 306, deltaX * -1, 14);
					bitmapDrawer.setFrame(2);
					bitmapDrawer.drawAt(120, 320);
				}
				bgX = newX;
			}

			setClip(0, 0, 240, 237);
			if ((mode != 1) && (fuel != countdown) && (ms == 3)) {
				graphics.setColor(COLOR_1);
				fillRect(165, -4, 75, 20);
				drawScore(fuel, 0, 240, -4, 24, 2);
			}

			if ((cellPadding != cellSize) && (ms == 4)) {
				graphics.setColor(COLOR_1);
				fillRect(0, 0, 44, 31);
				bitmapDrawer.setFrame(29 + cellSize);
				bitmapDrawer.drawAt(120, 0);
			}

			if ((aliveCount != lastCount) && (ms == 5)) {
				graphics.setColor(COLOR_1);
				fillRect(59, 3, 17, 17);
				bitmapDrawer.setFrame(18 + aliveCount);
				bitmapDrawer.drawAt(120, 0);
			}

			if ((mode != 1) && (mode != 3) && (gaugeShown != gaugeTarget) && (ms == 0)) {
				int x = (gaugeShown * 90 / 500) + 142;
				int xto = (gaugeTarget * 90 / 500) + 142;

				if (gaugeShown < gaugeTarget && xto - x > 0) {
					setClip(x, 0, xto - x, 53);
					bitmapDrawer.setFrame(16);
					bitmapDrawer.drawAt(120, 0);

				}
				if (gaugeShown != gaugeTarget && x - xto > 0) {
					setClip(xto, 0, x - xto, 53);

					graphics.setColor(COLOR_1);
					fillRect(142, 16, 20, 15);
					fillRect(162, 19, 72, 12);

					bitmapDrawer.setFrame(15);
					bitmapDrawer.drawAt(120, 0);
				}
			}
		}

		// The message strip is cleared after an alert change, after a multi-line message (which
		// drew over the whole screen), or on a full repaint.
		if (alertCode != bonusTimer || initDone || finished) {
			setClip(0, 0, 240, 53);
			graphics.setColor(COLOR_1);
			if (mode == 2) {
				fillRect(0, 34, 240, 21);
			} else {
				fillRect(0, 34, 240, 21);
			}

			if (alertTimer > 0) {
				// Codes below 19 draw no text. An expired timer parks the code at 18.
				if (alertCode >= 19 && initPhase <= 0) {
					String msg = new String(enemyPaths[alertCode]);
					if (mode == 1) {
						if (alertCode == 44) {
							// Computed once per showing and kept while non-negative. Any other
							// alert resets it to -1. * 1000 / 100 multiplies by 10, and the
							// non-turbo value is a further * 109 / 100.
							if (angle < 0) {
								angle = packedOffset - player.level + elapsedSeconds;
								angle = angle * 1000 / 100;
								if (!isTurbo) {
									angle = angle * 109 / 100;
								}
							}
							String WR = msg + " " + angle;
							if (isTurbo) {
								WR += " M";
							} else {
								WR += " Y";
							}
							msg = WR;
						} else {
							angle = -1;
						}
					}
					// multi-line messages need the whole screen
					initDone = msg.indexOf((char) 0x0a) > 0;
					if (initDone) {
						setClip(0, 0, 240, 320);
					}
					drawText(msg, 0, 120, 32, 17);
				}
			} else {
				alertCode = 18;
			}
		}
		if (mode == 2 && bestRank != bestRank2) {
			setClip(0, 0, 240, 53);
			graphics.setColor(COLOR_1);
			fillRect(81, 18, 55, 14);
			drawText(new StringBuffer().append(bestRank).append(" PTS").toString(), 0, 136, 33, 40);
		}

		// Remembers this frame's alert so the next frame can detect a change.
		bonusTimer = alertCode;

		if (ms == 0) {
			gaugeShown = gaugeTarget;
		}
		if (ms == 3) {
			countdown = fuel;
		}
		if (ms == 4) {
			cellPadding = cellSize;
		}
		if (ms == 5) {
			lastCount = aliveCount;
		}
		if (ms == 5) {
			bestRank2 = bestRank;
		}
	}

	public static int counter;
	public static int bossHealth;
	public static int bossPhase;

	public final static void awardPointsFor(final Unit player) {

		// Type 3 scores 1. Type 1 scores 2 when GE[slot][6] is 0 to 2, otherwise 1. The byte wraps
		// past 127.
		if (player.type == 3) {
			bestRank = (byte) (bestRank + 1);
		} else if (player.type == 1) {
			int sub = Unit.GE[player.slot][6] + 1;
			if (sub >= 1 && sub <= 3) {
				bestRank = (byte) (bestRank + 2);
			} else {
				bestRank = (byte) (bestRank + 1);
			}
		}
	}
	public static int lastGauge;

	public final static void playCollisionSound(final Unit sprite, final Unit target) {
		final int level = carFlags[2];
		// Only type 0 colliders pick a sound by target. Mode 3 chooses by slot, and mode 2 awards
		// points when the target's health is 0 or less.
		if (sprite.type == 0) {
			if (target.health() > 0) {
				if (target.type == 2) {
					if (level == 3) {
						triggerEvent(25);
					} else {
						triggerEvent(10);
					}
				} else if (target.type == 1) {
					if (level == 3) {
						if (target.slot == 0) {
							triggerEvent(27);
						} else {
							triggerEvent(22);

						}
					} else if (target.flag == 1) {
						if (distanceTravelled < 0x320) {
							triggerEvent(12);
						} else {
							triggerEvent(11);
						}

					} else if (target.range < 1400) {
						triggerEvent(13);
					} else {
						triggerEvent(14);
					}
				} else if (target.type == 3) {

					if (target.range < 1400) {
						triggerEvent(15);
					} else {
						triggerEvent(16);
					}
				} else {
					triggerEvent(9);
				}
			} else if (level == 3) {
				if (target.slot == 0) {
					triggerEvent(24);
				} else {
					triggerEvent(23);
				}
			} else {
				if (level == 2) {
					awardPointsFor(target);
				}
				if (target.type == 3) {
					triggerEvent(20);
				} else if (target.type == 1) {
					triggerEvent(18);
				}
			}

		} else {
			if ((target.type == 0) && (level == 2)) {
				triggerEvent(17);
			}
		}
	}
	public static int elapsedSeconds;

	public final static void updateGameLogic(final int dt) {

		if (carFlags[2] == 1) {
			if (phaseTimer == 45) {
				int sub = carFlags[3];
				if ((sub == 0 || sub == 2) && !enemy.active) {
					// dt is added every call, and a spawn happens once 5000 has built up. The
					// timer restarts from 0 afterwards.
					if ((leftTimer += dt) >= 5000) {
						Unit.spawnLeft();
						leftTimer = 0;
					}

				}
				if ((sub == 1 || sub == 2) && !boss.active) {
					if ((rightTimer += dt) >= 5000) {
						Unit.spawnRight();
						rightTimer = 0;
					}
				}
			}
			if (difficulty == 2) {

				if (player.level == 3 && !enemies[0].active && elapsedSeconds < packedOffset) {
					Unit.GE[0][0] = 243;
					Unit.GE[0][1] = 0;
					Unit.GE[0][2] = 300000;
					Unit.GE[0][3] = 150;
					Unit.GE[0][5] = 130;
					Unit.GE[0][4] = 130;
					enemies[0].stats[4] = enemies[0].stats[4] * 150 / 100;
					enemies[0].slot = 0;
					enemies[0].active = true;
					enemies[0].spawn(player.level, player.position, elapsedSeconds * 1000);

					enemies[0].state = 3;
					enemies[0].target = player.target;
					enemies[0].launch();
				}
			}

			if (difficulty >= 2) {
				if (!enemies[0].active) {
					autoMode = true;
				}
			}

			// Fires on level 1 and every 50th level, never on level 0.
			if ((player.level % 50 == 0 || player.level == 1) && player.level != 0 && difficulty < 2) {
				if (player.target != 0) {
					// Does not replace an alert that is showing codes 38, 39 or 44.
					if (alertCode != 0x26 && alertCode != 0x27 && alertCode != 0x2c) {
						triggerEvent(26);
					}
				}
			}

		} else if (carFlags[2] == 0 || carFlags[2] == 2) {

			// Clamping down first means a gauge that falls and rises again crosses the thresholds
			// anew and spawns again.
			if (lastGauge > gaugeTarget)
			{
				lastGauge = gaugeTarget;
			}


			// Thresholds are 190, 345, 420 and 500. The two lower bands spawn only when the gauge
			// first rises past their start.
			if ((gaugeTarget >= 0xbe) && (gaugeTarget < 0x159)) {
				if (lastGauge < 0xbe) {
					Unit.spawnLeft();
				}

			} else if ((gaugeTarget >= 0x159) && (gaugeTarget < 0x1a4)) {
				if (lastGauge < 0x159) {
					Unit.spawnRight();
				}
			} else if ((gaugeTarget >= 0x1a4) && (gaugeTarget < 0x1f4)) {

				if (lastGauge > 0x1a4 && rightTimer < 5000) {
					rightTimer += dt;
				} else if (player.level <= packedOffset - 20 || difficulty < finalStage) {
					Unit.spawnCenter();
					rightTimer = 0;
				}
			} else if (gaugeTarget >= 0x1f4) {
				if (enemy.active) {
					leftTimer = 0;
				} else if (leftTimer >= 10000) {
					Unit.spawnLeft();

					leftTimer = 0;
				} else {
					leftTimer += dt;
				}
				Unit.spawnRight();
			}

			lastGauge = gaugeTarget;
		}
	}

	public static final void closePack() {
		if (packName != null) {
			try {
				if (packStream != null) {
					packStream.close();
					packStream = null;
				}
			} catch (Exception ex) {}
			// -1 marks that no pack is open, and openPack relies on this.
			packPosition = -1;
			packName = null;
			System.gc();
		}
	}

	public static final boolean openPack(String name) {
		// Compares references, so only the same String object with a pack still open skips
		// reopening.
		if (name == packName && packPosition != -1) {
			return true;
		}
		closePack();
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

	public static final void seekEntry(int index) {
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

	public static final int readRange(byte[] buffer, int offset, int length) {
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
	 * Masked, so end of stream reads as 255. readRaw instead returns -1 there.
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

	public static final int readRaw() {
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
			InputStream resourceAsStream = "a".getClass().getResourceAsStream("/all_sounds.mid");
			try {
				if (audioPlayer != null) {
					audioPlayer.close();
					audioPlayer = null;
				}
				audioPlayer = Manager.createPlayer(resourceAsStream, "audio/midi");
				audioPlayer.realize();
				audioPlayer.prefetch();
			} catch (Exception ex) {}
			resourceAsStream.close();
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
		// Tracks above 19 are ignored. Track 19 is what stopSound plays and always gets through.
		// Other tracks play only when soundMode is not 0.
		if (track <= 19 && (track >= 19 || soundMode != 0)) {
			// Restarting the track already selected is skipped, except for track 19.
			if (track != 19 && track == currentTrack) {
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
				// MMAPI media time is in microseconds. currentTrack is updated only if the seek
				// succeeds.
				audioPlayer.setMediaTime(trackTimes[track]);
				currentTrack = track;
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

	public static final void stopSound() {
		playSound(19, 0);
	}

	public static final byte[] digitBuffer;

	public final static void drawScore(int score, int top, int w, int y, int h, int addition) {
		// Digits are right-aligned in the slots before the suffix, and higher digits that don't
		// fit are dropped. For example, a length of 8 with addition 2 and score 345 gives "   345
		// $". Zero or negative prints a single '0'.
		for (int i = 0; i < digitBuffer.length - addition; i++) {
			if (score > 0) {
				digitBuffer[digitBuffer.length - (i + 1 + addition)] = (byte) ((score % 10) + '0');
			} else if (i == 0) {
				digitBuffer[digitBuffer.length - (i + 1 + addition)] = (byte) '0';
			} else {
				digitBuffer[digitBuffer.length - (i + 1 + addition)] = (byte) ' ';
			}

			score /= 10;
		}

		// addition 2 writes " $". addition 4 writes a speed unit chosen by isTurbo.
		if (addition == 2) {
			digitBuffer[digitBuffer.length - addition] = (byte) ' ';
			digitBuffer[digitBuffer.length - addition + 1] = (byte) '$';
		} else if (addition == 4) {
			int s = digitBuffer.length - addition;
			if (isTurbo) {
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
		drawChars(digitBuffer, top, w, y, h);
	}

	public final static void drawNumber(int score, int x, int y, int h, int addition) {
		// Suffix count 0, so the whole buffer holds digits.
		drawScore(score, x, y, h, addition, 0);
	}

	public static int lastCount;
	public static boolean autoMode;

	public static int distanceTravelled;

	public static boolean gameOver;
	public static int bonusTimer;

}
