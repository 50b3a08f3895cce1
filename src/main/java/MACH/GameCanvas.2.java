/*
 * Drives the front-end screens of a game canvas: renderFrame runs once per frame, dispatches on
 * currentScreen, draws into bufferGraphics2 and reads keyPressed, currentKeys and lastKeyCode. A
 * screen asks for the next one by writing defaultRowCount. At the end of a frame a mismatch starts
 * a leave phase (direction 2), and a frame or a key later the switch happens: the old screen is
 * recorded in menuSelected and coins, the per-screen frame counter, is reset. Some branches assign
 * currentScreen directly to skip that phase. Settings such as languageId, difficulty, mode,
 * musicEnabled and maxUnlocked are persisted through saveSettings, and a series of rounds keeps
 * its standings in rankTable, scores and rankOrder.
 */
package MACH;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Screens talk to each other only through these public fields; for example lastScore names the
 * screen that loading screen 27 jumps to, and score2 names the text group that screens 7, 12 and
 * 23 show.
 */
public class GameCanvas extends Canvas implements Runnable, PlayerListener
{

    /**
     * Set to 40 at the start of every renderFrame call.
     */
    public long   frameDelay;
    public long   lastTime = 0L;
    /**
     * Layout size for every screen; most screens reserve the bottom 15 rows and lay out within H -
     * 15.
     */
    public static int W = 128;
    public static int H = 127;
    public int    messageState = 0;
    public Command leftCommand = null;
    public Command cancelCommand2 = null;
    public StringBuffer firstText = null;
    /**
     * Turns canvas commands into codes in pendingCommand: leftCommand gives 32768 and
     * cancelCommand gives 32769. cancelCommand2 and helpCommand are filtered out first and leave
     * pendingCommand unchanged.
     */
    private CommandListener commandListener = new CommandListener() {
        private final GameCanvas canvas;
        {
            this.canvas = GameCanvas.this;
        }

        public void commandAction(final Command command, final Displayable displayable) {
            if (command != this.canvas.cancelCommand2 && command != this.canvas.helpCommand) {
                if (command == this.canvas.leftCommand) {
                    this.canvas.pendingCommand = 32768;
                }
                else if (command == this.canvas.cancelCommand) {
                    this.canvas.pendingCommand = 32769;
                }
            }
        }
    };
    /**
     * When this is 0 at the top of renderFrame, the current screen runs its entry code: enterFlag
     * becomes 1, and coins, flashTimer and direction are reset.
     */
    public int    frame = 0;
    public Graphics bufferGraphics2;
    public Graphics bufferGraphics;
    /**
     * Two-valued setting edited on screen 15, where the cursor shows (mode + 1) % 2.
     */
    public int    mode = 1;
    public Player music;
    public static Font font;
    public static StringBuffer[] labels3;
    public int    currentKeys;
    public int    keyPressed;
    public int    lastKeyCode;
    public int    charIndex;
    public int[]  activeTable;
    public RandomSource animA;
    /**
     * Step counter for timed sequences: on screen 1 it indexes iconIds and durations, and on
     * screens 17 and 29 it makes the delayed step happen only once.
     */
    public byte   mark;
    /**
     * Millisecond timestamp from System.currentTimeMillis, taken when a timed step starts and
     * compared with the time elapsed since.
     */
    public long   seed;
    /**
     * Splash steps for screen 1, indexed by mark; entry 1 is never drawn as a sprite, because step
     * 1 draws the image D.png instead.
     */
    public int[]  iconIds = { 720896, -1, 720897 };
    /**
     * Milliseconds each splash step stays up, indexed by mark.
     */
    public int[]  durations = { 2000, 2000, 2000 };
    public RandomSource clock;
    /**
     * Screen dispatched by renderFrame; it starts at 26, whose resource steps lead on to screen 1.
     */
    public int    currentScreen = 26;
    /**
     * Screen requested next. When it differs from currentScreen at the end of a frame, the leave
     * phase starts; keeping it equal means no switch is pending.
     */
    public int    defaultRowCount = 26;
    /**
     * Screen that was current before the last switch, so a screen can return to its caller or
     * offer different soft-key labels.
     */
    public int    menuSelected;
    public int    flags = 0;
    public int    itemHeight = 0;
    /**
     * Phase of the current screen: 0 while entering, 1 once input is taken and the selection
     * arrows are drawn, 2 while leaving.
     */
    public byte   direction = 0;
    public byte   enterFlag = 0;
    public byte   difficulty;
    /**
     * A screen sets this to 1 once it is ready; only then can the entry phase move on to direction
     * 1.
     */
    public byte   flashTimer = 0;
    public byte   languageId = 0;
    /**
     * Frame counter of the current screen. It goes up at the end of every renderFrame call and
     * restarts at 0 on each switch and when a leave starts; loading steps, blinking and bobbing
     * are keyed off it.
     */
    public int    coins = 0;
    /**
     * Id of the text group shown by screens 7, 12 and 23, chosen by the screen that leads there.
     */
    public int    score2 = 0;
    /**
     * Holds this frame's runMenu or editText result; screen 18 reuses it for the id of the chosen
     * item.
     */
    public int    bestScore = 0;
    /**
     * Screen that loading screen 27 jumps to when done, with -1 telling confirmation screen 16 to
     * go to exit screen 29; screen 18 also uses it briefly to hold a group id.
     */
    public int    lastScore = 0;
    public int    nextMusic = 1;
    /**
     * Follows nextMusic at the end of a frame in which no switch is pending.
     */
    public int    currentMusic = 1;
    /**
     * Top of the drawing area when optionFlags lacks bit 0x800; the clip then starts two rows
     * above it.
     */
    public int    headerY = 0;
    public int    forcedY = -1;
    public int    itemsDrawn = 0;
    public int[]  itemPositions;
    public int[]  hitPositions;
    public Image[] frames;
    public int[]  itemSizes;
    public int[]  heights;
    public int    anim = 0;
    /**
     * Number of choices the cursor wraps over on list screens.
     */
    public int    filledSlots = 0;
    public int    maxItems = 0;
    public int    originX;
    /**
     * Per-screen bits loaded from frameTable: 0x80 and 0x100 shorten the entry and leave phases,
     * 0x200 and 0x800 extend the clip over the bottom 15 rows, and 0x800 also starts the clip at
     * the top instead of at headerY - 2.
     */
    public int    optionFlags = 0;
    public int[]  frameTable;
    public int    cursorPos;
    public StringBuffer inputText;
    // Key codes of a secret sequence that unlocks all stages from the main menu
    public int[]  bonusTable = { 56, 52, 56, 51, 54, 51, 49, 54 };
    /**
     * How many bonusTable entries have been matched in a row on screen 3.
     */
    public int    bonusIndex;
    /**
     * Level that sizes several lists: screens 8, 9 and 10 offer musicEnabled + 1 groups of four.
     * The bonus sequence sets it to 2, and screen 28 caps a value of 3 back to 2.
     */
    public byte   musicEnabled = 0;
    /**
     * Screen 19 offers (maxUnlocked + 1) * 2 choices, and screen 8 marks each entry whose number
     * is at most this value.
     */
    public byte   maxUnlocked = 0;
    public int    selectedSlot = 0;
    /**
     * Round counter within a series. Screen 8 sets it to -1 so the standings are cleared before
     * the first round, and screen 24 uses it to pick the record row.
     */
    public int    attempts = 0;
    public int    cursorSlot;
    /**
     * Cursor value last built. A difference from bulletCount triggers a rebuild, and -1 forces one
     * on entry.
     */
    public int    lastSelection;
    /**
     * Cursor of the current list screen.
     */
    public int    bulletCount;
    public int    activeSlot;
    public int    cursorIndex;
    /**
     * Index of the record row in heights2 and extraData; screen 24 computes it as selectedSlot * 4
     * + attempts.
     */
    public int    currentSlot;
    public int[]  mapData2;
    public int[]  freqs;
    public int    loseFlag = 0;
    /**
     * Result value compared with the records on screen 25; -1 marks a name entry opened from
     * screen 19.
     */
    public int    gridWidth;
    public int    gridHeight;
    public int    gridSize;
    /**
     * Number of bar segments drawn for each choice on screen 19, indexed by cursorSlot, so
     * cursorSlot has to stay below 8.
     */
    public int[]  frameDurations = { 3, 4, 5, 5, 6, 6, 8, 8 };
    /**
     * Three characters edited on screen 20 and copied back from inputText when editing finishes.
     */
    public char[] glyphs;
    public int[]  heights2;
    /**
     * Three-character tags per record row, joined into one label on screen 10.
     */
    public char[][] slotTags;
    /**
     * Eight rows of three ints each: a slot id, a result value, and a flag that must be 0 for the
     * row to earn points on screen 25; scoring clears that flag.
     */
    public int[]  rankTable;
    /**
     * Series points for eight entries, indexed by slot id relative to activeSlot, so entry 0
     * belongs to the activeSlot row.
     */
    public int[]  scores;
    /**
     * Permutation of 0 to 7, sorted by scores with the highest first.
     */
    public int[]  rankOrder;
    /**
     * Mode bits: 0x1 marks a series of rounds, 0x2 to 0x10 choose how results are compared with
     * records on screen 25, and 0x20 turns record checks off. Record rows add their own bits from
     * extraData.
     */
    public int    flags2;
    public int[]  extraData;
    public byte   defaultsApplied;
    public int    dataIndex;
    public int    animFrame;
    public int    selectorOffset = 0;
    public int    exitRequest;
    public int    focusIndex = -1;
    /**
     * Suffixes with zero to three dots, cycled by coins on the loading text of screens 0 and 30.
     */
    public StringBuffer[] dotStrings = { new StringBuffer(""), new StringBuffer("."), new StringBuffer(".."),
            new StringBuffer("...") };
    public int[]  defaultFrames;
    public StringBuffer[][] labels;
    public MachMidlet midlet;

