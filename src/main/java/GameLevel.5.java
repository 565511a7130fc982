import javax.microedition.lcdui.Graphics;

// the main game-play screen: map, units, radar and the status panel
public final class GameLevel extends BaseCanvas {
    // height of the bottom status panel
    public static final int PANEL_HEIGHT = Res.getSize(628, 3);
    public static final int mapWidth = BaseCanvas.screenWidth;
    public static final int mapHeight = BaseCanvas.screenHeight - PANEL_HEIGHT;
    public static final int halfWidth = mapWidth >> 1;
    public static final int halfHeight = mapHeight >> 1;
    public static int frameTimer;
    public static int ticks;
    public static final int TICK_RIGHT = 0 + mapWidth - Res.getSize(629, 2);
    public static final int BAR_LEFT = Res.getSize(628, 2) + 0;
    public static final int TICK_SPACING = Res.getSize(631, 2);
    public static final int BAR1_TOP = mapHeight + Res.getSize(653, 3) + 0;
    public static final int SLOT_WIDTH = Res.getSize(628, 3) != 13 ? 6 : 2;
    public static final int BAR2_TOP = BAR1_TOP + Res.getSize(631, 3);
    /**
     * The number of tiles needed to cover the bar span, counting the tile at each end.
     */
    public static final int BAR_COUNT = 1 + (TICK_RIGHT - BAR_LEFT) / TICK_SPACING;
    public static final int DIGIT_WIDTH = Res.getSize(643, 2);

    private static final int[] DELAYS = new int[]{500, 300, 500};

    // radar scan time per item
    private static final int[] durations = new int[]{5000, 200, 5000, 2000, 5000, 5000, 5000, 5000};

    /**
     * Indexed by cooldownIndex, like durations.
     */
    private static final byte[] itemCosts = new byte[]{20, 1, 20, 30, 30, 30, 40, 20};
    public static int keyMask = 0;
    public static boolean clearPending; // set to clear the whole screen on the next paint
    private static Renderer renderer; // the message shown at the top of the view
    private static int dialogTime; // time left for the shown message
    public static boolean dirty;
    public static boolean active;
    public static boolean forceFinish;
    private static byte[] collisionTable;
    private static TileMap board;
    private static byte[] tileIndex;
    private static byte mapCols;
    private static byte mapRows;
    private static int radarSpacing;
    private static byte baseX;
    private static byte baseY;
    public static byte capacityA;
    public static byte ammoCount;
    public static byte energy;
    public static byte bombCount;
    public static short score;
    private static byte cooldownIndex;
    private static byte animState;
    public static byte alertKind;
    public static boolean alerted2;
    private static byte keyState;
    private static int pulseScale;
    private static byte unitCount;
    private static byte lastEnemy;
    private static byte[] enemyX;
    private static byte[] enemyY;
    private static byte[] unitState;
    public static int frameTotal = 0;
    public static byte difficulty;
    public static boolean alarmRaised; // the status panel needs a redraw
    public static boolean autoFinish;
    /**
     * Elements 0 and 1 are the world point shown at the view centre.
     */
    private static int[] cameraOffset = {0, 0, 0, 0};
    private static byte unitCount2;
    private static byte[] moveDx;
    private static byte[] moveDy;
    private static byte[][] pathMarks;
    private static byte[] platformStates;
    private static byte[] platformTypes;
    private static byte[] phaseCount;
    public static short[] shortValues;
    private static int buildingCount;
    private static byte[] buildingMinX;
    private static byte[] buildingMinY;
    private static byte[] buildingEndX;
    private static byte[] buildingEndY;
    private static short[] buildingTypes;
    private static PointList dotSetA;
    private static PointList dotSetB;
    private static PointList dotSetC;
    private static int itemCount;
    private static boolean[] itemActive;
    private static boolean[] blockedTiles2;
    private static boolean[] itemCollected;
    private static byte[] itemTypes;
    private static byte[] hitMinX;
    private static byte[] hitMinY;

