/*
 * Runs the front-end screens of a canvas game as a per-frame state machine in updateFrame. curPage
 * selects the screen being run and layoutHeight the screen requested next; once they differ,
 * drawMode becomes 2, and a frame or two later the page is swapped, hint keeps the page just left
 * and the per-screen counters are cleared. Each screen reads keyPressed2, draws through
 * drawSprite, buildEntryImage, drawEntry and handleMenu, and passes values to later screens
 * through shared fields such as pendingScreen, pendingAction, pendingEvent, achievementFlags and
 * the score tables. Page 0 is reached through a loading page and ends in a call to restartStage.
 */
package MACH;

import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Only the per-frame screen logic is here; it has to be called once per frame, because frameTick,
 * tempTime and the drawMode phases count frames and milliseconds across calls.
 */
public final class GameView extends GameCanvas implements Runnable, PlayerListener {

    /**
     * Set back to 40 at the start of every updateFrame call.
     */
    public long frameTicks;

    public long lastTickTime;

    /**
     * Logical screen size used for all layout; screens keep a 25-pixel strip at the bottom outside
     * their content clip unless their page flags include 0x200 or 0x800.
     */
    public static int screenWidth = 240;

    public static int screenHeight = 320;

    public int frame = 0;

    /**
     * While this is 0, every updateFrame call sets commandState to 1, reloads the language and
     * resets frameTick, hideState and drawMode, so the current screen's setup block runs.
     */
    public int started = 0;

    public Graphics graphics;

    public int mode = 0;

    public int phase = 0;

    /**
     * Stored by page 15 as (cursor + 1) % 2, so the page's first entry gives 1 and its second
     * gives 0.
     */
    public int difficulty = 1;

    public byte settingByte;

    public byte stateByte;

    public byte modeByte;

    public StringBuffer[] lines;

    public int position = 0;

    public ByteArrayInputStream[] streams;

    public byte[][] tables;

    public int index;

    public int step = 0;

    public static Font font;

    /**
     * Shared text slots filled before buildEntryImage is called; index 0 usually holds a title and
     * higher indexes hold list rows or values.
     */
    public static StringBuffer[] hints;

    public int amount;

    public int itemSpacing;

    public int result;

    /**
     * Key bits read by every screen: bit 1 steps a cursor back, bit 2 steps it forward, the value
     * 16 confirms and 128 goes back; the leaving phase clears it so one press is not seen twice.
     */
    public int keyPressed2;

    /**
     * Compared with the next cheatCode entry on page 3 whenever a key arrives.
     */
    public int digitKey;

    public int[] activeTable;

    public byte dropCount;

    public long tempTime;

    /**
     * Indexed by dropCount on page 1; entry 1 is never passed to drawSprite, because that step
     * draws an image instead.
     */
    public int[] logoSprites = {1966080, -1, 1966081};

    /**
     * Milliseconds each page 1 step stays up before dropCount advances.
     */
    public int[] logoDurations = {2000, 2000, 2000};

    public RandomGenerator random;

    /**
     * Page run this frame; it starts at 26, the first resource-loading page.
     */
    public int curPage = 26;

    /**
     * Page requested next; when it differs from curPage at the end of a frame, the leaving phase
     * begins.
     */
    public int layoutHeight = 26;

    /**
     * Page left at the last swap, used by screens that return to whoever opened them.
     */
    public int hint;

    public int layoutFlags = 0;

    public int textHeight = 0;

    /**
     * Screen phase: 0 while entering, 1 while interactive and 2 while leaving; the page swap only
     * happens in phase 2.
     */
    public byte drawMode = 0;

    /**
     * 1 only on frames where started is 0; it gates each screen's one-time setup.
     */
    public byte commandState = 0;

    public byte mirrorState;

    /**
     * When 1 on an entering page, the page becomes interactive after its second frame or on the
     * first key.
     */
    public byte hideState = 0;

    /**
     * Language index handed to loadLanguage; page 13 writes the chosen entry here before
     * saveSettings.
     */
    public byte savedScreen = 0;

    /**
     * Frames since the page started; incremented once near the end of each update, and set to 0 on
     * a page swap and at the start of the leaving phase.
     */
    public int frameTick = 0;

    /**
     * Palette row shown by pages 7, 12 and 23, and the value page 23 branches on when confirmed.
     */
    public int pendingScreen = 0;

    public int menuResult = 0;

    /**
     * Page that loading page 27 jumps to at its last step; -1 makes confirmation page 16 go to
     * exit page 29 instead.
     */
    public int pendingAction = 0;

    public int pendingStep = 1;

    public int lastStep = 1;

    public int rowHeight = 0;

    public int listY = -1;

    /**
     * Number of entry images page 10 has built for the current cursor; reset to 0 on every page
     * swap.
     */
    public int inputCounter = 0;

    public int[] entryX;

    public int[] hitX;

    public Image[] entryImages;

    public int[] entryHeights;

    public int[] entryStates;

    /**
     * Number of selectable entries; cursors wrap modulo this value, so it has to be at least 1
     * before a cursor moves.
     */
    public int filledSlots = 0;

    public int maxItems = 0;

    /**
     * Vertical scroll in pixels for pages 10 and 21; it starts at 0, only decreases by 2 per frame
     * and only increases while negative, so it never becomes positive.
     */
    public int scrollOffset;

    /**
     * Flags of curPage taken from dataTable each frame: bit 0 draws the header, bit 1 a background
     * sprite, 0x80 and 0x100 shorten the entering and leaving phases, and 0x200 and 0x800 widen
     * the clip.
     */
    public int currentFlags = 0;

    public int[] dataTable;

    public int cursorCol;

    public StringBuffer inputText;

    /**
     * Eight digitKey values that have to arrive in order on page 3; any other key restarts the
     * match at the first entry.
     */
    public int[] cheatCode = {56, 52, 56, 51, 54, 51, 49, 54};

    public int cheatIndex;

    /**
     * Raised by page 23 when selectedLevel equals it and capped back to 2 by page 28; pages 8, 9
     * and 10 offer musicOn + 1 levels of four stages each.
     */
    public byte musicOn = 0;

    /**
     * Raised to selectedLevel + 1 when a series ends in first place; page 19 offers (maxUnlocked +
     * 1) * 2 planes.
     */
    public byte maxUnlocked = 0;

    public int selectedLevel = 0;

    /**
     * Round within a series, 0 to 3; -1 marks that the standings must be reset before the first
     * round.
     */
    public int shuffleCounter = 0;

    /**
     * Plane chosen on page 19, and after page 25 the player's row in positionTable.
     */
    public int cursorIndex;

    public int lastCursor;

    public int cursor;

    /**
     * Player's plane id; set to -1 on page 19 setup so that the first frame counts as a change.
     */
    public int currentTile;

    public int currentGroup;

    /**
     * Stage index; in a series it is selectedLevel * 4 + shuffleCounter, and it selects rows of
     * cellData, cellNames and auxTable.
     */
    public int colKey;

    /**
     * First four entries of noteTable: the planes whose banks stay loaded when page 0 starts.
     */
    public int[] freqTable;

    /**
     * Eight distinct plane ids with the player's plane first, drawn at random when page 0 starts.
     */
    public int[] noteTable;

    public int gameOver = 0;

    public int colorBase;

    public int pendingEvent;

    public int currentColor;

    /**
     * Number of marker sprites drawn beside each plane on page 19, indexed by cursorIndex, so
     * cursorIndex has to stay below 8.
     */
    public int[] slotCounts = {3, 4, 5, 5, 6, 6, 8, 8};

    public char[] nameBuffer;

    /**
     * Three ints per stage record; pages 10, 11 and 25 read them at index stage * 3.
     */
    public int[] cellData;

    public char[][] cellNames;

    /**
     * Three ints per place for eight places: plane id, a value, and a flag that page 25 clears
     * after scoring.
     */
    public int[] positionTable;

    /**
     * Series points per plane slot, where slot 0 is always the player's plane.
     */
    public int[] prevRow;

    /**
     * Slot indexes sorted by prevRow from highest to lowest; always a permutation of 0 to 7.
     */
    public int[] rankOrder;

    /**
     * Bit 0 marks series play; bits 1 to 4 come from auxTable and choose how records compare; bit
     * 0x20 turns record checks off.
     */
    public int achievementFlags;

    public int[] auxTable;

    public byte defaultsFlag;

    public int loadPhase;

    public int animFrame2 = 0;

    public int actionDone;

    public int focusIndex = -1;

    /**
     * Cycled by frameTick modulo 4 on the loading screens to animate trailing dots.
     */
    public StringBuffer[] dotFrames = {
        new StringBuffer(""),
        new StringBuffer("."),
        new StringBuffer(".."),
        new StringBuffer("..."),
    };

    public int[] altTable;

    public StringBuffer[][] menuTexts;

    /**
     * Its state is set to 0 when back is pressed on exit page 29.
     */
    public MACH_2 midlet;

