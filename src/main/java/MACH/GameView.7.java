/*
 * Runs one screen of a track-racing game on a game canvas: it turns per-lane flags into draw
 * commands for each track position, moves and collides up to eight projectiles, applies hit rolls,
 * draws projected track markers and animates six flying particles. All methods share the
 * `entities` array of 27-int records and the bits in `achievementFlags`, which switch between
 * modes (bit 2 segment stepping, 8 and 0x10 marker rules, 0x40 finish reached, 0x80 pending
 * reposition). Commands written by `setPosition` into `drawCommands`, `accTable` and `dmgTable`
 * are later read by `updateObjects` and `drawMarker` through `commandOffsets`. `drawMarker` and
 * `updateObjects` read `clipX`, `clipY`, `depthScale` and `screenScale` right after calling
 * `projectPoint`, so that call must come first.
 */
package MACH;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Game canvas that also implements `Runnable` and `PlayerListener`; the methods here keep all
 * state in its public fields rather than passing it.
 */
public final class GameView extends GameCanvas implements Runnable, PlayerListener {

    public long lastFrameTime;
    public long frameTime;
    public long elapsedTime = 0L;
    /**
     * Static defaults shared by all instances; every layout formula below scales from these two
     * values.
     */
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public int frameCounter = 0;
    public Graphics graphics;
    public short[] rowOffsets;
    public int keyState;
    public static int tickCount;
    public int cameraY;
    public int inputLatch;
    public LcgRandom randomA;
    public LcgRandom inputSource;
    public int cameraX2;
    public int cameraX3;
    public byte commandState = 0;
    public int colKey;
    public int achievementFlags;
    // Entity records, 27 ints each; entity 0 is the player.
    public int[] entities;
    public int bufferLen;
    public int countdown;
    public byte[] sineTable;
    public int clipX;
    public int clipY;
    public int screenScale;
    public int depthScale;
    public int trackLength;
    /**
     * Four ints per lane. Bits 8-15 plus 99 give a marker kind, and bits 0-7 give a cell 0..8 in a
     * 3x3 grid. For example 0x0305 means kind 102 in cell 5, and 0x100 means kind 100.
     */
    public int[] laneFlags;
    /**
     * Lane count of each track segment. A lane is mapped to its segment by summing these lengths
     * in order, so their total must exceed any lane looked up.
     */
    public int[] segmentLengths;
    public int currentSlot;
    public int finishIndex;
    public int pathIndex;
    public int hitIndex;
    public int moveIndex;
    /**
     * Seven ints per segment. When index 5 is 1 the grid columns are mirrored, and when index 6 is
     * 1 the grid rows are mirrored.
     */
    public int[] aiParams;
    public int animFrame;
    /**
     * Two ints per command at (position*6 + out)*2. The first is a track position; the second
     * packs x<<24 | kind<<16 | y<<8.
     */
    public int[] drawCommands;
    /**
     * One int per command slot at position*6 + out, parallel to `accTable`. `Integer.MAX_VALUE`
     * there marks an empty slot.
     */
    public int[] dmgTable;
    /**
     * Per-command state parallel to `drawCommands` (index = command offset >> 1). 0 means
     * untouched; 1 marks a hit marker that is drawn green or shattered.
     */
    public int[] accTable;
    /**
     * Entity numbers in use, `activeCount` of them. Numbers below 8 are racers and 8..15 are
     * projectiles.
     */
    public int[] activeIds;
    public int activeCount;
    /**
     * Offset into `drawCommands` of each of `commandTotal` commands. Halving an offset gives the
     * matching `accTable` index.
     */
    public int[] commandOffsets;
    public int commandTotal;
    public int hoverIndexA;
    public int hoverIndexB;
    public boolean paused2;
    public boolean gateOpen;
    public boolean noSpawn;
    /**
     * Six particles of 5 ints each: world x, world y, depth, screen x, screen y.
     */
    public int[] lineA;
    public int[] colorTable;

