import javax.microedition.lcdui.Graphics;

/**
 * Level rendering: draws every unit of the level in two passes, first the type-6 units,
 * then all the others, each with its shadow, health bar, target brackets and attack overlays.
 */
public final class GameLevel extends BaseCanvas {

    /**
     * mapHeight excludes this bar's height, so y positions are centred in the area above it.
     */
    public static final int SOFT_BOTTOM_BAR = MathUtil.getSpriteInfo(628, 3);
    public static final int mapWidth  = BaseCanvas.screenWidth;
    public static final int mapHeight = BaseCanvas.screenHeight - SOFT_BOTTOM_BAR;

    public static int tick;

    private static final int TYPE_MOTORCYCLE = 6;

    private static final int[] DELAYS = {500, 300, 500};

    /** Per-type tables; index 2 holds the type's full health. */
    private static final byte[][] animationFrames = {
        GameLevel.patternA, GameLevel.patternB, GameLevel.patternC, GameLevel.patternD, GameLevel.patternE,
        GameLevel.patternF, GameLevel.patternG, GameLevel.patternH, GameLevel.patternI
    };

    /**
     * Indexed by behaviour[i][0]; every value stored there must be 0 to 3.
     */
    private static final short[] delayTable = {750, 500, 500, 500};

    public static byte gameMode = -1;
    private static boolean isLoaded = false;
    private static int cursorX;
    private static int cursorY;
    private static byte targetIndex;
    private static byte unitCount;
    private static byte[] spriteIds;
    private static int[] pixelX;
    private static int[] pixelY;
    private static byte[][] behaviour;
    private static byte[] enemyKind;
    private static byte[] unitState;
    private static byte[] engaged;
    private static boolean[] isActive;
    private static byte[] facing;
    private static int[] moveTimer;
    private static int[] attackTimer;
    private static boolean[] idle;
    private static boolean[] dying;
    private static byte[] colorFlags;
    private static byte[] frame;
    private static byte[] badgeVariants;
    private static int[] cameraOffset = {0, 0, 0, 0};