    // the game level logic codes
    public final void update(int delta) {

        switch (difficulty) {
            case 0: // normal game level

                // always advance by at least one unit of time
                if (delta < 1) {
                    // A zero or negative delta would stall every timer below.
                    delta = 1;
                }

                // radar screen
                if (animState == 2) {
                    // While the radar is shown, only tick runs, so units, projectiles and messages
                    // are frozen.
                    tick(delta);
                    return;
                }

                // show the current message while its time runs
                if (dialogTime > 0) {
                    dialogTime -= delta;
                    showQueuedMessage(delta);

                    // otherwise move on to the next queued entry
                } else {
                    if (renderer != null) {
                        // The finished message is dropped before processQueue, so a newly queued
                        // one can replace it.
                        renderer = null;
                    }
                    processQueue();
                }

                tick(delta);

                // The unit updates are skipped entirely when there are no units.
                if (unitCount > 0) {
                    updateEnemies(delta);
                    updateThreats(delta);
                    updateEnemies2(delta);
                    updateTowers(delta);
                }

                updateProjectiles(delta);

                updateSpawns(delta);

                tickSubsystems(delta);

                // leave the level
                if (active && !autoFinish || forceFinish) {
                    difficulty = 3;
                }
                break;

            case 1:
            case 4:
                break;

            default:
                accumulateProgress(delta);
                break;
        }
    }

    // draws the view, the status panel and the back button
    public final void render(Graphics graphics) {

		// screen wipes
		if (difficulty == 3 || difficulty == 2 || difficulty == 4) {
            paintTransition(graphics);
		} else {
			// A pending clear is only done while a MessageBox or this level is the current screen;
			// otherwise it stays pending.
			if (clearPending && (EventBus.current() instanceof MessageBox || EventBus.current() instanceof GameLevel)) {
				clearPending = false;
                graphics.setColor(0);
                graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
				graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
				// The wipe erased the status panel, so it has to be repainted.
				alarmRaised = true;
			}

			// draw the appropriate content within the viewport
            graphics.setClip(0, 0, mapWidth, mapHeight);

            // the radar replaces the whole map view
			if (animState == 2) {
				paintRadar(graphics);
			} else {
				board.paint(graphics, cameraOffset[0], cameraOffset[1], 0, 0);

                drawUnits2(graphics);

                paintUnits(graphics);
				drawUnits(graphics);

                drawPlayer(graphics);

                paintDots(graphics);

                if (buildingCount > 0) {
                    paintBuildings(graphics);
                }
				
				// hint sprites on the first level
                if (GameController.instance.currentLevel == 1 && !dirty) {
                    int currentX, currentY;
                    if (inBounds((currentX = 0 + 10 - cameraOffset[0] + (mapWidth >> 1)), (currentY = 0 + 120 - cameraOffset[1] + (mapHeight >> 1)), DIGIT_WIDTH << 1)) {
                        Res.draw(currentX, currentY, 643, graphics);
                    }
                    if (inBounds((currentX = 0 + 110 - cameraOffset[0] + (mapWidth >> 1)), (currentY = 0 + 20 - cameraOffset[1] + (mapHeight >> 1)), DIGIT_WIDTH << 1)) {
                        Res.draw(currentX, currentY, 644, graphics);
                    }
                    // The third and fourth hints reuse currentY from the second, so all three sit
                    // at world y 20.
                    if (inBounds((currentX = 0 + 230 - cameraOffset[0] + (mapWidth >> 1)), currentY, DIGIT_WIDTH << 1)) {
                        Res.draw(currentX, currentY, 645, graphics);
                    }
                    if (inBounds((currentX = 0 + 470 - cameraOffset[0] + (mapWidth >> 1)), currentY, DIGIT_WIDTH << 1)) {
                        Res.draw(currentX, currentY, 646, graphics);
                    }
                }

                // the dialogue message
                if (dialogTime > 0 && renderer != null) {
                    paintDialog(graphics);
                }
			}

			// the status bars and buttons
            graphics.setClip(0, 0, mapWidth, mapHeight + PANEL_HEIGHT);
            paintHud(graphics);

            graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

            if (EventBus.current() instanceof GameLevel) {
                paintBackButton(graphics);
            }
        }
	}

    // transition screen wipe logic

    private void paintTransition(Graphics graphics) {

        graphics.setColor(0);
        // two black bars closing in from the sides
        if (difficulty == 2) {
            // frameTotal is the width of each bar, so the screen is covered once frameTotal
            // reaches half the screen width.
            graphics.fillRect(0, 0, frameTotal, BaseCanvas.screenHeight);
            graphics.fillRect(BaseCanvas.screenWidth - frameTotal, 0, frameTotal, BaseCanvas.screenHeight);
            // blinds effect
        } else if (difficulty == 3) {
            // Strips repeat every tenth of the height and are 1 + height/20 tall; the right strips
            // are offset by half a stride. With a height of 200, the stride is 20, the strips are
            // 11 tall, and the right strips start at i+10. The height must be at least 10, or the
            // step is 0 and the loop never ends.
            for (int i = 0; i < BaseCanvas.screenHeight; i += BaseCanvas.screenHeight / 10) {
                graphics.fillRect(0, i, frameTotal, 1 + BaseCanvas.screenHeight / 20);
                graphics.fillRect(BaseCanvas.screenWidth - frameTotal, i + BaseCanvas.screenHeight / 20, frameTotal, 1 + BaseCanvas.screenHeight / 20);
            }
            // otherwise black out the whole screen
        } else {
            graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        }
    }

