/*
 * Draws racing units on a pseudo-3D track and loads a stage's data in steps. projectPoint turns a
 * track position into screen values stored in the shared fields clipX, clipY, screenScale and
 * depthScale, and drawUnit reads those fields right after each call. Unit state is one flat int
 * array, entities, with UNIT_PROPERTY_LENGTH ints per unit; unit 0 gets extra effects. loadStep
 * advances loadPhase by one step per call: it reads resources, acquires banks, builds the synth,
 * runs setupTheme and then createTileImages. freeAllResources drops the arrays and banks again.
 */
package MACH;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/*
 * Game canvas that draws the race view and loads the stage data.
 */

public final class GameView extends GameCanvas implements Runnable, PlayerListener {
    /**
     * createTileImages cuts 16 strips of this width and height, so the source sprite spans 16 * 11
     * = 176 pixels across.
     */
    private final static int TILE_WIDTH = 11;
    private final static int TILE_HEIGHT = 141;

    /**
     * Stride of entities: field k of unit i is at i * 27 + k, so unit 0's fields are
     * entities[0..26].
     */
    private final static int UNIT_PROPERTY_LENGTH = 27;
    /**
     * Ints per segment in aiParams; segmentLengths also has this many entries, so a stage holds at
     * most 7 segments (aiParams is 7 * 7 = 49 ints).
     */
    private final static int NODE_LENGTH = 7;
    /**
     * Ints per track step in laneFlags; its 240 entries give room for 60 steps.
     */
    private final static int LANE_LENGTH = 4;
    /**
     * Number of bytes skipped in resource "D27" before cellSizes and menuTable are read.
     */
    private final static int MAP_INFO = 1387;

    /**
     * Depth limit, in units of 256 along z: projectPoint rejects any point whose view distance
     * reaches 96.
     */
    private final static int RENDER_DISTANCE = 96;

    public long lastFrameTime;
    public long frameTime;

    /**
     * Base row for projected y and scale in projectPoint; depth moves points up from this row.
     */
    public static int SCREEN_HEIGHT = 320;

    public StringBuffer leftLabel = null;
    public int frame = 0;
    public Graphics graphics;
    public Graphics bufferGraphics;

    public byte status;
    public short[] rowOffsets;
    public int keyState;

    public int counter = 0;
    public static int counter2;
    public static int sharedValue;

    public int cameraX;
    public int cameraY;
    public int pendingIndex;
    public int itemSpacing;
    public LcgRandom randomA;
    public LcgRandom inputSource;

    public int cameraPanX;
    public int cameraX2;
    public int cameraX3;
    public int cameraY2;
    public int primaryColor;
    public int floorColor;
    public int accentColor;
    public int facing;

    public long lastTick2;

    public int[] heightLimits = {2000, 2000, 2000};
    public byte commandState = 0;
    public byte mirrorState;

    public int achievementFlags;
    public int[] entities;
    public int[] attackTable;
    public int[] decayTable;
    public int[] lengthTable;
    public int[] lfoTable;
    public int[] patchTable;
    public int countdown;
    /**
     * Vertical spread used by projectPoint; restartStage resets it to 128.
     */
    public int scrollOffset2 = 128;
    public byte[] sineTable;
    public int fogStart;
    public int fogSlope;
    public int fogBase;
    public int clipX;
    public int clipY;
    public int screenScale;
    public int depthScale;
    public int[] columnPhase;
    public Image[] tileImages;
    public int trackLength;
    public int[] laneFlags;

    public int[] segmentLengths;
    public int currentSlot;
    public int finishIndex;
    public int pathIndex;
    public int hitIndex;
    public int moveIndex;

    public int[] aiParams;

    public int loadPhase;

    public int[] cellSizes;
    public int[] menuTable;

    public int animFrame;
    public int animPhaseB;

    public int themeOffset;
    public int[] drawCommands;
    public int[] dmgTable;
    public int[] accTable;
    public int[] activeIds;
    public int[] commandOffsets;

    public int hoverIndexA;
    public int hoverIndexB;

    public boolean paused2;
    public boolean gateOpen;

    public int[] lineA;
    public int[] lightTable;
    public int[] colorTable;