    private static void drawUnits(Graphics graphics) {
        // first pass: type-6 units
        for (int i = unitCount - 1; i > -1; --i) {
            if (enemyKind[i] == TYPE_MOTORCYCLE) {
                // World to screen: subtract the camera position and add half the view, so the
                // camera point lands at the centre of the area above the soft bar.
                int x = pixelX[i] - cameraOffset[0] + (mapWidth >> 1) + 0;
                int y = pixelY[i] - cameraOffset[1] + (mapHeight >> 1) + 0;
                // Units that fail this check draw nothing, not even shadows or bars.
                if (inBounds(x, y, 15)) {
                    if (unitState[i] == 2) {
                        if (isLoaded) {
                            // While isLoaded is set, units whose spriteIds are 17 or 18 draw no
                            // shadow 399 at all.
                            if ((spriteIds[i] != 17) && (spriteIds[i] != 18))
                                MathUtil.drawSprite(x, y, 399, graphics);
                        } else
                            MathUtil.drawSprite(x, y, 399, graphics);
                        // A state-2 unit draws two copies of a four-frame sprite, offset by (3, 2)
                        // and (-3, -2).
                        MathUtil.drawSprite(x + 3, y + 2, 147 + (frame[i] % 4), graphics);
                        MathUtil.drawSprite(x - 3, y - 2, 147 + (frame[i] % 4), graphics);
                    } else 
                        if (unitState[i] == 3) {
                            if (isLoaded) {
                                if ((spriteIds[i] != 17) && (spriteIds[i] != 18))
                                    MathUtil.drawSprite(x, y, 399, graphics);
                            } else
                                MathUtil.drawSprite(x, y, 399, graphics);
                        } else 
                            if (unitState[i] == 5) {
                                if (isLoaded) {
                                    if ((spriteIds[i] != 17) && (spriteIds[i] != 18)) {
                                        MathUtil.drawSprite(x, y, 399, graphics);
                                        MathUtil.drawSprite(x, y, 157, graphics);
                                    }
                                } else {
                                    MathUtil.drawSprite(x, y, 399, graphics);
                                    MathUtil.drawSprite(x, y, 157, graphics);
                                }
                            } else 
                                if ((unitState[i] == 1) || (unitState[i] == 4)) {
                                    int resourceId = -1;
                                    int numFrames = 0;
                                    int hpBarColor = -1;
                                    int resId2 = -1;
                                    int resId1 = -1;
                                    int resId3 = 0;
                                    // The body is lifted by half of sprite 399's info field 5
                                    // above the unit's screen y.
                                    int blobY = y - (MathUtil.getSpriteInfo(399, 5) >> 1);
                                    // This maps facing to four codes: values below 1 give 0, 1 to
                                    // 3 give 1, exactly 4 gives 2, and above 4 gives 3. Every
                                    // value lands in a case, so resourceId is always set.
                                    switch ((facing[i] < 1) ? 0 : ((facing[i] < 4) ? 1 : ((facing[i] > 4) ? 3 : 2))) {
                                        case 0 :
                                            resourceId = 395;
                                            resId1 = 403;
                                            resId2 = 404;
                                            break;
                                        case 1 :
                                            resourceId = 397;
                                            resId1 = 408;
                                            resId2 = 407;
                                            break;
                                        case 2 :
                                            resourceId = 391;
                                            resId1 = 401;
                                            resId2 = 402;
                                            // This variable holds a sprite id, not a colour. It is
                                            // set only for facing code 2 and is drawn over shadow
                                            // 399.
                                            hpBarColor = 400;
                                            break;
                                        case 3 :
                                            resourceId = 393;
                                            resId1 = 406;
                                            resId2 = 405;
                                            break;
                                    }
                                    if (isLoaded) {
                                        if ((spriteIds[i] != 17) && (spriteIds[i] != 18))
                                            MathUtil.drawSprite(x, blobY, resourceId, graphics);
                                    } else
                                        MathUtil.drawSprite(x, blobY, resourceId, graphics);
                                    if (dying[i])
                                        MathUtil.drawSprite(x, blobY, 151 + (badgeVariants[i] % 3), graphics);
                                    // A positive attackTimer shows sprites 154 and 155 in place of
                                    // the health bar. The bar appears only when engaged is exactly
                                    // 1.
                                    if (attackTimer[i] > 0) {
                                        MathUtil.drawSprite(x, blobY - 20, 154, graphics);
                                        MathUtil.drawSprite(x, blobY - 20, 155, graphics);
                                    } else 
                                        if ((engaged[i]) == 1) {
                                            graphics.setColor(0);
                                            byte totalHP = animationFrames[enemyKind[i]][2];
                                            byte healthSegments = behaviour[i][2];
                                            graphics.drawRect(x - 10, blobY - 20, 20, 4);
                                            // Java masks an int shift count to its low five bits,
                                            // so ">> 32" shifts by zero. With both operands
                                            // shifted by 16 the quotient is just totalHP /
                                            // healthSegments, truncated, and w becomes 10 times
                                            // it. For example, 20 full and 10 left gives 2, then
                                            // 20, then w = 80. healthSegments must not be zero
                                            // here, or the division throws ArithmeticException.
                                            int w = ((totalHP << 16) / (healthSegments << 16) * 10) >> 32;
                                            w = 100 - w;
                                            // Colour thresholds on w = 100 - 10 * (totalHP /
                                            // healthSegments). A quotient of 1 gives 90, green
                                            // 0x33CC33. A quotient of 2 or 3 gives 80 or 70,
                                            // orange 0xFFA000. A quotient of 4 or more gives 60 or
                                            // less, red 0xE83F00.
                                            if (w > 80)
                                                graphics.setColor(3394611);
                                            else 
                                                if (w > 60)
                                                    graphics.setColor(16752640);
                                                else
                                                    graphics.setColor(15220480);
                                            // Fill width in 16.16 fixed point, up to 19 px inside
                                            // the 20-wide outline. For example, 10 of 20 gives
                                            // (655360 / 20) * 19 = 622592, and >> 16 gives 9. A
                                            // byte value of at most 127 shifted by 16 and times 19
                                            // stays inside int range. totalHP must not be zero.
                                            w = ((healthSegments << 16) / totalHP * 19) >> 16;
                                            graphics.fillRect((x - 10) + 1, (blobY - 20) + 1, w, 3);
                                        }
                                    // When not loaded, the shadow and body are drawn again above
                                    // the bar, with the facing-2 sprite in between, so the body
                                    // ends up on top.
                                    if (!isLoaded) {
                                        MathUtil.drawSprite(x, blobY, 399, graphics);
                                        if (hpBarColor != -1)
                                            MathUtil.drawSprite(x, blobY, hpBarColor, graphics);
                                        MathUtil.drawSprite(x, blobY, resourceId, graphics);
                                        if (targetIndex == i) {
                                            graphics.setColor(16752640);
                                            drawCornerBrackets(x, blobY, 20, 20, graphics);
                                        }
                                    }
                                    // The overlays and the cursor line appear only while moveTimer
                                    // is above 100 less than the unit's delayTable entry.
                                    if (isActive[i] && ((moveTimer[i] > (delayTable[behaviour[i][0]] - 100)))) {
                                        if (!isLoaded) {
                                            if (resId2 != -1)
                                                MathUtil.drawSprite(x, blobY, resId2, graphics);
                                            if (resId1 != -1)
                                                MathUtil.drawSprite(x, blobY, resId1, graphics);
                                        }
                                        // The cursor line is drawn only while isLoaded is set. The
                                        // sprite overlays above are drawn only while it is not.
                                        if (isLoaded && ((moveTimer[i] > (delayTable[behaviour[i][0]] - 100)))) {
                                            int tx = cursorX - cameraOffset[0] + (mapWidth >> 1) + 0;
                                            int ty = cursorY - cameraOffset[1] + (mapHeight >> 1) + 0;
                                            graphics.setColor(7196150);
                                            int lineAngle = 0;
                                            // Screen y grows downward. Cursor below-right gives
                                            // -45, above-right gives 45, and above-left gives
                                            // -225. Any other case, including an equal x or y,
                                            // falls to -135.
                                            if ((cursorX > pixelX[i]) && (cursorY > pixelY[i]))
                                                lineAngle = -45;
                                            else 
                                                if ((cursorX > pixelX[i]) && (cursorY < pixelY[i]))
                                                    lineAngle = 45;
                                                else 
                                                    if ((cursorX < pixelX[i]) && (cursorY < pixelY[i]))
                                                        lineAngle = -225;
                                                    else
                                                        lineAngle = -135;
                                            // The jitter argument comes from the unit's screen
                                            // row, so it changes as the camera scrolls.
                                            int jitter = blobY / 4;
                                            drawScribble(x, blobY, tx, ty, 6, lineAngle, jitter, graphics);
                                        }
                                    }
                                }
                }
            }
        }
        // second pass: every other unit type; sprite ids are picked by type, facing and animation frame
        for (int i = unitCount - 1; i > -1; --i) {
            if (enemyKind[i] != TYPE_MOTORCYCLE) {
                int x = pixelX[i] - cameraOffset[0] + (mapWidth >> 1) + 0;
                int y = pixelY[i] - cameraOffset[1] + (mapHeight >> 1) + 0;
                if (inBounds(x, y, 15)) {
                    // Unlike the first pass, state 2 here draws no shadow under the two frame
                    // sprites.
                    if (unitState[i] == 2) {
                        MathUtil.drawSprite(x + 3, y + 2, 147 + (frame[i] % 4), graphics);
                        MathUtil.drawSprite(x - 3, y - 2, 147 + (frame[i] % 4), graphics);
                    } else 
                        if (unitState[i] == 3) {
                            // In state 3, kinds 2 and 3 draw nothing, kinds 5 and 7 use 166, and
                            // every other kind uses 159.
                            switch (enemyKind[i]) {
                                case 2 :
                                case 3 :
                                    break;
                                case 5 :
                                case 7 :
                                    MathUtil.drawSprite(x, y, 166, graphics);
                                    break;
                                default :
                                    MathUtil.drawSprite(x, y, 159, graphics);
                                    break;
                            }
                        } else 
                            if (unitState[i] == 5) {
                                MathUtil.drawSprite(x, y, 157, graphics);
                            } else 
                                if ((unitState[i] == 1) || (unitState[i] == 4)) {
                                    // 999 marks a layer as absent, and every optional draw below
                                    // checks for it. A kind outside 0 to 8 leaves resourceId at
                                    // 999, and that value still reaches getSpriteInfo and
                                    // drawSprite.
                                    int resourceId = 999;
                                    int accessory1 = 999;
                                    int extraSprite1 = 999;
                                    int accessory2 = 999;
                                    int overlaySprite = 999;
                                    int accessory3 = 999;
                                    int extraSprite2 = 999;
                                    int accessory4 = 999;
                                    int dir = (facing[i] < 1) ? 0 : ((facing[i] < 4) ? 1 : ((facing[i] > 4) ? 3 : 2));
                                    int verticalOffset = 0;
                                    int hpBarOffset = 0;
                                    int blobY = 0;
                                    int width = 0;
                                    int height = 0;
                                    int blobX = 0;
                                    switch (enemyKind[i]) {
                                        case 0 :
                                        case 1 :
                                            if (enemyKind[i] == 0) {
                                                switch (dir) {
                                                    case 0 :
                                                        resourceId = 411;
                                                        extraSprite1 = 432;
                                                        accessory1 = 429;
                                                        overlaySprite = 435;
                                                        extraSprite2 = 451;
                                                        accessory3 = 452;
                                                        accessory4 = 444;
                                                        break;
                                                    case 1 :
                                                        resourceId = 412;
                                                        extraSprite1 = 438;
                                                        overlaySprite = 441;
                                                        extraSprite2 = 453;
                                                        accessory3 = 454;
                                                        accessory4 = 446;
                                                        break;
                                                    case 2 :
                                                        resourceId = 409;
                                                        extraSprite1 = 416;
                                                        accessory1 = 413;
                                                        overlaySprite = 419;
                                                        extraSprite2 = 447;
                                                        accessory3 = 448;
                                                        accessory4 = 444;
                                                        break;
                                                    case 3 :
                                                        resourceId = 410;
                                                        extraSprite1 = 423;
                                                        overlaySprite = 426;
                                                        extraSprite2 = 449;
                                                        accessory3 = 450;
                                                        accessory4 = 445;
                                                        break;
                                                    default :
                                                        break;
                                                }
                                                blobY = 6;
                                            } else {
                                                switch (dir) {
                                                    case 0 :
                                                        resourceId = 457;
                                                        extraSprite1 = 487;
                                                        accessory1 = 484;
                                                        overlaySprite = 465;
                                                        extraSprite2 = 495;
                                                        accessory4 = 474;
                                                        break;
                                                    case 1 :
                                                        resourceId = 458;
                                                        extraSprite1 = 490;
                                                        overlaySprite = 468;
                                                        extraSprite2 = 496;
                                                        accessory4 = 473;
                                                        break;
                                                    case 2 :
                                                        resourceId = 455;
                                                        extraSprite1 = 478;
                                                        accessory1 = 475;
                                                        overlaySprite = 459;
                                                        extraSprite2 = 493;
                                                        accessory4 = 471;
                                                        break;
                                                    case 3 :
                                                        resourceId = 456;
                                                        extraSprite1 = 481;
                                                        overlaySprite = 462;
                                                        extraSprite2 = 494;
                                                        accessory4 = 472;
                                                        break;
                                                    default :
                                                        break;
                                                }
                                                blobY = 5;
                                            }
                                            if (idle[i]) {
                                                overlaySprite += frame[i] % 2;
                                                // Frame 3 steps back to offset 1 instead of 3 % 3 =
                                                // 0, so frames 0 to 3 give offsets 0, 1, 2, 1. This
                                                // assumes frame stays within 0 to 3.
                                                if (frame[i] == 3) {
                                                    if ((dir == 0) || (dir == 2))
                                                        accessory1++;
                                                    extraSprite1++;
                                                    // Leaves the enemyKind switch at once, so the frame
                                                    // % 3 offsets below are not added on top of the
                                                    // frame-3 step.
                                                    break;
                                                }
                                                if ((dir == 0) || (dir == 2))
                                                    accessory1 += frame[i] % 3;
                                                extraSprite1 += frame[i] % 3;
                                            }
                                            break;
                                        case 2 :
                                            switch (dir) {
                                                case 0 :
                                                    resourceId = 365;
                                                    extraSprite1 = 382;
                                                    accessory1 = 381;
                                                    accessory2 = 375;
                                                    extraSprite2 = 386;
                                                    accessory3 = 385;
                                                    accessory4 = 376;
                                                    break;
                                                case 1 :
                                                    resourceId = 367;
                                                    extraSprite1 = 379;
                                                    accessory1 = 380;
                                                    extraSprite2 = 389;
                                                    accessory3 = 390;
                                                    accessory4 = 377;
                                                    // x is local to this iteration, so the shift of 5
                                                    // also moves the health bar, the brackets and the
                                                    // overlays drawn later for this unit.
                                                    x += 5;
                                                    break;
                                                case 2 :
                                                    resourceId = 361;
                                                    extraSprite1 = 378;
                                                    accessory1 = 371;
                                                    accessory2 = 374;
                                                    extraSprite2 = 384;
                                                    accessory3 = 383;
                                                    accessory4 = 369;
                                                    x -= 5;
                                                    break;
                                                case 3 :
                                                    resourceId = 363;
                                                    extraSprite1 = 373;
                                                    accessory1 = 372;
                                                    extraSprite2 = 387;
                                                    accessory3 = 388;
                                                    accessory4 = 370;
                                                    break;
                                                default :
                                                    break;
                                            }
                                            blobY = 7;
                                            // Read before the idle blink below sets extraSprite1
                                            // to 999, so the height always comes from the real
                                            // sprite and the body does not jump between frames.
                                            verticalOffset = MathUtil.getSpriteInfo(extraSprite1, 3);
                                            if (dying[i])
                                                MathUtil.drawSprite(x, y - 7, 151 + (badgeVariants[i] % 3), graphics);
                                            // accessory4 is drawn here, behind the body, instead of in the layer pass below
                                            blobX = 1;
                                            // Drawn before the shadow and body, so it sits
                                            // underneath them. Unlike the layer pass, this draw is
                                            // not gated on isLoaded.
                                            MathUtil.drawSprite(x, y - ((MathUtil.getSpriteInfo(resourceId, 3) + verticalOffset) >> 1), accessory4, graphics);
                                            // Odd idle frames hide these two layers, which makes
                                            // them blink.
                                            if (idle[i] && (frame[i] % 2) != 0) {
                                                extraSprite1 = 999;
                                                accessory1 = 999;
                                            }
                                            break;
                                        case 3 :
                                            switch (dir) {
                                                case 0 :
                                                    resourceId = 319;
                                                    extraSprite1 = 344;
                                                    accessory1 = 341;
                                                    accessory2 = 328;
                                                    extraSprite2 = 358;
                                                    accessory3 = 354;
                                                    break;
                                                case 1 :
                                                    resourceId = 323;
                                                    extraSprite1 = 347;
                                                    accessory1 = 350;
                                                    extraSprite2 = 356;
                                                    accessory3 = 360;
                                                    x += 5;
                                                    break;
                                                case 2 :
                                                    resourceId = 311;
                                                    extraSprite1 = 332;
                                                    accessory1 = 329;
                                                    accessory2 = 327;
                                                    extraSprite2 = 357;
                                                    accessory3 = 353;
                                                    x -= 5;
                                                    break;
                                                case 3 :
                                                    resourceId = 315;
                                                    extraSprite1 = 335;
                                                    accessory1 = 338;
                                                    extraSprite2 = 355;
                                                    accessory3 = 359;
                                                    break;
                                                default :
                                                    break;
                                            }
                                            // Odd frames use offset 1 and even frames use frame %
                                            // 3, giving 0, 1, 2, 1 for frames 0 to 3.
                                            if (idle[i]) {
                                                if ((frame[i] % 2) != 0) {
                                                    resourceId++;
                                                    extraSprite1++;
                                                    accessory1++;
                                                } else {
                                                    resourceId += frame[i] % 3;
                                                    extraSprite1 += frame[i] % 3;
                                                    accessory1 += frame[i] % 3;
                                                }
                                            }
                                            blobY = 3;
                                            break;
                                        case 4 :
                                            switch (dir) {
                                                case 0 :
                                                    resourceId = 525;
                                                    extraSprite1 = 539;
                                                    accessory1 = 538;
                                                    extraSprite2 = 543;
                                                    accessory4 = 517;
                                                    overlaySprite = 505;
                                                    break;
                                                case 1 :
                                                    resourceId = 527;
                                                    extraSprite1 = 540;
                                                    accessory2 = 533;
                                                    extraSprite2 = 544;
                                                    accessory3 = 534;
                                                    accessory4 = 519;
                                                    overlaySprite = 509;
                                                    break;
                                                case 2 :
                                                    resourceId = 521;
                                                    extraSprite1 = 536;
                                                    accessory1 = 535;
                                                    accessory2 = 529;
                                                    extraSprite2 = 541;
                                                    accessory3 = 530;
                                                    accessory4 = 513;
                                                    overlaySprite = 501;
                                                    break;
                                                case 3 :
                                                    resourceId = 523;
                                                    extraSprite1 = 537;
                                                    accessory2 = 531;
                                                    extraSprite2 = 542;
                                                    accessory3 = 532;
                                                    accessory4 = 515;
                                                    overlaySprite = 497;
                                                    break;
                                                default :
                                                    break;
                                            }
                                            // An active unit on frame 3 moves body and accessory4
                                            // to the next sprite and the overlay by 3. Otherwise
                                            // the overlay cycles by frame % 3, so frame 3 falls
                                            // back to offset 0.
                                            if (isActive[i] && frame[i] == 3) {
                                                accessory4++;
                                                overlaySprite += 3;
                                                resourceId++;
                                            } else {
                                                overlaySprite += frame[i] % 3;
                                            }
                                            blobY = 5;
                                            break;
                                        case 5 :
                                            resourceId = 545;
                                            accessory2 = 546;
                                            accessory4 = 553;
                                            extraSprite1 = 549;
                                            extraSprite2 = 547;
                                            // A negative offset lowers bodyY. With bodyY = y -
                                            // ((offset + height) >> 1), the body sits 5 px lower
                                            // than its height alone would place it.
                                            verticalOffset = -10;
                                            if (!isActive[i]) {
                                                if ((frame[i] != 3) && (frame[i] != 2)) {
                                                    break;
                                                }
                                                extraSprite1++;
                                                accessory4++;
                                                break;
                                            }
                                            // While active, the frame alternates between 547 and
                                            // 548 and extraSprite1 is hidden. While inactive, only
                                            // frames 2 and 3 step extraSprite1 and accessory4 by
                                            // one.
                                            extraSprite2 = 547 + (frame[i] % 2);
                                            extraSprite1 = 999;
                                            break;
                                        case 7 :
                                            switch (dir) {
                                                case 0 :
                                                    resourceId = 584;
                                                    extraSprite1 = 576;
                                                    accessory2 = 578;
                                                    break;
                                                case 1 :
                                                    resourceId = 583;
                                                    extraSprite1 = 571;
                                                    extraSprite2 = 595;
                                                    accessory2 = 591;
                                                    break;
                                                case 2 :
                                                    resourceId = 581;
                                                    extraSprite1 = 574;
                                                    extraSprite2 = 596;
                                                    accessory2 = 585;
                                                    break;
                                                case 3 :
                                                    resourceId = 582;
                                                    extraSprite1 = 568;
                                                    extraSprite2 = 594;
                                                    accessory2 = 588;
                                                    break;
                                                default :
                                                    break;
                                            }
                                            // Facings 1 and 3 cycle extraSprite1 over three
                                            // frames, and facings 0 and 2 over two.
                                            if (idle[i]) {
                                                if ((dir != 0) && (dir != 2)) {
                                                    extraSprite1 += frame[i] % 3;
                                                } else {
                                                    extraSprite1 += frame[i] % 2;
                                                }
                                                accessory2 += frame[i] % 3;
                                            }
                                            blobY = 6;
                                            break;
                                        case 8 :
                                            resourceId = 561;
                                            extraSprite1 = 562;
                                            accessory1 = 565;
                                            accessory2 = 555;
                                            accessory4 = 558;
                                            // The idle values are set first. An active unit on an
                                            // even frame then overrides accessory2 and accessory4,
                                            // whatever idle chose.
                                            if (idle[i]) {
                                                extraSprite1 = 562 + (frame[i] % 2);
                                                accessory1 = 565 + (frame[i] % 2);
                                                if (!isActive[i]) {
                                                    accessory2 = 555 + (frame[i] % 2);
                                                    accessory4 = 558 + (frame[i] % 2);
                                                }
                                            }
                                            if (isActive[i] && (frame[i] % 2) == 0) {
                                                accessory2 = 557;
                                                accessory4 = 560;
                                            }
                                            blobY = 2;
                                            break;
                                        default :
                                            break;
                                    }
                                    // Kinds 5 and 2 get no ground sprite 167. Kind 2 also skips
                                    // the dying badge below, because it already drew one at y - 7.
                                    if ((enemyKind[i] != 5) && (enemyKind[i] != 2))
                                        MathUtil.drawSprite(x, y + blobY, 167, graphics);
                                    if (dying[i] && enemyKind[i] != 2)
                                        MathUtil.drawSprite(x, y, 151 + (badgeVariants[i] % 3), graphics);
                                    int bodyY = y - ((verticalOffset + MathUtil.getSpriteInfo(resourceId, 3)) >> 1);
                                    if (attackTimer[i] > 0) {
                                        MathUtil.drawSprite(x, bodyY - 20, 154, graphics);
                                        MathUtil.drawSprite(x, bodyY - 20, 155, graphics);
                                    } else 
                                        if ((engaged[i]) == 1) {
                                            graphics.setColor(0);
                                            byte totalHP = animationFrames[enemyKind[i]][2];
                                            byte healthSegments = behaviour[i][2];
                                            int barY = bodyY - 20;
                                            // Kind 5 raises its bar by 10 px to make up for the
                                            // lowered body.
                                            if (enemyKind[i] == 5)
                                                barY -= 10;
                                            graphics.drawRect(x - 10, barY, 20, 4);
                                            // A colorFlags value of 0 paints the bar a fixed blue,
                                            // 0x6DCDF6, whatever the health. Any other value uses
                                            // the same ratio colours as the first pass.
                                            if (colorFlags[i] == 0)
                                                graphics.setColor(7196150);
                                            else {
                                                int w = ((totalHP << 16) / (healthSegments << 16) * 10) >> 32;
                                                w = 100 - w;
                                                if (w > 80)
                                                    graphics.setColor(3394611);
                                                else 
                                                    if (w > 60)
                                                        graphics.setColor(16752640);
                                                    else
                                                        graphics.setColor(15220480);
                                            }
                                            graphics.fillRect((x - 10) + 1, barY + 1, ((healthSegments << 16) / totalHP * 19) >> 16, 3);
                                        }
                                    // The draw order below sets the stacking, from back to front:
                                    // extraSprite1, accessory1, accessory2, the body, the overlay,
                                    // accessory4, the brackets, then the marker.
                                    if (!isLoaded) {
                                        if (extraSprite1 != 999)
                                            MathUtil.drawSprite(x, bodyY, extraSprite1, graphics);
                                        if (accessory1 != 999)
                                            MathUtil.drawSprite(x, bodyY, accessory1, graphics);
                                        if (accessory2 != 999)
                                            MathUtil.drawSprite(x, bodyY, accessory2, graphics);
                                        MathUtil.drawSprite(x, bodyY, resourceId, graphics);
                                        if (overlaySprite != 999)
                                            MathUtil.drawSprite(x, bodyY, overlaySprite, graphics);
                                        if ((accessory4 != 999) && (blobX == 0))
                                            MathUtil.drawSprite(x, bodyY, accessory4, graphics);
                                        if (targetIndex == i) {
                                            graphics.setColor(16752640);
                                            drawCornerBrackets(x, bodyY, 20, 20, graphics);
                                        }
                                        // In game mode 3, unit 0 gets a 4x4 green square just
                                        // below its body point.
                                        if (gameMode == 3 && i == 0) {
                                            graphics.setColor(3394611);
                                            graphics.fillRect(x - 2, bodyY + 4, 4, 4);
                                        }
                                    }
                                    // Kind 8 never gets these overlays. Kind 5 draws accessory3
                                    // and extraSprite2 whenever it is active, but draws the
                                    // scribble toward the cursor only once its timer passes the
                                    // threshold.
                                    if (isActive[i] && enemyKind[i] != 8) {
                                        // behaviour[i][0] must index delayTable, so it must be 0
                                        // to 3. For example, index 0 gives 750 - 100 = 650, and
                                        // moveTimer must exceed that.
                                        int threshold = delayTable[behaviour[i][0]] - 100;
                                        if ((moveTimer[i] > threshold) || (enemyKind[i] == 5)) {
                                            if (accessory3 != 999)
                                                MathUtil.drawSprite(x, bodyY, accessory3, graphics);
                                            if (extraSprite2 != 999)
                                                MathUtil.drawSprite(x, bodyY, extraSprite2, graphics);
                                            if ((enemyKind[i] == 5) && (moveTimer[i] > threshold)) {
                                                int tx = cursorX - cameraOffset[0] + (mapWidth >> 1) + 0;
                                                int ty = cursorY - cameraOffset[1] + (mapHeight >> 1) + 0;
                                                graphics.setColor(7196150);
                                                int lineAngle = 0;
                                                if ((cursorX > pixelX[i]) && (cursorY > pixelY[i]))
                                                    lineAngle = -45;
                                                else 
                                                    if ((cursorX > pixelX[i]) && (cursorY < pixelY[i]))
                                                        lineAngle = 45;
                                                    else 
                                                        if ((cursorX < pixelX[i]) && (cursorY < pixelY[i]))
                                                            lineAngle = -225;
                                                        else
                                                            lineAngle = -135;
                                                int jitter = bodyY / 4;
                                                drawScribble(x, bodyY, tx, ty, 6, lineAngle, jitter, graphics);
                                            }
                                        }
                                    }
                                }
                }
            }
        }
    }