    // game scene messages near the top
    private static void paintDialog(Graphics graphics) {

        graphics.setColor(0x1E190D);

        // With mapWidth 240, the box is 228 wide at x and y 6.
        int margin = mapWidth - ((mapWidth * 95) / 100); // 5% margin
        int rectX = 0 + (margin >> 1); // position with margin
        int rectY = 0 + (margin >> 1); // position with margin

        // The box is four pixels taller than the text, which is drawn 1 pixel in and 2 pixels
        // down.
        graphics.fillRect(rectX, rectY, (mapWidth * 95) / 100, renderer.height + 4);

        // border line
        graphics.setColor(0xBF9134);
        graphics.drawRect(rectX, rectY, (mapWidth * 95) / 100, renderer.height + 4);

        // actual string
        graphics.setColor(0xffffff);
        renderer.paint(graphics, rectX + 1, rectY + 2);
    }

    // single-pixel dots of the three point lists (positions in 18.14 fixed point)
    private static void paintDots(Graphics graphics) {
        int i;
        int x;
        int y;

        for (i = 0; i <= dotSetA.last; i++) {
            // Positions are 18.14 fixed point, so 163840 >> 14 is pixel 10. Subtracting the camera
            // and adding half the view puts the camera point at the view centre.
            x = 0 + (dotSetA.xs[i] >> 14) - cameraOffset[0] + (mapWidth >> 1);
            y = 0 + (dotSetA.ys[i] >> 14) - cameraOffset[1] + (mapHeight >> 1);
            graphics.setColor(0x770000);
            graphics.drawLine(x, y, x, y);
        }

        for (i = 0; i <= dotSetB.last; i++) {
            x = 0 + (dotSetB.xs[i] >> 14) - cameraOffset[0] + (mapWidth >> 1);
            y = 0 + (dotSetB.ys[i] >> 14) - cameraOffset[1] + (mapHeight >> 1);
            graphics.setColor(0xFFCC00);
            graphics.drawLine(x, y, x, y);
        }

        for (i = 0; i <= dotSetC.last; i++) {
            x = 0 + (dotSetC.xs[i] >> 14) - cameraOffset[0] + (mapWidth >> 1);
            y = 0 + (dotSetC.ys[i] >> 14) - cameraOffset[1] + (mapHeight >> 1);
            graphics.setColor(0xFFCC00);
            graphics.drawLine(x, y, x, y);
        }
    }

    // this is the code that draws the buildings map on the view
    private void paintBuildings(Graphics graphics) {
        int compensation;

        int x, y;
        int i;
        int j;
        int tx, ty;

        graphics.setColor(0x000000);
        byte map_shrink;

        for (i = 0; i < buildingCount; i++) {

            // building types above 123 are scaled by 2, the others by 4
            if (buildingTypes[i] > 123) {
                map_shrink = 1;
            } else {
                map_shrink = 2;
            }
            compensation = 0;

            // scaled camera position minus the screen centre
            x = compensation + (cameraOffset[0] << map_shrink) - (mapWidth >> 1);
            y = compensation + (cameraOffset[1] << map_shrink) - (mapHeight >> 1);

            // horizontal run
            if ((buildingMinX[i] - buildingEndX[i]) != 0) {
                // Runs are in cells scaled by 2 or 4, with 20 pixel tiles centred by +10. For
                // example, minX 3 to endX 5 at shift 2 draws 8 tiles, starting at 3*4*20+10 = 250.
                for (j = 0; j < ((buildingEndX[i] - buildingMinX[i]) << map_shrink); j++) {

                    tx = compensation + (buildingMinX[i] << map_shrink) * 20 + j * 20 + 10 - x;
                    ty = compensation + (buildingMinY[i] << map_shrink) * 20 + 10 - y;

                    if (!inBounds(tx, ty, 20)) {
                        continue;
                    }

                    if (map_shrink == 1) {
                        // Sprite type+1 is drawn first, so the main sprite lies on top of it.
                        Res.draw(tx, ty, buildingTypes[i] + 1, graphics);
                    }
                    Res.draw(tx, ty, buildingTypes[i], graphics);
                }

                // otherwise vertical run
            } else {
                for (j = 0; j < ((buildingEndY[i] - buildingMinY[i]) << map_shrink); j++) {

                    tx = compensation + (buildingMinX[i] << map_shrink) * 20 + 10 - x;
                    ty = compensation + (buildingMinY[i] << map_shrink) * 20 + j * 20 + 10 - y;

                    // out of sight?
                    if (!inBounds(tx, ty, 20)) {
                        continue;
                    } else {
                        if ((map_shrink == 1 && buildingTypes[i] == 130) || (buildingTypes[i] == 124)) {
                            Res.draw(tx, ty, buildingTypes[i] + 1, graphics);
                        }
                        Res.draw(tx, ty, buildingTypes[i], graphics);
                    }
                }
            }
        }
    }

