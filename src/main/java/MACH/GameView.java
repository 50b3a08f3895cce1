/*
 * Runs a frame loop on its own thread. Each frame it advances state, requests a repaint and spins
 * until paint sets frameDrawn, then handles input and yields until frameDelay milliseconds have
 * passed since the frame began. It also loads sound clips from one packed resource into memory by
 * per-slot lists and plays them through a single shared Player, whose index is kept in playingSound.
 * Static helpers read little-endian values, save and load RMS records, and draw wrapped or paged
 * text and a progress bar. Key codes are mapped to indices, turned into bit masks by activeTable,
 * and recorded as a held mask and in two 16-entry ring buffers.
 */
package MACH;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameView extends GameCanvas implements Runnable, PlayerListener
{
    /**
     * Target length of one frame in milliseconds; run waits until more than this much time has
     * passed since frameStart.
     */
    public long frameDelay;
    public long frameStart;
    /**
     * While true, run skips updates and only yields, but it still checks midlet.start so the app
     * can exit.
     * While true, paint returns at once, so nothing is drawn, frame does not advance and the 30 ms
     * pause at the end is skipped.
     */
    public boolean paused = false;
    public long elapsed = 0L;
    /**
     * Logical screen size used for all layout; screens keep a 25-pixel strip at the bottom outside
     * their content clip unless their page flags include 0x200 or 0x800.
     * Static defaults shared by all instances; every layout formula below scales from these two
     * values.
     */
    public static int screenWidth = 240;
    /**
     * All layout is computed from screenWidth and screenHeight; with 320 rows, the bottom 25 are
     * the status line and the bottom 11 hold progress bars.
     */
    public static int screenHeight = 320;
    /**
     * Handshake with the paint side: run clears it before repaint and spins until it becomes true
     * again, so updateState and updateMusic never overlap a frame being drawn.
     */
    public static boolean frameDrawn = false;
    public int labelsDirty = 0;
    public StringBuffer rightLabel = null;
    public StringBuffer leftLabel = null;
    /**
     * While this is 0, every updateFrame call sets commandState to 1, reloads the language and
     * resets frameTick, hideState and drawMode, so the current screen's setup block runs.
     */
    public int frame = 0;
    public Graphics bufferGraphics;
    public Graphics screenGraphics;
    /**
     * Any value other than 7 makes paint show only the resource progress bar.
     */
    public int loadProgress = 0;
    public int loadBarValue = 0;
    /**
     * Stored by page 15 as (cursor + 1) % 2, so the page's first entry gives 1 and its second
     * gives 0.
     */
    public int soundOn = 1;
    /**
     * Index of the slot whose sounds are loaded, or -1 when none is; playTrack, stopTrack and
     * loadNextSound all key off it.
     */
    public byte musicSlot;
    public byte slotCount;
    /**
     * Packed slot table: bytes 2*slot and 2*slot+1 hold a little-endian offset, and at that offset
     * sit a count byte followed by that many sound indices.
     */
    public byte[] slotTable;
    public byte reloadNeeded;
    /**
     * Per sound index, selects the entry of mimeTypes used to create its Player.
     */
    public byte[] soundTypes;
    public StringBuffer[] mimeTypes;
    /**
     * Pairs per sound index: element 2*i is the skip offset into resource "S0" and element 2*i+1
     * is the clip length in bytes.
     */
    public short[] soundOffsets;
    /**
     * Number of the current slot's sounds already loaded by loadNextSound; it also serves as the
     * position in the slot's list.
     */
    public int loadedSoundCount = 0;
    public Player player;
    public ByteArrayInputStream[] soundStreams;
    public byte[][] soundData;
    /**
     * Index of the sound the shared player is running, or -1 after any stop, failure or reset;
     * setVolume does nothing while it is -1.
     */
    public int playingSound;
    /**
     * Number of sound slots allocated by allocSounds; playSound compares the index against it.
     */
    public int soundCapacity = 0;
    public static Font font;
    /**
     * Widest line width drawn by the latest drawWrappedText call.
     */
    public static int widestLine;
    /**
     * Texts inserted by drawWrappedText for "&N" markers; N counts from 1, so "&3" uses hints[2].
     */
    public static StringBuffer[] hints;
    /**
     * Character offset where the next page starts when drawWrappedText pages with flag 4; reset to
     * 0 after the last page.
     */
    public static int pageOffset;
    public int cameraX;
    /**
     * Shared write cursor of both 16-entry key ring buffers, kept in 0..15 by masking.
     * Write end of the ring; processKeyQueue stops advancing pendingIndex once it reaches this
     * slot.
     */
    public int keyWriteIndex;
    /**
     * Bit mask of keys currently held: set on press, cleared on release.
     * Held-key mask built by applying the queued release and press bits in order.
     */
    public int inputLatch;
    public int inputFlags;
    /**
     * Ring buffer of press bits per slot; bits are ORed in, so they accumulate until other code
     * clears the slot.
     */
    public int[] keyHeld;
    public int[] keyPressed;
    public int heldKeys;
    public int previousKeys;
    /**
     * Key bits read by every screen: bit 1 steps a cursor back, bit 2 steps it forward, the value
     * 16 confirms and 128 goes back; the leaving phase clears it so one press is not seen twice.
     * Bits that are down this frame but were up last frame; both key handlers react only to these
     * edges, except for held-key scrolling.
     */
    public int keyPressed2;
    /**
     * Compared with the next cheatCode entry on page 3 whenever a key arrives.
     * Compared against 48..57, the character codes of '0' to '9', to drive multi-tap letter entry.
     */
    public int lastKeyCode;
    public int repeatCount;
    /**
     * Maps a key index from mapKeyCode to the bit mask passed to onKeyDown and onKeyUp; it must
     * cover indices 0 to 34.
     * Swapped for defaultRows while a name is being entered and restored from savedRows when entry
     * ends.
     */
    public int[] activeTable;
    public LcgRandom random4;
    public LcgRandom inputSource;
    public int cameraPanX;
    public int current_cameraX;
    public int cameraTargetX;
    public int cameraTargetY;
    public int groundY;
    public int primaryColor;
    public int floorColor;
    public int accentColor;
    public int facing;
    public byte stageIndex;
    public long stageTimer;
    public int[] stageColors = {1966080, -1, 1966081};
    public int[] heightLimits = {2000, 2000, 2000};
    public LcgRandom random;
    /**
     * Page run this frame; it starts at 26, the first resource-loading page.
     * Starts at 0x1a, equal to nextScreen's default of 26; updateState sets both to 18 together.
     * Each frame, paint compares screenId with prevScreen; a difference clears slots and restarts
     * frame at 0. Screen 0 is drawn by paint itself.
     */
    public int screenId = 26;
    public int prevScreen = 0;
    /**
     * Page requested next; when it differs from screenId at the end of a frame, the leaving phase
     * begins.
     */
    public int nextScreen = 26;
    /**
     * Page left at the last swap, used by screens that return to whoever opened them.
     */
    public int returnScreen;
    public int layoutFlags = 0;
    public int textHeight = 0;
    /**
     * Screen phase: 0 while entering, 1 while interactive and 2 while leaving; the page swap only
     * happens in phase 2.
     */
    public byte drawMode = 0;
    /**
     * 1 only on frames where frame is 0; it gates each screen's one-time setup.
     */
    public byte commandState = 0;
    public byte selectionState;
    /**
     * When 1 on an entering page, the page becomes interactive after its second frame or on the
     * first key.
     */
    public byte hideState = 0;
    /**
     * Language index handed to setMode; page 13 writes the chosen entry here before
     * saveSettings.
     */
    public byte languageIndex = 0;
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
    public int rowIndex = -1;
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
    public int entryCursor = 0;
    /**
     * Number of selectable entries; cursors wrap modulo this value, so it has to be at least 1
     * before a cursor moves.
     */
    public int filledSlots = 0;
    public int maxItems = 0;
    /**
     * Vertical scroll in pixels for pages 10 and 21; it starts at 0, only decreases by 2 per frame
     * and only increases while negative, so it never becomes positive.
     * Eases toward scrollTarget by half the remaining distance each frame.
     */
    public int scrollOffset;
    public int scrollTarget;
    public boolean showScrollArrows;
    /**
     * Flags of screenId taken from dataTable each frame: bit 0 draws the header, bit 1 a background
     * sprite, 0x80 and 0x100 shorten the entering and leaving phases, and 0x200 and 0x800 widen
     * the clip.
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
    /**
     * Eight lastKeyCode values that have to arrive in order on page 3; any other key restarts the
     * match at the first entry.
     */
    public int[] cheatCode = {56, 52, 56, 51, 54, 51, 49, 54};
    public int cheatIndex;
    /**
     * Raised by page 23 when selectedLevel equals it and capped back to 2 by page 28; pages 8, 9
     * and 10 offer highestLevel + 1 levels of four stages each.
     */
    public byte highestLevel = 0;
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
    public int seriesRound = 0;
    /**
     * Plane chosen on page 19, and after page 25 the player's row in positionTable.
     */
    public int cursorIndex;
    public int lastCursor;
    public int cursor;
    /**
     * Player's plane id; set to -1 on page 19 setup so that the first frame counts as a change.
     */
    public int playerPlane;
    public int currentGroup;
    /**
     * Stage index; in a series it is selectedLevel * 4 + seriesRound, and it selects rows of
     * scoreData, scoreNames and auxTable.
     */
    public int currentStage;
    public int[] groupTable;
    /**
     * Eight distinct plane ids with the player's plane first, drawn at random when page 0 starts.
     */
    public int[] racePlanes;
    public int gameOver = 0;
    public int colorBase;
    public int pendingEvent;
    public int currentColor;
    public int[] boostCapacity = {3, 4, 5, 5, 6, 6, 8, 8};
    public char[] nameChars;
    public int[] charIndices;
    public char[][] nameTable;
    public char[][] namePrefixes = {{'S', 'P', 'I'}, {'R', 'U', 'N'}, {'C', 'A', 'R'}, {'V', 'I', 'P'}, {'B', 'E', 'A'},
            {'M', 'A', 'Y'}, {'G', 'R', 'E'}, {'P', 'H', 'O'}};
    public int[] auxTable;
    public int[] rowValues;
    public int[] rowLimits;
    public int rowTotal;
    public int[] rowOrder;
    public int activeIndex = -1;
    public byte activeKind;
    public int[] entities;
    public int bonusValue;
    public int bufferLen;
    public int[] lanePositions;
    public int[] laneOffsets;
    public int[] trackParams;
    public int[] trackFlags;
    public int[] patchTable;
    public int roadWidth;
    /**
     * Vertical spread used by projectPoint; restartStage resets it to 128.
     */
    public int cameraHeight = 128;
    public int horizonY;
    public byte[] sineTable;
    public int fogStart;
    public int fogSlope;
    public int fogBase;
    public int clipX;
    public int clipY;
    public int groundScreenY;
    public int viewDepth;
    public int[] columnPhase;
    public Image[] tileImages;
    public int trackLength;
    public int[] segmentLengths;
    public int[] segmentDefs;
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
    public int activeCount;
    public int[] commandOffsets;
    /**
     * Number of entries of commandOffsets that are read.
     */
    public int commandTotal;
    public int hoverIndexA;
    public int hoverIndexB;
    public boolean gateOpen;
    public boolean noSpawn;
    public int[] pickupX;
    public int[] pickupY;
    public int[] pickupType;
    public int bonusTimer = 0;
    public int bonusScore;
    public int actionDone;
    public int holdTimer;
    public int lastHit = -1;
    public int lastTarget = -1;
    public int waitTicks;
    /**
     * Cycled by frameTick modulo 4 on the loading screens to animate trailing dots.
     */
    public StringBuffer[] dotFrames = {new StringBuffer(""), new StringBuffer("."), new StringBuffer(".."),
            new StringBuffer("...")};
    public int dotIndex;
    public int[] altTable;
    public int[] defaultRows;
    public byte[] levelData;
    public short[][] spriteLeft;
    public short[][] spriteTop;
    public short[][] spriteWidths;
    public short[][] spriteHeights;
    public short[][] anchorX;
    public short[][] anchorY;
    public Image[] spriteSheets;
    public int clipLeft;
    public int clipTop;
    public int clipWidth;
    public int clipHeight;
    public int blinkTimer = 0;
    public byte settingIndex;
    /**
     * Maps each of six text indices to the menuTexts slot holding its strings, or -1; it survives
     * releaseTextBanks so reloadTextBanks can rebuild the same mapping.
     */
    public byte[] textSlotMap;
    public StringBuffer[][] menuTexts;
    public int menuPage = 0;
    public int[][] paletteRows;
    /**
     * Its state is set to 0 when back is pressed on exit page 29.
     */
    public MACH_2 midlet;
    /**
     * When true, paint clears the screen and slots, restarts frame, redraws the intro card and
     * sends the race to screen 18.
     */
    public boolean forceRedraw = false;
    /**
     * Incremented by every hideNotify; updateState compares it before and after its post-load
     * work.
     */
    public int stateVersion = 0;

    /**
     * The midlet's state is checked at the top of every pass, including suspended passes, so a
     * state of 0 always ends the thread after destroyApp and notifyDestroyed.
     */
    public final void run() {
        this.setFullScreenMode(true);

        do {
            if (this.midlet.start == 0) {
                this.midlet.destroyApp(false);
                this.midlet.notifyDestroyed();
                return;
            }

            if (!this.paused) {
                this.frameStart = System.currentTimeMillis();
                this.updateState();
                frameDrawn = false;
                this.repaint();

                // wait until paint has rendered the frame
                while(!frameDrawn) {
                    Thread.yield();
                }

                // Input is handled only after the frame is drawn, so changes it makes are first
                // seen by the next updateState.
                this.updateMusic();

                // keep a fixed frame rate
                do {
                    // elapsed is measured from frameStart, so time spent updating and drawing
                    // counts toward the frame, and a frame that already ran past frameDelay leaves
                    // the loop at once.
                    this.elapsed = System.currentTimeMillis() - this.frameStart;
                    if (this.elapsed > this.frameDelay) {
                        this.elapsed = System.currentTimeMillis() - this.frameStart;
                    } else {
                        Thread.yield();
                    }
                } while(this.elapsed <= this.frameDelay);
            } else {
                Thread.yield();
            }
        } while(true);
    }

    private void showMessage(StringBuffer title, StringBuffer text) {
        // labelsDirty is set to 1 along with the title and text; other code reads these fields.
        this.labelsDirty = 1;
        this.leftLabel = title;
        this.rightLabel = text;
    }

    public final synchronized void playerUpdate(Player player, String event, Object eventData) {
        if (event.compareTo("endOfMedia") == 0) {
            // When a clip ends on its own the player is released and playingSound goes back to -1, so
            // setVolume stops touching it.
            this.stopPlayer();
        }

    }

    private int getSlotSoundCount() {
        if (-1 == this.musicSlot) {
            return 0;
        } else {
            // Example: for slot 1 the offset bytes are at 2 and 3; low 10 and high 1 give offset
            // 10 + 256 = 266, and the byte there is the sound count.
            int low = this.slotTable[this.musicSlot << 1] & 255;
            int high = this.slotTable[(this.musicSlot << 1) + 1];
            int offset = low + (high << 8);
            return this.slotTable[offset];
        }
    }

    // Loads one more sound of the current slot; true once all are loaded.
    private boolean loadNextSound() {
        if (-1 == this.musicSlot) {
            return true;
        } else {
            int offset = this.slotTable[this.musicSlot << 1] & 255;
            int high = this.slotTable[(this.musicSlot << 1) + 1];
            offset += high << 8;
            // The list of indices starts one byte after the count, and loadedSoundCount picks the
            // next entry, so repeated calls walk the list in order.
            int soundIndex = this.slotTable[offset + 1 + this.loadedSoundCount];

            try {
                InputStream stream;
                (stream = this.getClass().getResourceAsStream("S0")).skip(this.soundOffsets[soundIndex << 1]);
                int length = this.soundOffsets[1 + (soundIndex << 1)];
                this.loadSound(soundIndex, stream, length);
                closeStream(stream);
                // The counter advances only when loadSound succeeds, so a failed sound is tried
                // again on the next call instead of being skipped.
                ++this.loadedSoundCount;
            } catch (Exception e) {
            }

            // Callers can spread loading across frames by calling this until it returns true; with
            // no slot selected it returns true at once.
            if (this.loadedSoundCount == this.getSlotSoundCount()) {
                return true;
            } else {
                return false;
            }
        }
    }

    private void playTrack(int slot) {
        if (this.musicSlot != slot) {
            // A request for the slot already loaded does nothing, and a slot past slotCount leaves
            // the current slot untouched.
            if (slot >= this.slotCount) {
                return;
            }

            if (-1 != this.musicSlot) {
                // The old slot's clips are freed before the new ones are read.
                this.stopTrack(false);
            }

            int offset = this.slotTable[slot << 1] & 255;
            int high = this.slotTable[(slot << 1) + 1];
            offset += high << 8;

            try {
                int length = 0;

                // Unlike loadNextSound, this loads every sound of the slot in one call; an
                // exception ends the loop early, yet musicSlot is still set to the new slot.
                for(int remaining = this.slotTable[offset++]; remaining > 0; --remaining) {
                    int soundIndex = this.slotTable[offset++];
                    InputStream stream;
                    (stream = this.getClass().getResourceAsStream("S0")).skip(this.soundOffsets[soundIndex << 1]);
                    length = this.soundOffsets[1 + (soundIndex << 1)];
                    this.loadSound(soundIndex, stream, length);
                    closeStream(stream);
                }
            } catch (Exception e) {
            }

            this.musicSlot = (byte)slot;
        }

    }

    private void stopTrack(boolean keepSlot) {
        if (-1 != this.musicSlot) {
            // Muting first and then stopping makes sure nothing from the old slot keeps playing
            // while its data is dropped.
            this.setVolume(0);
            this.stopPlayer();
            int offset = this.slotTable[this.musicSlot << 1] & 255;
            int high = this.slotTable[(this.musicSlot << 1) + 1];
            offset += high << 8;
            int remaining = this.slotTable[offset++];

            while(true) {
                while(0 != remaining) {
                    // Clearing both the stream and the bytes makes loadSound read the clip again
                    // the next time it is requested.
                    this.clearSound(this.slotTable[offset++]);
                    --remaining;
                }

                if (!keepSlot) {
                    this.musicSlot = -1;
                } else {
                    // With keepSlot the slot stays selected but its load counter restarts, so
                    // loadNextSound reloads the whole list from its first entry.
                    this.loadedSoundCount = 0;
                }

                return;
            }
        }
    }

    /**
     * A count of zero or less leaves existing arrays and counts untouched.
     */
    private void allocSounds(int count) {
        if (count > 0) {
            this.soundStreams = new ByteArrayInputStream[count];
            this.soundData = new byte[count][];
            this.soundCapacity = count;
            // No sound is playing right after allocation, so setVolume ignores the player until
            // playSound succeeds.
            this.playingSound = -1;

            for(int index = 0; index < this.soundCapacity; ++index) {
                this.soundStreams[index] = null;
            }

        }
    }

    private void loadSound(int index, InputStream stream, int length) throws Exception {
        // Only an empty slot is read; a sound already in memory is not read again from the stream.
        if (this.soundStreams[index] == null) {
            byte[] data = new byte[length];
            readBytes(stream, data, 0, length);
            this.soundData[index] = data;
            this.soundStreams[index] = new ByteArrayInputStream(this.soundData[index]);
            // Creating a player here replaces the shared player reference, closed first, so it
            // ends up pointing at the last sound loaded.
            if (null != this.player) {
                this.player.close();
            }
            this.player = Manager.createPlayer(this.soundStreams[index], this.mimeTypes[this.soundTypes[index]].toString());
        }

    }

    private void playSound(int index, int volume, int loopCount) {
        // A volume of 0 skips playback entirely rather than starting a muted clip.
        if (0 != volume) {
            if (index < this.soundCapacity) {
                try {
                    if (null != this.player) {
                        this.player.stop();
                        this.player.close();
                    }

                    if (this.soundStreams[index] == null) {
                        // The stream is rebuilt from soundData when it was dropped, as long as the
                        // bytes are still there.
                        this.soundStreams[index] = new ByteArrayInputStream(this.soundData[index]);
                    }

                    // reset rewinds the ByteArrayInputStream to its start, so a clip can be played
                    // again from the beginning.
                    this.soundStreams[index].reset();
                    this.player = Manager.createPlayer(this.soundStreams[index], this.mimeTypes[this.soundTypes[index]].toString());
                    this.player.addPlayerListener(this);
                    this.player.realize();

                    // Both waits spin with yield until the state change is seen, blocking the
                    // calling thread meanwhile.
                    while(Player.REALIZED != this.player.getState()) {
                        Thread.yield();
                    }

                    this.player.setLoopCount(loopCount);
                    this.player.start();

                    while(Player.STARTED != this.player.getState()) {
                        Thread.yield();
                    }

                    this.playingSound = index;
                    VolumeControl control;
                    (control = (VolumeControl)((Controllable)this.player).getControl("VolumeControl")).setMute(false);
                    // The caller's volume is scaled by 99, so volume 1 gives level 99;
                    // VolumeControl levels run from 0 to 100.
                    control.setLevel(volume * 99);
                } catch (Exception e) {
                    // Any failure while creating or starting the player leaves playingSound at -1, as
                    // if nothing were playing.
                    this.playingSound = -1;
                }
            }
        }
    }

    private void setVolume(int level) {
        if (null != this.player) {
            if (-1 != this.playingSound) {
                try {
                    // The level is only changed on a started player; a level of 0 mutes it and any
                    // other level unmutes it before the level is set.
                    if (this.player.getState() == Player.STARTED) {
                        VolumeControl control = (VolumeControl)((Controllable)this.player).getControl("VolumeControl");
                        if (level == 0) {
                            control.setMute(true);
                        } else {
                            control.setMute(false);
                        }

                        control.setLevel(level);
                    }
                } catch (Exception e) {
                }

            }
        }
    }

    private void clearSound(int index) {
        if (this.soundStreams[index] != null) {
            this.soundStreams[index] = null;
        }

        if (this.soundData[index] != null) {
            this.soundData[index] = null;
        }

    }

    /**
     * REALIZED, PREFETCHED and any exception all collapse to 0, so callers mainly see UNREALIZED
     * when there is no player and STARTED while a clip is running.
     */
    private int getPlayerState() {
        if (null == this.player) {
            return Player.UNREALIZED;
        } else {
            try {
                int state = this.player.getState();
                if (state == Player.REALIZED) {
                    return 0;
                } else {
                    return state == Player.PREFETCHED ? 0 : state;
                }
            } catch (Exception e) {
                return 0;
            }
        }
    }

    private void stopPlayer() {
        try {
            if (null != this.player) {
                this.player.stop();
                this.player.deallocate();
                this.player.close();
            }
        } catch (Exception e) {
        }

        // playingSound is cleared even when stopping or closing throws, so later volume calls treat
        // the player as idle.
        this.playingSound = -1;
    }

    // Little-endian 32-bit read
    private static int readIntLE(byte[] data, int offset) {
        // Adding 256 and masking with 255 turns a signed byte into 0..255; the top byte is left
        // signed so the sign carries into the result. Example: bytes 1, 2, 0, 0 read as 1 + 2*256
        // = 513.
        int value = 0 | (data[offset++] + 256 & 255);
        value |= (data[offset++] + 256 & 255) << 8;
        value |= (data[offset++] + 256 & 255) << 16;
        value |= data[offset] << 24;
        return value;
    }

    // Little-endian 32-bit write; returns the offset after the value
    private static int writeIntLE(int value, byte[] data, int offset) {
        // Inverse of readIntLE: 513 is stored as 1, 2, 0, 0 and the returned offset is the start
        // offset plus 4.
        data[offset++] = (byte)(value & 255);
        data[offset++] = (byte)(value >> 8 & 255);
        data[offset++] = (byte)(value >> 16 & 255);
        data[offset++] = (byte)(value >> 24 & 255);
        return offset;
    }

    private InputStream openResource(String name) {
        return this.getClass().getResourceAsStream(name);
    }

    private static int readUnsigned(InputStream stream) {
        try {
            // Returns 0..255, or -1 at the end of the stream or on an error.
            return stream.read();
        } catch (Exception e) {
            return -1;
        }
    }

    private static byte readByte(InputStream stream) {
        try {
            // At end of stream read returns -1, and the cast keeps it as -1, so the end cannot be
            // told apart from a stored 255 byte.
            return (byte)stream.read();
        } catch (Exception e) {
            return -1;
        }
    }

    private static short readShort(InputStream stream) {
        short value = 0;

        try {
            // The low byte comes first and the next byte is shifted into the high half.
            value = (short)stream.read();
            value |= stream.read() << 8;
        } catch (Exception e) {
        }

        return value;
    }

    private static int readInt(InputStream stream) {
        int value = 0;

        try {
            // Bytes are read low byte first and ORed in at shifts of 0, 8, 16 and 24; on an
            // exception, whatever bytes were read so far are returned.
            value = stream.read();
            value |= stream.read() << 8;
            value |= stream.read() << 16;
            value |= stream.read() << 24;
        } catch (Exception e) {
        }

        return value;
    }

    private static void readBytes(InputStream stream, byte[] target, int offset, int count) {
        try {
            for(int n = 0; n < count; ++n) {
                // Values are stored at offset through offset + count - 1 of target, one per read.
                target[offset++] = readByte(stream);
            }
        } catch (Exception e) {
        }

    }

    private static void readShorts(InputStream stream, short[] target, int offset, int count) {
        try {
            for(int n = 0; n < count; ++n) {
                target[offset++] = readShort(stream);
            }
        } catch (Exception e) {
        }

    }

    private static void readInts(InputStream stream, int[] target, int offset, int count) {
        try {
            for(int n = 0; n < count; ++n) {
                target[offset++] = readInt(stream);
            }
        } catch (Exception e) {
        }

    }

    private static int skipBytes(InputStream stream, int count) {
        try {
            // One skip may pass fewer bytes than asked (a buffered stream stops at the end of its
            // buffer), so it repeats until count bytes or the end; returns how many, or -1 on an error.
            long n = 0, k;
            while (n < count && (k = stream.skip(count - n)) > 0) {
                n += k;
            }
            return (int)n;
        } catch (Exception e) {
            return -1;
        }
    }

    private static void closeStream(InputStream stream) {
        try {
            stream.close();
        } catch (Exception e) {
        }

    }

    // Writes data into record (slot + 1), creating empty records as needed; -1 on failure
    private static int saveRecord(String storeName, int slot, int length, byte[] data) {
        // RMS record IDs start at 1, so slot 0 is stored in record 1.
        ++slot;

        int result;
        try {
            RecordStore store;
            int count;
            if ((count = (store = RecordStore.openRecordStore(storeName, true)).getNumRecords()) < slot) {
                do {
                    // Empty records are appended until the store has at least slot records, so the
                    // record for this slot exists before setRecord is called. Example: slot 2 maps
                    // to record 3, and a store with one record gets two empty ones added.
                    store.addRecord((byte[])null, 0, 0);
                    ++count;
                } while(count < slot);
            }

            // Replacing the record frees its current size, so that size is added to the free space
            // before it is compared with length.
            if ((count = store.getSizeAvailable() + store.getRecordSize(slot)) < length) {
                store.closeRecordStore();
                return -1;
            }

            store.setRecord(slot, data, 0, length);
            result = length;
            if (null != store) {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            result = -1;
        }

        return result;
    }

    private static byte[] loadRecord(String storeName, int slot) {
        // Uses the same slot-plus-one numbering as saveRecord.
        ++slot;

        byte[] record;
        try {
            RecordStore store;
            int count;
            // Opening without create throws when the store does not exist, which ends in the catch
            // and returns null, just like a store with too few records.
            if ((count = (store = RecordStore.openRecordStore(storeName, false)).getNumRecords()) < slot) {
                store.closeRecordStore();
                return null;
            }

            record = store.getRecord(slot);
            if (null != store) {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            record = null;
        }

        return record;
    }

    // Word-wrapped text: '@' forces a line break, "&N" inserts hint N.
    // Flag 2 measures first and then draws vertically centred, flag 4 pages through the text.
    private static int drawWrappedText(StringBuffer text, Graphics g, int x, int y, int anchor, int face, int style, int size, int lineHeight, int maxWidth, int maxHeight, int color, int flags, int spare1, int spare2) {
        String str = text.toString();
        // The font is kept in the static field, and with a null Graphics the call only measures
        // and returns the final y.
        font = Font.getFont(face, style, size);
        if (null != g) {
            g.setFont(font);
        }

        String word = "";
        int usedHeight = lineHeight;
        if ((flags & 4) != 0) {
            // Paging resumes from the offset saved in pageOffset by the previous paged call.
            str = str.substring(pageOffset);
        }

        int pos = 0;
        int consumed = 0;
        StringBuffer line = new StringBuffer();
        int total = str.length();
        widestLine = 0;
        int startY = y;
        if ((flags & 2) != 0) {
            // In the measuring pass y starts at 0, so the y left at the end is the total height of
            // the text.
            y = 0;
        }

        while(consumed < total) {
            int width;
            // A word runs up to and including the next space; the last word runs to the end of the
            // text.
            if ((width = str.indexOf(" ", pos)) == -1) {
                width = str.length() - 1;
            }

            word = str.substring(pos, width + 1);
            int breakAt;
            if ((breakAt = word.indexOf("@")) != -1) {
                word = word.substring(0, breakAt);
                ++consumed;
            } else if (word.indexOf("&") != -1) {
                int hintNumber = 0;
                int digits = 1;

                while(true) {
                    if (digits < word.length()) {
                        char ch;
                        if ((ch = word.charAt(digits)) >= '0' && ch <= '9') {
                            hintNumber = 10 * hintNumber + (ch - 48);
                            ++digits;
                            continue;
                        }
                    }

                    String hintText = hints[hintNumber - 1].toString();
                    // The marker, which is '&' followed by its digits, is replaced with the hint
                    // text in place, and pos is not moved, so the inserted text is wrapped word by
                    // word in the next passes. Example: "&12" is three characters, so hints[11]
                    // replaces them and consumed grows by 3.
                    str = new StringBuffer().append(str.substring(0, pos)).append(hintText).append(str.substring(pos + digits)).toString();
                    consumed += digits;
                    total += hintText.length();
                    word = "";
                    break;
                }
            } else {
                pos += word.length();
            }

            width = font.stringWidth((new StringBuffer()).append(word).append(line.toString()).toString());
            // A line is flushed when adding the word would pass maxWidth, when the text is used
            // up, or when an '@' break was seen.
            if (width > maxWidth || consumed + line.length() >= total || breakAt != -1) {
                if (breakAt != -1) {
                    // Text before an '@' joins the current line only if it fits; pos then moves
                    // past the '@'.
                    if (width < maxWidth) {
                        line.append(word);
                        pos += breakAt + 1;
                    }

                    word = "";
                }

                if ((flags & 2) == 0) {
                    String shown = line.toString().replace('\u00a7', ' ');
                    if (null != g) {
                        g.setColor(color);
                        g.drawString(shown, x, y, anchor);
                    }

                    if ((width = font.stringWidth(shown)) > widestLine) {
                        widestLine = width;
                    }
                }

                consumed += line.length();
                line.setLength(0);
                y += lineHeight;
                usedHeight += lineHeight;
                // With flag 4, drawing stops once the used height passes maxHeight, leaving the
                // rest for the next page.
                if ((flags & 4) != 0 && usedHeight > maxHeight) {
                    break;
                }
            }

            line.append(word);
        }

        if ((flags & 2) != 0) {
            // Second pass with flag 2 cleared: starting at startY minus half the measured height
            // centres the block. Example: three lines of height 12 give y = 36, so drawing starts
            // 18 pixels above startY.
            return drawWrappedText(text, g, x, startY - (y >> 1), anchor, face, style, size, lineHeight, maxWidth, maxHeight, color, flags & -3, spare1, spare2);
        } else {
            if ((flags & 4) != 0) {
                if (consumed < total) {
                    // The next page starts at the first word that was not drawn; once all text has
                    // been shown the offset returns to 0.
                    pageOffset += pos - word.length();
                } else {
                    pageOffset = 0;
                }
            }

            // Returns the y just below the last line drawn.
            return y;
        }
    }

    private static Image loadImage(String name) {
        // Names are looked up under the package's /MACH/ resource folder.
        String path = (new StringBuffer("/MACH/")).append(name).toString();

        Image image;
        try {
            (image = Image.createImage(path)).getWidth();
            image.getHeight();
            return image;
        } catch (Exception e) {
            // A missing or unreadable image gives null instead of an exception.
            return null;
        }
    }

    private static void drawProgressBar(int x, int y, int width, int height, int value, int maxValue, int borderColor, int barColor, Graphics g) {
        int innerWidth = width - 4;
        g.setColor(16777215);
        g.fillRect(x, y, width, height);
        g.setColor(borderColor);
        g.drawRect(x, y, width - 1, height - 1);
        // The bar fills value/maxValue of the width inside a 2-pixel inset. Example: width 104,
        // value 25 and maxValue 100 give 25 * 100 / 100 = 25 pixels; maxValue must not be 0.
        int filled = value * innerWidth / maxValue;
        g.setColor(barColor);
        g.fillRect(x + 2, y + 2, filled, height - 4);
    }

    // Maps a device key code to the game's key index
    private int mapKeyCode(int keyCode) {
        // Characters '0' to '9' map to 0 to 9, '*' to 10 and '#' to 11; the codes after them are
        // matched as raw values.
        if (48 == keyCode) {
            return 0;
        } else if (49 == keyCode) {
            return 1;
        } else if (50 == keyCode) {
            return 2;
        } else if (51 == keyCode) {
            return 3;
        } else if (52 == keyCode) {
            return 4;
        } else if (53 == keyCode) {
            return 5;
        } else if (54 == keyCode) {
            return 6;
        } else if (55 == keyCode) {
            return 7;
        } else if (56 == keyCode) {
            return 8;
        } else if (57 == keyCode) {
            return 9;
        } else if (42 == keyCode) {
            return 10;
        } else if (35 == keyCode) {
            return 11;
        } else if (32768 == keyCode) {
            return 32;
        } else if (32769 == keyCode) {
            return 33;
        } else if (-60 == keyCode) {
            return 19;
        } else if (-61 == keyCode) {
            return 20;
        } else if (-59 == keyCode) {
            return 18;
        } else if (-62 == keyCode) {
            return 21;
        } else if (-1 == keyCode) {
            return 15;
        } else if (-4 == keyCode) {
            return 16;
        } else if (-11 == keyCode) {
            return 12;
        } else if (-12 == keyCode) {
            return 14;
        } else {
            // Codes with no direct match fall back to MIDP game actions: UP, DOWN, LEFT, RIGHT and
            // FIRE map to 23 to 27, GAME_A to GAME_D map to 28 to 31, and anything else maps to
            // 34.
            int gameAction = this.getGameAction(keyCode);
            if (1 == gameAction) {
                return 23;
            } else if (6 == gameAction) {
                return 24;
            } else if (2 == gameAction) {
                return 25;
            } else if (5 == gameAction) {
                return 26;
            } else if (8 == gameAction) {
                return 27;
            } else if (9 == gameAction) {
                return 28;
            } else if (10 == gameAction) {
                return 29;
            } else if (11 == gameAction) {
                return 30;
            } else {
                return 12 == gameAction ? 31 : 34;
            }
        }
    }

    public final void keyReleased(int keyCode) {
        int key = this.mapKeyCode(keyCode);
        // The key index is turned into a bit mask by activeTable, so changing that table remaps
        // every key at once.
        this.onKeyUp(this.activeTable[key]);
    }

    public final void keyPressed(int keyCode) {
        // repeatCount counts back-to-back presses of the same raw key code and starts again at 1
        // when a different key is pressed.
        if (this.lastKeyCode == keyCode) {
            ++this.repeatCount;
        } else {
            this.repeatCount = 1;
        }

        this.lastKeyCode = keyCode;
        int key = this.mapKeyCode(keyCode);
        this.onKeyDown(this.activeTable[key]);
    }

    // Key bits are also queued in 16-entry ring buffers
    private void onKeyDown(int bits) {
        this.inputLatch |= bits;
        int[] queue = this.keyHeld;
        // The slot is taken at the current cursor before the cursor advances, and the mask keeps
        // the cursor within the 16 entries.
        int index = this.keyWriteIndex++;
        queue[index] |= bits;
        this.keyWriteIndex &= 15;
    }

    private void onKeyUp(int bits) {
        // -bits - 1 equals ~bits, so only the released bits are cleared. Example: bits 4 give a
        // mask of -5, which clears bit 2 alone.
        this.inputLatch &= -bits - 1;
        int[] queue = this.keyPressed;
        int index = this.keyWriteIndex++;
        // Releases go to their own buffer but use the same cursor as presses, so each press or
        // release takes the next shared slot.
        queue[index] |= bits;
        this.keyWriteIndex &= 15;
    }

    /*
     * Runs the menus, name entry, score table and saved settings of a game canvas. Each frame the key
     * state is latched into current and newly pressed bit masks, which handleMenu and handleNameInput
     * read. handleMenu builds one entry image per call while hideState is 0, then draws the entries
     * every frame and returns either a choice or 128 while nothing has been decided. Settings and
     * twelve score rows persist in a fixed 190-byte record that storeScore rewrites after each new
     * score. initialize must run first, because it allocates the arrays every other method indexes,
     * loads the settings and reads two tables from a resource.
     */

    public long frameTime;
    public long elapsedTime = 0L;
    /**
     * Both fields hold the paint Graphics only while paint runs and are set to null at its end, so
     * they are not usable outside paint.
     */
    public Graphics graphics;
    public int pageNumber = 0;
    public ByteArrayInputStream[] labelStreams;
    public int keyCode;
    /**
     * Read position in the 16-slot ring of queued presses and releases; it is advanced with & 0xf,
     * so it wraps from 15 to 0.
     */
    public int pendingIndex;
    public byte mirrorState;
    public int selectedIndex = 1;
    public int savedPosition = -1;
    public int entryCount = 0;
    /**
     * Holds an x,y pair per menu entry at index*2, sized for 15 entries.
     */
    /**
     * Holds a width,height pair per entry, in the same slots as entryX.
     */
    /**
     * Remembered highlighted index for each screenId, so a screen reopens on the entry last
     * chosen.
     */
    /**
     * Bit i is set when entry i may be highlighted; navigation skips entries whose bit is clear.
     */
    public int enabledMask = 0;
    public int[] loadedPlanes;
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
    /**
     * Set to 1 by the first loadSettings so that later calls do nothing.
     */
    public int loadedState = -1;
    public byte defaultsFlag;

    /**
     * Turns inputLatch into edge bits; for example, previous 0b0100 and current 0b0110 give
     * keyPressed2 0b0010.
     */
    private void latchKeys() {
        heldKeys = inputLatch;
        keyPressed2 = (heldKeys ^ previousKeys) & heldKeys;
        previousKeys = heldKeys;
    }

    // Applies the next queued press/release pair to the latched key state.
    private void processKeyQueue() {
        // -1 - x equals ~x, so this clears every bit released in this slot before the slot's
        // presses are ORed in; a press and release of the same key in one slot leaves it held.
        inputLatch &= -1 - keyPressed[pendingIndex];
        inputLatch |= keyHeld[pendingIndex];

        // Emptying the slot keeps it from being replayed when the ring wraps back to it.
        keyPressed[pendingIndex] = keyHeld[pendingIndex] = 0;
        // Once the reader has caught up with keyWriteIndex it stays there, so later calls reapply that
        // now empty slot and change nothing.
        if (pendingIndex != keyWriteIndex) {
            pendingIndex = pendingIndex + 1 & 0xf;
        }
        heldKeys = inputLatch;
        keyPressed2 = (heldKeys ^ previousKeys) & heldKeys;
        previousKeys = heldKeys;
    }

    /**
     * Clears the ring and every key mask, so a key held when a screen changes does not count as a
     * fresh press.
     */
    private void resetKeys() {
        for (pendingIndex = 0; pendingIndex < 16; pendingIndex++) {
            keyPressed[pendingIndex] = keyHeld[pendingIndex] = 0;
        }
        repeatCount = lastKeyCode = keyPressed2 = previousKeys = heldKeys = inputLatch = keyWriteIndex = 0;
        // With keyWriteIndex at 0, starting the reader at 15 makes the first processKeyQueue read the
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
        rms[5] = (byte) soundOn;
        rms[6] = languageIndex;
        rms[7] = mirrorState;
        rms[8] = highestLevel;
        rms[9] = maxUnlocked;
        for (int i = 0; i < 12; i++) {
            int base = i * 3;
            // For row 2, for example, the ints go to offsets 34, 38 and 42 and the name to
            // 160-162.
            writeIntLE(scoreData[base], rms, 10 + i * 12);
            writeIntLE(scoreData[base + 1], rms, 10 + i * 12 + 4);
            writeIntLE(scoreData[base + 2], rms, 10 + i * 12 + 4 + 4);
            for (int j = 0; j < 3; j++) {
                // The cast keeps only the low 8 bits of each char, and loadSettings reads it back
                // as a signed byte.
                rms[154 + i * 3 + j] = (byte) scoreNames[i][j];
            }
        }
        writeIntLE(190, rms, 0);
        int n;
        // If fewer than 190 bytes were written, the record is rewritten as a 4-byte zero tag,
        // which loadSettings rejects because it accepts only the tag 190.
        if ((n = saveRecord("S0", 0, 190, rms)) != 190) {
            writeIntLE(0, rms, 0);
            saveRecord("S0", 0, 4, rms);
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
        if ((rms = loadRecord("S0", 0)) != null && readIntLE(rms, 0) == 190) {
            soundOn = rms[5];
            languageIndex = rms[6];
            mirrorState = rms[7];
            highestLevel = rms[8];
            maxUnlocked = rms[9];
            for (int i = 0; i < 12; i++) {
                int base = i * 3;
                scoreData[base] = readIntLE(rms, 10 + i * 12);
                scoreData[base + 1] = readIntLE(rms, 10 + i * 12 + 4);
                scoreData[base + 2] = readIntLE(rms, 10 + i * 12 + 4 + 4);
                for (int j = 0; j < 3; j++) {
                    scoreNames[i][j] = (char) rms[154 + i * 3 + j];
                }
            }

            defaultsFlag = 0;
        } else {
            soundOn = 1;
            mirrorState = 1;
            highestLevel = 0;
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
     * Writes the entered name, playerPlane and currentColor into row currentStage, then persists the
     * whole record, so any other pending settings change is saved too.
     */
    private void storeScore(int value) {
        int row = currentStage;
        for (int col = 0; col < 3; col++) {
            scoreNames[row][col] = nameBuffer[col];
        }

        int base = row * 3;
        // For currentStage 4, for example, the three ints land at scoreData[12..14].
        scoreData[base] = value;
        scoreData[base + 1] = playerPlane;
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
        // Adds a 6-pixel margin and rounds up to a multiple of 8; for example, widestLine 50 gives
        // (50 + 13) >> 3 << 3 = 56.
        int width = widestLine + 6 + 7 >> 3 << 3;
        // Unless layout bit 0x01 is set, an entry is at least half the screen wide (120 on a
        // 240-pixel screen).
        if ((layoutFlags & 0x01) == 0) {
            if (width < screenWidth / 2) {
                width = screenWidth / 2;
            }
        }
        int pos = slot << 1;
        // Centres the image horizontally; a width of 120 on a 240 screen gives x = 60.
        entryX[pos] = screenWidth - width >> 1;
        entryX[pos + 1] = y;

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
        drawLabel(textId, g, index, offset, x, 15656940);

        // Sizes use the same pair slot as the positions, which drawEntry and handleMenu both rely
        // on.
        int dim = index << 1;
        entryHeights[dim] = width;
        entryHeights[dim + 1] = height;

        // layoutFlags applies to one entry only and is cleared after each build.
        layoutFlags = 0;
        return height;
    }

    private void drawEntry(int index) {
        // When nextScreen is 0, entries are drawn only while frameTick is negative.
        if (nextScreen == 0) {
            if (frameTick >= 0) {
                return;
            }
        }

        int x = entryX[index << 1];
        int y = entryX[(index << 1) + 1];
        int h = entryHeights[(index << 1) + 1];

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
            y = bandY + (h - entryHeights[(index << 1) + 1] >> 1) - scrollOffset;
        }

        int k;
        // Only drawMode 1 paints anything; the position bookkeeping below runs in every mode.
        if (drawMode == 1) {
            if (screenId != 22) {
                graphics.setColor(15656940);
                graphics.drawLine(0, y - 1 - 2 + scrollOffset, screenWidth, y - 1 - 2 + scrollOffset);

                graphics.setColor(8021367);
                graphics.fillRect(0, y - 2 + scrollOffset, screenWidth, entryHeights[(index << 1) + 1] + 2);

                graphics.setColor(11908815);
                graphics.drawLine(0, y + entryHeights[(index << 1) + 1] + scrollOffset, screenWidth, y + entryHeights[(index << 1) + 1] + scrollOffset);

                for (k = 0; k < 4; k++) {
                    // Places four sprites at x = 0, 16, screenWidth - 32 and screenWidth - 16 (208
                    // and 224 on a 240 screen) along the entry's bottom edge.
                    drawSprite((k >> 1) * (screenWidth - 32) + k % 2 * 16, y + entryHeights[(index << 1) + 1] + scrollOffset + 0, 1572872, graphics);
                }
            }

            graphics.drawImage(entryImages[index], x, y + scrollOffset, 0);

            // The slider is drawn unless this is the header entry, and on screen 10 only when returnScreen
            // is 4.
            if ((currentFlags & 4) != 0
                    && ((currentFlags & 0x10) == 0 || index != 0 || (currentFlags & 4) == 0)
                    && (screenId != 10 || returnScreen == 4)) {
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
            if (y + scrollOffset + entryHeights[(index << 1) + 1] > screenHeight - 25) {
                showScrollArrows = true;
            }
        }

        // Records the position after band centring, with scrollOffset excluded.
        hitX[index << 1] = x;
        hitX[(index << 1) + 1] = y;

        if ((currentFlags & 0x1000) == 0) {
            return;
        }

        int iconY = y - 2 + scrollOffset + ((h - 24 >> 1) - 0);

        if ((currentFlags & 0x10) == 0 || index != 0) {
            // Chooses the icon from colorBase plus the row's rank, rotated by playerPlane modulo
            // 8; rank 3 with playerPlane 6 gives colorBase + 1.
            int tile = colorBase + (rankOrder[index - 1] + playerPlane) % 8;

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
        if (hideState == 0) {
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
                    rowHeight = 65;
                } else {
                    rowHeight = 4;
                }
            }

            y = rowHeight + 6;
            if (entryCount != 0) {
                // Each entry sits 10 pixels below the previous entry's bottom; a previous entry at
                // y 10 with height 30 puts the next one at 50.
                y = entryX[1 + (entryCount - 1 << 1)] + entryHeights[1 + (entryCount - 1 << 1)] + 10;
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

            hideState = 1;

            // A header entry can never be highlighted, so a remembered selection of 0 is bumped to
            // 1.
            if ((currentFlags & 0x10) != 0) {
                enabledMask &= ~1;

                if (entryStates[screenId] == 0) {
                    entryStates[screenId] = 1;
                }
            }

            if ((currentFlags & 0x20) != 0) {
                int limit = screenHeight - 25 - 5;
                int last = 1 + (entryCount - 1 << 1);

                if (entryX[last] + entryHeights[last] < limit) {
                    int first = 0;
                    if ((currentFlags & 0x10) != 0) {
                        first++;
                    }
                    int num = first;

                    // Shifts every non-header entry down by half the free space above the limit; a
                    // last bottom at 250 with limit 290 moves the entries by 20.
                    int shift = limit - (entryX[last] + entryHeights[last]);
                    for (; num < entryCount; num++) {
                        entryX[1 + (num << 1)] += shift >> 1;
                    }
                }
            }

            selectedIndex = entryStates[screenId];
            scrollOffset = 0;
            scrollTarget = 0;
        }

        if (drawMode == 1) {
            // Without free scrolling, the view follows the selection so that its bottom stays
            // within screenHeight - 30; a bottom at 330 on a 320 screen gives a target of -40.
            if ((currentFlags & 0x40) == 0) {
                scrollTarget = 0;

                int last = (selectedIndex << 1) + 1;

                if (entryX[last] + entryHeights[last] > screenHeight - 25 - 5) {
                    scrollTarget = screenHeight - 25 - 5 - (entryX[last] + entryHeights[last]);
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

                drawSprite(arrowX, rowHeight + 5 + 10, icon, graphics);
                drawSprite(arrowX, screenHeight - 25 - 5 - 10, icon + 1, graphics);
            }
        }

        // Key bits used here: 0x80 goes back, 0x10 selects, 8 moves down and 4 moves up.
        if ((currentFlags & 0x40) == 0) {
            int step = 0;

            if ((keyPressed2 & 0x80) != 0) {
                return -1;
            }
            if ((keyPressed2 & 8) != 0) {
                step++;
            } else if ((keyPressed2 & 4) != 0) {
                step--;
            } else if ((keyPressed2 & 0x10) != 0) {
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
            if ((keyPressed2 & 4) != 0) {
                scrollTarget += 8;
            } else if ((keyPressed2 & 8) != 0) {
                scrollTarget -= 8;
            } else if ((heldKeys & 4) != 0) {
                scrollTarget += 2;
            } else if ((heldKeys & 8) != 0) {
                scrollTarget -= 2;
            }
        }

        if ((keyPressed2 & 0x80) != 0) {
            return -1;
        }
        if ((keyPressed2 & 0x10) != 0) {
            return 1;
        }

        int last = (entryCount - 1 << 1) + 1;

        if (scrollTarget + entryX[last] + entryHeights[last] + 10 + 5 < screenHeight - 25) {
            scrollTarget = screenHeight - 25 - 5 - entryX[last] - entryHeights[last] - 10;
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

        if (keyPressed2 != 0) {
            lastTick = frameTick;

            // Digit keys cycle through the letters assigned to them
            if (lastKeyCode >= 48 && lastKeyCode <= 57) {
                buffer = getText(lastKeyCode - 48 + 327688);

                if (lastDigit != lastKeyCode) {
                    if (lastDigit != 0) {
                        if (cursorCol < maxLen - 1) {
                            cursorCol++;
                        }
                    }

                    repeatCount = 0;
                    lastDigit = lastKeyCode;
                }

                // repeatCount picks the letter modulo the text length; with a three-letter text,
                // repeatCount 4 picks the letter at index 1.
                inputText.setCharAt(cursorCol, buffer.charAt(repeatCount % buffer.length()));

                return 0;
            }

            lastDigit = 0;

            if ((keyPressed2 & 0x80) != 0) {
                resetKeys();

                activeTable = savedRows;
                return -1;
            }

            if ((keyPressed2 & 0x10) != 0) {
                resetKeys();

                activeTable = savedRows;
                return 1;
            }

            // Bit 1 moves the cursor left and bit 2 right, kept within 0..maxLen - 1.
            if (cursorCol > 0) {
                if ((keyPressed2 & 1) != 0) {
                    cursorCol--;
                }
            }
            if (cursorCol < maxLen - 1) {
                if ((keyPressed2 & 2) != 0) {
                    cursorCol++;
                }
            }
            // Up and down cycle the character under the cursor through the alphabet text, wrapping
            // at both ends.
            if ((keyPressed2 & 0xc) != 0) {
                String chars2 = getText(327687).toString();

                int indexOf = chars2.indexOf(inputText.charAt(cursorCol));

                // The +1 followed by -2 gives a net -1 only when keyPressed2 is exactly 4; a
                // character not in the alphabet (index -1) steps to the first character or wraps
                // to the last.
                indexOf++;

                if (keyPressed2 == 4) {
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
            graphics.drawImage(entryImages[iconIndex], 26, top + (rowH - entryHeights[(iconIndex << 1) + 1] >> 1), 0);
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
            if (returnScreen != 19) {
                x = 0 + (26 + entryHeights[iconIndex << 1] + labelX - 8 >> 1) - 10;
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
        entryStates = new int[32];
        entryX = new int[30];
        hitX = new int[30];
        entryHeights = new int[30];

        entryImages = new Image[15];

        scoreData = new int[36];
        scoreNames = new char[12][3];
        nameBuffer = new char[3];

        positionTable = new int[24];

        loadedPlanes = new int[4];
        racePlanes = new int[8];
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

    /*
     * Runs the front-end screens of a canvas game as a per-frame state machine in updateFrame. screenId
     * selects the screen being run and nextScreen the screen requested next; once they differ,
     * drawMode becomes 2, and a frame or two later the page is swapped, returnScreen keeps the page just left
     * and the per-screen counters are cleared. Each screen reads keyPressed2, draws through
     * drawSprite, buildEntryImage, drawEntry and handleMenu, and passes values to later screens
     * through shared fields such as pendingScreen, pendingAction, pendingEvent, achievementFlags and
     * the score tables. Page 0 is reached through a loading page and ends in a call to restartStage.
     */

    /**
     * Set back to 40 at the start of every updateFrame call.
     */

    public long lastTickTime;




    public int mode = 0;

    public int phase = 0;

    public byte settingByte;

    public byte stateByte;

    public byte modeByte;

    public StringBuffer[] lines;

    public int position = 0;

    public ByteArrayInputStream[] streams;

    public byte[][] tables;

    public int index;

    public int step = 0;


    /**
     * Shared text slots filled before buildEntryImage is called; index 0 usually holds a title and
     * higher indexes hold list rows or values.
     */

    public int amount;


    public int result;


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
























    /**
     * First four entries of racePlanes: the planes whose banks stay loaded when page 0 starts.
     */





    /**
     * Number of marker sprites drawn beside each plane on page 19, indexed by cursorIndex, so
     * cursorIndex has to stay below 8.
     */
    public int[] slotCounts = {3, 4, 5, 5, 6, 6, 8, 8};


    /**
     * Three ints per stage record; pages 10, 11 and 25 read them at index stage * 3.
     */





    public int animFrame2 = 0;


    public int musicIndex = -1;



    /**
     * Order inside one call: reset per-frame state, run the drawMode phase rules, set the clip,
     * run the body of screenId, draw the header, swap pages if the leaving phase is over, count the
     * frame, then either start page 0 or open the leaving phase when nextScreen differs.
     */
    private void updateFrame() {
        commandState = 0;
        activeTable = altTable;
        frameDelay = 40L;
        if (frame == 0) {
            setMode(languageIndex);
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
                currentFlags = dataTable[screenId];
                // Entering ends once the page has been up for two frames, a key arrives or flag
                // 0x80 is set; pages that never set hideState stay in drawMode 0 and skip the
                // arrow and navigation code gated on drawMode 1.
                if (hideState == 1 && (frameTick > 1 || keyPressed2 != 0 ||
                        (currentFlags & 0x80) != 0)) {
                    resetKeys();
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
        setClipRect(0, 0, screenWidth, clipHeight);
        graphics.setClip(0, 0, screenWidth, clipHeight);
        // These five pages paint their own full backgrounds, so only the other pages get the plain
        // fill.
        if (screenId != 1 && screenId != 29 && screenId != 27 && screenId != 26 && screenId != 17) {
            setClipRect(0, 0, screenWidth, screenHeight - 25);
            graphics.setClip(0, 0, screenWidth, screenHeight - 25);
            graphics.setColor(0x250C0D);
            graphics.fillRect(0, 0, screenWidth, clipHeight);
        }
        if ((currentFlags & 2) != 0) {
            // With the default size, y is (320 - 25) >> 1 = 147, because >> binds more loosely
            // than subtraction.
            drawSprite(screenWidth >> 1, screenHeight - 25 >> 1, 0x1A0000, graphics);
        }
        setClipRect(0, 0, screenWidth, clipHeight);
        graphics.setClip(0, 0, screenWidth, clipHeight);
        // With 0x800 the content clip starts at the top; otherwise it starts at rowHeight - 4, for
        // example at y 61 when rowHeight is 65.
        if ((currentFlags & 0x800) != 0) {
            int bottom = screenHeight;
            if ((currentFlags & 0x200) == 0) {
                bottom -= 25;
            }
            graphics.setClip(0, 0, screenWidth, bottom);
            setClipRect(0, 0, screenWidth, bottom);
        } else {
            int height = screenHeight - (rowHeight - 4);
            if ((currentFlags & 0x200) == 0) {
                height -= 25;
            }
            graphics.setClip(0, rowHeight - 4, screenWidth, height);
            setClipRect(0, rowHeight - 4, screenWidth, height);
        }

        // Start-up page: banks 30 and 28 are loaded on frames 0 and 2, and page 1 is requested on
        // frame 4.
        if (screenId == 26) {
            if (frameTick == 0) {
                acquireBank(30);
            } else if (frameTick == 2) {
                acquireBank(28);
            } else if (frameTick == 4) {
                nextScreen = 1;
            }
        } else if (screenId == 1) {
            // All three logo steps are done: page 13 is requested, or page 15 after the saved
            // language is reloaded when defaultsFlag is 0; this runs on every frame until the swap
            // completes.
            if (dropCount == 3) {
                if (dropCount != 3) {
                    dropCount = 0;
                }
                nextScreen = 13;
                acquireBank(29);
                if (defaultsFlag == 0) {
                    releaseTextBank(1);
                    setMode(languageIndex);
                    nextScreen = 15;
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
                showMessage(null, null);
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
        } else if (screenId == 2) {
            // Title screen: background, header and text 7 are redrawn every frame.
            if (commandState == 1) {
                showMessage(null, null);
            }
            musicIndex = 0;
            drawSprite(screenWidth >> 1, screenHeight - 25 >> 1, 0x1D0000, graphics);
            drawSprite(screenWidth >> 1, 4, 0x1C0000, graphics);
            drawWrappedText(getText(7), graphics, screenWidth >> 1, screenHeight - 25 - 28 - 4 - 0,
                    Graphics.HCENTER | Graphics.BASELINE, 0, 0, 0, 28, screenWidth - 8, 0, 0xEEE7EC, 1, 0, 0);
            // Any key loads resources through page 27, which then jumps to page 3 because
            // pendingAction is 3.
            if (keyPressed2 != 0) {
                pendingAction = 3;
                nextScreen = 27;
            }
        } else if (screenId == 13) {
            if (commandState == 1) {
                // hints[2] to hints[6] take the five language names from menuTexts[0], and
                // hints[1] shares the buffer of the highlighted one, so row 1 always shows the
                // current choice.
                cursor = languageIndex;
                loadTextIndex();
                for (int n = 2; n < 7; n++) {
                    hints[n] = new StringBuffer().append(menuTexts[0][n - 2]);
                }
                hints[1] = hints[cursor + 2];
                if (returnScreen == 5) {
                    showMessage(getText(2), getText(3));
                } else {
                    showMessage(getText(2), null);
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
            if (menuResult == -1 && returnScreen == 5) {
                releaseTextBank(1);
                nextScreen = 5;
            } else if ((menuResult & 0x80) == 0) {
                releaseTextBank(1);
                languageIndex = (byte) cursor;
                setMode(languageIndex);
                if (returnScreen == 5) {
                    nextScreen = 5;
                } else {
                    nextScreen = 15;
                }
                saveSettings();
            }
        } else if (screenId == 14) {
            // Option list from palette row 6, starting on the saved mirrorState.
            if (commandState == 1) {
                showMessage(getText(2), getText(3));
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
                nextScreen = returnScreen;
            } else if (keyPressed2 == 128) {
                nextScreen = returnScreen;
            }
        } else if (screenId == 15) {
            if (commandState == 1) {
                // Hint 5 or 18 means a menu opened this page and back is offered; any other caller
                // is the first-run path.
                if (returnScreen != 5 && returnScreen != 18) {
                    showMessage(getText(2), null);
                } else {
                    showMessage(getText(2), getText(3));
                }
                // Inverse of the mapping used on confirm: soundOn 1 shows entry 0, soundOn 0
                // shows entry 1.
                cursor = (soundOn + 1) % 2;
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
                if (returnScreen == 5 || returnScreen == 18) {
                    nextScreen = returnScreen;
                }
            } else if ((menuResult & 0x80) == 0) {
                soundOn = (cursor + 1) % 2;
                // On the first-run path music restarts with track 0 and play continues to title
                // page 2; from a menu the caller is reopened.
                if (returnScreen != 5 && returnScreen != 18) {
                    stopTrack(false);
                    playTrack(0);
                    nextScreen = 2;
                } else {
                    nextScreen = returnScreen;
                }
                saveSettings();
            }
        } else if (screenId == 27) {
            // resources are loaded one step per frame
            if (frameTick == 0) {
                // Text bank 5 taken here is freed when page 0 starts; banks 30 and 29, loaded by
                // pages 26 and 1, are released.
                acquireTextBank(5);
                musicIndex = -1;
                unloadBank(30);
                unloadBank(29);
            } else if (frameTick == 1) {
                stopTrack(false);
            } else if (frameTick == 2) {
                playTrack(-1);
            } else if (frameTick == 3) {
                acquireBank(0);
            } else if (frameTick == 4) {
                acquireBank(16);
            } else if (frameTick == 5) {
                acquireBank(27);
            } else if (frameTick == 6) {
                acquireBank(24);
            } else if (frameTick == 7) {
                acquireBank(26);
            } else if (frameTick == 9) {
                acquireBank(2);
            } else if (frameTick == 10) {
                acquireBank(4);
            } else if (frameTick == 11) {
                acquireBank(6);
            } else if (frameTick == 12) {
                acquireBank(8);
            } else if (frameTick == 13) {
                acquireBank(10);
            } else if (frameTick == 14) {
                acquireBank(12);
            } else if (frameTick == 15) {
                acquireBank(14);
            } else if (frameTick == 16) {
                acquireBank(25);
            } else if (frameTick == 17) {
                acquireBank(21);
            } else if (frameTick == 18) {
                musicIndex = -1;
            } else if (frameTick == 19) {
                // Setting both fields at once starts the next page without a leaving phase; with
                // pendingAction 3 this opens page 3.
                screenId = nextScreen = pendingAction;
            }
            actionDone = 1;
        } else if (screenId == 3) {
            // Main menu built from palette row 0.
            if (commandState == 1) {
                showMessage(getText(2), null);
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
                // row set highestLevel to 2 and maxUnlocked to 3, which opens three levels on page 8
                // and eight planes on page 19, then save.
                if (lastKeyCode == cheatCode[cheatIndex]) {
                    cheatIndex++;
                    if (cheatIndex == 8) {
                        highestLevel = 2;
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
                nextScreen = 4 + choice;
                if (choice == 3) {
                    pendingScreen = 12;
                } else if (choice == 0 && defaultsFlag != 0) {
                    acquireTextBank(1);
                    pendingScreen = 8;
                    nextScreen = 12;
                } else if (choice == 4) {
                    hints[0] = getText(25);
                    nextScreen = 16;
                    pendingAction = -1;
                }
            }
        } else if (screenId == 4) {
            if (commandState == 1) {
                showMessage(getText(2), getText(3));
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
                nextScreen = 8 + cursor;
            } else if (keyPressed2 == 128) {
                nextScreen = 3;
            }
        } else if (screenId == 16) {
            // Yes/no confirmation; hints[0] holds the question set by the caller.
            if (commandState == 1) {
                showMessage(getText(4), getText(5));
                entryStates[screenId] = 0;
                savedPosition = (screenHeight - 25 >> 1) - 29 + 59 + 14;
            }
            menuResult = handleMenu(graphics, getPaletteRow(26), 0, 1, 1);
            if (menuResult == -1) {
                nextScreen = returnScreen;
            } else if (menuResult == 0) {
                if (returnScreen == 18) {
                    achievementFlags &= ~1;
                    freeAllResources();
                    showMessage(null, null);
                }
                if (pendingAction == -1) {
                    nextScreen = 29;
                    screenId = 29;
                } else {
                    // pendingAction 3 also clears pendingEvent before loading back into the main
                    // menu.
                    if (pendingAction == 3) {
                        pendingEvent = 0;
                    }
                    resetKeys();
                    nextScreen = 27;
                    screenId = 27;
                }
            }
        } else if (screenId == 20) {
            // Setup here keys on frameTick 0, not on commandState.
            if (frameTick == 0) {
                if (returnScreen == 19) {
                    showMessage(getText(2), getText(3));
                } else {
                    showMessage(getText(2), null);
                }
            }
            // Three-character name entry into nameBuffer; results with bit 0x80 clear rebuild the
            // title and the name row, and 1 means finished.
            menuResult = handleNameInput(nameBuffer, 3);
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
                // seriesRound is -1, which then becomes 0, and page 24 sets up round 0.
                if (pendingEvent == -1) {
                    if (seriesRound == -1) {
                        for (int n = 0; n < 8; n++) {
                            prevRow[n] = 0;
                            rankOrder[n] = n;
                        }
                    }
                    seriesRound++;
                    nextScreen = 24;
                } else {
                    // Otherwise the record is stored under the name and the results list or the
                    // record view follows.
                    storeScore(pendingEvent);
                    if ((achievementFlags & 3) != 0) {
                        nextScreen = 21;
                    } else {
                        nextScreen = 10;
                    }
                }
            } else if (menuResult == -1 && returnScreen == 19) {
                nextScreen = 19;
            }
        } else if (screenId == 28) {
            // Level progress is capped at 2; reaching 3 sets gameOver so that the final page 17 is
            // shown.
            if (highestLevel == 3) {
                highestLevel = 2;
                gameOver = 1;
            }
            saveSettings();
            hints[0] = new StringBuffer();
            if (gameOver == 0) {
                // The message is one text, an @ and a second text, shown by page 23 with row 26.
                hints[0].append(getText(327709)).append("@").append(getText(327712));
                pendingScreen = 26;
                nextScreen = 23;
            } else {
                nextScreen = 17;
            }
        } else if (screenId == 29) {
            // Exit screen: drawn once in setup, left on screen afterwards.
            if (commandState == 1) {
                showMessage(null, null);
                tempTime = System.currentTimeMillis();
                dropCount = 0;
                graphics.setClip(0, 0, screenWidth, screenHeight - 25);
                setClipRect(0, 0, screenWidth, screenHeight - 25);
                graphics.setColor(0x250C0D);
                graphics.fillRect(0, 0, screenWidth, screenHeight - 25);
                drawSprite(screenWidth >> 1, screenHeight - 25 >> 1, 0x1D0000, graphics);
                drawSprite(screenWidth >> 1, 4, 0x1C0000, graphics);
                drawWrappedText(getText(327698), graphics, screenWidth >> 1, screenHeight - 25 >> 1,
                        Graphics.HCENTER | Graphics.BASELINE, 0, 0, 0, 28, screenWidth - 8, 0, -1, 1, 0, 0);
            }
            // After two seconds the bottom text is shown once, guarded by dropCount; only then
            // does back set midlet.start to 0.
            if (System.currentTimeMillis() - tempTime >= 2000L) {
                if (dropCount == 0) {
                    frameTick = 1;
                    showMessage(null, getText(1));
                    dropCount++;
                }
                if (keyPressed2 == 128) {
                    midlet.start = 0;
                }
            }
        } else if (screenId == 23) {
            // Message page driven by pendingScreen.
            if (commandState == 1) {
                showMessage(getText(2), null);
                entryStates[screenId] = -1;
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
                // row 10 on the first-run path clears defaultsFlag and goes to page 4 with returnScreen 3.
                if (pendingScreen == 10 || pendingScreen == 18) {
                    releaseTextBank(1);
                    releaseTextBank(2);
                    nextScreen = 6;
                    if (pendingScreen == 10 && defaultsFlag == 1) {
                        defaultsFlag = 0;
                        nextScreen = 4;
                        returnScreen = 3;
                    }
                } else if (pendingScreen == 13) {
                    nextScreen = 3;
                    releaseTextBank(3);
                } else if (7 <= pendingScreen && pendingScreen <= 9 || 15 <= pendingScreen && pendingScreen <= 17) {
                    screenId = 12;
                    nextScreen = 12;
                } else if (pendingScreen == 22) {
                    gameOver = 0;
                    if (selectedLevel == highestLevel) {
                        highestLevel++;
                        nextScreen = 28;
                    } else {
                        nextScreen = 3;
                    }
                } else if (pendingScreen == 23) {
                    nextScreen = 0;
                } else if (gameOver == 1) {
                    nextScreen = 17;
                } else {
                    nextScreen = 3;
                }
            }
        } else if (screenId == 25) {
            // Results after a round.
            if ((achievementFlags & 1) != 0) {
                // award points by finishing order
                int points = 10;
                for (int n = 0; n < 8; n++) {
                    int slot;
                    // The slot is the plane id relative to the player's plane, wrapped into 0 to
                    // 7, so the player always scores into slot 0; for example, id 1 with
                    // playerPlane 6 gives slot 3.
                    if ((slot = positionTable[n * 3] - playerPlane) < 0) {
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
            int row = currentStage;
            for (int n = 0; n < 8; n++) {
                if (playerPlane == positionTable[n * 3 + 0]) {
                    cursorIndex = n;
                    pendingEvent = positionTable[n * 3 + 1];
                }
            }
            if ((achievementFlags & 0x20) == 0) {
                // Bits 1 or 2 make the lower value win and bits 3 or 4 the higher; an equal value
                // wins only with a larger currentColor; for example, 5000 against a stored 5200
                // under bit 1 is a new record.
                if ((achievementFlags & 6) != 0) {
                    if (pendingEvent < scoreData[row * 3]) {
                        newRecord = 1;
                    } else if (pendingEvent == scoreData[row * 3] && currentColor > scoreData[row * 3 + 2]) {
                        newRecord = 1;
                    }
                } else if ((achievementFlags & 0x18) != 0) {
                    if (pendingEvent > scoreData[row * 3]) {
                        newRecord = 1;
                    } else if (pendingEvent == scoreData[row * 3] && currentColor > scoreData[row * 3 + 2]) {
                        newRecord = 1;
                    }
                }
                // In a series a record is stored straight away without name entry.
                if ((achievementFlags & 1) != 0 && newRecord == 1) {
                    storeScore(pendingEvent);
                    newRecord = 0;
                }
            }
            // New records go to name entry with returnScreen 25; series rounds and bit 1 go to the results
            // list; everything else returns to stage select page 9.
            if (newRecord == 1) {
                returnScreen = 25;
                screenId = 20;
                nextScreen = 20;
            } else if ((achievementFlags & 1) != 0) {
                screenId = 21;
                nextScreen = 21;
            } else if ((achievementFlags & 2) != 0 && (achievementFlags & 0x20) == 0) {
                screenId = 21;
                nextScreen = 21;
            } else {
                screenId = 9;
                nextScreen = 9;
            }
        } else if (screenId == 22) {
            // Series standings: hints[1] to hints[8] show the points in ranked order.
            if (commandState == 1) {
                showMessage(getText(2), getText(6));
                hints[0] = new StringBuffer().append(getText(327714));
                // Page 22 can be reached with seriesRound still -1, so the standings are reset
                // here too.
                if (seriesRound == -1) {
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
                nextScreen = 16;
                pendingAction = 3;
            } else if ((menuResult & 0x80) == 0) {
                pendingStep = -1;
                // After round 3 the series ends: first place raises maxUnlocked and shows row 22,
                // otherwise row 21; earlier rounds advance seriesRound and set up the next
                // round on page 24.
                if (seriesRound == 3) {
                    if (rankOrder[0] == 0) {
                        if (maxUnlocked < (byte) (selectedLevel + 1)) {
                            maxUnlocked = (byte) (selectedLevel + 1);
                        }
                        pendingScreen = 22;
                        nextScreen = 23;
                    } else {
                        pendingScreen = 21;
                        nextScreen = 23;
                    }
                } else {
                    seriesRound++;
                    nextScreen = 24;
                }
            }
        } else if (screenId == 21) {
            // Results list for the top three places.
            if (commandState == 1) {
                showMessage(getText(2), null);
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
                    int color = 2 + Math.abs(random.next() % 3);
                    if (positionTable[n * 3] == playerPlane) {
                        highlight++;
                        color = currentColor;
                    }
                    drawRow(positionTable[n * 3 + 1], positionTable[n * 3], color, rowY + scrollOffset,
                            highlight, -1);
                    rowY += 33;
                }
                // When the last row passes the content bottom, a down arrow shows and heldKeys
                // 8 scrolls up by 2 pixels per frame; heldKeys 4 scrolls back while the offset
                // is negative.
                if (rowY + scrollOffset > screenHeight - 25) {
                    drawSprite(screenWidth - 5, screenHeight - 25 - 5 - 10, 0x190008, graphics);
                    if (heldKeys == 8) {
                        scrollOffset -= 2;
                    }
                }
                if (scrollOffset < 0) {
                    drawSprite(screenWidth - 5, entryX[1] + entryHeights[1] + 10 - 0, 0x190007, graphics);
                    if (heldKeys == 4) {
                        scrollOffset += 2;
                    }
                }
            }
            // Confirm shows the standings in a series, otherwise stage select.
            if (keyPressed2 == 16) {
                if ((achievementFlags & 1) != 0) {
                    nextScreen = 22;
                } else {
                    nextScreen = 9;
                }
            }
        } else if (screenId == 17) {
            // Final page: picture at once, text after two seconds, confirm returns to the main
            // menu.
            gameOver = 0;
            if (commandState == 1) {
                tempTime = System.currentTimeMillis();
                dropCount = 0;
                showMessage(getText(2), null);
                graphics.setClip(0, 0, screenWidth, screenHeight - 25);
                setClipRect(0, 0, screenWidth, screenHeight - 25);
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
                nextScreen = 3;
            }
        } else if (screenId == 18) {
            // Pause menu: palette row 23 in a series, row 24 otherwise.
            if (commandState == 1) {
                showMessage(getText(2), getText(3));
                pendingAction = 0;
                maxItems = filledSlots = getPaletteRow(23).length;
                if ((achievementFlags & 1) == 0) {
                    maxItems = filledSlots = getPaletteRow(24).length;
                }
                lastCursor = -1;
                cursor = 0;
                hideState = 1;
                musicIndex = -1;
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
                    nextScreen = 0;
                    musicIndex = -1;
                } else if (menuResult == 16) {
                    nextScreen = 14;
                } else if (menuResult == 13) {
                    loadPhase = 0;
                    animFrame2 = 0;
                    restartStage(currentStage, playerPlane, currentGroup);
                    nextScreen = 0;
                } else if (menuResult == 17) {
                    nextScreen = 15;
                } else if (menuResult == 14) {
                    if ((achievementFlags & 1) != 0) {
                        hints[0] = getText(23);
                    } else {
                        hints[0] = getText(24);
                    }
                    nextScreen = 16;
                    pendingAction = 3;
                } else if (menuResult == 1) {
                    hints[0] = getText(25);
                    nextScreen = 16;
                    pendingAction = -1;
                }
            } else if (keyPressed2 == 128) {
                nextScreen = 0;
                musicIndex = -1;
            }
        } else if (screenId == 5) {
            // Settings menu from palette row 4.
            if (commandState == 1) {
                showMessage(getText(2), getText(3));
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
                nextScreen = 13 + cursor;
            } else if (keyPressed2 == 128) {
                nextScreen = 3;
            }
        } else if (screenId == 6) {
            // Help menu from palette row 3.
            if (commandState == 1) {
                showMessage(getText(2), getText(3));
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
                // returnScreen becomes 6 so row 11 can return here.
                returnScreen = screenId;
                nextScreen = 12;
            } else if (keyPressed2 == 128) {
                nextScreen = 3;
            }
        }
        // Pages 12 and 7 skip this chain and are handled by the final else.
        if (screenId != 12 && screenId != 7) {
            if (screenId == 8) {
                // Level select for a series.
                if (commandState == 1) {
                    showMessage(getText(2), getText(3));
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
                    savedPosition = (screenHeight - 25 - (74 + rowHeight + 2) >> 1) + 74 + rowHeight + 2 - (textHeight >> 1);
                    maxItems = 3;
                    // Three slots are laid out, but only highestLevel + 1 levels can be chosen.
                    filledSlots = highestLevel + 1;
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
                    nextScreen = 4;
                } else if (keyPressed2 == 16) {
                    // seriesRound -1 makes the standings reset before round 0; plane select
                    // follows.
                    selectedLevel = cursor;
                    seriesRound = -1;
                    nextScreen = 19;
                }
            } else if (screenId == 9) {
                // Stage select outside a series; all mode bits are cleared and the cursor comes
                // back from entryStates[9].
                if (commandState == 1) {
                    showMessage(getText(2), getText(3));
                    lastCursor = -1;
                    cursor = entryStates[screenId];
                    achievementFlags = 0;
                    if ((currentFlags & 1) != 0) {
                        rowHeight = 65;
                    } else {
                        rowHeight = 6;
                    }
                    maxItems = 12;
                    filledSlots = 4 * (highestLevel + 1);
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
                    int count = 4 * (highestLevel + 1);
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
                    nextScreen = 4;
                } else if (keyPressed2 == 16) {
                    // The chosen stage's bits from auxTable are added before plane select.
                    entryStates[screenId] = cursor;
                    currentStage = cursor;
                    achievementFlags |= auxTable[cursor];
                    nextScreen = 19;
                }
            } else if (screenId == 24) {
                // Setup of the next series round.
                if (commandState == 1) {
                    showMessage(getText(2), null);
                    currentGroup = selectedLevel;
                    // Trace: selectedLevel 1 in round 2 gives currentStage 6.
                    currentStage = selectedLevel * 4 + seriesRound;
                    // Bits 1 to 4 are replaced by the stage's own, while the series bit and higher
                    // bits are kept.
                    achievementFlags &= ~0x1e;
                    achievementFlags |= auxTable[currentStage];
                    buildStatusText(currentStage);
                    if (currentStage == 10 || currentStage == 11) {
                        // reverse entries 1..7
                        int last = 7;
                        // Reverses entries 1 to 7 in place: 1 with 7, 2 with 6, 3 with 5, and
                        // stops when both meet at 4; the player's plane in entry 0 stays first.
                        for (int first = 1; first != last; first++, last--) {
                            int swap = racePlanes[first];
                            racePlanes[first] = racePlanes[last];
                            racePlanes[last] = swap;
                        }
                    }
                    savedPosition = (screenHeight - 25 >> 1) - 29 + 59 + 14;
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
                    showMessage(null, null);
                    nextScreen = 30;
                }
            } else if (screenId == 30) {
                // Loading screen, drawn over the full screen including the bottom strip.
                graphics.setClip(0, 0, screenWidth, screenHeight);
                setClipRect(0, 0, screenWidth, screenHeight);
                hints[0] = dotFrames[frameTick % dotFrames.length];
                drawWrappedText(getText(22), graphics, screenWidth >> 1, screenHeight - 25 - 28 - 4 + 0,
                        Graphics.HCENTER | Graphics.BASELINE, 0, 0, 0, 28, screenWidth - 8, 0, 0xEEE7EC, 1, 0, 0);
                // Play starts once more than four frames have passed.
                if (frameTick > 4) {
                    nextScreen = 0;
                }
            } else if (screenId == 19) {
                // + binds before <<, so maxUnlocked 0 gives 2 planes and 3 gives 8.
                int planeCount = maxUnlocked + 1 << 1;
                if (commandState == 1) {
                    showMessage(getText(2), getText(3));
                    playerPlane = -1;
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
                if (playerPlane != cursorIndex) {
                    playerPlane = cursorIndex;
                    changed = 1;
                }
                // Confirm is read before the cursor moves, so the plane on screen is the one
                // chosen.
                if (drawMode == 1 && keyPressed2 == 16) {
                    if ((achievementFlags & 1) != 0) {
                        // In a series the player's plane is written into its own place row, and
                        // name entry follows with pendingEvent -1.
                        pendingEvent = -1;
                        nextScreen = 20;
                        positionTable[cursorIndex * 3] = playerPlane;
                    } else {
                        showMessage(null, null);
                        loadPhase = 0;
                        animFrame2 = 0;
                        nextScreen = 30;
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
                        nextScreen = 9;
                    } else {
                        nextScreen = 8;
                    }
                }
            } else if (screenId == 10) {
                // Record view for one stage, opened from page 4 with returnScreen 4 or after a round.
                if (commandState == 1) {
                    if (returnScreen == 4) {
                        showMessage(null, getText(3));
                    } else {
                        showMessage(getText(2), null);
                    }
                    lastCursor = -1;
                    cursor = 0;
                    hideState = 0;
                    inputCounter = 0;
                    scrollOffset = 0;
                    pendingEvent = 0;
                    tempTime = System.currentTimeMillis();
                    cursor = currentStage;
                    hints[0] = new StringBuffer().append(getText(327715 + cursor / 4));
                    buildEntryImage(26 + inputCounter, inputCounter, screenHeight - 25 - 28 - 6 - 4 + scrollOffset,
                            screenWidth - 10);
                    maxItems = 12;
                    filledSlots = 4 * (highestLevel + 1);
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
                        // Row index is the stage, so scoreNames[cursor] supplies the three name
                        // characters.
                        int row = cursor;
                        hints[inputCounter] = new StringBuffer().append(scoreNames[row + inputCounter - 1][0])
                                .append(scoreNames[row + inputCounter - 1][1])
                                .append(scoreNames[row + inputCounter - 1][2]);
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
                    // The record's three ints start at cursor * 3 in scoreData.
                    int cell = cursor * 3;
                    drawRow(scoreData[cell], scoreData[cell + 1], scoreData[cell + 2],
                            rowHeight + 10 - 1 + scrollOffset + 1, 0, 1);
                    drawEntry(0);
                }
                if (drawMode == 1) {
                    // When opened from page 4, browsing waits 750 ms after the last change before
                    // showing arrows or taking keys.
                    if (returnScreen == 4 && System.currentTimeMillis() - tempTime >= 750L && hideState == 1) {
                        drawSprite(9 + (frameTick >> 2 & 1), (screenHeight - 25 >> 1) + 1, 1572865, graphics);
                        drawSprite(screenWidth - 9 - (frameTick >> 2 & 1), (screenHeight - 25 >> 1) + 1,
                                1572864, graphics);
                    }
                    int count = 4 * (highestLevel + 1);
                    if (returnScreen == 4 && System.currentTimeMillis() - tempTime >= 750L) {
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
                        if (heldKeys == 8) {
                            scrollOffset -= 2;
                        }
                    }
                    if (scrollOffset < 0) {
                        drawSprite(screenWidth - 5, entryX[1] + entryHeights[1] + 10, 0x190007, graphics);
                        if (heldKeys == 4) {
                            scrollOffset += 2;
                        }
                    }
                }
                // From page 4 only back leaves; after a round only confirm leaves, returning to
                // stage select.
                if (returnScreen == 4) {
                    if (keyPressed2 == 128) {
                        nextScreen = 4;
                    }
                } else if (keyPressed2 == 16) {
                    nextScreen = 9;
                }
            } else if (screenId == 11) {
                // Totals screen.
                if (commandState == 1) {
                    showMessage(null, getText(3));
                    hints[0] = new StringBuffer().append(getText(327683));
                    savedPosition = (screenHeight - 25 >> 1) - 29 + 59 + 14;
                }
                menuResult = handleMenu(graphics, getPaletteRow(26), 0, 1, 1);
                drawSprite((screenWidth >> 1) - 36, ((screenHeight - 25 >> 1) - 29 + 59 + 14 - 59 - 14 >> 1) + 59,
                        1572899, graphics);
                int total = 0;
                // Adds the first field of the records with odd index, six of the twelve.
                for (int n = 0; n < 12; n++) {
                    if (n % 2 == 1) {
                        total += scoreData[n * 3];
                    }
                }
                // The total is capped at 48600 before drawTime shows it.
                if (total > 48600) {
                    total = 48600;
                }
                drawTime(total, (screenWidth >> 1) - 36 + 73 - 5,
                        ((screenHeight - 25 >> 1) - 29 + 59 + 14 - 59 - 14 >> 1) + 59 + 2);
                if (keyPressed2 == 128) {
                    nextScreen = 4;
                }
            }
        } else {
            // Text pages 7 and 12 show palette row pendingScreen.
            if (commandState == 1) {
                showMessage(getText(2), null);
                entryStates[screenId] = -1;
                savedPosition = -1;
                if (screenId == 7) {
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
                nextScreen = 23;
                if (pendingScreen == 11) {
                    nextScreen = returnScreen;
                    releaseTextBank(2);
                } else if (pendingScreen == 12) {
                    pendingScreen++;
                }
            }
        }

        // Pages with flag bit 0 get the header sprite drawn last, above their content, with the
        // bottom strip excluded.
        if ((currentFlags & 1) != 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight - 25);
            setClipRect(0, 0, screenWidth, screenHeight - 25);
            if ((currentFlags & 4) != 0 && (currentFlags & 4) == 0) {
                drawSprite(screenWidth >> 1, (screenHeight - 25 >> 1) - 29, 0x1C0000, graphics);
            } else {
                drawSprite(screenWidth >> 1, 4, 0x1C0000, graphics);
            }
        }
        // End of the leaving phase: returnScreen keeps the old page, screenId takes the requested one, and
        // the counters are reset for the new page.
        if (drawMode == 2 && frameTick == 1) {
            scrollOffset = 0;
            hideState = 0;
            returnScreen = screenId;
            screenId = nextScreen;
            frameTick = 0;
            drawMode = 0;
            inputCounter = 0;
        }

        // Counted after the swap, so a new page sees frameTick 1 on its first full frame.
        frameTick++;
        // Starting play: full clip, the images are released, and the text bank from page 27 is
        // freed.
        if (screenId == 0) {
            currentFlags = 1024;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            setClipRect(0, 0, screenWidth, screenHeight);
            releaseImages();
            releaseTextBank(5);
            // Returning from pause page 18 skips reloading and goes straight to restartStage.
            if (returnScreen != 18) {
                showMessage(null, null);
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
                if ((achievementFlags & 1) == 0 || seriesRound == 0) {
                    // pick a random order of the other seven planes
                    racePlanes[0] = playerPlane;
                    loadedPlanes[0] = playerPlane;
                    for (int n = 1; n < 8; n++) {
                        racePlanes[n] = -1;
                        while (racePlanes[n] == -1) {
                            // Rejection sampling: a value already used in an earlier entry is
                            // replaced by -1 and drawn again; a free value always remains because
                            // at most seven are in use.
                            racePlanes[n] = Math.abs(random.next()) % 8;
                            for (int k = 0; k < n && racePlanes[n] != -1; k++) {
                                if (racePlanes[n] == racePlanes[k]) {
                                    racePlanes[n] = -1;
                                }
                            }
                        }
                        // Only the first four planes, the player's included, are kept in
                        // loadedPlanes.
                        if (n < 4) {
                            loadedPlanes[n] = racePlanes[n];
                        }
                    }
                    // unload banks of planes not taking part
                    int bank = 0;
                    int found = 0;
                    // For each plane id from 0 to 7 not in loadedPlanes, bank id * 2 is unloaded; for
                    // loadedPlanes {2, 5, 0, 7} banks 2, 6, 8 and 12 go.
                    while (bank < 8) {
                        for (int k = 0; k < 4 && found != -1; k++) {
                            if (loadedPlanes[k] == bank) {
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
            if (returnScreen != 18) {
                // restartStage receives the stage, the player's plane and the level.
                restartStage(currentStage, playerPlane, currentGroup);
            }
        } else if (nextScreen != screenId) {
            if (drawMode != 2) {
                drawMode = 2;
                frameTick = 0;
            }
        } else if (pendingStep != lastStep) {
            lastStep = pendingStep;
        }
    }


    /*
     * Builds the starting state for a GameCanvas that also runs as a Runnable and a media
     * PlayerListener. initCars reads several per-plane tables and a 256-byte sine table from the
     * resource "D27". It then fills entities, a flat array of sixteen 27-int car records, configuring the
     * first eight from those tables. After that it seeds lineA, lightTable, colorTable and columnPhase, and
     * acquires banks for the first four records. damageCar later edits one record in place, so it
     * assumes initCars has already sized entities. racePlanes, loadedPlanes, roadWidth, trackLength
     * and sineTable must be set before initCars runs.
     */

    public static boolean globalFlag = false;
    public int counter = 0;
    public int cameraZ;
    public int[] attackTable;
    public int[] decayTable;
    public int[] lfoTable;
    /**
     * Six particles of 5 ints each: world x, world y, depth, screen x, screen y.
     */
    public int[] lineA;
    public int[] lightTable;
    public int[] colorTable;

    /**
     * Indexes sineTable with the low eight bits of i, negates the entry when i exceeds 256, and
     * scales it by 655; for example i = 300 gives idx 44 and returns -sineTable[44] * 655.
     */
    private int sinq(int i) {
        int idx = (i & 255);
        return (i > 256 ? -this.sineTable[idx] : this.sineTable[idx]) * 655;
    }

    private void initCars(int planeType) {
        this.attackTable = new int[8];
        this.decayTable = new int[8];
        this.boostCapacity = new int[8];
        this.lfoTable = new int[2];
        this.patchTable = new int[48];
        InputStream stream = this.openResource("D27");
        // The stream is read in sequence, so the five int tables must be read in exactly this
        // order after skipping 835 bytes.
        this.skipBytes(stream, 835);
        this.readInts(stream, this.attackTable, 0, 8);
        this.readInts(stream, this.decayTable, 0, 8);
        this.readInts(stream, this.boostCapacity, 0, 8);
        this.readInts(stream, this.lfoTable, 0, 2);
        this.readInts(stream, this.patchTable, 0, 48);
        closeStream(stream);
        this.entities = new int[432];
        stream = this.openResource("D27");
        this.skipBytes(stream, 1131);
        // Fills the existing sineTable in place from byte 1131 of a fresh stream; it does not
        // allocate it.
        this.readBytes(stream, this.sineTable, 0, 256);
        closeStream(stream);
        int offset = 0;
        // Wraps the camera position plus 768 into the track; with cameraZ = 1000 and trackLength
        // = 1500 this gives 268.
        int startPos = (this.cameraZ + 768) % this.trackLength;
        this.bonusValue = 0;
        this.bufferLen = 0;
        // Clears bit 32 of achievementFlags.
        this.achievementFlags &= -33;

        // each car record is 27 ints
        int index;
        int base;
        // Resets all sixteen records, leaving fields 4, 5 and 20 at -1 and field 18 at 32768;
        // fields 22 to 26 are not touched here.
        for (index = 0, base = 0; index < 16; index++, base += 27) {
            this.entities[base] = 0;
            this.entities[1 + base] = 0;
            this.entities[2 + base] = 0;
            this.entities[3 + base] = 0;
            this.entities[6 + base] = 0;
            this.entities[7 + base] = 0;
            this.entities[8 + base] = 0;
            this.entities[9 + base] = 0;
            this.entities[10 + base] = 0;
            this.entities[11 + base] = 0;
            this.entities[12 + base] = 0;
            this.entities[13 + base] = 0;
            this.entities[14 + base] = 0;
            this.entities[16 + base] = 0;
            this.entities[15 + base] = 0;
            this.entities[17 + base] = 0;
            this.entities[19 + base] = 0;
            this.entities[21 + base] = 0;
            this.entities[20 + base] = -1;
            this.entities[18 + base] = 32768;
            this.entities[4 + base] = -1;
            this.entities[5 + base] = -1;
        }

        index = planeType;
        base = 0;

        // Car 0 uses the argument for fields 0 and 1, while later cars take
        // racePlanes[(car+1)%8] and loadedPlanes[(car+1)%4]. Because field 0 also indexes the
        // eight-entry tables, every plane type must fall in 0..7.
        for (int car = 0; car < 8; car++, base += 27) {
            this.entities[21 + base] = 7 - car;
            this.entities[base] = planeType;
            this.entities[1 + base] = index;
            this.entities[2 + base] = offset << 8;
            this.entities[3 + base] = 10240;
            this.entities[9 + base] = car == 0 ? 608 : 0;
            this.entities[5 + base] = startPos;
            this.entities[4 + base] = (this.entities[5 + base] + 131072) % 131072;
            this.entities[22 + base] = this.attackTable[planeType];
            this.entities[23 + base] = this.decayTable[planeType];
            this.entities[24 + base] = this.boostCapacity[planeType];
            // With roadWidth 256, the offset steps 0 to 160, which exceeds 128 and so drops to
            // -112. Cars therefore alternate between -112 and 48, and startPos becomes
            // Integer.MAX_VALUE for every car after the first wrap.
            offset += 5 * this.roadWidth >> 3;
            if (offset > this.roadWidth >> 1) {
                offset = -7 * (this.roadWidth >> 4);
                startPos = Integer.MAX_VALUE;
            }

            planeType = this.racePlanes[(car + 1) % 8];
            index = this.loadedPlanes[(car + 1) % 4];
        }

        // Overrides fields 5 and 4 of record 1 (indices 32 and 31) with a position 18432 ahead of
        // the camera.
        this.entities[32] = (this.cameraZ + 18432) % this.trackLength;
        this.entities[31] = (this.entities[32] + 131072) % 131072;
        this.projectPoint(this.entities[2], this.entities[3], (this.entities[4] + 131072) % 131072, false);

        for (index = 0; index < 6; index++) {
            this.randomizeEntry(index, this.clipX, this.clipY, this.lineA);
        }

        for (index = 0; index < 6; index++) {
            this.randomizeEntry(index, 0, 0, this.lightTable);
        }

        for (index = 0; index < 20; index++) {
            this.randomizeEntry(index, 0, 0, this.colorTable);
        }

        for (index = 0; index < 4; index++) {
            // Spaces the four phases 6144 apart past record 0's field 5.
            this.columnPhase[index] = this.entities[5] + (index + 1) * 24576 / 4;
        }

        // Steps one record at a time over the first four records, passing 1 + 2 * field 1.
        for (index = 0; index < 108; index += 27) {
            this.acquireBank(1 + (this.entities[1 + index] << 1));
        }

    }

    /**
     * Acts only while field 11 of the record is zero. For car 0 it also sets bits 128 and 256
     * and clears bit 16 of field 18. Field 18 of every damaged car then loses bits 1024 and 16384
     * and gains bit 64, and field 9 becomes 614.
     */
    private void damageCar(int carIndex) {
        int base = carIndex * 27;
        if (this.entities[11 + base] == 0) {
            if (carIndex == 0) {
                this.entities[18] |= 384;
                this.entities[18] &= -17;
            }

            this.entities[26 + base] = 10;
            if (carIndex == 0) {
                // Car 0 only loses 10 from field 24, while other cars have it zeroed.
                this.entities[24 + base] -= 10;
            } else {
                this.entities[24 + base] = 0;
            }

            this.entities[18 + base] &= -17409;
            this.entities[9 + base] = 614;
            this.entities[18 + base] |= 64;
        }

    }


    /*
     * Advances the race by one frame for one car, keeping every car's state as a 27-int record in the
     * shared entities array and changing it in place. Each call first tests the car against the
     * track's draw records for pickups. It then either reads car 0's input bits, ranks the whole field
     * once car 0 finishes, or picks an AI lane from cost grids. Last, it turns patchTable rates into
     * speed, velocity and position, with clamps at the edges. achievementFlags selects the race
     * variant and is read all through the method. Every call for a car other than 0 first clears car
     * 0's 0x800 flag, so car 0's next call sees only what the latest other car left behind.
     */

    public long startTime;
    /**
     * Sets the vertical range: a car's offset 3 is clamped to (screenHeight - 135) << 8, and
     * cameraHeight is kept strictly between 47 and screenHeight - 47.
     */
    /**
     * Input bits for car 0: bits 1 and 2 drive offset 14, bits 4 and 8 drive offset 15 (which one
     * lowers it depends on mirrorState), and bit 4 or 8 also enables vertical motion.
     */
    /**
     * Only bit 16 is read here; when item 2 has charged offset 25 to 5, it makes car 0 fill a free
     * slot.
     */
    /**
     * Supplies next() for item rolls and ranking jitter; results are taken modulo 100 or 4,
     * with Math.abs where a value from 0 to 99 is needed.
     */
    /**
     * Camera track position; the 65536-unit segment just ahead of it decides whether AI cars may
     * use the close-range acceleration row.
     */
    /**
     * Car 0's lateral velocity (offset 6) shifted right by 9, negated and clamped to -3..3.
     */
    /**
     * Read as 0 or 1: with 0, heldKeys bit 8 lowers offset 15 and bit 4 raises it; with 1 the
     * two swap.
     */
    /**
     * Row selector into cellSizes, which holds two ints per key.
     */
    /**
     * Grade from 0 to 4, set at the finish from the score against cellSizes thresholds; it stays
     * unchanged when no threshold is passed.
     */
    /**
     * Finish order as 8 rows of 3 ints (a car's offset 0, its score, a flag copied from 0x1000),
     * indexed by each car's offset 21.
     */
    /**
     * Race-variant bits: 2 enables contact checks with car 0, 8 and 16 change pickups and scoring,
     * 32 forces the finish, and the masks 24, 28 and 60 choose the ranking rules.
     */
    /**
     * Car n's record starts at n * 27; the lane scan reads records up to index 15. Offset 5 grows
     * by offset 8 each frame, 2 and 3 are lateral and vertical position, 9 is the speed behind
     * offsets 6 to 8, 18 the flag word and 19 the held item code.
     */
    /**
     * Incremented by 'g' contacts when achievementFlags bit 8 is clear and by 'f' contacts when it
     * is set; it is the finish score under bit 8 and the default grading input.
     */
    /**
     * Finish score and grading input under achievementFlags bit 16.
     */
    /**
     * Per-type boost step for car 0: doubled and added to the patchTable row index while flag
     * 0x4000 is set.
     */
    /**
     * Per-type cap for offset 24; an 'f' contact refills offset 24 up to it.
     */
    /**
     * Two steering rates: [0] moves offsets 14 and 15 in the pressed direction, and [1] is added
     * on top while the value is still on the other side of zero, and is also used to ease back
     * from negative values.
     */
    /**
     * 12 ints per pair of car types, starting at (type >> 1) * 12; an even position holds an
     * acceleration numerator and the next position the speed limit paired with it.
     */
    /**
     * Road half-width in units of 128; the lateral clamps use roadWidth * 128 plus or minus fixed
     * margins.
     */
    /**
     * Vertical scroll value moved by car 0's vertical velocity; it starts at 128.
     */
    /**
     * Only entry 128 is read here, as the forward-speed scale.
     */
    /**
     * Output slots that the code reads right after each projectPoint call; the contact test saves
     * the first result before it projects again.
     */
    /**
     * Larger values give a smaller depth and so a wider sideways shift th0 of a record's hit box.
     */
    public int depthScale;
    /**
     * Lap length: offset 5 divided by it gives the lap count, positions are compared modulo it,
     * and its upper 16 bits count 65536-unit segments.
     */
    /**
     * 4 ints per script step; bits 8 to 15 of entries 0 and 2 give event codes for cars without
     * flag 0x8000.
     */
    public int[] laneFlags;
    /**
     * Step counts per segment; the segments before currentSlot are summed to find where the
     * current one starts in laneFlags.
     */
    /**
     * Car currentSlot + 1 gets a random item when car 0 picks one up, and it is exempt from the
     * flag-0x4 speed rules; car 0 also reads aiParams row currentSlot.
     */
    /**
     * finishIndex + 1 is the hit target when car 0 is already ahead of car currentSlot + 1.
     */
    /**
     * A car with this index and no flag 0x8000 is reset and skips the rest of the update.
     */
    /**
     * Step counter into the current laneFlags segment, wrapped by that segment's length.
     */
    /**
     * 7 ints per AI car in row carId - 1: column 0 is compared with 2 and doubled into the boost
     * row index, column 1 equal to 1 makes cars behind count in lane costs, and columns 2 to 4 are
     * item-roll thresholds out of 100.
     */
    /**
     * Two ints per currentStage: the first sets AI finish scores in the ranked variants, the second
     * scales the five grade thresholds.
     */
    /**
     * Copied into animPhaseB at the finish and when a car's offset 24 runs out; it is also car 0's
     * default finish score.
     */
    /**
     * Two ints per record, starting at commandOffsets[i]: word 0 is a track position, and word 1
     * packs signed x in bits 24-31, the kind in bits 16-23 and y in bits 8-15.
     */
    /**
     * Set to 1 at commandOffsets[i] >> 1 when car 0 collects that record.
     */
    /**
     * Start index of each record in drawCommands; the value shifted right by 1 indexes accTable.
     */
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
                if(((d1 < d2) && (d6 < d7) && (d7 > d1)) && (d6 < d2) || (d1 > d2) && (d6 < d7) && (d7 > d1 || d6 < d2) || ((d1 > d2) && (d6 > d7) && (d7 < d1)) && (d6 > d2) || ((d1 < d2) && (d6 > d7) && (d7 > d1 || d6 < d2)))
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
                                        int d0x2 = Math.abs(inputSource.next() % 100);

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
                                                // Refills offset 24 up to boostCapacity[type]: with a
                                                // cap of 100, 30 becomes 130 and then 100, while -20
                                                // becomes 80.
                                                d7x = boostCapacity[this.entities[(carId * 27) + 0]];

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
                if((heldKeys & 15) != 0)
                {
                    this.entities[18] |= 0x0400;
                }
                // 8 >> 0 is 8 and 4 << 0 is 4, while with mirrorState 1 they are 4 and 8, so
                // mirrorState swaps which key lowers offset 15.
                int d7 = (8 >> this.mirrorState);
                if((heldKeys & d7) != 0)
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
                    if((heldKeys & d7) != 0)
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
                if((heldKeys & 1) != 0)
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
                    if((heldKeys & d7) != 0)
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
                        int d7x = this.cellSizes[this.currentStage << 1];

                        int d1x = ((d7x << 8) / 100 * 25) >> 8;

                        d1x *= (7 - car) + 1;

                        int d0x2 = d7x - d1x;
                        d0x2 += inputSource.next() & 1;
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
                        // jitter of -3..3, since next() % 4 keeps the sign.
                        d6 = this.animFrame;

                        if(this.entities[24] < 0)
                        {
                            d6 = (trackLength / 1536);
                        }

                        d6 += 15 * (slot - this.entities[21]);
                        d6 += (inputSource.next() % 4);

                        // Under bit 4 the score is built from the first cellSizes value instead of
                        // animFrame.
                        if((achievementFlags & 4) != 0)
                        {
                            int a5 = this.cellSizes[this.currentStage << 1];
                            a5 += slot * 15;
                            a5 += inputSource.next() % 4;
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

                int a5 = this.cellSizes[(this.currentStage << 1) + 1];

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
                    // when the car is on the left and that spot stays above 5120 - roadWidth *
                    // 128; with roadWidth 200 and car 0 at x 0, -20352 > -20480, so it goes to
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

                                    int maxOffset = -((this.roadWidth * 0x80) - 5120);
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

                    while(d5 <= 6)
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
                    // within roadWidth * 128 - 13568 on each side.
                    this.entities[(carId * 27) + 14] = 0;
                    this.entities[(carId * 27) + 16] = 0;

                    if(this.entities[(carId * 27) + 2] > (this.roadWidth * 128) - 13568)
                    {
                        this.entities[(carId * 27) + 2] = (this.roadWidth * 128) - 13568;
                    }
                    else if(this.entities[(carId * 27) + 2] < -(this.roadWidth * 128) + 13568)
                    {
                        this.entities[(carId * 27) + 2] = -(this.roadWidth * 128) + 13568;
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
                        int d4x = Math.abs(inputSource.next() % 100);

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
                            this.entities[(carId * 27) + 12] = 0;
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
        int d5 = ((this.cameraZ + 65536) % trackLength) & 0xffff0000;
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

        // Offset 16 >> 8, masked to 0..511, indexes sinq; negative values wrap, so -28672
        // gives -112 & 511 = 400.
        int a5x = (this.entities[(carId * 27) + 16] >> 8) & 0x01ff;
        this.entities[(carId * 27) + 6] = (this.entities[(carId * 27) + 9] * this.sinq(a5x)) >> 16;

        // With 0x1000 the lateral velocity uses a fixed magnitude of 4864 at index 24, or 488 when
        // x is negative, so the car drifts toward its own side. For car 0 this sets bit 32, which
        // sets off the finish block on the next call.
        if((this.entities[(carId * 27) + 18] & 4096) != 0)
        {
            a5x = 24;
            this.entities[(carId * 27) + 6] = (4864 * this.sinq(a5x)) >> 16;
            if(this.entities[(carId * 27) + 2] < 0)
            {
                a5x = 488;
                this.entities[(carId * 27) + 6] = (4864 * this.sinq(a5x)) >> 16;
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

        this.entities[(carId * 27) + 7] = (a0 * this.sinq(a5x)) >> 16;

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
            // x follows offset 6 only while inside ±(roadWidth * 128 + 5120), or with flag 0x1000;
            // the clamp below holds it at the edge.
            if((this.entities[2] <= this.roadWidth * 128 + 5120) && (this.entities[2] >= -(this.roadWidth * 128 + 5120)) || (this.entities[18] & 4096) != 0)
            {
                this.entities[2] += this.entities[6] << 2;
            }
            if((this.entities[18] & 128) == 0)
            {
                if((this.entities[18] & 131072) == 0)
                {
                    // Vertical motion needs heldKeys bit 4 or 8. cameraHeight follows offset 7
                    // >> 7 only while the result stays strictly between 47 and screenHeight - 47,
                    // which is 48 to 272 for a height of 320.
                    int a5x2 = (heldKeys & 12);
                    if(a5x2 != 0)
                    {
                        a5x2 = this.entities[7] >> 7;

                        int a4x2 = this.cameraHeight - a5x2;
                        if(47 < a4x2)
                        {
                            if(a4x2 < screenHeight - 47)
                            {
                                this.cameraHeight -= this.entities[7] >> 7;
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
            // Lateral clamp to ±(roadWidth * 128 + 5120), skipped for 0x1000 cars so they can
            // leave the road.
            if(this.entities[(carId * 27) + 2] > (this.roadWidth * 0x80) + 5120)
            {
                this.entities[(carId * 27) + 2] = (this.roadWidth * 0x80) + 5120;
            }
            else if(this.entities[(carId * 27) + 2] < -((this.roadWidth * 0x80) + 5120))
            {
                this.entities[(carId * 27) + 2] = -((this.roadWidth * 0x80) + 5120);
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

    /*
     * Draws racing units on a pseudo-3D track and loads a stage's data in steps. projectPoint turns a
     * track position into screen values stored in the shared fields clipX, clipY, groundScreenY and
     * depthScale, and drawUnit reads those fields right after each call. Unit state is one flat int
     * array, entities, with UNIT_PROPERTY_LENGTH ints per unit; unit 0 gets extra effects. loadStep
     * advances loadPhase by one step per call: it reads resources, acquires banks, sets up the cars,
     * runs setupTheme and then createTileImages. freeAllResources drops the arrays and banks again.
     */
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


    /**
     * Base row for projected y and scale in projectPoint; depth moves points up from this row.
     */
    public static int SCREEN_HEIGHT = 320;


    public byte status;

    public static int sharedValue;

    public LcgRandom randomA;

    public int cameraSpanZ;
    public int cameraY2;

    public long lastTick2;









    public boolean paused2;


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
            int drawScale = groundScreenY;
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
            // unit 0 instead uses drawParticles with the level capped at 5.
            if ((entities[baseIndex + 18] & (1 << 12)) != 0) {
                int detail = modelIndex;
                if (modelIndex >= 6) {
                    detail = 5;
                }
                if (unitIndex != 0) {
                    for (offsetXA = 0; offsetXA < 3; offsetXA++) {
                        drawSprite(
                            drawX + offsetXA + inputSource.next() % 5,
                            drawY + offsetXA + inputSource.next() % 5,
                            (1048592 + modelIndex + offsetXA), graphics);
                    }
                } else {
                    drawParticles(drawX, drawY, (1048592 + detail), getSpriteHeight(modelIdx1 + modelHack));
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
                // Red width is the missing share of 39, e.g. field 24 = 30 with a boostCapacity
                // value of 60 gives 39 - 19 = 20 pixels; the boostCapacity entry for this unit's
                // field 0 must be non-zero.
                int rdCopy = 39 - entities[baseIndex + 24] * 39 / boostCapacity[entities[baseIndex + 0]];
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
        clipY, groundScreenY and depthScale.
        return = false: the point lies beyond the render distance, no draw necessary
        With isTileNode set, clipX is averaged with an unscaled horizontal position.
    */
    private boolean projectPoint(int x, int y, int z, boolean isTileNode) {
        // Horizontal and vertical track offsets are scaled by 374/256 before projection.
        int adjTileShift = x * 374 >> 8;
        int adjTileSlope = y * 374 >> 8;
        int viewVector;
        // Depth relative to cameraSpanZ in 256-unit steps; 131072 >> 8 is 512, so values of -16 or
        // below wrap ahead, e.g. 2 - 510 = -508 becomes 4.
        if ((viewVector = (z >> 8) - (cameraSpanZ >> 8)) <= -16) {
            viewVector += 512;
        }
        if (viewVector >= RENDER_DISTANCE) {
            return false;
        }
        // Scale falls with depth: distance 0 gives 321, distance 16 gives 1 + 320 - 16 * 128 / 32
        // = 257.
        groundScreenY = 1 + SCREEN_HEIGHT - viewVector * cameraHeight / (viewVector + 16);
        clipY = SCREEN_HEIGHT - viewVector * (cameraHeight - (adjTileSlope >> 8)) / (viewVector + 16) - (adjTileSlope >> 8);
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
        cameraHeight = 128;
    }

    /**
     * Returns the new loadPhase after each step, or 100 once every step is done; phase 0 must read
     * D28 first because later phases use trackLength and cameraZ.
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
                readUnsigned(mapInfo);
                int num = 0;
                while (num != 255) {
                    if ((num = readUnsigned(mapInfo)) != 255) {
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
            roadWidth = readUnsigned(mapInfo) << 1;
            int num5;
            do {
                if ((num5 = readUnsigned(mapInfo)) != 255) {
                    // Record length is doubled into steps, e.g. byte 10 gives 20 steps that all
                    // repeat the same four lane values.
                    num5 <<= 1;
                    segmentLengths[finishIndex] = num5;
                    index = 0;
                    while (index < LANE_LENGTH) {
                        // Each lane value is two bytes, high first: 4 lanes * 2 + 7 node bytes +
                        // length byte = 16 bytes per record.
                        laneFlags[trackLength * LANE_LENGTH + index] = readUnsigned(mapInfo) << 8;
                        laneFlags[trackLength * LANE_LENGTH + index] |= readUnsigned(mapInfo);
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
                    aiParams[nodeOffset + 5] = readUnsigned(mapInfo);
                    aiParams[nodeOffset + 6] = readUnsigned(mapInfo);
                    aiParams[nodeOffset + 2] = readUnsigned(mapInfo);
                    aiParams[nodeOffset + 3] = readUnsigned(mapInfo);
                    aiParams[nodeOffset + 4] = readUnsigned(mapInfo);
                    aiParams[nodeOffset + 0] = readUnsigned(mapInfo);
                    aiParams[nodeOffset + 1] = readUnsigned(mapInfo);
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
            // (-roadWidth / 8) << 7, e.g. roadWidth 40 gives -640.
            cameraPanX = -roadWidth / 8 << 7;
            // x % x is 0, so both camera positions start at the track origin.
            cameraZ = (trackLength) % trackLength;
            cameraSpanZ = (cameraZ) % 131072;
            initCars(colorWay);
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
        boostCapacity = null;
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
        // Places slots 0 and 1, alternating with (cameraSpanZ >> 16) % 2, at cameraZ and one step
        // further; trackLength must already be shifted by phase 4 and be non-zero.
        setPosition(((cameraSpanZ >> 16) % 2), (cameraZ) % trackLength);
        setPosition((((cameraSpanZ >> 16) + 1) % 2), (cameraZ + 65536) % trackLength);
    }

    /*
     * Runs one screen of a track-racing game on a game canvas: it turns per-lane flags into draw
     * commands for each track position, moves and collides up to eight projectiles, applies hit rolls,
     * draws projected track markers and animates six flying particles. All methods share the
     * `entities` array of 27-int records and the bits in `achievementFlags`, which switch between
     * modes (bit 2 segment stepping, 8 and 0x10 marker rules, 0x40 finish reached, 0x80 pending
     * reposition). Commands written by `setPosition` into `drawCommands`, `accTable` and `dmgTable`
     * are later read by `updateObjects` and `drawMarker` through `commandOffsets`. `drawMarker` and
     * `updateObjects` read `clipX`, `clipY`, `depthScale` and `groundScreenY` right after calling
     * `projectPoint`, so that call must come first.
     */

    public static int tickCount;
    // Entity records, 27 ints each; entity 0 is the player.
    /**
     * Four ints per lane. Bits 8-15 plus 99 give a marker kind, and bits 0-7 give a cell 0..8 in a
     * 3x3 grid. For example 0x0305 means kind 102 in cell 5, and 0x100 means kind 100.
     */
    /**
     * Lane count of each track segment. A lane is mapped to its segment by summing these lengths
     * in order, so their total must exceed any lane looked up.
     */
    /**
     * Seven ints per segment. When index 5 is 1 the grid columns are mirrored, and when index 6 is
     * 1 the grid rows are mirrored.
     */
    /**
     * Two ints per command at (position*6 + out)*2. The first is a track position; the second
     * packs x<<24 | kind<<16 | y<<8.
     */
    /**
     * One int per command slot at position*6 + out, parallel to `accTable`. `Integer.MAX_VALUE`
     * there marks an empty slot.
     */
    /**
     * Per-command state parallel to `drawCommands` (index = command offset >> 1). 0 means
     * untouched; 1 marks a hit marker that is drawn green or shattered.
     */
    /**
     * Entity numbers in use, `activeCount` of them. Numbers below 8 are racers and 8..15 are
     * projectiles.
     */
    /**
     * Offset into `drawCommands` of each of `commandTotal` commands. Halving an offset gives the
     * matching `accTable` index.
     */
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
                    // Near the track end it is forced to 33, and for the listed `currentStage` cases to
                    // 16. Only a value of 32 or more, together with player field 21 >= the
                    // other's, keeps the segment.
                    int slope = entities[(currentSlot + 1) * 27 + 5] - entities[5] >> 8;
                    if (cameraZ + 0x10000 > trackLength) {
                        slope = 33;
                    }
                    if (entities[0] > 5 && currentStage == 11) {
                        slope = 16;
                    }
                    if (currentStage == 5 || currentStage == 7) {
                        slope = 16;
                    }
                    if (hA >= hB && (achievementFlags & 2) != 0 && slope >= 32) {
                        // A strictly higher field 21 steps back one segment, clamped at 0. The
                        // step is undone if the entity after the new segment has flag 0x1000.
                        // Otherwise the opponent gets flag 2 and bit 0x80, so the next call
                        // repositions it.
                        if (hA > hB && cameraZ + 0x10000 <= trackLength) {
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
            if (lane == (trackLength >> 16) - 1 && basePos > 0 || cameraZ + 0x10000 > trackLength) {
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
                        // kinds 106, 104 and 105, with the last two at ±(`roadWidth`/2 - 53).
                        // Setting `paused2` and `sawSpecial` keeps the next position's 101 from
                        // expanding again while consecutive positions carry it.
                        if ((kind = ((laneFlags[lane * 4 + slot] & 0xFF00) >> 8) + 100 - 1) == 101 && !paused2) {
                            drawCommands[(slot << 1) + 1 + (laneBase << 1)] = 0 | 106 << 16 | 0x2000 | 0;
                            out++;
                            int xPos = (roadWidth >> 1) - 53;
                            accTable[out + laneBase] = 0;
                            dmgTable[out + laneBase] = -50;
                            drawCommands[(out << 1) + (laneBase << 1)] = basePos + (slot * 64 << 8);
                            drawCommands[(out << 1) + 1 + (laneBase << 1)] = xPos << 24 | 104 << 16 | 0x5000 | 0;
                            out++;
                            int xNeg = -(roadWidth >> 1) + 53;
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
                                // The column maps to x offsets -`roadWidth`/4, 0 and
                                // +`roadWidth`/4. For example, `roadWidth` 200 gives -50, 0 and
                                // 50.
                                int px = -(roadWidth >> 1) + (roadWidth >> 2) + (roadWidth >> 2) * (lanePos % 3);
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
                if ((pos = drawCommands[commandOffsets[cmd]] % trackLength) < (cameraZ - 4096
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
                                && (rightEdge > loEdge || leftEdge < hiEdge)
                                || loEdge > hiEdge && leftEdge > rightEdge && rightEdge < loEdge
                                && leftEdge > hiEdge || loEdge < hiEdge && leftEdge > rightEdge
                                && (rightEdge > loEdge || leftEdge < hiEdge)) {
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
                                // The shot is freed before `damageCar` is called. The `break`
                                // keeps one shot from hitting two racers.
                                entities[slot + 5] = -1;
                                damageCar(other);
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
            if (kind == 100) {
                // The finish marker becomes a 2-pixel white line across the screen at
                // `groundScreenY`, once bit 0x40 is set and the player lacks flag 0x20000.
                if ((achievementFlags & 0x40) != 0 && (entities[18] & 0x20000) == 0) {
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, groundScreenY, screenWidth, 2);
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
                            groundScreenY, getSpriteWidth(1507344 + level), 2);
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
                if (z > cameraSpanZ - 1024 && level == 0 || level > 0) {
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
                groundScreenY = groundScreenY < barTop ? barTop + 2 : groundScreenY;
                graphics.setColor(0x000000);
                graphics.fillRect(clipX - (53 - level >> 1) + offset, groundScreenY, 53 - level, 2);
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

    /*
     * Draws the game screen's depth effects and track objects, and keeps lazily loaded caches of
     * sprite frames and strings. drawEdges and drawRays step points toward the viewer and draw each
     * step as a line. renderSprites picks the entities and draw commands inside a track window around
     * cameraZ, sorts them by distance and draws them. Sprite and text lookups take a packed slot << 16
     * | index value; a slot whose bankSlots or textSlotMap entry is negative is first read from D1 or
     * D27 into bank or slot 0. The frame tables are shared, so code that edits a frame in place must
     * restore it before returning.
     */

  public byte gameState;
  public byte menuState;
  public byte nextState;
  public byte[] resourceData;
  public byte[][] resourceTable;
  public int menuIndex;
  public int menuCount;
  public int[] keyStates;
  public byte slitAligned;
  /**
   * Sixteen records of 27 ints each, record i at i * 27: offset 0 is compared against 51, offset 5
   * is a track position (-1 means not placed) and offset 18 holds flag bits, so entity 0's flags
   * are entities[18].
   */
  /**
   * Twelve pairs: the even entry is a track position, or Integer.MAX_VALUE when unused; the odd
   * entry packs a signed x byte in bits 24-31, a type in bits 16-23, a y byte in bits 8-15 and a
   * low byte that must be zero for the command to be drawn.
   */
  /**
   * Entity numbers inside the window this frame, activeCount of them, sorted by renderSprites.
   */
  /**
   * Six records of seven ints: 0-2 hold x, y and depth, 3-4 the point projected at the current
   * depth and 5-6 at the previous depth.
   */
  /**
   * Maps each of the 32 sprite slots to the bank holding its frames, or -1; loadBank unmaps any
   * earlier owner, so a bank has at most one slot.
   */
  public byte[] bankSlots;
  /**
   * Per bank and frame: A and B are the source x and y in bankImages, C and D the width and height
   * with bit 15 of C marking a mirrored frame, E and F the anchor offsets subtracted from the draw
   * position.
   */
  public short[][] frameMapA;
  public short[][] frameMapB;
  public short[][] frameMapC;
  public short[][] frameMapD;
  public short[][] frameMapE;
  public short[][] frameMapF;
  public Image[] bankImages;
  public int bankCursor;
  /**
   * Selects which of the five per-group entries of the D27 index loadTextBank reads; setMode
   * changes it.
   */
  public byte fillValue;
  public int textCursor;

  private void drawEdges(int x, int y) {
    int z;
    int j;
    int size;
    // Horizon two thirds down the screen; with a height of 320 it is 320 - 106 = 214.
    size = screenHeight - screenHeight / 3;
    // Moves every line so a point projected onto the horizon lands at y - 45.
    int offsetY = y - (size + 45);
    for (int i = 0; i < 6; i++) {
      j = 7 * i;
      // Projects at the old depth before stepping, so the line drawn below runs from the previous
      // position to the new one; (x << 8) / z scales by 256 over depth, so x 64 at z 512 sits 32
      // pixels right of centre.
      lightTable[5 + j] = (lightTable[0 + j] << 8) / lightTable[2 + j] + x;
      lightTable[6 + j] = (lightTable[1 + j] << 8) / lightTable[2 + j] + size;
      // Steps the point 32 units nearer; z keeps the depth clamped at zero for the grey level.
      lightTable[2 + j] -= 32;
      if ((z = lightTable[2 + j]) < 0) {
        z = 0;
      }
      // Only an exact zero is bumped to 1, so the division cannot fault; a negative depth fails
      // the depth test below and the record goes to randomizeEntry.
      if (lightTable[2 + j] == 0) {
        lightTable[2 + j]++;
      }
      lightTable[3 + j] = (lightTable[0 + j] << 8) / lightTable[2 + j] + x;
      lightTable[4 + j] = (lightTable[1 + j] << 8) / lightTable[2 + j] + size;
      // Keeps the point while it is on screen and ahead of the viewer, each bound shifted by
      // inputSource.next() % 3.
      if ((lightTable[3 + j] <= screenWidth + this.inputSource.next() % 3)
          && (lightTable[4 + j] <= screenHeight
              + this.inputSource.next() % 3)
          && (lightTable[3 + j] >= this.inputSource.next() % 3)
          && (lightTable[4 + j] >= this.inputSource.next() % 3)
          && lightTable[2 + j] > this.inputSource.next() % 3) {
        // Each channel term reduces to z, so red, green and blue all equal the depth and nearer
        // points draw darker.
        graphics.setColor(0xff << 24 | (255 - (255 - z)) << 16
            | (255 - (255 - z)) << 8 | (255 - (255 - z)));
        graphics.drawLine(lightTable[5 + j], lightTable[6 + j] + offsetY,
            lightTable[3 + j], lightTable[4 + j] + offsetY);
      } else {
        randomizeEntry(i, x, size, lightTable);
      }

    }
  }

  /**
   * Same streak projection as drawEdges for the 20 colorTable records, centred on x and horizonY,
   * stepping 40 units per call, drawn in white with fixed screen bounds.
   */
  private void drawRays(int x) {
    int j;
    graphics.setColor(0xffffff);
    for (int l = 0; l < 20; l++) {
      j = 7 * l;
      colorTable[5 + j] = (colorTable[0 + j] << 8)
          / colorTable[2 + j] + x;
      colorTable[6 + j] = (colorTable[1 + j] << 8) / colorTable[2 + j]
          + horizonY;
      colorTable[2 + j] -= 40;
      if (colorTable[2 + j] == 0) {
        colorTable[2 + j]++;
      }
      colorTable[3 + j] = (colorTable[0 + j] << 8)
          / colorTable[2 + j] + x;
      colorTable[4 + j] = (colorTable[1 + j] << 8) / colorTable[2 + j]
          + horizonY;
      if ((colorTable[3 + j] <= screenWidth) && (colorTable[4 + j] <= screenHeight)
          && (colorTable[3 + j] >= 0) && (colorTable[4 + j] >= 0)
          && colorTable[2 + j] > 0) {
        graphics.drawLine(colorTable[5 + j], colorTable[6 + j], colorTable[3 + j],
            colorTable[4 + j]);
      } else {
        // Records leaving the screen are passed with a zero centre and horizon.
        randomizeEntry(l, 0, 0, colorTable);
      }

    }
  }

  /**
   * Collects the entities and draw commands inside the window, orders each list by distance from
   * the window start, then draws from the far end so nearer items of each list paint after farther
   * ones.
   */
  private void renderSprites() {
    int i;
    int b;
    int q;
    int j;
    int ka;
    int k;
    int b2;
    int kb;
    int q2;
    int kc;
    int kb2;
    int n;
    int pick;
    int range_end;
    int range_start;
    // The window runs from 4096 behind cameraZ to 24576 ahead, modulo trackLength. Example:
    // trackLength 100000 and cameraZ 98000 give start 93904 and end 22576, so the window wraps.
    range_start = (cameraZ - 4096 + trackLength) % trackLength;
    range_end = (cameraZ + 24576) % trackLength;
    activeCount = 0;
    // Bit 0x10 of entity 0's flags is rebuilt below from the type-51 entities.
    entities[18] &= ~0x10;
    q = i = 0;
    while (i < 16) {
      // Of entities 1 to 7 only those at currentSlot + 1, hitIndex or finishIndex + 1 are
      // considered, and only while bit 2 of achievementFlags is set; any other one has flag bits 2
      // and 4 cleared and is skipped.
      if ((0 < i) && (i < 8)) {
        if (((achievementFlags & 2) != 0) && ((i == currentSlot + 1) || (i == hitIndex)
            || (i == finishIndex + 1))) {
          // Such an entity is still skipped, with bits 2 and 4 cleared, when its own offset 5 and
          // entity 0's offset 21 are both zero.
          if (!((entities[q + 5] != 0) || (entities[21] != 0))) {
            entities[q + 18] &= ~6;
            q += 27;
            i++;
            continue;
          }
          // The hitIndex entity also needs flag 2 or 4 already set.
          if ((i == hitIndex) && ((entities[q + 18] & 4) == 0) && ((entities[q + 18] & 2) == 0)) {
            q += 27;
            i++;
            continue;
          }
        } else {
          entities[q + 18] &= ~6;
          q += 27;
          i++;
          continue;
        }
      }
      // Sets 0x10 on entity 0 when a placed type-51 entity from 8 on is behind entity 0's
      // position.
      if ((i >= 8) && (entities[q + 0] == 51) && (entities[q + 5] != -1) && (entities[5] > entities[q + 5])) {
        entities[18] |= 0x10;
      }
      // An entity marked 0x8000 last pass is re-marked 0x18000, a new one 0x8000 only; both bits
      // are cleared first so an entity outside the window ends the pass unmarked.
      if ((entities[q + 18] & 0x8000) != 0) {
        b = 98304;
      } else {
        b = 32768;
      }
      entities[q + 18] &= 0xfffe7fff;
      // While entity 0 has flag 0x20000, only entities marked on the previous pass are taken in.
      if ((((b & 0x10000) != 0) || ((entities[18] & 0x20000) == 0))
          && (entities[q + 5] != -1)) {
        j = entities[q + 5] % trackLength;
        // the visible window may wrap around the end of the track
        if (range_start < range_end ? (j > range_start) && (j < range_end)
            : (j > range_start) && (j < trackLength) || (j >= 0) && (j < range_end)) {
          activeIds[activeCount++] = i;
          entities[q + 18] |= b;
        }
      }
      q += 27;
      i++;
    }
    // Sorts by key from the window start: a position below the start gets trackLength added so it
    // counts as past the wrap. On finding a smaller key later it swaps, steps n back and breaks,
    // so the same index is scanned again. Example: start 93904, positions 95000 and 1000 give keys
    // 95000 and 101000.
    for (n = 0; n < activeCount; n++) {
      if ((k = entities[activeIds[n] * 27 + 5] % trackLength) < (cameraZ - 4096 + trackLength) % trackLength) {
        k += trackLength;
      }
      for (b = n + 1; b < activeCount; b++) {
        if ((kb = entities[activeIds[b] * 27 + 5] % trackLength) < (cameraZ - 4096 + trackLength) % trackLength) {
          kb += trackLength;
        }
        if (kb < k) {
          j = activeIds[b];
          activeIds[b] = activeIds[n];
          activeIds[n] = j;
          n--;
          break;
        }
      }
    }
    commandTotal = 0;
    for (i = 0; i < 12; i++) {
      // A command is taken when its slot is used, its low byte is zero and dmgTable[i] is not
      // after animFrame.
      if ((drawCommands[i << 1] != Integer.MAX_VALUE) && ((drawCommands[(i << 1) + 1] & 0xff) == 0)
          && (dmgTable[i] - animFrame <= 0)) {
        j = drawCommands[i << 1] % trackLength;
        if (range_start < range_end ? (j > range_start) && (j < range_end)
            : (j > range_start) && (j < trackLength) || (j >= 0) && (j < range_end)) {
          commandOffsets[commandTotal++] = i << 1;
        }
      }
    }
    for (b2 = 0; b2 < commandTotal; b2++) {
      if ((k = drawCommands[commandOffsets[b2]] % trackLength) < (cameraZ - 4096 + trackLength) % trackLength) {
        k += trackLength;
      }
      // Types 102 to 106 get the largest key, so they sort to the end and are reached first by the
      // drawing loop.
      j = drawCommands[commandOffsets[b2] + 1] >> 16 & 255;
      if ((102 <= j) && (j <= 106)) {
        k = Integer.MAX_VALUE;
      }
      for (i = b2 + 1; i < commandTotal; i++) {
        if ((kb2 = drawCommands[commandOffsets[i]] % trackLength) < (cameraZ - 4096 + trackLength) % trackLength) {
          kb2 += trackLength;
        }
        j = drawCommands[commandOffsets[i] + 1] >> 16 & 255;
        if ((102 <= j) && (j <= 106)) {
          kb2 = Integer.MAX_VALUE;
        }
        if (kb2 < k) {
          b = commandOffsets[i];
          commandOffsets[i] = commandOffsets[b2];
          commandOffsets[b2] = b;
          b2--;
          break;
        }
      }
    }
    // draw both sorted lists from the far end backwards
    for (b = commandTotal - 1, ka = activeCount - 1; (b >= 0) || (ka >= 0);) {
      // pick 1 draws the command at b, pick 2 the entity at ka; each pass consumes one item, so
      // the loop ends once both indices are below zero.
      pick = 0;
      k = Integer.MIN_VALUE;
      if (ka >= 0) {
        if ((q2 = entities[activeIds[ka] * 27 + 5] % trackLength) < (cameraZ - 4096 + trackLength) % trackLength) {
          q2 += trackLength;
        }
        if (q2 > k) {
          pick = 2;
          k = q2;
        }
      }
      if (b >= 0) {
        if ((kc = drawCommands[commandOffsets[b]] % trackLength) < (cameraZ - 4096 + trackLength) % trackLength) {
          kc += trackLength;
        }
        j = drawCommands[commandOffsets[b] + 1] >> 16 & 255;
        if ((102 <= j) && (j <= 106)) {
          kc = Integer.MAX_VALUE;
        }
        if (kc > k) {
          pick = 1;
        }
      }
      if (pick == 1) {
        // Passes the signed top byte times 256, bits 8-15 times 256, the position modulo 131072,
        // the type byte and the command's offset.
        drawMarker(
            drawCommands[commandOffsets[b] + 1] >> 24 << 8,
            (drawCommands[commandOffsets[b] + 1] >> 8 & 255) << 8,
            drawCommands[commandOffsets[b]] % 131072, drawCommands[commandOffsets[b] + 1] >> 16 & 255,
            commandOffsets[b]);
        b--;
        continue;
      }
      if (pick != 0) {
        // Entities 0 to 7 go to drawUnit; the rest are drawn, when projectPoint returns true, as
        // frame n of sprite slot 23 (1507328 is 23 << 16) at clipX, clipY.
        if (activeIds[ka] < 8) {
          drawUnit(activeIds[ka]);
        } else {
          kb = activeIds[ka] * 27;
          if (projectPoint(entities[kb + 2], entities[kb + 3], entities[kb + 4], false)) {
            // One of eight frames from depthScale in steps of 5728, clamped to 0-7; depthScale
            // 20000 gives 35188 / 5728 = 6.
            n = (55188 - depthScale) / 5728;
            if (n < 0) {
              n = 0;
            } else if (n >= 8) {
              n = 7;
            }
            drawSprite(
                clipX, clipY, 1507328 + n, graphics);
          }
        }
        ka--;
      }
    }
  }

  private static int getBankCount() {
    return 32;
  }

  /**
   * Loads at most one mapped slot per call and advances bankCursor, returning true after the 32nd
   * slot; bankCursor is not reset here.
   */
  private boolean loadNextBank() {
    if (this.bankSlots[bankCursor] >= 0) {
      loadBank(bankCursor, this.bankSlots[bankCursor]);
    }
    bankCursor++;
    if (bankCursor == getBankCount()) {
      return true;
    }
    return false;
  }

  private void unloadBank(int slot) {
    byte bank;
    if ((bank = this.bankSlots[slot]) >= 0) {
      this.bankImages[bank] = null;
      this.frameMapF[bank] = this.frameMapE[bank] = this.frameMapD[bank] = this.frameMapC[bank] =
          this.frameMapB[bank] = this.frameMapA[bank] = null;
      this.bankSlots[slot] = -1;
      System.gc();
    }
  }

  private int acquireBank(int slot) {
    // Only banks above 0 count as held: a slot in bank 0 moves to the first bank from 1 on with no
    // image, and bank 0 is reused only when none is free.
    if (this.bankSlots[slot] > 0) {
      return this.bankSlots[slot];
    }
    for (int i = 1; i < getBankCount(); i++) {
      if (this.bankImages[i] == null) {
        return loadBank(slot, i);
      }
    }
    return loadBank(slot, 0);
  }

  // Reads the frame tables of a sprite set from D1 and its image into the given bank.
  private int loadBank(int slot, int bank) {
    if ((this.bankSlots[slot] == (byte) bank) && (this.bankImages[bank] != null)) {
      return bank;
    }
    // Any other slot using this bank loses it.
    for (int i = 0; i < getBankCount(); i++) {
      if (this.bankSlots[i] == bank) {
        this.bankSlots[i] = -1;
      }
    }
    this.bankImages[bank] = null;
    this.frameMapF[bank] = this.frameMapE[bank] = this.frameMapD[bank] = this.frameMapC[bank] =
        this.frameMapB[bank] = this.frameMapA[bank] = null;
    System.gc();
    InputStream is2;
    // D1 starts with one short frame count per slot for all 32 slots, then six shorts per frame
    // for every slot in order.
    skipBytes(is2 = openResource("D1"), 0);
    int i = 0;
    // Sums the counts of earlier slots; counts 10 and 5 before slot 2 give 15 frames, skipped
    // below as 180 bytes.
    for (int i2 = 0; i2 < slot; i2++) {
      i += readShort(is2);
    }
    short s = readShort(is2);
    // Consumes the rest of the count table, two bytes per remaining slot.
    for (int i3 = 0; i3 < ((getBankCount() - slot - 1) * 2); i3++) {
      readUnsigned(is2);
    }
    skipBytes(is2, i * 12);
    this.frameMapA[bank] = new short[s];
    this.frameMapB[bank] = new short[s];
    this.frameMapC[bank] = new short[s];
    this.frameMapD[bank] = new short[s];
    this.frameMapE[bank] = new short[s];
    this.frameMapF[bank] = new short[s];
    for (int i4 = 0; i4 < s; i4++) {
      this.frameMapA[bank][i4] = readShort(is2);
      this.frameMapB[bank][i4] = readShort(is2);
      this.frameMapC[bank][i4] = readShort(is2);
      this.frameMapD[bank][i4] = readShort(is2);
      this.frameMapE[bank][i4] = readShort(is2);
      this.frameMapF[bank][i4] = readShort(is2);
    }
    closeStream(is2);
    // The image file is named after the slot, not the bank.
    this.bankImages[bank] = loadImage("BS" + slot + ".png");
    this.bankSlots[slot] = (byte) bank;
    return bank;
  }

  /**
   * Anchor x of a frame; the slot is packed >> 16, and an unloaded slot is read into bank 0,
   * evicting its owner. The three lookups below work the same way.
   */
  private int getOffsetX(int packed) {
    int slot, index;
    int bank;

    index = packed & 0xffff;
    if ((bank = this.bankSlots[slot = packed >> 16]) < 0) {
      bank = loadBank(slot, 0);
    }
    return this.frameMapE[bank][index];
  }

  private int getOffsetY(int packed) {
    int slot, index;
    int bank;

    index = packed & 0xffff;
    if ((bank = this.bankSlots[slot = packed >> 16]) < 0) {
      bank = loadBank(slot, 0);
    }
    return this.frameMapF[bank][index];
  }

  private int getSpriteWidth(int packed) {
    int slot, index;
    int bank;

    index = packed & 0xffff;
    if ((bank = this.bankSlots[slot = packed >> 16]) < 0) {
      bank = loadBank(slot, 0);
    }
    // Masks off the mirror flag in bit 15.
    return this.frameMapC[bank][index] & 32767;
  }

  private int getSpriteHeight(int packed) {
    int slot, index;
    int bank;

    index = packed & 0xffff;
    if ((bank = this.bankSlots[slot = packed >> 16]) < 0) {
      bank = loadBank(slot, 0);
    }
    return this.frameMapD[bank][index] & 32767;
  }


  /**
   * Sets the rectangle drawSprite trims to; the Graphics clip is not touched.
   */
  private void setClipRect(int x, int y, int width, int height) {
    this.clipLeft = x;
    this.clipTop = y;
    this.clipWidth = width;
    this.clipHeight = height;
  }

  /**
   * Draws part of a frame by editing its shared table entry, drawing and restoring it: negative dx
   * or dy count as zero, the source start moves dx, dy into the frame and the size shrinks by the
   * same and is capped at dw by dh.
   */
  private void drawSpriteLimited(int x, int y, int packed, Graphics mouseMoved2, Graphics graphics, int dx, int dy,
      int dw, int dh) {
    int i = packed & 0xffff;
    int bi;
    if ((bi = this.bankSlots[packed >> 16]) < 0) {
      bi = loadBank(packed >> 16, 0);
    }
    if (dx < 0) {
      dx = 0;
    }
    if (dy < 0) {
      dy = 0;
    }
    int ow = this.frameMapC[bi][i];
    int oh = this.frameMapD[bi][i];
    this.frameMapA[bi][i] += dx;
    this.frameMapB[bi][i] += dy;
    // Bit 15 is kept so a mirrored frame stays mirrored.
    this.frameMapC[bi][i] = (short) ((this.frameMapC[bi][i] & 32768)
        | ((this.frameMapC[bi][i] & 32767) - dx));
    this.frameMapD[bi][i] = (short) ((this.frameMapD[bi][i] & 32768)
        | ((this.frameMapD[bi][i] & 32767) - dy));
    if ((this.frameMapC[bi][i] & 32767) > dw) {
      this.frameMapC[bi][i] = (short) ((this.frameMapC[bi][i] & 32768) | dw);
    }
    if ((this.frameMapD[bi][i] & 32767) > dh) {
      this.frameMapD[bi][i] = (short) ((this.frameMapD[bi][i] & 32768) | dh);
    }
    drawSprite(x, y, packed, mouseMoved2);
    this.frameMapA[bi][i] -= dx;
    this.frameMapB[bi][i] -= dy;
    this.frameMapC[bi][i] = (short) ow;
    this.frameMapD[bi][i] = (short) oh;
  }

  /**
   * Draws a frame with its anchor at x, y, trimming the source region to the setClipRect
   * rectangle.
   */
  private void drawSprite(int x, int y, int packed, Graphics mouseMoved2) {
    int i = packed & 0xffff;
    int bi;
    if ((bi = this.bankSlots[packed >> 16]) < 0) {
      bi = loadBank(packed >> 16, 0);
    }
    int transform = 0;
    // Bit 15 of the width selects transform 2, the MIDP Sprite mirror.
    if ((this.frameMapC[bi][i] & 32768) != 0) {
      transform = 2;
    }
    int ox = x - this.frameMapE[bi][i];
    int oy = y - this.frameMapF[bi][i];
    int x2 = ox;
    int y2 = oy;
    int ow = this.frameMapC[bi][i] & 32767;
    int oh = this.frameMapD[bi][i] & 32767;
    // Right and bottom overflow shorten the region; left and top overflow shorten it and move both
    // the screen and source start.
    if (x2 + ow > this.clipLeft + this.clipWidth) {
      ow = (this.clipLeft + this.clipWidth) - x2;
    }
    if (y2 + oh > this.clipTop + this.clipHeight) {
      oh = (this.clipTop + this.clipHeight) - y2;
    }
    if (x2 < this.clipLeft) {
      ow -= this.clipLeft - x2;
      x2 = this.clipLeft;
    }
    if (y2 < this.clipTop) {
      oh -= this.clipTop - y2;
      y2 = this.clipTop;
    }
    if ((ow > 0) && (oh > 0)) {
      // Mirrored, a cut on the screen's left removes source columns on the right. Example: width
      // 40, ox -10, clipLeft 0 give x2 0, ow 30 and a source start of A + 40 - 0 - 10 - 30 = A,
      // where the unmirrored branch starts at A + 10.
      if (transform != 0) {
        mouseMoved2.drawRegion(
            this.bankImages[bi], (this.frameMapA[bi][i] + ((this.frameMapC[bi][i] & 32767) - x2 + ox)) - ow,
            this.frameMapB[bi][i] + y2 - oy, ow, oh,
            transform, x2, y2, 0);
      } else {
        mouseMoved2.drawRegion(this.bankImages[bi], this.frameMapA[bi][i] + x2 - ox, this.frameMapB[bi][i] + y2 - oy,
            ow, oh, transform, x2, y2, 0);
      }
    }
  }

  /**
   * Frees every text slot, then reloads each index still mapped in textSlotMap from the entries for
   * the new mode.
   */
  private void setMode(int mode) {
    if (this.fillValue != mode) {
      releaseTextBanks();
      this.fillValue = (byte) mode;
      reloadTextBanks();
    }
  }

  private static int getSlotCount() {
    return 6;
  }

  /**
   * Loads at most one text index per call and returns true after the sixth; index 0 holding -2
   * also calls loadTextIndex.
   */
  private boolean loadNextTextSlot() {
    if (this.textSlotMap[textCursor] != -1) {
      loadTextBank(textCursor, this.textSlotMap[textCursor]);
    }
    if ((textCursor == 0) && (this.textSlotMap[0] == -2)) {
      loadTextIndex();
    }
    textCursor++;
    if (textCursor == getSlotCount()) {
      return true;
    }
    return false;
  }

  private void releaseTextBanks() {
    if (this.menuTexts == null) {
      return;
    }
    for (int i = 0; i < getSlotCount(); i++) {
      if (this.menuTexts[i] != null) {
        for (int j = 0; j < this.menuTexts[i].length; j++) {
          this.menuTexts[i][j] = null;
        }
        this.menuTexts[i] = null;
      }
    }
    this.menuTexts = null;
    System.gc();
  }

  private void reloadTextBanks() {
    for (int i = 0; i < getSlotCount(); i++) {
      if (this.textSlotMap[i] != -1) {
        loadTextBank(i, this.textSlotMap[i]);
      }
    }
    if (this.textSlotMap[0] == -2) {
      loadTextIndex();
    }
  }

  private void releaseTextBank(int index) {
    byte slot;
    if ((slot = this.textSlotMap[index]) != -1) {
      for (int j = 0; j < this.menuTexts[slot].length; j++) {
        this.menuTexts[slot][j] = null;
      }
      this.menuTexts[slot] = null;
      this.textSlotMap[index] = -1;
    }
    System.gc();
  }

  /**
   * Reads five strings from offset 0 of the file named by the first index byte into slot 0; no
   * mapping is recorded.
   */
  private int loadTextIndex() {
    loadTextBank(-2, 0);
    return 5;
  }

  /**
   * Returns a string of the slot given by packed >> 16, reading an unmapped slot into menuTexts
   * slot 0.
   */
  private StringBuffer getText(int packed) {
    int slot, index;
    int bank;

    index = packed & 0xffff;
    if ((bank = this.textSlotMap[slot = packed >> 16]) < 0) {
      bank = loadTextBank(slot, 0);
    }
    return this.menuTexts[bank][index];
  }

  private static String bufferToString(StringBuffer b) {
    return b.toString();
  }

  private int acquireTextBank(int index) {
    // As in acquireBank, slot 0 is not treated as held; a free slot is one with no strings.
    if (this.textSlotMap[index] > 0) {
      return this.textSlotMap[index];
    }
    for (int i = 1; i < getSlotCount(); i++) {
      if ((this.menuTexts == null) || (this.menuTexts[i] == null)) {
        return loadTextBank(index, i);
      }
    }
    return loadTextBank(index, 0);
  }

  // Looks up the text group in the D27 index for the current mode and reads its zero-terminated strings.
  private int loadTextBank(int index, int slot) {
    if (this.menuTexts == null) {
      this.menuTexts = new StringBuffer[getSlotCount()][];
    }
    // Unmaps every index that used this slot before it is refilled.
    for (int i = 0; i < getSlotCount(); i++) {
      if (this.textSlotMap[i] == slot) {
        this.textSlotMap[i] = -1;
      }
    }
    if (this.menuTexts[slot] != null) {
      for (int i = 0; i < this.menuTexts[slot].length; i++) {
        this.menuTexts[slot][i] = null;
      }
      this.menuTexts[slot] = null;
      System.gc();
    }
    short offset = 0;
    int bank = 0;
    int size = 5;
    InputStream is3;
    // The index at offset 540 is one byte, then six 16-byte groups: a string count and five (file
    // byte, offset short) entries, one per mode; 540 + 1 + 6 * 16 = 637, where the palette rows
    // begin.
    skipBytes(is3 = openResource("D27"), 540);
    if (index == -2) {
      bank = readUnsigned(is3);

    } else {
      readUnsigned(is3);

      int j;
      // Reads every group up to index and keeps the last, taking the entry at fillValue and
      // skipping the rest; index 1 with fillValue 2 reads group 0 in full, then group 1's count
      // and third entry.
      for (int i = 0; i <= index; i++) {
        size = readUnsigned(is3);
        for (j = 0; j <= fillValue; j++) {
          bank = readUnsigned(is3);
          offset = readShort(is3);

        }
        for (; j < 5; j++) {
          readUnsigned(is3);

          readShort(is3);

        }
      }
    }
    closeStream(is3);
    InputStream is2;
    // Strings are zero-ended single bytes, each becoming one char; the offset is a signed short.
    skipBytes(is2 = openResource("D" + Integer.toString(bank)), offset);
    this.menuTexts[slot] = new StringBuffer[size];
    for (int i2 = 0; i2 < size; i2++) {
      this.menuTexts[slot][i2] = new StringBuffer();
      for (int byte4 = readUnsigned(is2); byte4 != 0; byte4 = readUnsigned(is2)) {
        this.menuTexts[slot][i2].append((char) byte4);
      }
    }
    closeStream(is2);
    if (index >= 0) {
      this.textSlotMap[index] = (byte) slot;
    }
    return slot;
  }

  /**
   * Reads all 30 rows on first use; each row is a short count followed by that many shorts.
   */
  private int[] getPaletteRow(int row) {
    if (this.paletteRows == null) {
      this.paletteRows = new int[30][];
      InputStream is2;
      skipBytes(is2 = openResource("D27"), 637);
      for (int i = 0; i < 30; i++) {
        short s = readShort(is2);
        this.paletteRows[i] = new int[s];
        short s2 = 0;
        for (int j = 0; j < s; j++) {
          s2 = readShort(is2);
          // Moves the top six bits to bit 16 and keeps the low ten, the slot << 16 | index form
          // the packed lookups split; 0x0C05 becomes 0x30005, slot 3 index 5.
          this.paletteRows[i][j] = (s2 & 0xfc00) << 6
              | s2 & 0x3ff;
        }
      }
      closeStream(is2);
    }
    int[] iArr = this.paletteRows[row];
    return iArr;
  }

  public GameView(MACH_2 midlet) {
    // false leaves key events delivered to the canvas's key callbacks.
    super(false);
    this.midlet = midlet;
  }

    /*
     * Drives a game canvas. loadResources reads packed layout data, labels and two int tables from
     * bundled resources. updateState runs a three-stage incremental loader until loadProgress reaches
     * 7, then tracks player state and screen switching. updateMusic starts or closes sound playback
     * depending on musicIndex. hideNotify and showNotify reset the shared frame and loadBarValue
     * counters, and stateVersion lets updateState detect a visibility change that happened while it
     * ran.
     */
    /**
     * Pauses and resets the frame counters. It sets forceRedraw, so the next post-load updateState
     * sets lockState and resumePending to 1. It also bumps stateVersion so that an update already
     * running keeps that flag set.
     */
    public final synchronized void hideNotify()
    {
        paused = true;
        loadBarValue = 0;
        forceRedraw = true;
        frame = 0;
        stateVersion++;
    }

    /**
     * Reuses hideNotify for the reset and version bump, then clears paused, so showing the view
     * also forces the redraw path in updateState.
     */
    public final void showNotify()
    {
        hideNotify();
        loadBarValue = 0;
        frame = 0;
        paused = false;
    }

    /**
     * Reads resource SB in a fixed order: a colour byte; a short length and that many packed
     * bytes; a count byte n with n row flags and 2n row-offset shorts; then a count of
     * zero-terminated labels. Any read failure is swallowed, and the remaining setup still runs.
     */
    public final void loadResources()
    {
        musicSlot = -1;
        try
        {
            InputStream is = getClass().getResourceAsStream("SB");
            slotCount = (byte)is.read();
            short s = readShort(is);
            slotTable = new byte[s];
            readBytes(is, slotTable, 0, s);
            soundCount = (byte)is.read();
            soundTypes = new byte[soundCount];
            readBytes(is, soundTypes, 0, soundCount);
            // Two offsets per row: with soundCount = 3 this reads 6 shorts.
            soundOffsets = new short[soundCount << 1];
            readShorts(is, soundOffsets, 0, soundCount << 1);
            int i = is.read();
            mimeTypes = new StringBuffer[i];
            for(int j = 0; j < i; j++)
            {
                mimeTypes[j] = new StringBuffer();
                int l;
                // Each label is a zero-terminated sequence of single-byte characters
                for(l = is.read(); l != 0; l = is.read())
                {
                    mimeTypes[j].append((char)l);
                }

            }

            is.close();
        }
        catch(Exception exception) { }
        allocSounds(soundCount);
        keyHeld = new int[16];
        keyPressed = new int[16];
        resetKeys();
        setClipRect(0, 0, screenWidth, screenHeight);
        bankSlots = new byte[32];
        frameMapA = new short[32][];
        frameMapB = new short[32][];
        frameMapC = new short[32][];
        frameMapD = new short[32][];
        frameMapE = new short[32][];
        frameMapF = new short[32][];
        bankImages = new Image[32];
        // Every bank slot starts at -1, matching musicSlot above.
        int k = 0;
        for(; k < 32; k++)
        {
            bankSlots[k] = -1;
        }

        textSlotMap = new byte[6];
        fillValue = 0;
        int i1 = 0;
        for(; i1 < 6; i1++)
        {
            textSlotMap[i1] = -1;
        }

        hints = new StringBuffer[20];
        initialize();
        // Computed after initialize, so prevScreen is guaranteed to differ from whatever screenId
        // initialize left.
        prevScreen = screenId - 1;
        randomA = new LcgRandom();
        inputSource = new LcgRandom();
        altTable = new int[35];
        defaultRows = new int[35];
        InputStream s1;
        // Skips the first 1144 bytes of D28, then reads two 35-int tables back to back; altTable
        // starts as the active one.
        skipBytes(s1 = openResource("D28"), 1144);
        readInts(s1, altTable, 0, 35);
        readInts(s1, defaultRows, 0, 35);
        closeStream(s1);
        activeTable = altTable;
    }

    /**
     * Once loadProgress is 7, it refreshes playerState and settles the lock and resume flags; a
     * pending resume on screen 0 switches to screen 18 with altTable active. Before that, each
     * call advances one loader stage and lifts loadBarValue to the count of resources finished. For
     * example, with 4 track resources and 6 banks, loadBarValue reaches 3, then 9, then k - 1.
     */
    private void updateState()
    {
        if(loadProgress == 7)
        {
            // Snapshot of stateVersion: if hideNotify runs during this update, the early return
            // keeps forceRedraw set, so the next call takes the redraw path again.
            int i = stateVersion;
            playerState = getPlayerState();
            if(forceRedraw)
            {
                lockState = 1;
                resumePending = 1;
            }
            else
            {
                if(heldKeys != 0)
                    lockState = 0;
                if(actionDone == 0)
                {
                    if(resumePending == 1)
                    {
                        resumePending = 0;
                        if(screenId == 0)
                        {
                            activeTable = altTable;
                            screenId = 18;
                            nextScreen = 18;
                        }
                    }
                    if(exitFlag == 1)
                        exitFlag = 0;
                }
                actionDone = 0;
            }
            synchronized(this)
            {
                if(i != stateVersion)
                    return;
                forceRedraw = false;
            }
        }
        else
        {
            frameDelay = 0L;
            int j = getBankCount() + getSlotCount();
            // k totals the resources of all three stages; loadBarValue is set to k - 1 when the last
            // one finishes.
            int k = j + getSlotSoundCount();
            // Loading runs in three stages, each marked by one bit of loadProgress
            if((loadProgress & 1) == 0)
            {
                if(loadNextSound())
                {
                    loadBarValue = getSlotSoundCount() - 1;
                    loadProgress |= 1;
                }
            }
            else
            if((loadProgress & 2) == 0)
            {
                if(loadBarValue < getSlotSoundCount())
                    loadBarValue = getSlotSoundCount();
                if(loadNextBank())
                {
                    loadBarValue = getBankCount() - 1;
                    loadBarValue += getSlotSoundCount();
                    loadProgress |= 2;
                }
            }
            else if((loadProgress & 4) == 0)
            {
                if(loadBarValue < getSlotSoundCount() + getBankCount())
                    loadBarValue = getSlotSoundCount() + getBankCount();
                if(loadNextTextSlot())
                    loadProgress |= 4;
            }
            // Checked again in the same call, so finishing the final stage resets frame
            // immediately.
            if(loadProgress == 7)
            {
                loadBarValue = k - 1;
                frame = 0;
            }
        }
    }

    /**
     * Only acts after loading. If soundOn is not 1, musicIndex is -1, the state is locked, an
     * action is done, or the focus changed since the last call, it records the focus and closes
     * the player when playerState is 400. Otherwise it plays musicIndex unless playerState is 400. A
     * newly focused item therefore plays only on the following call.
     */
    private void updateMusic()
    {
        if(loadProgress != 7)
            return;
        if(soundOn != 1 || musicIndex == -1 || lockState == 1 || actionDone != 0 || musicIndex != lastMusicIndex)
        {
            if(playerState == Player.STARTED)
                stopPlayer();
            lastMusicIndex = musicIndex;
            return;
        }
        if(playerState == Player.STARTED)
            return;
        playSound(musicIndex, soundOn, 1);
    }



    public byte soundCount;

    public byte colorOffset;





    public byte layerDepth = 0;


    public int lockState;
    public int playerState;
    public int lastMusicIndex = -1;
    public int resumePending;
    public int exitFlag;



    /*
     * Draws every frame of a 240x320 game canvas from one paint method that branches on loadProgress,
     * screenId and animFrame2. Until loadProgress is 7, only a resource progress bar is shown. After that,
     * screen 0 is drawn here in two phases: first an intro card that polls loadStep until it reaches 9
     * and waits for a key, then the race view with a scrolling tile backdrop, shaded floor bands, edge
     * dots, cars, HUD and a trailing camera; any other screenId goes to updateFrame. The race reads
     * and writes shared state in entities, a flat array of 27-int records with flags at offset 18, and
     * achievementFlags bits choose which HUD items appear. The frame counter drives first-frame setup
     * and blinking and is reset whenever the screen changes.
     */

    // Frame timing
    public long tickTime = 0L;

    // Resolution
    /**
     * Set to true at the end of every completed paint, so it becomes true after the first drawn
     * frame.
     */
    /**
     * Works as a one-shot request: when it is 1 and actionDone is 0, paint redraws the status line
     * and sets it back to 0.
     */
    /**
     * Drawn right-aligned in the status line when not null; leftLabel is drawn left-aligned the
     * same way.
     */
    /**
     * Counts completed paints. Reset to 0 by forceRedraw or a screen change so the frame == 0
     * setup runs again; it also cycles the loading dots and the four-frame HUD blink.
     */

    public byte statusByte;
    public StringBuffer[] textLines;
    public ByteArrayInputStream[] resourceStreams;
    public int currentIndex;
    public int loadState = 0;

    public static int level;

    public int menuOffset;
    public byte sceneType;
    public byte subState = 0;
    /**
     * Holds per-car records of 27 ints each: car k starts at k*27, and car 0 is the player. Offset
     * 18 holds bit flags, and paint treats 0x20000 as the finished state. Offset 21 holds a rank
     * where 0 is first. Offset 5 is the value the camera follows and that rivals are ranked by.
     */
    /**
     * The start value 128 puts the race horizon at 320 - 95*128/111 = 320 - 109 = 211.
     */
    /**
     * Holds one phase per edge-dot row. While a phase is below entities[5], it advances by 24576
     * per column instead of drawing.
     */
    /**
     * The race backdrop draws 16 of these side by side, 11 px apart, forming a 176-px strip that
     * repeats.
     */
    /**
     * 0 shows the intro card, and a key press sets 1 to start the race. The first finished frame
     * bumps it to 2.
     */
    /**
     * Picked by frame % 4 into hints[0] so the waiting text grows from no dots to three and starts
     * over.
     */
    public final void paint(Graphics gr) {
        if (gr == null || paused) {
            return;
        }

        graphics = gr;
        bufferGraphics = gr;

        // Set clip rectangle to full screen
        graphics.setClip(0, 0, screenWidth, screenHeight);

        // loadProgress 7 is the only value that reaches the real screens; every other value shows
        // loading progress.
        if (loadProgress != 7) {
            // The white background is painted only on the first frame; later frames redraw just
            // the bar over it.
            if (frame == 0) {
                // Fill screen with white on first frame
                graphics.setColor(-1);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            // The bar's maximum is the sum of the three resource counts, but its value is
            // loadBarValue, which grows once per paint. Progress therefore tracks the number of
            // paints, not the loads that have finished.
            int totalResources = getBankCount() + getSlotCount() + getSlotSoundCount();
            loadBarValue++;
            drawProgressBar(0, screenHeight - 11, screenWidth, 11, loadBarValue, totalResources, 0x000000, 0x000000, graphics);

        } else {
            // A forced redraw wipes the screen and slots and restarts frame, so every first-frame
            // branch below runs again this paint.
            if (forceRedraw) {
                // Clear screen
                graphics.setColor(-1);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                resetKeys();

                // Restart scene
                frame = 0;
            }

            // Updating prevScreen here means this reset happens only on the first paint after
            // screenId changes.
            if (prevScreen != screenId) {
                resetKeys();
                prevScreen = screenId;
                frame = 0;
            }

            // Only screen 0 is drawn inline; every other screen releases a slot and hands drawing
            // to updateFrame.
            if (screenId != 0) {
                processKeyQueue();
                updateFrame();
            } else {
                // Sets 33 while screen 0 is shown, 100 during the race and 0 while the action text
                // is up.
                frameDelay = 33L;
                if (animFrame2 == 0) {
                    processKeyQueue();

                    // The static parts of the card are drawn only on the first frame or a forced
                    // redraw. With 320 rows, (295 >> 2) = 73, so the white border sits at y 65,
                    // the lighter band covers 66 to 204, and the lower divider is at 177.
                    if (forceRedraw || frame == 0) {
                        // Fill screen
                        graphics.setColor(0x250c0d);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);

                        // Draw upper background
                        graphics.setColor(0x7a6577);
                        graphics.fillRect(0, (((screenHeight - 25) >> 2)) - 23 - 4 + 19 + 1, screenWidth, 139);

                        // Draw border
                        graphics.setColor(0xffffff);
                        graphics.drawLine(0, (((screenHeight - 25) >> 2)) - 23 - 4 + 19, screenWidth, ((screenHeight - 25) >> 2) - 23 - 4 + 19);

                        // Pick a tile different from the current one
                        int tile;
                        // Draws a random id from 0 to 7 that differs from playerPlane; if
                        // playerPlane is outside 0 to 7, the first draw is kept.
                        do {
                            tile = inputSource.next() & 0x07;
                        } while (tile == playerPlane);

                        // Without bit 0x02 the random pick is discarded and the current tile is
                        // shown.
                        if ((achievementFlags & 0x02) == 0) {
                            tile = playerPlane;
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
                        drawWrappedText(getText(textBase + (inputSource.next() & textMask)), graphics,
                                screenWidth >> 1, ((screenHeight - 25) >> 2) + 23 - 0, Graphics.HCENTER | Graphics.BASELINE,
                                0, 0, 0, 28, screenWidth - 8, 0, 0xeee7ec, 1, 0, 0);

                        // 65 + 112 = 177 is the divider between the card and the text window below
                        // it.
                        int yPos = (((screenHeight - 25) >> 2)) - 23 - 4 + 19 + 0 + 112;

                        // Draw horizontal line
                        graphics.drawLine(0, yPos, screenWidth, yPos);
                    }

                    // Draw texts
                    if (forceRedraw || loadStep(currentStage, playerPlane, currentGroup) < 9) {
                        // This branch runs while loadStep reports below 9, or on a forced redraw.
                        // The bar shows loadPhase out of 8 unless returnScreen is 18.
                        if (returnScreen != 18) {
                            drawProgressBar(0, screenHeight - 11, screenWidth, 11, loadPhase, 8, 0x000000, 0x525355, graphics);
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
                        if (loadStep(currentStage, playerPlane, currentGroup) >= 9) {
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

                                resetKeys();
                                // Stop current track
                                stopTrack(false);

                                playTrack(-1);
                                musicIndex = -1;
                            }
                        }
                    }
                } else {
                    // Keys are latched once per race frame before heldKeys is tested below.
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

                        // A forced redraw, or bit 0x80 of heldKeys before finishing, leaves the
                        // race for screen 18 with altTable. The next paint's prevScreen check then
                        // resets frame.
                        if (forceRedraw || ((heldKeys & 0x80) != 0 && (entities[18] & 0x20000) == 0)) {
                            activeTable = altTable;
                            screenId = nextScreen = 18;
                        }

                        // The race runs at 100 against 33 for the intro card.
                        frameDelay = 100L;

                        // animFrame advances once per race frame. Negative values are the
                        // countdown, and from 0 on, cars are drawn and the timer runs.
                        this.animFrame++;

                        // Update Y position
                        if (entities[2] < (roadWidth << 7) + 5120 && entities[2] > -((roadWidth << 7) + 5120)) {
                            // The backdrop scrolls by entities[6] only while entities[2] lies
                            // within ±((roadWidth << 7) + 5120); for example, roadWidth 10 gives
                            // ±6400. Outside that range the backdrop stays still.
                            cameraY2 -= entities[6];
                        }

                        /* Draw ground */
                        horizonY = screenHeight + 1;
                        int gY;
                        // With cameraHeight at 128, gY is 211, so horizonY becomes 211. If gY is
                        // negative, horizonY stays at screenHeight + 1, but groundY still uses the
                        // negative gY.
                        if ((gY = screenHeight - ((95 * cameraHeight) / 111)) >= 0 && horizonY > gY) {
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
                        int yFactor = (xNum >> 1) * xSign;

                        int itemNum = 0;
                        for (int x1 = 0; x1 < xNum; x1++) {
                            for (int x2 = 0; x2 < xFactor; x2++) {
                                // Each tile column is 11 px wide. The -140 places the image tops
                                // 140 rows above groundY, adjusted by the group's one-pixel step.
                                graphics.drawImage(tileImages[itemNum], ((x1 * xFactor) + x2) * 11 + xd - 176, groundY - (yFactor * 3) + (x1 * xSign) - 140, 0);
                                graphics.drawImage(tileImages[itemNum], ((x1 * xFactor) + x2) * 11 + xd, groundY - (yFactor) + (x1 * xSign) - 140, 0);
                                graphics.drawImage(tileImages[itemNum], ((x1 * xFactor) + x2) * 11 + xd + 176, groundY + (yFactor) + (x1 * xSign) - 140, 0);
                                graphics.drawImage(tileImages[itemNum], ((x1 * xFactor) + x2) * 11 + xd + 352, groundY + (yFactor * 3) + (x1 * xSign) - 140, 0);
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
                            y3 = groundY - 5 - ((xNum >> 1) << 1);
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
                        int edgeXStart = entities[6] - 4 * ((roadWidth << 8) / 3);
                        // interval is roadWidth*256/3, and the eight columns span entities[6] -
                        // 4*interval to entities[6] + 3*interval. For example, roadWidth 3 gives
                        // interval 256 and columns from -1024 to +768 around entities[6].
                        int interval = (roadWidth << 8) / 3;

                        graphics.setColor(accentColor);
                        for (int edgeJ = 0; edgeJ < 4; edgeJ++) {
                            for (int edgeI = 0; edgeI < 8; edgeI++) {
                                // Adding 131072 before % keeps the phase in 0 to 131071 for phases
                                // down to -131072.
                                projectPoint(edgeXStart + edgeI * interval, 0, (columnPhase[edgeJ] + 131072) % 131072, false);
                                // A row still behind entities[5] advances instead of drawing.
                                // Because this happens inside the column loop, a row can advance
                                // up to eight steps in one frame.
                                if ((columnPhase[edgeJ]) < entities[5]) {
                                    columnPhase[edgeJ] += 24576;
                                } else {
                                    // Each visible edge point is a single pixel in accentColor.
                                    graphics.fillRect(clipX, groundScreenY, 1, 1);
                                }
                            }
                        }

                        // Draw sprites
                        renderSprites();

                        // Start countdown
                        if (this.animFrame < 10) {
                            // This block runs while animFrame is under 10. On frames -1 to 1 with
                            // heldKeys bit 0x04, flags 0x4400 are set and entities[9] becomes
                            // 1216, which the gauge below shows as 61*1216/2432 = 30 px, about
                            // half its width. Other frames under 10 set only 0x400.
                            if (-1 <= this.animFrame && this.animFrame <= 1) {
                                if ((heldKeys & 0x04) != 0) {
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
                            simulatePhysics(0);
                            // Other cars appear only with bit 0x02 and while the player has not
                            // finished.
                            if ((achievementFlags & 0x02) != 0
                                    && (entities[18] & 0x20000) == 0) {

                                int entOffset2 = (currentSlot + 1) * 27;
                                // When the slot car has flag 0x1000, its offset 6 is set from
                                // sinq(24), or from sinq(488) when its offset 2 is
                                // negative, scaled by 2432 >> 16. It is not drawn that frame.
                                if ((entities[entOffset2 + 18] & 0x1000) != 0) {
                                    entities[entOffset2 + 6] = 2432 * sinq(24) >> 16;
                                    if (entities[entOffset2 + 2] < 0) {
                                        entities[entOffset2 + 6] = 2432 * sinq(488) >> 16;
                                    }
                                } else {
                                    // Draw order puts the finishIndex car, or a hit car with flag
                                    // bit 2 or 4, underneath the slot car that follows.
                                    if (finishIndex != currentSlot) {
                                        simulatePhysics(finishIndex + 1);
                                    } else if (hitIndex != currentSlot + 1) {
                                        int entOffset = hitIndex * 27;
                                        if ((entities[entOffset + 18] & 6) != 0) {
                                            simulatePhysics(hitIndex);
                                        }
                                    }

                                    simulatePhysics(currentSlot + 1);

                                    // With bit 0x40, car 8 - player rank is also drawn; for
                                    // example, rank 2 draws car 6. Rank 0 gives 8, which fails the
                                    // < 8 test, and the slot car is never drawn twice.
                                    if ((achievementFlags & 0x40) != 0 && (8 - entities[21]) < 8 && (currentSlot + 1) != (8 - entities[21])) {
                                        simulatePhysics(8 - entities[21]);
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
                        drawSprite(hudX, 10, 0x180009 + playerPlane, graphics);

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
                        // cameraZ stays in 0 to trackLength - 1, so markerX is 0 to 36; halfway
                        // round gives 18. After finishing it is pinned to 37.
                        int markerX = cameraZ * 37 / trackLength;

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
                        // boostCapacity entry; half capacity gives 9 rows.
                        int boostHeight = entities[24] * 19 / boostCapacity[entities[0]];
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
                        // bufferLen as two digits, then a separator, then cellSizes[currentStage*2] as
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
                                            0x180014 + cellSizes[currentStage << 1] / 10, graphics);
                                    drawSprite(0 + ((screenWidth - 134) >> 1) + 38 - 3 + 5 + 8 + 4 + 32, (screenHeight >> 1) + 16 - 7 + 2,
                                            0x180014 + cellSizes[currentStage << 1] % 10, graphics);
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
                                            0x180014 + cellSizes[currentStage << 1] / 10, graphics);
                                    drawSprite(0 + ((screenWidth - 134) >> 1) + 38 - 3 + 5 + 8 + 4 + 32, (screenHeight >> 1) + 16 - 7 + 2,
                                            0x180014 + cellSizes[currentStage << 1] % 10, graphics);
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
                            // finishing it shows positionTable[rank*3 + 1], with three ints per
                            // rank, instead of the running count.
                            if (this.animFrame > 0) {
                                timeX += 68;
                                timeY += 2;
                                int shownTime = this.animFrame;
                                if ((entities[18] & 0x20000) != 0) {
                                    shownTime = positionTable[entities[21] * 3 + 1];
                                }
                                drawTime(shownTime, timeX, timeY);
                            }
                        }

                        updateObjects();

                        // Horizontal pan is half of the player's offset 2.
                        cameraPanX = entities[2] >> 1;

                        // Follow the car with the camera
                        int cameraDelta = ((entities[5] - 768 + trackLength) % trackLength) - cameraZ;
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
                            cameraZ += 2304 + ((cameraDelta - 2304) >> 2);
                        } else {
                            cameraZ += cameraDelta;
                        }

                        // Wraps the camera back into 0 to trackLength - 1 (valid while it is above
                        // -trackLength). cameraSpanZ is its place inside a 131072 span.
                        cameraZ = (cameraZ + trackLength) % trackLength;
                        cameraSpanZ = cameraZ % 131072;

                        if ((entities[18] & 0x20000) == 0) {
                            // cameraSpanZ is under 131072, so >> 16 gives 0 or 1, and adding 1 mod 2
                            // picks the other half. The position passed is 65536 ahead of the
                            // camera, wrapped; this is skipped after finishing.
                            setPosition(((cameraSpanZ >> 16) + 1) % 2, (cameraZ + 65536) % trackLength);
                        }

                        // Finish
                        if ((entities[18] & 0x20000) != 0 && animFrame2 == 1) {
                            animFrame2++;
                        } else if (((entities[18] & 0x20000) != 0 && (heldKeys & 0x10) != 0)
                                || (((entities[18] & 0x20000) != 0)
                                && ((this.animFrame - 50) > animPhaseB))) {
                            // The race ends when heldKeys bit 0x10 is set or 50 frames have
                            // passed beyond animPhaseB. Resources are freed, and screen 27 is
                            // entered with altTable and pendingAction 25.
                            freeAllResources();
                            activeTable = altTable;
                            pendingAction = 25;
                            screenId = nextScreen = 27;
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
                showMessage(null, null);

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

                frameDelay = 0L;
            }
        }

        // Draw status line
        if (labelsDirty == 1 && actionDone == 0) {
            // Fill line
            labelsDirty = 0;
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
        frameDrawn = true;

        // Sleeps 30 ms on the thread that called paint after every drawn frame. An interruption is
        // ignored, and the frame still counts.
        try {
            Thread.sleep(30);
        } catch (Exception ex) {
        }
    }
}
