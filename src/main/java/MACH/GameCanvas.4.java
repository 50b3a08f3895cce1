/*
 * Runs one update step of a race for the car in slot i of the shared cars table, where slot 0 is
 * the player and every car is a 27-int record. A call first clears per-call flags. It then tests
 * the car against the visible road objects to grant items, boosts, energy or points. Next it
 * either steers the player from the held keys, or drives any other car by a cost-based choice of
 * lane and height. The first time the player reaches one trackLength, or the race is forced over,
 * it fills the results table, ranks the player and sets resultGrade. It ends by updating
 * acceleration, top speed and timers, then moves the car and clamps it to the road and the view.
 */
package MACH;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public long frameTime;
    public boolean suspended = false;
    public long elapsedTime = 0L;
    /**
     * viewHeight limits both the horizon line and the highest a car may climb, (viewHeight - 22)
     * << 8, which is 26880 at the default 127.
     */
    public static int viewHeight = 127;
    public Command command = null;
    // bits of the keys held down
    public int keyState;
    /**
     * Only bit 0x10 of keyPressed is read here, to use a held item; keyState supplies the four
     * direction bits 1, 2, 4 and 8.
     */
    public int keyPressed;
    public RandomGenerator random;
    public int cameraZ;
    /**
     * At 0, key bit 8 lowers cars[15] and bit 4 raises it; at 1 the two swap, since 8 >> 1 is 4
     * and 4 << 1 is 8.
     */
    public byte controlShift;
    public int[] workBuffer;
    /**
     * Selects a pair in stageParams: entry 2*stageIndex is the par value used for generated
     * results, entry 2*stageIndex+1 the target count used for resultGrade.
     */
    public int stageIndex;
    /**
     * Written only when the player finishes, as the highest grade 0..4 whose threshold the count
     * exceeded; it keeps its old value if none is exceeded.
     */
    public int resultGrade;
    // three ints per finishing position: car type, time or score, retired flag
    public int[] results;
    /**
     * Bits read here: 8 scores items, 0x10 scores bonusCount and enables the screen-box test, 4
     * ranks by lowest value, 2 enables the contact test with other cars, and 0x20 ends the race
     * for the player.
     */
    public int modeFlags;
    // 27 ints per car, car 0 is the player
    public int[] cars;
    public int itemCount;
    public int bonusCount;
    /**
     * Indexed by car type; the boost row of speedTable is 6 plus twice this value.
     */
    public int[] carBoostType;
    /**
     * Indexed by car type; energy pickups clamp cars[base+24] to this value.
     */
    public int[] maxEnergy;
    /**
     * Entry 0 is the normal steering step and entry 1 the extra step applied when steering against
     * the current sign; the computer driver uses both doubled.
     */
    public int[] steerStep;
    /**
     * Blocks of 12 ints, one block per pair of car types (type >> 1). Offset 0 is used with flag
     * 4, 4 is the normal row, 6 and up the boost rows, 10 the row with flag 2; each row is an
     * acceleration followed by a speed ceiling.
     */
    public int[] speedTable;
    /**
     * roadWidth << 7 is half the road in car units; cars may go 5120 beyond it, while cars outside
     * the AI branch are held 4608 inside it.
     */
    public int roadWidth;
    public int horizonY = 54;
    /**
     * Entry 128 scales forward motion; see the forward-step computation in updateCar.
     */
    public byte[] paramBytes;
    // results of projectPoint()
    public int screenX;
    public int screenY;
    public int depthBase;
    /**
     * Car and object positions are taken modulo this value, so it must be positive. A car counts
     * as finished once its position divided by trackLength reaches 1.
     */
    public int trackLength;
    /**
     * Four ints per segment; bits 8..15 of entries 0 and 2 hold tile codes.
     */
    public int[] roadSegments;
    /**
     * Segment counts per section; summing the entries before rivalIndex gives the first segment of
     * that section.
     */
    public int[] sectionLengths;
    /**
     * Car rivalIndex+1 gets a chance at an item when the player opens a box, and is the first
     * target of the player's shots.
     */
    public int rivalIndex;
    public int secondRivalIndex;
    public int idleCarIndex;
    public int sectionOffset;
    // seven ints per rival: boost type, behaviour and item odds
    public int[] rivalParams;
    public int[] stageParams;
    public int raceTime;
    public int finishTime;
    /**
     * Two ints per object: [0] is the track position, [1] packs a signed x in the top byte, the
     * type in bits 16..23 and the height in bits 8..15. x and height are shifted left 8 to match
     * car units.
     */
    public int[] objects;
    /**
     * One flag per object, indexed by the object's objects index >> 1, because each object takes
     * two ints.
     */
    public int[] collected;
    /**
     * Holds indexes into objects; only the first visibleObjectCount entries are read.
     */
    public int[] visibleObjects;
    public int visibleObjectCount;

    /**
     * Reads and writes car i's record at base i*27, and for several rules also the player's record
     * at offsets 0..26. The tables and trackLength must be set before the call. cars must hold at
     * least 16 records, since the avoidance loop reads slots up to 15.
     */
    public void updateCar(int i) {
        int base = i * 27;
        // Depth passed to every projectPoint call in this method: the wrapped position plus 512,
        // kept in 0..131071. For example, cars[4]=131000 gives 440.
        int projZ = (this.cars[base + 4] + 512 + 131072) % 131072;
        // Row of rivalParams for this car: the player borrows rivalIndex's row, and car i uses row
        // i-1.
        int rivalSlot = i == 0 ? rivalIndex : i - 1;
        int active = 0;
        // Flag 0x8000 marks a car that collides with objects and is steered by the cost-based
        // driver.
        if ((this.cars[base + 18] & 0x8000) != 0) {
            active = 1;
        }
        // For other cars, and for the player in mode 0x10, the player's 0x800 flag is cleared
        // here. It therefore stays set only if a later test in this call sets it again.
        if (i != 0) {
            this.cars[18] &= ~0x800;
        } else if ((modeFlags & 0x10) != 0) {
            this.cars[18] &= ~0x800;
        }
        // Clears bit 1 (ground contact, set again below for the player) and bit 8 (touching an
        // object this call).
        this.cars[base + 18] &= ~9;
        // Counts calls since the last item pickup or shot; item use waits on it (more than 5, 20
        // or 50).
        this.cars[base + 12]++;
        if (active != 0) {
            // collisions with the objects on the road
            int aheadZ = (this.cars[base + 5] + 1536) % trackLength;
            if (this.cars[base + 8] > 5120) {
                aheadZ -= 2688;
            }
            int behindZ = (this.cars[base + 5] - 768 + trackLength) % trackLength;
            for (int n = 0; n < visibleObjectCount; n++) {
                // The object type is taken from bits 16..23 of the packed word.
                int objType = (objects[visibleObjects[n] + 1] & 0xff0000) >> 16;
                if ((modeFlags & 0x10) != 0) {
                    projectPoint(this.cars[2], this.cars[3], projZ, false);
                    int carX = screenX;
                    int carY = this.screenY;
                    projectPoint(objects[visibleObjects[n] + 1] >> 24 << 8, (objects[visibleObjects[n] + 1] >> 8 & 0xff) << 8, projZ, true);
                    // Tests whether the car's 36x36 screen box around its projected point meets
                    // the object's 24x12 box. Only type 102 counts here.
                    if (objType == 102 && carX - 18 < screenX + 12 && carX + 18 > screenX - 12 && carY - 18 < this.screenY + 6
                            && carY + 18 > this.screenY - 6) {
                        int dz = this.cars[5] % trackLength - objects[visibleObjects[n]] % trackLength;
                        // dz below 0 means the object is still ahead of the player; this mode only
                        // marks objects less than 16384 ahead.
                        if (dz < 0 && Math.abs(dz) < 16384) {
                            this.cars[18] |= 0x800;
                            this.cars[25] = visibleObjects[n];
                        }
                    }
                }
                // The object's span runs from 1792 behind to 1024 ahead of its position.
                int objFront = (objects[visibleObjects[n]] + 1024) % trackLength;
                int objBack = (objects[visibleObjects[n]] - 1792 + trackLength) % trackLength;
                // The two spans overlap. A span that wraps past the track end has its back value
                // above its front, so the four clauses cover the combinations of wrapped and
                // unwrapped spans.
                if (objBack < objFront && behindZ < aheadZ && aheadZ > objBack && behindZ < objFront || objBack > objFront && behindZ < aheadZ && (aheadZ > objBack || behindZ < objFront)
                        || objBack > objFront && behindZ > aheadZ && aheadZ < objBack && behindZ > objFront || objBack < objFront && behindZ > aheadZ && (aheadZ > objBack || behindZ < objFront)) {
                    projectPoint(this.cars[base + 2], this.cars[base + 3], projZ, false);
                    int carX = screenX;
                    int carY = this.screenY;
                    int objX = objects[visibleObjects[n] + 1] >> 24 << 8;
                    projectPoint(objX, (objects[visibleObjects[n] + 1] >> 8 & 0xff) << 8, projZ, true);
                    // depthBase from projectPoint() is bucketed into 0..16 steps of 2695. At 55188
                    // the size is 17 and the sideways offset is 25. At 12068 the size is 1 and the
                    // offset is 1.
                    int depthStep = (55188 - depthBase) / 2695;
                    if (depthStep < 0) {
                        depthStep = 0;
                    } else if (depthStep >= 17) {
                        depthStep = 16;
                    }
                    int size = 17 - depthStep;
                    int offsetX = size + (size >> 1);
                    // Objects right of centre get the offset to the right and those left of centre
                    // to the left; centred ones get none. The hit box is 18 by 18 around the
                    // shifted point.
                    if (objX < 0) {
                        offsetX = -offsetX;
                    } else if (objX == 0) {
                        offsetX = 0;
                    }
                    if (carX - 18 < screenX + offsetX + 9 && carX + 18 > screenX + offsetX - 9 && carY - 18 < this.screenY + 9
                            && carY + 18 > this.screenY - 9) {
                        // Bit 8 records contact in this call. cars[20] holds the last object
                        // applied, so one object is not applied again on the following calls.
                        this.cars[base + 18] |= 8;
                        if (this.cars[base + 20] != visibleObjects[n]) {
                            // Types 104, 105 and 106 are item boxes, handled after this block. 103
                            // and 102 are handled here; any other type only ends the scan.
                            if (objType != 104 && objType != 106 && objType != 105) {
                                if (objType == 103) {
                                    // Type 103 counts only while the car is above the ground and
                                    // lacks flag 0x40. The player always gets the boost; a rival
                                    // gets it only if its rivalParams boost type is 2, it lacks
                                    // flag 4 and it is not already boosting. The boost lasts 15
                                    // ticks in cars[10].
                                    if (this.cars[base + 3] > 0 && (this.cars[base + 18] & 0x40) == 0) {
                                        if (i == 0 || i != 0 && (this.cars[base + 18] & 4) == 0
                                                && rivalParams[(i - 1) * 7 + 0] == 2 && (this.cars[base + 18] & 0x4000) == 0) {
                                            this.cars[base + 18] |= 0x4000;
                                            this.cars[base + 10] = 15;
                                        }
                                        // Pickups are counted and marked only for the player, and
                                        // only before it has finished (flag 0x20000).
                                        if ((this.cars[18] & 0x20000) == 0 && i == 0) {
                                            if ((modeFlags & 8) == 0) {
                                                this.itemCount++;
                                            }
                                            collected[visibleObjects[n] >> 1] = 1;
                                        }
                                    }
                                    // After recording the object the scan stops, so at most one
                                    // object is applied per call.
                                    this.cars[base + 20] = visibleObjects[n];
                                    break;
                                }
                                // Outside mode 0x10, type 102 adds an item in mode 8. Otherwise it
                                // adds maxEnergy and clamps to it, which fills the energy to the
                                // maximum whenever it was at least 0.
                                if (objType == 102 && (modeFlags & 0x10) == 0) {
                                    if (i == 0 && (this.cars[18] & 0x20000) == 0) {
                                        if ((modeFlags & 8) != 0) {
                                            this.itemCount++;
                                        } else {
                                            int energyMax = maxEnergy[this.cars[base + 0]];
                                            this.cars[base + 24] += energyMax;
                                            if (this.cars[base + 24] > energyMax) {
                                                this.cars[base + 24] = energyMax;
                                            }
                                        }
                                        collected[visibleObjects[n] >> 1] = 1;
                                    }
                                    this.cars[base + 20] = visibleObjects[n];
                                }
                                break;
                            }
                            // item box: the player gets an item and the rival may get one too
                            if (i == 0) {
                                // The item box maps 104 to item 2, 106 to item 7 and 105 to item
                                // 3, replacing any held item, and restarts the use counter.
                                this.cars[12] = 0;
                                if (objType == 104) {
                                    this.cars[19] = 2;
                                } else if (objType == 106) {
                                    this.cars[19] = 7;
                                } else if (objType == 105) {
                                    this.cars[19] = 3;
                                }
                                // The rival only draws if it holds nothing. The roll 0..99 is
                                // tested against rivalParams entries 3, 2 and 4 in that order as
                                // thresholds. With 10, 40 and 70 a roll of 25 gives item 2, and a
                                // roll of 85 gives nothing.
                                if (this.cars[(rivalIndex + 1) * 27 + 19] == 0) {
                                    int abs = Math.abs(random.next() % 100);
                                    if (abs < rivalParams[rivalSlot * 7 + 3]) {
                                        this.cars[(rivalIndex + 1) * 27 + 19] = 7;
                                    } else if (abs < rivalParams[rivalSlot * 7 + 2]) {
                                        this.cars[(rivalIndex + 1) * 27 + 19] = 2;
                                    } else if (abs < rivalParams[rivalSlot * 7 + 4]) {
                                        this.cars[(rivalIndex + 1) * 27 + 19] = 3;
                                    }
                                    i = 0;
                                    this.cars[(rivalIndex + 1) * 27 + 12] = 0;
                                }
                                // Only the player marks an item box as collected; a rival touching
                                // a box gets nothing here.
                                collected[visibleObjects[n] >> 1] = 1;
                            }
                        }
                        // Whatever the outcome, the first object whose hit box is touched ends the
                        // scan.
                        break;
                    }
                }
            }
            // With no contact this call, the last-object memory is cleared, so the same object can
            // apply again later.
            if ((this.cars[base + 18] & 8) == 0) {
                this.cars[base + 20] = -1;
            }
        } else if (i == idleCarIndex) {
            this.cars[base + 5] = 0;
            if ((this.cars[base + 18] & 2) != 0) {
                this.cars[base + 5] = Integer.MAX_VALUE;
            }
            this.cars[base + 18] &= ~6;
            return;
        }
        // The player steers from the keys only before covering one trackLength, before finishing
        // (0x20000) and while mode 0x20 is off.
        if (i == 0 && this.cars[5] / trackLength < 1 && (this.cars[base + 18] & 0x20000) == 0 && (modeFlags & 0x20) == 0) {
            // player steering from the keys
            if ((this.cars[18] & 0x80) == 0) {
                if ((keyState & 0xf) != 0) {
                    // Any direction key sets 0x400, which the speed code needs before it applies
                    // normal acceleration.
                    this.cars[18] |= 0x400;
                }
                // Steering against the current sign adds steerStep[1] on top of steerStep[0], so
                // reversing is faster; for example, with steps 512 and 1024, 2048 drops to 512 in
                // one call. cars[15] is clamped to ±13824 and keeps its value when no key is held.
                if ((keyState & 8 >> controlShift) != 0) {
                    this.cars[15] -= steerStep[0];
                    if (this.cars[15] > 0) {
                        this.cars[15] -= steerStep[1];
                    }
                    if (this.cars[15] < -13824) {
                        this.cars[15] = -13824;
                    }
                } else if ((keyState & 4 << controlShift) != 0) {
                    this.cars[15] += steerStep[0];
                    if (this.cars[15] < 0) {
                        this.cars[15] += steerStep[1];
                    }
                    if (this.cars[15] > 13824) {
                        this.cars[15] = 13824;
                    }
                }
                // cars[14] is clamped to ±28672. With neither key held it returns toward 0, by
                // steerStep[0] from the right and steerStep[1] from the left, and never passes 0.
                if ((keyState & 1) != 0) {
                    this.cars[14] -= steerStep[0];
                    if (this.cars[14] > 0) {
                        this.cars[14] -= steerStep[1];
                    }
                    if (this.cars[14] < -28672) {
                        this.cars[14] = -28672;
                    }
                } else if ((keyState & 2) != 0) {
                    this.cars[14] += steerStep[0];
                    if (this.cars[14] < 0) {
                        this.cars[14] += steerStep[1];
                    }
                    if (this.cars[14] > 28672) {
                        this.cars[14] = 28672;
                    }
                } else if (this.cars[14] > 0) {
                    this.cars[14] -= steerStep[0];
                    if (this.cars[14] < 0) {
                        this.cars[14] = 0;
                    }
                } else if (this.cars[14] < 0) {
                    this.cars[14] += steerStep[1];
                    if (this.cars[14] > 0) {
                        this.cars[14] = 0;
                    }
                }
            }
        } else {
            // Runs once. It needs the player without 0x20000 and either past one trackLength or in
            // mode 0x20; setting 0x20000 at once blocks a second entry.
            if (i == 0 && ((this.cars[18] & 0x20000) == 0 && this.cars[5] / trackLength >= 1 || (modeFlags & 0x20) != 0)
                    && (this.cars[18] & 0x20000) == 0) {
                // the player has finished: fill in the result table
                this.cars[18] |= 0x20000;
                this.cars[11] = 40;
                // The result is raceTime normally, itemCount in mode 8 and bonusCount in mode
                // 0x10. Negative energy makes it 0, or 5400 in modes 2 and 4.
                int result = this.raceTime;
                if ((modeFlags & 8) != 0) {
                    result = this.itemCount;
                } else if ((modeFlags & 0x10) != 0) {
                    result = bonusCount;
                }
                if (this.cars[24] < 0) {
                    result = 0;
                    if ((modeFlags & 6) != 0) {
                        result = 5400;
                    }
                }
                // In modes 4, 8, 0x10 and 0x20 the positions are reset so that car c is in
                // position 7-c: the player is in 7 and car 7 in 0.
                if ((modeFlags & 0x3c) != 0) {
                    for (int car = 7; car >= 0; car--) {
                        this.cars[car * 27 + 21] = 7 - car;
                    }
                }
                results[this.cars[21] * 3] = this.cars[0];
                results[this.cars[21] * 3 + 1] = result;
                // Each of cars 7..1 writes its type and a generated value into the row of its
                // position.
                for (int car = 7; car > 0; car--) {
                    int carBase = car * 27;
                    results[this.cars[car * 27 + 21] * 3] = this.cars[carBase + 0];
                    int time;
                    if ((modeFlags & 0x18) != 0) {
                        int par = stageParams[stageIndex << 1];
                        // Each car gets the par minus a quarter of par per place from car 7, plus
                        // 0 or 1. With par 1000 a quarter is 250: car 7 gets 750, car 6 500, car 4
                        // 0, and car 3's -250 is clamped to 0.
                        time = par - ((par << 8) / 100 * 25 >> 8) * (7 - car + 1) + (random.next() & 1);
                        if (time < 0) {
                            time = 0;
                        }
                    } else {
                        results[this.cars[carBase + 21] * 3 + 2] = 0;
                        // The third field marks a car that has run out of energy (flag 0x1000).
                        if ((this.cars[carBase + 18] & 0x1000) != 0) {
                            results[this.cars[carBase + 21] * 3 + 2] = 1;
                        }
                        int baseTime = this.raceTime;
                        if (this.cars[24] < 0) {
                            baseTime = trackLength / 1536;
                        }
                        // The time is the base plus 15 per position behind the player, or minus 15
                        // per position ahead, plus random.next() % 4. With raceTime 900 and the
                        // player in position 3, a car in position 5 gets 930 plus the random part.
                        // When the player's energy is negative the base is trackLength / 1536.
                        time = baseTime + 15 * (this.cars[carBase + 21] - this.cars[21]) + random.next() % 4;
                        if ((modeFlags & 4) != 0) {
                            // Mode 4 ignores the player's time: the value is the stage par plus 15
                            // per position.
                            time = stageParams[stageIndex << 1] + 15 * this.cars[carBase + 21] + random.next() % 4;
                        }
                    }
                    results[this.cars[carBase + 21] * 3 + 1] = time;
                }
                if ((modeFlags & 0x1c) != 0) {
                    // move the player's entry to its place in the table
                    for (int pos = 0; pos < 8; pos++) {
                        int row = pos * 3;
                        int entryTime = results[row + 1];
                        int playerTime = results[this.cars[21] * 3 + 1];
                        if ((modeFlags & 4) != 0) {
                            entryTime = results[this.cars[21] * 3 + 1];
                            playerTime = results[row + 1];
                        }
                        // Rows pos..6 move down one place and the old last row is dropped. Row 7's
                        // first two slots serve as the holder for the next row to move, so they
                        // must be read before each overwrite.
                        if (entryTime <= playerTime) {
                            if (pos < 7) {
                                int savedId = results[row];
                                int savedTime = results[row + 1];
                                results[row] = results[this.cars[21] * 3];
                                results[row + 1] = results[this.cars[21] * 3 + 1];
                                this.cars[21] = pos;
                                results[21] = results[(pos + 1) * 3];
                                results[22] = results[(pos + 1) * 3 + 1];
                                for (int k = pos + 1; k < 8; k++) {
                                    results[k * 3] = savedId;
                                    results[k * 3 + 1] = savedTime;
                                    if (k + 1 < 8) {
                                        savedId = results[21];
                                        savedTime = results[22];
                                        results[21] = results[(k + 1) * 3];
                                        results[22] = results[(k + 1) * 3 + 1];
                                    }
                                }
                            }
                            // Setting pos to 8 stops the search after the first placement.
                            pos = 8;
                        }
                    }
                    // Car 7 pairs with rank 0 and car 1 with rank 6. Each car whose rank is at
                    // least the player's new position moves back one place. With the player placed
                    // at 2, cars 5..1 go from positions 2..6 to 3..7.
                    int carNo = 7;
                    int rank = 0;
                    while (carNo > 0) {
                        if (rank >= this.cars[21]) {
                            this.cars[carNo * 27 + 21]++;
                        }
                        carNo--;
                        rank++;
                    }
                }
                int target = stageParams[(stageIndex << 1) + 1];
                int collectedCount = this.itemCount;
                if ((modeFlags & 0x10) != 0) {
                    collectedCount = bonusCount;
                }
                for (int grade = 0; grade < 5; grade++) {
                    // The thresholds are 5, 25, 45, 65 and 85 percent of the target. With target
                    // 100 and 50 collected, the count exceeds 5, 25 and 45, so the grade is 2.
                    if (collectedCount > (5 + grade * 20) * (target << 8) / 100 >> 8) {
                        resultGrade = 0 + grade;
                    }
                }
                // With energy left, mode 0x20 is cleared again after the results are built.
                if (this.cars[24] > 0) {
                    modeFlags &= ~0x20;
                }
                finishTime = this.raceTime;
            }
            // Any car without 0x40 or 0x80 is driven here, including the player once the key
            // branch no longer applies. Such a car gets 0x400 so the speed code accelerates it.
            if ((this.cars[base + 18] & 0xc0) == 0) {
                this.cars[base + 18] |= 0x400;
                if (active != 0) {
                    // computer driver: keep clear of the player, then pick the cheapest lane and height
                    if ((this.cars[base + 18] & 0x10000) == 0) {
                        // A gap beyond ±29184 is shifted by one trackLength. With trackLength
                        // 65536, a gap of -60000 becomes 5536, so the player counts as just ahead.
                        int gap = this.cars[5] % trackLength - this.cars[base + 5] % trackLength;
                        if (gap < -29184) {
                            gap += trackLength;
                        } else if (gap > 29184) {
                            gap -= trackLength;
                        }
                        // If the player is ahead and within 6912 sideways, this car jumps 6912 to
                        // the player's left when it is left of the player and that point stays
                        // inside the road, and otherwise 6912 to the right.
                        if (gap > 0 && Math.abs(this.cars[base + 2] - this.cars[2]) < 6912) {
                            if (this.cars[base + 2] < this.cars[2] && this.cars[2] - 4608 - 2304 > -((roadWidth << 7) - 5120)) {
                                this.cars[base + 2] = this.cars[2] - 4608 - 2304;
                            } else {
                                this.cars[base + 2] = this.cars[2] + 4608 + 2304;
                            }
                        }
                    }
                    // Thirteen lanes, -6..6, are stored at index lane+6, and five height rows;
                    // every cost starts at 20 and the lowest cost wins.
                    int[] laneCost = new int[13];
                    for (int n = 0; n < 13; n++) {
                        laneCost[n] = 20;
                    }
                    int[] heightCost = new int[5];
                    for (int n = 0; n < 5; n++) {
                        heightCost[n] = 20;
                    }
                    int otherBase = 0;
                    int other = 0;
                    // The loop visits slot 0 first, then jumps to slots 9 through 15; slots 1 to 8
                    // are not examined.
                    while (other < 16) {
                        if (other != i && (this.cars[otherBase + 18] & 0x8000) != 0) {
                            int threat = 0;
                            int gapZ = this.cars[otherBase + 5] % trackLength - this.cars[base + 5] % trackLength;
                            if (gapZ < -29184) {
                                gapZ += trackLength;
                            } else if (gapZ > 29184) {
                                gapZ -= trackLength;
                            }
                            // For a car ahead, threat is the number of calls until this car closes
                            // the gap. With a gap of 2560, own speed 1000 plus 256 against 1000,
                            // threat is 10 and each lane the other car covers costs 10 more.
                            if (gapZ > 0) {
                                if (this.cars[base + 8] + 256 > this.cars[otherBase + 8]) {
                                    threat = gapZ / (this.cars[base + 8] + 256 - this.cars[otherBase + 8]);
                                }
                            } else {
                                // A car behind counts only if it has type 51 and is faster, or if
                                // this car's behaviour entry in rivalParams is 1.
                                if (this.cars[otherBase + 0] == 51 && this.cars[base + 8] < this.cars[otherBase + 8]) {
                                    threat = -gapZ / (this.cars[otherBase + 8] - this.cars[base + 8] + 1);
                                }
                                if (rivalParams[rivalSlot * 7 + 1] == 1) {
                                    threat = -gapZ / (this.cars[base + 8] + 1);
                                }
                            }
                            if (threat != 0) {
                                for (int lane = (this.cars[otherBase + 2] - 2304 >> 8) / 20; lane
                                        < (this.cars[otherBase + 2] + 2304 + 5120 >> 8) / 20; lane++) {
                                    if (0 <= lane + 6 && lane + 6 < laneCost.length) {
                                        laneCost[lane + 6] += 20 - threat;
                                    }
                                }
                                int otherY = this.cars[otherBase + 3];
                                // Rows the other car covers cost more, and the row three further
                                // on (mod 5) is made cheaper by the same amount.
                                for (int row = (otherY - 1152 >> 8) / 30; row < (otherY + 1152 >> 8) / 30; row++) {
                                    if (row < heightCost.length) {
                                        heightCost[row] += 20 - threat;
                                        heightCost[(row + 3) % 5] -= 20 - threat;
                                    }
                                }
                            }
                        }
                        if (otherBase == 0) {
                            otherBase = 216;
                            other = 8;
                        }
                        other++;
                        otherBase += 27;
                    }
                    for (int n = 0; n < visibleObjectCount; n++) {
                        int objType = objects[visibleObjects[n] + 1] >> 16 & 0xff;
                        int weight = 0;
                        int gapZ = objects[visibleObjects[n]] % trackLength - this.cars[base + 5] % trackLength;
                        if (gapZ < -29184) {
                            gapZ += trackLength;
                        } else if (gapZ > 29184) {
                            gapZ -= trackLength;
                        }
                        // Objects of types 102..106 that are ahead and less than 20 calls away
                        // lower the cost of their lanes and rows, which draws the car toward them.
                        if (gapZ > 0 && 102 <= objType && objType <= 106) {
                            int threat = gapZ / (this.cars[base + 8] + 1);
                            if (threat != 0 && threat < 20) {
                                int objX = objects[visibleObjects[n] + 1] >> 24 << 8;
                                for (int lane = (objX - 1152 + 2560 >> 8) / 20; lane <= (objX + 1152 + 2560 >> 8) / 20; lane++) {
                                    if (0 <= lane + 6 && lane + 6 < laneCost.length) {
                                        laneCost[lane + 6] -= 20 - threat;
                                    }
                                }
                                int objY = (objects[visibleObjects[n] + 1] >> 8 & 0xff) << 8;
                                for (int row = (objY - 1152 >> 8) / 30; row < (objY + 1152 >> 8) / 30; row++) {
                                    if (row < heightCost.length) {
                                        heightCost[row] -= 20 - threat;
                                    }
                                }
                            }
                        }
                    }
                    int bestRight = 0;
                    int bestLeft = 0;
                    int rightCost = 99999;
                    // The current lane is (x + 2560 >> 8) / 20; x 0 gives lane 0 and x 5120 gives
                    // lane 1. The two scans look right up to lane 6 and left down to lane -6 for
                    // the cheapest lane.
                    for (int lane = (this.cars[base + 2] + 2560 >> 8) / 20; lane <= 6; lane++) {
                        if (lane + 6 >= 0 && laneCost[6 + lane] < rightCost) {
                            rightCost = laneCost[6 + lane];
                            bestRight = lane;
                        }
                    }
                    int leftCost = 99999;
                    for (int lane = (this.cars[base + 2] + 2560 >> 8) / 20; lane >= -6; lane--) {
                        if (lane + 6 < laneCost.length && laneCost[6 + lane] < leftCost) {
                            leftCost = laneCost[6 + lane];
                            bestLeft = lane;
                        }
                    }
                    int target;
                    // A tie goes to the left-hand choice.
                    if (rightCost < leftCost) {
                        target = bestRight;
                    } else {
                        target = bestLeft;
                    }
                    if ((this.cars[base + 2] + 2560 >> 8) / 20 > target) {
                        // The distance to the chosen lane, times 16384, is the steering value
                        // aimed for; cars[14] moves by twice steerStep[0] toward it, or back by
                        // twice steerStep[1] once it has gone past.
                        target = (this.cars[base + 2] + 2560 >> 8) / 20 - target << 14;
                        if (this.cars[base + 14] > -target) {
                            this.cars[base + 14] -= steerStep[0] << 1;
                        } else {
                            this.cars[base + 14] += steerStep[1] << 1;
                        }
                    } else if ((this.cars[base + 2] + 2560 >> 8) / 20 < target) {
                        target = target - (this.cars[base + 2] + 2560 >> 8) / 20 << 14;
                        if (this.cars[base + 14] < target) {
                            this.cars[base + 14] += steerStep[0] << 1;
                        } else {
                            this.cars[base + 14] -= steerStep[1] << 1;
                        }
                    }
                    // target is reused here for the cheapest height row.
                    int bestCost = 99999;
                    for (int row = 0; row < 5; row++) {
                        if (heightCost[row] < bestCost) {
                            bestCost = heightCost[row];
                            target = row;
                        }
                    }
                    // A target row below the current one drives cars[15] to -57344; otherwise it
                    // is set to 28672.
                    int rowDelta = target - (this.cars[base + 3] + 2560 >> 8) / 30;
                    this.cars[base + 18] |= 0x400;
                    if (rowDelta < 0) {
                        this.cars[base + 15] = -57344;
                    } else {
                        this.cars[base + 15] = 28672;
                    }
                } else {
                    int[] carData = this.cars;
                    // Steering and its angle are zeroed and the car is held 4608 inside the road
                    // edges.
                    this.cars[base + 14] = 0;
                    carData[base + 16] = 0;
                    if (this.cars[base + 2] > (roadWidth << 7) - 4608) {
                        this.cars[base + 2] = (roadWidth << 7) - 4608;
                    } else if (this.cars[base + 2] < -(roadWidth << 7) + 4608) {
                        this.cars[base + 2] = -(roadWidth << 7) + 4608;
                    }
                    int segmentStart = 0;
                    for (int s = 0; s <= rivalIndex - 1; s++) {
                        segmentStart += sectionLengths[s];
                    }
                    // The segment index is the first segment of section rivalIndex plus
                    // sectionOffset, wrapped within that section's length.
                    int segment = segmentStart + sectionOffset % sectionLengths[rivalIndex];
                    int tile = -1;
                    int item = 0;
                    // Bits 8..15 of the position are compared with the step distance, so a tile is
                    // read only in the call after the car passes a multiple of 65536 (entry 0) or
                    // the 32768 mark (entry 2).
                    if ((this.cars[base + 5] & 0xff00) < this.cars[base + 8]) {
                        tile = ((roadSegments[segment * 4] & 0xff00) >> 8) + 100 - 1;
                    } else if ((this.cars[base + 5] & 0xff00) < 32768 + this.cars[base + 8]) {
                        tile = ((roadSegments[segment * 4 + 2] & 0xff00) >> 8) + 100 - 1;
                    }
                    // Tile code 101 rolls for an item with the rivalParams thresholds when none is
                    // held. Code 103 gives a 10-tick boost unless the car has flag 4.
                    if (tile == 101 && this.cars[base + 19] == 0) {
                        int abs = Math.abs(random.next() % 100);
                        if (abs < rivalParams[rivalSlot * 7 + 3]) {
                            item = 7;
                        } else if (abs < rivalParams[rivalSlot * 7 + 2]) {
                            item = 2;
                        } else if (abs < rivalParams[rivalSlot * 7 + 4]) {
                            item = 3;
                        }
                        if (item != 0) {
                            this.cars[base + 19] = item;
                            this.cars[base + 12] = 0;
                        }
                    } else if (tile == 103 && (this.cars[base + 18] & 4) == 0) {
                        this.cars[base + 10] = 10;
                        this.cars[base + 18] |= 0x4000;
                    }
                }
                int rivalAhead = 0;
                // rivalAhead becomes 1 when some car 1..7 has a higher position number than the
                // player, energy above 0, and neither flag 0x1000 nor 0x10000.
                for (int other = 1; other < 8; other++) {
                    if (this.cars[other * 27 + 21] > this.cars[21] && this.cars[other * 27 + 24] > 0
                            && (this.cars[other * 27 + 18] & 0x11000) == 0) {
                        rivalAhead = 1;
                    }
                }
                // use the item that is held
                if ((this.cars[18] & 0x20000) == 0 && (this.cars[18] & 0x10) == 0 && rivalAhead == 1) {
                    // Items 5..7 are shots, fired only when the counter passes 20. From 7, three
                    // shots bring it to 4, which is reset to 0.
                    if (this.cars[base + 19] > 4) {
                        if (this.cars[base + 12] > 20) {
                            fireShot(i, 0);
                            this.cars[base + 12] = 0;
                            this.cars[base + 19]--;
                            if (this.cars[base + 19] <= 4) {
                                this.cars[base + 19] = 0;
                            }
                        }
                    } else if (this.cars[base + 19] == 2) {
                        if (this.cars[base + 12] > 20) {
                            spawnEffect(freeEffectSlot(), base);
                        }
                    } else if (this.cars[base + 19] == 3 && (this.cars[base + 5] > this.cars[5]
                            && this.cars[base + 5] > this.cars[5] || this.cars[base + 12] > 50)) {
                        this.cars[base + 19] = 0;
                        this.cars[base + 11] = 30;
                    }
                }
            }
            // In mode 2, the player gets 0x800 while this car's box (±4608 in x and height)
            // overlaps the player's and this car is further along.
            if ((modeFlags & 2) != 0 && (this.cars[18] & 0x20000) == 0 && this.cars[2] - 4608 < this.cars[base + 2] + 4608
                    && this.cars[2] + 4608 > this.cars[base + 2] - 4608 && this.cars[3] - 4608 < this.cars[base + 3] + 4608
                    && this.cars[3] + 4608 > this.cars[base + 3] - 4608 && this.cars[5] < this.cars[base + 5]) {
                this.cars[18] |= 0x800;
            }
        }
        // Flags 0x40 and 0x80, and separately 0x200, are cleared once the timer in cars[26] has
        // run out.
        if ((this.cars[base + 18] & 0x40) != 0 && this.cars[base + 26] <= 0) {
            this.cars[base + 18] &= ~0xc0;
        }
        if ((this.cars[base + 18] & 0x200) != 0 && this.cars[base + 26] <= 0) {
            this.cars[base + 18] &= ~0x200;
        }
        if (this.cars[base + 11] != 0) {
            this.cars[base + 11]--;
        }
        // In mode 2, holding item 2 with 0x800 set charges cars[25] by one per call, up to 5.
        if ((modeFlags & 2) != 0 && (this.cars[base + 18] & 0x800) != 0 && this.cars[base + 19] == 2) {
            this.cars[base + 25]++;
            if (this.cars[base + 25] > 5) {
                this.cars[base + 25] = 5;
            }
        }
        // speed: pick the acceleration row of the speed table
        int speedIndex = (this.cars[0] >> 1) * 12;
        speedIndex += 4;
        int section = ((cameraZ + 65536) % trackLength & ~0xffff) >> 16;
        // Rivals more than 5888 ahead of the player use offset 0. Those less than 2304 ahead,
        // without flag 4 and outside the last 65536-long section, use offset 6 instead of 4.
        if (i != 0) {
            if (this.cars[base + 5] > this.cars[5] + 8192 - 2304) {
                speedIndex -= 4;
            } else if ((this.cars[base + 18] & 4) == 0 && section != (trackLength >> 16) - 1 && this.cars[base + 5] < this.cars[5] + 2304) {
                speedIndex += 2;
            }
        }
        int accel = 0;
        if ((this.cars[base + 18] & 2) != 0) {
            speedIndex = (this.cars[0] >> 1) * 12 + 10;
            // Acceleration shrinks as speed grows: a row value of 1200 at speed 2560 gives 1200 /
            // (10 + 1) = 109.
            accel = speedTable[speedIndex] / ((this.cars[base + 9] >> 8) + 1);
        } else if ((this.cars[base + 18] & 4) != 0 && i != rivalIndex + 1) {
            speedIndex = (this.cars[0] >> 1) * 12;
            accel = speedTable[speedIndex] / ((this.cars[base + 9] >> 8) + 1);
        } else if ((this.cars[base + 18] & 0x400) != 0) {
            if ((this.cars[base + 18] & 0x4000) != 0) {
                int boostRow = (this.cars[0] >> 1) * 12 + 6;
                if (i != 0) {
                    speedIndex = boostRow + (rivalParams[(i - 1) * 7 + 0] << 1);
                } else {
                    speedIndex = boostRow + (carBoostType[this.cars[0]] << 1);
                }
            }
            accel = speedTable[speedIndex] / ((this.cars[base + 9] >> 8) + 1);
        }
        // The row's ceiling times 256 >> 8 equals the ceiling itself when no overflow occurs.
        // Above it the car brakes, by 128 for rivals without flag 2 and by 96 otherwise.
        if (this.cars[base + 9] + accel > speedTable[speedIndex + 1] * 256 >> 8) {
            if (i != 0 && (this.cars[base + 18] & 2) == 0) {
                accel = -128;
            } else {
                accel = -96;
            }
        }
        this.cars[base + 13] = accel;
        this.cars[base + 9] += accel;
        // The top speed is normally entry 11 of the block. Rivals without 0x400 are held to 1536,
        // and cars with flag 4 (other than car rivalIndex+1) match the player's speed.
        int topRow = (this.cars[0] >> 1) * 12 + 10;
        int topSpeed = speedTable[topRow + 1];
        if (i != 0 && (this.cars[base + 18] & 0x400) == 0) {
            topSpeed = 1536;
        }
        if ((this.cars[base + 18] & 4) != 0 && i != rivalIndex + 1) {
            topSpeed = this.cars[9];
        }
        // Inactive cars more than 5888 behind the player, without flag 4, use entry 7 as their top
        // speed. Those already past the player stop and lose 0x400.
        if (active == 0) {
            if (this.cars[base + 5] < this.cars[5] + 8192 - 2304 && (this.cars[base + 18] & 4) == 0) {
                int row = (this.cars[0] >> 1) * 12 + 6;
                topSpeed = speedTable[row + 1];
            } else if (this.cars[base + 5] > this.cars[5]) {
                topSpeed = 0;
                this.cars[base + 18] &= ~0x400;
            }
        }
        // The player loses 48 speed in every call while steering sideways.
        if (this.cars[14] != 0 && i == 0) {
            this.cars[9] -= 48;
        }
        // Speed never drops below 614. The top-speed clamp does not apply with flag 2.
        if (this.cars[base + 9] < 614) {
            this.cars[base + 9] = 614;
        } else if (this.cars[base + 9] > topSpeed && (this.cars[base + 18] & 2) == 0) {
            this.cars[base + 9] = topSpeed;
        }
        // The boost lasts while cars[10] counts down; at 0 flag 0x4000 is cleared.
        if (this.cars[base + 10] != 0) {
            this.cars[base + 10]--;
        } else {
            this.cars[base + 18] &= ~0x4000;
        }
        if (this.cars[base + 26] > 0) {
            this.cars[base + 26]--;
        }
        // movement
        this.cars[base + 16] -= this.cars[base + 16] - this.cars[base + 14];
        this.cars[base + 17] -= this.cars[base + 17] - this.cars[base + 15];
        // The steering value >> 8 is masked to 0..511 before sin is called. For example, -28672
        // gives -112, which masks to 400.
        this.cars[base + 6] = this.cars[base + 9] * sin(this.cars[base + 16] >> 8 & 0x1ff) >> 16;
        // A car out of energy drifts sideways at a fixed rate, with sin(24) on the right and
        // sin(488) on the left. For the player it also sets mode 0x20, which ends the race.
        if ((this.cars[base + 18] & 0x1000) != 0) {
            this.cars[base + 6] = 4864 * sin(24) >> 16;
            if (this.cars[base + 2] < 0) {
                this.cars[base + 6] = 4864 * sin(488) >> 16;
            }
            if (i == 0 && (this.cars[18] & 0x20000) == 0) {
                modeFlags |= 0x20;
            }
        }
        // The forward step is speed times paramBytes[128] * 655 >> 16; with 100 and speed 2560 it
        // is 2558, about one percent per unit.
        this.cars[base + 8] = this.cars[base + 9] * (paramBytes[128] * 655) >> 16;
        this.cars[base + 7] = (this.cars[base + 9] >> 2) * sin(this.cars[base + 17] >> 7 & 0x1ff) >> 16;
        this.cars[base + 5] += this.cars[base + 8];
        // cars[4] is the position wrapped to 0..131071, which projZ builds on.
        this.cars[base + 4] = (this.cars[base + 5] + 131072) % 131072;
        if (i == 0) {
            // The player moves sideways by four times its lateral speed, but only while within the
            // road bounds, or when out of energy.
            if (this.cars[2] <= (roadWidth << 7) + 5120 && this.cars[2] >= -((roadWidth << 7) + 5120) || (this.cars[18] & 0x1000) != 0) {
                this.cars[2] += this.cars[6] << 2;
            }
            if ((this.cars[18] & 0x80) == 0 && (this.cars[18] & 0x20000) == 0 && (keyState & 0xc) != 0) {
                // The horizon follows the climb only while it stays within 24..viewHeight-24. The
                // height itself changes only while key bit 4 or 8 is held.
                if (23 < horizonY - (this.cars[7] >> 7) && horizonY - (this.cars[7] >> 7) < viewHeight - 23) {
                    horizonY -= this.cars[7] >> 7;
                }
                this.cars[3] += this.cars[7] << 2;
            }
        } else {
            this.cars[base + 2] += this.cars[base + 6] << 2;
            this.cars[base + 3] += this.cars[base + 7] << 2;
        }
        // Energy at or below 0 is pinned to 0 and sets 0x1000. finishTime is taken only the first
        // time.
        if (this.cars[base + 24] <= 0) {
            if ((this.cars[base + 18] & 0x1000) == 0) {
                finishTime = this.raceTime;
            }
            this.cars[base + 24] = 0;
            this.cars[base + 18] |= 0x1000;
        }
        if ((this.cars[base + 18] & 0x1000) == 0) {
            // Cars with energy are kept within 5120 beyond either road edge.
            if (this.cars[base + 2] > (roadWidth << 7) + 5120) {
                this.cars[base + 2] = (roadWidth << 7) + 5120;
            } else if (this.cars[base + 2] < -((roadWidth << 7) + 5120)) {
                this.cars[base + 2] = -((roadWidth << 7) + 5120);
            }
        }
        // Height stays between 0 and (viewHeight - 22) << 8, and vertical speed pointing past the
        // limit is zeroed.
        if (this.cars[base + 3] < 0) {
            this.cars[base + 3] = 0;
            if (this.cars[base + 7] < 0) {
                this.cars[base + 7] = 0;
            }
        }
        if (this.cars[base + 3] > viewHeight - 22 << 8) {
            this.cars[base + 3] = viewHeight - 22 << 8;
            if (this.cars[base + 7] > 0) {
                this.cars[base + 7] = 0;
            }
        }
        if (i == 0) {
            // At ground level the player sets bit 1, loses 1 energy, and above speed 768 loses
            // 512/2432 of its speed: 2432 drops to 1920.
            if (this.cars[3] == 0) {
                this.cars[18] |= 1;
                if (this.cars[9] > 768) {
                    this.cars[9] -= 512 * this.cars[9] / 2432;
                }
                this.cars[24]--;
            }
            // the player uses the held item
            if (this.cars[5] / trackLength < 1 && (this.cars[18] & 0x80) == 0 && (this.cars[18] & 0x20000) == 0) {
                if ((keyPressed & 0x10) != 0) {
                    // Item 2 needs a full charge of 5 in cars[25] before the key fires it, and the
                    // charge then restarts at 0.
                    if (this.cars[19] != 0 && this.cars[19] == 2 && this.cars[25] == 5) {
                        spawnEffect(freeEffectSlot(), 0);
                        this.cars[25] = 0;
                    }
                } else if (this.cars[19] > 4 && (this.cars[18] & 0x800) != 0 && this.cars[12] > 5) {
                    // Shots go to car rivalIndex+1, or to secondRivalIndex+1 once the player is
                    // past the first rival.
                    int target = rivalIndex + 1;
                    if (this.cars[5] > this.cars[target * 27 + 5]) {
                        target = secondRivalIndex + 1;
                    }
                    fireShot(0, target);
                    this.cars[12] = 0;
                    this.cars[19]--;
                    if (this.cars[19] <= 4) {
                        this.cars[19] = 0;
                    }
                } else if (this.cars[19] == 3 && (this.cars[18] & 0x10) != 0) {
                    this.cars[11] = 40;
                    this.cars[19] = 0;
                }
            }
        }
    }
}
