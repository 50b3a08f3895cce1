/*
 * Sets up and updates a block of 16 records of 27 ints each, kept in compressedBlock and shared
 * through public fields. loadTables reads tables from resource "D15" at two fixed offsets, resets
 * every record, and then fills the first eight with starting values and positions along a track
 * taken modulo trackLength. triggerVoice later changes flag bits and counters of one record.
 * readSample maps an index to a scaled, signed wave table value. loadTables must run first,
 * because it allocates compressedBlock.
 */
package MACH;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public Command command = null;
    public Graphics bufferGraphics;
    public Image bufferImage;
    public int counter = 0;
    public int scrollX;
    public int[] valueTable;
    public int mode;
    public int[] mapData2;
    public int[] heights;
    public int collisionMask;
    /**
     * Holds the records, with record n starting at n * 27.
     */
    public int[] compressedBlock;
    public int playerFlags;
    public int playerLabelId;
    public int[] attack;
    public int[] decay;
    public int[] keyDownFrames;
    public int[] filter;
    public int[] gearSpeeds;
    public int pathLength;
    /**
     * loadTables reads into this array but does not allocate it, and readSample uses indices 0 to
     * 255.
     */
    public byte[] waveTable;
    public int[] segmentBases;
    public int trackLength;

    // looks up a wave table value and scales it; indices above 256 give the negated value
    public int readSample(int i) {
        // Masking keeps the index in 0..255, so 256 reads entry 0 unnegated while 257 reads entry
        // 1 negated; an entry of 3 at index 257 gives -1965.
        int sampleValue = waveTable[i & 0xFF];
        if (i > 256) sampleValue = -sampleValue;
        return sampleValue * 655;
    }

    // loads the voice tables and resets the 16 slots of 27 ints each
    public void loadTables(int frameSeq) {
        attack = new int[8];
        decay = new int[8];
        keyDownFrames = new int[8];
        filter = new int[2];
        gearSpeeds = new int[48];
        InputStream rStream = openResource("D15");
        skipBytes(rStream, 11996);
        readInts(rStream, attack, 0, 8);
        readInts(rStream, decay, 0, 8);
        readInts(rStream, keyDownFrames, 0, 8);
        readInts(rStream, filter, 0, 2);
        readInts(rStream, gearSpeeds, 0, 48);//16*3
        closeStream(rStream);

        // 432 = 16 records * 27 ints.
        compressedBlock = new int[432];

        rStream = openResource("D15");
        skipBytes(rStream, 12292);
        readBytes(rStream, waveTable, 0, 256);
        closeStream(rStream);

        int oppDrift = 0;
        int trackPos = (scrollX + 768) % trackLength;

        playerFlags = 0;
        playerLabelId = 0;
        collisionMask &= 0xFFFFFFDF;
        int slotIdx = 0;
        int theoreticalTopScore = 0;

        // Fields 22 to 26 are not set here and stay zero because the array is new.
        for (int tc = 0; tc < 16; tc++) {
            compressedBlock[slotIdx + 0]  = 0;
            compressedBlock[slotIdx + 1]  = 0;
            compressedBlock[slotIdx + 2]  = 0;
            compressedBlock[slotIdx + 3]  = 0;
            compressedBlock[slotIdx + 6]  = 0;
            compressedBlock[slotIdx + 7]  = 0;
            compressedBlock[slotIdx + 8]  = 0;
            compressedBlock[slotIdx + 9]  = 0;
            compressedBlock[slotIdx + 10] = 0;
            compressedBlock[slotIdx + 11] = 0;
            compressedBlock[slotIdx + 12] = 0;
            compressedBlock[slotIdx + 13] = 0;
            compressedBlock[slotIdx + 14] = 0;
            compressedBlock[slotIdx + 16] = 0;
            compressedBlock[slotIdx + 15] = 0;
            compressedBlock[slotIdx + 17] = 0;
            compressedBlock[slotIdx + 19] = 0;
            compressedBlock[slotIdx + 21] = 0;
            compressedBlock[slotIdx + 20] = -1;
            compressedBlock[slotIdx + 18] = 32768;
            compressedBlock[slotIdx + 4]  = -1;
            compressedBlock[slotIdx + 5]  = -1;
            slotIdx += 27;
        }

        theoreticalTopScore = frameSeq;
        // frameSeq and every heights value it later takes must lie in 0..7, because they index
        // attack, decay and keyDownFrames.
        for (int tc = 0; tc < 8; tc++) {
            int slot = tc * 27;
            compressedBlock[slot + 21] = 7 - tc;
            compressedBlock[slot + 0] = frameSeq;
            compressedBlock[slot + 1] = theoreticalTopScore;
            compressedBlock[slot + 2] = oppDrift << 8;
            compressedBlock[slot + 3] = 40 << 8;
            // Only record 0 gets 608 in field 9.
            compressedBlock[slot + 9] = (tc == 0) ? 608 : 0;
            compressedBlock[slot + 5] = trackPos;
            compressedBlock[slot + 4] = (compressedBlock[slot + 5] + 131072) % 131072;
            compressedBlock[slot + 22] = attack[frameSeq];
            compressedBlock[slot + 23] = decay[frameSeq];
            compressedBlock[slot + 24] = keyDownFrames[frameSeq];
            // With pathLength 64, the drift grows by 40 to 40, which is above 32, so it resets to
            // -28 and every later record gets position 0x7FFFFFFF. The drift then alternates
            // between 12 and -28.
            oppDrift += 5 * pathLength >> 3;
            if (oppDrift > (pathLength >> 1)) {
                oppDrift = -7 * (pathLength >> 4);
                trackPos = 0x7FFFFFFF;
            }
            // On the last pass the wrapped lookup of heights[0] is never stored.
            frameSeq = heights[(tc + 1) % 8];
            theoreticalTopScore = mapData2[(tc + 1) % 4];
        }

        // Record 1's position is overwritten after the loop.
        compressedBlock[27 + 5] = (scrollX + 18432) % trackLength;
        compressedBlock[27 + 4] = (compressedBlock[27 + 5] + 131072) % 131072;
        for (int i = 0; i < 4; i++) {
            // ((i + 1) * 24576) / 4 gives record 0's position plus 6144, 12288, 18432 and 24576,
            // so segmentBases needs at least four entries.
            segmentBases[0 + 1 * i] = compressedBlock[5] + (i + 1) * 24576 / 4;
        }
        // This call comes last, after record 1 has its final position.
        acquireSlot(1);
    }

    // updates the state flags of a slot whose field 11 is still zero
    public void triggerVoice(int slot) {
        int o = slot * 27;
        // Nothing here sets field 11, so repeated calls apply the changes again, and record 0
        // loses another 10 from field 24 each time.
        if (compressedBlock[o + 11] == 0) {
            if (slot == 0) {
                // Sets bits 256 and 128 and clears bit 16 (-17 is ~16).
                compressedBlock[18] |= 256 | 128;
                compressedBlock[18] &= -17;
            }
            compressedBlock[o + 26] = 10;
            if (slot == 0) compressedBlock[o + 24] -= 10;
            else compressedBlock[o + 24] = 0;
            compressedBlock[o + 18] &= ~(1024 | 16384);
            compressedBlock[o + 9] = 614;
            compressedBlock[o + 18] &= ~(1024 | 16384);
            compressedBlock[o + 18] |= 64;
        }
    }

}
