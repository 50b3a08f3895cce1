/*
 * Runs a frame loop on its own thread. Each frame it advances state, requests a repaint and spins
 * until paint sets frameDrawn, then handles input and yields until frameDelay milliseconds have
 * passed since the frame began. It also loads sound clips from one packed resource into memory by
 * per-slot lists and plays them through a single shared Player, whose index is kept in keyState.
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
     * While true, run skips updates and only yields, but it still checks midlet.state so the app
     * can exit.
     */
    public boolean suspended = false;
    public long elapsed = 0L;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * Handshake with the paint side: run clears it before repaint and spins until it becomes true
     * again, so updateState and processInput never overlap a frame being drawn.
     */
    public static boolean frameDrawn = false;
    public int counter3 = 0;
    public StringBuffer messageText = null;
    public StringBuffer messageTitle = null;
    public int frame = 0;
    public Graphics bufferGraphics;
    public Graphics screenGraphics;
    public int loadProgress = 0;
    public int animTick = 0;
    public int difficulty = 1;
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
    public byte[] levelCounter;
    public byte reloadNeeded;
    /**
     * Per sound index, selects the entry of mimeTypes used to create its Player.
     */
    public byte[] rowFlags;
    public StringBuffer[] mimeTypes;
    /**
     * Pairs per sound index: element 2*i is the skip offset into resource "S0" and element 2*i+1
     * is the clip length in bytes.
     */
    public short[] rowOffsets;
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
    public int keyState;
    /**
     * Number of sound slots allocated by allocTrackSlots; playSound compares the index against it.
     */
    public int counter4 = 0;
    public static Font font;
    /**
     * Widest line width drawn by the latest drawWrappedText call.
     */
    public static int counter2;
    /**
     * Texts inserted by drawWrappedText for "&N" markers; N counts from 1, so "&3" uses hints[2].
     */
    public static StringBuffer[] hints;
    /**
     * Character offset where the next page starts when drawWrappedText pages with flag 4; reset to
     * 0 after the last page.
     */
    public static int gameHeight;
    public int cameraX;
    /**
     * Shared write cursor of both 16-entry key ring buffers, kept in 0..15 by masking.
     */
    public int cameraY;
    /**
     * Bit mask of keys currently held: set on press, cleared on release.
     */
    public int inputLatch;
    public int inputFlags;
    /**
     * Ring buffer of press bits per slot; bits are ORed in, so they accumulate until other code
     * clears the slot.
     */
    public int[] keyHeld;
    public int[] keyPressed;
    public int itemSpacing;
    public int previousKeys;
    public int keyPressed2;
    public int digitKey;
    public int repeatCount;
    /**
     * Maps a key index from mapKeyCode to the bit mask passed to onKeyDown and onKeyUp; it must
     * cover indices 0 to 34.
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
    public int screenId = 26;
    public int prevScreen = 0;
    public int layoutHeight = 26;
    public int hint;
    public int layoutFlags = 0;
    public int textHeight = 0;
    public byte drawMode = 0;
    public byte commandState = 0;
    public byte selectionState;
    public byte hideState = 0;
    public byte savedScreen = 0;
    public int frameTick = 0;
    public int pendingScreen = 0;
    public int menuResult = 0;
    public int pendingAction = 0;
    public int pendingStep = 1;
    public int lastStep = 1;
    public int rowHeight = 0;
    public int rowIndex = -1;
    public int inputCounter = 0;
    public int[] entryX;
    public int[] hitX;
    public Image[] entryImages;
    public int[] entryHeights;
    public int[] entryStates;
    public int entryCursor = 0;
    public int filledSlots = 0;
    public int maxItems = 0;
    public int scrollOffset;
    public int scrollTarget;
    public boolean showScrollArrows;
    public int currentFlags = 0;
    public int[] dataTable;
    public int cursorCol;
    public StringBuffer inputText;
    public int lastTick;
    public int lastDigit;
    public int[] savedRows;
    public int[] cheatCode = {56, 52, 56, 51, 54, 51, 49, 54};
    public int cheatIndex;
    public byte musicOn = 0;
    public byte maxUnlocked = 0;
    public int selectedLevel = 0;
    public int shuffleCounter = 0;
    public int cursorIndex;
    public int lastCursor;
    public int cursor;
    public int currentTile;
    public int currentGroup;
    public int colKey;
    public int[] groupTable;
    public int[] noteTable;
    public int gameOver = 0;
    public int colorBase;
    public int pendingEvent;
    public int currentColor;
    public int[] lengthTable = {3, 4, 5, 5, 6, 6, 8, 8};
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
    public int countdown;
    public int scrollOffset2 = 128;
    public int horizonY;
    public byte[] sineTable;
    public int fogStart;
    public int fogSlope;
    public int fogBase;
    public int clipX;
    public int clipY;
    public int screenScale;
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
    public int commandTotal;
    public int hoverIndexA;
    public int hoverIndexB;
    public boolean paused;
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
    public byte[] dirtyFlags;
    public StringBuffer[][] menuTexts;
    public int menuPage = 0;
    public int[][] paletteRows;
    public MACH midlet;
    public boolean forceRedraw = false;
    public int stateVersion = 0;

    /**
     * The midlet's state is checked at the top of every pass, including suspended passes, so a
     * state of 0 always ends the thread after destroyApp and notifyDestroyed.
     */
    public final void run() {
        this.removeCommand(null);
        this.setFullScreenMode(true);
        Thread.currentThread();

        do {
            if (this.midlet.state == 0) {
                this.midlet.destroyApp(false);
                this.midlet.notifyDestroyed();
                return;
            }

            if (!this.suspended) {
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
                this.processInput();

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
        // counter3 is set to 1 along with the title and text; other code reads these fields.
        this.counter3 = 1;
        this.messageTitle = title;
        this.messageText = text;
    }

    public final synchronized void playerUpdate(Player player, String event, Object eventData) {
        if (event.compareTo("endOfMedia") == 0) {
            // When a clip ends on its own the player is released and keyState goes back to -1, so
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
            int low = this.levelCounter[this.musicSlot << 1];
            int high = this.levelCounter[(this.musicSlot << 1) + 1];
            int offset = low + (high << 8);
            return this.levelCounter[offset];
        }
    }

    // Loads one more sound of the current slot; true once all are loaded.
    private boolean loadNextSound() {
        if (-1 == this.musicSlot) {
            return true;
        } else {
            int offset = this.levelCounter[this.musicSlot << 1];
            int high = this.levelCounter[(this.musicSlot << 1) + 1];
            offset += high << 8;
            // The list of indices starts one byte after the count, and loadedSoundCount picks the
            // next entry, so repeated calls walk the list in order.
            int soundIndex = this.levelCounter[offset + 1 + this.loadedSoundCount];

            try {
                InputStream stream;
                (stream = this.getClass().getResourceAsStream("S0")).skip((long)this.rowOffsets[soundIndex << 1]);
                int length = this.rowOffsets[1 + (soundIndex << 1)];
                this.loadSound(soundIndex, stream, length);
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

            int offset = this.levelCounter[slot << 1];
            int high = this.levelCounter[(slot << 1) + 1];
            offset += high << 8;

            try {
                int length = 0;

                // Unlike loadNextSound, this loads every sound of the slot in one call; an
                // exception ends the loop early, yet musicSlot is still set to the new slot.
                for(int remaining = this.levelCounter[offset++]; remaining > 0; --remaining) {
                    int soundIndex = this.levelCounter[offset++];
                    InputStream stream;
                    (stream = this.getClass().getResourceAsStream("S0")).skip((long)this.rowOffsets[soundIndex << 1]);
                    length = this.rowOffsets[1 + (soundIndex << 1)];
                    this.loadSound(soundIndex, stream, length);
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
            int offset = this.levelCounter[this.musicSlot << 1];
            int high = this.levelCounter[(this.musicSlot << 1) + 1];
            offset += high << 8;
            int remaining = this.levelCounter[offset++];

            while(true) {
                while(0 != remaining) {
                    // Clearing both the stream and the bytes makes loadSound read the clip again
                    // the next time it is requested.
                    this.clearTrack(this.levelCounter[offset++]);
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
    private void allocTrackSlots(int count) {
        if (count > 0) {
            this.soundStreams = new ByteArrayInputStream[count];
            this.soundData = new byte[count][];
            this.counter4 = count;
            // No sound is playing right after allocation, so setVolume ignores the player until
            // playSound succeeds.
            this.keyState = -1;

            for(int index = 0; index < this.counter4; ++index) {
                this.soundStreams[index] = null;
            }

        }
    }

    private void loadSound(int index, InputStream stream, int length) throws Exception {
        // Only an empty slot is read; a sound already in memory is not read again from the stream.
        if (this.soundStreams[index] == null) {
            byte[] data = new byte[length];
            stream.read(data, 0, length);
            this.soundData[index] = data;
            this.soundStreams[index] = new ByteArrayInputStream(this.soundData[index]);
            // Creating a player here replaces the shared player reference, so it ends up pointing
            // at the last sound loaded.
            this.player = Manager.createPlayer(this.soundStreams[index], this.mimeTypes[this.rowFlags[index]].toString());
        }

    }

    private void playSound(int index, int volume, int loopCount) {
        // A volume of 0 skips playback entirely rather than starting a muted clip.
        if (0 != volume) {
            if (index <= this.counter4) {
                try {
                    if (null != this.player) {
                        this.player.stop();
                    }

                    if (this.soundStreams[index] == null) {
                        // The stream is rebuilt from soundData when it was dropped, as long as the
                        // bytes are still there.
                        this.soundStreams[index] = new ByteArrayInputStream(this.soundData[index]);
                    }

                    // reset rewinds the ByteArrayInputStream to its start, so a clip can be played
                    // again from the beginning.
                    this.soundStreams[index].reset();
                    this.player = Manager.createPlayer(this.soundStreams[index], this.mimeTypes[this.rowFlags[index]].toString());
                    this.player.realize();

                    // Both waits spin with yield until the state change is seen, blocking the
                    // calling thread meanwhile.
                    while(Player.REALIZED != this.player.getState()) {
                        Thread.currentThread();
                        Thread.yield();
                    }

                    this.player.setLoopCount(loopCount);
                    this.player.start();

                    while(Player.STARTED != this.player.getState()) {
                        Thread.currentThread();
                        Thread.yield();
                    }

                    this.keyState = index;
                    VolumeControl control;
                    (control = (VolumeControl)((Controllable)this.player).getControl("VolumeControl")).setMute(false);
                    // The caller's volume is scaled by 99, so volume 1 gives level 99;
                    // VolumeControl levels run from 0 to 100.
                    control.setLevel(volume * 99);
                } catch (Exception e) {
                    // Any failure while creating or starting the player leaves keyState at -1, as
                    // if nothing were playing.
                    this.keyState = -1;
                }
            }
        }
    }

    private void setVolume(int level) {
        if (null != this.player) {
            if (-1 != this.keyState) {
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

    private void clearTrack(int index) {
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

        // keyState is cleared even when stopping or closing throws, so later volume calls treat
        // the player as idle.
        this.keyState = -1;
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
            value = (short)stream.read();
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
            // Returns how many bytes were actually skipped, which may be fewer than asked, or -1
            // on an error.
            return (int)stream.skip((long)count);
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
        Object placeholder = null;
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
        Object placeholder = null;
        // Uses the same slot-plus-one numbering as saveRecord.
        ++slot;

        byte[] record;
        try {
            RecordStore store;
            int count;
            // Opening without create throws when the store does not exist, which ends in the catch
            // and returns null, just like a store with too few records.
            if ((count = (store = RecordStore.openRecordStore(storeName, false)).getNumRecords()) < slot) {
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
            // Paging resumes from the offset saved in gameHeight by the previous paged call.
            str = str.substring(gameHeight);
        }

        int pos = 0;
        int consumed = 0;
        StringBuffer line = new StringBuffer();
        int total = str.length();
        counter2 = 0;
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

            width = font.stringWidth((new StringBuffer()).append(word).append(line.toString()).toString()) + line.length() * 0;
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
                        int shift = 0;
                        if ((anchor & 1) != 0) {
                            shift = shown.length() * 0 >> 1;
                        }

                        g.setColor(color);
                        g.drawString(shown, x - shift, y, anchor);
                    }

                    if ((width = font.stringWidth(shown) + shown.length() * 0) > counter2) {
                        counter2 = width;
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
                    gameHeight += pos - word.length();
                } else {
                    gameHeight = 0;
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
        if (this.digitKey == keyCode) {
            ++this.repeatCount;
        } else {
            this.repeatCount = 1;
        }

        this.digitKey = keyCode;
        int key = this.mapKeyCode(keyCode);
        this.onKeyDown(this.activeTable[key]);
    }

    // Key bits are also queued in 16-entry ring buffers
    private void onKeyDown(int bits) {
        this.inputLatch |= bits;
        int[] queue = this.keyHeld;
        // The slot is taken at the current cursor before the cursor advances, and the mask keeps
        // the cursor within the 16 entries.
        int index = this.cameraY++;
        queue[index] |= bits;
        this.cameraY &= 15;
    }

    private void onKeyUp(int bits) {
        // -bits - 1 equals ~bits, so only the released bits are cleared. Example: bits 4 give a
        // mask of -5, which clears bit 2 alone.
        this.inputLatch &= -bits - 1;
        int[] queue = this.keyPressed;
        int index = this.cameraY++;
        // Releases go to their own buffer but use the same cursor as presses, so each press or
        // release takes the next shared slot.
        queue[index] |= bits;
        this.cameraY &= 15;
    }
}
