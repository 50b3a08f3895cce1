/*
 * Drives a game canvas. loadResources reads packed layout data, labels and two int tables from
 * bundled resources. updateState runs a three-stage incremental loader until loadProgress reaches
 * 7, then tracks player state and screen switching. processInput starts or closes sound playback
 * depending on the current focus. hideNotify and showNotify reset the shared frame and animTick
 * counters, and stateVersion lets updateState detect a visibility change that happened while it
 * ran.
 */
package MACH;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameView extends GameCanvas implements Runnable, PlayerListener
{
    /**
     * Pauses and resets the frame counters. It sets forceRedraw, so the next post-load updateState
     * sets lockState and resumePending to 1. It also bumps stateVersion so that an update already
     * running keeps that flag set.
     */
    public final void hideNotify()
    {
        paused = true;
        animTick = 0;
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
        animTick = 0;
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
        lastSlot = -1;
        try
        {
            InputStream is = getClass().getResourceAsStream("SB");
            colorIndex = (byte)is.read();
            short s = readShort(is);
            packedData = new byte[s];
            readBytes(is, packedData, 0, s);
            flags = (byte)is.read();
            rowFlags = new byte[flags];
            readBytes(is, rowFlags, 0, flags);
            // Two offsets per row: with flags = 3 this reads 6 shorts.
            rowOffsets = new short[flags << 1];
            readShorts(is, rowOffsets, 0, flags << 1);
            int i = is.read();
            labelLines = new StringBuffer[i];
            for(int j = 0; j < i; j++)
            {
                labelLines[j] = new StringBuffer();
                int l;
                // Each label is a zero-terminated sequence of single-byte characters
                for(l = is.read(); l != 0; l = is.read())
                {
                    labelLines[j].append((char)l);
                }

            }

            is.close();
        }
        catch(Exception exception) { }
        allocTrackSlots(flags);
        keyHeld = new int[16];
        keyPressed = new int[16];
        clearSlots();
        setClipRect(0, 0, screenWidth, screenHeight);
        bankSlots = new byte[32];
        frameMapA = new short[32][];
        frameMapB = new short[32][];
        frameMapC = new short[32][];
        frameMapD = new short[32][];
        frameMapE = new short[32][];
        frameMapF = new short[32][];
        bankImages = new Image[32];
        // Every bank slot starts at -1, matching lastSlot above.
        int k = 0;
        for(; k < 32; k++)
        {
            bankSlots[k] = -1;
        }

        dirtyFlags = new byte[6];
        fillValue = 0;
        int i1 = 0;
        for(; i1 < 6; i1++)
        {
            dirtyFlags[i1] = -1;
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
     * Once loadProgress is 7, it refreshes timeLeft and settles the lock and resume flags; a
     * pending resume on screen 0 switches to screen 18 with altTable active. Before that, each
     * call advances one loader stage and lifts animTick to the count of resources finished. For
     * example, with 4 track resources and 6 banks, animTick reaches 3, then 9, then k - 1.
     */
    private void updateState()
    {
        if(loadProgress == 7)
        {
            // Snapshot of stateVersion: if hideNotify runs during this update, the early return
            // keeps forceRedraw set, so the next call takes the redraw path again.
            int i = stateVersion;
            timeLeft = getPlayerState();
            if(forceRedraw)
            {
                lockState = 1;
                resumePending = 1;
            }
            else
            {
                if(itemSpacing != 0)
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
                            layoutHeight = 18;
                        }
                    }
                    if(exitFlag == 1)
                        exitFlag = 0;
                }
                actionDone = 0;
            }
            if(i != stateVersion)
                return;
            forceRedraw = false;
        }
        else
        {
            lastFrameTime = 0L;
            int j = getBankCount() + getSlotCount();
            // k totals the resources of all three stages; animTick is set to k - 1 when the last
            // one finishes.
            int k = j + getTrackResourceCount();
            // Loading runs in three stages, each marked by one bit of loadProgress
            if((loadProgress & 1) == 0)
            {
                if(loadNextTrackPart())
                {
                    animTick = getTrackResourceCount() - 1;
                    loadProgress |= 1;
                }
            }
            else
            if((loadProgress & 2) == 0)
            {
                if(animTick < getTrackResourceCount())
                    animTick = getTrackResourceCount();
                if(loadNextBank())
                {
                    animTick = getBankCount() - 1;
                    animTick += getTrackResourceCount();
                    loadProgress |= 2;
                }
            }
            else if((loadProgress & 4) == 0)
            {
                if(animTick < getTrackResourceCount() + getBankCount())
                    animTick = getTrackResourceCount() + getBankCount();
                if(loadNextTextSlot())
                    loadProgress |= 4;
            }
            // Checked again in the same call, so finishing the final stage resets frame
            // immediately.
            if(loadProgress == 7)
            {
                animTick = k - 1;
                frame = 0;
            }
        }
    }

    /**
     * Only acts after loading. If difficulty is not 1, no item has focus, the state is locked, an
     * action is done, or the focus changed since the last call, it records the focus and closes
     * the player when timeLeft is 400. Otherwise it plays focusIndex unless timeLeft is 400. A
     * newly focused item therefore plays only on the following call.
     */
    private void processInput()
    {
        if(loadProgress != 7)
            return;
        if(difficulty != 1 || focusIndex == -1 || lockState == 1 || actionDone != 0 || focusIndex != lastSelected)
        {
            if(timeLeft == 400)
                closePlayer();
            lastSelected = focusIndex;
            return;
        }
        if(timeLeft == 400)
            return;
        playSound(focusIndex, difficulty, 1);
    }

    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public boolean paused = false;

    public static Font  font;
    public StringBuffer rightLabel = null;
    public Graphics graphics;
    public Graphics bufferGraphics;

    public byte[] packedData;
    public byte[] rowFlags;
    public StringBuffer[] labelLines;
    public short[] rowOffsets;
    public byte colorIndex;
    public byte flags;
    public int[] altTable;
    public int[] defaultRows;

    public int   frame = 0;
    public long  frameTime;
    /**
     * Starts at 0x1a, equal to layoutHeight's default of 26; updateState sets both to 18 together.
     */
    public  int   screenId = 0x1a;
    public int   prevScreen = 0;
    public int loadProgress = 0;
    public int animTick = 0;
    public int difficulty = 1;
    public int layoutHeight = 26;
    public byte colorOffset;
    public int[] activeTable;

    public int[] keyHeld;
    public int[] keyPressed;

    public int keyState;
    public long  lastFrameTime;
    public int previousKeys;
    public int currentKeys;

    public static StringBuffer[] hints;

    public LcgRandom inputSource;
    public LcgRandom randomA;

    public byte layerDepth = 0;

    public boolean forceRedraw = false;

    public int lockState;
    public int timeLeft;
    public int focusIndex = -1;
    public int lastSelected = -1;
    public int actionDone;
    public int resumePending;
    public int exitFlag;
    /**
     * Incremented by every hideNotify; updateState compares it before and after its post-load
     * work.
     */
    public int stateVersion = 0;
    public int itemSpacing;

    public byte lastSlot;
    public byte[] bankSlots;
    public short[][] frameMapA;
    public short[][] frameMapB;
    public short[][] frameMapC;
    public short[][] frameMapD;
    public short[][] frameMapE;
    public short[][] frameMapF;
    public Image[] bankImages;

    public byte[] dirtyFlags;
    public byte fillValue;

}
