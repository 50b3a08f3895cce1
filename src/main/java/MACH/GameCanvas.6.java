/*
 * Spawns the objects of each newly reached track row into a six-slot band per row, runs the pool
 * of projectiles held in slots 8 to 15 of carData (firing, steering, moving and colliding with
 * cars), settles hits between entities, and draws track objects scaled by projected depth. carData
 * is shared by all of these, along with the bits of flags. objectData, objectOffsets and objectHit
 * are filled by spawnRowObjects and read by updateProjectiles and drawTrackObject. Free projectile
 * slots are marked by -1 at offset 5 and empty object slots by Integer.MAX_VALUE.
 */
package MACH;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public long startTime;
    public boolean threadRunning = false;
    public long lastTime = 0L;
    public static int screenWidth = 128;
    public static int screenHeight = 127;
    public Command command = null;
    public Graphics bufferGraphics;
    public Graphics bufferGraphics2;
    public int frameCount = 0;
    public byte mode;
    public byte subMode;
    /**
     * visualRandom only jitters spawned object positions here; gameRandom drives hit and accuracy
     * rolls and shakes hit-effect sprites.
     */
    public RandomGenerator visualRandom;
    public RandomGenerator gameRandom;
    public int viewDistance;
    public int cameraPosition;
    public byte phase = 0;
    public int selectedItem;
    public int trackIndex;
    /**
     * Bits used here: 2 selects segment mode in spawnRowObjects, 0x40 is set once the last row is
     * reached, 0x80 defers a rival placement to the next row, 0x20 is set when a type 102 object
     * is passed unhit, and 8 and 0x10 change how type 102 objects are handled.
     */
    public int flags;
    // Each car or projectile occupies 27 ints; slots 8..15 hold projectiles
    public int[] carData;
    public int hitCount;
    public int roadWidth;
    public byte[] waveTable;
    public int centerX;
    public int centerY;
    public int markerY;
    public int projectedDepth;
    public int trackLength;
    // Four lane entries per track row
    public int[] trackObjects;
    /**
     * Rows per segment; the sum of all entries must exceed every row index passed to
     * spawnRowObjects.
     */
    public int[] segmentLengths;
    public int rivalIndex;
    public int currentSegment;
    public int segmentCounter;
    public int activeRival;
    public int segmentStep;
    /**
     * Seven ints per segment; entries 5 and 6, when 1, mirror cells left-right and top-bottom.
     */
    public int[] sectionModifiers;
    public int blinkCounter;
    /**
     * Two ints per slot, six slots per row: the track position, then x<<24 | type<<16 | y<<8.
     */
    public int[] objectData;
    public int[] objectOffsets;
    /**
     * 0 for a live object, 1 once hit, Integer.MAX_VALUE for an empty slot.
     */
    public int[] objectHit;
    /**
     * Entity indices; values below 8 are cars and values from 8 up are projectiles.
     */
    public int[] sortedCars;
    public int sortedCount;
    /**
     * Holds objectData indices; shifting one right by one bit gives the slot index used by
     * objectHit.
     */
    public int[] visibleObjects;
    public int visibleObjectCount;
    public int lastRow;
    public int previousStep;
    /**
     * Each of pairPlaced and blockerPlaced stays true only while consecutive rows keep spawning
     * that object, so neither a pair nor a type 102 blocker appears on two rows in a row.
     */
    public boolean pairPlaced;
    public boolean blockerPlaced;
    public boolean mirrorActive;

    /**
     * Runs once per change of row. It picks the trackObjects row to use, then fills the row's six
     * slots: row 3 uses slots 18 to 23 and objectData entries 36 to 47.
     */
    public void spawnRowObjects(int row, int position) {
        int pairSpawned = 0;
        int mirrored = 0;
        int blockerSpawned = 0;
        if (row != this.lastRow) {
            // Positions are 16.16 fixed point with one row per 65536, so 0x2A8F3 gives 0x20000,
            // the start of row 2.
            int rowPosition = position & ~0xffff;
            int rowIndex;
            if ((flags & 2) != 0) {
                // Segment mode. At the end of each segment the rank and gap to the rival decide
                // whether to replay the previous segment or move on to the next of the seven.
                rivalIndex = segmentCounter % 7;
                if (previousStep == segmentLengths[currentSegment] - 1) {
                    int playerRank = carData[21];
                    int rivalRank = carData[(rivalIndex + 1) * 27 + 21];
                    // The gap counts units of 256. With a rival 40960 ahead it is 160, which meets
                    // the 32 threshold.
                    int gap = carData[(rivalIndex + 1) * 27 + 5] - carData[5] >> 8;
                    // Near the end, a gap of 33 passes the test below but blocks the step back, so
                    // the segment stays. The forced 16 on tracks 5, 7 and 11 always takes the
                    // advance branch.
                    if (cameraPosition + 65536 > trackLength) {
                        gap = 33;
                    }
                    if (carData[0] > 5 && trackIndex == 11) {
                        gap = 16;
                    }
                    if (trackIndex == 5 || trackIndex == 7) {
                        gap = 16;
                    }
                    if (playerRank >= rivalRank && (flags & 2) != 0 && gap >= 32) {
                        if (playerRank > rivalRank && cameraPosition + 65536 <= trackLength) {
                            currentSegment--;
                            // A step back from segment 0 is clamped. A step back is also undone
                            // when the earlier segment's entity has bit 0x1000 set.
                            if (currentSegment < 0) {
                                currentSegment = 0;
                            } else {
                                segmentCounter--;
                                int segmentBase = 27 * (currentSegment + 1);
                                if ((carData[segmentBase + 18] & 0x1000) == 0) {
                                    int rivalBase = (rivalIndex + 1) * 27;
                                    activeRival = rivalIndex + 1;
                                    carData[rivalBase + 18] |= 2;
                                    // Bit 0x80 makes the next row place the rival 768 behind the
                                    // player.
                                    flags |= 0x80;
                                } else {
                                    currentSegment++;
                                    segmentCounter++;
                                }
                            }
                        }
                    } else {
                        // Advances to the next segment, wrapping after 7. It puts that segment's
                        // entity at the current row.
                        segmentCounter = currentSegment + 1;
                        currentSegment = segmentCounter % 7;
                        int segmentBase = 27 * (currentSegment + 1);
                        carData[segmentBase + 5] = rowPosition;
                        carData[segmentBase + 4] = (rowPosition + 131072) % 131072;
                        int rivalBase = (rivalIndex + 1) * 27;
                        activeRival = rivalIndex + 1;
                        carData[rivalBase + 18] |= 4;
                    }
                    segmentStep = 0;
                } else if ((flags & 0x80) != 0) {
                    flags &= ~0x80;
                    int rivalBase = 27 * (rivalIndex + 1);
                    carData[rivalBase + 5] = carData[5] - 768;
                    // Adding 131072 before the modulo keeps offset 4 non-negative for positions
                    // down to -131072.
                    carData[rivalBase + 4] = (carData[rivalBase + 5] + 131072) % 131072;
                    carData[rivalBase + 9] = 614;
                    carData[rivalBase + 8] = 614 * (waveTable[128] * 655) >> 16;
                }
                // The row index is the segment's first row plus the step, wrapped within the
                // segment. With lengths {5,3}, segment 1 and step 4 it is 5 + 4 % 3 = 6.
                int segmentStart = 0;
                for (int segment = 0; segment <= currentSegment - 1; segment++) {
                    segmentStart += segmentLengths[segment];
                }
                rowIndex = segmentStart + segmentStep % segmentLengths[currentSegment];
            } else {
                // Outside segment mode the row index comes from the position. The segment
                // containing it is found from the running sums. With lengths {5,3} and row 5, the
                // sum reaches 8, so the segment is 1 and row 5 starts it.
                rowIndex = rowPosition >> 16;
                int segmentEnd = 0;
                int segment = 0;
                while (segmentEnd <= rowIndex) {
                    segmentEnd += segmentLengths[segment];
                    segment++;
                }
                currentSegment = segment - 1;
                if (segmentEnd - segmentLengths[currentSegment] == rowIndex) {
                    segmentStep = 0;
                }
            }
            // The first row of a segment is never mirrored.
            if (segmentStep == 0) {
                mirrorActive = true;
            }
            // On the last row, or within one row of the end, flag 0x40 is set. A row other than
            // the last gets lane 0 overwritten with 256, which decodes to type 100 at cell 0.
            if (rowIndex == (trackLength >> 16) - 1 && rowPosition > 0 || cameraPosition + 65536 > trackLength) {
                if (rowIndex != (trackLength >> 16) - 1) {
                    trackObjects[rowIndex * 4] = 256;
                }
                flags |= 0x40;
            }
            int slotBase = row * 6;
            // When the player has bit 0x20000 set, no slots are written and this row keeps its old
            // contents.
            if ((carData[18] & 0x20000) == 0) {
                int lane = 0;
                int slot = 0;
                while (lane < 4) {
                    if (trackObjects[rowIndex * 4 + lane] != 0) {
                        objectHit[slot + slotBase] = 0;
                        objectOffsets[slot + slotBase] = -50;
                        // Each lane is offset by 64 << 8 = 16384 along the track, a quarter row.
                        this.objectData[(slot << 1) + (slotBase << 1)] = rowPosition + (lane * 64 << 8);
                        int type = ((trackObjects[rowIndex * 4 + lane] & 0xff00) >> 8) + 100 - 1;
                        // Type 101 becomes three entries: a type 106 word and two posts, 104 and
                        // 105, placed 18 inside each road edge with y 0x50. This adds two slots
                        // beyond the lane count, which the six slots per row allow.
                        if (type == 101 && !pairPlaced) {
                            this.objectData[(lane << 1) + 1 + (slotBase << 1)] = 0 << 24 | 106 << 16 | 0x2000 | 0;
                            slot++;
                            int leftX = (roadWidth >> 1) - 18;
                            int leftType = 104;
                            objectHit[slot + slotBase] = 0;
                            objectOffsets[slot + slotBase] = -50;
                            this.objectData[(slot << 1) + (slotBase << 1)] = rowPosition + (lane * 64 << 8);
                            this.objectData[(slot << 1) + 1 + (slotBase << 1)] = leftX << 24 | leftType << 16 | 0x5000 | 0;
                            slot++;
                            int rightX = -(roadWidth >> 1) + 18;
                            int rightType = 105;
                            objectHit[slot + slotBase] = 0;
                            objectOffsets[slot + slotBase] = -50;
                            this.objectData[(slot << 1) + (slotBase << 1)] = rowPosition + (lane * 64 << 8);
                            this.objectData[(slot << 1) + 1 + (slotBase << 1)] = rightX << 24 | rightType << 16 | 0x5000 | 0;
                            pairPlaced = true;
                            pairSpawned = 1;
                        } else if (type != 100) {
                            // Bits 8 or 0x10 lift the one-blocker-per-run limit for type 102.
                            if ((flags & 0x18) != 0) {
                                blockerPlaced = false;
                            }
                            if (type == 102 && !blockerPlaced || type == 103) {
                                if (type == 102) {
                                    blockerPlaced = true;
                                    blockerSpawned = 1;
                                }
                                int offsetX = 0;
                                int offsetY = 8;
                                // Cell of a 3x3 grid, optionally mirrored by the section's modifiers
                                int cell = trackObjects[rowIndex * 4 + lane] & 0xff;
                                // Column = cell % 3 and row = cell / 3. A left-right mirror turns
                                // cell 3 into 5, and a top-bottom mirror turns cell 1 into 7.
                                // Mirroring is skipped when mirrorActive is set, and a mirrored
                                // row sets mirrorActive below, so while a modifier is on the
                                // mirrored rows alternate.
                                if (sectionModifiers[currentSegment * 7 + 5] == 1 && !mirrorActive) {
                                    if (cell % 3 == 0) {
                                        cell += 2;
                                    } else if (cell % 3 == 2) {
                                        cell -= 2;
                                    }
                                    mirrored = 1;
                                }
                                if (sectionModifiers[currentSegment * 7 + 6] == 1 && !mirrorActive) {
                                    if (cell / 3 == 0) {
                                        cell += 6;
                                    } else if (cell / 3 == 2) {
                                        cell -= 6;
                                    }
                                    mirrored = 1;
                                }
                                // The road is split into quarter-width columns. With roadWidth 128
                                // the x values are -32, 0 and 32. With screenHeight 127 the y
                                // values for rows 0, 1 and 2 are 92, 56 and 20.
                                int cellX = -(roadWidth >> 1) + (roadWidth >> 2) + (roadWidth >> 2) * (cell % 3);
                                int cellY = screenHeight - 17 - ((screenHeight - 17) / 3 >> 1) - (screenHeight - 17) / 3 * (cell / 3);
                                // In Java, next() % 2 is -1, 0 or 1 depending on the sign of
                                // next(), so each coordinate moves at most one unit.
                                int jitterX = cellX + visualRandom.next() % 2;
                                int jitterY = cellY + visualRandom.next() % 2;
                                this.objectData[(slot << 1) + 1 + (slotBase << 1)] = jitterX << 24 | type << 16 | jitterY << 8 | 0;
                            } else {
                                int[] data = this.objectData;
                                int[] offsets = objectOffsets;
                                // A type that is not placed, such as a type 101 while a pair is
                                // already placed, leaves its slot empty.
                                objectHit[slot + slotBase] = Integer.MAX_VALUE;
                                offsets[slot + slotBase] = Integer.MAX_VALUE;
                                data[(slot << 1) + (slotBase << 1)] = Integer.MAX_VALUE;
                            }
                        } else {
                            this.objectData[(slot << 1) + 1 + (slotBase << 1)] = 0 | type << 16 | 0 | 0;
                            // Once the end flag is set, a type 100 object ends the lane scan.
                            // Slots after it are left as they were.
                            if ((flags & 0x40) != 0) {
                                lane = 4;
                            }
                        }
                    } else {
                        int[] data = this.objectData;
                        int[] offsets = objectOffsets;
                        objectHit[slot + slotBase] = Integer.MAX_VALUE;
                        offsets[slot + slotBase] = Integer.MAX_VALUE;
                        data[(slot << 1) + (slotBase << 1)] = Integer.MAX_VALUE;
                    }
                    lane++;
                    slot++;
                }
            }
            this.lastRow = row;
            // previousStep keeps the step just used. That lets the next call tell whether the last
            // row of the segment has been spawned.
            previousStep = segmentStep++;
            if (pairPlaced && pairSpawned == 0) {
                pairPlaced = false;
            }
            if (blockerPlaced && blockerSpawned == 0) {
                blockerPlaced = false;
            }
            // mirrorActive becomes true after a mirrored row and false after any unmirrored row.
            if (mirrored == 1) {
                mirrorActive = true;
            }
            if (mirrorActive && mirrored == 0) {
                mirrorActive = false;
            }
        }
    }

    // Returns a free projectile slot, or else the one farthest ahead of the player
    public int findProjectileSlot() {
        // The return value is a carData base offset, not a slot number. It starts at 216 = 8 * 27.
        int base = 216;
        int slot = 8;
        while (slot < 16) {
            if (carData[base + 5] == -1) {
                return base;
            }
            slot++;
            base += 27;
        }
        // Distance ahead of the player is taken modulo trackLength and wraps. With trackLength
        // 1000 and the player at 900, a projectile at 100 is 200 ahead and one at 950 is 50 ahead.
        // Slots with bit 0x8000 set are never chosen this way.
        int maxDistance = 0;
        int farthest = -1;
        int candidate = 216;
        int index = 8;
        while (index < 16) {
            if ((carData[candidate + 18] & 0x8000) == 0) {
                if (carData[candidate + 5] % trackLength < carData[5] % trackLength) {
                    if (carData[candidate + 5] % trackLength + trackLength - carData[5] % trackLength > maxDistance) {
                        farthest = candidate;
                        maxDistance = carData[candidate + 5] % trackLength + trackLength - carData[5] % trackLength;
                    }
                } else if (carData[candidate + 5] % trackLength - carData[5] % trackLength > maxDistance) {
                    farthest = candidate;
                    maxDistance = carData[candidate + 5] % trackLength - carData[5] % trackLength;
                }
            }
            index++;
            candidate += 27;
        }
        if (farthest != -1) {
            return farthest;
        }
        // If every slot is excluded or none is ahead, slot 8 is reused.
        return 216;
    }

    /**
     * Zeroes every field except offsets 0, 2, 4, 5, 12, 21, 22, 24, 25 and 26. Callers must set
     * the position and type themselves.
     */
    public void resetEntity(int base) {
        carData[base + 1] = 0;
        carData[base + 6] = 0;
        carData[base + 7] = 0;
        carData[base + 8] = 0;
        carData[base + 10] = 0;
        carData[base + 11] = 0;
        carData[base + 13] = 0;
        carData[base + 14] = 0;
        carData[base + 16] = 0;
        carData[base + 15] = 0;
        carData[base + 17] = 0;
        carData[base + 18] = 0;
        carData[base + 19] = 0;
        carData[base + 20] = 0;
        carData[base + 9] = 0;
        carData[base + 3] = 0;
        carData[base + 23] = 0;
    }

    /**
     * slot is a carData base offset, as returned by findProjectileSlot. shooterBase 0 is the
     * player.
     */
    public void fireProjectile(int slot, int shooterBase) {
        int backOffset = 0;
        carData[shooterBase + 19] = 0;
        resetEntity(slot);
        if (shooterBase != 0) {
            backOffset = 24576;
        }
        carData[slot + 0] = 51;
        carData[slot + 10] = 100;
        // Speed depends on the player's offset 0. A value of 9 gives 2832 - 256 = 2576 and a value
        // of 0 gives 3344.
        carData[slot + 9] = 2832 - (carData[0] / 3 - 2) * 256;
        carData[slot + 2] = carData[shooterBase + 2];
        if (shooterBase == 0) {
            // A player shot starts 2560 to the side facing the current rival.
            if (carData[shooterBase + 2] > carData[(rivalIndex + 1) * 27 + 2]) {
                carData[slot + 2] -= 2560;
            } else {
                carData[slot + 2] += 2560;
            }
        }
        carData[slot + 3] = carData[shooterBase + 3] - 4096;
        // Shots from anyone but the player start 24576 behind the shooter. The position wraps into
        // the track length.
        carData[slot + 5] = (carData[shooterBase + 5] - backOffset + trackLength) % trackLength;
        carData[slot + 4] = (carData[slot + 5] + 131072) % 131072;
        // A successful roll sets offset 23. updateProjectiles then lets the projectile hit any
        // car, the player included.
        if (shooterBase != 0 && Math.abs(gameRandom.next() % 100) < carData[shooterBase + 23]) {
            carData[slot + 23] = 1;
        }
    }

    /**
     * attacker and target are entity indices, not base offsets.
     */
    public void resolveHit(int attacker, int target) {
        int attackerBase = attacker * 27;
        int targetBase = target * 27;
        int hitChance = carData[attackerBase + 23];
        // Any hit from a non-player resets the player's offset 19 when it is 3 and sets offset 11
        // to 40.
        if (attacker != 0 && carData[19] == 3) {
            carData[11] = 40;
            carData[19] = 0;
        }
        // Nothing happens when the player attacks a target with bit 2, or when the target's offset
        // 11 is positive.
        if (attacker == 0 && (carData[targetBase + 18] & 2) != 0 || carData[targetBase + 11] > 0) {
            return;
        }
        carData[attackerBase + 26] = 5;
        carData[targetBase + 26] = 5;
        carData[targetBase + 18] |= 0x200;
        if (Math.abs(gameRandom.next() % 100) < hitChance) {
            // With flag 0x10 a hit marks the object slot from the player's offset 25. hitCount
            // grows only the first time that slot is hit.
            if ((flags & 0x10) != 0) {
                if (objectHit[carData[25] >> 1] == 0) {
                    hitCount++;
                }
                objectHit[carData[25] >> 1] = 1;
            } else {
                // Otherwise the target loses 4 at offset 24 and 512 of speed, and bits 0x4400 are
                // cleared.
                carData[targetBase + 24] -= 4;
                carData[targetBase + 18] &= ~0x4400;
                carData[targetBase + 9] -= 512;
            }
        }
    }

    public void updateProjectiles() {
        // Object positions behind the camera window are lifted by one track length so they compare
        // in order with the player.
        if ((flags & 8) != 0) {
            for (int n = 0; n < visibleObjectCount; n++) {
                int objectPos = objectData[visibleObjects[n]] % trackLength;
                if (objectPos < (cameraPosition - 4096 + trackLength) % trackLength) {
                    objectPos += trackLength;
                }
                if ((objectData[visibleObjects[n] + 1] >> 16 & 0xff) == 102 && objectPos < carData[5] % trackLength && objectHit[visibleObjects[n] >> 1] == 0
                        && (carData[18] & 0x20000) == 0) {
                    flags |= 0x20;
                }
            }
        }
        int base = 216;
        int slot = 8;
        while (slot < 16) {
            if (carData[base + 5] != -1) {
                // Type 51 projectiles age by one per call. Expiry frees the slot and returns at
                // once, so later slots wait for the next call.
                if (carData[base + 0] == 51) {
                    carData[base + 10]--;
                    if (carData[base + 10] <= 0) {
                        carData[base + 5] = -1;
                        return;
                    }
                    // A projectile behind the player closes 2560 per call on each axis while more
                    // than 1280 away. It is drawn as a warning.
                    if (carData[base + 5] < carData[5]) {
                        if (Math.abs(carData[base + 2] - carData[2]) > 1280) {
                            if (carData[base + 2] > carData[2]) {
                                carData[base + 2] -= 2560;
                            } else {
                                carData[base + 2] += 2560;
                            }
                        }
                        if (Math.abs(carData[base + 3] - carData[3]) > 1280) {
                            if (carData[base + 3] > carData[3]) {
                                carData[base + 3] -= 2560;
                            } else {
                                carData[base + 3] += 2560;
                            }
                        }
                        projectPoint(carData[base + 2], carData[base + 3], carData[4], true);
                        if (carData[base + 5] < carData[5] && (carData[18] & 0x20000) == 0) {
                            if (carData[base + 5] > carData[5] - 16384) {
                                if ((blinkCounter & 1) == 0) {
                                    drawSprite(centerX, centerY, 262157, bufferGraphics, bufferGraphics2);
                                } else {
                                    drawSprite(centerX, centerY, 262159, bufferGraphics, bufferGraphics2);
                                }
                                // While the player's offset 11 is positive, a projectile within
                                // 16384 behind is removed.
                                if (carData[11] > 0) {
                                    carData[base + 5] = -1;
                                    return;
                                }
                            } else {
                                drawSprite(centerX, centerY, 262159, bufferGraphics, bufferGraphics2);
                            }
                        }
                    }
                    // Steer toward the next car ahead in the sorted order
                    int order;
                    for (order = 0; order < this.sortedCount && sortedCars[order] != slot; order++) {}
                    if (order < this.sortedCount) {
                        // The search starts at the projectile's own entry and skips entries 8 and
                        // up. It stops at the first car after it.
                        for (; order < this.sortedCount && sortedCars[order] >= 8; order++) {}
                        if (order < this.sortedCount) {
                            if (carData[base + 2] > carData[sortedCars[order] * 27 + 2]) {
                                carData[base + 2] -= 2560;
                            } else {
                                carData[base + 2] += 2560;
                            }
                            if (carData[base + 3] > carData[sortedCars[order] * 27 + 3]) {
                                carData[base + 3] -= 2560;
                            } else {
                                carData[base + 3] += 2560;
                            }
                        }
                    }
                }
                // Every active slot moves by its speed, not only type 51.
                carData[base + 5] += carData[base + 9];
                carData[base + 4] = (carData[base + 5] + 131072) % 131072;
                // The projectile covers 1024 either side and each car covers 768 either side. Both
                // ranges wrap. With trackLength 100000 and a projectile at 500 the range is 99476
                // to 1524, so the start is past the end.
                int rangeStart = (carData[base + 5] - 1024 + trackLength) % trackLength;
                int rangeEnd = (carData[base + 5] + 1024) % trackLength;
                for (int n = 0; n < this.sortedCount; n++) {
                    if (sortedCars[n] < 8 && (carData[sortedCars[n] * 27 + 18] & 0x40) == 0) {
                        int carFront = (carData[sortedCars[n] * 27 + 5] + 768) % trackLength;
                        int carBack = (carData[sortedCars[n] * 27 + 5] - 768 + trackLength) % trackLength;
                        // The four terms cover each mix of wrapped and unwrapped ranges for the
                        // projectile and the car.
                        if (carBack < carFront && rangeStart < rangeEnd && rangeEnd > carBack && rangeStart < carFront || carBack > carFront && rangeStart < rangeEnd && (rangeEnd > carBack || rangeStart < carFront)
                                || carBack > carFront && rangeStart > rangeEnd && rangeEnd < carBack && rangeStart > carFront || carBack < carFront && rangeStart > rangeEnd && (rangeEnd > carBack || rangeStart < carFront)) {
                            int car = sortedCars[n];
                            // Half-sizes of 3072 by 2304 against 4608 give combined reaches of
                            // 7680 and 6912. Projectiles without offset 23 set hit neither the
                            // player nor cars with bit 2.
                            if (carData[base + 2] - 3072 < carData[car * 27 + 2] + 4608
                                    && carData[base + 2] + 3072 > carData[car * 27 + 2] - 4608
                                    && carData[base + 3] - 2304 < carData[car * 27 + 3] + 4608
                                    && carData[base + 3] + 2304 > carData[car * 27 + 3] - 4608
                                    && (carData[base + 23] == 1 || car != 0 && (carData[car * 27 + 18] & 2) == 0)) {
                                carData[base + 5] = -1;
                                triggerVoice(car);
                                int count = this.sortedCount;
                                break;
                            }
                        }
                    }
                }
            }
            slot++;
            base += 27;
        }
    }

    /**
     * index is an objectData index. index >> 1 selects the objectHit entry.
     */
    public void drawTrackObject(int x, int y, int z, int type, int index) {
        int visible = 0;
        // The draws below use centerX, centerY and projectedDepth, read after this projection
        // call.
        if (projectPoint(x, y, z, true)) {
            visible = 1;
        }
        if (type >= 100 && visible != 0) {
            int depthLevel = (55188 - projectedDepth) / 9165;
            if (depthLevel < 0) {
                int clamped = 0;
            } else if (depthLevel >= 5) {
                int clamped = 4;
            }
            // The white line at markerY marks the finish once flag 0x40 is set.
            if (type == 100) {
                if ((flags & 0x40) != 0 && (carData[18] & 0x20000) == 0) {
                    bufferGraphics.setColor(16777215);
                    bufferGraphics.fillRect(0, markerY, screenWidth, 2);
                }
            } else if (type == 102 && (flags & 0x10) != 0) {
                // The level rises as depth falls and is clamped to 0 through 4. A depth of 36858
                // gives 18330 / 9165 = 2.
                int level = (55188 - projectedDepth) / 9165;
                if (level < 0) {
                    level = 0;
                } else if (level >= 5) {
                    level = 4;
                }
                // A hit object is drawn as three shaken effect sprites instead of the body.
                if (objectHit[index >> 1] == 1) {
                    for (int n = 0; n < 3; n++) {
                        drawSprite(centerX + gameRandom.next() % 5, centerY + gameRandom.next() % 5, 131104 + n % 3, bufferGraphics, bufferGraphics2);
                    }
                    return;
                }
                if (level > 0) {
                    drawSprite(centerX, centerY, 393232 + level, bufferGraphics, bufferGraphics2);
                    drawSprite(centerX + gameRandom.next() % 2, centerY + gameRandom.next() % 2, 262159, bufferGraphics, bufferGraphics2);
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(centerX - (spriteWidth(393232 + level) >> 1), markerY, spriteWidth(393232 + level), 2);
                }
            } else if (102 <= type && type <= 106 && projectPoint(x, y == 2048 ? 20480 : y, z, true)) {
                // Finer depth scale clamped to 0 through 16. The size 17 - level grows as objects
                // near.
                int level = (55188 - projectedDepth) / 2695;
                if (level < 0) {
                    level = 0;
                } else if (level >= 17) {
                    level = 16;
                }
                // Red by default, yellow for 103 and orange for 102 (blue under flag 8). Any hit
                // object turns green.
                bufferGraphics.setColor(16711680);
                if (type == 103) {
                    bufferGraphics.setColor(16776960);
                }
                if (type == 102) {
                    bufferGraphics.setColor(16744448);
                    if ((flags & 8) != 0) {
                        bufferGraphics.setColor(255);
                    }
                }
                if (objectHit[index >> 1] == 1) {
                    bufferGraphics.setColor(65280);
                }
                int markerTop = screenHeight;
                int size = 17 - level;
                // The outline is pushed one and a half sizes outward on the object's side. A size
                // of 12 gives 18, and x = 0 gives none.
                int offsetX = size + (size >> 1);
                if (x < 0) {
                    offsetX = -offsetX;
                }
                if (x == 0) {
                    offsetX = 0;
                }
                // At level 0, only objects within 1024 of the view distance are outlined.
                if (z > viewDistance - 1024 && level == 0 || level > 0) {
                    if (type - 102 <= 1) {
                        markerTop = drawOutline(centerX + offsetX, centerY, 18 - level, 0);
                    } else {
                        // Types 104 to 106 map to drawOutline shapes 1 to 3; types 102 and 103 use
                        // shape 0.
                        type--;
                        markerTop = drawOutline(centerX + offsetX, centerY, 18 - level, type - 102);
                    }
                }
                // markerY only moves down, to two below the outline's top. When nothing is
                // outlined it is compared against screenHeight instead.
                markerY = markerY < markerTop ? markerTop + 2 : markerY;
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(centerX - (18 - level >> 1) + offsetX, markerY, 18 - level, 2);
            }
        }
    }
}