    /** Runs one frame of the current menu screen and handles the switch to the next screen. */
    public void renderFrame() {
        // enterFlag is worked out again on every frame, so the entry blocks below run only on a
        // frame where frame is 0.
        this.enterFlag = 0;
        this.activeTable = this.defaultFrames;
        this.frameDelay = 40L;
        if (this.frame == 0) {
            setLevel(this.languageId);
            this.coins = 0;
            this.flashTimer = 0;
            this.direction = 0;
            this.enterFlag = 1;
        }
        if (this.direction == 0) {
            if (this.optionFlags == 1024) {
                this.optionFlags = 0;
            }
            // While entering, the screen's flag word is reloaded from frameTable on every frame,
            // so it follows currentScreen after a switch.
            this.optionFlags = this.frameTable[this.currentScreen];
            // Entry ends once the screen has set flashTimer and either two frames have passed, a
            // key is pressed or bit 0x80 is set. keyPressed is cleared so the same press does not
            // also act on the list in this frame.
            if (this.flashTimer == 1 && (this.coins > 1 || this.keyPressed != 0 || (this.optionFlags & 0x80) != 0x0)) {
                resetKeys();
                this.direction = 1;
                this.keyPressed = 0;
            }
        }
        else if (this.direction == 2 && (this.coins == 1 || this.keyPressed != 0 || (this.optionFlags & 0x100) != 0x0)) {
            this.coins = 1;
            this.keyPressed = 0;
        }
        int areaH = H;
        // areaH covers the full height only when bit 0x200 or 0x800 is set; otherwise the bottom
        // 15 rows are left out.
        if ((this.optionFlags & 0xA00) == 0x0) {
            areaH -= 15;
        }
        this.setClipRect(0, 0, W, areaH);
        this.bufferGraphics2.setClip(0, 0, W, areaH);
        // Screens other than 1, 17, 26, 27 and 29 repaint their background on every frame, limited
        // to the top H - 15 rows.
        if (this.currentScreen != 1 && this.currentScreen != 29 && this.currentScreen != 27 && this.currentScreen != 26 && this.currentScreen != 17) {
            this.setClipRect(0, 0, W, H - 15);
            this.bufferGraphics2.setClip(0, 0, W, H - 15);
            this.bufferGraphics2.setColor(2427917);
            this.bufferGraphics2.fillRect(0, 0, W, areaH);
        }
        this.setClipRect(0, 0, W, areaH);
        this.bufferGraphics2.setClip(0, 0, W, areaH);
        if ((this.optionFlags & 0x800) != 0x0) {
            int hudH = H;
            if ((this.optionFlags & 0x200) == 0x0) {
                hudH -= 15;
            }
            this.bufferGraphics2.setClip(0, 0, W, hudH);
            this.setClipRect(0, 0, W, hudH);
        }
        else {
            // Example: headerY 6 gives a clip from y 4 with height H - 4, or 15 rows less when bit
            // 0x200 is clear.
            int hudH = H - (this.headerY - 2);
            if ((this.optionFlags & 0x200) == 0x0) {
                hudH -= 15;
            }
            this.bufferGraphics2.setClip(0, this.headerY - 2, W, hudH);
            this.setClipRect(0, this.headerY - 2, W, hudH);
        }
        // Screen 26 spreads its loading over frames: coins 0 and 2 each load one resource, and
        // coins 4 asks for screen 1.
        if (this.currentScreen == 26) {
            if (this.coins == 0) {
                loadResource(11);
            }
            else if (this.coins == 2) {
                loadResource(10);
            }
            else if (this.coins == 4) {
                this.defaultRowCount = 1;
            }
        }
        else if (this.currentScreen == 1) {
            // mark 3 means all three splash steps have run. The flow goes to screen 13, or to 15
            // when defaultsApplied is 0, after releasing text slot 1 and applying languageId
            // again.
            if (this.mark == 3) {
                if (this.mark != 3) {
                    this.mark = 0;
                }
                this.defaultRowCount = 13;
                if (this.defaultsApplied == 0) {
                    releaseText(1);
                    setLevel(this.languageId);
                    this.defaultRowCount = 15;
                }
            }
            else if (this.coins == 1 && this.mark == 1) {
                this.bufferGraphics2.setColor(16777215);
                this.bufferGraphics2.fillRect(0, 0, W, H);
                final Image image = loadImage("D.png");
                if (image != null) {
                    this.bufferGraphics2.drawImage(image, W >> 1, H >> 1, 1 | 0x2);
                }
                this.seed = System.currentTimeMillis();
            }
            else if (this.coins == 1 && this.direction == 0 && this.mark != 1) {
                setMessages(null, null);
                this.bufferGraphics2.setColor(16777215);
                this.bufferGraphics2.fillRect(0, 0, W, H);
                this.drawSprite(W >> 1, H >> 1, this.iconIds[this.mark], this.bufferGraphics2, this.bufferGraphics);
                this.seed = System.currentTimeMillis();
            }
            else if (this.coins > 0) {
                if (System.currentTimeMillis() - this.seed >= this.durations[this.mark]) {
                    ++this.mark;
                    this.coins = 0;
                }
            }
        }
        else if (this.currentScreen == 2) {
            if (this.enterFlag == 1) {
                setMessages(null, null);
            }
            this.focusIndex = 0;
            final int x = 0;
            this.drawSprite(W >> 1, (H - 15 >> 1) - 7 - x, 655360, this.bufferGraphics2, this.bufferGraphics);
            this.drawWrappedText(getText(7), this.bufferGraphics2, W >> 1, H - 15 - 15 - 4 - x, 65, 0, 0, 0, 15, W - 8, 0, 15656940, 1, 0, 0);
            // Any key goes through loading screen 27, which then jumps to screen 3, the value
            // stored in lastScore.
            if (this.keyPressed != 0) {
                this.lastScore = 3;
                this.defaultRowCount = 27;
            }
        }
        else if (this.currentScreen == 13) {
            if (this.enterFlag == 1) {
                // Entry copies the five option names into labels3[2] to labels3[6], keeps the
                // current one in labels3[1], and starts the cursor at languageId.
                this.bulletCount = this.languageId;
                this.loadHeaderText();
                for (int idx = 2; idx < 7; ++idx) {
                    labels3[idx] = new StringBuffer().append(this.labels[0][idx - 2]);
                }
                labels3[1] = labels3[this.bulletCount + 2];
                // A second soft-key label is offered only when screen 5 opened this one, which
                // matches the -1 result below that returns there.
                if (this.menuSelected == 5) {
                    this.setMessages(this.getText(2), this.getText(3));
                }
                else {
                    this.setMessages(this.getText(2), null);
                }
                labels3[0] = new StringBuffer().append(this.getText(15));
                this.lastSelection = this.bulletCount;
                this.filledSlots = 5;
                this.maxItems = 5;
            }
            // Only the value line is rebuilt when the cursor moves, from labels3[1] at the
            // position of item 3.
            if (this.bulletCount != this.lastSelection) {
                labels3[1] = labels3[this.bulletCount + 2];
                this.buildItemImage(this.bufferGraphics2, 27, 1, this.itemPositions[3], 1, W - 10, W);
                this.lastSelection = this.bulletCount;
            }
            this.bestScore = this.runMenu(this.bufferGraphics2, this.getGroup(25), 0, 2, 1);
            if (this.direction == 1) {
                // The arrows beside the choice bob by two pixels: (coins >> 2) & 1 flips every
                // four frames, so coins 0 to 3 give an offset of 0 and coins 4 to 7 give 2.
                this.drawSprite(9 + (this.coins >> 2 & 0x1) * 2, this.itemPositions[3] + (this.itemSizes[3] >> 1), 458753, this.bufferGraphics2, this.bufferGraphics);
                this.drawSprite(W - 9 - (this.coins >> 2 & 0x1) * 2, this.itemPositions[3] + (this.itemSizes[3] >> 1), 458752, this.bufferGraphics2, this.bufferGraphics);
            }
            this.lastSelection = this.bulletCount;
            // Bit 0x1 steps back and bit 0x2 steps forward, both wrapping over five options;
            // example: 0 stepped back becomes 4.
            if ((this.keyPressed & 0x1) != 0x0) {
                --this.bulletCount;
                if (this.bulletCount < 0) {
                    this.bulletCount = 4;
                }
            }
            else if ((this.keyPressed & 0x2) != 0x0) {
                this.bulletCount = (this.bulletCount + 1) % 5;
            }
            // A -1 result when opened from screen 5 returns there without saving. Any result
            // without bit 0x80 commits the choice, applies it through setLevel, saves it, and goes
            // to screen 5, or to screen 15 when another screen opened this one.
            if (this.bestScore == -1 && this.menuSelected == 5) {
                releaseText(1);
                this.defaultRowCount = 5;
            }
            else if ((this.bestScore & 0x80) == 0x0) {
                releaseText(1);
                this.languageId = (byte)this.bulletCount;
                setLevel(this.languageId);
                if (this.menuSelected == 5) {
                    this.defaultRowCount = 5;
                }
                else {
                    this.defaultRowCount = 15;
                }
                saveSettings();
            }
        }
        else if (this.currentScreen == 14) {
            // The cursor starts at the stored difficulty, and lastSelection -1 forces the first
            // caption build.
            if (this.enterFlag == 1) {
                this.setMessages(this.getText(2), this.getText(3));
                this.maxItems = (this.filledSlots = this.getGroup(5).length);
                this.lastSelection = -1;
                this.bulletCount = this.difficulty;
                this.flashTimer = 1;
            }
            if (this.bulletCount != this.lastSelection) {
                // The caption comes from item 18 + bulletCount and is rebuilt only when the cursor
                // changes.
                this.buildItemImage(this.bufferGraphics2, 18 + this.bulletCount, 0, (H - 15 >> 1) - 7, 1, W - 10, W);
            }
            this.drawItemRow(0);
            if (this.direction == 1) {
                this.drawSprite(9 + (this.coins >> 2 & 0x1) * 2, this.itemPositions[1] + (this.itemSizes[1] >> 1), 458753, this.bufferGraphics2, this.bufferGraphics);
                this.drawSprite(W - 9 - (this.coins >> 2 & 0x1) * 2, this.itemPositions[1] + (this.itemSizes[1] >> 1), 458752, this.bufferGraphics2, this.bufferGraphics);
            }
            this.lastSelection = this.bulletCount;
            if ((this.keyPressed & 0x1) != 0x0) {
                --this.bulletCount;
                if (this.bulletCount < 0) {
                    this.bulletCount = this.filledSlots - 1;
                }
            }
            else if ((this.keyPressed & 0x2) != 0x0) {
                this.bulletCount = (this.bulletCount + 1) % this.filledSlots;
            }
            else if (this.keyPressed == 16) {
                this.difficulty = (byte)this.bulletCount;
                saveSettings();
                this.defaultRowCount = this.menuSelected;
            }
            else if (this.keyPressed == 128) {
                this.defaultRowCount = this.menuSelected;
            }
        }
        else if (this.currentScreen == 15) {
            if (this.enterFlag == 1) {
                if (this.menuSelected == 5 || this.menuSelected == 18) {
                    this.setMessages(this.getText(2), this.getText(3));
                }
                else {
                    this.setMessages(this.getText(2), null);
                }
                // The cursor shows the opposite of mode: mode 1 starts at choice 0, and committing
                // choice 0 sets mode back to 1.
                this.bulletCount = (this.mode + 1) % 2;
                labels3[0] = new StringBuffer().append(this.getText(17));
                this.lastSelection = this.bulletCount;
                labels3[1] = new StringBuffer().append(this.getText(4 + this.bulletCount));
                this.maxItems = (this.filledSlots = this.getGroup(4).length);
            }
            if (this.bulletCount != this.lastSelection) {
                labels3[1] = new StringBuffer().append(this.getText(4 + this.bulletCount));
                this.buildItemImage(this.bufferGraphics2, 27, 1, this.itemPositions[3], 1, W - 10, W);
                this.lastSelection = this.bulletCount;
            }
            this.bestScore = this.runMenu(this.bufferGraphics2, this.getGroup(25), 0, 2, 1);
            if (this.direction == 1) {
                this.drawSprite(9 + (this.coins >> 2 & 0x1) * 2, this.itemPositions[3] + (this.itemSizes[3] >> 1), 458753, this.bufferGraphics2, this.bufferGraphics);
                this.drawSprite(W - 9 - (this.coins >> 2 & 0x1) * 2, this.itemPositions[3] + (this.itemSizes[3] >> 1), 458752, this.bufferGraphics2, this.bufferGraphics);
            }
            this.lastSelection = this.bulletCount;
            // The two direction checks are not exclusive here, so both bits in one frame cancel
            // out: 0 goes to 1 and back to 0.
            if ((this.keyPressed & 0x1) != 0x0) {
                --this.bulletCount;
                if (this.bulletCount < 0) {
                    this.bulletCount = 1;
                }
            }
            if ((this.keyPressed & 0x2) != 0x0) {
                this.bulletCount = (this.bulletCount + 1) % 2;
            }
            // A -1 result only leaves when screen 5 or 18 opened this one; otherwise it is
            // ignored.
            if (this.bestScore == -1) {
                if (this.menuSelected == 5 || this.menuSelected == 18) {
                    this.defaultRowCount = this.menuSelected;
                }
            }
            else if ((this.bestScore & 0x80) == 0x0) {
                this.mode = (this.bulletCount + 1) % 2;
                // When opened from screen 5 or 18 the saved choice returns there; otherwise the
                // track is unloaded, track 0 is loaded, and the flow goes on to screen 2.
                if (this.menuSelected == 5 || this.menuSelected == 18) {
                    this.defaultRowCount = this.menuSelected;
                }
                else {
                    unloadTrack(false);
                    loadTrack(0);
                    this.defaultRowCount = 2;
                }
                saveSettings();
            }
        }
        else if (this.currentScreen == 27) {
            // Loading screen: one resource step per frame
            if (this.coins == 0) {
                // Each coins value from 0 to 6 and from 16 to 19 does one step; coins 7 to 15 are
                // idle frames.
                acquireTextSlot(5);
                this.focusIndex = -1;
                releaseSlot(11);
            }
            else if (this.coins == 1) {
                unloadTrack(false);
            }
            else if (this.coins == 2) {
                loadTrack(-1);
            }
            else if (this.coins == 3) {
                loadResource(0);
            }
            else if (this.coins == 4) {
                loadResource(2);
            }
            else if (this.coins == 5) {
                loadResource(9);
            }
            else if (this.coins == 6) {
                loadResource(7);
            }
            else if (this.coins == 16) {
                loadResource(8);
            }
            else if (this.coins == 17) {
                loadResource(4);
            }
            else if (this.coins == 18) {
                this.focusIndex = -1;
            }
            else if (this.coins == 19) {
                // Setting both fields together jumps to lastScore without a leave phase; coins is
                // not reset and keeps counting from 19.
                this.currentScreen = (this.defaultRowCount = this.lastScore);
            }
            // Set on every frame of the loading screen.
            this.exitRequest = 1;
        }
        else if (this.currentScreen == 3) {
            if (this.enterFlag == 1) {
                this.setMessages(this.getText(2), null);
                // Entry restarts bonus matching, so a sequence cannot carry over from an earlier
                // visit.
                this.bonusIndex = 0;
                this.maxItems = (this.filledSlots = this.getGroup(0).length);
                this.lastSelection = -1;
                this.bulletCount = 0;
                this.flashTimer = 1;
            }
            if (this.bulletCount != this.lastSelection) {
                this.buildItemImage(this.bufferGraphics2, this.getGroup(0)[this.bulletCount], 0, (H - 15 >> 1) - 7, 1, W - 10, W);
            }
            this.drawItemRow(0);
            // Each key press is compared with the next bonusTable entry. A wrong key resets
            // progress without being checked against the first entry, so the sequence only
            // restarts on a later press. After eight matches musicEnabled becomes 2 and
            // maxUnlocked becomes 3, and the settings are saved.
            if (this.keyPressed != 0) {
                if (this.lastKeyCode == this.bonusTable[this.bonusIndex]) {
                    ++this.bonusIndex;
                    if (this.bonusIndex == 8) {
                        this.musicEnabled = 2;
                        this.maxUnlocked = 3;
                        saveSettings();
                        this.bonusIndex = 0;
                    }
                }
                else {
                    this.bonusIndex = 0;
                }
            }
            if (this.direction == 1) {
                this.drawSprite(9 + (this.coins >> 2 & 0x1) * 2, this.itemPositions[1] + (this.itemSizes[1] >> 1), 458753, this.bufferGraphics2, this.bufferGraphics);
                this.drawSprite(W - 9 - (this.coins >> 2 & 0x1) * 2, this.itemPositions[1] + (this.itemSizes[1] >> 1), 458752, this.bufferGraphics2, this.bufferGraphics);
            }
            this.lastSelection = this.bulletCount;
            if ((this.keyPressed & 0x1) != 0x0) {
                --this.bulletCount;
                if (this.bulletCount < 0) {
                    this.bulletCount = this.filledSlots - 1;
                }
            }
            else if ((this.keyPressed & 0x2) != 0x0) {
                this.bulletCount = (this.bulletCount + 1) % this.filledSlots;
            }
            else if (this.keyPressed == 16) {
                // Choices map to screens 4 + bulletCount, with overrides: choice 3 sets text group
                // 11 for screen 7, choice 0 goes straight to text screen 12 with group 7 while
                // defaultsApplied is set, and choice 4 opens confirmation screen 16 with lastScore
                // -1, so confirming leads to exit screen 29.
                this.defaultRowCount = 4 + this.bulletCount;
                if (this.bulletCount == 3) {
                    this.score2 = 11;
                }
                else if (this.bulletCount == 0 && this.defaultsApplied != 0) {
                    acquireTextSlot(1);
                    this.score2 = 7;
                    this.defaultRowCount = 12;
                }
                else if (this.bulletCount == 4) {
                    labels3[0] = this.getText(25);
                    this.defaultRowCount = 16;
                    this.lastScore = -1;
                }
            }
        }
        else if (this.currentScreen == 4) {
            if (this.enterFlag == 1) {
                this.setMessages(this.getText(2), this.getText(3));
                this.maxItems = (this.filledSlots = this.getGroup(1).length);
                this.lastSelection = -1;
                this.bulletCount = 0;
                this.flashTimer = 1;
                // Entry clears all mode bits, so a series or a comparison mode from an earlier
                // visit does not carry over.
                this.flags2 = 0;
            }
            if (this.bulletCount != this.lastSelection) {
                // Captions use consecutive item ids from 327680.
                this.buildItemImage(this.bufferGraphics2, 327680 + this.bulletCount, 0, (H - 15 >> 1) - 7, 1, W - 10, W);
            }
            this.drawItemRow(0);
            if (this.direction == 1) {
                this.drawSprite(9 + (this.coins >> 2 & 0x1) * 2, this.itemPositions[1] + (this.itemSizes[1] >> 1) + 0, 458753, this.bufferGraphics2, this.bufferGraphics);
                this.drawSprite(W - 9 - (this.coins >> 2 & 0x1) * 2, this.itemPositions[1] + (this.itemSizes[1] >> 1) + 0, 458752, this.bufferGraphics2, this.bufferGraphics);
            }
            this.lastSelection = this.bulletCount;
            if ((this.keyPressed & 0x1) != 0x0) {
                --this.bulletCount;
                if (this.bulletCount < 0) {
                    this.bulletCount = this.filledSlots - 1;
                }
            }
            else if ((this.keyPressed & 0x2) != 0x0) {
                this.bulletCount = (this.bulletCount + 1) % this.filledSlots;
            }
            else if (this.keyPressed == 16) {
                // Confirming opens screen 8 + bulletCount, and key 128 returns to screen 3.
                this.defaultRowCount = 8 + this.bulletCount;
            }
            else if (this.keyPressed == 128) {
                this.defaultRowCount = 3;
            }
        }
        else if (this.currentScreen == 16) {
            if (this.enterFlag == 1) {
                this.setMessages(this.getText(4), this.getText(5));
                // Entry clears this screen's entry in heights and fixes the caption's y position.
                this.heights[this.currentScreen] = 0;
                this.forcedY = (H - 15 >> 1) - 7;
            }
            // A -1 result returns to the caller, and 0 confirms.
            this.bestScore = this.runMenu(this.bufferGraphics2, this.getGroup(25), 0, 1, 1);
            if (this.bestScore == -1) {
                this.defaultRowCount = this.menuSelected;
            }
            else if (this.bestScore == 0) {
                // Confirming from screen 18 first clears series bit 0x1, releases arrays and
                // clears the soft-key labels.
                if (this.menuSelected == 18) {
                    this.flags2 &= 0xFFFFFFFE;
                    this.releaseArrays();
                    this.setMessages(null, null);
                }
                // Both branches set currentScreen directly, so the switch happens in this frame
                // with no leave phase. lastScore -1 leads to exit screen 29; lastScore 3 also
                // zeroes gridHeight before the loading screen goes on to screen 3.
                if (this.lastScore == -1) {
                    this.defaultRowCount = 29;
                    this.currentScreen = 29;
                }
                else {
                    if (this.lastScore == 3) {
                        this.gridHeight = 0;
                    }
                    this.resetKeys();
                    this.defaultRowCount = 27;
                    this.currentScreen = 27;
                }
            }
        }
        else if (this.currentScreen == 20) {
            final int margin = 0;
            if (this.coins == 0) {
                if (this.menuSelected == 19) {
                    this.setMessages(this.getText(2), this.getText(3));
                }
                else {
                    this.setMessages(this.getText(2), null);
                }
            }
            // editText edits the three glyphs. A result without bit 0x80, such as 1, rebuilds the
            // caption and input box; 1 also finishes, and -1 cancels when opened from screen 19.
            this.bestScore = this.editText(this.glyphs, 3);
            if ((this.bestScore & 0x80) == 0x0) {
                this.headerY = 6;
                // Caption 327719 is used when screen 19 opened this one (gridHeight -1) and 327713
                // otherwise. In the screen 19 case the input box sits just below the caption;
                // otherwise it moves to a computed row above the middle.
                if (this.gridHeight != -1) {
                    this.buildItemImage(this.bufferGraphics2, 327713, 0, (H - 15 >> 1) - 7 + 1, 1, W - 10, W);
                }
                else {
                    this.buildItemImage(this.bufferGraphics2, 327719, 0, (H - 15 >> 1) - 7 + 1, 1, W - 10, W);
                }
                this.flags |= 0x1;
                int y8 = this.itemPositions[1] + this.itemSizes[1] + 6;
                if (this.gridHeight != -1) {
                    y8 = ((H - 15 >> 1) - 7 - margin - this.itemSizes[1] >> 1) - 4;
                }
                labels3[1] = this.inputText;
                this.buildItemImage(this.bufferGraphics2, 27, 1, y8, 1, W - 10, W);
                this.itemPositions[2] = 20;
                this.flashTimer = 1;
            }
            this.drawItemRow(0);
            this.drawOptionRow(this.rankTable[this.cursorSlot * 3 + 1], this.rankTable[this.cursorSlot * 3], this.gridSize, ((H - 15 >> 1) - 7 - margin - this.itemSizes[1] >> 1) - 4, 0, 1);
            // The cursor underline blinks, two frames on and two off, because coins & 2 is set for
            // coins 2, 3, 6, 7 and so on.
            if (this.direction == 1 && (this.coins & 0x2) == 0x2) {
                font = Font.getFont(0, 0, 0);
                this.bufferGraphics2.setFont(font);
                final int stringWidth = font.stringWidth(this.inputText.toString());
                final int stringWidth2 = font.stringWidth(this.inputText.toString().substring(0, this.cursorPos));
                int boxH = this.itemSizes[3];
                if (boxH < 12) {
                    boxH = 12;
                }
                boxH += 2;
                final int y9 = ((H - 15 >> 1) - 7 - margin - this.itemSizes[1] >> 1) - 4 + (boxH - this.itemSizes[3] >> 1);
                // Example: a box at x 20 that is 80 wide, holding text 30 wide, starts the text at
                // 20 - 1 + 25 = 44; a 10-wide prefix puts the underline at 44 + 10 - 3 = 51.
                // substring needs cursorPos below the text length.
                final int n9 = stringWidth2 + (this.itemPositions[2] - 1 + (this.itemSizes[2] - stringWidth >> 1));
                this.bufferGraphics2.setColor(-1);
                this.bufferGraphics2.fillRect(n9 - 3, y9 + 1 + this.itemSizes[3], font.stringWidth(this.inputText.toString().substring(this.cursorPos, this.cursorPos + 1)) + 2, 2);
            }
            if (this.bestScore == 1) {
                for (int ci = 0; ci < 3; ++ci) {
                    this.glyphs[ci] = this.inputText.charAt(ci);
                }
                // From screen 19 this starts a series: the standings are cleared when attempts is
                // -1, the round counter goes up, and screen 24 follows. After a single round the
                // entry is stored with saveRecord, and the flow goes to results screen 21 when
                // flags2 has bit 0x1 or 0x2, or to record screen 10 otherwise.
                if (this.gridHeight == -1) {
                    if (this.attempts == -1) {
                        for (int si = 0; si < 8; ++si) {
                            this.scores[si] = 0;
                            this.rankOrder[si] = si;
                        }
                    }
                    ++this.attempts;
                    this.defaultRowCount = 24;
                }
                else {
                    this.saveRecord(this.gridHeight);
                    if ((this.flags2 & 0x3) != 0x0) {
                        this.defaultRowCount = 21;
                    }
                    else {
                        this.defaultRowCount = 10;
                    }
                }
            }
            else if (this.bestScore == -1 && this.menuSelected == 19) {
                this.defaultRowCount = 19;
            }
        }
        else if (this.currentScreen == 28) {
            // A value of 3 is capped back to 2 and recorded in loseFlag, which sends the flow to
            // screen 17 instead of the text screen.
            if (this.musicEnabled == 3) {
                this.musicEnabled = 2;
                this.loseFlag = 1;
            }
            saveSettings();
            labels3[0] = new StringBuffer();
            if (this.loseFlag == 0) {
                // On the normal path, labels3[0] joins two texts with an @ and text group 25 is
                // shown on screen 23.
                labels3[0].append(this.getText(327709)).append("@").append(this.getText(327712));
                this.score2 = 25;
                this.defaultRowCount = 23;
            }
            else {
                this.defaultRowCount = 17;
            }
        }
        else if (this.currentScreen == 29) {
            // Entry paints the screen once and starts a two-second timer; later frames leave the
            // picture as it is.
            if (this.enterFlag == 1) {
                this.setMessages(null, null);
                this.seed = System.currentTimeMillis();
                this.mark = 0;
                this.bufferGraphics2.setClip(0, 0, W, H - 15);
                this.setClipRect(0, 0, W, H - 15);
                this.bufferGraphics2.setColor(2427917);
                this.bufferGraphics2.fillRect(0, 0, W, H - 15);
                this.drawSprite(W >> 1, 4, 655360, this.bufferGraphics2, this.bufferGraphics);
                this.drawWrappedText(this.getText(327698), this.bufferGraphics2, W >> 1, H - 15 >> 1, 65, 0, 0, 0, 15, W - 8, 0, -1, 1, 0, 0);
            }
            // After two seconds the soft-key label is set once (mark guards this), and from then
            // on key 128 sets midlet.runState to 0.
            if (System.currentTimeMillis() - this.seed >= 2000L) {
                if (this.mark == 0) {
                    this.coins = 1;
                    this.setMessages(null, this.getText(1));
                    ++this.mark;
                }
                if (this.keyPressed == 128) {
                    this.midlet.runState = 0;
                }
            }
        }
        else if (this.currentScreen == 23) {
            if (this.enterFlag == 1) {
                this.setMessages(this.getText(2), null);
                this.heights[this.currentScreen] = -1;
                // Entering with score2 in 6 to 8 or 14 to 16 moves it on by one, so each pass
                // through screen 12 and back advances a group, for example 6, 7, 8, 9; 9 or 17
                // then ends the sequence below.
                if ((6 <= this.score2 && this.score2 <= 8) || (14 <= this.score2 && this.score2 <= 16)) {
                    ++this.score2;
                }
            }
            this.bestScore = this.runMenu(this.bufferGraphics2, this.getGroup(this.score2), 0, 1, 1);
            if (this.score2 == 21 && this.direction == 1) {
                this.drawSprite(this.itemPositions[0] + this.itemSizes[0], this.itemPositions[1] + this.itemSizes[1], 589825, this.bufferGraphics2, this.bufferGraphics);
            }
            // bestScore 0 or key bit 0x10 closes the screen, and score2 decides where the flow
            // goes.
            if (this.bestScore == 0 || (this.keyPressed & 0x10) != 0x0) {
                if (this.score2 != 9 && this.score2 != 17) {
                    if (this.score2 == 12) {
                        this.defaultRowCount = 3;
                        releaseText(3);
                    }
                    else if ((6 <= this.score2 && this.score2 <= 8) || (14 <= this.score2 && this.score2 <= 16)) {
                        // Sets currentScreen directly, so screen 12's block further down runs in
                        // this same call.
                        this.currentScreen = 12;
                        this.defaultRowCount = 12;
                    }
                    else if (this.score2 == 21) {
                        // Group 21 follows a series led by entry 0. When the group just played
                        // equals musicEnabled, musicEnabled goes up by one and screen 28 follows;
                        // otherwise the flow returns to screen 3.
                        this.loseFlag = 0;
                        if (this.selectedSlot == this.musicEnabled) {
                            ++this.musicEnabled;
                            this.defaultRowCount = 28;
                        }
                        else {
                            this.defaultRowCount = 3;
                        }
                    }
                    else if (this.score2 == 22) {
                        this.defaultRowCount = 0;
                    }
                    else if (this.loseFlag == 1) {
                        this.defaultRowCount = 17;
                    }
                    else {
                        this.defaultRowCount = 3;
                    }
                }
                else {
                    // Groups 9 and 17 end a paging sequence: both text slots are released and
                    // screen 6 follows. Group 9 while defaultsApplied is 1 instead clears it and
                    // goes to screen 4, with menuSelected set to 3.
                    releaseText(1);
                    releaseText(2);
                    this.defaultRowCount = 6;
                    if (this.score2 == 9 && this.defaultsApplied == 1) {
                        this.defaultsApplied = 0;
                        this.defaultRowCount = 4;
                        this.menuSelected = 3;
                    }
                }
            }
        }
        else if (this.currentScreen == 25) {
            if ((this.flags2 & 0x1) != 0x0) {
                // Award points by finishing position and re-sort the standings
                int points = 10;
                final int total = 0;
                for (int slot = 0; slot < 8; ++slot) {
                    // Example: activeSlot 3 and slot id 1 give col 1 - 3 + 8 = 6.
                    int col = this.rankTable[slot * 3] - this.activeSlot;
                    if (col < 0) {
                        col += 8;
                    }
                    if (this.rankTable[slot * 3 + 2] == 0 && points > 0) {
                        this.scores[col] += points;
                    }
                    this.rankTable[slot * 3 + 2] = 0;
                    points = ((points == 2) ? (points - 1) : (points - 2));
                }
                // Bubble sort of rankOrder by score, highest first; the XOR swap works because j
                // and j + 1 are always different positions.
                int swapped = 1;
                while (swapped == 1) {
                    swapped = 0;
                    for (int j = 0; j < 7; ++j) {
                        if (this.scores[this.rankOrder[j]] < this.scores[this.rankOrder[j + 1]]) {
                            this.rankOrder[j] ^= this.rankOrder[j + 1];
                            this.rankOrder[j + 1] ^= this.rankOrder[j];
                            this.rankOrder[j] ^= this.rankOrder[j + 1];
                            swapped = 1;
                        }
                    }
                }
                // On a tie for the top score, entry 0 moves to the front and the entry that was
                // there takes its old place.
                int emptyIdx = 0;
                int maxVal = -1;
                for (int m = 0; m < 8; ++m) {
                    if (maxVal < this.scores[m]) {
                        maxVal = this.scores[m];
                    }
                    if (this.rankOrder[m] == 0) {
                        emptyIdx = m;
                    }
                }
                if (maxVal == this.scores[0] && this.rankOrder[0] != 0) {
                    this.rankOrder[emptyIdx] = this.rankOrder[0];
                    this.rankOrder[0] = 0;
                }
            }
            // Finds the rankTable row of activeSlot, which sets cursorSlot and gridHeight;
            // gridHeight stays 0 if no row matches.
            int win = 0;
            this.gridHeight = 0;
            final int base = this.currentSlot * 1;
            for (int s = 0; s < 8; ++s) {
                if (this.activeSlot == this.rankTable[s * 3 + 0]) {
                    this.cursorSlot = s;
                    this.gridHeight = this.rankTable[s * 3 + 1];
                }
            }
            // Unless bit 0x20 is set, the result is compared with record row heights2[currentSlot
            // * 3]: with bits 0x6 lower wins, with 0x18 higher wins, and a tie goes to a gridSize
            // larger than heights2[currentSlot * 3 + 2].
            if ((this.flags2 & 0x20) == 0x0) {
                if ((this.flags2 & 0x6) != 0x0) {
                    if (this.gridHeight < this.heights2[base * 3]) {
                        win = 1;
                    }
                    else if (this.gridHeight == this.heights2[base * 3] && this.gridSize > this.heights2[base * 3 + 2]) {
                        win = 1;
                    }
                }
                else if ((this.flags2 & 0x18) != 0x0) {
                    if (this.gridHeight > this.heights2[base * 3]) {
                        win = 1;
                    }
                    else if (this.gridHeight == this.heights2[base * 3] && this.gridSize > this.heights2[base * 3 + 2]) {
                        win = 1;
                    }
                }
                // During a series a better result is saved at once and no name entry follows.
                if ((this.flags2 & 0x1) != 0x0 && win == 1) {
                    this.saveRecord(this.gridHeight);
                    win = 0;
                }
            }
            // These branches set currentScreen directly, so the next screen starts without a leave
            // phase; screen 9's block comes after this chain and therefore also runs in this call.
            if (win == 1) {
                this.menuSelected = 25;
                this.currentScreen = 20;
                this.defaultRowCount = 20;
            }
            else if ((this.flags2 & 0x1) != 0x0) {
                this.currentScreen = 21;
                this.defaultRowCount = 21;
            }
            else if ((this.flags2 & 0x2) != 0x0 && (this.flags2 & 0x20) == 0x0) {
                this.currentScreen = 21;
                this.defaultRowCount = 21;
            }
            else {
                this.currentScreen = 9;
                this.defaultRowCount = 9;
            }
        }
        else if (this.currentScreen == 22) {
            if (this.enterFlag == 1) {
                this.setMessages(this.getText(2), this.getText(6));
                labels3[0] = new StringBuffer().append(this.getText(327714));
                // Entry clears the standings when attempts is -1, then builds eight lines from
                // scores in rankOrder order.
                if (this.attempts == -1) {
                    for (int si = 0; si < 8; ++si) {
                        this.scores[si] = 0;
                        this.rankOrder[si] = si;
                    }
                }
                for (int si = 0; si < 8; ++si) {
                    labels3[1 + si] = new StringBuffer().append(this.scores[this.rankOrder[si]]).append(" ").append(this.getText(327718));
                }
                this.gridWidth = 458761;
            }
            this.bestScore = this.runMenu(this.bufferGraphics2, this.getGroup(25), 0, 9, 1);
            // A -1 result asks for confirmation on screen 16, after which the loading screen
            // returns to screen 3.
            if (this.bestScore == -1) {
                labels3[0] = this.getText(23);
                this.defaultRowCount = 16;
                this.lastScore = 3;
            }
            else if ((this.bestScore & 0x80) == 0x0) {
                this.nextMusic = -1;
                // The series ends after the round where attempts is 3. When entry 0 leads,
                // maxUnlocked rises to at least selectedSlot + 1 and text group 21 follows;
                // otherwise group 20 follows. Earlier rounds increase attempts and go to screen
                // 24.
                if (this.attempts == 3) {
                    if (this.rankOrder[0] == 0) {
                        if (this.maxUnlocked < (byte)(this.selectedSlot + 1)) {
                            this.maxUnlocked = (byte)(this.selectedSlot + 1);
                        }
                        this.score2 = 21;
                        this.defaultRowCount = 23;
                    }
                    else {
                        this.score2 = 20;
                        this.defaultRowCount = 23;
                    }
                }
                else {
                    ++this.attempts;
                    this.defaultRowCount = 24;
                }
            }
        }
        else if (this.currentScreen == 21) {
            if (this.enterFlag == 1) {
                this.setMessages(this.getText(2), null);
                this.headerY = 2;
                this.buildItemImage(this.bufferGraphics2, 327724, 0, this.headerY + 7, 1, W - 10, W);
                this.flashTimer = 1;
                // originX is the scroll offset of the list and starts at 0.
                this.originX = 0;
            }
            if (this.direction == 1) {
                this.drawItemRow(0);
                int rowX = this.itemPositions[1] + this.itemSizes[1] + 6 + 0;
                // Three rankTable rows are drawn. The activeSlot row is marked and shows gridSize;
                // the others show a value from 2 to 4, drawn again on every frame, because
                // Math.abs of a remainder by 3 is 0 to 2.
                for (int r = 0; r < 3; ++r) {
                    int sel = 0;
                    int rowAnim = 2 + Math.abs(this.clock.nextInt() % 3);
                    if (this.rankTable[r * 3] == this.activeSlot) {
                        ++sel;
                        rowAnim = this.gridSize;
                    }
                    this.drawOptionRow(this.rankTable[r * 3 + 1], this.rankTable[r * 3], rowAnim, rowX + this.originX, sel, -1);
                    rowX += 18;
                }
                // After the loop rowX lies below the last row. Arrow sprites appear while the list
                // overflows or has been scrolled, and holding currentKeys 8 or 4 moves originX by
                // 2 pixels per frame.
                if (rowX + this.originX > H - 15) {
                    this.drawSprite(W - 3, H - 15 - 5 - 5, 524296, this.bufferGraphics2, this.bufferGraphics);
                    if (this.currentKeys == 8) {
                        this.originX -= 2;
                    }
                }
                if (this.originX < 0) {
                    this.drawSprite(W - 3, this.itemPositions[1] + this.itemSizes[1] + 6 - 0, 524295, this.bufferGraphics2, this.bufferGraphics);
                    if (this.currentKeys == 4) {
                        this.originX += 2;
                    }
                }
            }
            // Key 16 goes to the standings on screen 22 during a series, and to record screen 9
            // otherwise.
            if (this.keyPressed == 16) {
                if ((this.flags2 & 0x1) != 0x0) {
                    this.defaultRowCount = 22;
                }
                else {
                    this.defaultRowCount = 9;
                }
            }
        }
        else if (this.currentScreen == 17) {
            // Cleared on every frame, so returning through screen 23 later takes the normal path.
            this.loseFlag = 0;
            if (this.enterFlag == 1) {
                this.seed = System.currentTimeMillis();
                this.mark = 0;
                this.setMessages(this.getText(2), null);
                this.bufferGraphics2.setClip(0, 0, W, H - 15);
                this.setClipRect(0, 0, W, H - 15);
                this.bufferGraphics2.setColor(2427917);
                this.bufferGraphics2.fillRect(0, 0, W, H - 15);
                this.drawSprite(W >> 1, H - 15 >> 1, 786432, this.bufferGraphics2, this.bufferGraphics);
            }
            // After two seconds the text is drawn over the sprite once; mark stops it being drawn
            // again.
            if (System.currentTimeMillis() - this.seed >= 2000L) {
                if (this.mark == 0) {
                    this.drawWrappedText(this.getText(327699), this.bufferGraphics2, W >> 1, H - 15 >> 2, 65, 0, 0, 0, 15, W - 8, 0, -1, 1, 0, 0);
                    ++this.mark;
                }
            }
            if ((this.keyPressed & 0x10) != 0x0) {
                this.defaultRowCount = 3;
            }
        }
        else if (this.currentScreen == 18) {
            if (this.enterFlag == 1) {
                this.setMessages(this.getText(2), this.getText(3));
                this.lastScore = 0;
                // Uses item group 22 during a series and group 23 otherwise; lastScore holds that
                // group id until a choice is made.
                this.maxItems = (this.filledSlots = this.getGroup(22).length);
                if ((this.flags2 & 0x1) == 0x0) {
                    this.maxItems = (this.filledSlots = this.getGroup(23).length);
                }
                this.lastSelection = -1;
                this.bulletCount = 0;
                this.flashTimer = 1;
                this.focusIndex = -1;
            }
            if (this.bulletCount != this.lastSelection) {
                this.lastScore = 22;
                if ((this.flags2 & 0x1) == 0x0) {
                    this.lastScore = 23;
                }
                this.buildItemImage(this.bufferGraphics2, this.getGroup(this.lastScore)[this.bulletCount], 0, (H - 15 >> 1) - 7, 1, W - 10, W);
            }
            this.drawItemRow(0);
            if (this.direction == 1) {
                this.drawSprite(9 + (this.coins >> 2 & 0x1) * 2, this.itemPositions[1] + (this.itemSizes[1] >> 1) + 0, 458753, this.bufferGraphics2, this.bufferGraphics);
                this.drawSprite(W - 9 - (this.coins >> 2 & 0x1) * 2, this.itemPositions[1] + (this.itemSizes[1] >> 1) + 0, 458752, this.bufferGraphics2, this.bufferGraphics);
            }
            this.lastSelection = this.bulletCount;
            if ((this.keyPressed & 0x1) != 0x0) {
                --this.bulletCount;
                if (this.bulletCount < 0) {
                    this.bulletCount = this.filledSlots - 1;
                }
            }
            else if ((this.keyPressed & 0x2) != 0x0) {
                this.bulletCount = (this.bulletCount + 1) % this.filledSlots;
            }
            else if (this.keyPressed == 16) {
                // The chosen item id decides: 12 resumes on screen 0; 13 restarts the stage
                // through startStage, then screen 0; 16 and 17 open screens 14 and 15; 14 asks for
                // confirmation before the loading screen returns to 3; 1 asks for confirmation
                // before exit screen 29.
                this.bestScore = this.getGroup(this.lastScore)[this.bulletCount];
                this.lastScore = 0;
                if (this.bestScore == 12) {
                    this.defaultRowCount = 0;
                    this.focusIndex = -1;
                }
                else if (this.bestScore == 16) {
                    this.defaultRowCount = 14;
                }
                else if (this.bestScore == 13) {
                    this.dataIndex = 0;
                    this.selectorOffset = 0;
                    this.startStage(this.currentSlot, this.activeSlot, this.cursorIndex);
                    this.defaultRowCount = 0;
                }
                else if (this.bestScore == 17) {
                    this.defaultRowCount = 15;
                }
                else if (this.bestScore == 14) {
                    if ((this.flags2 & 0x1) != 0x0) {
                        labels3[0] = this.getText(23);
                    }
                    else {
                        labels3[0] = this.getText(24);
                    }
                    this.defaultRowCount = 16;
                    this.lastScore = 3;
                }
                else if (this.bestScore == 1) {
                    labels3[0] = this.getText(25);
                    this.defaultRowCount = 16;
                    this.lastScore = -1;
                }
            }
            else if (this.keyPressed == 128) {
                // Key 128 resumes on screen 0.
                this.defaultRowCount = 0;
                this.focusIndex = -1;
            }
        }
        else if (this.currentScreen == 5) {
            if (this.enterFlag == 1) {
                this.setMessages(this.getText(2), this.getText(3));
                this.maxItems = (this.filledSlots = this.getGroup(3).length);
                this.lastSelection = -1;
                this.bulletCount = 0;
                this.flashTimer = 1;
            }
            if (this.bulletCount != this.lastSelection) {
                this.buildItemImage(this.bufferGraphics2, 15 + this.bulletCount, 0, (H - 15 >> 1) - 7, 1, W - 10, W);
            }
            this.drawItemRow(0);
            if (this.direction == 1) {
                this.drawSprite(9 + (this.coins >> 2 & 0x1) * 2, this.itemPositions[1] + (this.itemSizes[1] >> 1), 458753, this.bufferGraphics2, this.bufferGraphics);
                this.drawSprite(W - 9 - (this.coins >> 2 & 0x1) * 2, this.itemPositions[1] + (this.itemSizes[1] >> 1), 458752, this.bufferGraphics2, this.bufferGraphics);
            }
            this.lastSelection = this.bulletCount;
            if ((this.keyPressed & 0x1) != 0x0) {
                --this.bulletCount;
                if (this.bulletCount < 0) {
                    this.bulletCount = this.filledSlots - 1;
                }
            }
            else if ((this.keyPressed & 0x2) != 0x0) {
                this.bulletCount = (this.bulletCount + 1) % this.filledSlots;
            }
            else if (this.keyPressed == 16) {
                // Confirming opens screen 13 + bulletCount, and key 128 returns to screen 3.
                this.defaultRowCount = 13 + this.bulletCount;
            }
            else if (this.keyPressed == 128) {
                this.defaultRowCount = 3;
            }
        }
        else if (this.currentScreen == 6) {
            if (this.enterFlag == 1) {
                this.setMessages(this.getText(2), this.getText(3));
                this.maxItems = (this.filledSlots = this.getGroup(2).length);
                this.lastSelection = -1;
                this.bulletCount = 0;
                this.flashTimer = 1;
            }
            if (this.bulletCount != this.lastSelection) {
                this.buildItemImage(this.bufferGraphics2, 327684 + this.bulletCount, 0, (H - 15 >> 1) - 7, 1, W - 10, W);
            }
            this.drawItemRow(0);
            if (this.direction == 1) {
                this.drawSprite(9 + (this.coins >> 2 & 0x1) * 2, this.itemPositions[1] + (this.itemSizes[1] >> 1) - 0, 458753, this.bufferGraphics2, this.bufferGraphics);
                this.drawSprite(W - 9 - (this.coins >> 2 & 0x1) * 2, this.itemPositions[1] + (this.itemSizes[1] >> 1) - 0, 458752, this.bufferGraphics2, this.bufferGraphics);
            }
            this.lastSelection = this.bulletCount;
            if ((this.keyPressed & 0x1) != 0x0) {
                --this.bulletCount;
                if (this.bulletCount < 0) {
                    this.bulletCount = this.filledSlots - 1;
                }
            }
            else if ((this.keyPressed & 0x2) != 0x0) {
                this.bulletCount = (this.bulletCount + 1) % this.filledSlots;
            }
            else if (this.keyPressed == 16) {
                // Choice 1 picks text group 10 and choice 2 picks group 14, both through text slot
                // 2. Any other choice uses group 6 through slot 1 and clears defaultsApplied.
                // menuSelected is set to 6 so that group 10 can return here from screen 12.
                this.score2 = 6;
                if (327684 + this.bulletCount == 327685) {
                    this.score2 = 10;
                }
                else if (327684 + this.bulletCount == 327686) {
                    this.score2 = 14;
                }
                else {
                    this.defaultsApplied = 0;
                }
                if (this.score2 == 6) {
                    acquireTextSlot(1);
                }
                else {
                    acquireTextSlot(2);
                }
                this.menuSelected = this.currentScreen;
                this.defaultRowCount = 12;
            }
            else if (this.keyPressed == 128) {
                this.defaultRowCount = 3;
            }
        }
        // This chain begins with a fresh if, so a screen stored directly in currentScreen above,
        // such as 12 from screen 23 or 9 from screen 25, also runs here in the same call.
        if (this.currentScreen == 12 || this.currentScreen == 7) {
            if (this.enterFlag == 1) {
                this.setMessages(this.getText(2), null);
                this.heights[this.currentScreen] = -1;
                this.forcedY = -1;
                if (this.currentScreen == 7) {
                    // Entering screen 7 takes text slot 3, which is released again when group 12
                    // closes on screen 23.
                    acquireTextSlot(3);
                }
            }
            if (this.score2 == 11) {
                labels3[0] = new StringBuffer().append("MACH");
                labels3[1] = new StringBuffer().append("0.4.9");
            }
            this.bestScore = this.runMenu(this.bufferGraphics2, this.getGroup(this.score2), 0, 1, 1);
            // Result 1 moves on to screen 23. Group 10 instead returns to the caller and frees
            // slot 2, and group 11 advances to 12, so screen 23 pages on to the next group.
            if (this.bestScore == 1) {
                this.defaultRowCount = 23;
                if (this.score2 == 10) {
                    this.defaultRowCount = this.menuSelected;
                    releaseText(2);
                }
                else if (this.score2 == 11) {
                    ++this.score2;
                }
            }
        }
        else if (this.currentScreen == 8) {
            if (this.enterFlag == 1) {
                this.setMessages(this.getText(2), this.getText(3));
                this.lastSelection = -1;
                this.bulletCount = 0;
                // Entry sets series bit 0x1; filledSlots becomes musicEnabled + 1 while maxItems
                // stays 3.
                this.flags2 |= 0x1;
                this.headerY = 6;
                labels3[0] = new StringBuffer().append(this.getText(327715)).append(" ").append(this.bulletCount + 1);
                this.itemHeight = this.buildItemImage(this.bufferGraphics2, 26, 0, H - 15 - (H - 15 >> 2), 1, W - 10, W);
                // Centres the caption in the space below row 37 + headerY + 2. Example with H 127
                // and headerY 6: H - 15 is 112, (112 - 45) >> 1 is 33, plus 45 gives 78, minus
                // half of itemHeight.
                this.forcedY = (H - 15 - (37 + this.headerY + 2) >> 1) + 37 + this.headerY + 2 - (this.itemHeight >> 1);
                this.maxItems = 3;
                this.filledSlots = this.musicEnabled + 1;
                this.flashTimer = 1;
            }
            if (this.bulletCount != this.lastSelection) {
                labels3[0] = new StringBuffer().append(this.getText(327715)).append(" ").append(this.bulletCount + 1);
                this.buildItemImage(this.bufferGraphics2, 26, 0, (H - 15 - (37 + this.headerY + 2) >> 1) + 37 + this.headerY + 2 - (this.itemHeight >> 1), 1, W - 10, W);
                this.lastSelection = this.bulletCount;
            }
            this.drawItemRow(0);
            int listY = this.hitPositions[1] >> 1;
            final int n19 = this.hitPositions[0] + (this.itemSizes[0] >> 1);
            // The arrows are drawn only when there is more than one choice.
            if (this.direction == 1 && this.filledSlots > 1) {
                final int flagBase = 458752;
                this.drawSprite(9 + (this.coins >> 2 & 0x1) * 2, listY, flagBase + 1, this.bufferGraphics2, this.bufferGraphics);
                this.drawSprite(W - 9 - (this.coins >> 2 & 0x1) * 2, listY, flagBase, this.bufferGraphics2, this.bufferGraphics);
            }
            listY -= 18;
            this.drawSprite(n19 - 15, listY, 589824, this.bufferGraphics2, this.bufferGraphics);
            // Entries whose number is at most maxUnlocked get an extra marker sprite.
            if (this.bulletCount + 1 <= this.maxUnlocked) {
                this.drawSprite(n19 + 15 - 4, listY + 37 - 5, 589825, this.bufferGraphics2, this.bufferGraphics);
            }
            this.lastSelection = this.bulletCount;
            if ((this.keyPressed & 0x1) != 0x0) {
                --this.bulletCount;
                if (this.bulletCount < 0) {
                    this.bulletCount = this.filledSlots - 1;
                }
            }
            else if ((this.keyPressed & 0x2) != 0x0) {
                this.bulletCount = (this.bulletCount + 1) % this.filledSlots;
            }
            if (this.keyPressed == 128) {
                this.defaultRowCount = 4;
            }
            else if (this.keyPressed == 16) {
                // Commit stores the chosen group and sets attempts to -1, so the standings clear
                // before the first round, then opens screen 19.
                this.selectedSlot = this.bulletCount;
                this.attempts = -1;
                this.defaultRowCount = 19;
            }
        }
        else if (this.currentScreen == 9) {
            if (this.enterFlag == 1) {
                this.setMessages(this.getText(2), this.getText(3));
                this.lastSelection = -1;
                // The cursor comes back to the position stored in heights[9] by the last commit,
                // and all mode bits are cleared.
                this.bulletCount = this.heights[this.currentScreen];
                this.flags2 = 0;
                this.headerY = 6;
                this.maxItems = 12;
                this.filledSlots = 4 * (this.musicEnabled + 1);
                this.flashTimer = 1;
            }
            final int slotInRow = this.bulletCount % 4;
            if (this.enterFlag == 1) {
                // Example: bulletCount 6 lies in group 1 (6 / 4) at position 2 (6 % 4) and is
                // labelled 3.
                labels3[0] = new StringBuffer().append(this.getText(327715 + this.cursorIndex)).append(" ").append(slotInRow + 1);
                this.itemHeight = this.buildItemImage(this.bufferGraphics2, 26, 0, (H - 15 - (37 + this.headerY + 2) >> 1) + 37 + this.headerY + 2 - (this.itemHeight >> 1), 1, W - 10, W);
            }
            if (this.bulletCount != this.lastSelection) {
                this.cursorIndex = this.bulletCount / 4;
                this.buildStatusText(this.bulletCount);
                this.buildItemImage(this.bufferGraphics2, 26, 0, (H - 15 - (37 + this.headerY + 2) >> 1) + 37 + this.headerY + 2 - (this.itemHeight >> 1), 1, W - 10, W);
                this.lastSelection = this.bulletCount;
            }
            this.drawItemRow(0);
            final int n25 = this.hitPositions[0] + (this.itemSizes[0] >> 1);
            int listY = this.hitPositions[1] >> 1;
            if (this.direction == 1) {
                final int flagBase2 = 458752;
                this.drawSprite(9 + (this.coins >> 2 & 0x1) * 2, listY, flagBase2 + 1, this.bufferGraphics2, this.bufferGraphics);
                this.drawSprite(W - 9 - (this.coins >> 2 & 0x1) * 2, listY, flagBase2, this.bufferGraphics2, this.bufferGraphics);
            }
            listY -= 18;
            this.drawSprite(n25 - 15, listY, 589824, this.bufferGraphics2, this.bufferGraphics);
            if (this.direction == 1) {
                final int slotCount = 4 * (this.musicEnabled + 1);
                // The cursor moves only when keyPressed is exactly 1 or 2 and only after entry,
                // wrapping over 4 * (musicEnabled + 1) entries.
                if (this.keyPressed == 1) {
                    --this.bulletCount;
                    if (this.bulletCount < 0) {
                        this.bulletCount = slotCount - 1;
                    }
                }
                else if (this.keyPressed == 2) {
                    this.bulletCount = (this.bulletCount + 1) % slotCount;
                }
            }
            if (this.keyPressed == 128) {
                this.defaultRowCount = 4;
            }
            else if (this.keyPressed == 16) {
                // Commit remembers the cursor in heights[9], selects the record row, adds its
                // extraData bits, and opens screen 19.
                this.heights[this.currentScreen] = this.bulletCount;
                this.currentSlot = this.bulletCount;
                this.flags2 |= this.extraData[this.bulletCount];
                this.defaultRowCount = 19;
            }
        }
        else if (this.currentScreen == 24) {
            if (this.enterFlag == 1) {
                this.setMessages(this.getText(2), null);
                this.cursorIndex = this.selectedSlot;
                final int ac = this.attempts;
                // Example: selectedSlot 1 and attempts 2 give row 6.
                this.currentSlot = this.selectedSlot * 4 + this.attempts;
                // The mask clears bits 0x2 to 0x10, so only the new row's extraData sets the
                // comparison mode, while series bit 0x1 is kept.
                this.flags2 &= 0xFFFFFFE1;
                this.flags2 |= this.extraData[this.currentSlot];
                this.buildStatusText(this.currentSlot);
                this.forcedY = (H - 15 >> 1) - 7;
                this.forcedY = H - 15 - 30 - 0;
            }
            this.bestScore = this.runMenu(this.bufferGraphics2, this.getGroup(25), 0, 1, 1);
            if (this.direction == 1) {
                int listY = this.hitPositions[1] >> 1;
                listY -= 18;
                this.drawSprite((W >> 1) - 15, listY, 589824, this.bufferGraphics2, this.bufferGraphics);
            }
            // Any result without bit 0x80 resets the stage counters and moves to loading screen
            // 30.
            if ((this.bestScore & 0x80) == 0x0) {
                this.dataIndex = 0;
                this.selectorOffset = 0;
                this.setMessages(null, null);
                this.defaultRowCount = 30;
            }
        }
        else if (this.currentScreen == 30) {
            this.bufferGraphics2.setClip(0, 0, W, H);
            this.setClipRect(0, 0, W, H);
            // labels3[0] cycles through the four dotStrings as coins advances; once coins passes 4
            // the flow moves on to screen 0.
            labels3[0] = this.dotStrings[this.coins % this.dotStrings.length];
            this.drawWrappedText(this.getText(22), this.bufferGraphics2, W >> 1, H - 15 - 15 - 4 + 0, 65, 0, 0, 0, 15, W - 8, 0, 15656940, 1, 0, 0);
            if (this.coins > 4) {
                this.defaultRowCount = 0;
            }
        }
        else if (this.currentScreen == 19) {
            // Operator precedence gives (maxUnlocked + 1) << 1; for example, maxUnlocked 3 gives 8
            // choices.
            final int choiceCount = this.maxUnlocked + 1 << 1;
            if (this.enterFlag == 1) {
                this.setMessages(this.getText(2), this.getText(3));
                // activeSlot -1 makes the first frame count as a change, which builds the caption.
                this.activeSlot = -1;
                this.cursorSlot = 0;
                this.flashTimer = 1;
                this.headerY = 6;
                this.itemHeight = this.buildItemImage(this.bufferGraphics2, 26, 0, H - 15 - (H - 15 >> 2), 1, W - 10, W);
                this.maxItems = 8;
                this.filledSlots = choiceCount;
            }
            int changed = 0;
            if (this.activeSlot != this.cursorSlot) {
                this.activeSlot = this.cursorSlot;
                changed = 1;
            }
            if (this.direction == 1 && this.keyPressed == 16) {
                // During a series the choice is written into this rankTable row and name entry
                // follows with gridHeight -1; otherwise loading screen 30 follows.
                this.activeSlot = this.cursorSlot;
                if ((this.flags2 & 0x1) != 0x0) {
                    this.gridHeight = -1;
                    this.defaultRowCount = 20;
                    this.rankTable[this.cursorSlot * 3] = this.activeSlot;
                }
                else {
                    this.setMessages(null, null);
                    this.dataIndex = 0;
                    this.selectorOffset = 0;
                    this.defaultRowCount = 30;
                }
            }
            if (changed == 1) {
                labels3[0] = new StringBuffer().append(this.getText(327701 + this.cursorSlot));
                this.buildItemImage(this.bufferGraphics2, 26, 0, H - 15 - 30 + 0, 1, W - 10, W);
            }
            this.drawItemRow(0);
            if (this.direction != 2) {
                final int barLeft = (W >> 1) - 18 - 5;
                final int barRight = (W >> 1) - 18 - 5 + 10 + 36;
                // Tiles the bar in 4-pixel steps and clips the last tile. Example with W 128:
                // barLeft is 41 and barRight is 87, so tiles go at 41 to 85, and the tile at 85 is
                // cut to 2 pixels.
                for (int px = barLeft; px < barRight; px += 4) {
                    if (px + 4 > barRight) {
                        this.drawSpriteClipped(px, (H - 15 >> 1) - 15, 524288, this.bufferGraphics2, this.bufferGraphics, 0, 0, barRight - px, 21);
                    }
                    else {
                        this.drawSprite(px, (H - 15 >> 1) - 15, 524288, this.bufferGraphics2, this.bufferGraphics);
                    }
                }
                for (int row = 0; row < 3; ++row) {
                    this.drawSprite(barRight, (H - 15 >> 1) - 15 - 10 - 4 + 1 + row * 7 - row, 458770, this.bufferGraphics2, this.bufferGraphics);
                    this.drawSprite(barLeft, (H - 15 >> 1) - 15 - 10 - 4 + 1 + row * 7 - row, 458769, this.bufferGraphics2, this.bufferGraphics);
                }
                this.drawSprite(barLeft - 6, (H - 15 >> 1) - 15 - 10 - 10, 458769, this.bufferGraphics2, this.bufferGraphics);
                this.drawSprite(barLeft - 6, (H - 15 >> 1) - 15 - 10 - 10, 458771, this.bufferGraphics2, this.bufferGraphics);
                this.drawSprite(barLeft - 6, (H - 15 >> 1) - 15 - 10 - 10, 458761 + this.cursorSlot, this.bufferGraphics2, this.bufferGraphics);
                this.drawSprite(barLeft - 6 + 19 - 5, (H - 15 >> 1) - 15 - 10 - 10 + 8 - 3, 458787, this.bufferGraphics2, this.bufferGraphics);
                // Draws frameDurations[cursorSlot] segments, 4 pixels apart.
                for (int bar = 0; bar < this.frameDurations[this.cursorSlot]; ++bar) {
                    this.drawSprite(barLeft - 6 + 19 - 5 + bar * 4, (H - 15 >> 1) - 15 - 10 - 10 + 8 - 3, 524289, this.bufferGraphics2, this.bufferGraphics);
                }
                this.drawSprite(W >> 1, (H - 15 >> 1) - 15 + this.spriteOffsetY(3) - (this.spriteHeight(3) >> 1) + 0, 3, this.bufferGraphics2, this.bufferGraphics);
                if (this.direction == 1) {
                    // Unlike the other screens, these arrows bob outward, away from the centre.
                    this.drawSprite(9 - (this.coins >> 2 & 0x1) * 2, (H - 15 >> 1) - 15, 458753, this.bufferGraphics2, this.bufferGraphics);
                    this.drawSprite(W - 9 + (this.coins >> 2 & 0x1) * 2, (H - 15 >> 1) - 15, 458752, this.bufferGraphics2, this.bufferGraphics);
                }
            }
            if (this.keyPressed == 1) {
                --this.cursorSlot;
                if (this.cursorSlot < 0) {
                    this.cursorSlot = choiceCount - 1;
                }
            }
            else if (this.keyPressed == 2) {
                ++this.cursorSlot;
                if (this.cursorSlot == choiceCount) {
                    this.cursorSlot = 0;
                }
            }
            // bulletCount mirrors cursorSlot so code outside this screen sees the same cursor.
            this.bulletCount = this.cursorSlot;
            if (this.keyPressed == 128) {
                // Key 128 returns to screen 8 during a series and to screen 9 otherwise.
                if ((this.flags2 & 0x1) == 0x0) {
                    this.defaultRowCount = 9;
                }
                else {
                    this.defaultRowCount = 8;
                }
            }
        }
        else if (this.currentScreen == 10) {
            if (this.enterFlag == 1) {
                if (this.menuSelected == 4) {
                    this.setMessages(null, this.getText(3));
                }
                else {
                    this.setMessages(this.getText(2), null);
                }
                this.lastSelection = -1;
                this.bulletCount = 0;
                this.flashTimer = 0;
                this.itemsDrawn = 0;
                this.originX = 0;
                this.gridHeight = 0;
                this.seed = System.currentTimeMillis();
                // The cursor starts at currentSlot; itemsDrawn 0 starts the two-frame rebuild
                // below.
                this.bulletCount = this.currentSlot;
                labels3[0] = new StringBuffer().append(this.getText(327715)).append(" ").append(this.bulletCount / 4 + 1);
                this.buildItemImage(this.bufferGraphics2, 26 + this.itemsDrawn, this.itemsDrawn, H - 15 - 15 - 7 - 4 + this.originX, 1, W - 10, W);
                this.maxItems = 12;
                this.filledSlots = 4 * (this.musicEnabled + 1);
            }
            final int slotInRow = this.bulletCount % 4;
            // A changed cursor is rebuilt over two frames. The first clears frames[0] to
            // frames[14], calls System.gc, and rebuilds the status text and caption; the second
            // builds labels3[1] from the row's three slotTags characters. Only after the second
            // does lastSelection catch up and flashTimer allow input.
            if (this.bulletCount != this.lastSelection) {
                this.flags2 = 0;
                this.flags2 |= this.extraData[this.bulletCount];
                this.cursorIndex = this.bulletCount / 4;
                if (this.itemsDrawn == 0) {
                    for (int fi = 0; fi < 15; ++fi) {
                        this.frames[fi] = null;
                    }
                    System.gc();
                    this.buildStatusText(this.bulletCount);
                    this.headerY = 2;
                }
                else {
                    final int tagBase = this.bulletCount * 1;
                    labels3[this.itemsDrawn] = new StringBuffer().append(this.slotTags[tagBase + this.itemsDrawn - 1][0]).append(this.slotTags[tagBase + this.itemsDrawn - 1][1])
                            .append(this.slotTags[tagBase + this.itemsDrawn - 1][2]);
                }
                this.flags |= 0x1;
                this.buildItemImage(this.bufferGraphics2, 26 + this.itemsDrawn, this.itemsDrawn, H - 15 - 30 - 7 - 4 + 0 + this.originX, 1, W - 10, W);
                ++this.itemsDrawn;
                if (this.itemsDrawn == 2) {
                    this.lastSelection = this.bulletCount;
                    this.flashTimer = 1;
                }
            }
            int listBottom = 0;
            if (this.flashTimer == 1) {
                listBottom = this.headerY + 6;
                final int slot = this.bulletCount * 1;
                final int unusedIndex = 0;
                final int rowBase = slot * 3;
                // Draws the three heights2 values of the current row just below headerY, shifted
                // by the scroll offset.
                this.drawOptionRow(this.heights2[rowBase], this.heights2[rowBase + 1], this.heights2[rowBase + 2], this.headerY + 6 - 1 + this.originX + 1, 0, 1);
                this.drawItemRow(0);
            }
            if (this.direction == 1) {
                // Browsing is possible only when screen 4 opened this one, and only 750 ms after
                // the last change; each move restarts the two-frame rebuild and the timer.
                if (this.menuSelected == 4 && System.currentTimeMillis() - this.seed >= 750L && this.flashTimer == 1) {
                    this.drawSprite(5 + (this.coins >> 2 & 0x1), (H - 15 >> 1) + 1, 458753, this.bufferGraphics2, this.bufferGraphics);
                    this.drawSprite(W - 5 - (this.coins >> 2 & 0x1), (H - 15 >> 1) + 1, 458752, this.bufferGraphics2, this.bufferGraphics);
                }
                final int slotCount = 4 * (this.musicEnabled + 1);
                if (this.menuSelected == 4 && System.currentTimeMillis() - this.seed >= 750L) {
                    if (this.keyPressed == 1) {
                        this.flashTimer = 0;
                        this.itemsDrawn = 0;
                        this.seed = System.currentTimeMillis();
                        --this.bulletCount;
                        if (this.bulletCount < 0) {
                            this.bulletCount = slotCount - 1;
                        }
                    }
                    else if (this.keyPressed == 2) {
                        this.flashTimer = 0;
                        this.itemsDrawn = 0;
                        this.seed = System.currentTimeMillis();
                        this.bulletCount = (this.bulletCount + 1) % slotCount;
                    }
                }
                // listBottom is 0 unless the row was drawn this frame, and scrolling works as on
                // screen 21.
                if (listBottom + this.originX > H - 15) {
                    this.drawSprite(W - 3, H - 15 - 5 - 5, 524296, this.bufferGraphics2, this.bufferGraphics);
                    if (this.currentKeys == 8) {
                        this.originX -= 2;
                    }
                }
                if (this.originX < 0) {
                    this.drawSprite(W - 3, this.itemPositions[1] + this.itemSizes[1] + 6, 524295, this.bufferGraphics2, this.bufferGraphics);
                    if (this.currentKeys == 4) {
                        this.originX += 2;
                    }
                }
            }
            // Opened from screen 4, key 128 returns there; opened from elsewhere, key 16 goes back
            // to screen 9.
            if (this.menuSelected == 4) {
                if (this.keyPressed == 128) {
                    this.defaultRowCount = 4;
                }
            }
            else if (this.keyPressed == 16) {
                this.defaultRowCount = 9;
            }
        }
        else if (this.currentScreen == 11) {
            if (this.enterFlag == 1) {
                this.setMessages(null, this.getText(3));
                labels3[0] = new StringBuffer().append(this.getText(327683));
                this.forcedY = (H - 15 >> 1) - 7;
            }
            this.bestScore = this.runMenu(this.bufferGraphics2, this.getGroup(25), 0, 1, 1);
            this.drawSprite((W >> 1) - 18, ((H - 15 >> 1) - 7 - 7 >> 1) + 0, 458787, this.bufferGraphics2, this.bufferGraphics);
            // Sum of every second stored record, capped for display
            int total = 0;
            // Adds the first value of rows 1, 3, 5, 7, 9 and 11, then caps the shown total at
            // 48600.
            for (int ri = 0; ri < 12; ++ri) {
                if (ri % 2 == 1) {
                    total += this.heights2[ri * 3];
                }
            }
            if (total > 48600) {
                total = 48600;
            }
            this.drawNumber(total, (W >> 1) - 18 + 37 - 3, ((H - 15 >> 1) - 7 - 7 >> 1) + 0 + 1);
            if (this.keyPressed == 128) {
                this.defaultRowCount = 4;
            }
        }
        // Completes the leave phase: the old screen goes into menuSelected and the requested one
        // takes over with its counters cleared; the increment below leaves coins at 1.
        if (this.direction == 2 && this.coins == 1) {
            this.originX = 0;
            this.flashTimer = 0;
            this.menuSelected = this.currentScreen;
            this.currentScreen = this.defaultRowCount;
            this.coins = 0;
            this.direction = 0;
            this.itemsDrawn = 0;
        }
        ++this.coins;
        // Screen 0 draws the sprites. Unless it was reached from screen 18, it also shows the
        // loading text, frees slots 8 to 10, and calls startStage.
        if (this.currentScreen == 0) {
            this.optionFlags = 1024;
            this.bufferGraphics2.setClip(0, 0, W, H);
            this.setClipRect(0, 0, W, H);
            this.sortAndDrawSprites();
            releaseText(5);
            if (this.menuSelected != 18) {
                this.setMessages(null, null);
                acquireTextSlot(4);
                this.messageState = 0;
                this.bufferGraphics2.setColor(2427917);
                this.bufferGraphics2.fillRect(0, 0, W, H);
                labels3[0] = this.dotStrings[this.coins % this.dotStrings.length];
                this.drawWrappedText(this.getText(22), this.bufferGraphics2, W >> 1, H - 15 - 15 - 4 + 0, 65, 0, 0, 0, 15, W - 8, 0, 15656940, 1, 0, 0);
                releaseSlot(8);
                releaseSlot(9);
                releaseSlot(10);
                // A new order is drawn outside a series or on its first round, so it stays the
                // same across rounds. freqs[0] is activeSlot, and each later entry is drawn again
                // from 0 to 7 until it differs from all earlier ones; Math.abs of
                // Integer.MIN_VALUE stays negative, but its remainder by 8 is 0, so the values
                // stay in range.
                if ((this.flags2 & 0x1) == 0x0 || this.attempts == 0) {
                    // Random starting order of the other seven slots
                    this.freqs[0] = this.activeSlot;
                    this.mapData2[0] = 0;
                    for (int slot2 = 1; slot2 < 8; ++slot2) {
                        this.freqs[slot2] = -1;
                        while (this.freqs[slot2] == -1) {
                            this.freqs[slot2] = Math.abs(this.clock.nextInt()) % 8;
                            for (int prev = 0; prev < slot2 && this.freqs[slot2] != -1; ++prev) {
                                if (this.freqs[slot2] == this.freqs[prev]) {
                                    this.freqs[slot2] = -1;
                                }
                            }
                        }
                        // Only the first four mapData2 entries are cleared.
                        if (slot2 < 4) {
                            this.mapData2[slot2] = 0;
                        }
                    }
                }
            }
            if (this.menuSelected != 18) {
                this.startStage(this.currentSlot, this.activeSlot, this.cursorIndex);
            }
        }
        else if (this.defaultRowCount != this.currentScreen) {
            if (this.direction != 2) {
                this.direction = 2;
                this.coins = 0;
            }
        }
        else if (this.nextMusic != this.currentMusic) {
            this.currentMusic = this.nextMusic;
        }
    }
}