    /**
     * Draws unit unitIndex at its projected position, choosing sprite detail by depth; unit 0 also
     * gets extra effect sprites, and other units get effect marks and a health bar.
     */
    private void drawUnit(int unitIndex) {
        // Start of this unit's 27 fields in entities.
        int baseIndex = unitIndex * UNIT_PROPERTY_LENGTH;
        int shiftA = 0;
        // Only unit 0 can push its depth forward: by 512 when entities[9] is within 384 of one
        // patchTable value, or by 256 when it exceeds another by more than 96.
        if (unitIndex == 0) {
            int spawnIdx = entities[baseIndex + 0] >> 1;
            int soundOffsetA = patchTable[spawnIdx * 12 + 10 + 1];
            int soundOffsetB = patchTable[spawnIdx * 12 + 4 + 1];
            if (entities[9] > soundOffsetA - 384) {
                shiftA = 512;
            } else if (entities[9] > soundOffsetB + 96) {
                shiftA = 256;
            }
        }
        // Adding 131072 before the modulo keeps z in 0..131071, e.g. z = 131000 with shiftA 512
        // gives 440; on false the unit lies beyond RENDER_DISTANCE and nothing is drawn.
        if (projectPoint(entities[baseIndex + 2], entities[baseIndex + 3],
                (entities[baseIndex + 4] + shiftA + 131072) % 131072, false)) {
            int tiltShift;
            int clippedZ;

            int drawX = clipX;
            int drawY = clipY;
            int drawScale = screenScale;
            // Detail level from depth: near points give a negative value that is clamped to 0,
            // e.g. depthScale 65536 gives (55188 - 65536) / 5728 = -1; depthScale 10922 gives 7.
            int modelIndex = (55188 - depthScale) / 5728;
            int modelHack;
            if (modelIndex < 0) {
                modelIndex = 0;
            } else if (modelIndex >= 8) {
                modelIndex = 7;
            }
            // A pushed-forward unit 0 uses one level further, which can reach 8 because this comes
            // after the clamp.
            if (unitIndex == 0 && shiftA > 0) {
                modelIndex += 1;
            }
            // For any level above 0 the body sprite id is offset by 65536 plus 7 ids per level,
            // e.g. level 3 gives 65550.
            if (modelIndex > 0) {
                modelHack = (modelIndex - 1) * 7 + 65536;
            } else {
                modelHack = 0;
            }

            // Sprite ids for this unit's model come from entities[base+1] times 131072 plus fixed
            // starts 3, 13 and 27.
            int modelIdx1 = 3 + entities[baseIndex + 1] * 131072;
            int modelIdx2 = 13 + entities[baseIndex + 1] * 131072;
            int modelIdx3 = 27 + entities[baseIndex + 1] * 131072;

            // Tilt is entities[base+13] / 64 clamped to -3..3, then scaled by depth, so it shrinks
            // to 0 far away, e.g. 3 * 10922 >> 16 = 0.
            int tmpI = entities[baseIndex + 13] >> 6;
            clippedZ = tmpI;
            if (tmpI > 3) {
                clippedZ = 3;
            } else if (clippedZ < -3) {
                clippedZ = -3;
            }
            tiltShift = (clippedZ * depthScale) >> 16;
            // Drawn only if that sprite is wider than one pixel, with 0 or 1 pixel of jitter on
            // each axis.
            if (getSpriteWidth(1441792 + modelIndex) > 1) {
                drawSprite(
                        drawX + (inputSource.next() & 1),
                        drawScale + (inputSource.next() & 1) - tiltShift,
                        1441792 + modelIndex, graphics);
            }
            // At levels 0 to 4, entities[base+6] / 512, clamped to -3..3, moves the chosen sprite
            // ids; the two paired sets move twice as far as the body.
            if (modelIndex <= 4) {
                int offsetX = entities[baseIndex + 6] >> 9;
                if (offsetX < -3) {
                    offsetX = -3;
                } else if (offsetX > 3) {
                    offsetX = 3;
                }

                modelIdx1 -= offsetX;
                modelIdx2 -= offsetX << 1;
                modelIdx3 -= offsetX << 1;
            }
            // Minus binds before >> 16, so this is 0 or, whenever the random bit is 1, -1 for
            // every positive depthScale, e.g. -10922 >> 16 = -1.
            int jumpOffset = -((inputSource.next() & 1) * depthScale) >> 16;
            if (unitIndex == 0) {
                // Unit 0 effects apply only at level 0 with entities[26] positive; bit 6 of
                // entities[18] takes priority over bit 9.
                if (modelHack == 0 && entities[26] > 0) {
                    if ((entities[18] & (1 << 6)) != 0) {
                        drawParticles(drawX, drawY, 1048608, 45);
                    } else if ((entities[18] & (1 << 9)) == 0) {
                        // Each offset is a sprite's half size minus its anchor offset, i.e. its
                        // centre relative to the draw point.
                        int offsetXB = (getSpriteWidth(modelIdx3) >> 1) - getOffsetX(modelIdx3);
                        int offsetXC = (getSpriteWidth(modelIdx3 + 1) >> 1) - getOffsetX(modelIdx3 + 1);
                        int offsetYB = (getSpriteHeight(modelIdx3) >> 1) - getOffsetY(modelIdx3);
                        int offsetYC = (getSpriteHeight(modelIdx3 + 1) >> 1) - getOffsetY(modelIdx3 + 1);
                        // The modelIdx3 pair shows only on even animFrame, and the marks at their
                        // centres only when bit 1 of animFrame is also clear.
                        if ((animFrame & 1) == 0) {
                            drawSprite(drawX, drawY + jumpOffset - tiltShift, modelIdx3, graphics);
                            drawSprite(drawX, drawY + jumpOffset - tiltShift, modelIdx3 + 1, graphics);
                            if ((animFrame & 2) == 0) { // blink effect
                                drawSprite(drawX + offsetXB, drawY + jumpOffset - tiltShift + offsetYB, 1048624, graphics);
                                drawSprite(drawX + offsetXC, drawY + jumpOffset - tiltShift + offsetYC, 1048624, graphics);
                            }
                        }
                    }
                }
                // Bit 9 jitters unit 0's later sprites by inputSource.next() % 4 on each axis.
                if ((entities[18] & (1 << 9)) != 0) {
                    drawX += inputSource.next() % 4;
                    drawY += inputSource.next() % 4;
                }
            }

            // Body sprite, after any jitter above, so effects drawn later sit on top of it.
            drawSprite(drawX, drawY + jumpOffset - tiltShift, modelIdx1 + modelHack, graphics);

            // Centres of the modelIdx2 pair, used by the marks unit 0 draws later.
            int offsetXA = (getSpriteWidth(modelIdx2) >> 1) - getOffsetX(modelIdx2);
            int offsetXB = (getSpriteWidth(modelIdx2 + 1) >> 1) - getOffsetX(modelIdx2 + 1);
            int offsetYA = (getSpriteHeight(modelIdx2) >> 1) - getOffsetY(modelIdx2);
            int offsetYB = (getSpriteHeight(modelIdx2 + 1) >> 1) - getOffsetY(modelIdx2 + 1);

            // With bit 12 set, other units draw three sprites, using offsetXA as the loop counter;
            // unit 0 instead uses drawParticles with offsetXA capped at 5.
            if ((entities[baseIndex + 18] & (1 << 12)) != 0) {
                offsetXA = modelIndex;
                if (modelIndex >= 6) {
                    offsetXA = 5;
                }
                if (unitIndex != 0) {
                    for (offsetXA = 0; offsetXA < 3; offsetXA++) {
                        drawSprite(
                            drawX + offsetXA + inputSource.next() % 5,
                            drawY + offsetXA + inputSource.next() % 5,
                            (1048592 + modelIndex + offsetXA), graphics);
                    }
                } else {
                    drawParticles(drawX, drawY, (1048592 + offsetXA), getSpriteHeight(modelIdx1 + modelHack));
                }
            }
            if (unitIndex == 0) {
                // The modelIdx2 pair appears when bit 14 is set or the depth was pushed forward,
                // but only at levels below 5.
                if ((entities[18] & (1 << 14)) != 0 || shiftA > 0) {
                    if (modelIndex < 5) {
                        drawSprite(drawX, drawY + jumpOffset - tiltShift, modelIdx2, graphics);
                        drawSprite(drawX, drawY + jumpOffset - tiltShift, modelIdx2 + 1, graphics);
                    }
                    if ((animFrame & 1) == 0 && unitIndex == 0) { // blink effect
                        drawSprite(drawX + offsetXA, drawY + jumpOffset - tiltShift + offsetYA, 1048576 + modelIndex, graphics);
                        drawSprite(drawX + offsetXB, drawY + jumpOffset - tiltShift + offsetYB, 1048576 + modelIndex, graphics);
                    }
                }
                // Bit 14 chooses drawRays; otherwise drawEdges runs every frame for unit 0.
                if ((entities[18] & (1 << 14)) != 0) {
                    drawRays(drawX);
                } else {
                    drawEdges(drawX, drawY);
                }

                // Sprites at the bottom corners of the body cycle through three frames; facing 0
                // draws both sides, negative facing only the right, positive only the left.
                if (animFrame > 0 && entities[3] == 0) {
                    int nosOffA = randomA.next() % 3;
                    int nosOffB = randomA.next() % 3;
                    int posA = getSpriteWidth(modelIdx1) >> 1;
                    int posB = getSpriteHeight(modelIdx1) - getOffsetY(modelIdx1);
                    if (facing == 0) {
                        drawSprite(drawX - posA + nosOffB, drawY + jumpOffset - tiltShift + nosOffA + posB,
                                1507363 + (animFrame % 3), graphics);
                        drawSprite(drawX + posA + nosOffB, drawY + jumpOffset - tiltShift + nosOffA + posB,
                                1507360 + (animFrame % 3), graphics);
                    } else if (facing < 0) {
                        drawSprite(drawX + posA + nosOffB, drawY + jumpOffset - tiltShift + nosOffA + posB,
                                1507360 + (animFrame % 3), graphics);
                    } else {
                        drawSprite(drawX - posA + nosOffB, drawY + jumpOffset - tiltShift + nosOffA + posB,
                                1507363 + (animFrame % 3), graphics);
                    }
                }
                // Skipped while bit 12 or bit 17 is set; otherwise checks whether any of units 1
                // to 7 has a larger field 21 than unit 0 while its field 24 is positive.
                if ((entities[18] & (1 << 12)) == 0 && (entities[18] & (1 << 17)) == 0) {
                    int drawEffect = 0;
                    for (int i = 1; i < 8; i++) {
                        if (entities[i * UNIT_PROPERTY_LENGTH + 21] > entities[21] && entities[i * UNIT_PROPERTY_LENGTH + 24] > 0) {
                            drawEffect = 1;
                        }
                    }

                    // Needs unit currentSlot + 1 to have field 19 above 4; its jitter span is 6,
                    // or 2 when entities[14] is 0.
                    if (entities[(currentSlot + 1) * UNIT_PROPERTY_LENGTH + 19] > 4 &&
                            drawEffect == 1) {
                        int offset = 6;
                        if (entities[14] == 0) {
                            offset = 2;
                        }
                        if (entities[(currentSlot + 1) * UNIT_PROPERTY_LENGTH + 12] >= 10) {
                            drawSprite(
                                drawX + ((animFrame >> 1) % offset),
                                drawY + jumpOffset - tiltShift + inputSource.next() % offset,
                                1376271, graphics);
                        }
                    }
                }
                // Level minus 2, floored at 0, selects which trio of sprites is used.
                offsetXA = 2;
                if ((offsetXA = modelIndex - offsetXA) < 0) {
                    offsetXA = 0;
                }
                if ((entities[18] & (1 << 9)) != 0) {
                    for (int i = 0; i < 3; i++) {
                        drawSprite(
                            drawX + inputSource.next() % 5,
                            drawY + jumpOffset - tiltShift + inputSource.next() % 5,
                            (1048624 + offsetXA + i % 3), graphics);
                    }
                }
            } else if (unitIndex != 0) {
                // Other units are marked only when unit 0's field 19 is 2 or above 4 and unit 0's
                // field 5 is less than this unit's.
                if ((entities[19] > 4 || entities[19] == 2) && entities[5] < entities[baseIndex + 5]) {
                    int eliteBonus = 0;
                    // && binds tighter than ||, so the +2 variant needs either field 19 == 2 with
                    // field 25 == 5, or field 19 > 4 with bit 11.
                    if (entities[19] == 2 && entities[25] == 5 || entities[19] > 4 &&
                            (entities[18] & (1 << 11)) != 0) {
                        eliteBonus = 2;
                    }
                    if ((entities[18] & (1 << 11)) != 0) {
                        drawSprite(drawX + inputSource.next() % 6, drawY + jumpOffset - tiltShift + inputSource.next() % 2,
                                1376269 + eliteBonus, graphics);
                    }
                }
                offsetXA = 2;
                offsetXA = modelIndex - offsetXA;
                if (offsetXA < 0) {
                    offsetXA = 0;
                }

                // Bit 9 draws on even animFrame only; bit 6 is tried only when that branch is not
                // taken.
                if ((entities[baseIndex + 18] & (1 << 9)) != 0 && (animFrame & 1) == 0) {
                    for (int i = 0; i < 3; i++) {
                        drawSprite(
                            drawX + inputSource.next() % 5,
                            drawY + jumpOffset - tiltShift + inputSource.next() % 5,
                            1048624 + offsetXA + i % 3, graphics);
                    }
                } else if ((entities[baseIndex + 18] & (1 << 6)) != 0) {
                    for (int i = 0; i < 3; i++) {
                        drawSprite(
                            drawX + inputSource.next() % 5,
                            drawY + inputSource.next() % 5,
                            1048608 + offsetXA + i % 3, graphics);
                    }
                }

                // health bar above the unit
                graphics.setColor(0x00FF00);
                // Full 39-pixel bar in green; the red part drawn next covers it from the left.
                graphics.fillRect(
                    drawX - 19,
                    drawY - (getSpriteHeight(modelIdx1 + modelHack) + 6),
                    39, 4);
                // Red width is the missing share of 39, e.g. field 24 = 30 with a lengthTable
                // value of 60 gives 39 - 19 = 20 pixels; the lengthTable entry for this unit's
                // field 0 must be non-zero.
                int rdCopy = 39 - entities[baseIndex + 24] * 39 / lengthTable[entities[baseIndex + 0]];
                graphics.setColor(0xFF0000);
                graphics.fillRect(
                    drawX - 19,
                    drawY - (getSpriteHeight(modelIdx1 + modelHack) + 6),
                    rdCopy, 4);
            }
        }
    }