    // platforms, their marks and the selection frame
    private void paintUnits(Graphics graphics) {
        int x, y;
        int tx, ty;
        int i, k, t;

        for (i = 0; i < unitCount2; i++) {
            if (platformStates[i] == 2) {
                if (platformTypes[i] == 0) {
                    x = 0 + moveDx[i] * 20 + 10 - cameraOffset[0] + (mapWidth >> 1);
                    y = 0 + moveDy[i] * 20 + 10 - cameraOffset[1] + (mapHeight >> 1);

                    if (!inBounds(x, y, 10)) {
                        continue;
                    }
                    Res.draw(x, (y - 5), 151 + ((int) phaseCount[i] % 3), graphics);
                }
            } else {
                switch (platformTypes[i]) {
                    case 0:
                    case 1:
                    case 2: {
                        x = 0 + moveDx[i] * 20 - cameraOffset[0] + (mapWidth >> 1);
                        y = 0 + moveDy[i] * 20 - cameraOffset[1] + (mapHeight >> 1);

                        if (platformTypes[i] == 0) {
                            if (keyState == i) {
                                graphics.setColor(0xFFCC00);
                                drawCornerBrackets(x + 10, y + 10, 20, 20, graphics);
                            }

                        } else {
                            k = 0;

                            // one flag per neighbouring cell, centre excluded
                            byte[] solt = pathMarks[i];

                            for (int yy = -1; yy < 2; yy++) {
                                for (int xx = -1; xx < 2; xx++) {
                                    t = -1;
                                    tx = 0;
                                    ty = 0;

                                    // The centre cell is always drawn; the other cells are drawn
                                    // only when their flag is 1.
                                    if ((((xx == 0) && (yy == 0)) || ((xx != 0) || (yy != 0)) && (solt[k] == 1))) {

                                        tx = x + (xx * 20 + 10);
                                        ty = y + (yy * 20 + 10);

                                        if (platformTypes[i] == 2) {

                                            t = 147 + phaseCount[i];
                                            // For type 2, the corner cells k 0 and 5 shift 10
                                            // right and those at k 2 and 7 shift 10 left, each
                                            // nudged 5 pixels vertically. The centre, reached with
                                            // k 4, is not shifted.
                                            if (k != 0 && k != 5) {
                                                if (k == 2 || k == 7) {
                                                    tx = (tx - 10);
                                                    ty = (ty + (k == 2 ? 5 : -5));
                                                }
                                            } else {
                                                tx = (tx + 10);
                                                ty = (ty + (k == 0 ? 5 : -5));
                                            }

                                        } else {
                                            // phaseCount cycles three frames, 151 to 153.
                                            t = 151 + (int) phaseCount[i] % 3;
                                        }
                                    }
                                    // if a valid dot, draw it
                                    if (t != -1) {
                                        Res.draw(tx, ty, t, graphics);
                                    }
                                    // the centre cell has no flag
                                    if ((xx != 0) || (yy != 0)) {
                                        k++;
                                    }
                                }
                            }
                            pathMarks[i] = solt;
                        }
                    }
                }
            }
        }
    }

    // the back button in the lower left corner
    private void paintBackButton(Graphics graphics) {
        if (EventBus.current() == this) {
            Res.draw(2, (BaseCanvas.screenHeight - 2 - Res.getSize(133, 3)), 133, graphics);
        }
    }

