/*
 * Advances the race by one frame for one car, keeping every car's state as a 27-int record in the
 * shared entities array and changing it in place. Each call first tests the car against the
 * track's draw records for pickups. It then either reads car 0's input bits, ranks the whole field
 * once car 0 finishes, or picks an AI lane from cost grids. Last, it turns patchTable rates into
 * speed, velocity and position, with clamps at the edges. achievementFlags selects the race
 * variant and is read all through the method. Every call for a car other than 0 first clears car
 * 0's 0x800 flag, so car 0's next call sees only what the latest other car left behind.
 */
package MACH;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Holds the race state as public fields that simulatePhysics reads and writes; most array fields
 * are flat tables read at fixed strides rather than lists of objects.
 */
public final class GameView extends GameCanvas implements Runnable, PlayerListener
{
    public long startTime;
    public long lastFrameTime;
    public long elapsedTime = 0L;
    /**
     * Sets the vertical range: a car's offset 3 is clamped to (screenHeight - 135) << 8, and
     * scrollOffset2 is kept strictly between 47 and screenHeight - 47.
     */
    public static int screenHeight = 320;
    public static boolean initialized = false;
    public int frameCounter = 0;
    public static int mode;
    /**
     * Input bits for car 0: bits 1 and 2 drive offset 14, bits 4 and 8 drive offset 15 (which one
     * lowers it depends on mirrorState), and bit 4 or 8 also enables vertical motion.
     */
    public int itemSpacing;
    /**
     * Only bit 16 is read here; when item 2 has charged offset 25 to 5, it makes car 0 fill a free
     * slot.
     */
    public int keyPressed2;
    /**
     * Supplies nextRandom for item rolls and ranking jitter; results are taken modulo 100 or 4,
     * with Math.abs where a value from 0 to 99 is needed.
     */
    public Sprite inputSource;
    /**
     * Camera track position; the 65536-unit segment just ahead of it decides whether AI cars may
     * use the close-range acceleration row.
     */
    public int cameraX3;
    /**
     * Car 0's lateral velocity (offset 6) shifted right by 9, negated and clamped to -3..3.
     */
    public int facing;
    /**
     * Read as 0 or 1: with 0, itemSpacing bit 8 lowers offset 15 and bit 4 raises it; with 1 the
     * two swap.
     */
    public byte mirrorState;
    /**
     * Row selector into cellSizes, which holds two ints per key.
     */
    public int colKey;
    /**
     * Grade from 0 to 4, set at the finish from the score against cellSizes thresholds; it stays
     * unchanged when no threshold is passed.
     */
    public int currentColor;
    /**
     * Finish order as 8 rows of 3 ints (a car's offset 0, its score, a flag copied from 0x1000),
     * indexed by each car's offset 21.
     */
    public int[] positionTable;
    /**
     * Race-variant bits: 2 enables contact checks with car 0, 8 and 16 change pickups and scoring,
     * 32 forces the finish, and the masks 24, 28 and 60 choose the ranking rules.
     */
    public int achievementFlags;
    /**
     * Car n's record starts at n * 27; the lane scan reads records up to index 15. Offset 5 grows
     * by offset 8 each frame, 2 and 3 are lateral and vertical position, 9 is the speed behind
     * offsets 6 to 8, 18 the flag word and 19 the held item code.
     */
    public int[] entities;
    /**
     * Incremented by 'g' contacts when achievementFlags bit 8 is clear and by 'f' contacts when it
     * is set; it is the finish score under bit 8 and the default grading input.
     */
    public int bonusValue;
    /**
     * Finish score and grading input under achievementFlags bit 16.
     */
    public int bufferLen;
    /**
     * Per-type boost step for car 0: doubled and added to the patchTable row index while flag
     * 0x4000 is set.
     */
    public int[] attackTable;
    /**
     * Per-type cap for offset 24; an 'f' contact refills offset 24 up to it.
     */
    public int[] lengthTable;
    /**
     * Two steering rates: [0] moves offsets 14 and 15 in the pressed direction, and [1] is added
     * on top while the value is still on the other side of zero, and is also used to ease back
     * from negative values.
     */
    public int[] lfoTable;
    /**
     * 12 ints per pair of car types, starting at (type >> 1) * 12; an even position holds an
     * acceleration numerator and the next position the speed limit paired with it.
     */
    public int[] patchTable;
    /**
     * Road half-width in units of 128; the lateral clamps use countdown * 128 plus or minus fixed
     * margins.
     */
    public int countdown;
    /**
     * Vertical scroll value moved by car 0's vertical velocity; it starts at 128.
     */
    public int scrollOffset2 = 128;
    /**
     * Only entry 128 is read here, as the forward-speed scale.
     */
    public byte[] sineTable;
    /**
     * Output slots that the code reads right after each projectPoint call; the contact test saves
     * the first result before it projects again.
     */
    public int clipX;
    public int clipY;
    /**
     * Larger values give a smaller depth and so a wider sideways shift th0 of a record's hit box.
     */
    public int depthScale;
    /**
     * Lap length: offset 5 divided by it gives the lap count, positions are compared modulo it,
     * and its upper 16 bits count 65536-unit segments.
     */
    public int trackLength;
    /**
     * 4 ints per script step; bits 8 to 15 of entries 0 and 2 give event codes for cars without
     * flag 0x8000.
     */
    public int[] laneFlags;
    /**
     * Step counts per segment; the segments before currentSlot are summed to find where the
     * current one starts in laneFlags.
     */
    public int[] segmentLengths;
    /**
     * Car currentSlot + 1 gets a random item when car 0 picks one up, and it is exempt from the
     * flag-0x4 speed rules; car 0 also reads aiParams row currentSlot.
     */
    public int currentSlot;
    /**
     * finishIndex + 1 is the hit target when car 0 is already ahead of car currentSlot + 1.
     */
    public int finishIndex;
    /**
     * A car with this index and no flag 0x8000 is reset and skips the rest of the update.
     */
    public int hitIndex;
    /**
     * Step counter into the current laneFlags segment, wrapped by that segment's length.
     */
    public int moveIndex;
    /**
     * 7 ints per AI car in row carId - 1: column 0 is compared with 2 and doubled into the boost
     * row index, column 1 equal to 1 makes cars behind count in lane costs, and columns 2 to 4 are
     * item-roll thresholds out of 100.
     */
    public int[] aiParams;
    /**
     * Two ints per colKey: the first sets AI finish scores in the ranked variants, the second
     * scales the five grade thresholds.
     */
    public int[] cellSizes;
    /**
     * Copied into animPhaseB at the finish and when a car's offset 24 runs out; it is also car 0's
     * default finish score.
     */
    public int animFrame;
    public int animPhaseB;
    /**
     * Two ints per record, starting at commandOffsets[i]: word 0 is a track position, and word 1
     * packs signed x in bits 24-31, the kind in bits 16-23 and y in bits 8-15.
     */
    public int[] drawCommands;
    /**
     * Set to 1 at commandOffsets[i] >> 1 when car 0 collects that record.
     */
    public int[] accTable;
    /**
     * Start index of each record in drawCommands; the value shifted right by 1 indexes accTable.
     */
    public int[] commandOffsets;
    /**
     * Number of entries of commandOffsets that are read.
     */
    public int commandTotal;
    public int[] lineA;