    /*
        Projects a track point to the screen and stores the result in clipX,
        clipY, screenScale and depthScale.
        return = false: the point lies beyond the render distance, no draw necessary
        With isTileNode set, clipX is averaged with an unscaled horizontal position.
    */
    private boolean projectPoint(int x, int y, int z, boolean isTileNode) {
        // Horizontal and vertical track offsets are scaled by 374/256 before projection.
        int adjTileShift = x * 374 >> 8;
        int adjTileSlope = y * 374 >> 8;
        int viewVector;
        // Depth relative to cameraX2 in 256-unit steps; 131072 >> 8 is 512, so values of -16 or
        // below wrap ahead, e.g. 2 - 510 = -508 becomes 4.
        if ((viewVector = (z >> 8) - (cameraX2 >> 8)) <= -16) {
            viewVector += 512;
        }
        if (viewVector >= RENDER_DISTANCE) {
            return false;
        }
        // Scale falls with depth: distance 0 gives 321, distance 16 gives 1 + 320 - 16 * 128 / 32
        // = 257.
        screenScale = 1 + SCREEN_HEIGHT - viewVector * scrollOffset2 / (viewVector + 16);
        clipY = SCREEN_HEIGHT - viewVector * (scrollOffset2 - (adjTileSlope >> 8)) / (viewVector + 16) - (adjTileSlope >> 8);
        int fogOffset;
        // Beyond fogStart a lateral offset grows linearly with distance, bending the far track
        // sideways.
        if (viewVector < fogStart) {
            fogOffset = 0;
        } else {
            fogOffset = fogBase + fogSlope * (viewVector - fogStart);
        }
        // 120 is the horizontal screen centre; the x offset is divided by distance + 16 for
        // perspective.
        clipX = 120 + ((fogOffset >> 10) - (cameraPanX >> 8) + (adjTileShift * 16 >> 8) / (viewVector + 16));
        // Tile nodes move halfway toward the unscaled x: (flatX - clipX) >> 1 is added, since -
        // binds before >>.
        if (isTileNode) {
            clipX = 120 + (fogOffset >> 10) - (cameraPanX >> 8) + (adjTileShift >> 8);
            int flatX = clipX;
            clipX = 120 + ((fogOffset >> 10) - (cameraPanX >> 8) + (adjTileShift * 16 >> 8) / (viewVector + 16));
            clipX += flatX - clipX >> 1;
        }
        // 16.16 depth factor, 65536 at distance 0 and 16384 at distance 48; after the wrap
        // distance + 16 is at least 1, so this stays positive.
        depthScale = 1048576 / (viewVector + 16);
        return true;
    }