    /**
     * Order inside one call: reset per-frame state, run the drawMode phase rules, set the clip,
     * run the body of curPage, draw the header, swap pages if the leaving phase is over, count the
     * frame, then either start page 0 or open the leaving phase when layoutHeight differs.
     */
    private void updateFrame() {
        commandState = 0;
        activeTable = altTable;
        frameTicks = 40L;
        if (started == 0) {
            loadLanguage(savedScreen);
            frameTick = 0;
            hideState = 0;
            drawMode = 0;
            commandState = 1;
        }
        switch (drawMode) {

            case 0:
                if (currentFlags == 1024) {
                    currentFlags = 0;
                }
                currentFlags = dataTable[curPage];
                // Entering ends once the page has been up for two frames, a key arrives or flag
                // 0x80 is set; pages that never set hideState stay in drawMode 0 and skip the
                // arrow and navigation code gated on drawMode 1.
                if (hideState == 1 && (frameTick > 1 || keyPressed2 != 0 ||
                        (currentFlags & 0x80) != 0)) {
                    clearSlots();
                    drawMode = 1;
                    keyPressed2 = 0;
                }
                break;

            case 1:
                break;

            case 2:
                // Forcing frameTick to 1 lets the swap at the end of this same frame happen;
                // without a key or flag 0x100 the swap waits until counting brings frameTick to 1,
                // which takes two frames.
                if (frameTick == 1 || keyPressed2 != 0 || (currentFlags & 0x100) != 0) {
                    frameTick = 1;
                    keyPressed2 = 0;
                }
                break;
        }

        // Without 0x200 or 0x800 the bottom 25-pixel strip is left out; canvas and graphics clips
        // are always set together so they stay in step.
        int clipHeight = screenHeight;
        if ((currentFlags & 0xa00) == 0) {
            clipHeight = screenHeight - 25;
        }
        setClip(0, 0, screenWidth, clipHeight);
        graphics.setClip(0, 0, screenWidth, clipHeight);
        // These five pages paint their own full backgrounds, so only the other pages get the plain
        // fill.
        if (curPage != 1 && curPage != 29 && curPage != 27 && curPage != 26 && curPage != 17) {
            setClip(0, 0, screenWidth, screenHeight - 25);
            graphics.setClip(0, 0, screenWidth, screenHeight - 25);
            graphics.setColor(0x250C0D);
            graphics.fillRect(0, 0, screenWidth, clipHeight);
        }
        if ((currentFlags & 2) != 0) {
            // With the default size, y is (320 - 25) >> 1 = 147, because >> binds more loosely
            // than subtraction.
            drawSprite(screenWidth >> 1, screenHeight - 25 >> 1, 0x1A0000, graphics);
        }
        setClip(0, 0, screenWidth, clipHeight);
        graphics.setClip(0, 0, screenWidth, clipHeight);
        // With 0x800 the content clip starts at the top; otherwise it starts at rowHeight - 4, for
        // example at y 61 when rowHeight is 65.
        if ((currentFlags & 0x800) != 0) {
            int bottom = screenHeight;
            if ((currentFlags & 0x200) == 0) {
                bottom -= 25;
            }
            graphics.setClip(0, 0, screenWidth, bottom);
            setClip(0, 0, screenWidth, bottom);
        } else {
            int height = screenHeight - (rowHeight - 4);
            if ((currentFlags & 0x200) == 0) {
                height -= 25;
            }
            graphics.setClip(0, rowHeight - 4, screenWidth, height);
            setClip(0, rowHeight - 4, screenWidth, height);
        }

        // Start-up page: banks 30 and 28 are loaded on frames 0 and 2, and page 1 is requested on
        // frame 4.
        if (curPage == 26) {
            if (frameTick == 0) {
                loadBank(30);
            } else if (frameTick == 2) {
                loadBank(28);
            } else if (frameTick == 4) {
                layoutHeight = 1;
            }
        } else if (curPage == 1) {
            // All three logo steps are done: page 13 is requested, or page 15 after the saved
            // language is reloaded when defaultsFlag is 0; this runs on every frame until the swap
            // completes.
            if (dropCount == 3) {
                if (dropCount != 3) {
                    dropCount = 0;
                }
                layoutHeight = 13;
                loadBank(29);
                if (defaultsFlag == 0) {
                    freeTextBank(1);
                    loadLanguage(savedScreen);
                    layoutHeight = 15;
                }
            } else if (frameTick == 1 && dropCount == 1) {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                Image image;
                if ((image = loadImage("D.png")) != null) {
                    graphics.drawImage(image, screenWidth >> 1, screenHeight >> 1,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
                tempTime = System.currentTimeMillis();
            } else if (frameTick == 1 && drawMode == 0 && dropCount != 1) {
                setMessage(null, null);
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawSprite(screenWidth >> 1, screenHeight >> 1, logoSprites[dropCount], graphics);
                tempTime = System.currentTimeMillis();
            } else if (frameTick > 0 &&
                    System.currentTimeMillis() - tempTime >= logoDurations[dropCount]) {
                // next logo
                dropCount++;
                frameTick = 0;
            }
        } else if (curPage == 2) {
            // Title screen: background, header and text 7 are redrawn every frame.
            if (commandState == 1) {
                setMessage(null, null);
            }
            focusIndex = 0;
            drawSprite(screenWidth >> 1, screenHeight - 25 >> 1, 0x1D0000, graphics);
            drawSprite(screenWidth >> 1, 4, 0x1C0000, graphics);
            drawWrappedText(getText(7), graphics, screenWidth >> 1, screenHeight - 25 - 28 - 4 - 0,
                    Graphics.HCENTER | Graphics.BASELINE, 0, 0, 0, 28, screenWidth - 8, 0, 0xEEE7EC, 1, 0, 0);
            // Any key loads resources through page 27, which then jumps to page 3 because
            // pendingAction is 3.
            if (keyPressed2 != 0) {
                pendingAction = 3;
                layoutHeight = 27;
            }
        } else if (curPage == 13) {
            if (commandState == 1) {
                // hints[2] to hints[6] take the five language names from menuTexts[0], and
                // hints[1] shares the buffer of the highlighted one, so row 1 always shows the
                // current choice.
                cursor = savedScreen;
                loadTextIndex();
                for (int n = 2; n < 7; n++) {
                    hints[n] = new StringBuffer().append(menuTexts[0][n - 2]);
                }
                hints[1] = hints[cursor + 2];
                if (hint == 5) {
                    setMessage(getText(2), getText(3));
                } else {
                    setMessage(getText(2), null);
                }
                hints[0] = new StringBuffer().append(getText(15));
                lastCursor = cursor;
                filledSlots = 5;
                maxItems = 5;
            }
            // Entry 1 is rebuilt only when the cursor moved, so text images are not recreated
            // every frame.
            if (cursor != lastCursor) {
                hints[1] = hints[cursor + 2];
                buildEntryImage(27, 1, entryX[3], screenWidth - 10);
                lastCursor = cursor;
            }
            menuResult = handleMenu(graphics, getPaletteRow(26), 0, 2, 1);
            // The arrow x alternates between 18 and 20, since (frameTick >> 2) & 1 flips at
            // frameTick 4, 8, 12 and so on.
            if (drawMode == 1) {
                drawSprite(18 + (frameTick >> 2 & 1) * 2, entryX[3] + (entryHeights[3] >> 1),
                        1572865, graphics);
                drawSprite(screenWidth - 18 - (frameTick >> 2 & 1) * 2, entryX[3] + (entryHeights[3] >> 1),
                        1572864, graphics);
            }
            lastCursor = cursor;
            if ((keyPressed2 & 1) != 0) {
                cursor--;
                if (cursor < 0) {
                    cursor = 4;
                }
            } else if ((keyPressed2 & 2) != 0) {
                cursor = (cursor + 1) % 5;
            }
            // -1 is tested first because it also has bit 0x80 set; back is honoured only when page
            // 5 opened this page, so the first-run path has to pick a language.
            if (menuResult == -1 && hint == 5) {
                freeTextBank(1);
                layoutHeight = 5;
            } else if ((menuResult & 0x80) == 0) {
                freeTextBank(1);
                savedScreen = (byte) cursor;
                loadLanguage(savedScreen);
                if (hint == 5) {
                    layoutHeight = 5;
                } else {
                    layoutHeight = 15;
                }
                saveSettings();
            }
        } else if (curPage == 14) {
            // Option list from palette row 6, starting on the saved mirrorState.
            if (commandState == 1) {
                setMessage(getText(2), getText(3));
                maxItems = filledSlots = getPaletteRow(6).length;
                lastCursor = -1;
                cursor = mirrorState;
                hideState = 1;
            }
            if (cursor != lastCursor) {
                // At the default size this y is (295 >> 1) - 29 + 59 + 14 = 191; the same
                // expression places the single entry on most list pages.
                buildEntryImage(18 + cursor, 0, (screenHeight - 25 >> 1) - 29 + 59 + 14, screenWidth - 10);
            }
            drawEntry(0);
            if (drawMode == 1) {
                drawSprite(18 + (frameTick >> 2 & 1) * 2, entryX[1] + (entryHeights[1] >> 1),
                        1572865, graphics);
                drawSprite(screenWidth - 18 - (frameTick >> 2 & 1) * 2, entryX[1] + (entryHeights[1] >> 1),
                        1572864, graphics);
            }
            lastCursor = cursor;
            if ((keyPressed2 & 1) != 0) {
                cursor--;
                if (cursor < 0) {
                    cursor = filledSlots - 1;
                }
            } else if ((keyPressed2 & 2) != 0) {
                cursor = (cursor + 1) % filledSlots;
            } else if (keyPressed2 == 16) {
                mirrorState = (byte) cursor;
                saveSettings();
                layoutHeight = hint;
            } else if (keyPressed2 == 128) {
                layoutHeight = hint;
            }
        } else if (curPage == 15) {
            if (commandState == 1) {
                // Hint 5 or 18 means a menu opened this page and back is offered; any other caller
                // is the first-run path.
                if (hint != 5 && hint != 18) {
                    setMessage(getText(2), null);
                } else {
                    setMessage(getText(2), getText(3));
                }
                // Inverse of the mapping used on confirm: difficulty 1 shows entry 0, difficulty 0
                // shows entry 1.
                cursor = (difficulty + 1) % 2;
                hints[0] = new StringBuffer().append(getText(17));
                lastCursor = cursor;
                hints[1] = new StringBuffer().append(getText(4 + cursor));
                maxItems = filledSlots = getPaletteRow(5).length;
            }
            if (cursor != lastCursor) {
                hints[1] = new StringBuffer().append(getText(4 + cursor));
                buildEntryImage(27, 1, entryX[3], screenWidth - 10);
                lastCursor = cursor;
            }
            menuResult = handleMenu(graphics, getPaletteRow(26), 0, 2, 1);
            if (drawMode == 1) {
                drawSprite(18 + (frameTick >> 2 & 1) * 2, entryX[3] + (entryHeights[3] >> 1),
                        1572865, graphics);
                drawSprite(screenWidth - 18 - (frameTick >> 2 & 1) * 2, entryX[3] + (entryHeights[3] >> 1),
                        1572864, graphics);
            }
            lastCursor = cursor;
            if ((keyPressed2 & 1) != 0) {
                cursor--;
                if (cursor < 0) {
                    cursor = 1;
                }
            }
            if ((keyPressed2 & 2) != 0) {
                cursor = (cursor + 1) % 2;
            }
            // Back is ignored on the first-run path.
            if (menuResult == -1) {
                if (hint == 5 || hint == 18) {
                    layoutHeight = hint;
                }
            } else if ((menuResult & 0x80) == 0) {
                difficulty = (cursor + 1) % 2;
                // On the first-run path music restarts with track 0 and play continues to title
                // page 2; from a menu the caller is reopened.
                if (hint != 5 && hint != 18) {
                    stopTrack(false);
                    playTrack(0);
                    layoutHeight = 2;
                } else {
                    layoutHeight = hint;
                }
                saveSettings();
            }
        } else if (curPage == 27) {
            // resources are loaded one step per frame
            if (frameTick == 0) {
                // Text bank 5 taken here is freed when page 0 starts; banks 30 and 29, loaded by
                // pages 26 and 1, are released.
                acquireTextBank(5);
                focusIndex = -1;
                unloadBank(30);
                unloadBank(29);
            } else if (frameTick == 1) {
                stopTrack(false);
            } else if (frameTick == 2) {
                playTrack(-1);
            } else if (frameTick == 3) {
                loadBank(0);
            } else if (frameTick == 4) {
                loadBank(16);
            } else if (frameTick == 5) {
                loadBank(27);
            } else if (frameTick == 6) {
                loadBank(24);
            } else if (frameTick == 7) {
                loadBank(26);
            } else if (frameTick == 9) {
                loadBank(2);
            } else if (frameTick == 10) {
                loadBank(4);
            } else if (frameTick == 11) {
                loadBank(6);
            } else if (frameTick == 12) {
                loadBank(8);
            } else if (frameTick == 13) {
                loadBank(10);
            } else if (frameTick == 14) {
                loadBank(12);
            } else if (frameTick == 15) {
                loadBank(14);
            } else if (frameTick == 16) {
                loadBank(25);
            } else if (frameTick == 17) {
                loadBank(21);
            } else if (frameTick == 18) {
                focusIndex = -1;
            } else if (frameTick == 19) {
                // Setting both fields at once starts the next page without a leaving phase; with
                // pendingAction 3 this opens page 3.
                curPage = layoutHeight = pendingAction;
            }
            actionDone = 1;
        } else if (curPage == 3) {
            // Main menu built from palette row 0.
            if (commandState == 1) {
                setMessage(getText(2), null);
                cheatIndex = 0;
                maxItems = filledSlots = getPaletteRow(0).length;
                lastCursor = -1;
                cursor = 0;
                hideState = 1;
            }
            if (cursor != lastCursor) {
                buildEntryImage(getPaletteRow(0)[cursor], 0, (screenHeight - 25 >> 1) - 29 + 59 + 14,
                        screenWidth - 10);
            }
            drawEntry(0);
            if (keyPressed2 != 0) { // cheat key sequence
                // Each arriving key is checked against the next expected entry; eight matches in a
                // row set musicOn to 2 and maxUnlocked to 3, which opens three levels on page 8
                // and eight planes on page 19, then save.
                if (digitKey == cheatCode[cheatIndex]) {
                    cheatIndex++;
                    if (cheatIndex == 8) {
                        musicOn = 2;
                        maxUnlocked = 3;
                        saveSettings();
                        cheatIndex = 0;
                    }
                } else {
                    cheatIndex = 0;
                }
            }
            if (drawMode == 1) {
                drawSprite(18 + (frameTick >> 2 & 1) * 2, entryX[1] + (entryHeights[1] >> 1),
                        1572865, graphics);
                drawSprite(screenWidth - 18 - (frameTick >> 2 & 1) * 2, entryX[1] + (entryHeights[1] >> 1),
                        1572864, graphics);
            }
            lastCursor = cursor;
            if ((keyPressed2 & 1) != 0) {
                cursor--;
                if (cursor < 0) {
                    cursor = filledSlots - 1;
                }
            } else if ((keyPressed2 & 2) != 0) {
                cursor = (cursor + 1) % filledSlots;
            } else if (keyPressed2 == 16) {
                // The target page is 4 + entry: 0 gives 4, 1 gives 5, 2 gives 6, 3 gives 7 with
                // the about text of row 12, and 4 is turned into confirmation page 16 with
                // pendingAction -1 so that yes leads to exit page 29.
                int choice = cursor;
                layoutHeight = 4 + choice;
                if (choice == 3) {
                    pendingScreen = 12;
                } else if (choice == 0 && defaultsFlag != 0) {
                    acquireTextBank(1);
                    pendingScreen = 8;
                    layoutHeight = 12;
                } else if (choice == 4) {
                    hints[0] = getText(25);
                    layoutHeight = 16;
                    pendingAction = -1;
                }
            }
        } else if (curPage == 4) {
            if (commandState == 1) {
                setMessage(getText(2), getText(3));
                maxItems = filledSlots = getPaletteRow(2).length;
                lastCursor = -1;
                cursor = 0;
                hideState = 1;
                // Starting a new choice from this page clears all mode and record bits.
                achievementFlags = 0;
            }
            if (cursor != lastCursor) {
                buildEntryImage(327680 + cursor, 0, (screenHeight - 25 >> 1) - 29 + 59 + 14, screenWidth - 10);
            }
            drawEntry(0);
            if (drawMode == 1) {
                drawSprite(18 + (frameTick >> 2 & 1) * 2, entryX[1] + (entryHeights[1] >> 1) + 0,
                        1572865, graphics);
                drawSprite(screenWidth - 18 - (frameTick >> 2 & 1) * 2, entryX[1] + (entryHeights[1] >> 1) + 0,
                        1572864, graphics);
            }
            lastCursor = cursor;
            if ((keyPressed2 & 1) != 0) {
                cursor--;
                if (cursor < 0) {
                    cursor = filledSlots - 1;
                }
            } else if ((keyPressed2 & 2) != 0) {
                cursor = (cursor + 1) % filledSlots;
            } else if (keyPressed2 == 16) {
                // Confirm opens page 8 + cursor.
                layoutHeight = 8 + cursor;
            } else if (keyPressed2 == 128) {
                layoutHeight = 3;
            }
        } else if (curPage == 16) {
            // Yes/no confirmation; hints[0] holds the question set by the caller.
            if (commandState == 1) {
                setMessage(getText(4), getText(5));
                entryStates[curPage] = 0;
                listY = (screenHeight - 25 >> 1) - 29 + 59 + 14;
            }
            menuResult = handleMenu(graphics, getPaletteRow(26), 0, 1, 1);
            if (menuResult == -1) {
                layoutHeight = hint;
            } else if (menuResult == 0) {
                if (hint == 18) {
                    achievementFlags &= ~1;
                    freeAllResources();
                    setMessage(null, null);
                }
                if (pendingAction == -1) {
                    layoutHeight = 29;
                    curPage = 29;
                } else {
                    // pendingAction 3 also clears pendingEvent before loading back into the main
                    // menu.
                    if (pendingAction == 3) {
                        pendingEvent = 0;
                    }
                    clearSlots();
                    layoutHeight = 27;
                    curPage = 27;
                }
            }
        } else if (curPage == 20) {
            // Setup here keys on frameTick 0, not on commandState.
            if (frameTick == 0) {
                if (hint == 19) {
                    setMessage(getText(2), getText(3));
                } else {
                    setMessage(getText(2), null);
                }
            }
            // Three-character name entry into nameBuffer; results with bit 0x80 clear rebuild the
            // title and the name row, and 1 means finished.
            menuResult = handleInput(nameBuffer, 3);
            if ((menuResult & 0x80) == 0) {
                if ((currentFlags & 1) != 0) {
                    rowHeight = 65;
                } else {
                    rowHeight = 6;
                }
                if (pendingEvent != -1) {
                    buildEntryImage(327713, 0, (screenHeight - 25 >> 1) - 29 + 59 + 14 + 1, screenWidth - 10);
                } else {
                    buildEntryImage(327719, 0, (screenHeight - 25 >> 1) - 29 + 59 + 14 + 1, screenWidth - 10);
                }
                layoutFlags |= 1;
                int nameY = entryX[1] + entryHeights[1] + 10;
                // Inside a series, where pendingEvent is -1, the name row is centred in the space
                // between y 59 and the list position.
                if (pendingEvent != -1) {
                    nameY = ((screenHeight - 25 >> 1) - 29 + 59 + 14 - 59 - entryHeights[1] >> 1) + 59 - 0;
                }
                hints[1] = inputText;
                buildEntryImage(27, 1, nameY, screenWidth - 10);
                entryX[2] = 29;
                hideState = 1;
            }
            drawEntry(0);
            // Shows the player's own row from positionTable above the name.
            drawRow(positionTable[cursorIndex * 3 + 1], positionTable[cursorIndex * 3], currentColor,
                    ((screenHeight - 25 >> 1) - 29 + 59 + 14 - 59 - entryHeights[1] >> 1) + 59 - 0, 0, 1);
            // The caret is on while bit 1 of frameTick is set, two frames on and two off;
            // cursorCol has to be below the text length or substring fails.
            if (drawMode == 1 && (frameTick & 2) == 2) {
                // blinking caret under the selected character
                font = Font.getFont(0, 0, 0);
                graphics.setFont(font);
                int textWidth = font.stringWidth(inputText.toString());
                int caretOffset = font.stringWidth(inputText.toString().substring(0, cursorCol));
                int lineHeight;
                // The line height is at least 23 plus 2, and the caret sits centred in it under
                // the character at cursorCol.
                if ((lineHeight = entryHeights[3]) < 23) {
                    lineHeight = 23;
                }
                lineHeight += 2;
                int caretY = ((screenHeight - 25 >> 1) - 29 + 59 + 14 - 59 - entryHeights[1] >> 1) + 59 - 0
                        + (lineHeight - entryHeights[3] >> 1);
                int caretX = caretOffset + (entryX[2] - 1 + (entryHeights[2] - textWidth >> 1));
                graphics.setColor(-1);
                graphics.fillRect(caretX - 0 + 0 - 3, caretY + 1 + entryHeights[3] - 0,
                        font.stringWidth(inputText.toString().substring(cursorCol, cursorCol + 1)) + 2, 2);
            }
            // Finished: the three characters are copied back into nameBuffer.
            if (menuResult == 1) {
                for (int n = 0; n < 3; n++) {
                    nameBuffer[n] = inputText.charAt(n);
                }
                // pendingEvent -1 means a series is starting: standings are reset when
                // shuffleCounter is -1, which then becomes 0, and page 24 sets up round 0.
                if (pendingEvent == -1) {
                    if (shuffleCounter == -1) {
                        for (int n = 0; n < 8; n++) {
                            prevRow[n] = 0;
                            rankOrder[n] = n;
                        }
                    }
                    shuffleCounter++;
                    layoutHeight = 24;
                } else {
                    // Otherwise the record is stored under the name and the results list or the
                    // record view follows.
                    storeCell(pendingEvent);
                    if ((achievementFlags & 3) != 0) {
                        layoutHeight = 21;
                    } else {
                        layoutHeight = 10;
                    }
                }
            } else if (menuResult == -1 && hint == 19) {
                layoutHeight = 19;
            }
        } else if (curPage == 28) {
            // Level progress is capped at 2; reaching 3 sets gameOver so that the final page 17 is
            // shown.
            if (musicOn == 3) {
                musicOn = 2;
                gameOver = 1;
            }
            saveSettings();
            hints[0] = new StringBuffer();
            if (gameOver == 0) {
                // The message is one text, an @ and a second text, shown by page 23 with row 26.
                hints[0].append(getText(327709)).append("@").append(getText(327712));
                pendingScreen = 26;
                layoutHeight = 23;
            } else {
                layoutHeight = 17;
            }
        } else if (curPage == 29) {
            // Exit screen: drawn once in setup, left on screen afterwards.
            if (commandState == 1) {
                setMessage(null, null);
                tempTime = System.currentTimeMillis();
                dropCount = 0;
                graphics.setClip(0, 0, screenWidth, screenHeight - 25);
                setClip(0, 0, screenWidth, screenHeight - 25);
                graphics.setColor(0x250C0D);
                graphics.fillRect(0, 0, screenWidth, screenHeight - 25);
                drawSprite(screenWidth >> 1, screenHeight - 25 >> 1, 0x1D0000, graphics);
                drawSprite(screenWidth >> 1, 4, 0x1C0000, graphics);
                drawWrappedText(getText(327698), graphics, screenWidth >> 1, screenHeight - 25 >> 1,
                        Graphics.HCENTER | Graphics.BASELINE, 0, 0, 0, 28, screenWidth - 8, 0, -1, 1, 0, 0);
            }
            // After two seconds the bottom text is shown once, guarded by dropCount; only then
            // does back set midlet.state to 0.
            if (System.currentTimeMillis() - tempTime >= 2000L) {
                if (dropCount == 0) {
                    frameTick = 1;
                    setMessage(null, getText(1));
                    dropCount++;
                }
                if (keyPressed2 == 128) {
                    midlet.state = 0;
                }
            }
        } else if (curPage == 23) {
            // Message page driven by pendingScreen.
            if (commandState == 1) {
                setMessage(getText(2), null);
                entryStates[curPage] = -1;
                // Values 7 to 9 and 15 to 17 move to the next row on each visit, and confirming
                // returns to page 12; trace: 7 shows row 8, then 9, then 10, which leaves the
                // range.
                if (7 <= pendingScreen && pendingScreen <= 9 || 15 <= pendingScreen && pendingScreen <= 17) {
                    pendingScreen++;
                }
            }
            menuResult = handleMenu(graphics, getPaletteRow(pendingScreen), 0, 1, 1);
            if (pendingScreen == 22 && drawMode == 1) {
                drawSprite(entryX[0] + entryHeights[0], entryX[1] + entryHeights[1], 0x1B0004, graphics);
            }
            // Confirm comes either from handleMenu returning 0 or from bit 0x10 in the key.
            if (menuResult == 0 || (keyPressed2 & 0x10) != 0) {
                // Rows 10 and 18 end the sequence, free text banks 1 and 2 and return to page 6;
                // row 10 on the first-run path clears defaultsFlag and goes to page 4 with hint 3.
                if (pendingScreen == 10 || pendingScreen == 18) {
                    freeTextBank(1);
                    freeTextBank(2);
                    layoutHeight = 6;
                    if (pendingScreen == 10 && defaultsFlag == 1) {
                        defaultsFlag = 0;
                        layoutHeight = 4;
                        hint = 3;
                    }
                } else if (pendingScreen == 13) {
                    layoutHeight = 3;
                    freeTextBank(3);
                } else if (7 <= pendingScreen && pendingScreen <= 9 || 15 <= pendingScreen && pendingScreen <= 17) {
                    curPage = 12;
                    layoutHeight = 12;
                } else if (pendingScreen == 22) {
                    gameOver = 0;
                    if (selectedLevel == musicOn) {
                        musicOn++;
                        layoutHeight = 28;
                    } else {
                        layoutHeight = 3;
                    }
                } else if (pendingScreen == 23) {
                    layoutHeight = 0;
                } else if (gameOver == 1) {
                    layoutHeight = 17;
                } else {
                    layoutHeight = 3;
                }
            }
        } else if (curPage == 25) {
            // Results after a round.
            if ((achievementFlags & 1) != 0) {
                // award points by finishing order
                int points = 10;
                for (int n = 0; n < 8; n++) {
                    int slot;
                    // The slot is the plane id relative to the player's plane, wrapped into 0 to
                    // 7, so the player always scores into slot 0; for example, id 1 with
                    // currentTile 6 gives slot 3.
                    if ((slot = positionTable[n * 3] - currentTile) < 0) {
                        slot += 8;
                    }
                    if (positionTable[n * 3 + 2] == 0 && points > 0) {
                        prevRow[slot] += points;
                    }
                    positionTable[n * 3 + 2] = 0;
                    points = points == 2 ? points - 1 : points - 2;
                }
                // sort the ranking by points
                int swapped = 1;
                // Bubble sort by points, highest first, repeated until a pass makes no swap.
                while (swapped == 1) {
                    swapped = 0;
                    for (int n = 0; n < 7; n++) {
                        if (prevRow[rankOrder[n]] < prevRow[rankOrder[n + 1]]) {
                            // XOR swap of neighbours n and n + 1; the two positions always differ,
                            // so values are never lost.
                            rankOrder[n] = rankOrder[n] ^ rankOrder[n + 1];
                            rankOrder[n + 1] = rankOrder[n + 1] ^ rankOrder[n];
                            rankOrder[n] = rankOrder[n] ^ rankOrder[n + 1];
                            swapped = 1;
                        }
                    }
                }
                // best is the highest score and playerRank the place of slot 0 in rankOrder.
                int playerRank = 0;
                int best = -1;
                for (int n = 0; n < 8; n++) {
                    if (best < prevRow[n]) {
                        best = prevRow[n];
                    }
                    if (rankOrder[n] == 0) {
                        playerRank = n;
                    }
                }
                // on a tie at the top the player goes first
                if (best == prevRow[0] && rankOrder[0] != 0) {
                    // Exchanging the two entries keeps rankOrder a permutation.
                    rankOrder[playerRank] = rankOrder[0];
                    rankOrder[0] = 0;
                }
            }
            // Record check: pendingEvent takes the value from the player's place and cursorIndex
            // its place index.
            int newRecord = 0;
            pendingEvent = 0;
            int row = colKey * 1;
            for (int n = 0; n < 8; n++) {
                if (currentTile == positionTable[n * 3 + 0]) {
                    cursorIndex = n;
                    pendingEvent = positionTable[n * 3 + 1];
                }
            }
            if ((achievementFlags & 0x20) == 0) {
                // Bits 1 or 2 make the lower value win and bits 3 or 4 the higher; an equal value
                // wins only with a larger currentColor; for example, 5000 against a stored 5200
                // under bit 1 is a new record.
                if ((achievementFlags & 6) != 0) {
                    if (pendingEvent < cellData[row * 3]) {
                        newRecord = 1;
                    } else if (pendingEvent == cellData[row * 3] && currentColor > cellData[row * 3 + 2]) {
                        newRecord = 1;
                    }
                } else if ((achievementFlags & 0x18) != 0) {
                    if (pendingEvent > cellData[row * 3]) {
                        newRecord = 1;
                    } else if (pendingEvent == cellData[row * 3] && currentColor > cellData[row * 3 + 2]) {
                        newRecord = 1;
                    }
                }
                // In a series a record is stored straight away without name entry.
                if ((achievementFlags & 1) != 0 && newRecord == 1) {
                    storeCell(pendingEvent);
                    newRecord = 0;
                }
            }
            // New records go to name entry with hint 25; series rounds and bit 1 go to the results
            // list; everything else returns to stage select page 9.
            if (newRecord == 1) {
                hint = 25;
                curPage = 20;
                layoutHeight = 20;
            } else if ((achievementFlags & 1) != 0) {
                curPage = 21;
                layoutHeight = 21;
            } else if ((achievementFlags & 2) != 0 && (achievementFlags & 0x20) == 0) {
                curPage = 21;
                layoutHeight = 21;
            } else {
                curPage = 9;
                layoutHeight = 9;
            }
        } else if (curPage == 22) {
            // Series standings: hints[1] to hints[8] show the points in ranked order.
            if (commandState == 1) {
                setMessage(getText(2), getText(6));
                hints[0] = new StringBuffer().append(getText(327714));
                // Page 22 can be reached with shuffleCounter still -1, so the standings are reset
                // here too.
                if (shuffleCounter == -1) {
                    for (int n = 0; n < 8; n++) {
                        prevRow[n] = 0;
                        rankOrder[n] = n;
                    }
                }
                for (int n = 0; n < 8; n++) {
                    hints[1 + n] = new StringBuffer().append(prevRow[rankOrder[n]]).append(" ").append(getText(327718));
                }
                colorBase = 1572873;
            }
            menuResult = handleMenu(graphics, getPaletteRow(26), 0, 9, 1);
            // Back asks whether to quit to the main menu.
            if (menuResult == -1) {
                hints[0] = getText(23);
                layoutHeight = 16;
                pendingAction = 3;
            } else if ((menuResult & 0x80) == 0) {
                pendingStep = -1;
                // After round 3 the series ends: first place raises maxUnlocked and shows row 22,
                // otherwise row 21; earlier rounds advance shuffleCounter and set up the next
                // round on page 24.
                if (shuffleCounter == 3) {
                    if (rankOrder[0] == 0) {
                        if (maxUnlocked < (byte) (selectedLevel + 1)) {
                            maxUnlocked = (byte) (selectedLevel + 1);
                        }
                        pendingScreen = 22;
                        layoutHeight = 23;
                    } else {
                        pendingScreen = 21;
                        layoutHeight = 23;
                    }
                } else {
                    shuffleCounter++;
                    layoutHeight = 24;
                }
            }
        } else if (curPage == 21) {
            // Results list for the top three places.
            if (commandState == 1) {
                setMessage(getText(2), null);
                if ((currentFlags & 1) != 0) {
                    rowHeight = 65;
                } else {
                    rowHeight = 4;
                }
                buildEntryImage(327724, 0, rowHeight + 6, screenWidth - 10);
                hideState = 1;
                scrollOffset = 0;
            }
            if (drawMode == 1) {
                drawEntry(0);
                // Rows start 10 pixels below entry 1 and are 33 pixels apart.
                int rowY = entryX[1] + entryHeights[1] + 10 + 0;
                for (int n = 0; n < 3; n++) {
                    int highlight = 0;
                    // Other rows get a random colour from 2 to 4 every frame; the player's row
                    // uses currentColor and is highlighted.
                    int color = 2 + Math.abs(random.nextInt() % 3);
                    if (positionTable[n * 3] == currentTile) {
                        highlight++;
                        color = currentColor;
                    }
                    drawRow(positionTable[n * 3 + 1], positionTable[n * 3], color, rowY + scrollOffset,
                            highlight, -1);
                    rowY += 33;
                }
                // When the last row passes the content bottom, a down arrow shows and itemSpacing
                // 8 scrolls up by 2 pixels per frame; itemSpacing 4 scrolls back while the offset
                // is negative.
                if (rowY + scrollOffset > screenHeight - 25) {
                    drawSprite(screenWidth - 5, screenHeight - 25 - 5 - 10, 0x190008, graphics);
                    if (itemSpacing == 8) {
                        scrollOffset -= 2;
                    }
                }
                if (scrollOffset < 0) {
                    drawSprite(screenWidth - 5, entryX[1] + entryHeights[1] + 10 - 0, 0x190007, graphics);
                    if (itemSpacing == 4) {
                        scrollOffset += 2;
                    }
                }
            }
            // Confirm shows the standings in a series, otherwise stage select.
            if (keyPressed2 == 16) {
                if ((achievementFlags & 1) != 0) {
                    layoutHeight = 22;
                } else {
                    layoutHeight = 9;
                }
            }
        } else if (curPage == 17) {
            // Final page: picture at once, text after two seconds, confirm returns to the main
            // menu.
            gameOver = 0;
            if (commandState == 1) {
                tempTime = System.currentTimeMillis();
                dropCount = 0;
                setMessage(getText(2), null);
                graphics.setClip(0, 0, screenWidth, screenHeight - 25);
                setClip(0, 0, screenWidth, screenHeight - 25);
                graphics.setColor(0x250C0D);
                graphics.fillRect(0, 0, screenWidth, screenHeight - 25);
                drawSprite(screenWidth >> 1, screenHeight - 25 >> 1, 0x1F0000, graphics);
            }
            if (System.currentTimeMillis() - tempTime >= 2000L && dropCount == 0) {
                drawWrappedText(getText(327699), graphics, screenWidth >> 1, screenHeight - 25 >> 2,
                        Graphics.HCENTER | Graphics.BASELINE, 0, 0, 0, 28, screenWidth - 8, 0, -1, 1, 0, 0);
                dropCount++;
            }
            if ((keyPressed2 & 0x10) != 0) {
                layoutHeight = 3;
            }
        } else if (curPage == 18) {
            // Pause menu: palette row 23 in a series, row 24 otherwise.
            if (commandState == 1) {
                setMessage(getText(2), getText(3));
                pendingAction = 0;
                maxItems = filledSlots = getPaletteRow(23).length;
                if ((achievementFlags & 1) == 0) {
                    maxItems = filledSlots = getPaletteRow(24).length;
                }
                lastCursor = -1;
                cursor = 0;
                hideState = 1;
                focusIndex = -1;
            }
            // pendingAction temporarily holds the palette row in use and is reset to 0 once an
            // item is chosen.
            if (cursor != lastCursor) {
                pendingAction = 23;
                if ((achievementFlags & 1) == 0) {
                    pendingAction = 24;
                }
                buildEntryImage(getPaletteRow(pendingAction)[cursor], 0, (screenHeight - 25 >> 1) - 29 + 59 + 14,
                        screenWidth - 10);
            }
            drawEntry(0);
            if (drawMode == 1) {
                drawSprite(18 + (frameTick >> 2 & 1) * 2, entryX[1] + (entryHeights[1] >> 1) + 0,
                        1572865, graphics);
                drawSprite(screenWidth - 18 - (frameTick >> 2 & 1) * 2, entryX[1] + (entryHeights[1] >> 1) + 0,
                        1572864, graphics);
            }
            lastCursor = cursor;
            if ((keyPressed2 & 1) != 0) {
                cursor--;
                if (cursor < 0) {
                    cursor = filledSlots - 1;
                }
            } else if ((keyPressed2 & 2) != 0) {
                cursor = (cursor + 1) % filledSlots;
            } else if (keyPressed2 == 16) {
                // Items are told apart by their value in the row, not by position: 12 resumes
                // play, 16 opens page 14, 13 restarts the stage, 17 opens page 15, 14 asks to quit
                // to the menu, 1 asks to exit.
                menuResult = getPaletteRow(pendingAction)[cursor];
                pendingAction = 0;
                if (menuResult == 12) {
                    layoutHeight = 0;
                    focusIndex = -1;
                } else if (menuResult == 16) {
                    layoutHeight = 14;
                } else if (menuResult == 13) {
                    loadPhase = 0;
                    animFrame2 = 0;
                    restartStage(colKey, currentTile, currentGroup);
                    layoutHeight = 0;
                } else if (menuResult == 17) {
                    layoutHeight = 15;
                } else if (menuResult == 14) {
                    if ((achievementFlags & 1) != 0) {
                        hints[0] = getText(23);
                    } else {
                        hints[0] = getText(24);
                    }
                    layoutHeight = 16;
                    pendingAction = 3;
                } else if (menuResult == 1) {
                    hints[0] = getText(25);
                    layoutHeight = 16;
                    pendingAction = -1;
                }
            } else if (keyPressed2 == 128) {
                layoutHeight = 0;
                focusIndex = -1;
            }
        } else if (curPage == 5) {
            // Settings menu from palette row 4.
            if (commandState == 1) {
                setMessage(getText(2), getText(3));
                maxItems = filledSlots = getPaletteRow(4).length;
                lastCursor = -1;
                cursor = 0;
                hideState = 1;
            }
            if (cursor != lastCursor) {
                buildEntryImage(15 + cursor, 0, (screenHeight - 25 >> 1) - 29 + 59 + 14, screenWidth - 10);
            }
            drawEntry(0);
            if (drawMode == 1) {
                drawSprite(18 + (frameTick >> 2 & 1) * 2, entryX[1] + (entryHeights[1] >> 1),
                        1572865, graphics);
                drawSprite(screenWidth - 18 - (frameTick >> 2 & 1) * 2, entryX[1] + (entryHeights[1] >> 1),
                        1572864, graphics);
            }
            lastCursor = cursor;
            if ((keyPressed2 & 1) != 0) {
                cursor--;
                if (cursor < 0) {
                    cursor = filledSlots - 1;
                }
            } else if ((keyPressed2 & 2) != 0) {
                cursor = (cursor + 1) % filledSlots;
            } else if (keyPressed2 == 16) {
                // Confirm opens page 13 + cursor: 13, 14 or 15.
                layoutHeight = 13 + cursor;
            } else if (keyPressed2 == 128) {
                layoutHeight = 3;
            }
        } else if (curPage == 6) {
            // Help menu from palette row 3.
            if (commandState == 1) {
                setMessage(getText(2), getText(3));
                maxItems = filledSlots = getPaletteRow(3).length;
                lastCursor = -1;
                cursor = 0;
                hideState = 1;
            }
            if (cursor != lastCursor) {
                buildEntryImage(327684 + cursor, 0, (screenHeight - 25 >> 1) - 29 + 59 + 14, screenWidth - 10);
            }
            drawEntry(0);
            if (drawMode == 1) {
                drawSprite(18 + (frameTick >> 2 & 1) * 2, entryX[1] + (entryHeights[1] >> 1) - 0,
                        1572865, graphics);
                drawSprite(screenWidth - 18 - (frameTick >> 2 & 1) * 2, entryX[1] + (entryHeights[1] >> 1) - 0,
                        1572864, graphics);
            }
            lastCursor = cursor;
            if ((keyPressed2 & 1) != 0) {
                cursor--;
                if (cursor < 0) {
                    cursor = filledSlots - 1;
                }
            } else if ((keyPressed2 & 2) != 0) {
                cursor = (cursor + 1) % filledSlots;
            } else if (keyPressed2 == 16) {
                pendingScreen = 7;
                // Entry 1 shows row 11, entry 2 starts the row 15 to 18 sequence and any other
                // entry the row 7 to 10 sequence; only the last one clears defaultsFlag.
                if (327684 + cursor == 327685) {
                    pendingScreen = 11;
                } else if (327684 + cursor == 327686) {
                    pendingScreen = 15;
                } else {
                    defaultsFlag = 0;
                }
                // Sequence 7 uses text bank 1 and the others bank 2; page 23 frees both at the
                // end.
                if (pendingScreen == 7) {
                    acquireTextBank(1);
                } else {
                    acquireTextBank(2);
                }
                // hint becomes 6 so row 11 can return here.
                hint = curPage;
                layoutHeight = 12;
            } else if (keyPressed2 == 128) {
                layoutHeight = 3;
            }
        }
        // Pages 12 and 7 skip this chain and are handled by the final else.
        if (curPage != 12 && curPage != 7) {
            if (curPage == 8) {
                // Level select for a series.
                if (commandState == 1) {
                    setMessage(getText(2), getText(3));
                    lastCursor = -1;
                    cursor = 0;
                    // Opening this page turns on series mode.
                    achievementFlags |= 1;
                    if ((currentFlags & 1) != 0) {
                        rowHeight = 65;
                    } else {
                        rowHeight = 6;
                    }
                    hints[0] = new StringBuffer().append(getText(327715 + cursor));
                    textHeight = buildEntryImage(26, 0, screenHeight - 25 - (screenHeight - 25 >> 2), screenWidth - 10);
                    listY = (screenHeight - 25 - (74 + rowHeight + 2) >> 1) + 74 + rowHeight + 2 - (textHeight >> 1);
                    maxItems = 3;
                    // Three slots are laid out, but only musicOn + 1 levels can be chosen.
                    filledSlots = musicOn + 1;
                    hideState = 1;
                }
                if (cursor != lastCursor) {
                    hints[0] = new StringBuffer().append(getText(327715 + cursor));
                    buildEntryImage(26, 0, (screenHeight - 25 - (74 + rowHeight + 2) >> 1) + 74 + rowHeight + 2
                            - (textHeight >> 1), screenWidth - 10);
                    lastCursor = cursor;
                }
                drawEntry(0);
                // The arrows sit at half of hitX[1] and the level icon 37 pixels above it.
                int arrowY = hitX[1] >> 1;
                int centerX = hitX[0] + (entryHeights[0] >> 1);
                if (drawMode == 1 && filledSlots > 1) {
                    int arrowSprite = 1572864;
                    drawSprite(18 + (frameTick >> 2 & 1) * 2, arrowY, arrowSprite + 1, graphics);
                    drawSprite(screenWidth - 18 - (frameTick >> 2 & 1) * 2, arrowY, arrowSprite, graphics);
                }
                arrowY -= 37;
                drawSprite(centerX - 30, arrowY, 1769472 + cursor % 4, graphics);
                // The marker appears on levels already won, where the index is below maxUnlocked.
                if (cursor + 1 <= maxUnlocked) {
                    drawSprite(centerX + 30 - 7, arrowY + 74 - 9, 0x1B0004, graphics);
                }
                lastCursor = cursor;
                if ((keyPressed2 & 1) != 0) {
                    cursor--;
                    if (cursor < 0) {
                        cursor = filledSlots - 1;
                    }
                } else if ((keyPressed2 & 2) != 0) {
                    cursor = (cursor + 1) % filledSlots;
                }
                if (keyPressed2 == 128) {
                    layoutHeight = 4;
                } else if (keyPressed2 == 16) {
                    // shuffleCounter -1 makes the standings reset before round 0; plane select
                    // follows.
                    selectedLevel = cursor;
                    shuffleCounter = -1;
                    layoutHeight = 19;
                }
            } else if (curPage == 9) {
                // Stage select outside a series; all mode bits are cleared and the cursor comes
                // back from entryStates[9].
                if (commandState == 1) {
                    setMessage(getText(2), getText(3));
                    lastCursor = -1;
                    cursor = entryStates[curPage];
                    achievementFlags = 0;
                    if ((currentFlags & 1) != 0) {
                        rowHeight = 65;
                    } else {
                        rowHeight = 6;
                    }
                    maxItems = 12;
                    filledSlots = 4 * (musicOn + 1);
                    hideState = 1;
                }
                int stage = cursor % 4;
                if (commandState == 1) {
                    hints[0] = new StringBuffer().append(getText(327715 + currentGroup)).append(" ").append(stage + 1);
                    textHeight = buildEntryImage(26, 0, (screenHeight - 25 - (74 + rowHeight + 2) >> 1) + 74
                            + rowHeight + 2 - (textHeight >> 1), screenWidth - 10);
                }
                // Trace: cursor 6 gives group 6 / 4 = 1 and stage 6 % 4 = 2.
                if (cursor != lastCursor) {
                    currentGroup = cursor / 4;
                    buildStatusText(cursor);
                    buildEntryImage(26, 0, (screenHeight - 25 - (74 + rowHeight + 2) >> 1) + 74 + rowHeight + 2
                            - (textHeight >> 1), screenWidth - 10);
                    lastCursor = cursor;
                }
                drawEntry(0);
                int centerX = hitX[0] + (entryHeights[0] >> 1);
                int arrowY = hitX[1] >> 1;
                if (drawMode == 1) {
                    int arrowSprite = 1572864;
                    drawSprite(18 + (frameTick >> 2 & 1) * 2, arrowY, arrowSprite + 1, graphics);
                    drawSprite(screenWidth - 18 - (frameTick >> 2 & 1) * 2, arrowY, arrowSprite, graphics);
                }
                arrowY -= 37;
                drawSprite(centerX - 30, arrowY, 1769472 + currentGroup % 4, graphics);
                // Here only exact values 1 and 2 move the cursor, and only while interactive.
                if (drawMode == 1) {
                    int count = 4 * (musicOn + 1);
                    if (keyPressed2 == 1) {
                        cursor--;
                        if (cursor < 0) {
                            cursor = count - 1;
                        }
                    } else if (keyPressed2 == 2) {
                        cursor = (cursor + 1) % count;
                    }
                }
                if (keyPressed2 == 128) {
                    layoutHeight = 4;
                } else if (keyPressed2 == 16) {
                    // The chosen stage's bits from auxTable are added before plane select.
                    entryStates[curPage] = cursor;
                    colKey = cursor;
                    achievementFlags |= auxTable[cursor];
                    layoutHeight = 19;
                }
            } else if (curPage == 24) {
                // Setup of the next series round.
                if (commandState == 1) {
                    setMessage(getText(2), null);
                    currentGroup = selectedLevel;
                    // Trace: selectedLevel 1 in round 2 gives colKey 6.
                    colKey = selectedLevel * 4 + shuffleCounter;
                    // Bits 1 to 4 are replaced by the stage's own, while the series bit and higher
                    // bits are kept.
                    achievementFlags &= ~0x1e;
                    achievementFlags |= auxTable[colKey];
                    buildStatusText(colKey);
                    if (colKey == 10 || colKey == 11) {
                        // reverse entries 1..7
                        int last = 7;
                        // Reverses entries 1 to 7 in place: 1 with 7, 2 with 6, 3 with 5, and
                        // stops when both meet at 4; the player's plane in entry 0 stays first.
                        for (int first = 1; first != last; first++, last--) {
                            int swap = noteTable[first];
                            noteTable[first] = noteTable[last];
                            noteTable[last] = swap;
                        }
                    }
                    listY = (screenHeight - 25 >> 1) - 29 + 59 + 14;
                }
                menuResult = handleMenu(graphics, getPaletteRow(26), 0, 1, 1);
                if (drawMode == 1) {
                    int iconY = hitX[1] >> 1;
                    iconY -= 37;
                    drawSprite((screenWidth >> 1) - 30, iconY, 1769472 + currentGroup, graphics);
                }
                // Any confirm goes to loading page 30.
                if ((menuResult & 0x80) == 0) {
                    loadPhase = 0;
                    animFrame2 = 0;
                    setMessage(null, null);
                    layoutHeight = 30;
                }
            } else if (curPage == 30) {
                // Loading screen, drawn over the full screen including the bottom strip.
                graphics.setClip(0, 0, screenWidth, screenHeight);
                setClip(0, 0, screenWidth, screenHeight);
                hints[0] = dotFrames[frameTick % dotFrames.length];
                drawWrappedText(getText(22), graphics, screenWidth >> 1, screenHeight - 25 - 28 - 4 + 0,
                        Graphics.HCENTER | Graphics.BASELINE, 0, 0, 0, 28, screenWidth - 8, 0, 0xEEE7EC, 1, 0, 0);
                // Play starts once more than four frames have passed.
                if (frameTick > 4) {
                    layoutHeight = 0;
                }
            } else if (curPage == 19) {
                // + binds before <<, so maxUnlocked 0 gives 2 planes and 3 gives 8.
                int planeCount = maxUnlocked + 1 << 1;
                if (commandState == 1) {
                    setMessage(getText(2), getText(3));
                    currentTile = -1;
                    cursorIndex = 0;
                    hideState = 1;
                    if ((currentFlags & 1) != 0) {
                        rowHeight = 65;
                    } else {
                        rowHeight = 6;
                    }
                    textHeight = buildEntryImage(26, 0, screenHeight - 25 - (screenHeight - 25 >> 2), screenWidth - 10);
                    maxItems = 8;
                    filledSlots = planeCount;
                }
                int changed = 0;
                // changed marks frames where the plane text has to be rebuilt.
                if (currentTile != cursorIndex) {
                    currentTile = cursorIndex;
                    changed = 1;
                }
                // Confirm is read before the cursor moves, so the plane on screen is the one
                // chosen.
                if (drawMode == 1 && keyPressed2 == 16) {
                    if ((achievementFlags & 1) != 0) {
                        // In a series the player's plane is written into its own place row, and
                        // name entry follows with pendingEvent -1.
                        pendingEvent = -1;
                        layoutHeight = 20;
                        positionTable[cursorIndex * 3] = currentTile;
                    } else {
                        setMessage(null, null);
                        loadPhase = 0;
                        animFrame2 = 0;
                        layoutHeight = 30;
                    }
                }
                if (changed == 1) {
                    hints[0] = new StringBuffer().append(getText(327701 + cursorIndex));
                    buildEntryImage(26, 0, screenHeight - 25 - 56 + 0, screenWidth - 10);
                }
                drawEntry(0);
                if (drawMode != 2) {
                    // Plane sprites are 131072 apart, so plane 2 uses sprite 3 + 262144.
                    int planeSprite = cursorIndex * 131072;
                    int maxWidth = 0;
                    // The widest of the eight plane sprites fixes the panel x, so the panel does
                    // not move as the cursor changes.
                    for (int n = 0; n < 8; n++) {
                        if (maxWidth < getSpriteWidth(3 + n * 131072)) {
                            maxWidth = getSpriteWidth(3 + n * 131072);
                        }
                    }
                    drawSprite((screenWidth >> 1) - (maxWidth >> 1) - 9 - 12, (screenHeight - 25 >> 1) - 0 - 19 - 20,
                            1572881, graphics);
                    drawSprite((screenWidth >> 1) - (maxWidth >> 1) - 9 - 12, (screenHeight - 25 >> 1) - 0 - 19 - 20,
                            1572883, graphics);
                    drawSprite((screenWidth >> 1) - (maxWidth >> 1) - 9 - 12, (screenHeight - 25 >> 1) - 0 - 19 - 20,
                            1572873 + cursorIndex, graphics);
                    drawSprite((screenWidth >> 1) - (maxWidth >> 1) - 9 - 12 + 38 - 5,
                            (screenHeight - 25 >> 1) - 0 - 19 - 20 + 16 - 7, 1572899, graphics);
                    // Markers are 8 pixels apart; plane 6 gets 8 of them.
                    for (int n = 0; n < slotCounts[cursorIndex]; n++) {
                        drawSprite((screenWidth >> 1) - (maxWidth >> 1) - 9 - 12 + 38 - 5 + n * 8,
                                (screenHeight - 25 >> 1) - 0 - 19 - 20 + 16 - 7, 1638401, graphics);
                    }
                    drawSprite(screenWidth >> 1, (screenHeight - 25 >> 1) - 0 + getOffsetY(3 + planeSprite)
                            - (getSpriteHeight(3 + planeSprite) >> 1) + 10, 3 + planeSprite, graphics);
                    if (drawMode == 1) {
                        // These arrows move outward by 2 pixels, unlike the inward motion on the
                        // other pages.
                        drawSprite(18 - (frameTick >> 2 & 1) * 2, (screenHeight - 25 >> 1) - 0, 1572865, graphics);
                        drawSprite(screenWidth - 18 + (frameTick >> 2 & 1) * 2, (screenHeight - 25 >> 1) - 0,
                                1572864, graphics);
                    }
                }
                if (keyPressed2 == 1) {
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = planeCount - 1;
                    }
                } else if (keyPressed2 == 2) {
                    cursorIndex++;
                    if (cursorIndex == planeCount) {
                        cursorIndex = 0;
                    }
                }
                // cursor follows cursorIndex so code that reads cursor sees the plane.
                cursor = cursorIndex;
                if (keyPressed2 == 128) {
                    // Back leads to stage select outside a series and to level select inside one.
                    if ((achievementFlags & 1) == 0) {
                        layoutHeight = 9;
                    } else {
                        layoutHeight = 8;
                    }
                }
            } else if (curPage == 10) {
                // Record view for one stage, opened from page 4 with hint 4 or after a round.
                if (commandState == 1) {
                    if (hint == 4) {
                        setMessage(null, getText(3));
                    } else {
                        setMessage(getText(2), null);
                    }
                    lastCursor = -1;
                    cursor = 0;
                    hideState = 0;
                    inputCounter = 0;
                    scrollOffset = 0;
                    pendingEvent = 0;
                    tempTime = System.currentTimeMillis();
                    cursor = colKey;
                    hints[0] = new StringBuffer().append(getText(327715 + cursor / 3));
                    buildEntryImage(26 + inputCounter, inputCounter, screenHeight - 25 - 28 - 6 - 4 + scrollOffset,
                            screenWidth - 10);
                    maxItems = 12;
                    filledSlots = 4 * (musicOn + 1);
                }
                // Built over two frames: frame 0 clears the cached images, runs buildStatusText
                // and builds the title; frame 1 builds the name of the stage's record holder; only
                // then are lastCursor and hideState set so the cell row is drawn.
                if (cursor != lastCursor) {
                    achievementFlags = 0;
                    achievementFlags |= auxTable[cursor];
                    currentGroup = cursor / 4;
                    if (inputCounter == 0) {
                        for (int n = 0; n < 15; n++) {
                            entryImages[n] = null;
                        }
                        System.gc();
                        buildStatusText(cursor);
                        if ((currentFlags & 1) != 0) {
                            rowHeight = 65;
                        } else {
                            rowHeight = 16;
                        }
                    } else {
                        // Row index is the stage, so cellNames[cursor] supplies the three name
                        // characters.
                        int row = cursor * 1;
                        hints[inputCounter] = new StringBuffer().append(cellNames[row + inputCounter - 1][0])
                                .append(cellNames[row + inputCounter - 1][1])
                                .append(cellNames[row + inputCounter - 1][2]);
                    }
                    layoutFlags |= 1;
                    buildEntryImage(26 + inputCounter, inputCounter, screenHeight - 25 - 56 - 6 - 4 + 0 + scrollOffset,
                            screenWidth - 10);
                    inputCounter++;
                    if (inputCounter == 2) {
                        lastCursor = cursor;
                        hideState = 1;
                    }
                }
                int contentHeight = 0;
                if (hideState == 1) {
                    contentHeight = rowHeight + 10;
                    // The record's three ints start at cursor * 3 in cellData.
                    int cell = cursor * 1 * 3;
                    drawRow(cellData[cell], cellData[cell + 1], cellData[cell + 2],
                            rowHeight + 10 - 1 + scrollOffset + 1, 0, 1);
                    drawEntry(0);
                }
                if (drawMode == 1) {
                    // When opened from page 4, browsing waits 750 ms after the last change before
                    // showing arrows or taking keys.
                    if (hint == 4 && System.currentTimeMillis() - tempTime >= 750L && hideState == 1) {
                        drawSprite(9 + (frameTick >> 2 & 1), (screenHeight - 25 >> 1) + 1, 1572865, graphics);
                        drawSprite(screenWidth - 9 - (frameTick >> 2 & 1), (screenHeight - 25 >> 1) + 1,
                                1572864, graphics);
                    }
                    int count = 4 * (musicOn + 1);
                    if (hint == 4 && System.currentTimeMillis() - tempTime >= 750L) {
                        // Moving resets inputCounter and hideState so both entries are rebuilt for
                        // the new stage.
                        if (keyPressed2 == 1) {
                            hideState = 0;
                            inputCounter = 0;
                            tempTime = System.currentTimeMillis();
                            cursor--;
                            if (cursor < 0) {
                                cursor = count - 1;
                            }
                        } else if (keyPressed2 == 2) {
                            hideState = 0;
                            inputCounter = 0;
                            tempTime = System.currentTimeMillis();
                            cursor = (cursor + 1) % count;
                        }
                    }
                    // Scrolls by 2 pixels per frame, the same way as on page 21.
                    if (contentHeight + scrollOffset > screenHeight - 25) {
                        drawSprite(screenWidth - 5, screenHeight - 25 - 5 - 10, 0x190008, graphics);
                        if (itemSpacing == 8) {
                            scrollOffset -= 2;
                        }
                    }
                    if (scrollOffset < 0) {
                        drawSprite(screenWidth - 5, entryX[1] + entryHeights[1] + 10, 0x190007, graphics);
                        if (itemSpacing == 4) {
                            scrollOffset += 2;
                        }
                    }
                }
                // From page 4 only back leaves; after a round only confirm leaves, returning to
                // stage select.
                if (hint == 4) {
                    if (keyPressed2 == 128) {
                        layoutHeight = 4;
                    }
                } else if (keyPressed2 == 16) {
                    layoutHeight = 9;
                }
            } else if (curPage == 11) {
                // Totals screen.
                if (commandState == 1) {
                    setMessage(null, getText(3));
                    hints[0] = new StringBuffer().append(getText(327683));
                    listY = (screenHeight - 25 >> 1) - 29 + 59 + 14;
                }
                menuResult = handleMenu(graphics, getPaletteRow(26), 0, 1, 1);
                drawSprite((screenWidth >> 1) - 36, ((screenHeight - 25 >> 1) - 29 + 59 + 14 - 59 - 14 >> 1) + 59,
                        1572899, graphics);
                int total = 0;
                // Adds the first field of the records with odd index, six of the twelve.
                for (int n = 0; n < 12; n++) {
                    if (n % 2 == 1) {
                        total += cellData[n * 3];
                    }
                }
                // The total is capped at 48600 before drawTime shows it.
                if (total > 48600) {
                    total = 48600;
                }
                drawTime(total, (screenWidth >> 1) - 36 + 73 - 5,
                        ((screenHeight - 25 >> 1) - 29 + 59 + 14 - 59 - 14 >> 1) + 59 + 2);
                if (keyPressed2 == 128) {
                    layoutHeight = 4;
                }
            }
        } else {
            // Text pages 7 and 12 show palette row pendingScreen.
            if (commandState == 1) {
                setMessage(getText(2), null);
                entryStates[curPage] = -1;
                listY = -1;
                if (curPage == 7) {
                    acquireTextBank(3);
                }
            }
            // Row 12 fills hints with a name and a version string.
            if (pendingScreen == 12) {
                hints[0] = new StringBuffer().append("MACH");
                hints[1] = new StringBuffer().append("0.5.5");
            }
            menuResult = handleMenu(graphics, getPaletteRow(pendingScreen), 0, 1, 1);
            // Result 1 moves on to page 23; row 11 instead returns to its caller and frees text
            // bank 2, and row 12 moves to row 13.
            if (menuResult == 1) {
                layoutHeight = 23;
                if (pendingScreen == 11) {
                    layoutHeight = hint;
                    freeTextBank(2);
                } else if (pendingScreen == 12) {
                    pendingScreen++;
                }
            }
        }

        // Pages with flag bit 0 get the header sprite drawn last, above their content, with the
        // bottom strip excluded.
        if ((currentFlags & 1) != 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight - 25);
            setClip(0, 0, screenWidth, screenHeight - 25);
            if ((currentFlags & 4) != 0 && (currentFlags & 4) == 0) {
                drawSprite(screenWidth >> 1, (screenHeight - 25 >> 1) - 29, 0x1C0000, graphics);
            } else {
                drawSprite(screenWidth >> 1, 4, 0x1C0000, graphics);
            }
        }
        // End of the leaving phase: hint keeps the old page, curPage takes the requested one, and
        // the counters are reset for the new page.
        if (drawMode == 2 && frameTick == 1) {
            scrollOffset = 0;
            hideState = 0;
            hint = curPage;
            curPage = layoutHeight;
            frameTick = 0;
            drawMode = 0;
            inputCounter = 0;
        }

        // Counted after the swap, so a new page sees frameTick 1 on its first full frame.
        frameTick++;
        // Starting play: full clip, the images are released, and the text bank from page 27 is
        // freed.
        if (curPage == 0) {
            currentFlags = 1024;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            setClip(0, 0, screenWidth, screenHeight);
            releaseImages();
            freeTextBank(5);
            // Returning from pause page 18 skips reloading and goes straight to restartStage.
            if (hint != 18) {
                setMessage(null, null);
                acquireTextBank(4);
                frame = 0;
                graphics.setColor(0x250C0D);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                hints[0] = dotFrames[frameTick % dotFrames.length];
                drawWrappedText(getText(22), graphics, screenWidth >> 1, screenHeight - 25 - 28 - 4 + 0,
                        Graphics.HCENTER | Graphics.BASELINE, 0, 0, 0, 28, screenWidth - 8, 0, 0xEEE7EC, 1, 0, 0);
                unloadBank(25);
                unloadBank(27);
                unloadBank(26);
                unloadBank(28);
                // A new plane order is drawn outside a series or before its first round, so later
                // rounds of a series keep the same set.
                if ((achievementFlags & 1) == 0 || shuffleCounter == 0) {
                    // pick a random order of the other seven planes
                    noteTable[0] = currentTile;
                    freqTable[0] = currentTile;
                    for (int n = 1; n < 8; n++) {
                        noteTable[n] = -1;
                        while (noteTable[n] == -1) {
                            // Rejection sampling: a value already used in an earlier entry is
                            // replaced by -1 and drawn again; a free value always remains because
                            // at most seven are in use.
                            noteTable[n] = Math.abs(random.nextInt()) % 8;
                            for (int k = 0; k < n && noteTable[n] != -1; k++) {
                                if (noteTable[n] == noteTable[k]) {
                                    noteTable[n] = -1;
                                }
                            }
                        }
                        // Only the first four planes, the player's included, are kept in
                        // freqTable.
                        if (n < 4) {
                            freqTable[n] = noteTable[n];
                        }
                    }
                    // unload banks of planes not taking part
                    int bank = 0;
                    int found = 0;
                    // For each plane id from 0 to 7 not in freqTable, bank id * 2 is unloaded; for
                    // freqTable {2, 5, 0, 7} banks 2, 6, 8 and 12 go.
                    while (bank < 8) {
                        for (int k = 0; k < 4 && found != -1; k++) {
                            if (freqTable[k] == bank) {
                                found = -1;
                            }
                        }
                        if (found != -1) {
                            unloadBank(0 + (bank << 1));
                        }
                        bank++;
                        found = 0;
                    }
                }
            }
            if (hint != 18) {
                // restartStage receives the stage, the player's plane and the level.
                restartStage(colKey, currentTile, currentGroup);
            }
        } else if (layoutHeight != curPage) {
            if (drawMode != 2) {
                drawMode = 2;
                frameTick = 0;
            }
        } else if (pendingStep != lastStep) {
            lastStep = pendingStep;
        }
    }

}
