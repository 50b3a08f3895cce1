/*
 * Draws race cars in a pseudo-3D road view and loads each stage in small steps. drawUnit calls
 * projectPoint, which leaves its results in projX, projY, projGround and projScale; drawUnit reads
 * them straight away, so no other projection may run in between. Car data sits in carStates, 27
 * ints per car, and car 0's fields are also read while other cars are drawn. advanceLoad is a step
 * machine: step 0 reads the header and track resources, later steps acquire slots, convert the
 * track length, load tables and reset the round, and releaseArrays drops those arrays and releases
 * the slots.
 */
package MACH;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public boolean started = false;
    /**
     * Static, so every instance shares one horizon row; projectPoint measures all screen heights
     * from it.
     */
    public static int horizonY = 127;
    public Command primaryCommand = null;
    public Command secondaryCommand = null;
    public StringBuffer textBuffer = null;
    public Graphics graphics;
    public Image bufferImage;
    public Graphics bufferGraphics;
    public byte mode;
    public StringBuffer[] textLines;
    public int counter = 0;
    public RandomSource trackRandom;
    public RandomSource random;
    public int cameraX;
    public int cameraDepth;
    public int scrollPos;
    public int achieved;
    public int menuIndex = 0;
    public int[] settings;
    public int stateFlags;
    // 27 ints per car
    public int[] carStates;
    public int[] unitOffsets;
    public int[] unitValues;
    public int[] maxHealth;
    public int[] unitExtras;
    public int[] carTable;
    public int pathLength;
    public int halfPathLength;
    /**
     * startStage puts this back to 54.
     */
    public int cameraHeight = 54;
    public byte[] workBytes;
    public int curveStart;
    public int curveRate;
    public int curveBase;
    /**
     * projX through projScale are outputs of projectPoint, overwritten by each call.
     */
    public int projX;
    public int projY;
    public int projGround;
    public int projScale;
    public int[] slotValues;
    public int trackLength;
    /**
     * Four ints per track row; at 240 ints a track holds at most 60 rows.
     */
    public int[] segmentData;
    public int[] segmentLengths;
    public int targetCar;
    public int segmentCount;
    public int stageStep;
    public int stageLevel;
    public int stageProgress;
    /**
     * Seven params per segment, for at most seven segments.
     */
    public int[] segmentParams;
    /**
     * advanceLoad only ever increments this.
     */
    public int loadStep;
    public int[] headerTable;
    public int[] headerData;
    /**
     * The low bits pick which effect sprites drawUnit shows on a frame; advanceLoad starts it at
     * -16.
     */
    public int animFrame;
    public int lastInput;
    /**
     * Background index kept in the upper 16 bits; releaseArrays releases slot 3 plus that index.
     */
    public int bgOffset;
    public int[] carOffsets;
    public int[] carSpeeds;
    public int[] carPositions;
    public int[] activeIndices;
    public int[] carIndices;
    public int ambient;
    public int ambientNext;
    public boolean eventPending;
    public boolean eventShown;

    /**
     * Projects the car first and draws nothing if it lies beyond the draw distance. The projection
     * scale picks a size level, while tilt and steering pick frames. Layered effect sprites
     * follow, and cars other than 0 also get a health bar.
     */
    public void drawUnit(int index) {
        int base = index * 27;
        int hill = 0;
        // Car 0 only: its carTable row (carStates[0] >> 1) gives two thresholds, and once
        // carStates[9] passes them z grows by 256 or 512, one or two depth units further in
        // projectPoint.
        if (index == 0) {
            int hillTop = carTable[(carStates[base + 0] >> 1) * 12 + 10 + 1];
            int hillStart = carTable[(carStates[base + 0] >> 1) * 12 + 4 + 1];
            if (carStates[9] > hillTop - 384) {
                hill = 512;
            } else if (carStates[9] > hillStart + 96) {
                hill = 256;
            }
        }
        // Adding 131072 before the modulo keeps z in 0..131071, the same 512-unit wrap
        // projectPoint uses.
        if (projectPoint(carStates[base + 2], carStates[base + 3], (carStates[base + 4] + hill + 131072) % 131072, false)) {
            int x1 = projX;
            int y1 = projY;
            int groundY = projGround;

            // Smaller scale means a higher level: projScale 65536 gives (55188-65536)/9165 = -1,
            // clamped to 0, while 16384 gives 38804/9165 = 4.
            int level = (55188 - projScale) / 9165;
            if (level < 0)
                level = 0;
            else if (level >= 5)
                level = 4;

            // This can push level to 5, the only way past 4, which the level < 5 test below relies
            // on.
            if (index == 0 && hill > 0) {
                level += 1;
            }

            // Level 3, for example, gives 2*7 + 65536 = 65550.
            int frameOffset = level > 0 ? (level - 1) * 7 + 65536 : 0;

            int bodyFrame = 3;
            int partFrame = 13;
            int extraFrame = 27;

            // Tilt is clamped to -3..3 and scaled by projScale: tilt 3 gives bank 3 at scale 65536
            // but 0 at 16384.
            int tilt = carStates[base + 13] >> 6;
            if (tilt > 3) {
                tilt = 3;
            } else if (tilt < -3) {
                tilt = -3;
            }
            int bank = (tilt * projScale) >> 16;

            // Ground sprite with 0 or 1 pixel of jitter, skipped when its width is 1 or less.
            if (spriteWidth(327680 + level) > 1) {
                drawSprite(x1 + (random.next() & 1), groundY + (random.next() & 1) - bank, 327680 + level, graphics, bufferGraphics);
            }
            // Only levels 0 to 2 turn: steer in -3..3 moves bodyFrame over 0..6 and the paired
            // partFrame and extraFrame by twice that, over 7..19 and 21..33.
            if (level <= 2) {
                int steer = (carStates[base + 6]) >> 9;
                if (steer < -3) {
                    steer = -3;
                } else if (steer > 3) {
                    steer = 3;
                }
                bodyFrame -= steer;
                partFrame -= steer << 1;
                extraFrame -= steer << 1;
            }
            // Either 0 or -projScale scaled down by 65536 with rounding down, so -1 for any scale
            // from 1 to 65536.
            int dip = ((-(random.next() & 1) * projScale) >> 16);

            if (index == 0) {
                // Needs level 0, a positive carStates[26] and flags 64 and 512 clear.
                if (frameOffset == 0 && carStates[26] > 0 && (carStates[18] & 64) == 0 && (carStates[18] & 512) == 0) {
                    // Each offset goes from the frame's anchor to its centre, so the overlay lands
                    // mid-frame.
                    int offset_x2 = (spriteWidth(extraFrame) >> 1) - getFrameX(extraFrame);
                    int offset_x3 = (spriteWidth(extraFrame + 1) >> 1) - getFrameX(extraFrame + 1);
                    int offset_y2 = (spriteHeight(extraFrame) >> 1) - getFrameY(extraFrame);
                    int offset_y3 = (spriteHeight(extraFrame + 1) >> 1) - getFrameY(extraFrame + 1);

                    // The frame pair is drawn on even frames only, and its overlays only on every
                    // fourth frame.
                    if ((animFrame & 1) == 0) {
                        drawSprite(x1, y1 + dip + -bank, extraFrame, graphics, bufferGraphics);
                        drawSprite(x1, y1 + dip + -bank, extraFrame + 1, graphics, bufferGraphics);

                        if ((animFrame & 2) == 0) {
                            drawSprite((x1 + offset_x2), y1 + dip + -bank + offset_y2, 131120, graphics, bufferGraphics);
                            drawSprite((x1 + offset_x3), y1 + dip + -bank + offset_y3, 131120, graphics, bufferGraphics);
                        }
                    }
                }
                // With flag 512 the body and everything after it shake by the random offsets.
                if ((carStates[18] & 512) != 0) {
                    x1 += (random.next() % 4);
                    y1 += (random.next() % 4);
                }
            }
            drawSprite(x1, y1 + dip + -bank, bodyFrame + frameOffset, graphics, bufferGraphics);

            // Same anchor-to-centre offsets, here for the part pair.
            int offset_x2 = (spriteWidth(partFrame) >> 1) - getFrameX(partFrame);
            int offset_x3 = (spriteWidth(partFrame + 1) >> 1) - getFrameX(partFrame + 1);
            int offset_y2 = (spriteHeight(partFrame) >> 1) - getFrameY(partFrame);
            int offset_y3 = (spriteHeight(partFrame + 1) >> 1) - getFrameY(partFrame + 1);

            if ((carStates[base + 18] & 4096) != 0) {
            }

            if (index == 0) {
                // Drawn when flag 16384 is set or when the hill offset is in effect; at level 5
                // only the overlays appear.
                if ((carStates[18] & 16384) != 0 || hill > 0) {
                    if (level < 5) {
                        drawSprite(x1, y1 + dip + -bank, partFrame, graphics, bufferGraphics);
                        drawSprite(x1, y1 + dip + -bank, partFrame + 1, graphics, bufferGraphics);
                    }
                    if ((animFrame & 1) == 0 && index == 0) {
                        drawSprite(x1 + offset_x2, y1 + dip + -bank + offset_y2, 131072 + level, graphics, bufferGraphics);
                        drawSprite(x1 + offset_x3, y1 + dip + -bank + offset_y3, 131072 + level, graphics, bufferGraphics);
                    }
                }

                // Skipped while animFrame is not positive, as with the -16 set by advanceLoad; the
                // two sprites sit at the body's left and right edges at its bottom and cycle with
                // animFrame % 3.
                if (animFrame > 0 && carStates[3] == 0) {
                    int jitterY = trackRandom.next() % 3;
                    int jitterX = trackRandom.next() % 3;
                    int halfWidth = spriteWidth(bodyFrame) >> 1;
                    int bodyTop = spriteHeight(bodyFrame) - getFrameY(bodyFrame);
                    drawSprite(x1 - halfWidth + jitterX, y1 + dip + -bank + jitterY + bodyTop, 393251 + animFrame % 3, graphics, bufferGraphics);
                    drawSprite(x1 + halfWidth + jitterX, y1 + dip + -bank + jitterY + bodyTop, 393248 + animFrame % 3, graphics, bufferGraphics);
                }

                if ((carStates[18] & 4096) == 0 && (carStates[18] & 131072) == 0) {
                    int ahead = 0;
                    // Checks cars 1 to 7, so carStates must hold at least 216 ints; ahead is set
                    // when any of them has a larger offset-21 value than car 0 and a positive
                    // offset-24 value.
                    for (int i = 1; i < 8; i++) {
                        if (carStates[(i * 27 + 21)] > carStates[21] && carStates[(i * 27 + 24)] > 0) {
                            ahead = 1;
                        }
                    }
                    // targetCar counts from the block after car 0, hence the +1.
                    if (carStates[((targetCar + 1) * 27 + 19)] > 4 && ahead == 1) {
                        int spread = 6;
                        if (carStates[14] == 0) {
                            spread = 2;
                        }
                        if (carStates[((targetCar + 1) * 27 + 12)] >= 10) {
                            drawSprite((x1 + (animFrame >> 1) % spread), (y1 + dip + -bank + random.next() % spread), 262159, graphics, bufferGraphics);
                        }
                    }
                }
                // Effect sprites use two fewer levels, floored at 0, so 5 maps to 3.
                level -= 2;
                if (level < 0) {
                    level = 0;
                }

                // Three burst sprites, then drawing of car 0 ends.
                if ((carStates[18] & 512) != 0) {
                    for (int i = 0; i < 3; i++) {
                        drawSprite(x1 + random.next() % 5, y1 + dip + -bank + random.next() % 5, 131120 + level + i % 3, graphics, bufferGraphics);
                    }
                    return;
                }
            } else {
                // These tests read car 0's fields, comparing its offset-5 value with this car's.
                if ((carStates[19] > 4 || carStates[19] == 2) && carStates[5] < carStates[base + 5]) {
                    int variant = 0;
                    if (carStates[19] == 2 && carStates[25] == 5 || (carStates[19] > 4) && (carStates[18] & 2048) != 0) {
                        variant = 2;
                    }
                    if ((carStates[18] & 2048) != 0) {
                        drawSprite(x1 + random.next() % 6, y1 + dip + -bank + random.next() % 2, 262157 + variant, graphics, bufferGraphics);
                    }
                }
                level -= 2;
                if (level < 0) {
                    level = 0;
                }
                // Flag 512 bursts show on even frames only; the flag-64 sprites are placed without
                // dip or bank.
                if ((carStates[base + 18] & 512) != 0 && (animFrame & 1) == 0) {
                    for (int i = 0; i < 3; i++) {
                        drawSprite(x1 + random.next() % 5, y1 + dip + -bank + random.next() % 5, 131120 + level + i % 3, graphics, bufferGraphics);
                    }
                } else if ((carStates[base + 18] & 64) != 0) {
                    for (int i = 0; i < 3; i++) {
                        drawSprite(x1 + random.next() % 5, y1 + random.next() % 5, 131104 + level + i % 3, graphics, bufferGraphics);
                    }
                }

                // health bar above the car
                graphics.setColor(0xff00);
                // The green strip is the full 10-pixel bar, placed 6 pixels above the sprite's
                // height.
                graphics.fillRect(x1 - 5, y1 - (spriteHeight(bodyFrame + frameOffset) + 6), 10, 4);
                // The red part grows as the value falls: 30 of 40 gives 10 - 300/40 = 3 pixels, 0
                // gives all 10; a zero maxHealth entry throws ArithmeticException.
                int healthWidth = 10 - carStates[base + 24] * 10 / maxHealth[carStates[base + 0]];
                graphics.setColor(0xff0000);
                graphics.fillRect(x1 - 5, y1 - (spriteHeight(bodyFrame + frameOffset) + 6), healthWidth, 4);
            }
        }
    }

    // Projects a world point to the screen; false when it lies beyond the draw distance.
    public boolean projectPoint(int x, int y, int z, boolean blend) {
        // The halving uses an arithmetic shift, so negative coordinates round down.
        int sx = x * 128 >> 8;
        int sy = y * 128 >> 8;
        // A depth of -16 or less wraps by 512, so only -15 and up survive, which keeps every depth
        // + 16 divisor at 1 or more.
        int depth = (z >> 8) - (cameraDepth >> 8);
        if (depth <= -16) {
            depth += 512;
        }
        if (depth >= 96) {
            return false;
        }
        // Depth 0 gives 1 + 127 = 128, and depth 48 gives 128 - 2592/64 = 88.
        projGround = 1 + horizonY - depth * cameraHeight / (depth + 16);
        // The height sy >> 8 both lowers the effective camera height and is subtracted once more,
        // so at depth 0 the point is that many rows above 127.
        projY = horizonY - depth * (cameraHeight - (sy >> 8)) / (depth + 16) - (sy >> 8);
        int curve;
        // Curvature applies only past curveStart and grows linearly with the depth beyond it.
        if (depth < curveStart) {
            curve = 0;
        } else {
            curve = curveBase + curveRate * (depth - curveStart);
        }
        projX = 64 + ((curve >> 10) - (cameraX >> 8) + (sx * 16 >> 8) / (depth + 16));
        // Blend sets projX halfway to the unscaled position: perspective 70 and flat 80 give 70 +
        // 5 = 75.
        if (blend) {
            projX = 64 + (curve >> 10) - (cameraX >> 8) + (sx >> 8);
            int flatX = projX;
            projX = 64 + ((curve >> 10) - (cameraX >> 8) + (sx * 16 >> 8) / (depth + 16));
            projX += flatX - projX >> 1;
        }
        // Fixed point where 65536 means depth 0; depth 48 gives 16384.
        projScale = 1048576 / (depth + 16);
        return true;
    }

    /**
     * Draws a 4-pixel-thick outline by repeating each edge with offsets 0 to 3, and returns the
     * row just below the shape plus 4; an unknown shape draws nothing and returns 0.
     */
    public int drawOutline(int x1, int y1, int r, int shape) {
        int result = 0;
        if (shape == 3) {
            // Shape 3: upward triangle with its base on y1 and its apex r above.
            for (int i = 0; i < 4; i++) {
                graphics.drawLine(x1 - (r >> 1) - i, y1 + i, x1 + (r >> 1) + i, y1 + i);
                graphics.drawLine(x1, y1 - r - i, x1 - (r >> 1) - i, y1 + i);
                graphics.drawLine(x1, y1 - r - i, x1 + (r >> 1) + i, y1 + i);
            }
            return y1 + 4;
        }

        // Shape 1: diamond, half-width r/2 and half-height r.
        if (shape == 1) {
            for (int i = 0; i < 4; i++) {
                graphics.drawLine(x1 - (r >> 1) - i, y1, x1, y1 - r - i);
                graphics.drawLine(x1 + (r >> 1) + i, y1, x1, y1 - r - i);
                graphics.drawLine(x1 - (r >> 1) - i, y1, x1, y1 + r + i);
                graphics.drawLine(x1 + (r >> 1) + i, y1, x1, y1 + r + i);
            }
            return y1 + r + 4;
        }

        // Shape 0: octagon whose corners are cut at r/2.
        if (shape == 0) {
            for (int i = 0; i < 4; i++) {
                graphics.drawLine(x1 - (r >> 1), y1 - r - i, x1 + (r >> 1), y1 - r - i);
                graphics.drawLine(x1 + (r >> 1), y1 - r - i, x1 + r + i, y1 - (r >> 1));
                graphics.drawLine(x1 + r + i, y1 - (r >> 1), x1 + r + i, y1 + (r >> 1));
                graphics.drawLine(x1 + r + i, y1 + (r >> 1), x1 + (r >> 1), y1 + r + i);
                graphics.drawLine(x1 + (r >> 1), y1 + r + i, x1 - (r >> 1), y1 + r + i);
                graphics.drawLine(x1 - (r >> 1), y1 + r + i, x1 - r - i, y1 + (r >> 1));
                graphics.drawLine(x1 - r - i, y1 + (r >> 1), x1 - r - i, y1 - (r >> 1));
                graphics.drawLine(x1 - r - i, y1 - (r >> 1), x1 - (r >> 1), y1 - r - i);
            }
            return y1 + r + 4;
        }

        // Shape 2: square of side about r, centred on the point.
        if (shape == 2) {
            for (int i = 0; i < 4; i++) {
                graphics.drawLine(x1 - (r >> 1) - i, y1 - (r >> 1) - i, x1 + (r >> 1) + i, y1 - (r >> 1) - i);
                graphics.drawLine(x1 + (r >> 1) + i, y1 - (r >> 1) - i, x1 + (r >> 1) + i, y1 + (r >> 1) + i);
                graphics.drawLine(x1 + (r >> 1) + i, y1 + (r >> 1) + i, x1 - (r >> 1) - i, y1 + (r >> 1) + i);
                graphics.drawLine(x1 - (r >> 1) - i, y1 + (r >> 1) + i, x1 - (r >> 1) - i, y1 - (r >> 1) - i);
            }
            return y1 + (r >> 1) + 4;
        }
        return result;
    }

    /**
     * Runs only the current load step, so the other steps still need more advanceLoad calls.
     */
    public void startStage(int f, int level, int laps) {
        advanceLoad(f, level, laps);
        cameraHeight = 54;
    }

    /**
     * Runs one step per call and returns the new step number; calls run steps 0 to 8 in order,
     * after which each call returns 100 and does nothing.
     */
    public int advanceLoad(int f, int level, int laps) {
        if (loadStep == 0) {
            headerData = new int[35];
            headerTable = new int[24];
            InputStream stream = openResource("D15");
            // Header: 24 ints, then 35 ints, starting 12548 bytes into D15.
            skipBytes(stream, 12548);
            readInts(stream, headerTable, 0, 24);
            readInts(stream, headerData, 0, 35);
            closeStream(stream);
            animFrame = -16;
            lastInput = -16;
            workBytes = new byte[256];
            carSpeeds = new int[12];
            carPositions = new int[12];
            carOffsets = new int[24];
            activeIndices = new int[16];
            carIndices = new int[12];
            slotValues = new int[4];
            for (int i3 = 0; i3 < 4; i3++) {
                slotValues[i3] = 0;
            }
            segmentLengths = new int[7];
            segmentCount = 0;
            targetCar = 0;
            stageStep = 0;
            stageLevel = 2;
            stageProgress = 0;
            stateFlags &= ~64;
            segmentParams = new int[49];
            segmentData = new int[240];
            InputStream trackStream = openResource("D16");
            // skip the tracks before the requested one
            for (int i = 0; i < f; i++) {
                readByte(trackStream);
                int value = 0;
                while (value != 255) {
                    value = readByte(trackStream);
                    if (value != 255) {
                        skipBytes(trackStream, 15);
                    }
                }
            }

            // Track f gets seed (f << 7) + 151293, so each track always gets the same filler, e.g.
            // f = 2 gives 151549.
            trackRandom.setSeed((f << 7) + 151293);
            int i = 0;
            while (i < segmentData.length) {
                // Loaded rows overwrite whole ints, so only rows past the track keep these random
                // top-byte values.
                segmentData[i++] = trackRandom.next() % 5 << 24;
            }
            trackLength = 0;
            // The stored length is doubled, and halfPathLength is half of that.
            pathLength = readByte(trackStream) << 1;
            halfPathLength = pathLength * 128 >> 8;
            int count;
            do {
                // Each count byte gives twice as many rows; 255 ends the loop.
                count = readByte(trackStream);

                if (count != 255) {
                    count = count << 1;
                    segmentLengths[segmentCount] = count;

                    // Four big-endian 16-bit values form the segment's first row.
                    for (i = 0; i < 4; i++) {
                        segmentData[trackLength * 4 + i] = readByte(trackStream) << 8;
                        segmentData[trackLength * 4 + i] |= readByte(trackStream);
                    }
                    // The segment's other rows copy its first row.
                    for (i = 1; i < count; i++) {
                        for (int j = 0; j < 4; j++) {
                            segmentData[(trackLength + i) * 4 + j] = segmentData[(trackLength) * 4 + j];
                        }
                    }
                    // Params come from the file in the order 5, 6, 2, 3, 4, 0, 1 of the segment's
                    // seven slots.
                    int paramBase = segmentCount * 7;
                    segmentParams[paramBase + 5] = readByte(trackStream);
                    segmentParams[paramBase + 6] = readByte(trackStream);
                    segmentParams[paramBase + 2] = readByte(trackStream);
                    segmentParams[paramBase + 3] = readByte(trackStream);
                    segmentParams[paramBase + 4] = readByte(trackStream);
                    segmentParams[paramBase + 0] = readByte(trackStream);
                    segmentParams[paramBase + 1] = readByte(trackStream);
                    trackLength += count;
                    segmentCount++;
                }
            } while (count != 255);
            segmentData[0] = 256;
            closeStream(trackStream);
            // Only the counter is reset; segmentLengths keep the loaded values.
            segmentCount = 0;
            return ++loadStep;
        } else {
            if (loadStep == 1) {
                // Steps 1 to 3 acquire slots 6, 5 and 4, which releaseArrays releases.
                acquireSlot(6);
                return ++loadStep;
            } else if (loadStep == 2) {
                acquireSlot(5);
                return ++loadStep;
            } else if (loadStep == 3) {
                acquireSlot(4);
                return ++loadStep;
            } else if (loadStep == 4) {
                // Rows become 16.16 fixed point: 40 rows become 2621440.
                trackLength <<= 16;
                // Negation binds first, then the division and shift: pathLength 40 gives -5 << 7 =
                // -640.
                cameraX = -pathLength / 8 << 7;
                scrollPos = trackLength % trackLength;
                cameraDepth = scrollPos % 131072;
                loadTables(level);
                return ++loadStep;
            } else if (loadStep == 5) {
                // laps is passed through as resetRound's argument.
                resetRound(laps);
                return ++loadStep;
            } else if (loadStep == 6) {
                return ++loadStep;
            } else if (loadStep == 7) {
                return ++loadStep;
            } else if (loadStep == 8) {
                System.gc();
                return ++loadStep;
            }
        }
        return 100;
    }

    public void releaseArrays() {
        headerData = null;
        carTable = null;
        unitExtras = null;
        maxHealth = null;
        unitOffsets = null;
        unitValues = null;
        workBytes = null;
        carStates = null;
        carSpeeds = null;
        carPositions = null;
        carOffsets = null;
        activeIndices = null;
        carIndices = null;
        segmentLengths = null;
        segmentParams = null;
        segmentData = null;
        slotValues = null;
        releaseSlot(1);
        // Matches the slot resetRound acquired, which is slot 3 while bgOffset is 0.
        releaseSlot(3 + (bgOffset >> 16));
        releaseSlot(4);
        releaseSlot(6);
        releaseSlot(5);
        System.gc();
        System.gc();
    }

    /**
     * Clears the round's event state and fills both lanes, so it needs trackLength already in
     * fixed point and nonzero.
     */
    public void resetRound(int seed) {
        int bgIndex;

        bgIndex = 0;

        if (bgIndex == 0) {
            acquireSlot(3);
        }

        bgOffset = (bgIndex << 16);

        achieved = 0;
        ambient = -1;
        ambientNext = -1;
        eventPending = false;
        eventShown = false;
        // The lane for the current row is picked by parity: cameraDepth 0x18000 gives lane 1 for
        // scrollPos and lane 0 for the row 65536 ahead.
        updateLane((cameraDepth >> 16) % 2, scrollPos % trackLength);
        updateLane(((cameraDepth >> 16) + 1) % 2, (scrollPos + 65536) % trackLength);
    }
}