    /**
     * Draws a 4-pixel-thick outline by repeating lines grown by i; shape 3 is a triangle, 1 a
     * diamond, 0 an octagon and 2 a square; it returns the y just below the outline, or 0 for any
     * other shape.
     */
    private int drawShape(int x, int y, int size, int shape) {
        int i = 0;
        int num2 = 0;
        if (shape == 3) {
            for (i = 0; i < 4; i++) {
                graphics.drawLine(x - (size >> 1) - i, y + i, x + (size >> 1) + i, y + i);
                graphics.drawLine(x, y - size - i, x - (size >> 1) - i, y + i);
                graphics.drawLine(x, y - size - i, x + (size >> 1) + i, y + i);
            }
            num2 = y + 4;
        } else if (shape == 1) {
            for (i = 0; i < 4; i++) {
                graphics.drawLine(x - (size >> 1) - i, y, x, y - size - i);
                graphics.drawLine(x + (size >> 1) + i, y, x, y - size - i);
                graphics.drawLine(x - (size >> 1) - i, y, x, y + size + i);
                graphics.drawLine(x + (size >> 1) + i, y, x, y + size + i);
            }
            num2 = y + size + 4;
        } else if (shape == 0) {
            for (i = 0; i < 4; i++) {
                graphics.drawLine(x - (size >> 1), y - size - i, x + (size >> 1), y - size - i);
                graphics.drawLine(x + (size >> 1), y - size - i, x + size + i, y - (size >> 1));
                graphics.drawLine(x + size + i, y - (size >> 1), x + size + i, y + (size >> 1));
                graphics.drawLine(x + size + i, y + (size >> 1), x + (size >> 1), y + size + i);
                graphics.drawLine(x + (size >> 1), y + size + i, x - (size >> 1), y + size + i);
                graphics.drawLine(x - (size >> 1), y + size + i, x - size - i, y + (size >> 1));
                graphics.drawLine(x - size - i, y + (size >> 1), x - size - i, y - (size >> 1));
                graphics.drawLine(x - size - i, y - (size >> 1), x - (size >> 1), y - size - i);
            }
            num2 = y + size + 4;
        } else if (shape == 2) {
            for (i = 0; i < 4; i++) {
                graphics.drawLine(x - (size >> 1) - i, y - (size >> 1) - i, x + (size >> 1) + i, y - (size >> 1) - i);
                graphics.drawLine(x + (size >> 1) + i, y - (size >> 1) - i, x + (size >> 1) + i, y + (size >> 1) + i);
                graphics.drawLine(x + (size >> 1) + i, y + (size >> 1) + i, x - (size >> 1) - i, y + (size >> 1) + i);
                graphics.drawLine(x - (size >> 1) - i, y + (size >> 1) + i, x - (size >> 1) - i, y - (size >> 1) - i);
            }
            num2 = y + (size >> 1) + 4;
        }
        return num2;
    }

