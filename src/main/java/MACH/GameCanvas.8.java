/*
 * Loads settings from the "SB" resource and two 35-entry tables from "D16", sets up an off-screen
 * image buffer, then runs a staged loader and a focus-driven sound trigger. initialize must run
 * first, because it builds the arrays, tables and buffer the other methods read. updateState moves
 * phase through three loading stages while cursor tracks progress, and after phase reaches 7 it
 * updates focus and display state on each call. processKey uses the dotPhase, hoverY and skipFrame
 * values stored by updateState, and does nothing until loading has finished.
 */
package MACH;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Same as Canvas, only that it allows to render in an off-screen buffer.
 */
public class GameCanvas extends Canvas implements Runnable, PlayerListener {


    /**
     * Reset to 0 on every updateState call made while loading is unfinished.
     */
    public long elapsed;

    public long startTime;


    public long lastTime = 0L;

    /**
     * Sets the clip rectangle and the size of the off-screen image in initialize.
     */
    public static int screenWidth = 128;
    public static int screenHeight = 127;
    public Command leftCommand = null;
    public Command cancelCommand = null;
    public Command helpCommand = null;
    /**
     * Maps leftCommand to key code 32768 and cancelCommand to 32769. A command equal to
     * cancelCommand2 or helpCommand is checked first and leaves keyCommand unchanged.
     */
    private CommandListener commandListener = new CommandListener() {

        @Override
        public void commandAction(Command c, Displayable d) {
            if (c != cancelCommand2 && c != helpCommand) {
                if (c == leftCommand) {
                    keyCommand = 32768;
                } else if (c == cancelCommand) {
                    keyCommand = 32769;
                }
            }
        }



    };
    public int frame = 0;

    public Graphics bufferGraphics2;
    public Image bufferImage;
    public Graphics bufferGraphics;



    /**
     * Bit set of finished loading stages: 1 for segments, 2 for slots, 4 for text, so 7 means all
     * three are done.
     */
    public int phase = 0;
    /**
     * Progress index across segments, then slots, then text entries.
     */
    public int cursor = 0;

    /**
     * processKey plays a sound only while this is 1, and it passes the value on to playSound.
     */
    public int mode = 1;
    public byte currentTrack;
    public byte effectsVolume;
    public byte[] mapData;
    public byte colorFlag;
    public byte[] soundTypes;
    public StringBuffer[] labels2;
    public short[] attributes;
    public Player music;
    public ByteArrayInputStream[] soundData;
    public static StringBuffer[] labels3;
    public int[] playerStates;
    public int[] keyTimes;
    public int currentKeys;
    public int[] activeTable;
    public RandomSource animA;
    public RandomSource random;
    public byte keyMask;
    /**
     * Gives lastRow its start value in initialize: 26 - 1 = 25.
     */
    public int currentScreen = 26;
    public int lastRow = 0;
    public int defaultRowCount = 26;
    public int[] heights;
    public int[] frameTable;
    public int displayMode = 1;
    public int wasFocused;
    public int pendingDisplayMode;
    public int skipFrame;
    /**
     * -1 means nothing is focused, and processKey then never plays.
     */
    public int focusIndex = -1;
    public int hoverIndex = -1;


    public int hoverY;
    public int dotPhase;

    public int[] defaultFrames;
    public int[] defaultStack;
    public byte[] slotOwners;
    public short[][] layerA;
    public short[][] collisionLayers;
    public short[][] animLayers;
    public short[][] layerD;
    public short[][] frameX;
    public short[][] effectLayers;
    public Image[] tileImages;

    public byte dirty;
    public byte[] saveBuffer;

    public boolean hasFocus = false;

    public int exitFlag = 0;