    // the status panel below the view
    private static void paintHud(Graphics g) {

        if (alarmRaised) {

            g.setColor(0);
            g.fillRect(0, BAR1_TOP, mapWidth, PANEL_HEIGHT);

            // bar lengths in 16.16 fixed point
            int barSpan = (TICK_RIGHT - BAR_LEFT);
            // Fixed point 16.16: capacityA is taken as a percentage of the bar span. For example,
            // capacityA 50 with a span of 100 gives (50<<16)/100 = 32768, times 100, shifted down
            // 16, so 50 pixels. The product must fit an int, so capacityA up to 127 allows a span
            // of about 258.
            int totalLen = (capacityA << 16) / 100 * barSpan >> 16;
            // The current length is energy's share of totalLen. For example, energy 25 of
            // capacityA 50 on a 50 pixel bar gives 25. capacityA must be nonzero or the division
            // throws.
            int curLen = (energy << 16) / capacityA * totalLen >> 16;
            // A nonzero energy always shows at least one pixel, even when the rounding gives zero.
            if (energy > 0 && curLen <= 0) {
                curLen = 1;
            }
            int maxLen2 = (ammoCount << 16) / 100 * barSpan >> 16;
            // Same scaling as the first bar: bombCount against ammoCount, and ammoCount must be
            // nonzero.
            int curLen2 = (bombCount << 16) / ammoCount * maxLen2 >> 16;

            // panel background and empty bars
            for (int i = 0; i < BAR_COUNT; i++) {
                Res.draw(BAR_LEFT + TICK_SPACING * i, 0 + mapHeight + PANEL_HEIGHT - Res.getSize(634, 3), 634, g);
                Res.draw(BAR_LEFT + TICK_SPACING * i, 0 + mapHeight, 653, g);
                Res.draw(BAR_LEFT + TICK_SPACING * i, BAR1_TOP, 630, g);
                Res.draw(BAR_LEFT + TICK_SPACING * i, BAR2_TOP, 630, g);
            }
            // first bar: maximum, then current value
            g.setClip(BAR_LEFT, BAR1_TOP, totalLen, 20);
            for (int i = 0; i < (totalLen / TICK_SPACING) + 1; i++) {
                Res.draw(BAR_LEFT + TICK_SPACING * i, BAR1_TOP, 631, g);
            }
            g.setClip(BAR_LEFT, BAR1_TOP, curLen, 20);
            for (int i = 0; i < (curLen / TICK_SPACING) + 1; i++) {
                Res.draw(BAR_LEFT + TICK_SPACING * i, BAR1_TOP, 632, g);
            }
            // second bar: maximum, then current value
            g.setClip(BAR_LEFT, BAR2_TOP, maxLen2, 20);
            for (int i = 0; i < (maxLen2 / TICK_SPACING) + 1; i++) {
                Res.draw(BAR_LEFT + TICK_SPACING * i, BAR2_TOP, 631, g);
            }
            g.setClip(BAR_LEFT, BAR2_TOP, curLen2, 20);
            for (int i = 0; i < (curLen2 / TICK_SPACING) + 1; i++) {
                Res.draw(BAR_LEFT + TICK_SPACING * i, BAR2_TOP, 633, g);
            }

            g.setClip(0, mapHeight + 0, mapWidth + 0, 0 + mapHeight + PANEL_HEIGHT);

            // panel ends
            Res.draw(0, mapHeight + 0, 628, g);
            Res.draw(TICK_RIGHT, mapHeight + 0, 629, g);

            int num;
            // marker for the cost of the current item
            num = (itemCosts[cooldownIndex] << 16) / capacityA * totalLen >> 16;
            num = BAR_LEFT + num;

            g.setColor(0xffffff);
            g.drawLine(num, BAR2_TOP, num, BAR2_TOP + SLOT_WIDTH);

            // alert icon
            if (alerted2 && (alertKind != 99)) {

                num = 654;
                if (alertKind == 2) {
                    num = 656;
                } else if (alertKind == 1) {
                    num = 655;
                }

                Res.draw(0 + mapWidth - (Res.getSize(629, 2) >> 1), mapHeight + 0 + (PANEL_HEIGHT >> 1), num, g);
            }

            num = 0 + (mapWidth >> 1) - (Res.getSize(657, 2) << 1);
            Res.draw(num, 0 + mapHeight + PANEL_HEIGHT, 657, g);

            num += Res.getSize(657, 2) + 5;
            // the score digits are drawn from the last one leftwards
            int x = num + (DIGIT_WIDTH * (String.valueOf(score).length() >> 1)) - (DIGIT_WIDTH >> 1);

            if (score == 0) {
                Res.draw(x, mapHeight + 0 + PANEL_HEIGHT, 652, g);
            } else {
                for (int n = score; n != 0; ) {
                    num = n % 10;
                    // A digit 0 uses sprite 652; the digits 1 to 9 use 643 to 651.
                    Res.draw(x, mapHeight + 0 + PANEL_HEIGHT, num != 0 ? (642 + (num)) : 652, g);
                    n /= 10;
                    x -= DIGIT_WIDTH;
                }
            }

            if (cooldownIndex != 99) {
                Res.draw(0 + (Res.getSize(628, 2) >> 1), 0 + mapHeight + (PANEL_HEIGHT >> 1), 635 + cooldownIndex, g);
            }
            // The panel is only repainted while this flag is set, so anything that erases it must
            // set it again.
            alarmRaised = false;
        }
    }