    /**
     * Each of the 16 images holds one TILE_WIDTH column of sprite 1114112 + themeOffset, taken at
     * source x i * 11; setupTheme must run first so themeOffset is set.
     */
    private void createTileImages() {
        tileImages = new Image[16];
        for (int i = 0; i < 16; i++) {
            tileImages[i] = Image.createImage(TILE_WIDTH, TILE_HEIGHT);
            Graphics g = tileImages[i].getGraphics();
            drawSpriteLimited(0, TILE_HEIGHT - 1, 1114112 + themeOffset, g, bufferGraphics, i * TILE_WIDTH, 0, TILE_WIDTH, TILE_HEIGHT);
        }
    }

    /**
     * Needs tileImages from createTileImages; the array itself is kept, only its images are
     * dropped.
     */
    private void clearTileImages() {
        for (int i = 0; i < 16; i++) {
            tileImages[i] = null;
        }
    }

    /**
     * Runs a single loadStep call, so only the current loadPhase step happens here.
     */
    private void restartStage(int stageID, int colorWay, int themeID) {
        loadStep(stageID, colorWay, themeID);

        facing = 0;
        scrollOffset2 = 128;
    }

    /**
     * Returns the new loadPhase after each step, or 100 once every step is done; phase 0 must read
     * D28 first because later phases use trackLength and cameraX3.
     */
    private int loadStep(int stageID, int colorWay, int themeIndex) {
        if (loadPhase == 0) {
            menuTable = new int[35];
            cellSizes = new int[24];

            InputStream is;
            // "D27": skip MAP_INFO bytes, then read 24 cell sizes followed by 35 menu ints, in
            // that order.
            skipBytes(is = openResource("D27"), MAP_INFO);
            readInts(is, cellSizes, 0, 24);
            readInts(is, menuTable, 0, 35);
            closeStream(is);

            animFrame = -16;
            animPhaseB = -16;

            sineTable = new byte[256];

            dmgTable = new int[12];
            accTable = new int[12];
            drawCommands = new int[24];
            activeIds = new int[16];
            commandOffsets = new int[12];
            lineA = new int[30];
            lightTable = new int[42];
            colorTable = new int[140];

            columnPhase = new int[4];
            for (int i = 0; i < 4; i++) {
                columnPhase[i] = 0;
            }
            segmentLengths = new int[NODE_LENGTH];
            finishIndex = 0;
            currentSlot = 0;
            pathIndex = 0;
            hitIndex = 2;

            moveIndex = 0;
            // Clears bit 6 of achievementFlags when a stage starts loading.
            achievementFlags &= ~(1 << 6);

            aiParams = new int[49];

            laneFlags = new int[240];

            // "D28" holds, per stage, one leading byte and then 16-byte records that each start
            // with a length byte, ending at a 255 byte; skipping reads that byte plus 15 more per
            // record.
            InputStream mapInfo = openResource("D28");
            // skip the entries of the stages before this one
            for (int i = 0; i < stageID; i++) {
                readUnsignedByte(mapInfo);
                int num = 0;
                while (num != 255) {
                    if ((num = readUnsignedByte(mapInfo)) != 255) {
                        skipBytes(mapInfo, 15);
                    }
                }
            }

            // Seed depends only on stageID, so the default lane values match every time a stage
            // loads.
            randomA.seed = 151293 + (stageID << 7);
            int index = 0;

            while (index < laneFlags.length) {
                // Each step defaults to a value 0..4 in the top byte; steps read from the file
                // below are overwritten with 16-bit values.
                laneFlags[index++] = (randomA.next() % 5) << 24;
            }

            trackLength = 0;
            // The stage's leading byte, doubled; phase 4 derives cameraPanX from it.
            countdown = readUnsignedByte(mapInfo) << 1;
            int num5;
            do {
                if ((num5 = readUnsignedByte(mapInfo)) != 255) {
                    // Record length is doubled into steps, e.g. byte 10 gives 20 steps that all
                    // repeat the same four lane values.
                    num5 <<= 1;
                    segmentLengths[finishIndex] = num5;
                    index = 0;
                    while (index < LANE_LENGTH) {
                        // Each lane value is two bytes, high first: 4 lanes * 2 + 7 node bytes +
                        // length byte = 16 bytes per record.
                        laneFlags[trackLength * LANE_LENGTH + index] = readUnsignedByte(mapInfo) << 8;
                        laneFlags[trackLength * LANE_LENGTH + index] |= readUnsignedByte(mapInfo);
                        index++;
                    }
                    int num6 = 1;
                    while (num6 < num5) {
                        index = 0;
                        while (index < LANE_LENGTH) {
                            laneFlags[(trackLength + num6) * LANE_LENGTH + index] = laneFlags[trackLength * LANE_LENGTH + index];
                            index++;
                        }
                        num6++;
                    }
                    int nodeOffset = finishIndex * NODE_LENGTH;
                    // Node bytes are stored in the order 5, 6, 2, 3, 4, 0, 1 of the node's 7
                    // slots.
                    aiParams[nodeOffset + 5] = readUnsignedByte(mapInfo);
                    aiParams[nodeOffset + 6] = readUnsignedByte(mapInfo);
                    aiParams[nodeOffset + 2] = readUnsignedByte(mapInfo);
                    aiParams[nodeOffset + 3] = readUnsignedByte(mapInfo);
                    aiParams[nodeOffset + 4] = readUnsignedByte(mapInfo);
                    aiParams[nodeOffset + 0] = readUnsignedByte(mapInfo);
                    aiParams[nodeOffset + 1] = readUnsignedByte(mapInfo);
                    // trackLength counts steps here; phase 4 turns it into 16.16 units.
                    trackLength += num5;
                    finishIndex++;
                }
            } while (num5 != 255);

            laneFlags[0] = 256;
            closeStream(mapInfo);
            // Reset after counting segments.
            finishIndex = 0;
            return ++loadPhase;
        } else if (loadPhase == 1) {
            acquireBank(23);
            return ++loadPhase;
        } else if (loadPhase == 2) {
            acquireBank(22);
            return ++loadPhase;
        } else if (loadPhase == 3) {
            acquireBank(21);
            return ++loadPhase;
        } else if (loadPhase == 4) {
            // One step becomes 65536 units along z.
            trackLength <<= 16;
            // (-countdown / 8) << 7, e.g. countdown 40 gives -640.
            cameraPanX = -countdown / 8 << 7;
            // x % x is 0, so both camera positions start at the track origin.
            cameraX3 = (trackLength) % trackLength;
            cameraX2 = (cameraX3) % 131072;
            initSynth(colorWay);
            return ++loadPhase;
        } else if (loadPhase == 5) {
            setupTheme(themeIndex);
            return ++loadPhase;
        } else if (loadPhase == 6) {
            createTileImages();
            return ++loadPhase;
        } else if (loadPhase == 7) {
            // Does nothing but advance.
            return ++loadPhase;
        } else if (loadPhase == 8) {
            System.gc();
            return ++loadPhase;
        }
        // Reached once loadPhase is 9 or more.
        return 100;
    }

