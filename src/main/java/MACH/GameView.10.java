/*
 * Draws every frame of a 240x320 game canvas from one paint method that branches on appState,
 * screenId and animFrame2. Until appState is 7, only a resource progress bar is shown. After that,
 * screen 0 is drawn here in two phases: first an intro card that polls loadStep until it reaches 9
 * and waits for a key, then the race view with a scrolling tile backdrop, shaded floor bands, edge
 * dots, cars, HUD and a trailing camera; any other screenId goes to updateFrame. The race reads
 * and writes shared state in entities, a flat array of 27-int records with flags at offset 18, and
 * achievementFlags bits choose which HUD items appear. The frame counter drives first-frame setup
 * and blinking and is reset whenever the screen changes.
 */
package MACH;

import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameView extends GameCanvas implements Runnable, PlayerListener {

    // Frame timing
    public long lastFrameTime;
    /**
     * While true, paint returns at once, so nothing is drawn, frame does not advance and the 30 ms
     * pause at the end is skipped.
     */
    public boolean paused = false;
    public long tickTime = 0L;

    // Resolution
    public static int screenWidth = 240;
    /**
     * All layout is computed from screenWidth and screenHeight; with 320 rows, the bottom 25 are
     * the status line and the bottom 11 hold progress bars.
     */
    public static int screenHeight = 320;

    /**
     * Set to true at the end of every completed paint, so it becomes true after the first drawn
     * frame.
     */
    public static boolean initialized = false;
    /**
     * Works as a one-shot request: when it is 1 and actionDone is 0, paint redraws the status line
     * and sets it back to 0.
     */
    public int frameCounter = 0;
    /**
     * Drawn right-aligned in the status line when not null; leftLabel is drawn left-aligned the
     * same way.
     */
    public StringBuffer rightLabel = null;
    public StringBuffer leftLabel = null;
    /**
     * Counts completed paints. Reset to 0 by forceRedraw or a screen change so the frame == 0
     * setup runs again; it also cycles the loading dots and the four-frame HUD blink.
     */
    public int frame = 0;

    /**
     * Both fields hold the paint Graphics only while paint runs and are set to null at its end, so
     * they are not usable outside paint.
     */
    public Graphics graphics;
    public Graphics bufferGraphics;

    /**
     * Any value other than 7 makes paint show only the resource progress bar.
     */
    public int appState = 0;
    public int animTick = 0;
    public byte statusByte;
    public StringBuffer[] textLines;
    public ByteArrayInputStream[] resourceStreams;
    public int currentIndex;
    public int loadState = 0;

    public static Font font;
    public static StringBuffer[] hints;
    public static int level;

    public int menuIndex;
    public int menuCount;
    public int menuOffset;
    public int itemSpacing;
    public int keyPressed2;
    public int[] activeTable;
    public RandomSource inputSource;
    public int cameraPanX;
    public int cameraX2;
    public int cameraX3;
    public int cameraY2;
    public int groundY;
    public int primaryColor;
    public int floorColor;
    public int accentColor;
    public int facing;
    public byte sceneType;
    /**
     * Each frame, paint compares screenId with prevScreen; a difference clears slots and restarts
     * frame at 0. Screen 0 is drawn by paint itself.
     */
    public int screenId = 26;
    public int prevScreen = 0;
    public int layoutHeight = 26;
    public int hint;
    public byte subState = 0;
    public int pendingAction = 0;
    public int currentTile;
    public int currentGroup;
    public int colKey;
    public int[] resultTable;
    public int achievementFlags;
    /**
     * Holds per-car records of 27 ints each: car k starts at k*27, and car 0 is the player. Offset
     * 18 holds bit flags, and paint treats 0x20000 as the finished state. Offset 21 holds a rank
     * where 0 is first. Offset 5 is the value the camera follows and that rivals are ranked by.
     */
    public int[] entities;
    public int bonusValue;
    public int bufferLen;
    public int[] capacityTable;
    public int countdown;
    /**
     * The start value 128 puts the race horizon at 320 - 95*128/111 = 320 - 109 = 211.
     */
    public int scrollOffset2 = 128;
    public int horizonY;
    public byte[] sineTable;
    public int clipX;
    public int screenScale;
    /**
     * Holds one phase per edge-dot row. While a phase is below entities[5], it advances by 24576
     * per column instead of drawing.
     */
    public int[] columnPhase;
    /**
     * The race backdrop draws 16 of these side by side, 11 px apart, forming a 176-px strip that
     * repeats.
     */
    public Image[] tileImages;
    public int trackLength;
    public int currentSlot;
    public int finishIndex;
    public int hitIndex;
    public int counter;
    public int[] cellSizes;
    public int[] menuTable;
    public int animFrame;
    public int animPhaseB;
    /**
     * 0 shows the intro card, and a key press sets 1 to start the race. The first finished frame
     * bumps it to 2.
     */
    public int animFrame2 = 0;
    public int exitFlag;
    public int actionDone;
    public int focusIndex = -1;
    /**
     * Picked by frame % 4 into hints[0] so the waiting text grows from no dots to three and starts
     * over.
     */
    public StringBuffer[] dotFrames = {new StringBuffer(""), new StringBuffer("."), new StringBuffer(".."),
            new StringBuffer("...")};
    public int[] altTable;
    /**
     * When true, paint clears the screen and slots, restarts frame, redraws the intro card and
     * sends the race to screen 18.
     */
    public boolean forceRedraw = false;

    public final void paint(Graphics gr) {
        if (gr == null || paused) {
            return;
        }

        graphics = gr;
        bufferGraphics = gr;

        // Set clip rectangle to full screen
        graphics.setClip(0, 0, screenWidth, screenHeight);

        // appState 7 is the only value that reaches the real screens; every other value shows
        // loading progress.
        if (appState != 7) {
            // The white background is painted only on the first frame; later frames redraw just
            // the bar over it.
            if (frame == 0) {
                // Fill screen with white on first frame
                graphics.setColor(-1);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            // The bar's maximum is the sum of the three resource counts, but its value is
            // animTick, which grows once per paint. Progress therefore tracks the number of
            // paints, not the loads that have finished.
            int totalResources = getBankCount() + getSlotCount() + getTrackResourceCount();
            animTick++;
            drawProgressBar(0, screenHeight - 11, screenWidth, 11, animTick, totalResources, 0x000000, 0x000000, graphics);

        } else {
            // A forced redraw wipes the screen and slots and restarts frame, so every first-frame
            // branch below runs again this paint.
            if (forceRedraw) {
                // Clear screen
                graphics.setColor(-1);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                clearSlots();

                // Restart scene
                frame = 0;
            }

            // Updating prevScreen here means this reset happens only on the first paint after
            // screenId changes.
            if (prevScreen != screenId) {
                clearSlots();
                prevScreen = screenId;
                frame = 0;
            }

            // Only screen 0 is drawn inline; every other screen releases a slot and hands drawing
            // to updateFrame.
            if (screenId != 0) {
                releaseSlot();
                updateFrame();
            } else {
                // Sets 33 while screen 0 is shown, 100 during the race and 0 while the action text
                // is up.
                lastFrameTime = 33L;
                if (animFrame2 == 0) {
                    releaseSlot();

                    // The static parts of the card are drawn only on the first frame or a forced
                    // redraw. With 320 rows, (295 >> 2) = 73, so the white border sits at y 65,
                    // the lighter band covers 66 to 204, and the lower divider is at 177.
                    if (forceRedraw || frame == 0) {
                        // Fill screen
                        graphics.setColor(0x250c0d);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);

                        // Draw upper background
                        graphics.setColor(0x7a6577);
                        graphics.fillRect(0, (((screenHeight - 25) >> 2)) - 23 - 4 + 19 + 0 + 1, screenWidth, 139);

                        // Draw border
                        graphics.setColor(0xffffff);
                        graphics.drawLine(0, (((screenHeight - 25) >> 2)) - 23 - 4 + 19 + 0, screenWidth, ((screenHeight - 25) >> 2) - 23 - 4 + 19 + 0);

                        // Pick a tile different from the current one
                        int tile;
                        // Draws a random id from 0 to 7 that differs from currentTile; if
                        // currentTile is outside 0 to 7, the first draw is kept.
                        do {
                            tile = inputSource.nextInt() & 0x07;
                        } while (tile == currentTile);

                        // Without bit 0x02 the random pick is discarded and the current tile is
                        // shown.
                        if ((achievementFlags & 0x02) == 0) {
                            tile = currentTile;
                        }

                        // All four sprites share y = 73 - 27 = 46 on a 320-row screen; the
                        // 0x180012 piece sits 38 px right of the others.
                        drawSprite(19, (((screenHeight - 25) >> 2)) - 23 - 4 + 0, 0x180011, graphics);
                        drawSprite(19, (((screenHeight - 25) >> 2)) - 23 - 4 + 0, 0x180013, graphics);
                        drawSprite(57, (((screenHeight - 25) >> 2)) - 23 - 4 + 0, 0x180012, graphics);
                        drawSprite(19, (((screenHeight - 25) >> 2)) - 23 - 4 + 0, 0x180009 + tile, graphics);

                        // Draw a randomly chosen string
                        int textBase = 0x40000;
                        // The mask chooses among four ids. Mask 9 keeps bits 0 and 3, giving
                        // offsets 0, 1, 8 or 9 from 0x40000; with bit 0x02 clear, mask 5 gives
                        // offsets 0, 1, 4 or 5 from 0x4000a.
                        int textMask = 9;
                        if ((achievementFlags & 0x02) == 0) {
                            textBase = 0x4000a;
                            textMask = 5;
                        }
                        // The text is centred on a baseline at 73 + 23 = 96 and wrapped to
                        // screenWidth - 8.
                        drawWrappedText(getText(textBase + (inputSource.nextInt() & textMask)), graphics,
                                screenWidth >> 1, ((screenHeight - 25) >> 2) + 23 - 0, Graphics.HCENTER | Graphics.BASELINE,
                                0, 0, 0, 28, screenWidth - 8, 0, 0xeee7ec, 1, 0, 0);

                        // 65 + 112 = 177 is the divider between the card and the text window below
                        // it.
                        int yPos = (((screenHeight - 25) >> 2)) - 23 - 4 + 19 + 0 + 112;

                        // Draw horizontal line
                        graphics.drawLine(0, yPos, screenWidth, yPos);
                    }

                    // Draw texts
                    if (forceRedraw || loadStep(colKey, currentTile, currentGroup) < 9) {
                        // This branch runs while loadStep reports below 9, or on a forced redraw.
                        // The bar shows counter out of 8 unless hint is 18.
                        if (hint != 18) {
                            drawProgressBar(0, screenHeight - 11, screenWidth, 11, counter, 8, 0x000000, 0x525355, graphics);
                        }

                        // The window starts one row below the divider (178) and stops above the
                        // 11-px bar. With 320 rows it is 131 rows tall, leaving the bar intact.
                        int windowY = (((screenHeight - 25) >> 2)) - 23 - 4 + 19 + 0 + 112 + 1;
                        graphics.setColor(0x250c0d);
                        graphics.fillRect(0, windowY, screenWidth, screenHeight - 11 - windowY);

                        // Draw regular string
                        hints[0] = dotFrames[frame % dotFrames.length];
                        // Text 22 sits on baseline 320 - 57 = 263, drawn right after hints[0] was
                        // set to the current dot frame.
                        drawWrappedText(getText(22), graphics,
                                screenWidth >> 1, screenHeight - 25 - 28 - 4 + 0, Graphics.HCENTER | Graphics.BASELINE,
                                0, 0, 0, 28, screenWidth - 8, 0, 0xeee7ec, 1, 0, 0);

                    } else {
                        // Once loadStep reaches 9, the window is repainted from 178 to the very
                        // bottom, covering the bar, and text 7 replaces the waiting text.
                        if (loadStep(colKey, currentTile, currentGroup) >= 9) {
                            int windowY = (((screenHeight - 25) >> 2)) - 23 - 4 + 19 + 0 + 112;

                            graphics.setColor(0x250c0d);
                            graphics.fillRect(0, windowY + 1, screenWidth, screenHeight - (windowY + 1));

                            // Draw regular string
                            drawWrappedText(getText(7), graphics,
                                    screenWidth >> 1, screenHeight - 25 - 28 - 4 + 0, Graphics.HCENTER | Graphics.BASELINE,
                                    0, 0, 0, 28, screenWidth - 8, 0, 0xeee7ec, 1, 0, 0);

                            // Button input
                            if (keyPressed2 != 0) {
                                // Any key starts the race: text bank 4 is released, animFrame2
                                // becomes 1 so the next paint takes the race branch, input
                                // switches to menuTable, slots are cleared, and the track is
                                // stopped before playTrack(-1).
                                releaseTextBank(4);

                                animFrame2 = 1;
                                activeTable = menuTable;

                                clearSlots();
                                // Stop current track
                                stopTrack(false);

                                playTrack(-1);
                                focusIndex = -1;
                            }
                        }
                    }
                } else {
                    // Keys are latched once per race frame before itemSpacing is tested below.
                    latchKeys();
                    // While bit 0x100 is set, the race is replaced by a single white frame, and
                    // the bit is cleared so the next frame draws normally.
                    if ((entities[18] & 0x100) == 0) {

                        // The input table and clip are reset only on the first race frame.
                        if (frame == 0) {
                            activeTable = menuTable;
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            setClipRect(0, 0, screenWidth, screenHeight);
                        }

                        // A forced redraw, or bit 0x80 of itemSpacing before finishing, leaves the
                        // race for screen 18 with altTable. The next paint's prevScreen check then
                        // resets frame.
                        if (forceRedraw || ((itemSpacing & 0x80) != 0 && (entities[18] & 0x20000) == 0)) {
                            activeTable = altTable;
                            screenId = layoutHeight = 18;
                        }

                        // The race runs at 100 against 33 for the intro card.
                        lastFrameTime = 100L;

                        // animFrame advances once per race frame. Negative values are the
                        // countdown, and from 0 on, cars are drawn and the timer runs.
                        this.animFrame++;

                        // Update Y position
                        if (entities[2] < (countdown << 7) + 5120 && entities[2] > -((countdown << 7) + 5120)) {
                            // The backdrop scrolls by entities[6] only while entities[2] lies
                            // within ±((countdown << 7) + 5120); for example, countdown 10 gives
                            // ±6400. Outside that range the backdrop stays still.
                            cameraY2 -= entities[6];
                        }

                        /* Draw ground */
                        horizonY = screenHeight + 1;
                        int gY;
                        // With scrollOffset2 at 128, gY is 211, so horizonY becomes 211. If gY is
                        // negative, horizonY stays at screenHeight + 1, but groundY still uses the
                        // negative gY.
                        if ((gY = screenHeight - ((95 * scrollOffset2) / 111)) >= 0 && horizonY > gY) {
                            horizonY = gY;
                        }

                        // Example: groundY = 211 + 5 = 216.
                        groundY = gY + 5;

                        // Draw sky
                        graphics.setColor(primaryColor);
                        // The sky covers (groundY >> 1) + 5 rows, which is 113 rows with groundY
                        // 216.
                        graphics.fillRect(0, 0, screenWidth, (groundY >> 1) + 5);

                        // Draw ground image
                        int xd = (cameraY2 >> 8) % 176;

                        // Java's % keeps the sign, so a negative cameraY2 gives xd between -175
                        // and 0. The four copies placed from -176 to +352 still cover the screen.
                        int xNum = 0x10;
                        int xSign = facing < 0 ? -1 : 1;
                        int xShift = Math.abs(facing) - 1;
                        // Facing tilts the strip. Facing 1 gives xShift 0 and xNum = 16 / (8 / 1)
                        // = 2; facing 2 gives 4, 3 gives 8 and 4 gives 16. xFactor = 16 / xNum, so
                        // xNum * xFactor is 16 for these values and itemNum always runs 0 to 15.
                        if (facing != 0) {
                            xNum = 0x10 / (8 / (1 << xShift));
                        } else {
                            xSign = 0;
                        }
                        int xFactor = 0x10 / xNum;
                        // The copies at -176, 0, +176 and +352 are shifted by -3, -1, +1 and +3
                        // times yFactor. Neighbouring copies therefore differ by 2*yFactor =
                        // xNum*xSign, which continues the one-pixel-per-group slope across copy
                        // boundaries. Facing 1 gives yFactor 1.
                        int yFactor = ((xNum >> 1) * xSign) * 1;

                        int itemNum = 0;
                        for (int x1 = 0; x1 < xNum; x1++) {
                            for (int x2 = 0; x2 < xFactor; x2++) {
                                // Each tile column is 11 px wide. The -140 places the image tops
                                // 140 rows above groundY, adjusted by the group's one-pixel step.
                                graphics.drawImage(tileImages[itemNum], ((x1 * xFactor) + x2) * 11 + xd - 176, groundY - (yFactor * 3) + (x1 * xSign * 1) - 140, 0);
                                graphics.drawImage(tileImages[itemNum], ((x1 * xFactor) + x2) * 11 + xd, groundY - (yFactor) + (x1 * xSign * 1) - 140, 0);
                                graphics.drawImage(tileImages[itemNum], ((x1 * xFactor) + x2) * 11 + xd + 176, groundY + (yFactor) + (x1 * xSign * 1) - 140, 0);
                                graphics.drawImage(tileImages[itemNum], ((x1 * xFactor) + x2) * 11 + xd + 352, groundY + (yFactor * 3) + (x1 * xSign * 1) - 140, 0);
                                itemNum++;
                            }
                        }

                        int x3, y3, x4, y4, x5, y5, color;
                        if (facing != 0) {
                            // For a tilted floor with facing 1 and groundY 216: y3 = 209, y4 =
                            // 211, x3 = 0 and x4 = 240. The first band runs from rows 211 to 218
                            // at the left edge and 218 to 225 at the right, so each band is 7 rows
                            // tall and drops 7 rows across the width; a negative facing mirrors
                            // this.
                            y3 = groundY - 5 - ((xNum >> 1) * 1 << 1);
                            y4 = groundY - 5;

                            // Set mirror
                            x3 = (facing < 0) ? screenWidth : 0;
                            x4 = (facing < 0) ? 0 : screenWidth;
                        } else {
                            // With no facing the bands are flat and start at the horizon.
                            y3 = horizonY + 7;
                            y4 = horizonY;
                            x3 = screenWidth;
                            x4 = 0;
                        }
                        x5 = x3;
                        y5 = y4;

                        // Draw angular ground color
                        color = floorColor;
                        // Each pass fills one band with two triangles that share a diagonal, then
                        // darkens color by 3 in each channel. For facing 0 and horizon 211, the
                        // first pass fills rows 211 to 218 and the next 218 to 225. The loop stops
                        // once both y3 and y5 reach screenHeight, about 16 bands on a 320-row
                        // screen.
                        do {
                            graphics.setColor(color);
                            graphics.fillTriangle(x3, y3, x4, y4, x5, y5);

                            // Draw lower triangle
                            y4 = facing != 0 ? y4 + 7 : y3;
                            int x6 = x4;
                            if (facing != 0) {
                                y3 = y5;
                            }
                            graphics.fillTriangle(x3, y3, x4, y4, x6, y5);

                            if (facing != 0) {
                                y5 = y4;
                            }
                            x5 = x3;
                            color -= 0x030303;
                            if (facing == 0) {
                                y5 = y3;
                                y3 += 7;
                            }
                        } while (y3 < screenHeight || y5 < screenHeight);

                        /* Draw edges */
                        int edgeXStart = entities[6] - 4 * ((countdown << 8) / 3);
                        // interval is countdown*256/3, and the eight columns span entities[6] -
                        // 4*interval to entities[6] + 3*interval. For example, countdown 3 gives
                        // interval 256 and columns from -1024 to +768 around entities[6].
                        int interval = (countdown << 8) / 3;

                        graphics.setColor(accentColor);
                        for (int edgeJ = 0; edgeJ < 4; edgeJ++) {
                            for (int edgeI = 0; edgeI < 8; edgeI++) {
                                // Adding 131072 before % keeps the phase in 0 to 131071 for phases
                                // down to -131072.
                                projectPoint(edgeXStart + edgeI * interval, 0, (columnPhase[0 + 1 * edgeJ] + 131072) % 131072, false);
                                // A row still behind entities[5] advances instead of drawing.
                                // Because this happens inside the column loop, a row can advance
                                // up to eight steps in one frame.
                                if ((columnPhase[0 + 1 * edgeJ]) < entities[5]) {
                                    columnPhase[0 + 1 * edgeJ] += 24576;
                                } else {
                                    // Each visible edge point is a single pixel in accentColor.
                                    graphics.fillRect(clipX, screenScale, 1, 1);
                                }
                            }
                        }

                        // Draw sprites
                        renderSprites();

                        // Start countdown
                        if (this.animFrame < 10) {
                            // This block runs while animFrame is under 10. On frames -1 to 1 with
                            // itemSpacing bit 0x04, flags 0x4400 are set and entities[9] becomes
                            // 1216, which the gauge below shows as 61*1216/2432 = 30 px, about
                            // half its width. Other frames under 10 set only 0x400.
                            if (-1 <= this.animFrame && this.animFrame <= 1) {
                                if ((itemSpacing & 0x04) != 0) {
                                    entities[18] |= 0x4400;
                                    entities[10] = 50;
                                    entities[9] = 1216;
                                }
                            } else {
                                entities[18] |= 0x400;
                            }

                            // The sprite index is 0 at -11 or less, 1 from -10 to -6 and 2 from -5
                            // to -2. It is drawn only below -1, centred at (240 - 38) >> 1 = 101,
                            // because - binds tighter than >>.
                            int winnerSpriteIdx = 0;
                            if (this.animFrame <= -11) {
                                winnerSpriteIdx = 0;
                            } else if (this.animFrame <= -6) {
                                winnerSpriteIdx = 1;
                            } else if (this.animFrame < -1) {
                                winnerSpriteIdx = 2;
                            }

                            // Draw
                            if (this.animFrame < -1) {
                                drawSprite(screenWidth - 38 >> 1, screenHeight - 32 >> 1, 0x180011, graphics);
                                drawSprite(screenWidth - 38 >> 1, screenHeight - 32 >> 1, 0x180013, graphics);
                                drawSprite((screenWidth - 38 >> 1) + 38, screenHeight - 32 >> 1, 0x180012, graphics);

                                drawSprite(screenWidth - 38 >> 1, screenHeight - 32 >> 1, 0x150010 + winnerSpriteIdx, graphics);
                            }
                        }

                        // Cars are drawn only from animFrame 0; earlier frames turn the player in
                        // place instead.
                        if (this.animFrame >= 0) {
                            // Draw the player car and the opponents
                            drawCar(0);
                            // Other cars appear only with bit 0x02 and while the player has not
                            // finished.
                            if ((achievementFlags & 0x02) != 0
                                    && (entities[18] & 0x20000) == 0) {

                                int entOffset2 = (currentSlot + 1) * 27;
                                // When the slot car has flag 0x1000, its offset 6 is set from
                                // lookupSine(24), or from lookupSine(488) when its offset 2 is
                                // negative, scaled by 2432 >> 16. It is not drawn that frame.
                                if ((entities[entOffset2 + 18] & 0x1000) != 0) {
                                    entities[entOffset2 + 6] = 2432 * lookupSine(24) >> 16;
                                    if (entities[entOffset2 + 2] < 0) {
                                        entities[entOffset2 + 6] = 2432 * lookupSine(488) >> 16;
                                    }
                                } else {
                                    // Draw order puts the finishIndex car, or a hit car with flag
                                    // bit 2 or 4, underneath the slot car that follows.
                                    if (finishIndex != currentSlot) {
                                        drawCar(finishIndex + 1);
                                    } else if (hitIndex != currentSlot + 1) {
                                        int entOffset = hitIndex * 27;
                                        if ((entities[entOffset + 18] & 6) != 0) {
                                            drawCar(hitIndex);
                                        }
                                    }

                                    drawCar(currentSlot + 1);

                                    // With bit 0x40, car 8 - player rank is also drawn; for
                                    // example, rank 2 draws car 6. Rank 0 gives 8, which fails the
                                    // < 8 test, and the slot car is never drawn twice.
                                    if ((achievementFlags & 0x40) != 0 && (8 - entities[21]) < 8 && (currentSlot + 1) != (8 - entities[21])) {
                                        drawCar(8 - entities[21]);
                                    }
                                }
                            }
                        } else {
                            // Turn the car during the intro
                            entities[8] = 608 * (sineTable[128] * 655) >> 16;
                            // Before animFrame 0, the player's offset 8 comes from sineTable[128]
                            // as (608*sine*655) >> 16, because multiplication binds before the
                            // shift. It is added to offset 5, and offset 4 keeps that value
                            // wrapped to 0 to 131071.
                            entities[5] += entities[8];
                            entities[4] = (entities[5] + 131072) % 131072;
                        }

                        // Sort rival cars
                        if ((entities[18] & 0x20000) == 0) {
                            // For each rival with 0x8000, if the player is ahead on offset 5 but
                            // holds the larger rank (or is behind with the smaller one), the two
                            // ranks swap. For example, the player at 5000 with rank 3 against a
                            // rival at 4000 with rank 2 ends with the player at 2 and the rival at
                            // 3.
                            for (int entJ = 1; entJ < 8; entJ++) {
                                if ((entities[entJ * 27 + 18] & 0x8000) != 0) {
                                    int subWinner = entities[21];
                                    int subF = entities[entJ * 27 + 21];

                                    int baseVly = entities[entJ * 27 + 5];

                                    if ((entities[5] > baseVly && subWinner > subF)
                                            || (entities[5] < baseVly && subWinner < subF)) {
                                        entities[21] = subF;
                                        entities[entJ * 27 + 21] = subWinner;
                                    }
                                }
                            }
                        }

                        /* Draw HUD */
                        int hudX = 0 + ((screenWidth - 134) >> 1);

                        // hudX = (240 - 134) >> 1 = 53 centres a 134-px-wide HUD.
                        drawSprite(hudX, 10, 0x180011, graphics);
                        drawSprite(hudX, 10, 0x180013, graphics);
                        drawSprite(hudX, 10, 0x180009 + currentTile, graphics);

                        // frame & 4 keeps this sprite on for four frames and off for four while
                        // racing.
                        if ((achievementFlags & 0x40) != 0 && ((frame) & 0x04) == 0x04
                                && (entities[18] & 0x20000) == 0) {
                            drawSprite(hudX, 10, 0x15000c, graphics);
                        }

                        // 53 + 96 = 149, then 149 - 58 = 91, so the 58-px bar runs from 91 to 149.
                        hudX += 96;
                        drawSprite(hudX, 10, 0x180013, graphics);
                        drawSprite(hudX + 38, 10, 0x180012, graphics);
                        hudX -= 58;

                        // The bar is built from a 37-px sprite drawn twice: once full width and
                        // once clipped to 58 - 37 = 21 px.
                        for (int barX = 0; barX < 58; barX += 37) {
                            int barWidth = (barX + 37 > 58) ? 58 - barX : 37;
                            drawSpriteLimited(hudX + barX, 19, 0x150004, graphics, bufferGraphics, 0, 0, barWidth, 14);
                        }

                        // The left box is at 53 + 19 - 16 = 56, and the right box is 96 px further
                        // at 152.
                        int tachoX = 0 + ((screenWidth - 134) >> 1) + 19 - 16;
                        drawSprite(tachoX, 40, 0x15000a, graphics);
                        // Digit sprites are 0x180014 plus a digit value. The position shown is
                        // rank + 1, so rank 0 reads as 1.
                        if ((achievementFlags & 0x02) != 0) {
                            drawSprite(tachoX + 5, 42, 0x180014 + entities[21] + 1, graphics);
                            drawSprite(tachoX + 5 + 8, 42, 0x18001f, graphics);
                            drawSprite(tachoX + 5 + 16, 42, 0x18001c, graphics);
                        }

                        tachoX += 96;
                        drawSprite(tachoX, 40, 0x15000a, graphics);
                        if ((achievementFlags & 0x10) != 0) {
                            drawSprite(tachoX + 5 + 4, 42, 0x180014 + bufferLen / 10, graphics);
                            drawSprite(tachoX + 5 + 4 + 8, 42, 0x180014 + bufferLen % 10, graphics);
                        }

                        // Bit 0x10 forces offset 19 to 5 every frame, which makes deviceId2 equal
                        // 1 below.
                        if ((achievementFlags & 0x10) != 0) {
                            entities[19] = 5;
                        }

                        // Values above 4 map to 1 and values 0 to 4 are kept. For those kept
                        // values from 1 to 4, the box below reads 01; above 4 it reads 0 followed
                        // by the value minus 4.
                        int deviceId2 = entities[19] > 4 ? 1 : entities[19];
                        // Bits 0x0c show an icon with bonusValue as two digits, so only 0 to 99
                        // display correctly. Bit 0x10 shows another icon, and otherwise the
                        // deviceId2 icon is used while racing.
                        if ((achievementFlags & 0x0c) != 0) {
                            if ((achievementFlags & 0x08) != 0) {
                                drawSprite(0 + ((screenWidth - 134) >> 1) + 38 + 58, 10, 0x180025, graphics);
                            } else {
                                drawSprite(0 + ((screenWidth - 134) >> 1) + 38 + 58, 10, 0x180024, graphics);
                            }
                            drawSprite(tachoX + 9, 42, 0x180014 + bonusValue / 10, graphics);
                            drawSprite(tachoX + 9 + 8, 42, 0x180014 + bonusValue % 10, graphics);
                        } else if ((achievementFlags & 0x10) != 0) {
                            drawSprite(0 + ((screenWidth - 134) >> 1) + 38 + 58 + 19, 26, 0x190009, graphics);
                        } else if ((entities[18] & 0x20000) == 0 && deviceId2 != 0) {
                            drawSprite(0 + ((screenWidth - 134) >> 1) + 38 + 58, 10, 0x150000 + deviceId2 - 1, graphics);

                            drawSprite(tachoX + 9, 42, 0x180014, graphics);
                            if (entities[19] > 4) {
                                drawSprite(tachoX + 9 + 8, 42, 0x180014 + (entities[19] - 4), graphics);
                            } else {
                                drawSprite(tachoX + 9 + 8, 42, 0x180015, graphics);
                            }
                        } else {
                            // The fallback icon is used after finishing or when deviceId2 is 0.
                            drawSprite(0 + ((screenWidth - 134) >> 1) + 38 + 58, 10, 0x15000b, graphics);
                        }

                        // Draw needle bar
                        int gaugeX = 67 + (((screenWidth - 134) >> 1) - 29);
                        // gaugeX = 67 + 53 - 29 = 91 on a 240-px screen.
                        drawSprite(gaugeX, 29, 0x150008, graphics);

                        // entities[9] scales the 61-px needle, so 2432 fills it and 1216 fills 30
                        // px. Flag 0x1000 hides the needle.
                        int needleWidth = 61 * entities[9] / 2432;
                        if ((entities[18] & 0x1000) == 0) {
                            drawSpriteLimited(gaugeX, 29, 0x150009, graphics, bufferGraphics, 0, 0, needleWidth, 6);
                        }

                        int markerY = 29;
                        // Bit 0x04 moves the marker row down 11 px, and finishing puts it back at
                        // 29.
                        if ((achievementFlags & 0x04) != 0) {
                            markerY += 11;
                        }

                        if ((entities[18] & 0x20000) != 0) {
                            markerY = 29;
                        }

                        // Draw track position marker
                        gaugeX += 2;
                        // cameraX3 stays in 0 to trackLength - 1, so markerX is 0 to 36; halfway
                        // round gives 18. After finishing it is pinned to 37.
                        int markerX = cameraX3 * 37 / trackLength;

                        if ((entities[18] & 0x20000) != 0) {
                            markerX = 37;
                        }

                        drawSprite(gaugeX, markerY + 9, 0x150013, graphics);
                        // The moving marker is hidden while offset 24 is negative, but its track
                        // sprite is always drawn.
                        if (entities[24] >= 0) {
                            drawSprite(gaugeX + markerX, markerY + 9, 0x150014, graphics);
                        }

                        // Draw boost bar
                        int boostX = 67 + (((screenWidth - 134) >> 1) - 13);
                        // boostX = 67 + 53 - 13 = 107.
                        drawSprite(boostX, 29, 0x150005, graphics);
                        // The fill is offset 24 as a fraction of 19 rows against the car's
                        // capacityTable entry; half capacity gives 9 rows.
                        int boostHeight = entities[24] * 19 / capacityTable[entities[0]];
                        if (entities[24] >= 0) {
                            drawSpriteLimited(boostX, 29, 0x150006, graphics, bufferGraphics, 0, 0, 20, boostHeight);
                        }

                        // Flash
                        if ((entities[18] & 0x240) != 0 && (this.animFrame & 0x01) == 0 && entities[11] <= 0) {
                            // The overlay blinks on even animFrame values while flag 0x200 or 0x40
                            // is set and offset 11 is not positive.
                            drawSprite(boostX, 29, 0x150007, graphics);
                        }

                        // Draw time
                        int timeX = 67 + (((screenWidth - 134) >> 1) - 36);
                        // The timer sits at (84, 36) while racing and moves to (88, 160) on a
                        // 320-row screen after finishing.
                        int timeY = 36;
                        if ((entities[18] & 0x20000) != 0) {
                            timeY = screenHeight >> 1;
                            timeX = 0 + ((screenWidth - 134) >> 1) + 38 - 3;
                        }

                        // This first branch only draws a results panel after finishing, and only
                        // with bit 0x08 or 0x10 and not 0x20. The panel shows bonusValue or
                        // bufferLen as two digits, then a separator, then cellSizes[colKey*2] as
                        // two digits.
                        if ((achievementFlags & 0x04) == 0 && ((achievementFlags & 0x02) == 0 || (entities[18] & 0x20000) == 0)) {
                            if ((achievementFlags & 0x18) != 0 && (entities[18] & 0x20000) != 0 && (achievementFlags & 0x20) == 0) {
                                if ((achievementFlags & 0x08) != 0) {
                                    drawSprite(0 + ((screenWidth - 134) >> 1), screenHeight >> 1, 0x180011, graphics);
                                    drawSprite(0 + ((screenWidth - 134) >> 1), screenHeight >> 1, 0x180013, graphics);
                                    graphics.setColor(255);
                                    drawSprite(0 + ((screenWidth - 134) >> 1), screenHeight >> 1, 0x180025, graphics);
                                    drawSprite(0 + ((screenWidth - 134) >> 1) + 38 - 3, (screenHeight >> 1) + 16 - 7, 0x180023, graphics);
                                    drawSprite(0 + ((screenWidth - 134) >> 1) + 38 - 3 + 5 + 8 + 4, (screenHeight >> 1) + 16 - 7 + 2,
                                            0x180014 + bonusValue / 10, graphics);
                                    drawSprite(0 + ((screenWidth - 134) >> 1) + 38 - 3 + 5 + 8 + 4 + 8, (screenHeight >> 1) + 16 - 7 + 2,
                                            0x180014 + bonusValue % 10, graphics);
                                    drawSprite(0 + ((screenWidth - 134) >> 1) + 38 - 3 + 5 + 8 + 4 + 16, (screenHeight >> 1) + 16 - 7 + 2,
                                            0x18001f, graphics);
                                    drawSprite(0 + ((screenWidth - 134) >> 1) + 38 - 3 + 5 + 8 + 4 + 24, (screenHeight >> 1) + 16 - 7 + 2,
                                            0x180014 + cellSizes[colKey << 1] / 10, graphics);
                                    drawSprite(0 + ((screenWidth - 134) >> 1) + 38 - 3 + 5 + 8 + 4 + 32, (screenHeight >> 1) + 16 - 7 + 2,
                                            0x180014 + cellSizes[colKey << 1] % 10, graphics);
                                } else if ((achievementFlags & 0x10) != 0) {
                                    drawSprite(0 + ((screenWidth - 134) >> 1), screenHeight >> 1, 0x180011, graphics);
                                    drawSprite(0 + ((screenWidth - 134) >> 1), screenHeight >> 1, 0x180013, graphics);
                                    drawSprite(0 + ((screenWidth - 134) >> 1) + 19, (screenHeight >> 1) + 16, 0x190009, graphics);
                                    drawSprite(0 + ((screenWidth - 134) >> 1) + 38 - 3, (screenHeight >> 1) + 16 - 7, 0x180023, graphics);
                                    drawSprite(0 + ((screenWidth - 134) >> 1) + 38 - 3 + 5 + 8 + 4, (screenHeight >> 1) + 16 - 7 + 2,
                                            0x180014 + bufferLen / 10, graphics);
                                    drawSprite(0 + ((screenWidth - 134) >> 1) + 38 - 3 + 5 + 8 + 4 + 8, (screenHeight >> 1) + 16 - 7 + 2,
                                            0x180014 + bufferLen % 10, graphics);
                                    drawSprite(0 + ((screenWidth - 134) >> 1) + 38 - 3 + 5 + 8 + 4 + 16, (screenHeight >> 1) + 16 - 7 + 2,
                                            0x18001f, graphics);
                                    drawSprite(0 + ((screenWidth - 134) >> 1) + 38 - 3 + 5 + 8 + 4 + 24, (screenHeight >> 1) + 16 - 7 + 2,
                                            0x180014 + cellSizes[colKey << 1] / 10, graphics);
                                    drawSprite(0 + ((screenWidth - 134) >> 1) + 38 - 3 + 5 + 8 + 4 + 32, (screenHeight >> 1) + 16 - 7 + 2,
                                            0x180014 + cellSizes[colKey << 1] % 10, graphics);
                                }
                            }
                        } else if ((entities[18] & 0x20000) == 0 || (achievementFlags & 0x20) == 0) {
                            // The timer shows while racing, and after finishing unless bit 0x20 is
                            // set; finishing adds a framed panel 9 rows above it.
                            if ((entities[18] & 0x20000) != 0) {
                                drawSprite(0 + ((screenWidth - 134) >> 1), timeY - 16 + 7, 0x180011, graphics);
                                drawSprite(0 + ((screenWidth - 134) >> 1), timeY - 16 + 7, 0x180013, graphics);
                                drawSprite(0 + ((screenWidth - 134) >> 1), timeY - 16 + 7, 0x15000c, graphics);
                            }
                            drawSprite(timeX, timeY, 0x180023, graphics);
                            // Time appears from animFrame 1, 68 px right and 2 down. After
                            // finishing it shows resultTable[rank*3 + 1], with three ints per
                            // rank, instead of the running count.
                            if (this.animFrame > 0) {
                                timeX += 68;
                                timeY += 2;
                                int shownTime = this.animFrame;
                                if ((entities[18] & 0x20000) != 0) {
                                    shownTime = resultTable[entities[21] * 3 + 1];
                                }
                                drawTime(shownTime, timeX, timeY);
                            }
                        }

                        drawOverlay();

                        // Horizontal pan is half of the player's offset 2.
                        cameraPanX = entities[2] >> 1;

                        // Follow the car with the camera
                        int cameraDelta = ((entities[5] - 768 + trackLength) % trackLength) - cameraX3;
                        // The camera targets 768 units behind offset 5, wrapped into the track. A
                        // delta below -29184 means the car has wrapped past the end while the
                        // camera has not, so a lap length is added.
                        if (cameraDelta < -29184) {
                            cameraDelta += trackLength;
                        }
                        // Large forward gaps are closed by 2304 plus a quarter of the excess; for
                        // example, a gap of 6304 moves 2304 + 1000 = 3304. Smaller and backward
                        // gaps snap at once.
                        if (cameraDelta > 2304) {
                            cameraX3 += 2304 + ((cameraDelta - 2304) >> 2);
                        } else {
                            cameraX3 += cameraDelta;
                        }

                        // Wraps the camera back into 0 to trackLength - 1 (valid while it is above
                        // -trackLength). cameraX2 is its place inside a 131072 span.
                        cameraX3 = (cameraX3 + trackLength) % trackLength;
                        cameraX2 = cameraX3 % 131072;

                        if ((entities[18] & 0x20000) == 0) {
                            // cameraX2 is under 131072, so >> 16 gives 0 or 1, and adding 1 mod 2
                            // picks the other half. The position passed is 65536 ahead of the
                            // camera, wrapped; this is skipped after finishing.
                            setPosition(((cameraX2 >> 16) + 1) % 2, (cameraX3 + 65536) % trackLength);
                        }

                        // Finish
                        if ((entities[18] & 0x20000) != 0 && animFrame2 == 1) {
                            animFrame2++;
                        } else if (((entities[18] & 0x20000) != 0 && (itemSpacing & 0x10) != 0)
                                || (((entities[18] & 0x20000) != 0)
                                && ((this.animFrame - 50) > animPhaseB))) {
                            // The race ends when itemSpacing bit 0x10 is set or 50 frames have
                            // passed beyond animPhaseB. Resources are freed, and screen 27 is
                            // entered with altTable and pendingAction 25.
                            freeAllResources();
                            activeTable = altTable;
                            pendingAction = 25;
                            screenId = layoutHeight = 27;
                        }
                    } else {
                        // This is the 0x100 path: a white frame replaces the race once.
                        graphics.setColor(0xffffff);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);

                        entities[18] &= ~(0x100);
                    }
                }
                // On screen 0, animFrame values -15 and -14 cover everything drawn above with the
                // dark colour.
                if (this.animFrame == -15 || this.animFrame == -14) {
                    graphics.setColor(0x250c0d);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
            }

            // actionDone 1 raises exitFlag unless a forced redraw is in progress.
            if (!forceRedraw && actionDone == 1) {
                exitFlag = 1;
            }

            // Any nonzero actionDone replaces the whole frame with the waiting text and clears the
            // labels. It also blocks the status-line redraw below, which needs actionDone 0.
            if (actionDone != 0) {
                setMessage(null, null);

                // Clear clip rectangle
                graphics.setClip(0, 0, screenWidth, screenHeight);

                // Fill screen
                graphics.setColor(0x250c0d);
                graphics.fillRect(0, 0, screenWidth, screenHeight);

                // Draw string
                hints[0] = dotFrames[frame % dotFrames.length];
                drawWrappedText(getText(22), graphics,
                        screenWidth >> 1, screenHeight - 25 - 28 - 4, Graphics.HCENTER | Graphics.BASELINE,
                        0, 0, 0, 28, screenWidth - 8, 0, 0xeee7ec, 1, 0, 0);

                lastFrameTime = 0L;
            }
        }

        // Draw status line
        if (frameCounter == 1 && actionDone == 0) {
            // Fill line
            frameCounter = 0;
            // Clipping to the bottom 25 rows keeps the label redraw from touching the game area.
            graphics.setClip(0, screenHeight - 25, screenWidth, 25);

            graphics.setColor(-1);
            graphics.fillRect(0, screenHeight - 25, screenWidth, 25);

            // Draw text
            graphics.setColor(0x000000);
            // The small system font is fetched on each redraw and kept in the static font field.
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            graphics.setFont(font);

            if (rightLabel != null) {
                // Draw right-aligned text
                graphics.drawString(bufferToString(rightLabel),
                        screenWidth - 2,
                        screenHeight - 25 + 2, Graphics.RIGHT | Graphics.TOP);

            }

            if (leftLabel != null) {
                // Draw left-aligned text
                graphics.drawString(bufferToString(leftLabel),
                        2,
                        screenHeight - 25 + 2, Graphics.LEFT | Graphics.TOP);
            }
        }

        // The Graphics references are dropped before frame advances, so nothing keeps the paint
        // Graphics after this call.
        graphics = null;
        bufferGraphics = null;
        frame++;
        initialized = true;

        // Sleeps 30 ms on the thread that called paint after every drawn frame. An interruption is
        // ignored, and the frame still counts.
        try {
            Thread.sleep(30);
        } catch (Exception ex) {
        }
    }
}