    /**
     * Runs only when `position` differs from the last one handled (`hoverIndexA`). The upper 16
     * bits of `target` are the track position `basePos`. The method picks a lane, then fills the
     * position's six command slots from that lane's four flags. `paused2`, `gateOpen` and
     * `noSpawn` carry state from one call to the next.
     */
    private void setPosition(int position, int target) {
        int sawSpecial = 0;
        int adjusted = 0;
        int gateHit = 0;
        if (position != hoverIndexA) {
            int basePos = target & 0xFFFF0000;
            int lane;
            // In mode bit 2 the lane comes from the segment counters `finishIndex`/`moveIndex`
            // instead of from `target`.
            if ((achievementFlags & 2) != 0) {
                currentSlot = pathIndex % 7;
                // `hoverIndexB` holds the previous `moveIndex`, so this is true once the last lane
                // of the current segment has been emitted.
                if (hoverIndexB == segmentLengths[finishIndex] - 1) {
                    int hA = entities[21];
                    int hB = entities[(currentSlot + 1) * 27 + 21];
                    // Forward distance from the player to entity `currentSlot`+1, in units of 256.
                    // Near the track end it is forced to 33, and for the listed `colKey` cases to
                    // 16. Only a value of 32 or more, together with player field 21 >= the
                    // other's, keeps the segment.
                    int slope = entities[(currentSlot + 1) * 27 + 5] - entities[5] >> 8;
                    if (cameraX3 + 0x10000 > trackLength) {
                        slope = 33;
                    }
                    if (entities[0] > 5 && colKey == 11) {
                        slope = 16;
                    }
                    if (colKey == 5 || colKey == 7) {
                        slope = 16;
                    }
                    if (hA >= hB && (achievementFlags & 2) != 0 && slope >= 32) {
                        // A strictly higher field 21 steps back one segment, clamped at 0. The
                        // step is undone if the entity after the new segment has flag 0x1000.
                        // Otherwise the opponent gets flag 2 and bit 0x80, so the next call
                        // repositions it.
                        if (hA > hB && cameraX3 + 0x10000 <= trackLength) {
                            finishIndex--;
                            if (finishIndex < 0) {
                                finishIndex = 0;
                            } else {
                                pathIndex--;
                                int nextBase = 27 * (finishIndex + 1);
                                if ((entities[nextBase + 18] & 0x1000) == 0) {
                                    int curBase = (currentSlot + 1) * 27;
                                    hitIndex = currentSlot + 1;
                                    entities[curBase + 18] |= 2;
                                    achievementFlags |= 0x80;
                                } else {
                                    finishIndex++;
                                    pathIndex++;
                                }
                            }
                        }
                    } else {
                        // Advances to the next segment, wrapping modulo 7. For example,
                        // `finishIndex` 6 gives `pathIndex` 7 and `finishIndex` 0. The entity for
                        // the new segment is then placed at `basePos`.
                        pathIndex = finishIndex + 1;
                        finishIndex = pathIndex % 7;
                        int nextBase = 27 * (finishIndex + 1);
                        entities[nextBase + 5] = basePos;
                        // Field 4 is always field 5 wrapped into 0..0x1FFFF. For example,
                        // `basePos` 0x30000 gives 0x50000 % 0x20000 = 0x10000.
                        entities[nextBase + 4] = (basePos + 0x20000) % 0x20000;
                        int curBase = (currentSlot + 1) * 27;
                        hitIndex = currentSlot + 1;
                        entities[curBase + 18] |= 4;
                    }
                    // Restarts the lane counter so the new segment begins at its first lane.
                    moveIndex = 0;
                } else if ((achievementFlags & 0x80) != 0) {
                    achievementFlags &= ~0x80;
                    int slotBase = 27 * (currentSlot + 1);
                    entities[slotBase + 5] = entities[5] - 768;
                    entities[slotBase + 4] = (entities[slotBase + 5] + 0x20000) % 0x20000;
                    entities[slotBase + 9] = 614;
                    entities[slotBase + 8] = 614 * (sineTable[128] * 655) >> 16;
                }
                // The lane is the sum of the earlier segments' lengths plus `moveIndex` wrapped to
                // the current length. With lengths {4,5}, `finishIndex` 1 and `moveIndex` 7, this
                // gives 4 + 7%5 = 6.
                int sum = 0;
                for (int idx = 0; idx <= finishIndex - 1; idx++) {
                    sum += segmentLengths[idx];
                }
                lane = sum + moveIndex % segmentLengths[finishIndex];
            } else {
                // Walks the cumulative lengths until they pass the lane. With lengths {4,5} and
                // lane 4, the sums are 4 then 9, so `idx` is 2 and `finishIndex` is 1. Since 9-5 =
                // 4 equals the lane, this is a segment start and `moveIndex` resets.
                lane = basePos >> 16;
                int sum = 0;
                int idx = 0;
                while (sum <= lane) {
                    sum += segmentLengths[idx];
                    idx++;
                }
                finishIndex = idx - 1;
                if (sum - segmentLengths[finishIndex] == lane) {
                    moveIndex = 0;
                }
            }
            // On a segment's first lane `noSpawn` is set, which skips the `aiParams` mirroring
            // below for that lane.
            if (moveIndex == 0)
                noSpawn = true;
            // The last lane, or a camera within one unit of the track end, sets finish bit 0x40. A
            // lane other than the last also gets its slot 0 overwritten with 0x100, which decodes
            // as kind 100.
            if (lane == (trackLength >> 16) - 1 && basePos > 0 || cameraX3 + 0x10000 > trackLength) {
                if (lane != (trackLength >> 16) - 1)
                    laneFlags[lane * 4] = 0x100;
                achievementFlags |= 0x40;
            }
            // Each position owns six command slots. `out` counts the slots written: one per lane
            // flag, plus two extra for the kind-101 triple.
            int laneBase = position * 6;
            // While the player has flag 0x20000, no slots are rewritten and the previous contents
            // stay.
            if ((entities[18] & 0x20000) == 0) {
                int slot = 0;
                int out = 0;
                while (slot < 4) {
                    if (laneFlags[lane * 4 + slot] != 0) {
                        accTable[out + laneBase] = 0;
                        dmgTable[out + laneBase] = -50;
                        // Consecutive lane slots are spaced slot*0x4000 apart along the track from
                        // `basePos`.
                        drawCommands[(out << 1) + (laneBase << 1)] = basePos + (slot * 64 << 8);
                        int kind;
                        // Kind 101 is expanded into three commands only while `paused2` is false:
                        // kinds 106, 104 and 105, with the last two at ±(`countdown`/2 - 53).
                        // Setting `paused2` and `sawSpecial` keeps the next position's 101 from
                        // expanding again while consecutive positions carry it.
                        if ((kind = ((laneFlags[lane * 4 + slot] & 0xFF00) >> 8) + 100 - 1) == 101 && !paused2) {
                            drawCommands[(slot << 1) + 1 + (laneBase << 1)] = 0 | 106 << 16 | 0x2000 | 0;
                            out++;
                            int xPos = (countdown >> 1) - 53;
                            accTable[out + laneBase] = 0;
                            dmgTable[out + laneBase] = -50;
                            drawCommands[(out << 1) + (laneBase << 1)] = basePos + (slot * 64 << 8);
                            drawCommands[(out << 1) + 1 + (laneBase << 1)] = xPos << 24 | 104 << 16 | 0x5000 | 0;
                            out++;
                            int xNeg = -(countdown >> 1) + 53;
                            accTable[out + laneBase] = 0;
                            dmgTable[out + laneBase] = -50;
                            drawCommands[(out << 1) + (laneBase << 1)] = basePos + (slot * 64 << 8);
                            drawCommands[(out << 1) + 1 + (laneBase << 1)] = xNeg << 24 | 105 << 16 | 0x5000 | 0;
                            paused2 = true;
                            sawSpecial = 1;
                        } else if (kind != 100) {
                            // When flag bits 0x18 are set the gate is reopened on every slot, so
                            // kind 102 is never suppressed.
                            if ((achievementFlags & 0x18) != 0) {
                                gateOpen = false;
                            }
                            // Only the first kind 102 per position is emitted; later ones, and
                            // 102s while `gateOpen` survives from the previous position, fall to
                            // the blanking branch. Kind 103 is always emitted.
                            if (kind == 102 && !gateOpen || kind == 103) {
                                if (kind == 102) {
                                    gateOpen = true;
                                    gateHit = 1;
                                }
                                // The cell's column is `lanePos` % 3 and its row is `lanePos` / 3.
                                // Mirroring swaps column 0 with 2 (±2) and row 0 with 2 (±6). For
                                // example, cell 6 with both flags set becomes 8, then 2.
                                int lanePos = laneFlags[lane * 4 + slot] & 0xFF;
                                if (aiParams[finishIndex * 7 + 5] == 1 && !noSpawn) {
                                    if (lanePos % 3 == 0)
                                        lanePos += 2;
                                    else if (lanePos % 3 == 2)
                                        lanePos -= 2;
                                    adjusted = 1;
                                }
                                if (aiParams[finishIndex * 7 + 6] == 1 && !noSpawn) {
                                    if (lanePos / 3 == 0)
                                        lanePos += 6;
                                    else if (lanePos / 3 == 2)
                                        lanePos -= 6;
                                    adjusted = 1;
                                }
                                // The column maps to x offsets -`countdown`/4, 0 and
                                // +`countdown`/4. For example, `countdown` 200 gives -50, 0 and
                                // 50.
                                int px = -(countdown >> 1) + (countdown >> 2) + (countdown >> 2) * (lanePos % 3);
                                // Rows are thirds of the screen above a 32-pixel band, centred in
                                // each third. With height 320 that gives 288/3 = 96, so y is 240,
                                // 144 or 48 for rows 0, 1 and 2.
                                int py = screenHeight - 32 - ((screenHeight - 32) / 3 >> 1)
                                        - (screenHeight - 32) / 3 * (lanePos / 3);
                                // Adds a small `randomA` jitter of `next() % 6` to both
                                // coordinates so the same marker does not land on identical pixels
                                // every time.
                                int jx = px + randomA.next() % 6;
                                int jy = py + randomA.next() % 6;
                                drawCommands[(out << 1) + 1 + (laneBase << 1)] = jx << 24 | kind << 16 | jy << 8 | 0;
                            } else {
                                int[] cmds = drawCommands;
                                int[] dmg = dmgTable;
                                // Writing `Integer.MAX_VALUE` to all three tables marks the slot
                                // empty for later readers.
                                accTable[out + laneBase] = Integer.MAX_VALUE;
                                dmg[out + laneBase] = Integer.MAX_VALUE;
                                cmds[(out << 1) + (laneBase << 1)] = Integer.MAX_VALUE;
                            }
                        } else {
                            // A kind-100 finish marker carries no coordinates. Once the finish bit
                            // is set, forcing `slot` to 4 ends the loop after this slot.
                            drawCommands[(out << 1) + 1 + (laneBase << 1)] = 0 | kind << 16 | 0 | 0;
                            if ((achievementFlags & 0x40) != 0)
                                slot = 4;
                        }
                    } else {
                        int[] cmds = drawCommands;
                        int[] dmg = dmgTable;
                        accTable[out + laneBase] = Integer.MAX_VALUE;
                        dmg[out + laneBase] = Integer.MAX_VALUE;
                        cmds[(out << 1) + (laneBase << 1)] = Integer.MAX_VALUE;
                    }
                    slot++;
                    out++;
                }
            }
            // `hoverIndexB` takes `moveIndex` before the increment, which the last-lane test at
            // the top relies on.
            hoverIndexA = position;
            hoverIndexB = moveIndex++;
            // `paused2` and `gateOpen` survive only if this position set them again; otherwise
            // they reset so the next matching lane is drawn.
            if (paused2 && sawSpecial == 0) {
                paused2 = false;
            }
            if (gateOpen && gateHit == 0)
                gateOpen = false;
            if (adjusted == 1) {
                noSpawn = true;
            }
            // `noSpawn` stays set only after a lane that was actually mirrored, or after a segment
            // start.
            if (noSpawn && adjusted == 0) {
                noSpawn = false;
            }
        }
    }
    // Entities 8..15 are projectile slots; returns a free one or the one farthest ahead.
    private int findFreeSlot() {
        // 216 = 8*27 is the array offset of entity 8. The method returns array offsets, not entity
        // numbers. Field 5 equal to -1 marks a free record.
        int slot = 216;
        int count = 8;
        while (count < 16) {
            if (entities[slot + 5] == -1) {
                return slot;
            }
            count++;
            slot += 27;
        }
        // With no free record, it picks one without flag 0x8000 that is farthest ahead of the
        // player, measured forward around the loop. With `trackLength` 1000, player at 900 and
        // projectile at 100, the distance is 100+1000-900 = 200. If none qualifies it falls back
        // to entity 8.
        int bestDist = 0;
        int bestSlot = -1;
        int slot2 = 216;
        int count2 = 8;
        while (count2 < 16) {
            if ((entities[slot2 + 18] & 0x8000) == 0) {
                if (entities[slot2 + 5] % trackLength < entities[5] % trackLength) {
                    if (entities[slot2 + 5] % trackLength + trackLength - entities[5] % trackLength
                            > bestDist) {
                        bestSlot = slot2;
                        bestDist = entities[slot2 + 5] % trackLength + trackLength
                                - entities[5] % trackLength;
                    }
                } else if (entities[slot2 + 5] % trackLength - entities[5] % trackLength > bestDist) {
                    bestSlot = slot2;
                    bestDist = entities[slot2 + 5] % trackLength - entities[5] % trackLength;
                }
            }
            count2++;
            slot2 += 27;
        }
        if (bestSlot != -1)
            return bestSlot;
        return 216;
    }
    /**
     * Zeros all but fields 0, 2, 4, 5, 12, 21, 22 and 24-26, which callers set themselves or keep.
     */
    private void clearSlot(int slot) {
        entities[slot + 1] = 0;
        entities[slot + 6] = 0;
        entities[slot + 7] = 0;
        entities[slot + 8] = 0;
        entities[slot + 10] = 0;
        entities[slot + 11] = 0;
        entities[slot + 13] = 0;
        entities[slot + 14] = 0;
        entities[slot + 16] = 0;
        entities[slot + 15] = 0;
        entities[slot + 17] = 0;
        entities[slot + 18] = 0;
        entities[slot + 19] = 0;
        entities[slot + 20] = 0;
        entities[slot + 9] = 0;
        entities[slot + 3] = 0;
        entities[slot + 23] = 0;
    }
    /**
     * `slot` and `source` are array offsets, and `source` 0 is the player. Clearing source field
     * 19 happens before the copy, so it applies even if `slot` equals `source`.
     */
    private void initSlot(int slot, int source) {
        int offset = 0;
        entities[source + 19] = 0;
        clearSlot(slot);
        if (source != 0) {
            // Shots from non-player sources start 0x6000 behind the shooter.
            offset = 0x6000;
        }
        entities[slot + 0] = 51;
        // Field 10 is a lifetime counted down by `updateObjects`; field 9 is speed.
        entities[slot + 10] = 100;
        // Speed falls 256 for every 3 of entity 0's field 0 (integer division). For example, field
        // 0 = 9 gives 2832 - (3-2)*256 = 2576.
        entities[slot + 9] = 2832 - (entities[0] / 3 - 2) * 256;
        entities[slot + 2] = entities[source + 2];
        if (source == 0) {
            // A player shot starts 2560 to the side nearer opponent `currentSlot`+1 on field 2.
            if (entities[source + 2] > entities[(currentSlot + 1) * 27 + 2]) {
                entities[slot + 2] -= 2560;
            } else {
                entities[slot + 2] += 2560;
            }
        }
        entities[slot + 3] = entities[source + 3] - 4096;
        // Adding `trackLength` before the modulo keeps the wrapped position non-negative when the
        // offset passes the track start, as long as field 5 is within one lap.
        entities[slot + 5] = (entities[source + 5] - offset + trackLength) % trackLength;
        entities[slot + 4] = (entities[slot + 5] + 0x20000) % 0x20000;
        // A non-player shot gets field 23 = 1 with a chance equal to the shooter's field 23 in
        // percent. Only such shots can hit the player in `updateObjects`.
        if (source != 0 && Math.abs(inputSource.next() % 100) < entities[source + 23]) {
            entities[slot + 23] = 1;
        }
    }
    /**
     * `attacker` and `target` are entity numbers, not offsets. A hit is skipped while the target's
     * field 11 is positive, or when the player hits a target flagged 2.
     */
    private void applyHit(int attacker, int target) {
        int attackerBase = attacker * 27;
        int targetBase = target * 27;
        int chance = entities[attackerBase + 23];
        // Any non-player attacker resets player field 19 from 3 to 0 and sets player field 11 to
        // 40, even when the hit itself is skipped below.
        if (attacker != 0 && entities[19] == 3) {
            entities[11] = 40;
            entities[19] = 0;
        }
        if (attacker == 0 && (entities[targetBase + 18] & 2) != 0 || entities[targetBase + 11] > 0)
            return;
        entities[attackerBase + 26] = 5;
        entities[targetBase + 26] = 5;
        entities[targetBase + 18] |= 0x200;
        // The roll succeeds when `next() % 100`, taken as a magnitude, is below the attacker's
        // field 23. For example, field 23 = 30 succeeds on values 0..29.
        if (Math.abs(inputSource.next() % 100) < chance) {
            // In mode 0x10 a success only marks the command at the player's field 25 as hit.
            // `bufferLen` counts each command once, the first time it is marked.
            if ((achievementFlags & 0x10) != 0) {
                if (accTable[entities[25] >> 1] == 0)
                    bufferLen++;
                accTable[entities[25] >> 1] = 1;
                return;
            }
            entities[targetBase + 24] -= 4;
            entities[targetBase + 18] &= ~0x4400;
            entities[targetBase + 9] -= 512;
        }
    }
    /**
     * First flags bit 0x20 when the player passes an unmarked kind-102 command. It then moves each
     * live projectile, steers it, draws it and tests it against racers.
     */
    private void updateObjects() {
        if ((achievementFlags & 8) != 0) {
            for (int cmd = 0; cmd < commandTotal; cmd++) {
                int pos;
                // Positions more than 4096 behind the camera are shifted up one lap, so the
                // comparison with the player works across the track wrap.
                if ((pos = drawCommands[commandOffsets[cmd]] % trackLength) < (cameraX3 - 4096
                        + trackLength) % trackLength)
                    pos += trackLength;
                int kind;
                if ((kind = drawCommands[commandOffsets[cmd] + 1] >> 16 & 0xFF) == 102
                        && pos < entities[5] % trackLength
                        && accTable[commandOffsets[cmd] >> 1] == 0
                        && (entities[18] & 0x20000) == 0) {
                    achievementFlags |= 0x20;
                }
            }
        }
        int slot = 216;
        int count = 8;
        while (count < 16) {
            if (entities[slot + 5] != -1) {
                // Only records of kind 51, as set by `initSlot`, age and home in. Expiry frees the
                // record and returns, so later projectiles are not moved this call.
                if (entities[slot + 0] == 51) {
                    entities[slot + 10]--;
                    if (entities[slot + 10] <= 0) {
                        entities[slot + 5] = -1;
                        return;
                    }
                    // A shot behind the player steps 2560 toward it on each axis that differs by
                    // more than 1280.
                    if (entities[slot + 5] < entities[5]) {
                        if (Math.abs(entities[slot + 2] - entities[2]) > 1280) {
                            if (entities[slot + 2] > entities[2]) {
                                entities[slot + 2] -= 2560;
                            } else {
                                entities[slot + 2] += 2560;
                            }
                        }
                        if (Math.abs(entities[slot + 3] - entities[3]) > 1280) {
                            if (entities[slot + 3] > entities[3]) {
                                entities[slot + 3] -= 2560;
                            } else {
                                entities[slot + 3] += 2560;
                            }
                        }
                        projectPoint(entities[slot + 2], entities[slot + 3], entities[4], true);
                        if (entities[slot + 5] < entities[5] && (entities[18] & 0x20000) == 0) {
                            // Within 16384 behind the player the sprite alternates on `animFrame`
                            // parity. At that range a positive player field 11 removes the shot.
                            if (entities[slot + 5] > entities[5] - 16384) {
                                if ((animFrame & 1) == 0) {
                                    drawSprite(clipX, clipY, 1376269, graphics);
                                } else {
                                    drawSprite(clipX, clipY, 1376271, graphics);
                                }
                                if (entities[11] > 0) {
                                    entities[slot + 5] = -1;
                                    return;
                                }
                            } else {
                                drawSprite(clipX, clipY, 1376271, graphics);
                            }
                        }
                    }
                    // Finds this projectile in `activeIds`, then the first racer (id below 8)
                    // listed after it, and steps 2560 toward that racer on both axes.
                    int found;
                    for (found = 0; found < activeCount && activeIds[found] != count; found++) {
                    }
                    if (found < activeCount) {
                        for (; found < activeCount && activeIds[found] >= 8; found++) {
                        }
                        if (found < activeCount) {
                            if (entities[slot + 2] > entities[activeIds[found] * 27 + 2]) {
                                entities[slot + 2] -= 2560;
                            } else {
                                entities[slot + 2] += 2560;
                            }
                            if (entities[slot + 3] > entities[activeIds[found] * 27 + 3]) {
                                entities[slot + 3] -= 2560;
                            } else {
                                entities[slot + 3] += 2560;
                            }
                        }
                    }
                }
                entities[slot + 5] += entities[slot + 9];
                entities[slot + 4] = (entities[slot + 5] + 0x20000) % 0x20000;
                // Projectile span is ±1024 and racer span is ±768, both wrapped. The four-way
                // condition covers the cases where either span straddles the track end.
                int leftEdge = (entities[slot + 5] - 1024 + trackLength) % trackLength;
                int rightEdge = (entities[slot + 5] + 1024) % trackLength;
                for (int j = 0; j < activeCount; j++) {
                    if (activeIds[j] < 8
                            && (entities[activeIds[j] * 27 + 18] & 0x40) == 0) {
                        int hiEdge = (entities[activeIds[j] * 27 + 5] + 768) % trackLength;
                        int loEdge;
                        if ((loEdge = (entities[activeIds[j] * 27 + 5] - 768 + trackLength)
                                % trackLength) < hiEdge && leftEdge < rightEdge && rightEdge > loEdge
                                && leftEdge < hiEdge || loEdge > hiEdge && leftEdge < rightEdge
                                && rightEdge > loEdge && leftEdge > hiEdge
                                || loEdge > hiEdge && leftEdge > rightEdge && rightEdge < loEdge
                                && leftEdge > hiEdge || loEdge < hiEdge && leftEdge > rightEdge
                                && rightEdge > loEdge && leftEdge > hiEdge) {
                            int other = activeIds[j];
                            // Box overlap on fields 2 and 3 with the listed half-widths. A hit
                            // also needs the shot to be marked (field 23 = 1), or the target to be
                            // a non-player racer without flag 2.
                            if (entities[slot + 2] - 3072 < entities[other * 27 + 2] + 13568
                                    && entities[slot + 2] + 3072 > entities[other * 27 + 2]
                                    - 13568
                                    && entities[slot + 3] - 6784 < entities[other * 27 + 3] + 13568
                                    && entities[slot + 3] + 6784 > entities[other * 27 + 3]
                                    - 13568
                                    && (entities[slot + 23] == 1
                                        || other != 0 && (entities[other * 27 + 18] & 2) == 0)) {
                                // The shot is freed before `muteVoice` is called. The `break`
                                // keeps one shot from hitting two racers.
                                entities[slot + 5] = -1;
                                muteVoice(other);
                                break;
                            }
                        }
                    }
                }
            }
            count++;
            slot += 27;
        }
    }
    /**
     * Kinds below 100 draw nothing. `index` is a `drawCommands` offset, and `index` >> 1 finds its
     * `accTable` entry.
     */
    private void drawMarker(int x, int y, int z, int kind, int index) {
        int visible = 0;
        if (projectPoint(x, y, z, true))
            visible = 1;
        if (kind >= 100 && visible != 0) {
            int pad = 0;
            if (kind == 100) {
                // The finish marker becomes a 2-pixel white line across the screen at
                // `screenScale`, once bit 0x40 is set and the player lacks flag 0x20000.
                if ((achievementFlags & 0x40) != 0 && (entities[18] & 0x20000) == 0) {
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, screenScale, screenWidth, 2);
                    return;
                }
            } else if (kind == 102 && (achievementFlags & 0x10) != 0) {
                int level;
                // Size level grows as `depthScale` shrinks, clamped to 0..7. For example,
                // `depthScale` 20000 gives 35188/5728 = 6.
                if ((level = (55188 - depthScale) / 5728) < 0) {
                    level = 0;
                } else if (level >= 8) {
                    level = 7;
                }
                // A marked marker draws three jittered sprites and nothing else. An unmarked one
                // at level 0 draws nothing, because this branch excludes the one below.
                if (accTable[index >> 1] == 1) {
                    for (int shot = 0; shot < 3; shot++) {
                        drawSprite(clipX + inputSource.next() % 5, clipY + inputSource.next() % 5,
                                1048608 + shot % 3, graphics);
                    }
                    return;
                }
                if (level > 0) {
                    drawSprite(clipX, clipY, 1507344 + level, graphics);
                    drawSprite(clipX + inputSource.next() % 2, clipY + inputSource.next() % 2,
                            1376271, graphics);
                    graphics.setColor(0x000000);
                    graphics.fillRect(clipX - (getSpriteWidth(1507344 + level) >> 1),
                            screenScale, getSpriteWidth(1507344 + level), 2);
                    return;
                }
            } else if (102 <= kind && kind <= 106 && projectPoint(x, y == 2048 ? 20480 : y, z, true)) {
                int level;
                // Finer size level, clamped to 0..51. The shape width is 53 - level, so nearer
                // markers grow to 53 pixels.
                if ((level = (55188 - depthScale) / 881) < 0) {
                    level = 0;
                } else if (level >= 52) {
                    level = 51;
                }
                graphics.setColor(0xFF0000);
                if (kind == 103) {
                    graphics.setColor(0xFFFF00);
                }
                if (kind == 102) {
                    graphics.setColor(0xFF8000);
                    if ((achievementFlags & 8) != 0) {
                        graphics.setColor(0x0000FF);
                    }
                }
                if (accTable[index >> 1] == 1) {
                    graphics.setColor(0x00FF00);
                }
                int barTop = screenHeight;
                int span;
                // The side offset is 1.5 times `span` and takes the sign of `x`; `x` 0 stays
                // centred. For example, level 40 gives span 12 and offset ±18.
                int offset = (span = 52 - level) + (span >> 1);
                if (x < 0) {
                    offset = -offset;
                }
                if (x == 0) {
                    offset = 0;
                }
                if (z > cameraX2 - 1024 && level == 0 || level > 0) {
                    // Kinds 102 and 103 use shape 0. Decrementing first maps 104, 105 and 106 to
                    // shapes 1, 2 and 3.
                    if (kind - 102 <= 1) {
                        barTop = drawShape(clipX + offset, clipY, 53 - level, 0);
                    } else {
                        kind--;
                        barTop = drawShape(clipX + offset, clipY, 53 - level, kind - 102);
                    }
                }
                // `barTop` starts at `screenHeight`, so an undrawn shape pushes the shadow bar to
                // the screen bottom. A drawn one places it 2 pixels below the shape.
                screenScale = screenScale < barTop ? barTop + 2 : screenScale;
                graphics.setColor(0x000000);
                graphics.fillRect(clipX - (53 - level >> 1) + offset, screenScale, 53 - level, 2);
            }
        }
    }
    /**
     * Respawns entry `index` near (`baseX`, `baseY`), moved by half the screen so coordinates are
     * centred. `stride` sets the range of fields 5 and 6 (or 3 and 4 in `lineA`).
     */
    private void randomizeEntry(int index, int baseX, int baseY, int[] data) {
        int spread = -53;
        if (index % 2 == 0)
            spread += 106;
        int stride = 3;
        int xIdx = 7 * index + 0;
        int yIdx = 7 * index + 1;
        int hIdx = 7 * index + 5;
        int vIdx = 7 * index + 6;
        int aIdx = 7 * index + 2;
        // lineA holds 5 ints per entry instead of 7
        if (data == lineA) {
            stride = 3;
            xIdx = 5 * index + 0;
            yIdx = 5 * index + 1;
            hIdx = 5 * index + 3;
            vIdx = 5 * index + 4;
            aIdx = 5 * index + 2;
        }
        // These writes always use the 7-int layout unless `data` is `lineA`. Java's `%` keeps the
        // dividend's sign, so the spread offset lies in -52..52 whichever sign `spread` has.
        data[xIdx] = baseX + inputSource.next() % spread - ((screenWidth >> 1) + inputSource.next() % 3);
        data[yIdx] = baseY - ((screenHeight >> 1) + inputSource.next() % 3);
        if (data == colorTable) {
            stride = 1;
            int idxX = 7 * index + 0;
            int idxY = 7 * index + 1;
            hIdx = 7 * index + 5;
            vIdx = 7 * index + 6;
            aIdx = 7 * index + 2;
            // `colorTable` entries are rescattered over the whole screen instead; with width 240,
            // x lies in -120..120. Stride 1 makes fields 5 and 6 always 0.
            data[idxX] = Math.abs(inputSource.next() % (screenWidth + 1)) - (screenWidth >> 1);
            data[idxY] = Math.abs(inputSource.next() % (screenHeight + 1)) - (screenHeight >> 1);
        }
        data[hIdx] = inputSource.next() % stride;
        data[vIdx] = inputSource.next() % stride;
        // In `lineA` this resets depth to 255, the far end of the particle's flight.
        data[aIdx] = 255;
    }
    /**
     * Each frame the six particles are projected from `lineA`, fly toward the viewer and are
     * respawned once off screen. `shift` moves the whole field vertically relative to `baseY`.
     */
    private void drawParticles(int offsetX, int baseY, int colorBase, int gap) {
        int horizon = screenHeight - screenHeight / 3;
        int shift = baseY - gap - (horizon + 45);
        for (int p = 0; p < 6; p++) {
            int base = 5 * p;
            // Perspective divide: screen x = world x * 256 / depth. For example, x 10 lands 10
            // pixels from the centre at depth 255 and 40 pixels at depth 63.
            lineA[3 + base] = (lineA[0 + base] << 8) / lineA[2 + base] + offsetX;
            lineA[4 + base] = (lineA[1 + base] << 8) / lineA[2 + base] + horizon;
            lineA[2 + base] -= 32;
            // Keeps the depth non-zero so next frame's divide cannot fail.
            if (lineA[2 + base] == 0)
                lineA[2 + base]++;
            if (!(lineA[3 + base] <= screenWidth + inputSource.next() % 3
                    && lineA[4 + base] <= screenHeight + inputSource.next() % 3
                    && lineA[3 + base] >= inputSource.next() % 3
                    && lineA[4 + base] >= inputSource.next() % 3
                    && lineA[2 + base] > inputSource.next() % 3)) {
                randomizeEntry(p, offsetX, horizon, lineA);
            } else {
                // `next() & 2` is 0 or 2, so each particle draws as sprite `colorBase` or
                // `colorBase` + 2.
                drawSprite(lineA[3 + base], lineA[4 + base] + shift, colorBase + (inputSource.next() & 2), graphics);
            }
        }
    }
}
