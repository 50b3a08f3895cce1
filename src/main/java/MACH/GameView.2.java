/*
 * Runs the menus, name entry, score table and saved settings of a game canvas. Each frame the key
 * state is latched into current and newly pressed bit masks, which handleMenu and handleNameInput
 * read. handleMenu builds one entry image per call while displayMode is 0, then draws the entries
 * every frame and returns either a choice or 128 while nothing has been decided. Settings and
 * twelve score rows persist in a fixed 190-byte record that storeScore rewrites after each new
 * score. initialize must run first, because it allocates the arrays every other method indexes,
 * loads the settings and reads two tables from a resource.
 */
package MACH;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameView extends GameCanvas implements Runnable, PlayerListener {
    public long lastFrameTime;
    public long frameTime;
    public long elapsedTime = 0L;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public int frame = 0;
    public Graphics graphics;
    public int loadProgress = 0;
    public int animTick = 0;
    public int difficulty = 1;
    public StringBuffer[] labelLines;
    public int pageNumber = 0;
    public ByteArrayInputStream[] labelStreams;
    public int keyCode;
    public static int textWidth;
    public static StringBuffer[] hints;
    /**
     * Read position in the 16-slot ring of queued presses and releases; it is advanced with & 0xf,
     * so it wraps from 15 to 0.
     */
    public int pendingIndex;
    /**
     * Write end of the ring; processKeyQueue stops advancing pendingIndex once it reaches this
     * slot.
     */
    public int queueTail;
    public int keyState;
    /**
     * Held-key mask built by applying the queued release and press bits in order.
     */
    public int inputLatch;
    public int[] queuedPresses;
    public int[] queuedReleases;
    public int currentKeys;
    public int previousKeys;
    /**
     * Bits that are down this frame but were up last frame; both key handlers react only to these
     * edges, except for held-key scrolling.
     */
    public int pressedKeys;
    /**
     * Compared against 48..57, the character codes of '0' to '9', to drive multi-tap letter entry.
     */
    public int digitKey;
    public int repeatCount;
    /**
     * Swapped for defaultRows while a name is being entered and restored from savedRows when entry
     * ends.
     */
    public int[] activeTable;
    public int[] heightLimits = {2000, 2000, 2000};
    public LcgRandom random;
    public int screenId = 26;
    public int layoutHeight = 26;
    public int hint;
    public int layoutFlags = 0;
    public byte drawMode = 0;
    public byte commandState = 0;
    public byte mirrorState;
    public byte displayMode = 0;
    public byte savedScreen = 0;
    public int frameTick = 0;
    public int selectedIndex = 1;
    public int menuTop = 0;
    public int savedPosition = -1;
    public int entryCount = 0;
    /**
     * Holds an x,y pair per menu entry at index*2, sized for 15 entries.
     */
    public int[] entryPositions;
    public int[] drawnPositions;
    public Image[] entryImages;
    /**
     * Holds a width,height pair per entry, in the same slots as entryPositions.
     */
    public int[] entrySizes;
    /**
     * Remembered highlighted index for each screenId, so a screen reopens on the entry last
     * chosen.
     */
    public int[] screenSelection;
    /**
     * Bit i is set when entry i may be highlighted; navigation skips entries whose bit is clear.
     */
    public int enabledMask = 0;
    public int filledSlots = 0;
    public int maxItems = 0;
    /**
     * Eases toward scrollTarget by half the remaining distance each frame.
     */
    public int scrollOffset;
    public int scrollTarget;
    public boolean showScrollArrows;
    /**
     * Bits read by the menu code: 0x01 starts the menu lower, 0x04 draws a slider, 0x10 makes
     * entry 0 a non-selectable header, 0x20 pushes entries down, 0x40 switches arrows to free
     * scrolling, and 0x1000 draws banded rows with icons.
     */
    public int currentFlags = 0;
    public int[] dataTable;
    public int cursorCol;
    public StringBuffer inputText;
    public int lastTick;
    public int lastDigit;
    public int[] savedRows;
    public byte musicOn = 0;
    public byte maxUnlocked = 0;
    public int cursor;
    public int currentTile;
    public int currentGroup;
    public int scoreRow;
    public int[] freqTable;
    public int[] noteTable;
    public int colorBase;
    public int pendingEvent;
    public int currentColor;
    public char[] nameBuffer;
    /**
     * Three ints per score row: the value, the tile and the colour stored by storeScore.
     */
    public int[] scoreData;
    public char[][] scoreNames;
    /**
     * Eight three-letter names; default row i takes name i % 8.
     */
    public char[][] defaultNames = {{'S', 'P', 'I'}, {'R', 'U', 'N'}, {'C', 'A', 'R'}, {'V', 'I', 'P'}, {'B', 'E', 'A'},
            {'M', 'A', 'Y'}, {'G', 'R', 'E'}, {'P', 'H', 'O'}};
    public int[] positionTable;
    public int[] prevRow;
    public int[] rankOrder;
    public int achievementFlags;
    public int[] auxTable;
    /**
     * Set to 1 by the first loadSettings so that later calls do nothing.
     */
    public int loadedState = -1;
    public byte defaultsFlag;
    public int[] defaultRows;

    /**
     * Turns keyState into edge bits; for example, previous 0b0100 and current 0b0110 give
     * pressedKeys 0b0010.
     */
    private void latchKeys() {
        currentKeys = keyState;
        pressedKeys = (currentKeys ^ previousKeys) & currentKeys;
        previousKeys = currentKeys;
    }

    // Applies the next queued press/release pair to the latched key state.
    private void processKeyQueue() {
        // -1 - x equals ~x, so this clears every bit released in this slot before the slot's
        // presses are ORed in; a press and release of the same key in one slot leaves it held.
        inputLatch &= -1 - queuedReleases[pendingIndex];
        inputLatch |= queuedPresses[pendingIndex];

        // Emptying the slot keeps it from being replayed when the ring wraps back to it.
        queuedReleases[pendingIndex] = queuedPresses[pendingIndex] = 0;
        // Once the reader has caught up with queueTail it stays there, so later calls reapply that
        // now empty slot and change nothing.
        if (pendingIndex != queueTail) {
            pendingIndex = pendingIndex + 1 & 0xf;
        }
        currentKeys = inputLatch;
        pressedKeys = (currentKeys ^ previousKeys) & currentKeys;
        previousKeys = currentKeys;
    }

    /**
     * Clears the ring and every key mask, so a key held when a screen changes does not count as a
     * fresh press.
     */
    private void resetKeys() {
        for (pendingIndex = 0; pendingIndex < 16; pendingIndex++) {
            queuedReleases[pendingIndex] = queuedPresses[pendingIndex] = 0;
        }
        repeatCount = digitKey = pressedKeys = previousKeys = currentKeys = inputLatch = keyState = queueTail = 0;
        // With queueTail at 0, starting the reader at 15 makes the first processKeyQueue read the
        // empty slot 15 and then step to slot 0.
        pendingIndex = 15;
    }

    /**
     * Record layout: bytes 0-3 hold the length tag 190 and bytes 5-9 the settings. Bytes 10-153
     * hold twelve rows of three 4-byte ints (12 × 12 = 144), and bytes 154-189 hold twelve
     * three-character names (36 bytes).
     */
    private void saveSettings() {
        byte[] rms = new byte[190];
        rms[5] = (byte) difficulty;
        rms[6] = savedScreen;
        rms[7] = mirrorState;
        rms[8] = musicOn;
        rms[9] = maxUnlocked;
        for (int i = 0; i < 12; i++) {
            int base = i * 3;
            // For row 2, for example, the ints go to offsets 34, 38 and 42 and the name to
            // 160-162.
            writeInt(scoreData[base], rms, 10 + i * 12);
            writeInt(scoreData[base + 1], rms, 10 + i * 12 + 4);
            writeInt(scoreData[base + 2], rms, 10 + i * 12 + 4 + 4);
            for (int j = 0; j < 3; j++) {
                // The cast keeps only the low 8 bits of each char, and loadSettings reads it back
                // as a signed byte.
                rms[154 + i * 3 + j] = (byte) scoreNames[i][j];
            }
        }
        writeInt(190, rms, 0);
        int n;
        // If fewer than 190 bytes were written, the record is rewritten as a 4-byte zero tag,
        // which loadSettings rejects because it accepts only the tag 190.
        if ((n = writeRecord("S0", 0, 190, rms)) != 190) {
            writeInt(0, rms, 0);
            writeRecord("S0", 0, 4, rms);
        }
    }

    private void loadSettings() {
        // Settings are read once; calling this again would overwrite score and name changes made
        // since.
        if (loadedState == 1) {
            return;
        }
        loadedState = 1;
        byte[] rms;
        // A missing record or a tag other than 190 leads to the defaults branch instead of reading
        // stale offsets.
        if ((rms = readRecord("S0", 0)) != null && readInt(rms, 0) == 190) {
            difficulty = rms[5];
            savedScreen = rms[6];
            mirrorState = rms[7];
            musicOn = rms[8];
            maxUnlocked = rms[9];
            for (int i = 0; i < 12; i++) {
                int base = i * 3;
                scoreData[base] = readInt(rms, 10 + i * 12);
                scoreData[base + 1] = readInt(rms, 10 + i * 12 + 4);
                scoreData[base + 2] = readInt(rms, 10 + i * 12 + 4 + 4);
                for (int j = 0; j < 3; j++) {
                    scoreNames[i][j] = (char) rms[154 + i * 3 + j];
                }
            }

            defaultsFlag = 0;
        } else {
            difficulty = 1;
            mirrorState = 1;
            musicOn = 0;
            maxUnlocked = 0;
            for (int i = 0; i < 12; i++) {
                int base = i * 3;
                // group equals i, so rows 2, 6 and 10 start with value 0 and every other row with
                // 5400.
                int group = i / 1;
                if (group % 4 == 2) {
                    scoreData[base] = 0;
                } else {
                    scoreData[base] = 5400;
                }
                // Default tiles cycle 0-7 in step with the default names.
                scoreData[base + 1] = i % 8;
                scoreData[base + 2] = 0;
                for (int j = 0; j < 3; j++) {
                    scoreNames[i][j] = defaultNames[i % 8][j];
                }
            }

            // Marks that no valid record was found, so these are built-in defaults.
            defaultsFlag = 1;
        }

        // Name entry always starts from "AAA", whether or not a record was loaded.
        for (int i = 0; i < 3; i++) {
            nameBuffer[i] = 'A';
        }
    }

    /**
     * Writes the entered name and the current tile and colour into scoreRow, then persists the
     * whole record, so any other pending settings change is saved too.
     */
    private void storeScore(int value) {
        int row = scoreRow * 1;
        for (int col = 0; col < 3; col++) {
            scoreNames[row][col] = nameBuffer[col];
        }

        int base = row * 3;
        // For scoreRow 4, for example, the three ints land at scoreData[12..14].
        scoreData[base] = value;
        scoreData[base + 1] = currentTile;
        scoreData[base + 2] = currentColor;

        saveSettings();
    }

    /**
     * Drops the references to all 15 entry images and requests a collection so that their memory
     * can be reused.
     */
    private void releaseImages() {
        for (int i = 0; i < 15; i++) {
            entryImages[i] = null;
        }
        System.gc();
    }

    /**
     * Draws text textId into the entry's own image, centred at half of that image's width and one
     * pixel below y, passing x in the same argument position as the measuring pass in
     * buildEntryImage.
     */
    private void drawLabel(int textId, Graphics graphics, int slot, int y, int x, int color) {
        drawWrappedText(getText(textId), graphics, entryImages[slot].getWidth() >> 1, y + 1, 17, 0, 0, 0, 28, x, 0, color, 1, 0, 8021367);
    }

    /**
     * Measures the text, rounds the width up, centres the entry horizontally at row y, renders it
     * into a new image and records its size; it returns the image height, which handleMenu uses to
     * place the next entry.
     */
    private int buildEntryImage(int textId, int slot, int y, int x) {
        // Screens 7, 12 and 23 measure with 8 fewer pixels.
        if (screenId == 7 || screenId == 12 || screenId == 23) {
            x -= 8;
        }
        // Measuring pass: no graphics, only the resulting height is needed.
        int top, height = top = drawWrappedText(getText(textId), null, screenWidth >> 1, 0, 17, 0, 0, 0, 28, x, 0, -1, 0, 0, 0) + 1;
        int offset = height - top >> 1;
        // Adds a 6-pixel margin and rounds up to a multiple of 8; for example, textWidth 50 gives
        // (50 + 13) >> 3 << 3 = 56.
        int width = textWidth + 6 + 7 >> 3 << 3;
        // Unless layout bit 0x01 is set, an entry is at least half the screen wide (120 on a
        // 240-pixel screen).
        if ((layoutFlags & 0x01) == 0) {
            if (width < screenWidth / 2) {
                width = screenWidth / 2;
            }
        }
        int pos = slot << 1;
        // Centres the image horizontally; a width of 120 on a 240 screen gives x = 60.
        entryPositions[pos] = screenWidth - width >> 1;
        entryPositions[pos + 1] = y;

        // On the same three screens the image is made 4 pixels wider than the laid-out width, and
        // x is passed on as that width.
        if (screenId == 7 || screenId == 12 || screenId == 23) {
            x = width;
            width += 4;
        }

        int index = pos >> 1;

        // A mutable image is filled with the background colour first so that the label is drawn on
        // a solid box.
        entryImages[index] = Image.createImage(width, height);
        Graphics g = entryImages[index].getGraphics();
        g.setColor(8021367);
        g.fillRect(0, 0, entryImages[index].getWidth(), entryImages[index].getHeight());
        g.fillRect(0, 0, entryImages[index].getWidth(), entryImages[index].getHeight());
        drawLabel(textId, g, index, offset, x, 15656940);

        // Sizes use the same pair slot as the positions, which drawEntry and handleMenu both rely
        // on.
        int dim = index << 1;
        entrySizes[dim] = width;
        entrySizes[dim + 1] = height;

        // layoutFlags applies to one entry only and is cleared after each build.
        layoutFlags = 0;
        return height;
    }

    private void drawEntry(int index) {
        // When layoutHeight is 0, entries are drawn only while frameTick is negative.
        if (layoutHeight == 0) {
            if (frameTick >= 0) {
                return;
            }
        }

        int x = entryPositions[index << 1];
        int y = entryPositions[(index << 1) + 1];
        int h = entrySizes[(index << 1) + 1];

        // Banded mode draws a full-width strip at least 24 pixels tall plus 2, with white lines
        // above and below, then centres the entry inside it.
        if ((currentFlags & 0x1000) != 0) {
            int bandY = y - 4 + scrollOffset;
            if (24 > h) {
                h = 24;
            }
            h += 2;

            graphics.setColor(8021367);
            graphics.fillRect(0, bandY, screenWidth, h);

            graphics.setColor(-1);
            graphics.drawLine(0, bandY - 1, screenWidth, bandY - 1);
            graphics.drawLine(0, bandY + h, screenWidth, bandY + h);

            // scrollOffset is subtracted because later draws add it back; for example, y 100,
            // offset 0 and entry height 20 give a band at 96, 26 tall, and y = 96 + 3 = 99.
            y = bandY + (h - entrySizes[(index << 1) + 1] >> 1) - scrollOffset;
        }

        int k;
        // Only drawMode 1 paints anything; the position bookkeeping below runs in every mode.
        if (drawMode == 1) {
            if (screenId != 22) {
                graphics.setColor(15656940);
                graphics.drawLine(0, y - 1 - 2 + scrollOffset, screenWidth, y - 1 - 2 + scrollOffset);

                graphics.setColor(8021367);
                graphics.fillRect(0, y - 2 + scrollOffset, screenWidth, entrySizes[(index << 1) + 1] + 2 + 0);

                graphics.setColor(11908815);
                graphics.drawLine(0, y + entrySizes[(index << 1) + 1] + scrollOffset + 0, screenWidth, y + entrySizes[(index << 1) + 1] + scrollOffset + 0);

                for (k = 0; k < 4; k++) {
                    // Places four sprites at x = 0, 16, screenWidth - 32 and screenWidth - 16 (208
                    // and 224 on a 240 screen) along the entry's bottom edge.
                    drawSprite((k >> 1) * (screenWidth - 32) + k % 2 * 16, y + entrySizes[(index << 1) + 1] + scrollOffset + 0, 1572872, graphics);
                }
            }

            graphics.drawImage(entryImages[index], x, y + scrollOffset, 0);

            // The slider is drawn unless this is the header entry, and on screen 10 only when hint
            // is 4.
            if ((currentFlags & 4) != 0
                    && ((currentFlags & 0x10) == 0 || index != 0 || (currentFlags & 4) == 0)
                    && (screenId != 10 || hint == 4)) {
                // Slider: left cap, right cap, cells and cursor
                drawSprite(0, y - 2 + scrollOffset, 1572866, graphics);
                // Cells are 5 pixels apart starting at x = 2, so the right cap sits just past the
                // last cell.
                drawSprite(2 + (maxItems - 1) * 5, y - 2 + scrollOffset, 1572868, graphics);

                int sx = 2;
                for (int n = 0; n < maxItems; n++) {
                    drawSprite(sx, y - 2 + scrollOffset, 1572867, graphics);
                    if (n < filledSlots) {
                        drawSprite(sx, y - 2 + scrollOffset, 1572869, graphics);
                    } else {
                        drawSprite(sx, y - 2 + scrollOffset, 1572871, graphics);
                    }
                    sx += 5;
                }

                // With cursor 3, for example, the cursor sprite is drawn at x = 2 + 15 = 17.
                drawSprite(2 + cursor * 5, y - 2 + scrollOffset, 1572870, graphics);
            } else if (screenId != 22) {
                for (k = 0; k < 3; k++) {
                    // Draws three sprites side by side, each at k times the width of the sprite id
                    // one below it.
                    drawSprite(0 + k * getSpriteWidth(1572866 + k - 1), y - 2 + scrollOffset, 1572866 + k, graphics);
                }
            }
        }

        if (drawMode == 1) {
            // Any entry reaching below screenHeight - 25 turns on the scroll arrows; handleMenu
            // resets the flag only when the menu is rebuilt.
            if (y + scrollOffset + entrySizes[(index << 1) + 1] > screenHeight - 25) {
                showScrollArrows = true;
            }
        }

        // Records the position after band centring, with scrollOffset excluded.
        drawnPositions[index << 1] = x;
        drawnPositions[(index << 1) + 1] = y;

        if ((currentFlags & 0x1000) == 0) {
            return;
        }

        int iconY = y - 2 + scrollOffset + ((h - 24 >> 1) - 0);

        if ((currentFlags & 0x10) == 0 || index != 0) {
            // Chooses the icon from colorBase plus the row's rank, rotated by currentTile modulo
            // 8; rank 3 with currentTile 6 gives colorBase + 1.
            int tile = colorBase + (rankOrder[index - 1] + currentTile) % 8;

            // The top-ranked row gets a marker whose x alternates by one pixel every four frames
            // (frameTick >> 2 & 1).
            if (rankOrder[index - 1] == 0) {
                drawSprite(10 + (frameTick >> 2 & 1) + 0, iconY + (getSpriteHeight(tile) >> 1), 1572864, graphics);
            }

            drawSprite(19, iconY + getOffsetY(tile) - 0, tile, graphics);
        }
    }

    // Builds the menu entries one per call, then draws them and handles navigation.
    private int handleMenu(Graphics graphics, int[] items, int offset, int count, int extra) {
        int y;

        // Returns 128 while building or idle, -1 on back and the index on select; during
        // navigation it returns selectedIndex | 0x80, so 0x80 alone also means entry 0 is
        // highlighted.
        if (displayMode == 0) {
            // frameTick 0 marks the first frame of a screen, when the previous entries and their
            // images are discarded.
            if (frameTick == 0) {
                for (int i = 0; i < 15; i++) {
                    entryImages[i] = null;
                }

                entryCount = 0;
                enabledMask = 0;
                showScrollArrows = false;

                System.gc();

                if ((currentFlags & 0x01) != 0) {
                    menuTop = 65;
                } else {
                    menuTop = 4;
                }
            }

            y = menuTop + 6;
            if (entryCount != 0) {
                // Each entry sits 10 pixels below the previous entry's bottom; a previous entry at
                // y 10 with height 30 puts the next one at 50.
                y = entryPositions[1 + (entryCount - 1 << 1)] + entrySizes[1 + (entryCount - 1 << 1)] + 10;
            }

            // Only entries with a non-negative text id become selectable.
            if (items[entryCount + offset] >= 0) {
                enabledMask |= 1 << entryCount;
            }

            // A saved y overrides the computed position once, and only for a single-entry menu.
            if (savedPosition != -1 && count == 1) {
                y = savedPosition;
                savedPosition = -1;
            }

            buildEntryImage(items[entryCount + offset], entryCount, y, screenWidth - 10 - 10);

            entryCount++;
            // One entry image is built per call, so a menu of n entries takes n frames before it
            // is drawn.
            if (entryCount != count) {
                return 128;
            }

            displayMode = 1;

            // A header entry can never be highlighted, so a remembered selection of 0 is bumped to
            // 1.
            if ((currentFlags & 0x10) != 0) {
                enabledMask &= ~1;

                if (screenSelection[screenId] == 0) {
                    screenSelection[screenId] = 1;
                }
            }

            if ((currentFlags & 0x20) != 0) {
                int limit = screenHeight - 25 - 5;
                int last = 1 + (entryCount - 1 << 1);

                if (entryPositions[last] + entrySizes[last] < limit) {
                    int first = 0;
                    if ((currentFlags & 0x10) != 0) {
                        first++;
                    }
                    int num = first;

                    // Shifts every non-header entry down by half the free space above the limit; a
                    // last bottom at 250 with limit 290 moves the entries by 20.
                    int shift = limit - (entryPositions[last] + entrySizes[last]);
                    for (; num < entryCount; num++) {
                        entryPositions[1 + (num << 1)] += shift >> 1;
                    }
                }
            }

            selectedIndex = screenSelection[screenId];
            scrollOffset = 0;
            scrollTarget = 0;
        }

        if (drawMode == 1) {
            // Without free scrolling, the view follows the selection so that its bottom stays
            // within screenHeight - 30; a bottom at 330 on a 320 screen gives a target of -40.
            if ((currentFlags & 0x40) == 0) {
                scrollTarget = 0;

                int last = (selectedIndex << 1) + 1;

                if (entryPositions[last] + entrySizes[last] > screenHeight - 25 - 5) {
                    scrollTarget = screenHeight - 25 - 5 - (entryPositions[last] + entrySizes[last]);
                }
            }

            int delta;
            if ((delta = scrollOffset - scrollTarget) != 0) {
                // Halves the gap each frame: 0 toward -40 goes -20, -30, -35 and so on; a
                // remaining gap of +1 stays, because 1 >> 1 is 0.
                scrollOffset -= delta >> 1;
            }

            for (int i = 0; i < entryCount; i++) {
                drawEntry(i);
            }

            if (showScrollArrows) {
                int icon = 1638407;
                int arrowX = screenWidth - 5;

                if (entryCount == 1) {
                    arrowX = screenWidth - 5;
                }

                drawSprite(arrowX, menuTop + 5 + 10, icon, graphics);
                drawSprite(arrowX, screenHeight - 25 - 5 - 10, icon + 1, graphics);
            }
        }

        // Key bits used here: 0x80 goes back, 0x10 selects, 8 moves down and 4 moves up.
        if ((currentFlags & 0x40) == 0) {
            int step = 0;

            if ((pressedKeys & 0x80) != 0) {
                return -1;
            }
            if ((pressedKeys & 8) != 0) {
                step++;
            } else if ((pressedKeys & 4) != 0) {
                step--;
            } else if ((pressedKeys & 0x10) != 0) {
                return selectedIndex;
            }

            // Skip entries that cannot be selected
            for (int i = 0; i < count; i++) {
                // Steps with wrap-around until an enabled entry is found, trying at most count
                // times; from entry 0 a step up with count 4 lands on 3.
                selectedIndex += step;

                if (selectedIndex < 0) {
                    selectedIndex = count - 1;
                } else if (selectedIndex == count) {
                    selectedIndex = 0;
                }

                if ((enabledMask & 1 << selectedIndex) != 0) {
                    break;
                }
            }

            return selectedIndex | 0x80;
        }

        // In free-scroll mode a fresh press moves the view 8 pixels and a held key 2 pixels per
        // frame.
        if (showScrollArrows || entryCount > 1) {
            if ((pressedKeys & 4) != 0) {
                scrollTarget += 8;
            } else if ((pressedKeys & 8) != 0) {
                scrollTarget -= 8;
            } else if ((currentKeys & 4) != 0) {
                scrollTarget += 2;
            } else if ((currentKeys & 8) != 0) {
                scrollTarget -= 2;
            }
        }

        if ((pressedKeys & 0x80) != 0) {
            return -1;
        }
        if ((pressedKeys & 0x10) != 0) {
            return 1;
        }

        int last = (entryCount - 1 << 1) + 1;

        if (scrollTarget + entryPositions[last] + entrySizes[last] + 10 + 5 < screenHeight - 25) {
            scrollTarget = screenHeight - 25 - 5 - entryPositions[last] - entrySizes[last] - 10;
        }
        if (scrollTarget > 0) {
            scrollTarget = 0;
        }

        return 128;
    }

    /**
     * Returns 0 when the text changed, 1 on confirm, -1 on cancel and 128 when nothing happened;
     * confirm and cancel restore the saved key table.
     */
    private int handleNameInput(char[] chars, int maxLen) {
        StringBuffer buffer = null;
        // The first call copies the starting text and swaps in defaultRows, remembering the
        // previous table.
        if (commandState == 1) {
            lastTick = 0;
            cursorCol = 0;
            inputText = new StringBuffer().append(chars);

            if (activeTable != defaultRows) {
                resetKeys();

                savedRows = activeTable;
                activeTable = defaultRows;
            }

            return 0;
        }

        if (pressedKeys != 0) {
            lastTick = frameTick;

            // Digit keys cycle through the letters assigned to them
            if (digitKey >= 48 && digitKey <= 57) {
                buffer = getText(digitKey - 48 + 327688);

                if (lastDigit != digitKey) {
                    if (lastDigit != 0) {
                        if (cursorCol < maxLen - 1) {
                            cursorCol++;
                        }
                    }

                    repeatCount = 0;
                    lastDigit = digitKey;
                }

                // repeatCount picks the letter modulo the text length; with a three-letter text,
                // repeatCount 4 picks the letter at index 1.
                inputText.setCharAt(cursorCol, buffer.charAt(repeatCount % buffer.length()));

                return 0;
            }

            lastDigit = 0;

            if ((pressedKeys & 0x80) != 0) {
                resetKeys();

                activeTable = savedRows;
                return -1;
            }

            if ((pressedKeys & 0x10) != 0) {
                resetKeys();

                activeTable = savedRows;
                return 1;
            }

            // Bit 1 moves the cursor left and bit 2 right, kept within 0..maxLen - 1.
            if (cursorCol > 0) {
                if ((pressedKeys & 1) != 0) {
                    cursorCol--;
                }
            }
            if (cursorCol < maxLen - 1) {
                if ((pressedKeys & 2) != 0) {
                    cursorCol++;
                }
            }
            // Up and down cycle the character under the cursor through the alphabet text, wrapping
            // at both ends.
            if ((pressedKeys & 0xc) != 0) {
                String chars2 = getText(327687).toString();

                int indexOf = chars2.indexOf(inputText.charAt(cursorCol));

                // The +1 followed by -2 gives a net -1 only when pressedKeys is exactly 4; a
                // character not in the alphabet (index -1) steps to the first character or wraps
                // to the last.
                indexOf++;

                if (pressedKeys == 4) {
                    indexOf -= 2;
                }

                if (indexOf >= chars2.length()) {
                    indexOf = 0;
                }
                if (indexOf < 0) {
                    indexOf = chars2.length() - 1;
                }

                inputText.setCharAt(cursorCol, chars2.charAt(indexOf));

                return 0;
            }
        } else if (frameTick - lastTick > 15 && cursorCol < maxLen - 1 && lastDigit != 0) {
            lastDigit = 0;
            repeatCount = 0;

            cursorCol++;
        }

        return 128;
    }

    /**
     * Sets hints[0] to "group - label", with a number appended when textB is non-zero; this may
     * also change currentGroup.
     */
    private void buildStatusText(int value) {
        int textA = 327700;
        // value % 4 chooses the case: 0 uses the alternative label and no number, 2 switches to
        // the special group, and 1 or 3 show a number.
        int textB = value % 4;
        int textC = 327715 + currentGroup;

        if (textB == 0) {
            textA = 327721;
            textB = 0;
        }
        // Case 2 replaces the group text, and currentGroup 1 drops the number; currentGroup is
        // then forced to 3 for later calls.
        if (textB == 2) {
            textC = 327720;
            textA = 327722;
            if (currentGroup == 0) {
                textB--;
            } else if (currentGroup == 1) {
                textA++;
                textB = 0;
            }

            currentGroup = 3;
        }

        // With the default label, 3 is shown as 2; value 7, for example, yields "group - label 2
        // ".
        if (textA == 327700) {
            if (textB > 2) {
                textB--;
            }
        }

        if (textB == 0) {
            hints[0] = new StringBuffer().append((Object) getText(textC)).append(" - ").append((Object) getText(textA));
        } else {
            hints[0] = new StringBuffer().append((Object) getText(textC)).append(" - ").append((Object) getText(textA)).append(" ").append(textB).append(" ");
        }
    }

    /**
     * Paints one score row as a band, with an optional entry image, a blinking marker, a rank
     * sprite and either a time or a two-digit index.
     */
    private void drawRow(int index, int textId, int extraId, int y, int showIcon, int iconIndex) {
        int top = y;
        int labelX = screenWidth - 21 - 40 - 24 >> 1;

        int rowH = 32;
        int rowOffset = 0;
        // Without an icon the band is 27 pixels tall and starts 2 pixels lower, because rowOffset
        // is subtracted.
        if (iconIndex == -1) {
            rowH = 27;
            rowOffset = -2;
        }

        graphics.setColor(8021367);
        graphics.fillRect(0, top - rowOffset, screenWidth, rowH);

        graphics.setColor(-1);
        graphics.drawLine(0, top - 1 - rowOffset, screenWidth, top - 1 - rowOffset);
        graphics.drawLine(0, top + rowH - rowOffset, screenWidth, top + rowH - rowOffset);

        // With an icon the image is drawn at x 26, centred vertically in the band, and the label
        // column moves to x 5.
        if (iconIndex != -1) {
            labelX = 5;
            labelX += 0;
            graphics.drawImage(entryImages[iconIndex], 26, top + (rowH - entrySizes[(iconIndex << 1) + 1] >> 1), 0);
        }

        if (showIcon == 1) {
            drawSprite(labelX - 10 - 9 + (frameTick >> 2 & 1), top - getOffsetY(1572873 + textId) + (getSpriteHeight(1572873 + textId) >> 1), 1572864, graphics);
        }

        drawSprite(labelX - 10, top + 0, 1572873 + textId, graphics);

        int x, yy;

        // When achievementFlags has bit 2 or 4 set, the value is drawn as a time; otherwise two
        // digit sprites, index / 10 and index % 10, are drawn right to left.
        if (pendingEvent != -1) {
            x = screenWidth - 8 - 68 - 0;
            yy = top + (-getOffsetY(1572873 + textId) + (getSpriteHeight(1572873 + textId) >> 1) - 7);

            if ((achievementFlags & 6) != 0) {
                drawSprite(x, yy, 1572899, graphics);
                x += 68;
                yy += 2;

                // drawTime returns its leftmost x, which then positions the extra sprite below.
                labelX = drawTime(index, x, yy);
            } else {
                x += 68;
                yy += 2;
                x -= 8;

                drawSprite(x, yy, 1572884 + index % 10, graphics);
                x -= 8;
                drawSprite(x, yy, 1572884 + index / 10, graphics);
                x -= 16;

                yy += 5;
                if ((achievementFlags & 0x10) != 0) {
                    drawSprite(x, yy, 1638409, graphics);
                } else {
                    graphics.setColor(255);
                    drawShape(x, yy, 6, 0);
                }

                labelX = screenWidth - 8;
                labelX -= 64;
            }
        }

        // The extra sprite goes midway between the icon's right edge and labelX - 8, less 11
        // pixels.
        if (screenId != 21) {
            if (hint != 19) {
                x = 0 + (26 + entrySizes[iconIndex << 1] + labelX - 8 >> 1) - 10;
                x--;
                drawSprite(x, y + 16 - 10, 1638402 + extraId, graphics);
            }
        }
    }

    // Draws a time given in tenths of a second as mm:ss.t0, right-aligned at x.
    private int drawTime(int value, int x, int y) {
        // Works right to left from x. Value 754, for example, gives v 4, 75 seconds (1 minute and
        // 15 seconds) and the digits 0 1, 1 5, 4 0, separated by sprite 1572894.
        int v = value;
        v = v % 10;

        int min = value / 10;

        if (v > 10) {
            v /= 10;
        }

        int secs = min % 60;
        int ss = secs % 10;
        int s = secs / 10;
        int mins = min / 60;
        int mm = mins % 10;
        int m = mins / 10;

        // At 100 minutes or more every digit is set to 9 instead of overflowing the two minute
        // digits.
        int hh = mins / 100;
        if (hh != 0) {
            m = mm = s = ss = v = 9;
        }

        // Each glyph steps 8 pixels left, so x ends 64 pixels left of where it started.
        x -= 8;
        drawSprite(x, y, 1572884, graphics);
        x -= 8;
        drawSprite(x, y, 1572884 + v, graphics);
        x -= 8;
        drawSprite(x, y, 1572894, graphics);
        x -= 8;
        drawSprite(x, y, 1572884 + ss, graphics);
        x -= 8;
        drawSprite(x, y, 1572884 + s, graphics);
        x -= 8;
        drawSprite(x, y, 1572894, graphics);
        x -= 8;
        drawSprite(x, y, 1572884 + mm, graphics);
        x -= 8;
        drawSprite(x, y, 1572884 + m, graphics);

        return x;
    }

    /**
     * Sizes the arrays for 15 menu entries (x,y and width,height pairs), 32 screens and 12 score
     * rows.
     */
    private void initialize() {
        screenSelection = new int[32];
        entryPositions = new int[30];
        drawnPositions = new int[30];
        entrySizes = new int[30];

        entryImages = new Image[15];

        scoreData = new int[36];
        scoreNames = new char[12][3];
        nameBuffer = new char[3];

        positionTable = new int[24];

        freqTable = new int[4];
        noteTable = new int[8];
        prevRow = new int[8];
        rankOrder = new int[8];

        // Seeding from the clock gives a different random sequence on each run.
        random = new LcgRandom();
        random.seed = System.currentTimeMillis();

        // Must follow the score and name allocations above, because loadSettings writes into them.
        loadSettings();

        dataTable = new int[32];

        InputStream stream;

        // Resource "D0" is read as 32 ints into dataTable and then 12 ints into auxTable, in that
        // order, before the stream is closed.
        skipBytes(stream = openResource("D0"), 0);
        readInts(stream, dataTable, 0, 32);
        auxTable = new int[12];
        readInts(stream, auxTable, 0, 12);
        closeStream(stream);
    }
}