    /**
     * interval is the box width and step is its height. The code draws eight short lines, two at
     * each corner.
     */
    private static void drawCornerBrackets(int cx, int cy, int interval, int step, Graphics graphics) {
        // Each arm is one eighth of the width. For example, with 20 the arm is 2 and the half-size
        // is 10, and cx = 50, cy = 50 gives brackets spanning x 39 to 61 and y 41 to 61.
        int corner = interval >> 3;
        int halfW = interval >> 1;
        int halfH = step >> 1;
        // The box is nudged half an arm left and down from the centre.
        int tileX = cx - (corner >> 1);
        int tileY = cy + (corner >> 1);
        graphics.drawLine((tileX - halfW), (tileY - halfH), (tileX - halfW) + corner, tileY - halfH);
        // Right-side horizontals start at the half-width and run an arm further out, so the right
        // edge sits one arm past the mirror of the left edge.
        graphics.drawLine((tileX + halfW), (tileY - halfH), (tileX + halfW) + corner, tileY - halfH);
        graphics.drawLine((tileX - halfW), (tileY - halfH), tileX - halfW, (tileY - halfH) + corner);
        graphics.drawLine((tileX + halfW) + corner, (tileY - halfH), (tileX + halfW) + corner, (tileY - halfH) + corner);
        graphics.drawLine((tileX - halfW), (tileY + halfH) - corner, tileX - halfW, tileY + halfH);
        graphics.drawLine((tileX + halfW) + corner, (tileY + halfH) - corner, (tileX + halfW) + corner, tileY + halfH);
        graphics.drawLine((tileX - halfW), tileY + halfH, (tileX - halfW) + corner, tileY + halfH);
        graphics.drawLine((tileX + halfW), tileY + halfH, (tileX + halfW) + corner, tileY + halfH);
    }
}
