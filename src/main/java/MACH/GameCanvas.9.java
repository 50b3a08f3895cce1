/*
 * Paints the game's screens into an off-screen image and copies that image to the display at the
 * end of each paint call. While phase is not 7, paint only advances a loading bar. Once phase is
 * 7, a non-zero currentScreen is handed to renderFrame. Screen 0 is handled inline in two stages
 * chosen by selectorOffset: a loading panel that waits for the race data and a key press, then the
 * race itself. The race stage moves the cars, plots the road, draws the HUD and moves the camera
 * every frame. Its state lives in public fields, mainly the carStates records, which the helper
 * methods read and write between frames, so the order of calls within a frame matters.
 */
package MACH;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Canvas that does its own double buffering: every drawing call goes to bufferGraphics2, and the
 * finished bufferImage is blitted once at the end of paint.
 */
public class GameCanvas extends Canvas implements Runnable, PlayerListener {

    /**
     * Per-screen frame pacing value: paint sets 33 on screen 0, 100 during the race and 0 while an
     * exit is pending.
     */
    public long frameDelay;
    public boolean finished = false;
    public long lastTime = 0L;
    /**
     * Default screen size of 128 by 127 pixels; the layout arithmetic below is derived from these
     * two values rather than from fixed coordinates.
     */
    public static int screenWidth = 128;
    public static int screenHeight = 127;
    /**
     * When set to 1, the next paint redraws the 15-pixel label bar at the bottom and then clears
     * it back to 0, so each request draws the bar once.
     */
    public int messageState = 0;
    public Command mainCommand = null;
    public Command extraCommand = null;
    public StringBuffer firstText = null;
    public StringBuffer rightLabel = null;
    /**
     * Paint counter, incremented at the end of every paint and reset to 0 on focus or on a screen
     * change, so code testing frame == 0 runs once per screen.
     */
    public int frame = 0;
    public Graphics bufferGraphics2;
    public Image bufferImage;
    public Graphics bufferGraphics;
    /**
     * Paint treats 7 as the running state; any other value shows only the loading bar.
     */
    public int phase = 0;
    /**
     * Number of paints made during loading, used as the filled amount of the first progress bar.
     */
    public int cursor = 0;
    public byte status;
    public StringBuffer[] lines;
    public Player player;
    public static Font font;
    public static StringBuffer[] labels3;
    public int currentKeys;
    public int keyPressed;
    public int keyCode;
    public int[] activeTable;
    public RandomGenerator random;
    public int cameraPos;
    public int cameraDepth;
    public int scrollX;
    public int roundTimer;
    public int health;
    public long timestamp;
    /**
     * Screen shown by paint; 0 is the race screen drawn inline and any other value goes to
     * renderFrame.
     */
    public int currentScreen = 26;
    /**
     * Last screen painted; a mismatch with currentScreen marks a screen change.
     */
    public int lastRow = 0;
    public int defaultRowCount = 26;
    public int menuSelected;
    public byte optionIndex = 0;
    public byte optionValue = 0;
    public int lastScore = 0;
    public int[] tableData;
    public int activeSlot;
    public int cursorIndex;
    public int currentSlot;
    public int[] extraTable;
    public int[] rankTable;
    public int flags2;
    /**
     * Car records of 27 ints each, so car n's field f sits at n * 27 + f; record 0 is the player
     * and records 1 to 7 are the other cars.
     */
    public int[] carStates;
    public int bonus;
    public int score;
    public int[] trackLimits;
    public int pathLength;
    public int cameraHeight = 54;
    public int accumulator;
    public int cameraZ;
    public byte[] waveTable;
    public int centerX;
    public int alignment;
    public int[] bases;
    public int trackLength;
    public int currentSegment;
    public int clipY;
    public int clipH;
    public int dataIndex;
    public int[] counters;
    public int[] headerData;
    /**
     * Race frame counter, negative during the countdown: drawing of the countdown sprite stops at
     * -1 and cars start moving at 0.
     */
    public int animFrame;
    public int lastInput;
    public int bgOffset;
    /**
     * Stage of screen 0: 0 is the loading panel, 1 the race, and 2 is reached after the finish
     * flag is seen while still at 1.
     */
    public int selectorOffset = 0;
    public int fadeLevel;
    public int exitRequest;
    public int focusIndex = -1;
    /**
     * Strings of zero to three dots, chosen by frame % 4 to animate the loading text.
     */
    public StringBuffer[] dotStrings = {new StringBuffer(""), new StringBuffer("."), new StringBuffer(".."),
            new StringBuffer("...")};
    public int[] defaultFrames;
    /**
     * While true, every paint clears the buffer, resets keys and sets frame to 0, so each screen
     * redraws from scratch.
     */
    public boolean hasFocus = false;

