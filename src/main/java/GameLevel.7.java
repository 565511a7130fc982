import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameLevel extends BaseCanvas {
    public static final int GRID_STEP = MathUtil.frameInfo(628, 3);
    public static final int mapWidth = BaseCanvas.screenWidth;
    public static final int mapHeight = BaseCanvas.screenHeight - GRID_STEP;
    public static int tick;
    public static final int ICON_A = 0 + MathUtil.frameInfo(628, 2);
    public static final int ICON_B = 0 + MathUtil.frameInfo(631, 2);
    public static final int DIGIT_WIDTH = MathUtil.frameInfo(643, 2);
    /**
     * Indexed by weaponType 0..2; 99 means no weapon and is never used as an index.
     */
    private static final int[] attackDelays = {500, 300, 500};
    /**
     * Indexed by animState 0..7.
     */
    private static final int[] durations = {5000, 200, 5000, 2000, 5000, 5000, 5000, 5000};
    private static final byte[][] animationFrames = {GameLevel.patternA, GameLevel.patternB, GameLevel.patternC,
            GameLevel.patternD, GameLevel.patternE, GameLevel.patternF, GameLevel.patternG, GameLevel.patternH,
            GameLevel.patternI};

    public static byte gameMode = -1;

    public static boolean paused = false;
    public static boolean dirty;
    public static boolean active;
    private static Level board;
    private static byte[] boardArray;
    private static byte[] boardArray2;
    private static boolean hasOverlay;
    private static byte mapCols;
    private static byte mapRows;
    private static int cursorX;
    private static int cursorY;
    private static byte facing2;
    private static byte fxTick;
    private static byte animState;
    private static byte hitValue;
    public static byte weaponType;
    private static byte alertKind;
    private static byte heldItem;
    private static byte effectId;
    private static int cooldown;
    private static boolean easyMode;
    private static boolean xglitch;
    private static byte moveHeight;
    private static int animTick;
    private static byte glitchFrame;
    private static int idle;
    private static byte moveTick;
    private static int idleTick;
    private static int fxTimer;
    private static byte lastEnemy;
    private static byte[] enemyX;
    private static byte[] enemyY;
    private static byte[] enemyKind;
    public static int frameTotal = 0;
    public static byte difficulty;
    private static Random random;
    private static int[] mapOffset = {0, 0, 0, 0};
    private static byte cursorX2;
    private static byte cursorY2;
    private static DotList dotSetA;
    private static DotList dotSetB;
    private static DotList dotSetC;
    private static int itemCount;
    private static byte[] enemyN;
    private static boolean[] itemType;
    private static boolean[] neutralStates;
    private static boolean[] neutralDead;
    private static byte[] kinds;
    private static byte[] enemyMinX;
    private static byte[] enemyMinY;
    private static byte[] enemyMaxX;
    private static byte[] enemyMaxY;
    private static byte[][] itemData;
    private static byte blinkTick;
    
    private static void drawPlayer(Graphics g) {		
        // World to screen: subtract the camera offset and add half the map area. Example: cursorX
        // 100, mapOffset[0] 60, mapWidth 240 gives 160.
        int ux = cursorX + 0 + (mapWidth >> 1) - mapOffset[0];
        int uy = cursorY + 0 + (mapHeight >> 1) - mapOffset[1];

                
        if (gameMode == 8 && weaponType == 99) {
            int vux = 310 + 0 + (mapWidth >> 1) - mapOffset[0];
            int vuy = 510 + 0 + (mapHeight >> 1) - mapOffset[1];
            
            if (inBounds(vux, vuy, 15)) {
                MathUtil.drawSprite(vux, vuy, 258, g);
            }
        }
        
        int s = -1;
        int topFrame = -1;
        int s2 = -1;
        int s3 = -1;
        int extraFrame = -1;
        
        switch (animState) {
            case 0:
            case 6:
                if (animState == 0) { 
                    g.setColor(0x6DCDF6); 
                } else { 
                    g.setColor(0x33CC33); 
                }
                
                for (byte ix = 1; ix < 4; ix++) {
                    // Ring diameters scale with animTick: for state 0, 5000 >> 4 = 312, so at
                    // animTick 312 the three rings measure 20, 40 and 60 px.
                    int length = 20 * ix * animTick / (durations[animState] >> 4);
                    // drawArc takes the top-left corner of the bounding box, so half the diameter
                    // is subtracted to centre the ring on ux, uy.
                    g.drawArc(ux - (length >> 1), uy - (length >> 1), length, length, 0, 360);
                }
                break;
            case 3:
                // State 3 lasts 2000, so the hit number shows while fxTimer is under 1000 and the
                // scribble after that.
                if (fxTimer < durations[animState] >> 1) {
                    drawNumber(cursorX, cursorY - 10, hitValue, g);
                } else {
                    g.setColor(0x6DCDF6);
                    drawScribble(ux, uy, -1, -1, 3, 90 - 360 * animTick / (durations[fxTick] >> 1), 20, g);
                }
                break;
            case 4: {
                // Single sprite by facing; walking frames cycle with moveHeight
                int frame = -1;
                // Facings 2 and 6 always animate; the others only in easyMode.
                boolean animated = easyMode;
                switch (facing2) {
                    case 0:
                        frame = weaponType == 99 ? 299 : 273;
                        break;
                    case 1:
                        frame = weaponType == 99 ? 302 : 276;
                        break;
                    case 2:
                        if (weaponType != 99) {
                            ux += MathUtil.frameInfo(279, 4) >> 1;
                        }
                        frame = weaponType == 99 ? 305 : 279;
                        animated = true;
                        break;
                    case 3:
                        frame = weaponType == 99 ? 308 : 282;
                        break;
                    case 4:
                        frame = weaponType == 99 ? 286 : 260;
                        break;
                    case 5:
                        frame = weaponType == 99 ? 289 : 263;
                        break;
                    case 6:
                        if (weaponType != 99) {
                            ux -= MathUtil.frameInfo(266, 4) >> 1;
                        }
                        frame = weaponType == 99 ? 292 : 266;
                        animated = true;
                        break;
                    case 7:
                        frame = weaponType == 99 ? 295 : 269;
                        break;
                    default:
                        break;
                }
                
                // An odd moveHeight adds 1 and an even one adds moveHeight % 3, so the offset
                // stays within 0..2 for non-negative values.
                if (frame != -1 && animated) {
                    if (moveHeight % 2 != 0) {
                        frame++;
                    } else {
                        frame += moveHeight % 3;
                    }
                }
                
                if (frame != -1) {
                    MathUtil.drawSprite(ux, uy, frame, g);
                }
                break;
            }
            case 5: {
                g.setColor(0xA800D9);
                
                int length2 = 0;
                int length3 = 0;
                
                // 5000 >> 5 = 156, so length rises by 10 per 156 ticks. The outer ring grows from
                // 30 while the inner one shrinks from 40; both are 35 when length is 5.
                int length = 10 * animTick / (durations[animState] >> 5);
                length2 = 30 + length;
                g.drawArc(ux - (length2 >> 1), uy - (length2 >> 1), length2, length2, 0, 360);
                g.setColor(0xFFB2FF);
                length3 = 30 + (10 - length);
                g.drawArc(ux - (length3 >> 1), uy - (length3 >> 1), length3, length3, 0, 360);
                break;
            }
            case 7: {
                // The 60-degree arcs make one full turn per 2500 of fxTimer (half of state 7's
                // 5000), starting at 90 degrees.
                int start = 90 - ((360) * fxTimer / (durations[animState] >> 1));
                g.setColor(0xA800D9);
                
                for (byte ix = 2; ix < 5; ix++) {
                    int length = 20 * ix * animTick / (durations[animState] >> 4);
                    g.drawArc(ux - (length >> 1), uy - (length >> 1), length, length, start, 60);
                }                

                break;
            }
            default:
            	break;
        }
        
        // grazed and hurtY are per-facing offsets from the player to where the weapon line starts
        // and the weapon unit is placed.
        int grazed = 0;
        int hurtX = 0;
        int hurtY = 0;
        
        // State 4 draws only the single facing sprite chosen above, so the layered body and target
        // are skipped.
        if (animState == 4) {
            return;
        }

        // Prepare the move animation
        switch (facing2) {
            case 0:
                s = 180;
                s2 = 254;
                if (easyMode) {
                    s3 = 231;   
                    extraFrame = 234;
                } else {
                    s3 = 248;
                    extraFrame = 249;
                }
                
                grazed = 4;
                hurtY = -6;
                
                if (weaponType == 99) {
                    topFrame = -1;
                } else {
                    topFrame = 204;
                }
                
                break;        
            case 1:
                s = 183;
                s2 = 255;
                s3 = 237;
                extraFrame = -1;
                if (weaponType == 99) {
                    topFrame = -1;
                } else {
                    topFrame = 207;
                }
                
                grazed = 11;
                hurtY = -8;
                break;
            case 2:
                s = 186;
                s2 = 256;
                s3 = 240;
                // 199 + 11 = 210, the topFrame of this facing; the body is shifted right by half
                // of that frame's frameInfo value.
                ux += MathUtil.frameInfo(199 + 11, 4) >> 1;
                
                grazed = 6;
                hurtY = 2;
                if (weaponType == 99) {
                    topFrame = -1;
                } else {
                    topFrame = 210;
                }
                
                break;
            case 3:
                s = 189;
                s2 = 257;
                s3 = 243;
                extraFrame = -1;
                if (weaponType == 99) {
                    topFrame = -1;
                } else {
                    topFrame = 213;
                }
                
                grazed = 4;
                hurtY = 4;
                break;
            case 4:
                s = 168;
                s2 = 250;
                if (easyMode) {
                    s3 = 216;
                    extraFrame = 219;
                } else {
                    s3 = 246;
                    extraFrame = 247;
                }
                
                grazed = 0;
                hurtY = 5;
                if (weaponType == 99) {
                    topFrame = -1;
                } else {
                    topFrame = 192;
                }
                break;
            case 5:
                s = 171;
                s2 = 251;
                s3 = 222;
                extraFrame = -1;
                if (weaponType == 99) {
                    topFrame = -1;
                } else {
                    topFrame = 195;
                }
                
                grazed = -12;
                hurtY = -1;
                break;
            case 6:
                s = 174;
                s2 = 252;
                s3 = 225;
                // 191 + 7 = 198, the topFrame of this facing; here the shift is to the left.
                ux -= MathUtil.frameInfo(191 + 7, 4) >> 1;
                
                grazed = -8;
                hurtY = -3;
                if (weaponType == 99) {
                    topFrame = -1;
                } else {
                    topFrame = 198;
                }
                
                break;
            case 7:
                s = 177;
                s2 = 253;
                s3 = 228;
                extraFrame = -1;
                if (weaponType == 99) {
                    topFrame = -1;
                } else {
                    topFrame = 201;
                }
                
                grazed = -8;
                hurtY = -10;
                break;
            default:
            	break;
        }
        
        // In easyMode an odd moveHeight adds 1 and an even one adds moveHeight % 3, so moveHeight
        // 0..5 gives offsets 0, 1, 2, 1, 1, 1. Otherwise the +1 frame shows only when moveTick is
        // a multiple of 3.
        if (easyMode) {
            hurtX = s + moveHeight % 2;
            // topFrame is -1 when weaponType is 99; skipping the add keeps that "no layer" value
            // from turning into a real frame number.
            if (weaponType != 99) {
                topFrame += moveHeight % 2;
            }
            
            if (moveHeight % 2 != 0) {
                s3++;
                // Same guard: -1 means no extra layer and must not be shifted.
                if (extraFrame != -1) {
                    extraFrame++;
                }
            } else {
                s3 += moveHeight % 3;
                if (extraFrame != -1) {
                    extraFrame += moveHeight % 3;
                }
            }
        } else {
            hurtX = s + (moveTick % 3 == 0 ? 1 : 0);
            if (weaponType != 99) {
                topFrame += moveTick % 3 == 0 ? 1 : 0;
            }
        }
        
        if (xglitch) {
            MathUtil.drawSprite(ux, uy, 151 + glitchFrame % 3, g);
        }
        
        // Values 1..199 draw frame 160 (161 above 100) below the body; above 200, frame 160 is
        // drawn over the player at the end; exactly 200 draws neither.
        if (idleTick < 200 && idleTick > 0) {
            int enemyA = 0;
            int itemA = 160;
            
            if (idleTick > 100) {
                itemA = 161;
            }
            
            MathUtil.drawSprite(ux, uy + MathUtil.frameInfo(s3, 3), itemA, g);
        }
        
        MathUtil.drawSprite(ux, uy, s3, g);
        if (extraFrame != -1) {
            MathUtil.drawSprite(ux, uy, extraFrame, g);
        }
        
        // Layer order: for every facing but 0 the hurtX and topFrame layers are drawn here, under
        // the target marker and weapon. Facing 0 draws them after those, further down, so they
        // cover them.
        if (facing2 != 0) {
            MathUtil.drawSprite(ux, uy, hurtX, g);
            if (topFrame != -1) {
                MathUtil.drawSprite(ux, uy, topFrame, g);
            }            
        }

        // Draw the target
        if (weaponType != 99 && cooldown > attackDelays[weaponType] - 300) {
            // Tile to screen: tiles are 20 px (the Level in initStage is built with 20, 20), so *
            // 20 + 10 is the tile centre; tile 3 maps to world x 70 before the camera shift.
            int enemyA2 = cursorX2 * 20 + 10 - mapOffset[0] + (mapWidth >> 1) + 0;
            int itemA2 = cursorY2 * 20 + 10 - mapOffset[1] + (mapHeight >> 1) + 0;
            
            // 99 marks no alert target; the second test keeps the index at or below lastEnemy, the
            // highest enemy index the loop in drawUnits2 also reads.
            if (alertKind != 99 && alertKind <= lastEnemy) {
                if (cursorX2 == enemyX[alertKind] && cursorY2 == enemyY[alertKind]) {
                    switch (enemyKind[alertKind]) {
                        case 5:
                        case 7:
                            MathUtil.drawSprite(enemyA2, itemA2, 163, g);
                            break;
                        case 2: case 3: case 6:
                            break;
                        default:
                            MathUtil.drawSprite(enemyA2, itemA2, 160, g);
                            break;
                    }
                } else {
                    // Off the enemy's tile, the marker is nudged half a tile (10 px) toward it on
                    // each axis.
                    if (cursorX2 < enemyX[alertKind]) {
                        enemyA2 += 10;
                    } else {
                    	enemyA2 -= 10;
                    }
                    
                    if (cursorY2 < enemyY[alertKind]) { 
                        itemA2 += 10;
                    } else {
                    	itemA2 -= 10;
                    }

                    // tmp1 picks the marker frame. With weaponType 0 (delay 500) and cooldown 700,
                    // tmp1 = -100, which is under 100, so frame 146 is drawn.
                    int tmp1 = cooldown - (attackDelays[weaponType] + 300);
                    int tmp2 = 0;
                    
                    if (tmp1 < 100) {
                        MathUtil.drawSprite(enemyA2, itemA2, 146, g);
                    } else if (tmp1 < 200) {
                        MathUtil.drawSprite(enemyA2, itemA2, 145, g);
                    } else {
                        MathUtil.drawSprite(enemyA2, itemA2, 144, g);
                    }
                }              
            }
            
            // A narrower threshold than the delay - 300 used for the target marker, so the line or
            // weapon shows only in part of the marker's window.
            if (cooldown > attackDelays[weaponType] - 100) {
                // Trace a line
                if (weaponType == 2) {
                    if (alertKind == 99 && heldItem == 99) {} else {
                        g.setColor(0xFF0099);
                        g.drawLine(ux + grazed, uy + hurtY, enemyA2, itemA2);
                    }
                } else {
                    // The weapon sprite drops one pixel on odd moveHeight in easyMode, or on any
                    // nonzero moveTick otherwise.
                    if (easyMode && moveHeight % 2 != 0 || !easyMode && moveTick != 0) {
                        uy++;
                        MathUtil.drawSprite(ux, uy, s2, g);
                    } else if (s2 != -1) {
                        MathUtil.drawSprite(ux, uy, s2, g);
                    }
                    
                    // drawUnit gets world coordinates (cursorX, cursorY) plus the per-facing
                    // offsets, not the screen position ux, uy.
                    drawUnit(cursorX + grazed, cursorY + hurtY, facing2, (byte)10);
                }
            }
        }
        
        if (facing2 == 0) {
            if (hurtX != -1) {
                MathUtil.drawSprite(ux, uy, hurtX, g);
            }
            if (topFrame != -1) {
                MathUtil.drawSprite(ux, uy, topFrame, g);        
            }
        }
        
        if (idleTick > 200) {
            MathUtil.drawSprite(ux, uy, 160, g);
        }

        if (idle > 0) {
            drawNumber(cursorX - (DIGIT_WIDTH >> 1), cursorY - 10, effectId, g);
        }
    }

    /**
     * Draws max joined segments, each a random step whose signs follow the quadrant of spinAngle.
     * length must not be zero, or random.nextInt() % length throws ArithmeticException. max 0
     * draws nothing; a negative max is never reached by the counter.
     */
    private static void drawScribble(int ux, int uy, int offsetX, int offsetY, int max, int spinAngle, int length, Graphics g) {
        int below = 0;
        int startX = ux;
        int startY = uy;
        int incX = length;
        int incY = length;
        int offsetX2, offsetY2;

        while (below != max) {
            offsetX2 = startX;
            offsetY2 = startY;

            // An angle outside -269..90 matches no branch and repeats the previous step, which
            // starts as (length, length).
            if (spinAngle <= 90 && spinAngle >= 0) {
                // Quadrant 1
                incX = Math.abs(random.nextInt() % length);
                incY = -Math.abs(random.nextInt() % length);
            } else if (spinAngle < 0 && spinAngle > -90) {
                // Quadrant 2            
                incX = Math.abs(random.nextInt() % length);
                incY = Math.abs(random.nextInt() % length);
            } else if (spinAngle <= -90 && spinAngle >= -180) {
                // Quadrant 3
                incX = -Math.abs(random.nextInt() % length);
                incY = Math.abs(random.nextInt() % length);
            }
            else if (spinAngle < -180 && spinAngle >= -269) {
                // Quadrant 4
                incX = -Math.abs(random.nextInt() % length);
                incY = -Math.abs(random.nextInt() % length);
            }
            
            startX += incX;
            startY += incY;
            below++;
            
            // Only when offsetX and offsetY are both positive does the last segment end exactly
            // there; the caller's -1, -1 leaves the end point random.
            if (offsetX > 0 && offsetY > 0 && below == max) {
                startX = offsetX;
                startY = offsetY;
            }
            
            g.drawLine(offsetX2, offsetY2, startX, startY);
        }
    }
    
    private static void drawNumber(int offsetX, int offsetY, byte value, Graphics g) {
        // t is the x offset of the rightmost digit, which is drawn first; each pass moves one
        // DIGIT_WIDTH left. With DIGIT_WIDTH 8 and value 42: t = 8 * 1 - 4 = 4, so the 2 lands at
        // +4 and the 4 at -4. A value of 0 draws nothing, since the loop exits at once.
        int t = DIGIT_WIDTH * (String.valueOf(value).length() >> 1) - (DIGIT_WIDTH >> 1);
        offsetX = offsetX - mapOffset[0] + (mapWidth >> 1) + 0;
        offsetY = offsetY - mapOffset[1] + (mapHeight >> 1) + 0;
        
        byte lm;
        while (value != 0) {
            // Digits 1..9 use frames 643..651; a 0 digit uses 652 (642 + 10).
            MathUtil.drawSprite(offsetX + t, offsetY, (lm = (byte)(value % 10)) != 0 ? 642 + lm : 642 + 10, g);
            value /= 10;
            t -= DIGIT_WIDTH;
        }
    }

    private static void drawUnits2(Graphics g) {
        for (int c = 0; c < itemCount; c++) {
            if (itemType[c] && !neutralDead[c] && neutralStates[c]) {
                if (kinds[c] == 5 || kinds[c] == 7 || kinds[c] == 3 || kinds[c] == 4) {
                    int x = enemyMinX[c] * 20 + 10 - mapOffset[0] + (mapWidth >> 1) + 0;
                    int y = enemyMinY[c] * 20 + 10 - mapOffset[1] + (mapHeight >> 1) + 0;     
                    
                    if (inBounds(x, y, 80)) {
                        if (kinds[c] == 3) {
                            g.setColor(0xD7D7D7);
                            g.setStrokeStyle(Graphics.DOTTED);
                            // Kind 3 runs along its longer extent: horizontally on the top tile
                            // edge, or vertically on the left edge when the column is in the right
                            // half of the map, else on the right edge.
                            if (enemyMaxX[c] > enemyMaxY[c]) {
                                g.drawLine(x - 10, y - 10, x + enemyMaxX[c] * 20 - 10, y - 10);
                            } else {
                                if (enemyMinX[c] > mapCols >> 1) {
                                    g.drawLine(x - 10, y - 10, x - 10, y + enemyMaxY[c] * 20 - 10);
                                } else {
                                    g.drawLine(x + 10, y - 10, x + 10, y + enemyMaxY[c] * 20 - 10);
                                }
                            }
                            // Restore the solid stroke so later drawing is not dotted.
                            g.setStrokeStyle(Graphics.SOLID);
                        } else if (kinds[c] == 4) {
                            if (gameMode == 8 || gameMode == 9) {
                                // The beam is hidden while an enemy stands inside its area
                                boolean beamOn = c != 13;
                                for (int n = lastEnemy; n > -1; n--) {
                                    if (inRect(enemyX[n], enemyY[n], enemyMinX[c], enemyMinY[c], enemyMaxX[c], enemyMaxY[c])) {
                                        beamOn = false;
                                        break;
                                    }
                                }
                                
                                if (beamOn) {
                                    g.setColor(0xFF0099);
                                    // The beam is redrawn each frame at a height jittered by
                                    // nextRandom() % 10.
                                    int by = nextRandom() % 10;
                                    g.drawLine(x - 10, y + by, x + enemyMaxX[c] * 20 - 10, y + by);
                                }
                            }
                        } else {
                            switch (enemyN[c]) {
                                case 1:
                                    MathUtil.drawSprite(x, y + (MathUtil.frameInfo(616, 3) >> 1), 167, g);
                                    MathUtil.drawSprite(x, y, 616, g);
                                    MathUtil.drawSprite(x, y, 607 + blinkTick % 2, g);
                                    MathUtil.drawSprite(x, y, 605 + blinkTick % 2, g);
                                    break;
                                case 8: case 4:
                                    int f = MathUtil.frameInfo(615, 3);
                                    // The raised pair bobs by one pixel with blinkTick.
                                    MathUtil.drawSprite(x, y - f - blinkTick % 2, 154, g);
                                    MathUtil.drawSprite(x, y - f - blinkTick % 2, 155, g);
                                    MathUtil.drawSprite(x, y + (MathUtil.frameInfo(615, 3) >> 1), 167, g);
                                    if (enemyN[c] == 8) {
                                        MathUtil.drawSprite(x, y, 615, g);
                                    }
                                    if (enemyN[c] == 8) {
                                        if (blinkTick % 2 != 0) {
                                            MathUtil.drawSprite(x, y, 610, g);
                                            MathUtil.drawSprite(x, y, 613, g);
                                        } else {
                                            MathUtil.drawSprite(x, y, 609 + blinkTick, g);
                                            MathUtil.drawSprite(x, y, 612 + blinkTick, g);
                                        }
                                    } else {
                                        if (blinkTick % 2 != 0) {
                                            MathUtil.drawSprite(x, y, -1, g);
                                            MathUtil.drawSprite(x, y, -1, g);
                                        } else {
                                            MathUtil.drawSprite(x, y, -1 + blinkTick, g);
                                            MathUtil.drawSprite(x, y, -1 + blinkTick, g);
                                        }
                                    }
                                    
                                    int oat = 0;
                                    
                                    MathUtil.drawSprite(x, y, 597 + itemData[c][0], g);
                                    break;
                                case 9:
                                    MathUtil.drawSprite(x, y, 158, g);
                                	break;
                                case 10:
                                    MathUtil.drawSprite(x, y, 157, g);
                                	break;
                            }
                        }      
                    }
                }
            } else {
                boolean dx = inBounds(enemyMinX[c] * 20 + 10 - mapOffset[0] + (mapWidth >> 1) + 0, enemyMinY[c] * 20 + 10 - mapOffset[1] + (mapHeight >> 1) + 0, 15);
                
                if (dx && kinds[c] == 6) {
                    
                }
            }
        }        
    }    
    
    public static final void startStage(byte value) {
        difficulty = 0;
        frameTotal = 0;
        active = false;
        gameMode = value;
        initLevel();
        // Dropping the reference before System.gc lets the old Level be collected; initStage
        // builds a new one.
        board = null;
        System.gc();
    }

    public static final void initStage() {
        dotSetA = new DotList(60, 0, 27, 0, 0, 0, false);
        dotSetB = new DotList(60, 0, 13, 0, 0, 0, false);
        dotSetC = new DotList(15, 0, 6, 0, 0, 10, false);
        
        // The 20 x 20 tile size must match the * 20 + 10 tile-to-screen math used throughout this
        // class.
        board = new Level(mapWidth, mapHeight, 20, 20, boardArray, boardArray2, mapCols, mapRows, hasOverlay);
        // mapOffset is read right after this call, so the camera must be updated before the board
        // scrolls.
        updateCamera();
        board.scrollTo(mapOffset[0], mapOffset[1]);
    }        
}