    // Advances one car for a frame: pickups, steering or AI, race finish, speed and position.
    // Each car uses 27 ints in entities, starting at carId * 27.
    private void simulatePhysics(int carId)
    {
        int angle = this.entities[(carId * 27) + 4] + 512;
        // Adding 131072 before the modulo keeps the angle in 0..131071 for any input above
        // -131072; for example offset 4 of 131000 gives 131512, then 262584 % 131072 = 440.
        angle = (angle + 131072) % 131072;

        // aiParams row for item rolls and tracking: car 0 borrows row currentSlot, and other cars
        // use their own row carId - 1.
        int prevCar = carId == 0 ? currentSlot : carId - 1;
        int startTrack = 0;
        // Flag 0x8000 selects the contact scan and the cost-based steering below; without it the
        // car follows the laneFlags script, and the car equal to hitIndex leaves early.
        if((this.entities[(carId * 27) + 18] & 0x8000) != 0)
        {
            startTrack = 1;
        }

        // Car 0's 0x800 bit is cleared on every call for another car, and on car 0's own call only
        // under achievementFlags bit 16, where the scan below can set it again.
        if(carId != 0)
        {
            this.entities[18] &= 0xfffff7ff;
        }
        else if((achievementFlags & 16) != 0)
        {
            this.entities[18] &= 0xfffff7ff;
        }

        // Clears bits 0x1 and 0x8, which this call sets again if the car is on the ground or
        // touches a record.
        this.entities[(carId * 27) + 18] &= 0xfffffff6;

        // Frames since the last item event; the checks against 5, 20 and 50 below read it, and
        // item events reset it to 0.
        this.entities[(carId * 27) + 12]++;

        if(startTrack != 0)
        {
            // Builds the car's contact window from d6 to d7: 768 behind to 1536 ahead, with 2688
            // less ahead when offset 8 exceeds 5120, and wrapped by trackLength.
            int d7 = this.entities[(carId * 27) + 5];
            d7 += 1536;
            d7 %= trackLength;

            if(this.entities[(carId * 27) + 8] > 5120)
            {
                d7 -= '\u0a80';
            }

            int d6 = this.entities[(carId * 27) + 5];
            d6 -= 768;
            d6 += trackLength;
            d6 %= trackLength;

            // The loop ends with break at the first record whose box overlaps, so a car triggers
            // at most one record per frame.
            for(int d5 = 0; d5 < commandTotal; d5++)
            {
                // Kind byte from bits 16-23 of word 1; the kinds handled are 'f' through 'j',
                // which are 102 to 106.
                int d4 = (drawCommands[commandOffsets[d5] + 1] & 16711680) >> 16;

                // Under bit 16, an 'f' record sets car 0's 0x800 flag and stores the record's
                // offset in offset 25 when car 0's projected box overlaps it and car 0 is less
                // than 16384 behind it; it uses car 0's position whichever car is being updated.
                if((achievementFlags & 16) != 0)
                {
                    projectPoint(this.entities[2], this.entities[3], angle, false);

                    // projectPoint's result is read back from clipX and clipY, so the car's point
                    // is saved in a6 and a5 before the record is projected.
                    int a6 = this.clipX;
                    int a5 = this.clipY;
                    projectPoint((drawCommands[commandOffsets[d5] + 1] >> 24) << 8, ((drawCommands[commandOffsets[d5] + 1] >> 8) & 255) << 8, angle, true);

                    if((d4 == 'f') && (a6 - 53 < this.clipX + 12) && (a6 + 53 > this.clipX - 12) && (a5 - 53 < this.clipY + 6) && (a5 + 53 > this.clipY - 6))
                    {
                        int d3 = (this.entities[5] % trackLength) - (drawCommands[commandOffsets[d5] + 0] % trackLength);
                        if(d3 < 0)
                        {
                            if(Math.abs(d3) < 16384)
                            {
                                this.entities[18] |= 0x800;
                                this.entities[25] = commandOffsets[d5];
                            }
                        }
                    }
                }

                // Record window from 1792 before to 1024 after its position, wrapped the same way.
                int d2 = (drawCommands[commandOffsets[d5] + 0] + 1024) % trackLength;
                int d1 = (drawCommands[commandOffsets[d5] + 0] - 1792) + trackLength;
                d1 %= trackLength;

                // Compares the two windows, with one case for each way the intervals can wrap past
                // trackLength. Example: trackLength 100000, a record at 50000 gives 48208..51024,
                // and a car at 49000 gives 48232..50536; the first case holds, so the hit box test
                // follows.
                if(((d1 < d2) && (d6 < d7) && (d7 > d1)) && (d6 < d2) || (d1 > d2) && (d6 < d7) && (d7 > d1) && (d6 > d2) || ((d1 > d2) && (d6 > d7) && (d7 < d1)) && (d6 > d2) || ((d1 < d2) && (d6 > d7) && (d7 > d1)) && (d6 > d2))
                {
                    this.projectPoint(this.entities[(carId * 27) + 2], this.entities[(carId * 27) + 3], angle, false);

                    int a6 = this.clipX;
                    int a5 = this.clipY;

                    int d3 = drawCommands[commandOffsets[d5] + 1] >> 24;
                    int d0x = (drawCommands[commandOffsets[d5] + 1] >> 8) & 255;
                    d3 <<= 8;

                    this.projectPoint(d3, d0x << 8, angle, true);

                    // Example: depthScale 44000 gives (55188 - 44000) / 881 = 12, so th1 = 40 and
                    // th0 = 40 + 20 = 60. Depth is clamped to 0..51, which keeps th1 between 1 and
                    // 52.
                    int depth = 55188;
                    depth -= depthScale;
                    depth /= 881;

                    if(depth < 0)
                    {
                        depth = 0;
                    }
                    else if(depth >= 52)
                    {
                        depth = 51;
                    }

                    int th1 = 52;
                    th1 -= depth;
                    int th0 = th1 >> 1;
                    th0 += th1;
                    // th0 moves the record's box toward the side its x lies on and is zero for a
                    // record at x 0.
                    if(d3 < 0)
                    {
                        th0 = -th0;
                    }
                    else if(d3 == 0)
                    {
                        th0 = 0;
                    }

                    // Box test: the car's projected point with a margin of ±53 against the
                    // record's point with ±26, shifted by th0 sideways.
                    if((a6 - 53 < this.clipX + th0 + 26) && (a6 + 53 > this.clipX + th0 - 26) && (a5 - 53 < this.clipY + 26) && (a5 + 53 > this.clipY - 26))
                    {
                        // Marks contact for this frame; when nothing is touched, offset 20 is
                        // cleared after the loop, so the same record can fire again only after the
                        // car has left it.
                        this.entities[(carId * 27) + 18] |= 0x0008;

                        // Offset 20 holds the last record that fired, so staying inside one
                        // record's box fires it only once.
                        if(this.entities[(carId * 27) + 20] != commandOffsets[d5])
                        {
                            if((d4 == 'h') || (d4 == 'j') || (d4 == 'i'))
                            {
                                // Only car 0 collects 'h', 'j' and 'i', storing item codes 2, 7
                                // and 3 in offset 19 and resetting its frame counter.
                                if(carId == 0)
                                {
                                    this.entities[12] = 0;

                                    if(d4 == 'h')
                                    {
                                        this.entities[19] = 2;
                                    }
                                    else if(d4 == 'j')
                                    {
                                        this.entities[19] = 7;
                                    }
                                    else if(d4 == 'i')
                                    {
                                        this.entities[19] = 3;
                                    }

                                    // If car currentSlot + 1 holds nothing, it also rolls an item.
                                    // Columns 3, 2 and 4 are tested in that order, so with 10, 40
                                    // and 70 a roll of 5 gives 7, 25 gives 2, 60 gives 3 and 85
                                    // gives nothing.
                                    if(this.entities[((currentSlot + 1) * 27) + 19] == 0)
                                    {
                                        // A negative random value makes % 100 negative, so
                                        // Math.abs folds the result into 0..99.
                                        int d0x2 = Math.abs(inputSource.nextRandom() % 100);

                                        if(d0x2 < aiParams[(prevCar * 7) + 3])
                                        {
                                            this.entities[((currentSlot + 1) * 27) + 19] = 7;
                                        }
                                        else if(d0x2 < aiParams[(prevCar * 7) + 2])
                                        {
                                            this.entities[((currentSlot + 1) * 27) + 19] = 2;
                                        }
                                        else if(d0x2 < aiParams[(prevCar * 7) + 4])
                                        {
                                            this.entities[((currentSlot + 1) * 27) + 19] = 3;
                                        }

                                        carId = 0;
                                        this.entities[((currentSlot + 1) * 27) + 12] = 0;
                                    }

                                    accTable[commandOffsets[d5] >> 1] = 1;
                                }
                            }
                            else if(d4 == 'g')
                            {
                                // A 'g' record acts only above the ground (offset 3 > 0) and with
                                // flag 0x40 clear. It starts a 15-frame 0x4000 boost for car 0, or
                                // for an AI car with aiParams column 0 equal to 2, no flag 0x4 and
                                // no running boost.
                                if(this.entities[(carId * 27) + 3] > 0)
                                {
                                    if((this.entities[(carId * 27) + 18] & 0x40) == 0)
                                    {
                                        if((carId == 0) || (carId != 0) && ((this.entities[(carId * 27) + 18] & 0x04) == 0) && (aiParams[((carId - 1) * 7) + 0] == 2) && ((this.entities[(carId * 27) + 18] & 0x4000) == 0))
                                        {
                                            this.entities[(carId * 27) + 18] |= 0x4000;
                                            this.entities[(carId * 27) + 10] = 15;
                                        }
                                        if((this.entities[18] & 0x20000) == 0)
                                        {
                                            if(carId == 0)
                                            {
                                                if((achievementFlags & 8) == 0)
                                                {
                                                    this.bonusValue++;
                                                }
                                                accTable[commandOffsets[d5] >> 1] = 1;
                                            }
                                        }
                                    }
                                }
                                // Stored even when nothing applied, so the record does not fire
                                // again while its box still overlaps.
                                this.entities[(carId * 27) + 20] = commandOffsets[d5];
                            }
                            else if(d4 == 'f')
                            {
                                if((achievementFlags & 16) == 0)
                                {
                                    if(carId == 0)
                                    {
                                        if((this.entities[18] & 0x20000) == 0)
                                        {
                                            int d7x;
                                            if((achievementFlags & 8) != 0)
                                            {
                                                this.bonusValue++;
                                            }
                                            else
                                            {
                                                // Refills offset 24 up to lengthTable[type]: with a
                                                // cap of 100, 30 becomes 130 and then 100, while -20
                                                // becomes 80.
                                                d7x = lengthTable[this.entities[(carId * 27) + 0]];

                                                this.entities[(carId * 27) + 24] += d7x;
                                                if(this.entities[(carId * 27) + 24] > d7x)
                                                {
                                                    this.entities[(carId * 27) + 24] = d7x;
                                                }
                                            }
                                            accTable[commandOffsets[d5] >> 1] = 1;
                                        }
                                    }
                                    this.entities[(carId * 27) + 20] = commandOffsets[d5];
                                }
                            }
                        }
                        break;
                    }
                }
            }
            if((this.entities[(carId * 27) + 18] & 0x08) == 0)
            {
                this.entities[(carId * 27) + 20] = -1;
            }
        }
        else if(carId == hitIndex)
        {
            // For the hitIndex car without 0x8000, offset 5 becomes 0, or Integer.MAX_VALUE when
            // flag 0x2 is set; flags 0x2 and 0x4 are cleared and no motion is applied this frame.
            this.entities[(carId * 27) + 5] = 0;

            if((this.entities[(carId * 27) + 18] & 2) != 0)
            {
                this.entities[(carId * 27) + 5] = 2147483647;
            }
            this.entities[(carId * 27) + 18] &= 0xfffffff9;
            return;
        }

        // Direct input for car 0 applies only on the first lap, before the 0x20000 finish flag and
        // while achievementFlags bit 32 is off; flag 0x80 blocks the input without taking the
        // other branch.
        if((carId == 0) && ((this.entities[5] / trackLength) < 1) && ((this.entities[(carId * 27) + 18] & 0x20000) == 0) && ((achievementFlags & 32) == 0))
        {
            if((this.entities[18] & 0x80) == 0)
            {
                // Any direction bit sets 0x400, the flag that lets the acceleration step below use
                // the current patchTable row.
                if((itemSpacing & 15) != 0)
                {
                    this.entities[18] |= 0x0400;
                }
                // 8 >> 0 is 8 and 4 << 0 is 4, while with mirrorState 1 they are 4 and 8, so
                // mirrorState swaps which key lowers offset 15.
                int d7 = (8 >> this.mirrorState);
                if((itemSpacing & d7) != 0)
                {
                    // Offset 15 moves by lfoTable[0], plus lfoTable[1] while still on the other
                    // side of zero, so reversing is faster; it is clamped to ±13824 and, unlike
                    // offset 14, never eases back to zero.
                    this.entities[15] -= lfoTable[0];
                    if(this.entities[15] > 0)
                    {
                        this.entities[15] -= lfoTable[1];
                    }
                    if(this.entities[15] < -13824)
                    {
                        this.entities[15] = -13824;
                    }
                }
                else
                {
                    d7 = (4 << this.mirrorState);
                    if((itemSpacing & d7) != 0)
                    {
                        this.entities[15] += lfoTable[0];
                        if(this.entities[15] < 0)
                        {
                            this.entities[15] += lfoTable[1];
                        }
                        if(this.entities[15] > 13824)
                        {
                            this.entities[15] = 13824;
                        }
                    }
                }
                // Offset 14 uses bits 1 and 2 with a limit of ±28672. With neither bit pressed it
                // eases back to zero without passing it: 500 with lfoTable[0] = 300 becomes 200,
                // then 0 rather than -100.
                if((itemSpacing & 1) != 0)
                {
                    this.entities[14] -= lfoTable[0];
                    if(this.entities[14] > 0)
                    {
                        this.entities[14] -= lfoTable[1];
                    }
                    if(this.entities[14] < -28672)
                    {
                        this.entities[14] = -28672;
                    }
                }
                else
                {
                    d7 = 2;
                    if((itemSpacing & d7) != 0)
                    {
                        this.entities[14] += lfoTable[0];
                        if(this.entities[14] < 0)
                        {
                            this.entities[14] += lfoTable[1];
                        }
                        if(this.entities[14] > 28672)
                        {
                            this.entities[14] = 28672;
                        }
                    }
                    else
                    {
                        if(this.entities[14] > 0)
                        {
                            this.entities[14] -= lfoTable[0];
                            if(this.entities[14] < 0)
                            {
                                this.entities[14] = 0;
                            }
                        }
                        else
                        {
                            if(this.entities[14] < 0)
                            {
                                this.entities[14] += lfoTable[1];
                                if(this.entities[14] > 0)
                                {
                                    this.entities[14] = 0;
                                }
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // Runs once for car 0, when it completes a lap or bit 32 forces the finish, because it
            // sets 0x20000 at once. It fills positionTable and currentColor and starts a 40-frame
            // offset 11 count.
            if((carId == 0) && ((((this.entities[18] & 0x20000) == 0) && ((this.entities[5] / trackLength) >= 1)) || ((achievementFlags & 32) != 0)) && ((this.entities[18] & 0x20000) == 0))
            {
                this.entities[18] |= 0x20000;

                this.entities[11] = 40;

                int d6;
                // Car 0's score: bonusValue under bit 8, bufferLen under bit 16, otherwise
                // animFrame.
                if((achievementFlags & 8) != 0)
                {
                    d6 = this.bonusValue;
                }
                else
                {
                    d6 = this.animFrame;
                    if((achievementFlags & 16) != 0)
                    {
                        d6 = this.bufferLen;
                    }
                }

                // A negative offset 24 at the finish sets the score to 0, or to 5400 under bit 2
                // or 4.
                if(this.entities[24] < 0)
                {
                    d6 = 0;
                    if((achievementFlags & 6) != 0)
                    {
                        d6 = 5400;
                    }
                }

                // Under bits 4, 8, 16 or 32 the slots are reset so that car n sits at 7 - n, which
                // puts car 0 last before it is reinserted below.
                if((achievementFlags & 60) != 0)
                {
                    for(int i2 = 7; i2 >= 0; i2--)
                    {
                        this.entities[(i2 * 27) + 21] = 7 - i2;
                    }
                }

                // Row layout: [slot * 3] holds the car's offset 0, [+1] its score and [+2] a flag.
                this.positionTable[this.entities[21] * 3] = this.entities[0];
                this.positionTable[(this.entities[21] * 3) + 1] = d6;

                int car = 7;

                while(car > 0)
                {
                    int slot = this.entities[(car * 27) + 21];
                    this.positionTable[slot * 3] = this.entities[car * 27];

                    if((achievementFlags & 24) != 0)
                    {
                        // Ranked AI scores drop by a quarter of the first cellSizes value per
                        // place. Example: 200 gives ((51200 / 100) * 25) >> 8 = 50, so car 7
                        // scores 150 or 151, while car 1's 200 - 350 is clamped to 0.
                        int d7x = this.cellSizes[this.colKey << 1];

                        int d1x = ((d7x << 8) / 100 * 25) >> 8;

                        d1x *= (7 - car) + 1;

                        int d0x2 = d7x - d1x;
                        d0x2 += inputSource.nextRandom() & 1;
                        if(d0x2 < 0)
                        {
                            d0x2 = 0;
                        }
                        d6 = d0x2;
                    }
                    else
                    {
                        this.positionTable[(slot * 3) + 2] = 0;

                        if((this.entities[(car * 27) + 18] & 0x1000) != 0)
                        {
                            this.positionTable[(slot * 3) + 2] = 1;
                        }

                        // Otherwise the score steps 15 per slot away from car 0's slot, plus
                        // jitter of -3..3, since nextRandom() % 4 keeps the sign.
                        d6 = this.animFrame;

                        if(this.entities[24] < 0)
                        {
                            d6 = (trackLength / 1536);
                        }

                        d6 += 15 * (slot - this.entities[21]);
                        d6 += (inputSource.nextRandom() % 4);

                        // Under bit 4 the score is built from the first cellSizes value instead of
                        // animFrame.
                        if((achievementFlags & 4) != 0)
                        {
                            int a5 = this.cellSizes[this.colKey << 1];
                            a5 += slot * 15;
                            a5 += inputSource.nextRandom() % 4;
                            d6 = a5;
                        }
                    }

                    this.positionTable[(slot * 3) + 1] = d6;
                    car--;
                }

                // Reinserts car 0's row by score: by default it takes the first row whose score is
                // not above car 0's, so higher scores come first, and bit 4 reverses the
                // comparison. Car 0 starts in row 7 here, so comparing that row with itself ends
                // the search by row 7 at the latest.
                if((achievementFlags & 28) != 0)
                {
                    car = 0;
                    while(car < 8)
                    {
                        int d7x = this.positionTable[(car * 3) + 1];
                        int d1x = this.positionTable[(this.entities[21] * 3) + 1];

                        if((achievementFlags & 4) != 0)
                        {
                            d7x = this.positionTable[(this.entities[21] * 3) + 1];
                            d1x = this.positionTable[(car * 3) + 1];
                        }

                        if(d7x <= d1x)
                        {
                            if(car < 7)
                            {
                                int d0 = this.positionTable[car * 3];
                                d6 = this.positionTable[(car * 3) + 1];

                                // Car 0's type and score go into row car, and each later row moves
                                // down one. The next row to be displaced is parked in row 7's
                                // first two ints (positionTable[21] and [22]), row 7 ends with the
                                // old row 6, and the third column is not moved.
                                this.positionTable[car * 3] = this.positionTable[this.entities[21] * 3];
                                this.positionTable[(car * 3) + 1] = this.positionTable[(this.entities[21] * 3) + 1];

                                this.entities[21] = car;

                                this.positionTable[21] = this.positionTable[(car + 1) * 3];
                                this.positionTable[22] = this.positionTable[((car + 1) * 3) + 1];

                                int a5 = car + 1;

                                while(a5 < 8)
                                {
                                    this.positionTable[a5 * 3] = d0;
                                    this.positionTable[(a5 * 3) + 1] = d6;
                                    if(a5 + 1 < 8)
                                    {
                                        d0 = this.positionTable[21];
                                        d6 = this.positionTable[22];

                                        this.positionTable[21] = this.positionTable[(a5 + 1) * 3];
                                        this.positionTable[22] = this.positionTable[((a5 + 1) * 3) + 1];
                                    }
                                    a5++;
                                }
                            }
                            // Ends the scan after a placement, since car++ then reaches 8.
                            car = 7;
                        }
                        car++;
                    }

                    // Renumbers the AI cars, whose slots were 7 - car: those at or after car 0's
                    // new slot move back one. With car 0 placed at slot 2, cars 5 to 1 go from
                    // slots 2..6 to 3..7.
                    car = 7;

                    int a5 = 0;

                    while(car > 0)
                    {
                        if(a5 >= this.entities[21])
                        {
                            this.entities[(car * 27) + 21]++;
                        }
                        car--;
                        a5++;
                    }
                }

                // Grade thresholds are 5%, 25%, 45%, 65% and 85% of the second cellSizes value,
                // and the last one passed wins. With 200 they are 10, 50, 90, 130 and 170, so a
                // score of 100 gives 2.
                int d5 = this.bonusValue;
                if((achievementFlags & 16) != 0)
                {
                    d5 = bufferLen;
                }

                int a5 = this.cellSizes[(this.colKey << 1) + 1];

                for(int i2 = 0; i2 < 5; i2++)
                {
                    d6 = 5;
                    d6 += (i2 * 20);

                    int d7x = d6 * (a5 << 8) / 100;
                    d7x >>= 8;

                    if(d5 > d7x)
                    {
                        currentColor = i2;
                    }
                }

                // A positive offset 24 at the finish clears bit 32, since -33 is ~32.
                if(this.entities[24] > 0)
                {
                    achievementFlags &= -33;
                }

                animPhaseB = this.animFrame;
            }

            // With flags 0x40 and 0x80 both clear, the car runs its steering and item logic;
            // otherwise only the motion below applies.
            if((this.entities[(carId * 27) + 18] & 192) == 0)
            {
                this.entities[(carId * 27) + 18] |= 0x400;
                if(startTrack != 0)
                {
                    // Unless flag 0x10000 is set, a car that car 0 is ahead of and within 20352
                    // sideways is moved 20352 to one side of car 0. The left side is used only
                    // when the car is on the left and that spot stays above 5120 - countdown *
                    // 128; with countdown 200 and car 0 at x 0, -20352 > -20480, so it goes to
                    // -20352.
                    if((this.entities[(carId * 27) + 18] & 0x10000) == 0)
                    {
                        // Differences are taken modulo trackLength and then shifted by trackLength
                        // when beyond ±29184, so cars on opposite sides of the lap line still
                        // count as near.
                        int a5 = (this.entities[5] % trackLength) - (this.entities[(carId * 27) + 5] % trackLength);
                        if(a5 < -29184)
                        {
                            a5 += trackLength;
                        }
                        else if(a5 > 29184)
                        {
                            a5 -= trackLength;
                        }
                        if(a5 > 0)
                        {
                            if(Math.abs(this.entities[(carId * 27) + 2] - this.entities[2]) < 20352)
                            {
                                if(this.entities[(carId * 27) + 2] < this.entities[2])
                                {
                                    int verifyCount = this.entities[2] - 13568;
                                    verifyCount -= 6784;

                                    int maxOffset = -((this.countdown * 0x80) - 5120);
                                    if(verifyCount > maxOffset)
                                    {
                                        this.entities[(carId * 27) + 2] = this.entities[2] - 13568;
                                        this.entities[(carId * 27) + 2] -= 6784;
                                    }
                                    else
                                    {
                                        this.entities[(carId * 27) + 2] = this.entities[2] + 13568;
                                        this.entities[(carId * 27) + 2] += 6784;
                                    }
                                }
                                else
                                {
                                    this.entities[(carId * 27) + 2] = this.entities[2] + 13568;
                                    this.entities[(carId * 27) + 2] += 6784;
                                }
                            }
                        }
                    }

                    // Cost grids: a0 has 13 lateral columns (index is column + 6, each column 20
                    // << 8 wide) and d0 has 5 vertical rows (30 << 8 each). Every cell starts at
                    // 20, and the lowest cost is chosen.
                    int[] a0 = new int[13];
                    int d6;
                    for(d6 = 0; d6 < 13; d6++)
                    {
                        a0[d6] = 20;
                    }

                    int[] d0 = new int[5];

                    for(d6 = 0; d6 < 5; d6++)
                    {
                        d0[d6] = 20;
                    }

                    // a4 is the entity offset; after the player it jumps to car 9
                    int a4 = 0;
                    d6 = 0;

                    while(d6 < 16)
                    {
                        // d6 stays equal to a4 / 27, so cars 1 to 8 are never visited; only car 0
                        // and records 9 to 15 that have flag 0x8000 add cost.
                        if(d6 != carId)
                        {
                            if((this.entities[a4 + 18] & 32768) != 0)
                            {
                                int clearVal = 0;
                                // clearVal is the gap divided by the closing speed for a car
                                // ahead. For a car behind, it is used only for a faster type-51
                                // car, or when aiParams column 1 is 1, where the gap is divided by
                                // this car's speed; zero adds no cost.
                                int relPos = (this.entities[a4 + 5] % trackLength) - (this.entities[(carId * 27) + 5] % trackLength);
                                if(relPos < -29184)
                                {
                                    relPos += trackLength;
                                }
                                else if(relPos > 29184)
                                {
                                    relPos -= trackLength;
                                }

                                if(relPos > 0)
                                {
                                    if(this.entities[(carId * 27) + 8] + 256 > this.entities[a4 + 8])
                                    {
                                        clearVal = relPos / (this.entities[(carId * 27) + 8] + 256 - this.entities[a4 + 8]);
                                    }
                                }
                                else
                                {
                                    if((this.entities[a4 + 0] == 51) && (this.entities[(carId * 27) + 8] < this.entities[a4 + 8]))
                                    {
                                        clearVal = -relPos;
                                        clearVal /= (this.entities[a4 + 8] - this.entities[(carId * 27) + 8] + 1);
                                    }

                                    if(aiParams[(prevCar * 7) + 1] == 1)
                                    {
                                        clearVal = -relPos;
                                        clearVal /= this.entities[(carId * 27) + 8] + 1;
                                    }
                                }

                                if(clearVal != 0)
                                {
                                    // Example for another car at x 0: (-6784 >> 8) / 20 = -27 / 20
                                    // = -1 up to (11904 >> 8) / 20 = 2, so columns -1 to 1
                                    // (indices 5 to 7) gain 20 - clearVal, and nearer threats add
                                    // more.
                                    int a3 = this.entities[a4 + 2] - 6784;
                                    a3 >>= 8;
                                    a3 /= 20;
                                    while(a3 < (((this.entities[a4 + 2] + 6784) + 5120) >> 8) / 20)
                                    {
                                        if((0 <= a3 + 6) && (a3 + 6 < a0.length))
                                        {
                                            a0[a3 + 6] += 20 - clearVal;
                                        }
                                        a3++;
                                    }
                                    a3 = this.entities[a4 + 3];
                                    a3 -= 3392;
                                    a3 >>= 8;
                                    a3 /= 30;
                                    while(a3 < ((this.entities[a4 + 3] + 3392) >> 8) / 30)
                                    {
                                        if(a3 < d0.length)
                                        {
                                            // Each blocked row also lowers the cost of the row
                                            // three places on, wrapping at 5, which pushes the
                                            // choice away vertically.
                                            d0[a3] += 20 - clearVal;
                                            d0[(a3 + 3) % 5] -= 20 - clearVal;
                                        }
                                        a3++;
                                    }
                                }
                            }
                        }
                        if(a4 == 0)
                        {
                            a4 = 216;
                            d6 = 8;
                        }
                        d6++;
                        a4 += 27;
                    }

                    // Records of kinds 'f' to 'j' ahead of the car, less than 20 frames away at
                    // its speed, subtract cost from the cells they cover, drawing the car toward
                    // them.
                    int d5 = 0;

                    while(d5 < commandTotal)
                    {
                        a4 = (drawCommands[commandOffsets[d5] + 1] >> 16) & 255;

                        int a2 = (drawCommands[commandOffsets[d5]] % trackLength) - (this.entities[(carId * 27) + 5] % trackLength);
                        if(a2 < -29184)
                        {
                            a2 += trackLength;
                        }
                        else if(a2 > 29184)
                        {
                            a2 -= trackLength;
                        }
                        if((a2 > 0) && (a4 >= 102) && (a4 <= 106))
                        {
                            int a5x = a2 / (this.entities[(carId * 27) + 8] + 1);
                            if(a5x != 0)
                            {
                                if(a5x < 20)
                                {
                                    int d0x = (drawCommands[commandOffsets[d5] + 1] >> 24) << 8;
                                    int d0x2 = ((d0x - 3392 + 2560) >> 8) / 20;
                                    while(d0x2 < ((d0x + 3392) >> 8) / 20)
                                    {
                                        if((0 <= d0x2 + 6) && (d0x2 + 6 < a0.length))
                                        {
                                            a0[d0x2 + 6] -= 20 - a5x;
                                        }
                                        d0x2++;
                                    }
                                    int d1x = ((drawCommands[commandOffsets[d5] + 1] >> 8) & 255) << 8;
                                    d0x2 = ((d1x - 3392) >> 8) / 30;
                                    while(d0x2 < ((d1x + 3392) >> 8) / 30)
                                    {
                                        if(d0x2 < d0.length)
                                        {
                                            d0[d0x2] -= 20 - a5x;
                                        }
                                        d0x2++;
                                    }
                                }
                            }
                        }
                        d5++;
                    }

                    // Scans from the car's column to the right edge and to the left edge; the
                    // strict < keeps the nearest lowest cell, and on equal minimums the left
                    // scan's result is used.
                    int rightLane = 0;
                    int leftLane = 0;

                    int d7x = 99999;

                    d5 = (this.entities[(carId * 27) + 2] + 2560) >> 8;
                    d5 /= 20;

                    while(d5 < 6)
                    {
                        if(d5 + 6 >= 0)
                        {
                            if(a0[6 + d5] < d7x)
                            {
                                d7x = a0[6 + d5];
                                rightLane = d5;
                            }
                        }
                        d5++;
                    }

                    int d4x = 99999;

                    d5 = (this.entities[(carId * 27) + 2] + 2560) >> 8;
                    d5 /= 20;

                    while(d5 >= -6)
                    {
                        if(d5 + 6 < a0.length)
                        {
                            if(a0[6 + d5] < d4x)
                            {
                                d4x = a0[6 + d5];
                                leftLane = d5;
                            }
                        }
                        d5--;
                    }

                    if(d7x < d4x)
                    {
                        d6 = rightLane;
                    }
                    else
                    {
                        d6 = leftLane;
                    }

                    // Steers offset 14 toward the target column: going from column 2 to column 0
                    // gives d6 = 2 << 14 = 32768, so offset 14 falls by 2 * lfoTable[0] while
                    // above -32768 and otherwise rises by 2 * lfoTable[1].
                    if(((this.entities[(carId * 27) + 2] + 2560) >> 8) / 20 > d6)
                    {
                        d6 = ((this.entities[(carId * 27) + 2] + 2560) >> 8) / 20 - d6;
                        d6 <<= 14;

                        if(this.entities[(carId * 27) + 14] > -d6)
                        {
                            this.entities[(carId * 27) + 14] -= (lfoTable[0] << 1);
                        }
                        else
                        {
                            this.entities[(carId * 27) + 14] += (lfoTable[1] << 1);
                        }
                    }
                    else if(((this.entities[(carId * 27) + 2] + 2560) >> 8) / 20 < d6)
                    {
                        d6 -= ((this.entities[(carId * 27) + 2] + 2560) >> 8) / 20;
                        d6 <<= 14;

                        if(this.entities[(carId * 27) + 14] < d6)
                        {
                            this.entities[(carId * 27) + 14] += (lfoTable[0] << 1);
                        }
                        else
                        {
                            this.entities[(carId * 27) + 14] -= (lfoTable[1] << 1);
                        }
                    }

                    // The lowest row wins, with ties going to the lower index; offset 15 is then
                    // set to a fixed -57344 if that row's index is below the car's current row, or
                    // 28672 otherwise.
                    int d4x2 = 99999;

                    d5 = 0;
                    while(d5 < 5)
                    {
                        if(d0[d5] < d4x2)
                        {
                            d4x2 = d0[d5];
                            d6 = d5;
                        }
                        d5++;
                    }

                    int d7x2 = d6 - (((this.entities[(carId * 27) + 3] + 2560) >> 8) / 30);

                    this.entities[(carId * 27) + 18] |= 0x400;

                    if(d7x2 < 0)
                    {
                        this.entities[(carId * 27) + 15] = -57344;
                    }
                    else
                    {
                        this.entities[(carId * 27) + 15] = 28672;
                    }
                }
                else
                {
                    // Cars without flag 0x8000 follow the script: steering is zeroed and x is kept
                    // within countdown * 128 - 13568 on each side.
                    this.entities[(carId * 27) + 14] = 0;
                    this.entities[(carId * 27) + 16] = 0;

                    if(this.entities[(carId * 27) + 2] > (this.countdown * 128) - 13568)
                    {
                        this.entities[(carId * 27) + 2] = (this.countdown * 128) - 13568;
                    }
                    else if(this.entities[(carId * 27) + 2] < -(this.countdown * 128) + 13568)
                    {
                        this.entities[(carId * 27) + 2] = -(this.countdown * 128) + 13568;
                    }

                    // Script step: the sum of segmentLengths before currentSlot plus moveIndex
                    // wrapped by the current segment. Lengths 4 and 6 with currentSlot 1 and
                    // moveIndex 13 give 4 + 1 = 5, which reads laneFlags from 20.
                    int d6 = 0;
                    int d5 = 0;

                    while(d5 <= currentSlot - 1)
                    {
                        d6 += this.segmentLengths[d5];
                        d5++;
                    }

                    d5 = d6 + moveIndex % this.segmentLengths[currentSlot];

                    int a5x = -1;
                    d6 = 0;

                    // Bits 8-15 of offset 5 below offset 8 read entry 0, below 32768 + offset 8
                    // read entry 2, and above that read nothing. The code is the byte + 99, so 101
                    // means byte 2 and 103 means byte 4.
                    if((this.entities[(carId * 27) + 5] & 65280) < this.entities[(carId * 27) + 8])
                    {
                        a5x = ((laneFlags[d5 << 2] & 65280) >> 8) + 100 - 1;
                    }
                    else if((this.entities[(carId * 27) + 5] & 65280) < 32768 + this.entities[(carId * 27) + 8])
                    {
                        a5x = ((laneFlags[(d5 << 2) + 2] & 65280) >> 8) + 100 - 1;
                    }

                    // Code 101 rolls an item for a car holding none, with the same thresholds as
                    // car 0's pickup; code 103 starts a 10-frame 0x4000 boost unless flag 0x4 is
                    // set.
                    if((a5x == 101) && (this.entities[(carId * 27) + 19] == 0))
                    {
                        int d4x = Math.abs(inputSource.nextRandom() % 100);

                        if(d4x < aiParams[(prevCar * 7) + 3])
                        {
                            d6 = 7;
                        }
                        else if(d4x < aiParams[(prevCar * 7) + 2])
                        {
                            d6 = 2;
                        }
                        else if(d4x < aiParams[(prevCar * 7) + 4])
                        {
                            d6 = 3;
                        }

                        if(d6 != 0)
                        {
                            this.entities[(carId * 27) + 19] = d6;
                            this.entities[(carId * 27) + 12] = 0;
                        }
                    }
                    else if((a5x == 103) && (this.entities[(carId * 27) + 18] & 4) == 0)
                    {
                        this.entities[(carId * 27) + 10] = 10;
                        this.entities[(carId * 27) + 18] |= 0x4000;
                    }
                }

                // d4 becomes 1 when some AI car is placed behind car 0 (higher offset 21), has a
                // positive offset 24, and has neither 0x1000 nor 0x10000 (together 69632).
                int d4 = 0;
                int car = 1;
                while(car < 8)
                {
                    int a5x2 = this.entities[(car * 27) + 21];
                    if(a5x2 > this.entities[21])
                    {
                        if(this.entities[(car * 27) + 24] > 0)
                        {
                            if((this.entities[(car * 27) + 18] & 69632) == 0)
                            {
                                d4 = 1;
                            }
                        }
                    }
                    car++;
                }

                // Items are used only while car 0 has not finished and lacks flag 16, and while d4
                // is set.
                if(((this.entities[18] & 131072) == 0) && ((this.entities[18] & 16) == 0) && (d4 == 1))
                {
                    // Codes above 4 count down by one per use, 20 frames apart, and drop to 0 on
                    // reaching 4, so item 7 fires three times: 7, 6, 5, then 0.
                    if(this.entities[(carId * 27) + 19] > 4)
                    {
                        if(this.entities[(carId * 27) + 12] > 20)
                        {
                            applyHit(carId, 0);
                            this.entities[(carId * 27) + 19]--;
                            if(this.entities[(carId * 27) + 19] <= 4)
                            {
                                this.entities[(carId * 27) + 19] = 0;
                            }
                        }
                    }
                    else if(this.entities[(carId * 27) + 19] == 2)
                    {
                        if(this.entities[(carId * 27) + 12] > 20)
                        {
                            // Item 2 takes a free slot and sets it up from this car's record
                            // offset.
                            int a4 = findFreeSlot();
                            initSlot(a4, carId * 27);
                        }
                    }
                    else if(this.entities[(carId * 27) + 19] == 3)
                    {
                        // Item 3 ends once this car is past car 0 or after 50 frames, leaving a
                        // 30-frame offset 11 count.
                        int a5x2 = this.entities[(carId * 27) + 5];
                        int a4y = this.entities[5];
                        if((a5x2 > a4y) || (this.entities[(carId * 27) + 12] > 50))
                        {
                            this.entities[(carId * 27) + 19] = 0;
                            this.entities[(carId * 27) + 11] = 30;
                        }
                    }
                }
            }
            // Under bit 2, an unfinished car 0 whose ±13568 box overlaps this car's and which is
            // behind it gets flag 0x800; car 0 never sets it against itself, because the position
            // test is strict.
            if((achievementFlags & 2) != 0)
            {
                if((this.entities[18] & 131072) == 0)
                {
                    if(this.entities[2] - 13568 < this.entities[(carId * 27) + 2] + 13568)
                    {
                        if(this.entities[2] + 13568 > this.entities[(carId * 27) + 2] - 13568)
                        {
                            if(this.entities[3] - 13568 < this.entities[(carId * 27) + 3] + 13568)
                            {
                                if(this.entities[3] + 13568 > this.entities[(carId * 27) + 3] - 13568)
                                {
                                    if(this.entities[5] < this.entities[(carId * 27) + 5])
                                    {
                                        this.entities[18] |= 0x800;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Flags 0x40, 0x80 and 0x200 last until timer offset 26 runs out; offset 26 is counted
        // down further below.
        if((this.entities[(carId * 27) + 18] & 64) != 0)
        {
            if(this.entities[(carId * 27) + 26] <= 0)
            {
                this.entities[(carId * 27) + 18] &= 0xffffff3f;
            }
        }

        if((this.entities[(carId * 27) + 18] & 512) != 0)
        {
            if(this.entities[(carId * 27) + 26] <= 0)
            {
                this.entities[(carId * 27) + 18] &= 0xfffffdff;
            }
        }

        if(this.entities[(carId * 27) + 11] != 0)
        {
            this.entities[(carId * 27) + 11]--;
        }

        // Under bit 2, while 0x800 is set and item 2 is held, offset 25 charges by one per frame
        // up to 5, the value car 0's button check needs.
        if((achievementFlags & 2) != 0)
        {
            if((this.entities[(carId * 27) + 18] & 2048) != 0)
            {
                if(this.entities[(carId * 27) + 19] == 2)
                {
                    this.entities[(carId * 27) + 25] = this.entities[(carId * 27) + 25] + 1;

                    if(this.entities[(carId * 27) + 25] > 5)
                    {
                        this.entities[(carId * 27) + 25] = 5;
                    }
                }
            }
        }

        // Row base for this car's type plus 4. An AI car more than 5888 ahead of car 0 drops to
        // +0, and a close or trailing one takes +6, unless it has flag 0x4 or the camera is in the
        // last segment.
        int d6 = (this.entities[0] >> 1) * 12;
        d6 += 4;
        // Index of the 65536-unit segment one segment ahead of the camera, wrapped by trackLength.
        int d5 = ((this.cameraX3 + 65536) % trackLength) & 0xffff0000;
        d5 >>= 16;

        int a4;

        if(carId != 0)
        {
            if(this.entities[(carId * 27) + 5] > this.entities[5] + 8192 - 2304)
            {
                d6 -= 4;
            }
            else if(((this.entities[(carId * 27) + 18] & 4) == 0) && (d5 != (trackLength >> 16) - 1))
            {
                if(this.entities[(carId * 27) + 5] < this.entities[5] + 2304)
                {
                    d6 += 2;
                }
            }
        }

        int a0 = 0;

        // The acceleration source goes by priority: flag 0x2 uses +10, flag 0x4 (except car
        // currentSlot + 1) uses +0, and flag 0x400 uses the row above, or +6 plus twice the boost
        // step under 0x4000. With none of these, a0 stays 0. Gain falls with speed: 2048 at speed
        // 1536 gives 2048 / 7 = 292.
        if((this.entities[(carId * 27) + 18] & 2) != 0)
        {
            d6 = (this.entities[0] >> 1) * 12 + 10;
            a0 = patchTable[d6] / ((this.entities[(carId * 27) + 9] >> 8) + 1);
        }
        else if((this.entities[(carId * 27) + 18] & 4) != 0 && (carId != currentSlot + 1))
        {
            d6 = (this.entities[0] >> 1) * 12;
            a0 = patchTable[d6] / ((this.entities[(carId * 27) + 9] >> 8) + 1);
        }
        else if((this.entities[(carId * 27) + 18] & 1024) != 0)
        {
            if((this.entities[(carId * 27) + 18] & 16384) != 0)
            {
                d6 = (this.entities[0] >> 1) * 12 + 6;
                if(carId != 0)
                {
                    a4 = (aiParams[((carId - 1) * 7) + 0] << 1);
                    d6 += a4;
                }
                else
                {
                    a4 = (attackTable[this.entities[0]] << 1);
                    d6 += a4;
                }
            }
            a0 = patchTable[d6] / ((this.entities[(carId * 27) + 9] >> 8) + 1);
        }

        // Passing the paired limit turns the step into braking: -128 for AI cars without flag 0x2,
        // otherwise -96.
        if((this.entities[(carId * 27) + 9] + a0) > (patchTable[d6 + 1] * 256) >> 8)
        {
            if(carId != 0 && (this.entities[(carId * 27) + 18] & 2) == 0)
            {
                a0 = -128;
            }
            else
            {
                a0 = -96;
            }
        }

        this.entities[(carId * 27) + 13] = a0;
        this.entities[(carId * 27) + 9] += a0;

        // Speed cap: row +11 by default, 1536 for AI cars without 0x400, and car 0's speed for
        // flag-0x4 cars other than currentSlot + 1.
        int d7 = (this.entities[0] >> 1) * 12 + 10;

        a0 = patchTable[d7 + 1];

        if(carId != 0)
        {
            if((this.entities[(carId * 27) + 18] & 1024) == 0)
            {
                a0 = 1536;
            }
        }

        if((this.entities[(carId * 27) + 18] & 4) != 0 && (carId != currentSlot + 1))
        {
            a0 = this.entities[9];
        }

        // Cars without 0x8000 that are well behind car 0 take the row +7 cap; ahead of car 0 they
        // get cap 0 and lose 0x400.
        if(startTrack == 0)
        {
            if((this.entities[(carId * 27) + 5] < this.entities[5] + 8192 - 2304) && ((this.entities[(carId * 27) + 18] & 4) == 0))
            {
                d6 = (this.entities[0] >> 1) * 12 + 6;
                a0 = patchTable[d6 + 1];
            }
            else if(this.entities[(carId * 27) + 5] > this.entities[5])
            {
                a0 = 0;
                this.entities[(carId * 27) + 18] &= 0xfffffbff;
            }
        }

        // Car 0 loses 48 speed per frame while offset 14 is nonzero.
        if((this.entities[14] != 0) && (carId == 0))
        {
            this.entities[9] -= 48;
        }

        // Speed never stays below 614; the cap applies only without flag 0x2.
        if(this.entities[(carId * 27) + 9] < 614)
        {
            this.entities[(carId * 27) + 9] = 614;
        }
        else if((this.entities[(carId * 27) + 9] > a0) && ((this.entities[(carId * 27) + 18] & 2) == 0))
        {
            this.entities[(carId * 27) + 9] = a0;
        }

        // 0x4000 lasts while offset 10 counts down and is cleared on a frame that finds the
        // counter at zero.
        if(this.entities[(carId * 27) + 10] != 0)
        {
            this.entities[(carId * 27) + 10]--;
        }
        else
        {
            this.entities[(carId * 27) + 18] &= 0xffffbfff;
        }

        if(this.entities[(carId * 27) + 26] > 0)
        {
            this.entities[(carId * 27) + 26]--;
        }

        // Subtracting the difference copies offset 14 into 16 and 15 into 17 in one step, even if
        // the subtraction overflows.
        this.entities[(carId * 27) + 16] -= this.entities[(carId * 27) + 16] - this.entities[(carId * 27) + 14];
        this.entities[(carId * 27) + 17] -= this.entities[(carId * 27) + 17] - this.entities[(carId * 27) + 15];

        // Offset 16 >> 8, masked to 0..511, indexes lookupSine; negative values wrap, so -28672
        // gives -112 & 511 = 400.
        int a5x = (this.entities[(carId * 27) + 16] >> 8) & 0x01ff;
        this.entities[(carId * 27) + 6] = (this.entities[(carId * 27) + 9] * this.lookupSine(a5x)) >> 16;

        // With 0x1000 the lateral velocity uses a fixed magnitude of 4864 at index 24, or 488 when
        // x is negative, so the car drifts toward its own side. For car 0 this sets bit 32, which
        // sets off the finish block on the next call.
        if((this.entities[(carId * 27) + 18] & 4096) != 0)
        {
            a5x = 24;
            this.entities[(carId * 27) + 6] = (4864 * this.lookupSine(a5x)) >> 16;
            if(this.entities[(carId * 27) + 2] < 0)
            {
                a5x = 488;
                this.entities[(carId * 27) + 6] = (4864 * this.lookupSine(a5x)) >> 16;
            }

            if(carId == 0)
            {
                if((this.entities[18] & 0x20000) == 0)
                {
                    achievementFlags = achievementFlags | 32;
                }
            }
        }

        // Forward travel per frame is offset 9 scaled by sineTable[128] * 655 / 65536; vertical
        // velocity uses a quarter of offset 9 and offset 17 >> 7.
        this.entities[(carId * 27) + 8] = (this.entities[(carId * 27) + 9] * (this.sineTable[128] * 655)) >> 16;
        a0 = this.entities[(carId * 27) + 9] >> 2;

        a4 = this.entities[(carId * 27) + 17] >> 7;
        a5x = a4 & 0x01ff;

        this.entities[(carId * 27) + 7] = (a0 * this.lookupSine(a5x)) >> 16;

        this.entities[(carId * 27) + 5] += this.entities[(carId * 27) + 8];

        // The wrapped position stored in offset 4 is what the next call adds 512 to for
        // projection.
        this.entities[(carId * 27) + 4] = (this.entities[(carId * 27) + 5] + 131072) % 131072;

        if(carId == 0)
        {
            // Example: offset 6 of 1000 gives 1000 >> 9 = 1, so facing is -1; -2000 >> 9 = -4
            // flips to 4 and is clamped to 3.
            a0 = -(this.entities[6] >> 9);
            this.facing = a0;
            if(a0 > 3)
            {
                this.facing = 3;
            }
            else if(a0 < -3)
            {
                this.facing = -3;
            }
            // x follows offset 6 only while inside ±(countdown * 128 + 5120), or with flag 0x1000;
            // the clamp below holds it at the edge.
            if((this.entities[2] <= this.countdown * 128 + 5120) && (this.entities[2] >= -(this.countdown * 128 + 5120)) || (this.entities[18] & 4096) != 0)
            {
                this.entities[2] += this.entities[6] << 2;
            }
            if((this.entities[18] & 128) == 0)
            {
                if((this.entities[18] & 131072) == 0)
                {
                    // Vertical motion needs itemSpacing bit 4 or 8. scrollOffset2 follows offset 7
                    // >> 7 only while the result stays strictly between 47 and screenHeight - 47,
                    // which is 48 to 272 for a height of 320.
                    int a5x2 = (itemSpacing & 12);
                    if(a5x2 != 0)
                    {
                        a5x2 = this.entities[7] >> 7;

                        int a4x2 = this.scrollOffset2 - a5x2;
                        if(47 < a4x2)
                        {
                            if(a4x2 < screenHeight - 47)
                            {
                                this.scrollOffset2 -= this.entities[7] >> 7;
                            }
                        }
                        this.entities[3] += this.entities[7] << 2;
                    }
                }
            }
        }
        else
        {
            this.entities[(carId * 27) + 2] += this.entities[(carId * 27) + 6] << 2;
            this.entities[(carId * 27) + 3] += this.entities[(carId * 27) + 7] << 2;
        }

        // When offset 24 runs out, the car's projected point seeds six lineA entries and animFrame
        // is copied, on the first time only: 0x1000 is set after, and this method never clears it.
        if(this.entities[(carId * 27) + 24] <= 0)
        {
            if((this.entities[(carId * 27) + 18] & 4096) == 0)
            {
                this.projectPoint(this.entities[(carId * 27) + 2], this.entities[(carId * 27) + 3], ((this.entities[(carId * 27) + 4] + 131072) % 131072), false);

                for(d6 = 0; d6 < 6; d6++)
                {
                    this.randomizeEntry(d6, this.clipX, this.clipY, lineA);
                }

                this.animPhaseB = this.animFrame;
            }
            this.entities[(carId * 27) + 24] = 0;
            this.entities[(carId * 27) + 18] |= 0x1000;
        }
        if((this.entities[(carId * 27) + 18] & 4096) == 0)
        {
            // Lateral clamp to ±(countdown * 128 + 5120), skipped for 0x1000 cars so they can
            // leave the road.
            if(this.entities[(carId * 27) + 2] > (this.countdown * 0x80) + 5120)
            {
                this.entities[(carId * 27) + 2] = (this.countdown * 0x80) + 5120;
            }
            else if(this.entities[(carId * 27) + 2] < -((this.countdown * 0x80) + 5120))
            {
                this.entities[(carId * 27) + 2] = -((this.countdown * 0x80) + 5120);
            }
        }
        // Vertical range is 0..(screenHeight - 135) << 8, which is 47360 at 320; velocity into
        // either bound is zeroed.
        if(this.entities[(carId * 27) + 3] < 0)
        {
            this.entities[(carId * 27) + 3] = 0;
            if(this.entities[(carId * 27) + 7] < 0)
            {
                this.entities[(carId * 27) + 7] = 0;
            }
        }
        if(this.entities[(carId * 27) + 3] > (screenHeight - 135) << 8)
        {
            this.entities[(carId * 27) + 3] = (screenHeight - 135) << 8;
            if(this.entities[(carId * 27) + 7] > 0)
            {
                this.entities[(carId * 27) + 7] = 0;
            }
        }

        if(carId == 0)
        {
            // On the ground car 0 sets flag 0x1, loses 512 / 2432 of its speed when above 768
            // (2432 drops to 1920) and loses one point of offset 24 per frame.
            if(this.entities[3] == 0)
            {
                this.entities[18] |= 0x0001;
                if(this.entities[9] > 768)
                {
                    this.entities[9] -= 512 * this.entities[9] / 2432;
                }
                this.entities[24]--;
            }
            d6 = this.entities[5] / trackLength;

            // Button and item handling stops once car 0 has started a second lap, is blocked by
            // 0x80, or has finished.
            if((d6 >= 1) || ((this.entities[(carId * 27) + 18] & 128) != 0) || ((this.entities[(carId * 27) + 18] & 131072) != 0))
            {
                return;
            }

            int a5;
            // Button bit 16 fires item 2 only when offset 25 has charged to 5, then resets the
            // charge and ends the update.
            if((this.keyPressed2 & 16) != 0)
            {
                if((this.entities[(carId * 27) + 19] != 0) && (this.entities[(carId * 27) + 19] == 2))
                {
                    if(this.entities[(carId * 27) + 25] == 5)
                    {
                        a5 = carId;
                        a4 = this.findFreeSlot();
                        this.initSlot(a4, a5);
                        this.entities[(carId * 27) + 25] = 0;
                        return;
                    }
                }
            }
            else if(this.entities[(carId * 27) + 19] > 4)
            {
                // Without the button, items above 4 hit a car when flag 0x800 is set and offset 12
                // exceeds 5: car currentSlot + 1, or car finishIndex + 1 if car 0 is already ahead
                // of it.
                d6 = (this.entities[(carId * 27) + 18] & 2048);
                if(d6 != 0)
                {
                    if(this.entities[12] > 5)
                    {
                        d6 = currentSlot + 1;
                        a5 = this.entities[5];

                        if(a5 > this.entities[(d6 * 27) + 5])
                        {
                            d6 = finishIndex + 1;
                        }

                        this.applyHit(0, d6);
                        this.entities[(carId * 27) + 12] = 0;
                        this.entities[(carId * 27) + 19] -= 1;
                        if(this.entities[(carId * 27) + 19] <= 4)
                        {
                            this.entities[(carId * 27) + 19] = 0;
                            return;
                        }
                    }
                }
            }
            else if(this.entities[(carId * 27) + 19] == 3)
            {
                // Item 3 ends with a 40-frame offset 11 count once car 0 has flag 16.
                if((this.entities[(carId * 27) + 18] & 16) != 0)
                {
                    this.entities[(carId * 27) + 11] = 40;
                    this.entities[(carId * 27) + 19] = 0;
                }
            }
        }
    }
}