    /**
     * Draws one frame into the back buffer and then shows it; only the clip, the buffer and the
     * fields above carry state from one call to the next.
     */
    public void paint(Graphics graphics) {
        // Every path starts from the full-screen clip, since the label bar at the bottom narrows
        // it and setClipRect may have changed it.
        bufferGraphics2.setClip(0, 0, screenWidth, screenHeight);
        
        if(phase != 7) {
            if(frame == 0) {
                bufferGraphics2.setColor(0xFFFFFF);
                bufferGraphics2.fillRect(0, 0, screenWidth, screenHeight);
            }
            
            // Total loading steps is the sum of the three counts; the bar fills one step per
            // paint, because cursor grows by one on each call.
            int l = getSlotCount() + getTextSlotCount() + getSegmentCount();

            cursor++;
            drawProgressBar(0, (screenHeight - 11), screenWidth, 11, cursor, l, 0, 0, bufferGraphics2);     
        }
        else {
            // Focus forces a white clear and a frame reset on every paint for as long as hasFocus
            // stays true.
            if(hasFocus) {
                bufferGraphics2.setColor(0xFFFFFF);
                bufferGraphics2.fillRect(0, 0, screenWidth, screenHeight);
    
                resetKeys();
    
                frame = 0;
            }
    
            // A screen change clears pending keys and restarts the frame counter so the new screen
            // runs its frame == 0 setup.
            if(lastRow != currentScreen) {
                resetKeys();
    
                lastRow = currentScreen;
  
                frame = 0;
            }
            
            if(currentScreen != 0) {
                advanceKeyQueue();                
                renderFrame();
            }
            else {
                // Screen 0 paces itself at 33, whichever stage it is in.
                frameDelay = 33;            
                            
                if(selectorOffset == 0) {
                    advanceKeyQueue();

                    // The loading panel is drawn in full only on the first frame or under focus;
                    // later frames repaint just the lower part.
                    if(hasFocus || frame == 0) {
                        bufferGraphics2.setColor(0x250C0D);
                        bufferGraphics2.fillRect(0, 0, screenWidth, screenHeight); 
        
                        bufferGraphics2.setColor(0x7A6577);
  
                        // With screenHeight 127, ((127 - 15) >> 2) - 12 - 4 + 9 is 28 - 7 = 21, so
                        // this band runs from y = 22 for 59 rows and sits between the white lines
                        // at 21 and 81.
                        bufferGraphics2.fillRect(0, ((screenHeight - 15) >> 2) - 12 - 4 + 9 + 0 + 1, screenWidth, 59);
                        
                        bufferGraphics2.setColor(0xFFFFFF);

                        bufferGraphics2.drawLine(0, ((screenHeight - 15) >> 2) - 12 - 4 + 9 + 0, screenWidth, ((screenHeight - 15) >> 2) - 12 - 4 + 9 + 0);                                                                           

                        int randomSlot;
                        
                        // Draws a value from 0 to 7 and retries while it matches activeSlot, so a
                        // different slot is picked when flags2 bit 2 is set.
                        do {
                            randomSlot = random.next() & 7;
                        }
                        while(randomSlot == activeSlot);
                        
                        // Without bit 2 of flags2 the panel shows activeSlot itself instead of a
                        // random other slot.
                        if((flags2 & 2) == 0)
                            randomSlot = activeSlot;
                        
                        drawSprite(10, ((screenHeight - 15) >> 2) - 12 - 4 + 0, 458769, bufferGraphics2, bufferGraphics);
                        drawSprite(10, ((screenHeight - 15) >> 2) - 12 - 4 + 0, 458771, bufferGraphics2, bufferGraphics);
                        drawSprite(29, ((screenHeight - 15) >> 2) - 12 - 4 + 0, 458770, bufferGraphics2, bufferGraphics);
                        
                        drawSprite(10, ((screenHeight - 15) >> 2) - 12 - 4 + 0, 458761 + randomSlot, bufferGraphics2, bufferGraphics);
                        
                        // The text id is a base plus a masked random value: masking with 9 yields
                        // offsets 0, 1, 8 or 9, and masking with 5 yields 0, 1, 4 or 5, from base
                        // 0x4000A.
                        int vengeanceQuoteStart = 0x40000, vengeanceQuoteMask = 9;
                                
                        if((flags2 & 2) == 0) {
                            vengeanceQuoteStart = 0x4000A;
                            vengeanceQuoteMask = 5;
                        }
                        
                        drawWrappedText(getText(vengeanceQuoteStart + (random.next() & vengeanceQuoteMask)), bufferGraphics2, screenWidth >> 1, ((screenHeight - 15) >> 2) + 12 - 0, 65, 0, 0, 0, 15, screenWidth - 8, 0, 0xEEE7EC, 1, 0, 0);
                        
                        bufferGraphics2.drawLine(0, ((screenHeight - 15) >> 2) - 12 - 4 + 9 + 0 + 60, screenWidth, ((screenHeight - 15) >> 2) - 12 - 4 + 9 + 0 + 60);
                    }
                    
                    // Once advanceLoad returns 9 or more, the lower part shows a prompt and waits
                    // for a key instead of the loading bar.
                    if(!hasFocus && advanceLoad(currentSlot, activeSlot, cursorIndex) >= 9) {
                        if(advanceLoad(currentSlot, activeSlot, cursorIndex) >= 9) {
                            bufferGraphics2.setColor(0x250C0D);
                            // Fills from just below the lower white line (y = 82 with the default
                            // height) to the bottom of the screen, over the loading bar.
                            bufferGraphics2.fillRect(0, ((screenHeight - 15) >> 2) - 12 - 4 + 9 + 0 + 60 + 1, screenWidth, screenHeight - (((screenHeight - 15) >> 2) - 12 - 4 + 9 + 0 + 60 + 1));
                                            
                            drawWrappedText(getText(7), bufferGraphics2, screenWidth >> 1, screenHeight - 15 - 15 - 4 + 0, 65, 0, 0, 0, 15, screenWidth - 8, 0, 0xEEE7EC, 1, 0, 0);
                            
                            // Any key press moves to the race stage: text resources are released,
                            // the race key table is installed, keys are cleared and the track is
                            // unloaded and loaded again before the first race frame.
                            if(keyPressed != 0) {
                                releaseText(4);
                                
                                selectorOffset = 1;
                                
                                activeTable = headerData;
                                
                                resetKeys();
                             
                                unloadTrack(false);
                                
                                loadTrack(-1);    
            
                                focusIndex = -1;
                            }
                        }
                    }
                    else {
                        // The bar shows dataIndex out of 8 steps and is skipped when menuSelected
                        // is 18.
                        if(menuSelected != 18) {
                            drawProgressBar(0, screenHeight - 11, screenWidth, 11, dataIndex, 8, 0, 0x525355, bufferGraphics2);
                        }
                        
                        bufferGraphics2.setColor(0x250C0D);
                        // Same fill as in the prompt branch but it stops 11 rows short of the
                        // bottom, leaving the progress bar drawn above visible.
                        bufferGraphics2.fillRect(0, ((screenHeight - 15) >> 2) - 12 - 4 + 9 + 0 + 60 + 1, screenWidth, screenHeight - 11 - (((screenHeight - 15) >> 2) - 12 - 4 + 9 + 0 + 60 + 1));
                        
                        // animated trailing dots for the loading text
                        labels3[0] = dotStrings[frame % dotStrings.length];                    

                        drawWrappedText(getText(22), bufferGraphics2, screenWidth >> 1, screenHeight - 15 - 15 - 4 + 0, 65, 0, 0, 0, 15, screenWidth - 8, 0, 0xEEE7EC, 1, 0, 0);
                    }
                }
                else {
                    updateKeys();                
                
                    // Bit 0x100 of the player's flags selects a one-frame white screen, handled in
                    // the else branch at the end of the race stage.
                    if((carStates[18] & 0x100) == 0) {
                        if(frame == 0) {
                            activeTable = headerData;   

                            bufferGraphics2.setClip(0, 0, screenWidth, screenHeight);   
                            setClipRect(0, 0, screenWidth, screenHeight);
                        }
        
                        // Focus loss or key bit 128 opens screen 18 with the other key table,
                        // unless the player's finish bit 0x20000 is set.
                        if(hasFocus || ((currentKeys & 128) != 0 && (carStates[18] & 0x20000) == 0)) {
                            activeTable = defaultFrames;
                                
                            currentScreen = 18;
                            defaultRowCount = 18;
                        }
                        
                        frameDelay = 100;
                        
                        animFrame++;
                        
                        // roundTimer, which scrolls the background strip, changes by carStates[6]
                        // only while carStates[2] stays inside ±(5120 + pathLength * 128); with
                        // pathLength 8 that is ±6144.
                        if(carStates[2] < 5120 + (pathLength << 7) && carStates[2] > -(5120 + (pathLength << 7)))
                            roundTimer -= carStates[6];

                        accumulator = screenHeight + 1;
                        cameraZ = 106;
                                                                                 
                        int n12 = 0, n13 = 0, lenMask = 95;
                        
                        // screen row of the horizon
                        int n14 = screenHeight - (lenMask * cameraHeight / (lenMask + 16));

                        if(n14 >= 0) {
                            if(accumulator > n14)
                                accumulator = n14;
                        }

                        health = n14 + 5;
                        
                        bufferGraphics2.setColor(0x6EABE5);
                        
                        // The sky fills from the top to half of health; with the default numbers
                        // health is 86 and the fill is 43 rows tall.
                        bufferGraphics2.fillRect(0, 0, screenWidth, n12 + (health >> 1));

                        // The background strip repeats every 88 pixels, and Java's remainder can
                        // be negative, so four copies from -88 + n15 to 176 + n15 are drawn to
                        // cover the 128-pixel width whatever the sign.
                        int n15 = (roundTimer >> 8) % 88;
                        
                        drawSprite(-88 + n15, health, 192512 + 4096 + bgOffset, bufferGraphics2, bufferGraphics);
                        drawSprite(n15, health, 192512 + 4096 + bgOffset, bufferGraphics2, bufferGraphics);
                        drawSprite(88 + n15, health, 192512 + 4096 + bgOffset, bufferGraphics2, bufferGraphics);
                        drawSprite(176 + n15, health, 192512 + 4096 + bgOffset, bufferGraphics2, bufferGraphics);
                                                                        
                        // Ground bands 4 rows tall start at the horizon row, each 0x030303 darker
                        // than the one above; from row 81 that is 12 bands, darkening each channel
                        // by 36 in all, which stays above zero.
                        int step = 0x5EADB9;
                        int j = accumulator, n16 = 4;
        
                        do {
                            bufferGraphics2.setColor(step);
         
                            bufferGraphics2.fillRect(n13, j, screenWidth, n16);
                            
                            step -= 0x030303;
                            j += n16;
                        }
                        while(j < screenHeight);
        
                        // Eight dots per row are spaced by a third of pathLength * 256, from 4
                        // steps left of carStates[6] to 3 steps right of it.
                        int xoffset = carStates[6] - 4 * ((pathLength << 8) / 3);
                        int xstep = (pathLength << 8) / 3;
                        
                        bufferGraphics2.setColor(0xFFFFFF);

                        for(int i = 0; i < 4; i++) {
                            for(int k = 0; k < 8; k++) {
                                // Each row's depth is wrapped into 0 to 131071 before projection;
                                // adding 131072 first keeps values down to -131072 non-negative.
                                projectPoint(xoffset + k * xstep, 0, (bases[0 + 1 * i] + 128 * 1024) % (128 * 1024), false);
                                
                                // A row behind the player's distance in carStates[5] is pushed
                                // 24576 ahead and not plotted; because this happens inside the k
                                // loop, a row can advance up to 8 times in one frame.
                                if(bases[0 + 1 * i] < carStates[5])
                                    bases[0 + 1 * i] += 24 * 1024;
                              
                                else {                                                       
                                    // Plots a single pixel at centerX and alignment, the fields
                                    // read right after projectPoint.
                                    bufferGraphics2.fillRect(centerX, alignment, 1, 1);
                                }
                            }
                        }               
                        
                        sortAndDrawSprites();                             

                        // Countdown and start window: from -1 to 1 a press of key bit 4 sets flags
                        // 17408, which include bit 1024, and sets carStates[10] to 50 and
                        // carStates[9] to 1216; outside that window, up to frame 9, only bit 1024
                        // is set.
                        if(animFrame < 10) {
                            if(-1 <= animFrame && animFrame <= 1) {
                                if((currentKeys & 4) != 0) {
                                    carStates[18] |= 17408;
                                    
                                    carStates[10] = 50;
                                    carStates[9] = 19 * 64;
                                }
                            }
                            else {
                                carStates[18] |= 1024;                                    
                            }
                            
                            // The countdown sprite index steps from 0 at frame -11 or earlier, to
                            // 1 from -10 to -6, to 2 from -5 to -2.
                            int n18 = 0;
                            
                            if(animFrame <= -11) {
                                n18 = 0;                            
                            }
                            else if(animFrame <= -6) {
                                n18 = 1;                            
                            }
                            else if(animFrame < -1) {
                                n18 = 2;                            
                            }
                        
                            if(animFrame < -1) {
                                drawSprite((screenWidth - 19) >> 1, (screenHeight - 17) >> 1, 458769, bufferGraphics2, bufferGraphics);
                                drawSprite((screenWidth - 19) >> 1, (screenHeight - 17) >> 1, 458771, bufferGraphics2, bufferGraphics);
                                drawSprite(((screenWidth - 19) >> 1) + 19, (screenHeight - 17) >> 1, 458770, bufferGraphics2, bufferGraphics);

                                drawSprite((screenWidth - 19) >> 1, (screenHeight - 17) >> 1, 262160 + n18, bufferGraphics2, bufferGraphics);  
                            }
                        }   

                        // Cars move only from frame 0; before that the player's record just creeps
                        // forward by a speed computed from waveTable[128].
                        if(animFrame >= 0) {
                            updateCar(0);
    
                            if((flags2 & 2) != 0 && (carStates[18] & 0x20000) == 0) {    
                                // One other car per frame gets the full update: currentSegment + 1
                                // chooses it and n25 is that car's record offset.
                                int n25 = (currentSegment + 1) * 27, n26 = 0;
                                  
                                // A car with bit 0x1000 only gets its speed from readSample; a
                                // negative carStates[2] makes it read sample 488 instead of 24.
                                if((carStates[n25 + 18] & 0x1000) != 0) {
                                    carStates[n25 + 6] = readSample(24) * 2432 >> 16;
                                    
                                    if(carStates[n25 + 2] < 0) {
                                        carStates[n25 + 6] = readSample(488) * 2432 >> 16;
                                    }        
                                }
                                else {                                                                        
                                    // Before the chosen car, clipY + 1 is updated while clipY
                                    // differs from currentSegment; otherwise clipH is updated if
                                    // it is not the chosen car and has flag bits 2 or 4.
                                    if(clipY != currentSegment) {
                                        updateCar(clipY + 1);
                                    }
                                    else if(clipH != currentSegment + 1) {                            
                                        n26 = clipH * 27;
                            
                                        if((carStates[n26 + 18] & 6) != 0) {
                                            updateCar(clipH);
                                        }
                                    }
                                
                                    updateCar(currentSegment + 1);                                    
                           
                                    // With flags2 bit 64, the car at index 8 - carStates[21] is
                                    // also updated when carStates[21] is above 0 and that index is
                                    // not the car already handled.
                                    if((flags2 & 64) != 0) {
                                        if(8 - carStates[21] < 8 && currentSegment + 1 != 8 - carStates[21])
                                            updateCar(8 - carStates[21]);
                                    }
                                }
                            }
                        }
                        else {
                            // 608 * (sample * 655) >> 16 turns the sample into a small per-frame
                            // step, which is added to the distance and wrapped into carStates[4].
                            carStates[8] = 608 * (waveTable[128] * 655) >> 16;
                            carStates[5] += carStates[8];
                        
                            carStates[4] = (carStates[5] + 128 * 1024) % (128 * 1024);                        
                        }        
                        
                        // Keeps carStates[21] ordered by distance: when the player is ahead of a
                        // car flagged 0x8000 but holds the larger value, or behind it with the
                        // smaller value, the two values are swapped, so the car further along ends
                        // with the smaller value.
                        if((carStates[18] & 0x20000) == 0) {                        
                            for(int i = 1; i < 8; i++) {
                                if((carStates[i * 27 + 18] & 0x8000) != 0) {
                                    int n29 = carStates[21];
                            
                                    int n30 = carStates[i * 27 + 21];
                                    int n31 = carStates[i * 27 + 5];
    
                                    if(carStates[5] > n31 && n29 > n30 || carStates[5] < n31 && n29 < n30) {
                                        carStates[21] = n30;
                                        carStates[i * 27 + 21] = n29;
                                    }
                                }
                            }
                        }                             

                        // Because + binds tighter than >>, this is (0 + 128 - 67) >> 1 = 30 with
                        // the default width; the HUD is laid out from that left edge.
                        int n33 = (0 + (screenWidth - 67) >> 1);
                                
                        drawSprite(n33, 1, 458769, bufferGraphics2, bufferGraphics);
                        drawSprite(n33, 1, 458771, bufferGraphics2, bufferGraphics);
                        drawSprite(n33, 1, 458761 + activeSlot, bufferGraphics2, bufferGraphics);
                        
                        if((flags2 & 64) != 0 && (frame & 4) == 4 && (carStates[18] & 0x20000) == 0) {  
                            drawSprite(n33, 1, 262156, bufferGraphics2, bufferGraphics);
                        }
                        
                        n33 += 48;
                                               
                        drawSprite(n33, 1, 458771, bufferGraphics2, bufferGraphics);                              
                        drawSprite(n33 + 19, 1, 458770, bufferGraphics2, bufferGraphics);                              
    
                        // After the shifts n33 is 49, and the loop fills 29 pixels from there with
                        // pieces 18 and 11 pixels wide, cut so that the last piece stops at x =
                        // 78.
                        n33 -= 29;
    
                        for(int i = 0; i < 29; i += 18) {
                            int n34 = 18;
    
                            if(i + n34 > 29)
                                n34 = 29 - i;
                                
                            drawSpriteWithLimits(n33 + i, 6, 262148, bufferGraphics2, bufferGraphics, 0, 0, n34, 7);
                        }                
                                     
                        n33 = (0 + (screenWidth - 67) >> 1);
    
                        int xpos = n33 + 9 - 8;
                        int ypos = 16;
    
                        drawSprite(xpos, ypos, 262154, bufferGraphics2, bufferGraphics);
    
                        if((flags2 & 2) != 0) {
                            // 458772 is used as the base of a run indexed by a decimal digit, the
                            // same way as score / 10 and score % 10 below; here the digit is
                            // carStates[21] + 1.
                            drawSprite(xpos + 2, ypos + 0, 458772 + (carStates[21] + 1), bufferGraphics2, bufferGraphics);
    
                            drawSprite(xpos + 2 + 4, ypos + 0, 458783, bufferGraphics2, bufferGraphics);
                            drawSprite(xpos + 2 + 8, ypos + 0, 458780, bufferGraphics2, bufferGraphics);
                        }   
                        
                        xpos += 48;
                                            
                        drawSprite(xpos, ypos, 262154, bufferGraphics2, bufferGraphics);
    
                        if((flags2 & 16) != 0) {
                            drawSprite(xpos + 2 + 2, ypos + 0, 458772 + score / 10, bufferGraphics2, bufferGraphics);
                            drawSprite(xpos + 2 + 2 + 4, ypos + 0, 458772 + score % 10, bufferGraphics2, bufferGraphics);
                        }
        
                        // With flags2 bit 16, carStates[19] is forced to 5, so gear below becomes
                        // 1.
                        if((flags2 & 16) != 0)
                            carStates[19] = 5;
    
                        // Values above 4 count as 1; for those the second digit shows
                        // carStates[19] - 4 (6 gives 0 then 2), while 1 to 4 show the digit run's
                        // entry 1.
                        int gear = carStates[19] > 4 ? 1 : carStates[19];
        
                        if((flags2 & (4 | 8)) != 0) {
                            if((flags2 & 8) != 0)
                                drawSprite(0 + (screenWidth - 67 >> 1) + 19 + 29, 1, 458789, bufferGraphics2, bufferGraphics);
                            else
                                drawSprite(0 + (screenWidth - 67 >> 1) + 19 + 29, 1, 458788, bufferGraphics2, bufferGraphics);
                                
                            drawSprite(xpos + 4, ypos + 0, 458772 + bonus / 10, bufferGraphics2, bufferGraphics);
                            drawSprite(xpos + 4 + 4, ypos + 0, 458772 + bonus % 10, bufferGraphics2, bufferGraphics);                                            
                        }
                        else if((flags2 & 16) != 0) {
                            drawSprite(0 + (screenWidth - 67 >> 1) + 19 + 29 + 9, 9, 524297, bufferGraphics2, bufferGraphics);
                        }
                        else if((carStates[18] & 0x20000) == 0 && gear != 0) {
                            drawSprite(0 + (screenWidth - 67 >> 1) + 19 + 29, 1, 262144 + gear - 1, bufferGraphics2, bufferGraphics);
                            
                            drawSprite(xpos + 4, ypos + 0, 458772, bufferGraphics2, bufferGraphics);
                            
                            if(carStates[19] > 4)
                                drawSprite(xpos + 4 + 4, ypos + 0, 458772 + (carStates[19] - 4), bufferGraphics2, bufferGraphics);
                            else
                                drawSprite(xpos + 4 + 4, ypos + 0, 458773, bufferGraphics2, bufferGraphics);
                        }
                        else {
                            drawSprite(0 + (screenWidth - 67 >> 1) + 19 + 29, 1, 262155, bufferGraphics2, bufferGraphics);
                        }
        
                        ypos = 20;
                        xpos = 33 + ((screenWidth - 67 >> 1) - 14);
        
                        drawSprite(xpos, ypos, 262152, bufferGraphics2, bufferGraphics); 
        
                        // Scales carStates[9] so that 19 * 128 maps to 31 pixels; the start value
                        // 1216 gives a bar 15 pixels wide.
                        int progress = (carStates[9] * 31) / (19 * 128);
        
                        if((carStates[18] & 0x1000) == 0)
                            drawSpriteWithLimits(xpos, ypos, 262153, bufferGraphics2, bufferGraphics, 0, 0, progress, 3); 
        
                        int ypos2 = ypos;
                        
                        if((flags2 & 4) != 0)
                            ypos2 += 4;
        
                        if((carStates[18] & 0x20000) != 0) 
                            ypos2 = ypos;
        
                        // Track progress is scrollX scaled onto 19 pixels, so it ranges from 0 to
                        // 18 before the finish and is pinned at 19 after it.
                        int offset = (scrollX * 19) / trackLength;
        
                        if((carStates[18] & 0x20000) != 0) {
                            offset = 19;
                        }

                        drawSprite(xpos, ypos2 + 4, 262163, bufferGraphics2, bufferGraphics);
                        
                        if(carStates[24] >= 0)
                            drawSprite(xpos + offset, ypos2 + 4, 262164, bufferGraphics2, bufferGraphics);                                    

                        xpos = 33 + ((screenWidth - 67 >> 1) - 6);

                        drawSprite(xpos, ypos, 262149, bufferGraphics2, bufferGraphics);                                    
        
                        // The bar height is carStates[24] in tenths of the limit for the track in
                        // carStates[0], drawn only while carStates[24] is not negative.
                        progress = carStates[24] * 10 / trackLimits[carStates[0]];
                        
                        if(carStates[24] >= 0)
                            drawSpriteWithLimits(xpos, ypos, 262150, bufferGraphics2, bufferGraphics, 0, 0, 9, progress);                                    
        
                        // Blinks on even race frames while flag 64 or 512 is set and carStates[11]
                        // has run out.
                        if((carStates[18] & (64 | 512)) != 0 && (animFrame & 1) == 0 && carStates[11] <= 0)
                            drawSprite(xpos, ypos, 262151, bufferGraphics2, bufferGraphics);  
        
                        xpos = 33 + ((screenWidth - 67 >> 1) - 18);

                        ypos = 22;
        
                        // After the finish the timer panel moves to mid-screen and gets its own
                        // background.
                        if((carStates[18] & 0x20000) != 0) {                 
                            ypos = screenHeight >> 1;
                            xpos = (0 + (screenWidth - 67 >> 1)) + 19 - 2;
                        }
        
                        if((flags2 & 4) != 0 || ((flags2 & 2) != 0 && (carStates[18] & 0x20000) != 0)) {
                            if((carStates[18] & 0x20000) == 0 || (flags2 & 32) == 0) {
                                if((carStates[18] & 0x20000) != 0) {
                                    drawSprite((0 + (screenWidth - 67 >> 1)), ypos - 8 + 3, 458769, bufferGraphics2, bufferGraphics);
                                    drawSprite((0 + (screenWidth - 67 >> 1)), ypos - 8 + 3, 458771, bufferGraphics2, bufferGraphics);
                                    drawSprite((0 + (screenWidth - 67 >> 1)), ypos - 8 + 3, 262156, bufferGraphics2, bufferGraphics);                                                                                
                                }
                        
                                drawSprite(xpos, ypos, 458787, bufferGraphics2, bufferGraphics);
        
                                if(animFrame > 0) {
                                    xpos += 34;                
                                    ypos += 1;                
                        
                                    // During the race the timer shows the race frame count; after
                                    // the finish it shows entry carStates[21] * 3 + 1 of rankTable
                                    // instead.
                                    int count = animFrame;
        
                                    if((carStates[18] & 0x20000) != 0) 
                                        count = rankTable[carStates[21] * 3 + 1];

                                    drawTimeDigits(count, xpos, ypos);                    
                                }
                            }
                        }
                        else if((flags2 & 24) != 0 && ((carStates[18] & 0x20000) != 0) && ((flags2 & 32) == 0)) {
                            if((flags2 & 8) != 0) {
                                drawSprite((0 + (screenWidth - 67 >> 1)), ypos, 458769, bufferGraphics2, bufferGraphics);
                                drawSprite((0 + (screenWidth - 67 >> 1)), ypos, 458771, bufferGraphics2, bufferGraphics);
                                
                                bufferGraphics2.setColor(0xFF);
                                
                                drawSprite((0 + (screenWidth - 67 >> 1)), ypos, 458789, bufferGraphics2, bufferGraphics);                    
        
                                drawSprite((0 + (screenWidth - 67 >> 1)) + 19 - 2, ypos + 8 - 3, 458787, bufferGraphics2, bufferGraphics);                    
        
                                drawSprite((0 + (screenWidth - 67 >> 1)) + 19 - 2 + 3 + 4 + 2, ypos + 8 - 3 + 1, 458772 + bonus / 10, bufferGraphics2, bufferGraphics);
                                drawSprite((0 + (screenWidth - 67 >> 1)) + 19 - 2 + 3 + 4 + 2 + 4, ypos + 8 - 3 + 1, 458772 + bonus % 10, bufferGraphics2, bufferGraphics);                    
                    
                                drawSprite((0 + (screenWidth - 67 >> 1)) + 19 - 2 + 3 + 4 + 2 + 8, ypos + 8 - 3 + 1, 458783, bufferGraphics2, bufferGraphics); 
                    
                                drawSprite((0 + (screenWidth - 67 >> 1)) + 19 - 2 + 3 + 4 + 2 + 12, ypos + 8 - 3 + 1, 458772 + counters[currentSlot << 1] / 10, bufferGraphics2, bufferGraphics);
                                drawSprite((0 + (screenWidth - 67 >> 1)) + 19 - 2 + 3 + 4 + 2 + 16, ypos + 8 - 3 + 1, 458772 + counters[currentSlot << 1] % 10, bufferGraphics2, bufferGraphics);                                                                
                            }
                            else if((flags2 & 16) != 0) {
                                drawSprite((0 + (screenWidth - 67 >> 1)), ypos, 458769, bufferGraphics2, bufferGraphics);
                                drawSprite((0 + (screenWidth - 67 >> 1)), ypos, 458771, bufferGraphics2, bufferGraphics);
        
                                drawSprite((0 + (screenWidth - 67 >> 1)) + 9, ypos + 8, 524297, bufferGraphics2, bufferGraphics);
                            
                                drawSprite((0 + (screenWidth - 67 >> 1)) + 19 - 2, ypos + 8 - 3, 458787, bufferGraphics2, bufferGraphics);                    
                    
                                drawSprite((0 + (screenWidth - 67 >> 1)) + 19 - 2 + 3 + 4 + 2, ypos + 8 - 3 + 1, 458772 + score / 10, bufferGraphics2, bufferGraphics);
                                drawSprite((0 + (screenWidth - 67 >> 1)) + 19 - 2 + 3 + 4 + 2 + 4, ypos + 8 - 3 + 1, 458772 + score % 10, bufferGraphics2, bufferGraphics);                    
                    
                                drawSprite((0 + (screenWidth - 67 >> 1)) + 19 - 2 + 3 + 4 + 2 + 8, ypos + 8 - 3 + 1, 458783, bufferGraphics2, bufferGraphics); 
                    
                                drawSprite((0 + (screenWidth - 67 >> 1)) + 19 - 2 + 3 + 4 + 2 + 12, ypos + 8 - 3 + 1, 458772 + counters[currentSlot << 1] / 10, bufferGraphics2, bufferGraphics);
                                drawSprite((0 + (screenWidth - 67 >> 1)) + 19 - 2 + 3 + 4 + 2 + 16, ypos + 8 - 3 + 1, 458772 + counters[currentSlot << 1] % 10, bufferGraphics2, bufferGraphics);                    
                            }
                        }
        
                        updateEntities();
                    
                        // Entities are updated before the camera moves, so the camera follows this
                        // frame's car positions.
                        cameraPos = carStates[2] >> 1;

                        // Distance from the camera to a point 768 units behind the player, with
                        // the difference wrapped across the track's end: a gap below -29184 is
                        // treated as a lap wrap and trackLength is added.
                        int l1 = ((carStates[5] - 6 * 128 + trackLength) % trackLength) - scrollX;
        
                        if(l1 < -29184)
                            l1 += trackLength;
        
                        // follow the player, easing in large jumps
                        if(l1 > 9 * 64 * 4)
                            scrollX += (9 * 64 * 4) + ((l1 - (9 * 64 * 4)) >> 2);
                    
                        else
                            scrollX += l1;
        
                        // The camera position is wrapped back into 0 to trackLength - 1, and
                        // cameraDepth takes it modulo 131072.
                        scrollX = (scrollX + trackLength) % trackLength;
        
                        cameraDepth = scrollX % (128 * 1024);

                        // cameraDepth >> 16 is 0 or 1 for the current half of a 131072 window; the
                        // other half is filled from a position 65536 further on, ahead of the
                        // camera.
                        if((carStates[18] & 0x20000) == 0)
                            updateLane(((cameraDepth >> 16) + 1) % 2, (scrollX + (64 * 1024)) % trackLength);
                        
                        // After the finish, the first frame only advances selectorOffset from 1 to
                        // 2; later frames leave for screen 27 on key bit 16 or once animFrame is
                        // more than 50 past lastInput.
                        if((carStates[18] & 0x20000) != 0 && selectorOffset == 1) 
                            selectorOffset++;
                        else if(((carStates[18] & 0x20000) != 0 && (currentKeys & 16) != 0) || ((carStates[18] & 0x20000) != 0 && animFrame - 50 > lastInput)) {
                            releaseArrays();
                                
                            activeTable = defaultFrames;
                                
                            lastScore = 25;
                            currentScreen = 27;
                            defaultRowCount = 27;
                        }
                    }
                    else {
                        // One white frame, then bit 0x100 is cleared so the next paint draws the
                        // race again.
                        bufferGraphics2.setColor(0xFFFFFF);
                        bufferGraphics2.fillRect(0, 0, screenWidth, screenHeight);
    
                        carStates[18] &= ~256;
                    }        
                }
    
                // Frames -15 and -14 are covered with the dark fill after everything else in the
                // frame is drawn.
                if(animFrame == -15 || animFrame == -14)  {
                    bufferGraphics2.setColor(0x250C0D);
                    bufferGraphics2.fillRect(0, 0, screenWidth, screenHeight);
                }
            }

            if(!hasFocus && exitRequest == 1)
                fadeLevel = 1;
                            
            // A pending exit replaces the whole frame with the dotted loading text and clears the
            // key labels.
            if(exitRequest != 0) {
                setMessages(null, null);
         
                bufferGraphics2.setClip(0, 0, screenWidth, screenHeight);
                bufferGraphics2.setColor(0x250C0D);
                bufferGraphics2.fillRect(0, 0, screenWidth, screenHeight);

                labels3[0] = dotStrings[frame % dotStrings.length];  
                
                drawWrappedText(getText(22), bufferGraphics2, screenWidth >> 1, screenHeight - 15 - 15 - 4, 65, 0, 0, 0, 15, screenWidth - 8, 0, 0xEEE7EC, 1, 0, 0);
                        
                frameDelay = 0;
            }  
        }
        
        // The label bar is skipped while an exit is pending, and messageState stays at 1 until it
        // can be drawn.
        if(messageState == 1 && exitRequest == 0) {
            messageState = 0;
            
            bufferGraphics2.setClip(0, screenHeight - 15, screenWidth, 15);
                   
            bufferGraphics2.setColor(0xFFFFFF);
            bufferGraphics2.fillRect(0, screenHeight - 15, screenWidth, 15);
                    
            bufferGraphics2.setColor(0);      
                    
            // Font.getFont(0, 0, 0) is the system face, plain style, medium size.
            font = Font.getFont(0, 0, 0);
                    
            bufferGraphics2.setFont(font);
                    
            if(rightLabel != null)
                bufferGraphics2.drawString(bufferToString(rightLabel), screenWidth - 2, screenHeight - 15 + 2, Graphics.RIGHT | Graphics.TOP);
           
            if(firstText != null)
                bufferGraphics2.drawString(bufferToString(firstText), 2, screenHeight - 15 + 2,  Graphics.LEFT | Graphics.TOP);
        }

        // The buffer is copied only after all drawing is done, so the display never shows a
        // half-drawn frame.
        System.gc();
        
        graphics.drawImage(bufferImage, 0, 0, 0);         

        // frame is counted after the copy, so the frame == 0 checks above apply to the frame just
        // shown.
        frame++;

        try {
            // Sleeping 30 ms holds the calling thread inside paint; an interrupt only cuts the
            // pause short.
            Thread.sleep(30);
        }
        catch(Exception _ex) {}
    }
}