    private void freeAllResources() {
        menuTable = null;
        patchTable = null;
        lfoTable = null;
        lengthTable = null;
        attackTable = null;
        decayTable = null;
        sineTable = null;
        entities = null;

        dmgTable = null;
        accTable = null;
        drawCommands = null;
        activeIds = null;
        commandOffsets = null;
        segmentLengths = null;
        aiParams = null;
        laneFlags = null;
        lineA = null;
        lightTable = null;
        colorTable = null;

        columnPhase = null;

        // Releases banks 1, 3, ..., 15.
        for (int i = 0; i < 8; i++) {
            unloadBank(1 + (i * 2));
        }
        // themeOffset >> 16 is the theme index, so this frees the 17 + index bank that setupTheme
        // acquired.
        unloadBank(17 + (themeOffset >> 16));
        unloadBank(21);
        unloadBank(23);
        unloadBank(22);

        // Collection runs both before and after the tile images are dropped.
        System.gc();
        clearTileImages();
        System.gc();
    }

    /**
     * Acquires bank 17 + i for themes 0 to 2 and bank 20 for any other i, and sets the three theme
     * colours.
     */
    private void setupTheme(int i) {
        if (i == 0) {
            acquireBank(16 + 1);
            primaryColor = 0x6EABE5;
            floorColor = 0x5EADB9;
            accentColor = 0xFFFFFF;
        } else if (i == 1) {
            acquireBank(17 + 1);
            primaryColor = 0x81BFE1;
            floorColor = 0xC4C7CB;
            // Complement of floorColor, here 0xFFFFFF - 0xC4C7CB = 0x3B3834.
            accentColor = 0xFFFFFF - floorColor;
        } else if (i == 2) {
            acquireBank(18 + 1);
            primaryColor = 0x2E63AC;
            floorColor = 0xD6A866;
            accentColor = 0xFFFFFF;
        } else {
            acquireBank(19 + 1);
            primaryColor = 0xE30100;
            floorColor = 0xF5F496;
            accentColor = 0xFFFFFF - floorColor;
        }
        // Stored as i << 16 for the tile sprite id in createTileImages and the bank id in
        // freeAllResources.
        themeOffset = i << 16;
        cameraY2 = 0;
        hoverIndexA = -1;
        hoverIndexB = -1;
        paused2 = false;
        gateOpen = false;
        // Places slots 0 and 1, alternating with (cameraX2 >> 16) % 2, at cameraX3 and one step
        // further; trackLength must already be shifted by phase 4 and be non-zero.
        setPosition(((cameraX2 >> 16) % 2), (cameraX3) % trackLength);
        setPosition((((cameraX2 >> 16) + 1) % 2), (cameraX3 + 65536) % trackLength);
    }
}