    // the radar map while scanning
    private static void paintRadar(Graphics g) {

        g.setColor(0x3300);
        g.fillRect(0, 0, mapWidth, mapHeight);

        byte id = 0;
        byte row = 0;

        // sweep angle, turning as the scan time runs
        int rot = 90 - 360 * pulseScale / durations[cooldownIndex];

        // the map is centred on the player's cell
        int offX = 0 + halfWidth - ((mapCols * radarSpacing) >> 1) + ((mapCols >> 1) - baseX) * radarSpacing;
        int offY = 0 + halfHeight - ((mapRows * radarSpacing) >> 1) + ((mapRows >> 1) - baseY) * radarSpacing;

        int y = 0;
        int x;

        // free tiles
        g.setColor(0x00CC00);
        for (int j = 0; j < tileIndex.length; j++) {
            x = radarSpacing * (j % mapCols) + offX;

            byte imd = 1;
            if (x > mapWidth || y > mapHeight) {
                imd = 0;
            }
            // skip tiles outside the swept part
            if (((rot < 90) && (rot > -45) && ((x) < halfWidth)) || ((rot <= -90) && (rot >= -225) && ((x) > halfWidth))
                    || ((rot < 0) && (rot > -135) && ((y) < halfHeight)) || ((rot <= -180) && (rot >= -270) && ((y) > halfHeight))
                    || ((rot < 90) && (rot >= 45) && ((y) > halfHeight))) {
                imd = 0;
            }

            if (imd != 0 && collisionTable[tileIndex[j]] == 0) {
                g.fillRect(x, y, radarSpacing, radarSpacing);
            }

            if (id == mapCols) {
                id = 0;
                y = ++row * radarSpacing + offY;
            }
            id++;
        }

        // the enemies (as dots)
        g.setColor(0xFF0000);
        for (int i = lastEnemy; i > -1; i--) {
            // Only enemies in state 1 or 4 show on the radar.
            if ((unitState[i] == 1) || (unitState[i] == 4)) {
                // The cell index is split back into column and row with mapCols.
                x = (enemyY[i] * mapCols + enemyX[i]);
                g.fillRect(offX + radarSpacing * (x % mapCols), offY + radarSpacing * (x / mapCols), radarSpacing, radarSpacing);
            }
        }
        // the items of type 7 (as dots)
        g.setColor(0xFFFF00);
        for (int i = 0; i < itemCount; i++) {
            if ((itemActive[i]) && (!itemCollected[i]) && (blockedTiles2[i]) && (itemTypes[i] == 7)) {
                x = (hitMinY[i] * mapCols + hitMinX[i]);
                g.fillRect(offX + radarSpacing * (x % mapCols), offY + radarSpacing * (x / mapCols), radarSpacing, radarSpacing);
            }
        }

        // cover the part not swept yet
        g.setColor(0x0);
        // The arc box extends beyond the view on every side, so the uncovered wedge reaches the
        // corners.
        g.fillArc((0 - halfWidth) >> 1, (0 - halfWidth) >> 1, 0 + mapWidth + (halfWidth), 0 + mapHeight + (halfWidth), rot, 315);

        // cross hair and range rings
        g.setColor(0x99FF99);
        g.drawLine(0 + halfWidth - 4, 0 + halfHeight, 0 + halfWidth + 4, 0 + halfHeight);
        g.drawLine(0 + halfWidth, 0 + halfHeight - 4, 0 + halfWidth, 0 + halfHeight + 4);
        // The rings have radii n, n/2 and n/3 around the view centre.
        int n = halfWidth - radarSpacing;
        for (int i = 1; i < 4; i++) {
            g.drawArc((0 + halfWidth) - (n / i), (0 + halfHeight) - (n / i), (n << 1) / i, (n << 1) / i, 0, 360);
        }
    }
}
