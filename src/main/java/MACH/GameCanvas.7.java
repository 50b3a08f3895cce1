/*
 * A canvas that keeps two on-demand caches filled from packed resources: 13 slots of sprite sheets
 * (an image plus six per-frame short tables) and 6 slots of string tables. Sprite and text ids put
 * the sheet or group index in the high 16 bits and the entry in the low 16. The maps slotOwners
 * and saveBuffer send an index to its cache slot, and any getter that finds no slot loads into
 * slot 0, evicting what was there. sortAndDrawSprites merges two position-sorted lists (27-int
 * records and 12 packed objects) and draws the farthest first. Menu commands only post a code into
 * pendingCommand.
 */
package MACH;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable, PlayerListener
{

    public long frameCount;

    public boolean finished = false;

    public Command leftCommand = null;

    public Command cancelCommand2 = null;

    public Command helpCommand = null;

    public StringBuffer rightLabel = null;

    private CommandListener commandListener = new CommandListener() {

        public void commandAction(Command command, Displayable displayable)
        {
            // cancelCommand2 and helpCommand are ignored; the other two commands store 0x8000 or
            // 0x8001 in pendingCommand instead of acting here.
            if(command == cancelCommand2)
                return;
            if(command == helpCommand)
                return;
            if(command == leftCommand)
            {
                pendingCommand = 0x8000;
                return;
            }
            if(command == cancelCommand)
            {
                pendingCommand = 0x8001;
                return;
            }
        }

    };

    public int frame = 0;

    public Graphics bufferGraphics2;

    public Image bufferImage;

    public Graphics bufferGraphics;

    public int cursor = 0;

    public byte currentTrack;

    public byte[] mapData;

    public short[] attributes;

    public Player music;

    public ByteArrayInputStream[] soundData;

    public static Font font;

    public static StringBuffer[] labels3;

    public RandomSource animA;

    public int scrollX;

    public long seed;

    public RandomSource clock;

    public byte enterFlag = 0;

    public byte flashTimer = 0;

    public int[] frameTable;

    public int[] heights2;

    public int flags2;

    public byte defaultsApplied;

    /**
     * Flat table of 16 records of 27 ints each: field 5 is the track position (-1 means absent),
     * field 18 holds flag bits, and fields 2 to 4 are fed to projectPoint for records 8 and up.
     */
    public int[] carStates;

    public int centerX;

    public int centerY;

    public int colorIndex;

    public int trackLength;

    public int[] indexTable;

    public int currentSegment;

    public int clipY;

    public int clipH;

    public int animFrame;

    /**
     * Two ints per object for 12 objects: the even word is a track position (0x7fffffff marks an
     * empty entry), and the odd word packs byte fields, with the kind in bits 16 to 23.
     */
    public int[] carOffsets;

    public int[] carSpeeds;

    public int[] activeIndices;

    public int activeCount;

    /**
     * Holds even indices into carOffsets, not times.
     */
    public int[] carTimes;

    public int countB;

    /**
     * Sheet index to cache slot; a negative value means the sheet is not loaded.
     */
    public byte[] slotOwners;

    /**
     * Per-slot, per-frame tables: layerA and collisionLayers give the frame's x and y inside the
     * sheet image, animLayers and layerD its width and height (bit 15 is kept as a flag), frameX
     * and effectLayers the anchor offset.
     */
    public short[][] layerA;

    public short[][] collisionLayers;

    public short[][] animLayers;

    public short[][] layerD;

    public short[][] frameX;

    public short[][] effectLayers;

    public Image[] tileImages;

    /**
     * Logical clip that drawSprite applies on top of the Graphics clip.
     */
    public int clipX;

    public int clipY2;

    public int clipWidth;

    public int clipHeight;

    public int loadIndex = 0;

    public byte dirty;

    /**
     * Text group to label slot, -1 for none; entry 0 may be -2 to ask for the header table.
     */
    public byte[] saveBuffer;

    public StringBuffer[][] labels;

    public int loadStep = 0;

    public int[][] groupTable;

    public MidletHost midlet;

    public boolean hasFocus = false;

    public int exitFlag = 0;

    // Gathers units and track objects inside the visible range, sorts them by track position and draws them.
    public void sortAndDrawSprites()
    {
        // The window runs from 4096 behind scrollX to 24576 ahead, wrapped on trackLength. With
        // trackLength 131072 and scrollX 2048, i = 129024 and j = 26624, so i > j and the wrapped
        // test below is used.
        int i = (scrollX - 4096 + trackLength) % trackLength;
        int j = (scrollX + 24576) % trackLength;
        activeCount = 0;
        // Bit 0x10 of record 0 is rebuilt on every call by the scan below.
        carStates[18] &= 0xffffffef;
        int k = 0;
        int l = 0;
        while(l < 16)
        {
            label0:
            {
                // Records 1 to 7 are listed only when flags2 bit 2 is set, the record is one of
                // the slots currentSegment+1, clipH or clipY+1, and it has a nonzero position or
                // carStates[21] is nonzero. Otherwise flag bits 2 and 4 are cleared.
                if(0 < l && l < 8)
                {
                    if((flags2 & 2) == 0 || l != currentSegment + 1 && l != clipH && l != clipY + 1 || carStates[k + 5] == 0 && carStates[21] == 0)
                    {
                        carStates[k + 18] &= 0xfffffff9;
                        break label0;
                    }
                    if(l == clipH && (carStates[k + 18] & 4) == 0 && (carStates[k + 18] & 2) == 0)
                        break label0;
                }
                // Any record from 8 up of type 51 whose position is below record 0's sets bit 0x10
                // on record 0.
                if(l >= 8 && carStates[k + 0] == 51 && carStates[k + 5] != -1 && carStates[5] > carStates[k + 5])
                    carStates[18] |= 0x10;
                int j1;
                // A record marked 0x8000 on the last call gets 0x18000. The 0x10000 bit lets an
                // already visible record pass even while record 0 has 0x20000 set, which otherwise
                // hides every record.
                if((carStates[k + 18] & 0x8000) != 0)
                    j1 = 0x18000;
                else
                    j1 = 0x8000;
                carStates[k + 18] &= 0xfffe7fff;
                if(((j1 & 0x10000) != 0 || (carStates[18] & 0x20000) == 0) && carStates[k + 5] != -1)
                {
                    int k1 = carStates[k + 5] % trackLength;
                    if(i < j)
                    {
                        if(k1 > i && k1 < j)
                        {
                            activeIndices[activeCount++] = l;
                            carStates[k + 18] |= j1;
                        }
                    } else
                    if(k1 > i && k1 < trackLength || k1 >= 0 && k1 < j)
                    {
                        activeIndices[activeCount++] = l;
                        carStates[k + 18] |= j1;
                    }
                }
            }
            l++;
            k += 27;
        }
        // After each swap, i2 is decremented and the inner loop is left, so the same position is
        // checked again with its new occupant. The result is ascending order by position unwrapped
        // against the window start: with a start of 129024, position 1000 counts as 132072 and
        // sorts after 130000.
        for(int i2 = 0; i2 < activeCount; i2++)
        {
            int j2 = carStates[activeIndices[i2] * 27 + 5] % trackLength;
            if(j2 < (scrollX - 4096 + trackLength) % trackLength)
                j2 += trackLength;
            for(int l2 = i2 + 1; l2 < activeCount; l2++)
            {
                int i3 = carStates[activeIndices[l2] * 27 + 5] % trackLength;
                if(i3 < (scrollX - 4096 + trackLength) % trackLength)
                    i3 += trackLength;
                if(i3 < j2)
                {
                    int k3 = activeIndices[l2];
                    activeIndices[l2] = activeIndices[i2];
                    activeIndices[i2] = k3;
                    i2--;
                    break;
                }
            }

        }

        countB = 0;
        for(int j3 = 0; j3 < 12; j3++)
        {
            // An object is skipped when its entry is empty, its low byte is nonzero, or
            // carSpeeds[j3] is still ahead of animFrame.
            if(carOffsets[j3 << 1] == 0x7fffffff || (carOffsets[(j3 << 1) + 1] & 0xff) != 0 || (carSpeeds[j3] - animFrame > 0))
                continue;
            int l3 = carOffsets[j3 << 1] % trackLength;
            if(i < j)
            {
                if(l3 > i && l3 < j)
                    carTimes[countB++] = j3 << 1;
                continue;
            }
            if(l3 > i && l3 < trackLength || l3 >= 0 && l3 < j)
                carTimes[countB++] = j3 << 1;
        }

        for(int i4 = 0; i4 < countB; i4++)
        {
            int j4 = carOffsets[carTimes[i4]] % trackLength;
            if(j4 < (scrollX - 4096 + trackLength) % trackLength)
                j4 += trackLength;
            int j6 = carOffsets[carTimes[i4] + 1] >> 16 & 0xff;
            // Kinds 102 to 106 are given the largest key, so they sort to the far end and are
            // drawn first, under everything else.
            if(j6 >= 102 && j6 <= 106)
                j4 = 0x7fffffff;
            for(int i5 = i4 + 1; i5 < countB; i5++)
            {
                int k5 = carOffsets[carTimes[i5]] % trackLength;
                if(k5 < (scrollX - 4096 + trackLength) % trackLength)
                    k5 += trackLength;
                int l6 = carOffsets[carTimes[i5] + 1] >> 16 & 0xff;
                if(l6 >= 102 && l6 <= 106)
                    k5 = 0x7fffffff;
                if(k5 < j4)
                {
                    int k4 = carTimes[i5];
                    carTimes[i5] = carTimes[i4];
                    carTimes[i4] = k4;
                    i4--;
                    break;
                }
            }

        }

        // The merge walks both lists from their far ends and draws the larger position each turn,
        // so nearer things are painted over farther ones; on equal keys the record wins.
        int k2 = countB - 1;
        int l4 = activeCount - 1;
        do
        {
            if(k2 < 0 && l4 < 0)
                break;
            int i6 = 0;
            int l1 = 0x80000000;
            if(l4 >= 0)
            {
                int i5 = carStates[activeIndices[l4] * 27 + 5] % trackLength;
                if(i5 < (scrollX - 4096 + trackLength) % trackLength)
                    i5 += trackLength;
                if(i5 > l1)
                {
                    i6 = 2;
                    l1 = i5;
                }
            }
            if(k2 >= 0)
            {
                int i5 = carOffsets[carTimes[k2]] % trackLength;
                if(i5 < (scrollX - 4096 + trackLength) % trackLength)
                    i5 += trackLength;
                int j6 = carOffsets[carTimes[k2] + 1] >> 16 & 0xff;
                if(j6 >= 102 && j6 <= 106)
                    i5 = 0x7fffffff;
                if(i5 > l1)
                {
                    int k6 = l1;
                    i6 = 1;
                }
            }
            if(i6 == 1)
            {
                // Passes the sign-extended top byte and byte 8 to 15, each shifted left by 8, then
                // the position mod 131072, the kind, and the even index.
                drawEntity(carOffsets[carTimes[k2] + 1] >> 24 << 8, (carOffsets[carTimes[k2] + 1] >> 8 & 0xff) << 8, carOffsets[carTimes[k2]] % 131072, carOffsets[carTimes[k2] + 1] >> 16 & 0xff, carTimes[k2]);
                k2--;
                continue;
            }
            if(i6 == 0)
                continue;
            // Records below 8 go to drawUnit; the rest are projected and drawn from sheet 6
            // (393216 is 6 << 16).
            if(activeIndices[l4] < 8)
            {
                drawUnit(activeIndices[l4]);
            } else
            {
                int l5 = activeIndices[l4] * 27;
                if(projectPoint(carStates[l5 + 2], carStates[l5 + 3], carStates[l5 + 4], false))
                {
                    // Picks frame 0 to 4 from colorIndex: 0 gives 6, clamped to 4; 30000 gives 2;
                    // 55188 or more gives 0 or less, clamped to 0.
                    int l6 = (55188 - colorIndex) / 9165;
                    if(l6 < 0)
                        l6 = 0;
                    else
                    if(l6 >= 5)
                        l6 = 4;
                    drawSprite(centerX, centerY, 393216 + l6, bufferGraphics2, bufferGraphics);
                }
            }
            l4--;
        } while(true);
    }

    public int getSlotCount()
    {
        return 13;
    }

    public boolean loadNextSlot()
    {
        // Loads one sheet per call into the slot already recorded for it; the result is true once
        // all 13 have been visited.
        if(slotOwners[loadIndex] >= 0)
            loadSprite(loadIndex, slotOwners[loadIndex]);
        loadIndex++;
        return loadIndex == 13;
    }

    public void releaseSlot(int i)
    {
        int j = slotOwners[i];
        if(j >= 0)
        {
            // Frees every table of the sheet's slot and marks the sheet unloaded, so the next
            // getter reloads it.
            tileImages[j] = null;
            short aword0[][] = layerA;
            short aword1[][] = collisionLayers;
            short aword2[][] = animLayers;
            short aword3[][] = layerD;
            short aword4[][] = frameX;
            effectLayers[j] = null;
            aword4[j] = null;
            aword3[j] = null;
            aword2[j] = null;
            aword1[j] = null;
            aword0[j] = null;
            slotOwners[i] = -1;
            System.gc();
        }
    }

    public int acquireSlot(int i)
    {
        if(slotOwners[i] > 0)
            return slotOwners[i];
        // Looks for a free slot from 1 to 12 and otherwise evicts slot 0.
        for(int j = 1; j < 13; j++)
            if(tileImages[j] == null)
                return loadSprite(i, j);

        return loadSprite(i, 0);
    }

    public int loadSprite(int i, int j)
    {
        // Returns at once if sheet i already owns slot j with its image present.
        if(slotOwners[i] == (byte)j && tileImages[j] != null)
            return j;
        // Any other sheet mapped to slot j loses the mapping, since the slot is about to be
        // overwritten.
        for(int k = 0; k < 13; k++)
            if(slotOwners[k] == j)
                slotOwners[k] = -1;

        tileImages[j] = null;
        short aword0[][] = layerA;
        short aword1[][] = collisionLayers;
        short aword2[][] = animLayers;
        short aword3[][] = layerD;
        short aword4[][] = frameX;
        effectLayers[j] = null;
        aword4[j] = null;
        aword3[j] = null;
        aword2[j] = null;
        aword1[j] = null;
        aword0[j] = null;
        // The old arrays are dropped and collected before the new ones are allocated, which lowers
        // peak memory.
        System.gc();
        InputStream inputstream = openResource("D14");
        skipBytes(inputstream, 0);
        // The index resource holds three fields per sheet; earlier sheets are read and discarded
        // to reach sheet i's frame count, data resource number and byte offset.
        for(int i1 = 0; i1 < i; i1++)
        {
            readShort(inputstream);
            readSignedByte(inputstream);
            readShort(inputstream);
        }

        short word0 = readShort(inputstream);
        byte byte0 = readSignedByte(inputstream);
        short word1 = readShort(inputstream);
        closeStream(inputstream);
        InputStream inputstream1 = openResource("D" + byte0);
        skipBytes(inputstream1, word1);
        layerA[j] = new short[word0];
        collisionLayers[j] = new short[word0];
        animLayers[j] = new short[word0];
        layerD[j] = new short[word0];
        frameX[j] = new short[word0];
        effectLayers[j] = new short[word0];
        // Frames are stored interleaved, six shorts per frame, in the same order as the six
        // tables.
        for(int j1 = 0; j1 < word0; j1++)
        {
            layerA[j][j1] = readShort(inputstream1);
            collisionLayers[j][j1] = readShort(inputstream1);
            animLayers[j][j1] = readShort(inputstream1);
            layerD[j][j1] = readShort(inputstream1);
            frameX[j][j1] = readShort(inputstream1);
            effectLayers[j][j1] = readShort(inputstream1);
        }

        closeStream(inputstream1);
        tileImages[j] = loadImage("BS" + i + ".png");
        // Ownership is recorded only after the image and tables are in place.
        slotOwners[i] = (byte)j;
        return j;
    }

    // Sprite ids hold the sheet index in the high 16 bits and the frame in the low 16 bits.
    public int getFrameX(int i)
    {
        // For example, id 0x00060003 names sheet 6, frame 3; a sheet that is not loaded is put
        // into slot 0.
        int j = i >> 16;
        int k = i & 0xffff;
        int l = slotOwners[j];
        if(l < 0)
            l = loadSprite(j, 0);
        return frameX[l][k];
    }

    public int getFrameY(int i)
    {
        int j = i >> 16;
        int k = i & 0xffff;
        int l = slotOwners[j];
        if(l < 0)
            l = loadSprite(j, 0);
        return effectLayers[l][k];
    }

    public int spriteWidth(int i)
    {
        int j = i >> 16;
        int k = i & 0xffff;
        int l = slotOwners[j];
        if(l < 0)
            l = loadSprite(j, 0);
        // Masking with 0x7fff drops the flag bit kept in bit 15.
        return animLayers[l][k] & 0x7fff;
    }

    public int spriteHeight(int i)
    {
        int j = i >> 16;
        int k = i & 0xffff;
        int l = slotOwners[j];
        if(l < 0)
            l = loadSprite(j, 0);
        return layerD[l][k] & 0x7fff;
    }

    public void setClipRect(int i, int j, int k, int l)
    {
        clipX = i;
        clipY2 = j;
        clipWidth = k;
        clipHeight = l;
    }

    public void drawSpriteWithLimits(int i, int j, int k, Graphics graphics, Graphics graphics1, int l, int i1, int j1, int k1)
    {
        int l1 = k >> 16;
        int i2 = k & 0xffff;
        int j2 = slotOwners[l1];
        if(j2 < 0)
            j2 = loadSprite(l1, 0);
        // Negative trims are treated as zero.
        if(l < 0)
            l = 0;
        if(i1 < 0)
            i1 = 0;
        short word0 = animLayers[j2][i2];
        short word1 = layerD[j2][i2];
        // The shared frame tables are changed in place to crop l pixels from the left and i1 from
        // the top, then capped at j1 by k1. With width 40, l = 10 and j1 = 20, the source x moves
        // by 10 and the width goes from 30 to 20. The anchor is unchanged, so the cropped part
        // starts at the frame's normal top-left.
        layerA[j2][i2] += l;
        collisionLayers[j2][i2] += i1;
        animLayers[j2][i2] = (short)(animLayers[j2][i2] & 0x8000 | (animLayers[j2][i2] & 0x7fff) - l);
        layerD[j2][i2] = (short)(layerD[j2][i2] & 0x8000 | (layerD[j2][i2] & 0x7fff) - i1);
        if((animLayers[j2][i2] & 0x7fff) > j1)
            animLayers[j2][i2] = (short)(animLayers[j2][i2] & 0x8000 | j1);
        if((layerD[j2][i2] & 0x7fff) > k1)
            layerD[j2][i2] = (short)(layerD[j2][i2] & 0x8000 | k1);
        drawSprite(i, j, k, graphics, graphics1);
        // The restore keeps later draws of this frame correct; the trims are subtracted and the
        // sizes copied back from the saved words.
        layerA[j2][i2] -= l;
        collisionLayers[j2][i2] -= i1;
        animLayers[j2][i2] = word0;
        layerD[j2][i2] = word1;
    }

    public void drawSprite(int i, int j, int k, Graphics graphics, Graphics graphics1)
    {
        int l = k >> 16;
        int i1 = k & 0xffff;
        int j1 = slotOwners[l];
        if(j1 < 0)
            j1 = loadSprite(l, 0);
        // The drawn rectangle starts at the point minus the anchor and is cut to the logical clip.
        // With clipX 0 and clipWidth 176, a 20-wide frame at x 170 keeps width 6.
        int k1 = i - frameX[j1][i1];
        int l1 = j - effectLayers[j1][i1];
        int i2 = k1;
        int j2 = l1;
        int k2 = animLayers[j1][i1] & 0x7fff;
        int l2 = layerD[j1][i1] & 0x7fff;
        if(i2 + k2 > clipX + clipWidth)
            k2 = clipX + clipWidth - i2;
        if(j2 + l2 > clipY2 + clipHeight)
            l2 = clipY2 + clipHeight - j2;
        if(i2 < clipX)
        {
            k2 -= clipX - i2;
            i2 = clipX;
        }
        if(j2 < clipY2)
        {
            l2 -= clipY2 - j2;
            j2 = clipY2;
        }
        if(k2 > 0 && l2 > 0)
        {
            int i3 = graphics.getClipX();
            int j3 = graphics.getClipY();
            int k3 = graphics.getClipWidth();
            int l3 = graphics.getClipHeight();
            // setClip replaces the Graphics clip with the cut rectangle. The whole sheet is drawn
            // shifted so that only this frame's pixels fall inside it, and the caller's clip is
            // restored afterwards.
            graphics.setClip(i2, j2, k2, l2);
            int j4 = l1 - collisionLayers[j1][i1];
            int i5 = k1 - layerA[j1][i1];
            graphics.drawImage(tileImages[j1], i5, j4, 0);
            graphics.setClip(i3, j3, k3, l3);
        }
    }

    public void setLevel(int i)
    {
        // A change of value releases every string table and reloads each mapped group using the
        // new entry chosen by dirty.
        if(dirty != i)
        {
            releaseTexts();
            dirty = (byte)i;
            reloadTexts();
        }
    }

    public int getTextSlotCount()
    {
        return 6;
    }

    public boolean loadTextStep()
    {
        // Incremental form of reloadTexts, one group per call; step 0 also loads the header table
        // when requested.
        if(saveBuffer[loadStep] >= 0)
            loadTexts(loadStep, saveBuffer[loadStep]);
        if(loadStep == 0 && saveBuffer[0] == -2)
            loadHeaderText();
        loadStep++;
        return loadStep == 6;
    }

    public void releaseTexts()
    {
        if(labels == null)
            return;
        for(int i = 0; i < 6; i++)
        {
            if(labels[i] == null)
                continue;
            for(int j = 0; j < labels[i].length; j++)
                labels[i][j] = null;

            labels[i] = null;
        }

        labels = null;
        System.gc();
    }

    public void reloadTexts()
    {
        for(int i = 0; i < 6; i++)
            if(saveBuffer[i] >= 0)
                loadTexts(i, saveBuffer[i]);

        if(saveBuffer[0] == -2)
            loadHeaderText();
    }

    public void releaseText(int i)
    {
        int j = saveBuffer[i];
        if(j >= 0)
        {
            for(int k = 0; k < labels[j].length; k++)
                labels[j][k] = null;

            labels[j] = null;
            saveBuffer[i] = -1;
        }
        System.gc();
    }

    public int loadHeaderText()
    {
        // The header table goes into slot 0 without an entry in saveBuffer; the return value is
        // always 5.
        loadTexts(-2, 0);
        return 5;
    }

    public StringBuffer getText(int i)
    {
        // The high 16 bits give the group and the low 16 the string; a group that is not loaded
        // goes into slot 0.
        int j = i >> 16;
        int k = saveBuffer[j];
        if(k < 0)
            k = loadTexts(j, 0);
        return labels[k][i & 0xffff];
    }

    public String bufferToString(StringBuffer stringbuffer)
    {
        return stringbuffer.toString();
    }

    public int acquireTextSlot(int i)
    {
        // Otherwise the first empty slot from 1 to 5 is used, and slot 0 as the last resort.
        if(saveBuffer[i] > 0)
            return saveBuffer[i];
        for(int j = 1; j < 6; j++)
            if(labels == null || labels[j] == null)
                return loadTexts(i, j);

        return loadTexts(i, 0);
    }

    public int loadTexts(int i, int j)
    {
        if(labels == null)
            labels = new StringBuffer[6][];
        // Groups that pointed at slot j are unmapped before it is refilled.
        for(int k = 0; k < 6; k++)
            if(saveBuffer[k] == j)
                saveBuffer[k] = -1;
        if(labels[j] != null)
        {
            for(int l = 0; l < labels[j].length; l++)
                labels[j][l] = null;
            labels[j] = null;
            System.gc();
        }
        short word0 = 0;
        int j1 = 0;
        // 5 is the string count used for the header table, which reads no count.
        int i1 = 5;
        InputStream inputstream = openResource("D15");
        skipBytes(inputstream, 11715);
        if(i != -2)
        {
            // Each group has a count byte followed by five (resource, offset) entries. Entries 0
            // to dirty are read and the last one kept, and the rest are skipped; only the values
            // of group i survive. For i = 1 and dirty = 2, group 1's entry 2 is used.
            readByte(inputstream);
            for(int k1 = 0; k1 <= i; k1++)
            {
                i1 = readByte(inputstream);
                int l1;
                for(l1 = 0; l1 <= dirty; l1++)
                {
                    j1 = readByte(inputstream);
                    word0 = readShort(inputstream);
                }
                for(; l1 < 5; l1++)
                {
                    readByte(inputstream);
                    readShort(inputstream);
                }
            }
        } else
        {
            // The header table reads only a resource number and starts at offset 0.
            j1 = readByte(inputstream);
        }
        closeStream(inputstream);
        InputStream inputstream1 = openResource("D" + Integer.toString(j1));
        skipBytes(inputstream1, word0);
        labels[j] = new StringBuffer[i1];
        // Each string is made of bytes up to a zero, appended one char per byte.
        for(int i2 = 0; i2 < i1; i2++)
        {
            labels[j][i2] = new StringBuffer();
            for(int k2 = readByte(inputstream1); k2 != 0; k2 = readByte(inputstream1))
                labels[j][i2].append((char)k2);
        }

        closeStream(inputstream1);
        // Only real group indices are recorded; the header call passes -2.
        if(i >= 0)
            saveBuffer[i] = (byte)j;
        return j;
    }

    public int[] getGroup(int i)
    {
        if(groupTable == null)
        {
            groupTable = new int[29][];
            InputStream inputstream = openResource("D15");
            skipBytes(inputstream, 11812);
            for(int j = 0; j < 29; j++)
            {
                short word0 = readShort(inputstream);
                groupTable[j] = new int[word0];
                for(int k = 0; k < word0; k++)
                {
                    short word1 = readShort(inputstream);
                    // Bits 10 to 15 are moved to bits 16 to 21 and the low 10 bits are kept, so
                    // 0x0C05 becomes 0x30005, matching the high/low id layout used above.
                    groupTable[j][k] = (word1 & 0xfc00) << 6 | word1 & 0x3ff;
                }

            }

            closeStream(inputstream);
        }
        return groupTable[i];
    }

    public GameCanvas(MidletHost midlet)
    {
        this.midlet = midlet;
    }

    public synchronized void hideNotify()
    {
        // Hiding stops everything, resets cursor and frame, sets hasFocus and counts the event in
        // exitFlag; showNotify clears finished again.
        finished = true;
        stopAll();
        cursor = 0;
        hasFocus = true;
        frame = 0;
        System.gc();
        exitFlag++;
    }

    public void showNotify()
    {
        cursor = 0;
        frame = 0;
        System.gc();
        finished = false;
    }

}
