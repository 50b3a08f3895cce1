/*
 * Builds the starting state for a GameCanvas that also runs as a Runnable and a media
 * PlayerListener. initVoices reads several preset tables and a 256-byte sine table from the
 * resource "D27". It then fills voiceData, a flat array of sixteen 27-int records, configuring the
 * first eight from those tables. After that it seeds lineA, lineB, colorTable and columnPhase, and
 * acquires banks for the first four records. muteVoice later edits one record in place, so it
 * assumes initVoices has already sized voiceData. noteTable, freqTable, trackWidth, trackLength
 * and sineTable must be set before initVoices runs.
 */
package MACH;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameView extends GameCanvas implements Runnable, PlayerListener {
    public long lastFrameTime;
    public static boolean globalFlag = false;
    public Graphics graphics;
    public byte stateByte;
    public int counter = 0;
    public static int counter2;
    public int cameraX3;
    public int[] freqTable;
    public int[] noteTable;
    public int flags;
    public int[] voiceData;
    public int bonusValue;
    public int bufferLen;
    public int[] attackTable;
    public int[] decayTable;
    public int[] lengthTable;
    public int[] lfoTable;
    public int[] patchTable;
    public int trackWidth;
    public byte[] sineTable;
    public int clipX;
    public int clipY;
    public int[] columnPhase;
    public int trackLength;
    public int[] lineA;
    public int[] lineB;
    public int[] colorTable;

    /**
     * Indexes sineTable with the low eight bits of i, negates the entry when i exceeds 256, and
     * scales it by 655; for example i = 300 gives idx 44 and returns -sineTable[44] * 655.
     */
    private int sinq(int i) {
        int idx = (i & 255);
        return (i > 256 ? -this.sineTable[idx] : this.sineTable[idx]) * 655;
    }

    private void initVoices(int presetIdx) {
        this.attackTable = new int[8];
        this.decayTable = new int[8];
        this.lengthTable = new int[8];
        this.lfoTable = new int[2];
        this.patchTable = new int[48];
        InputStream stream = this.openResource("D27");
        // The stream is read in sequence, so the five int tables must be read in exactly this
        // order after skipping 835 bytes.
        this.skipBytes(stream, 835);
        this.readInts(stream, this.attackTable, 0, 8);
        this.readInts(stream, this.decayTable, 0, 8);
        this.readInts(stream, this.lengthTable, 0, 8);
        this.readInts(stream, this.lfoTable, 0, 2);
        this.readInts(stream, this.patchTable, 0, 48);
        closeStream(stream);
        this.voiceData = new int[432];
        stream = this.openResource("D27");
        this.skipBytes(stream, 1131);
        // Fills the existing sineTable in place from byte 1131 of a fresh stream; it does not
        // allocate it.
        this.readBytes(stream, this.sineTable, 0, 256);
        closeStream(stream);
        int offset = 0;
        // Wraps the camera position plus 768 into the track; with cameraX3 = 1000 and trackLength
        // = 1500 this gives 268.
        int startPos = (this.cameraX3 + 768) % this.trackLength;
        this.bonusValue = 0;
        this.bufferLen = 0;
        // Clears bit 32 of flags.
        this.flags &= -33;

        // each voice record is 27 ints
        int index;
        int base;
        // Resets all sixteen records, leaving fields 4, 5 and 20 at -1 and field 18 at 32768;
        // fields 22 to 26 are not touched here.
        for (index = 0, base = 0; index < 16; index++, base += 27) {
            this.voiceData[base] = 0;
            this.voiceData[1 + base] = 0;
            this.voiceData[2 + base] = 0;
            this.voiceData[3 + base] = 0;
            this.voiceData[6 + base] = 0;
            this.voiceData[7 + base] = 0;
            this.voiceData[8 + base] = 0;
            this.voiceData[9 + base] = 0;
            this.voiceData[10 + base] = 0;
            this.voiceData[11 + base] = 0;
            this.voiceData[12 + base] = 0;
            this.voiceData[13 + base] = 0;
            this.voiceData[14 + base] = 0;
            this.voiceData[16 + base] = 0;
            this.voiceData[15 + base] = 0;
            this.voiceData[17 + base] = 0;
            this.voiceData[19 + base] = 0;
            this.voiceData[21 + base] = 0;
            this.voiceData[20 + base] = -1;
            this.voiceData[18 + base] = 32768;
            this.voiceData[4 + base] = -1;
            this.voiceData[5 + base] = -1;
        }

        index = presetIdx;
        base = 0;

        // Voice 0 uses the argument for fields 0 and 1, while later voices take
        // noteTable[(voice+1)%8] and freqTable[(voice+1)%4]. Because field 0 also indexes the
        // eight-entry tables, every preset must fall in 0..7.
        for (int voice = 0; voice < 8; voice++, base += 27) {
            this.voiceData[21 + base] = 7 - voice;
            this.voiceData[base] = presetIdx;
            this.voiceData[1 + base] = index;
            this.voiceData[2 + base] = offset << 8;
            this.voiceData[3 + base] = 10240;
            this.voiceData[9 + base] = voice == 0 ? 608 : 0;
            this.voiceData[5 + base] = startPos;
            this.voiceData[4 + base] = (this.voiceData[5 + base] + 131072) % 131072;
            this.voiceData[22 + base] = this.attackTable[presetIdx];
            this.voiceData[23 + base] = this.decayTable[presetIdx];
            this.voiceData[24 + base] = this.lengthTable[presetIdx];
            // With trackWidth 256, the offset steps 0 to 160, which exceeds 128 and so drops to
            // -112. Voices therefore alternate between -112 and 48, and startPos becomes
            // Integer.MAX_VALUE for every voice after the first wrap.
            offset += 5 * this.trackWidth >> 3;
            if (offset > this.trackWidth >> 1) {
                offset = -7 * (this.trackWidth >> 4);
                startPos = Integer.MAX_VALUE;
            }

            presetIdx = this.noteTable[(voice + 1) % 8];
            index = this.freqTable[(voice + 1) % 4];
        }

        // Overrides fields 5 and 4 of record 1 (indices 32 and 31) with a position 18432 ahead of
        // the camera.
        this.voiceData[32] = (this.cameraX3 + 18432) % this.trackLength;
        this.voiceData[31] = (this.voiceData[32] + 131072) % 131072;
        this.projectPoint(this.voiceData[2], this.voiceData[3], (this.voiceData[4] + 131072) % 131072, false);

        for (index = 0; index < 6; index++) {
            this.randomizeEntry(index, this.clipX, this.clipY, this.lineA);
        }

        for (index = 0; index < 6; index++) {
            this.randomizeEntry(index, 0, 0, this.lineB);
        }

        for (index = 0; index < 20; index++) {
            this.randomizeEntry(index, 0, 0, this.colorTable);
        }

        for (index = 0; index < 4; index++) {
            // Spaces the four phases 6144 apart past record 0's field 5.
            this.columnPhase[0 + 1 * index] = this.voiceData[5] + (index + 1) * 24576 / 4;
        }

        // Steps one record at a time over the first four records, passing 1 + 2 * field 1.
        for (index = 0; index < 108; index += 27) {
            this.acquireBank(1 + (this.voiceData[1 + index] << 1));
        }

    }

    /**
     * Acts only while field 11 of the record is zero. For voice 0 it also sets bits 128 and 256
     * and clears bit 16 of field 18. Field 18 of every muted voice then loses bits 1024 and 16384
     * and gains bit 64, and field 9 becomes 614.
     */
    private void muteVoice(int voiceIndex) {
        int base = voiceIndex * 27;
        if (this.voiceData[11 + base] == 0) {
            if (voiceIndex == 0) {
                this.voiceData[18] |= 384;
                this.voiceData[18] &= -17;
            }

            this.voiceData[26 + base] = 10;
            if (voiceIndex == 0) {
                // Voice 0 only loses 10 from field 24, while other voices have it zeroed.
                this.voiceData[24 + base] -= 10;
            } else {
                this.voiceData[24 + base] = 0;
            }

            this.voiceData[18 + base] &= -17409;
            this.voiceData[9 + base] = 614;
            this.voiceData[18 + base] &= -17409;
            this.voiceData[18 + base] |= 64;
        }

    }

}
