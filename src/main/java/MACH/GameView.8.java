/*
 * Draws the game screen's depth effects and track objects, and keeps lazily loaded caches of
 * sprite frames and strings. drawEdges and drawRays step points toward the viewer and draw each
 * step as a line. renderSprites picks the entities and draw commands inside a track window around
 * cameraX, sorts them by distance and draws them. Sprite and text lookups take a packed slot << 16
 * | index value; a slot whose bankSlots or dirtyFlags entry is negative is first read from D1 or
 * D27 into bank or slot 0. The frame tables are shared, so code that edits a frame in place must
 * restore it before returning.
 */
package MACH;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameView extends GameCanvas implements Runnable, PlayerListener {

  public long lastFrameTime;
  public static int screenWidth = 240;
  public static int screenHeight = 320;
  public StringBuffer rightLabel = null;
  public int frame = 0;
  public Graphics graphics;
  public Graphics bufferGraphics;
  public byte gameState;
  public byte menuState;
  public byte nextState;
  public byte[] resourceData;
  public Player player;
  public ByteArrayInputStream[] soundStreams;
  public byte[][] resourceTable;
  public int itemSpacing;
  public int keyPressed2;
  public int menuIndex;
  public int menuCount;
  public int scrollOffset;
  public int tickCount;
  public int stageIndex;
  public int[] keyStates;
  public RandomSource inputSource;
  public int cameraX;
  public byte loadPhase;
  public long lastTick2;
  public int[] heightLimits = new int[] { 2000, 2000, 2000 };
  public byte drawMode = (byte) 0;
  public byte commandState = (byte) 0;
  public byte slitAligned;
  public byte hideState = (byte) 0;
  public int[] levelData;
  public int achievementFlags;
  /**
   * Sixteen records of 27 ints each, record i at i * 27: offset 0 is compared against 51, offset 5
   * is a track position (-1 means not placed) and offset 18 holds flag bits, so entity 0's flags
   * are entities[18].
   */
  public int[] entities;
  public int horizonY;
  public int clipX;
  public int clipY;
  public int depthScale;
  public int trackLength;
  public int currentSlot;
  public int finishIndex;
  public int hitIndex;
  public int animFrame;
  /**
   * Twelve pairs: the even entry is a track position, or Integer.MAX_VALUE when unused; the odd
   * entry packs a signed x byte in bits 24-31, a type in bits 16-23, a y byte in bits 8-15 and a
   * low byte that must be zero for the command to be drawn.
   */
  public int[] drawCommands;
  public int[] dmgTable;
  /**
   * Entity numbers inside the window this frame, activeCount of them, sorted by renderSprites.
   */
  public int[] activeIds;
  public int activeCount;
  public int[] commandOffsets;
  public int commandTotal;
  /**
   * Six records of seven ints: 0-2 hold x, y and depth, 3-4 the point projected at the current
   * depth and 5-6 at the previous depth.
   */
  public int[] lightTable;
  public int[] colorTable;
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
  /**
   * Maps each of six text indices to the menuTexts slot holding its strings, or -1; it survives
   * releaseTextBanks so reloadTextBanks can rebuild the same mapping.
   */
  public byte[] dirtyFlags;
  public StringBuffer[][] menuTexts;
  public int textCursor;
  public int[][] paletteRows;
  public MachMidlet midlet;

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
      // inputSource.getValue() % 3.
      if ((lightTable[3 + j] <= screenWidth + this.inputSource.getValue() % 3)
          && (lightTable[4 + j] <= screenHeight
              + this.inputSource.getValue() % 3)
          && (lightTable[3 + j] >= this.inputSource.getValue() % 3)
          && (lightTable[4 + j] >= this.inputSource.getValue() % 3)
          && lightTable[2 + j] > this.inputSource.getValue() % 3) {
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
    // The window runs from 4096 behind cameraX to 24576 ahead, modulo trackLength. Example:
    // trackLength 100000 and cameraX 98000 give start 93904 and end 22576, so the window wraps.
    range_start = (cameraX - 4096 + trackLength) % trackLength;
    range_end = (cameraX + 24576) % trackLength;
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
      if ((k = entities[activeIds[n] * 27 + 5] % trackLength) < (cameraX - 4096 + trackLength) % trackLength) {
        k += trackLength;
      }
      for (b = n + 1; b < activeCount; b++) {
        if ((kb = entities[activeIds[b] * 27 + 5] % trackLength) < (cameraX - 4096 + trackLength) % trackLength) {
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
      if ((k = drawCommands[commandOffsets[b2]] % trackLength) < (cameraX - 4096 + trackLength) % trackLength) {
        k += trackLength;
      }
      // Types 102 to 106 get the largest key, so they sort to the end and are reached first by the
      // drawing loop.
      j = drawCommands[commandOffsets[b2] + 1] >> 16 & 255;
      if ((102 <= j) && (j <= 106)) {
        k = Integer.MAX_VALUE;
      }
      for (i = b2 + 1; i < commandTotal; i++) {
        if ((kb2 = drawCommands[commandOffsets[i]] % trackLength) < (cameraX - 4096 + trackLength) % trackLength) {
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
        if ((q2 = entities[activeIds[ka] * 27 + 5] % trackLength) < (cameraX - 4096 + trackLength) % trackLength) {
          q2 += trackLength;
        }
        if (q2 > k) {
          pick = 2;
        }
      }
      if (b >= 0) {
        if ((kc = drawCommands[commandOffsets[b]] % trackLength) < (cameraX - 4096 + trackLength) % trackLength) {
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
      readUnsignedByte(is2);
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

  public int clipLeft;
  public int clipTop;
  public int clipWidth;
  public int clipHeight;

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
   * Frees every text slot, then reloads each index still mapped in dirtyFlags from the entries for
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
    if (this.dirtyFlags[textCursor] != -1) {
      loadTextBank(textCursor, this.dirtyFlags[textCursor]);
    }
    if ((textCursor == 0) && (this.dirtyFlags[0] == -2)) {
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
      if (this.dirtyFlags[i] != -1) {
        loadTextBank(i, this.dirtyFlags[i]);
      }
    }
    if (this.dirtyFlags[0] == -2) {
      loadTextIndex();
    }
  }

  private void releaseTextBank(int index) {
    byte slot;
    if ((slot = this.dirtyFlags[index]) != -1) {
      for (int j = 0; j < this.menuTexts[slot].length; j++) {
        this.menuTexts[slot][j] = null;
      }
      this.menuTexts[slot] = null;
      this.dirtyFlags[index] = -1;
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
    if ((bank = this.dirtyFlags[slot = packed >> 16]) < 0) {
      bank = loadTextBank(slot, 0);
    }
    return this.menuTexts[bank][index];
  }

  private static String bufferToString(StringBuffer b) {
    return b.toString();
  }

  private int acquireTextBank(int index) {
    // As in acquireBank, slot 0 is not treated as held; a free slot is one with no strings.
    if (this.dirtyFlags[index] > 0) {
      return this.dirtyFlags[index];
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
      if (this.dirtyFlags[i] == slot) {
        this.dirtyFlags[i] = -1;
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
      bank = readUnsignedByte(is3);

    } else {
      readUnsignedByte(is3);

      int j;
      // Reads every group up to index and keeps the last, taking the entry at fillValue and
      // skipping the rest; index 1 with fillValue 2 reads group 0 in full, then group 1's count
      // and third entry.
      for (int i = 0; i <= index; i++) {
        size = readUnsignedByte(is3);
        for (j = 0; j <= fillValue; j++) {
          bank = readUnsignedByte(is3);
          offset = readShort(is3);

        }
        for (; j < 5; j++) {
          readUnsignedByte(is3);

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
      for (int byte4 = readUnsignedByte(is2); byte4 != 0; byte4 = readUnsignedByte(is2)) {
        this.menuTexts[slot][i2].append((char) byte4);
      }
    }
    closeStream(is2);
    if (index >= 0) {
      this.dirtyFlags[index] = (byte) slot;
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

  public GameView(MachMidlet midlet) {
    // false leaves key events delivered to the canvas's key callbacks.
    super(false);
    this.midlet = midlet;
  }
}