    public void initialize() {
        setCommandListener(this.commandListener);
        currentTrack = -1;
        try {
            // SB is read in order: one byte for effectsVolume, a short map length and that many
            // map bytes, one byte count and that many sound-type bytes, twice that many shorts,
            // one byte label count, then zero-terminated labels. Any exception is swallowed, so
            // later fields keep their defaults; for example, colorFlag stays 0 if the read fails
            // before it.
            InputStream sbStream = getClass().getResourceAsStream("SB");
            effectsVolume = (byte) sbStream.read();
            short mapLength = readShort(sbStream);
            mapData = new byte[mapLength];
            readBytes(sbStream, mapData, 0, mapLength);
            colorFlag = (byte) sbStream.read();
            soundTypes = new byte[colorFlag];
            readBytes(sbStream, soundTypes, 0, colorFlag);
            // Two shorts per sound type, so 5 types give 10 attribute values.
            attributes = new short[colorFlag << 1];
            readShorts(sbStream, attributes, 0, colorFlag << 1);
            int count = sbStream.read();
            labels2 = new StringBuffer[count];
            for (int index = 0; index < count; index++) {
                labels2[index] = new StringBuffer();
                for (int ch = sbStream.read(); ch != 0; ch = sbStream.read()) {
                    labels2[index].append((char) ch);
                }
            }
            sbStream.close();
        } catch (Exception e) {
        }

        allocatePlayers(2, colorFlag);
        playerStates = new int[16];
        keyTimes = new int[16];
        resetKeys();
        setClipRect(0, 0, screenWidth, screenHeight);

        // Thirteen parallel per-slot arrays, indexed by the same slot number; every owner entry
        // starts at -1.
        slotOwners = new byte[13];
        layerA = new short[13][];
        collisionLayers = new short[13][];
        animLayers = new short[13][];
        layerD = new short[13][];
        frameX = new short[13][];
        effectLayers = new short[13][];
        tileImages = new Image[13];
        for (int slot = 0; slot < 13; ) {
            slotOwners[slot++] = -1;
        }
        // Six save bytes, all set to -1, with dirty cleared.
        saveBuffer = new byte[6];
        dirty = 0;
        for (int n = 0; n < 6; ) {
            saveBuffer[n++] = -1;
        }
        labels3 = new StringBuffer[20];
        registerCanvas(this);
        lastRow = currentScreen - 1;
        animA = new RandomSource();
        random = new RandomSource();
        defaultFrames = new int[35];
        defaultStack = new int[35];
        InputStream stream = openResource("D16");
        // Skips a fixed 1144-byte prefix before reading the two tables in sequence.
        skipBytes(stream, 1144);
        readInts(stream, defaultFrames, 0, 35);
        readInts(stream, defaultStack, 0, 35);
        closeStream(stream);
        // updateState switches activeTable back to defaultFrames when it restores screen 0.
        activeTable = defaultFrames;
        bufferImage = Image.createImage(screenWidth, screenHeight);
        bufferGraphics2 = bufferImage.getGraphics();
        // Both graphics fields refer to the same off-screen graphics.
        bufferGraphics = bufferGraphics2;


    }

    /**
     * Bits 1, 2 and 4 of phase mark the finished loading stages; once phase is 7,
     * the player state and focus flags are updated instead.
     */
    public void updateState() {
        if (phase == 7) {
            // hasFocus is cleared at the end only if exitFlag has not changed since this snapshot.
            // The check runs while synchronized on this.
            int lastExit = exitFlag;

            dotPhase = getPlayerState(0);
            if (hasFocus) {
                // hoverY of 1 stops processKey from playing until a key press clears it.
                hoverY = 1;
                wasFocused = 1;

            } else {

                if (currentKeys != 0) {
                    hoverY = 0;
                }

                // A nonzero skipFrame suspends the mode updates for exactly one call, because it
                // is reset to 0 below.
                if (skipFrame == 0) {
                    // Losing focus resets displayMode to 1. If currentScreen is 0, it also
                    // restores the default table with 18 rows.
                    if (wasFocused == 1) {


                        wasFocused = 0;
                        displayMode = 1;
                        if (currentScreen == 0) {

                            activeTable = defaultFrames;
                            currentScreen = 18;
                            defaultRowCount = 18;
                        }
                    }
                    // A pending mode is applied only when it equals 1.
                    if (pendingDisplayMode == 1) {

                        displayMode = pendingDisplayMode;
                        pendingDisplayMode = 0;
                    }
                }
                skipFrame = 0;
            }
            synchronized (this) {
                if (lastExit == exitFlag) {
                    hasFocus = false;
                }
            }
        } else {
            elapsed = 0L;
            // Counted before this call's load step runs.
            int total = getSlotCount() + getTextSlotCount() + getSegmentCount();

            if ((phase & 1) == 0) {
                if (loadNextSegment()) {
                    cursor = getSegmentCount() - 1;
                    phase |= 1;
                }
            } else if ((phase & 2) == 0) {
                // Raises cursor to at least the segment count. With 4 segments and 3 slots, cursor
                // is 4 while slots load and 3 - 1 + 4 = 6 once they finish.
                if (cursor < getSegmentCount()) {
                    cursor = getSegmentCount();
                }
                if (loadNextSlot()) {
                    cursor = getSlotCount() - 1;
                    cursor += getSegmentCount();
                    phase |= 2;
                }
            } else if ((phase & 4) == 0) {
                if (cursor < getSegmentCount() + getSlotCount()) {
                    cursor = getSegmentCount() + getSlotCount();
                }
                if (loadTextStep()) {
                    phase |= 4;
                }
            }

            // Runs once, on the call that completes the last stage, to put cursor on the final
            // index and reset frame.
            if (phase == 7) {
                cursor = total - 1;
                frame = 0;
            }
        }

    }

    /**
     * Starts the sound of the focused entry while it stays focused, otherwise stops
     * the running sound (state 400 means started).
     */
    public void processKey() {


        if (phase == 7) {
            int lastExit = exitFlag;
            // A sound starts only if focusIndex already equalled hoverIndex. When focus moves to
            // entry 3, the first call only records hoverIndex = 3, and the next call with the same
            // focus plays it.
            if (mode == 1 && focusIndex != -1 && hoverY != 1 && skipFrame == 0 && focusIndex == hoverIndex) {
                // Skips a restart while the sound is already running.
                if (dotPhase != 400) {
                    playSound(focusIndex, 0, mode, 1);
                }
            } else {
                if (dotPhase == 400) {
                    stopPlayer(0);
                }
                hoverIndex = focusIndex;
            }

        }

    }

}
