import java.util.Random;

public final class GameLevel extends BaseCanvas {

    public static final int GRID_STEP = MathUtil.scale(628, 3);
    public static final int mapWidth = BaseCanvas.screenWidth;
    public static final int mapHeight = BaseCanvas.screenHeight - GameLevel.GRID_STEP;
    public static final int halfWidth = GameLevel.mapWidth >> 1;
    public static int frameTimer;
    public static int tick;
    public static final int ICON_A = MathUtil.scale(628, 2);
    /**
     * Start values for fireTimer, indexed by alertKind 0..2.
     */
    private static final int[] DELAYS = new int[] { 500, 300, 500 };
    /**
     * Per inventory slot: the ability length for abilityTimer, also the base of the pulse period.
     */
    private static final int[] durations = new int[] { 5000, 200, 5000, 2000, 5000, 5000, 5000, 5000 };
    /**
     * bombCount cost per inventory slot.
     */
    private static final byte[] itemCosts = new byte[] {
    		20, 1, 20, 30, 30, 30, 40, 20
    };
    /**
     * Indexed by enemyKind; the first five bytes of each seed a unit's behaviour.
     */
    private static final byte[][] animationFrames = new byte[][] {
        patternA, patternB, patternC, patternD,
        patternE, patternF, patternG, patternH, patternI
    };
    public static int keyMask = 0;
    public static BaseCanvas currentScreen;
    public static boolean clearPending;
    private static Renderer renderer;
    public static byte gameMode = -1;
    public static boolean paused = false;
    public static byte levelId = -1;
    public static boolean dirty;
    public static boolean active;
    private static byte[] collisionTable;
    private static Level board;
    private static byte[] tileIndex;
    private static byte mapCols;
    private static byte mapRows;
    private static int playerX;
    private static int cursorX;
    private static int cursorY;
    private static int fixedX;
    private static int fixedY;
    private static byte baseX;
    private static byte baseY;
    private static byte facing2;
    public static byte capacityA;
    public static byte ammoCount;
    public static byte energy;
    public static byte bombCount;
    public static short score;
    private static byte cooldownIndex;
    private static byte animState;
    private static byte enemyFrame;
    public static byte[] inventory;
    public static byte alertKind;
    public static boolean alerted2;
    private static byte targetIndex;
    private static byte keyState;
    private static byte effectId;
    private static int fireTimer;
    private static boolean easyMode;
    private static boolean baseAlert;
    private static int animTimer;
    private static byte animFrame;
    private static int pulseScale;
    private static int alertTimer;
    private static byte animStep;
    private static int bulletCount;
    private static int bulletTimer;
    private static byte animFrame2;
    private static int alertTimer2;
    private static int abilityTimer;
    private static int cooldownTimer;
    private static int goldTimer;
    private static int comboCount;
    private static byte unitCount;
    private static byte lastEnemy;
    private static int[] pixelX;
    private static int[] pixelY;
    private static int[] fixedX2;
    private static int[] fixedY2;
    private static byte[] enemyX;
    private static byte[] enemyY;
    private static byte[][] behaviour;
    private static byte[] enemyKind;
    private static byte[] unitState;
    private static byte[] blockFlags;
    private static byte[] spriteTile;
    private static byte[] alerted;
    private static byte[] facing;
    private static int[] frameCounter;
    private static boolean[] idle;
    private static byte[] colorFlags;
    private static boolean[] clockwise;
    public static int frameTotal = 0;
    private int menuCursor = 0;
    public static byte difficulty;
    public static boolean alarmRaised;
    /**
     * Message ids waiting to be shown, first in first out; lastScore holds the count.
     */
    public static int[] actionQueue = new int[12];
    public static int lastScore;
    public static boolean hintMode;
    public static int comboTimer;
    public static int[] hudValues;
    public static int levelTimer;
    public static int[] itemIds;
    public static boolean autoFinish;
    private static Random random;
    private static int[] cameraOffset = new int[] {
    		0, 0, 0, 0
    };
    private static boolean fireHeld;
    private static boolean isRedraw;
    public static boolean enterPressed;
    private static byte[] distance;
    private static boolean isFadeIn;
    private static boolean dirty2;
    private static byte[] cheatSeqA;
    private static byte cheatPosA;
    private static byte[] cheatSeqB;
    private static byte cheatPosB;
    private static byte[] cheatSeqC;
    private static byte cheatPosC;
    private static byte[] moveDx;
    private static byte[] moveDy;
    public static short[] cellCosts;
    public static byte[] cellMarks;
    public static short[] cellParents;
    public static short[] cellQueue;
    public static byte[] cellFlags;
    private static DotList dotSetA;
    private static DotList dotSetB;
    private static DotList dotSetC;
    private static boolean[] blockedTiles2;
    private static byte[] hitMinX;
    private static byte[] hitMinY;
    private static byte[] hitMaxX;
    private static byte[] hitMaxY;

    // Tracks the lowest (above 38) and highest level ids reached.
    private static final void recordLevel(final int n, final int mode) {
        // The minimum moves only for ids above 38; in mode 44 either bound moves only for ids in
        // the current levelId's range.
        if (n < frameTimer && n > 38) {
            boolean allowed = true;
            if (mode == 44) {
                allowed = isStageAllowed(n);
            }
            if (allowed) {
                frameTimer = n;
            }
        }
        if (n > tick) {
            boolean allowed = true;
            if (mode == 44) {
                allowed = isStageAllowed(n);
            }
            if (allowed) {
                tick = n;
            }
        }
    }
    
    /**
     * Inclusive ranges per levelId; levels 8 and 10 share 111..120, and any other levelId accepts
     * nothing.
     */
    private static final boolean isStageAllowed(final int n) {
    	switch (levelId) {
		case 2:
			if (n >= 54 && n <= 56) {
				return true;
			}
			break;
		case 3:
			if (n >= 60 && n <= 64) {
				return true;
			}
			break;
		case 4:
			if (n >= 74 && n <= 76) {
				return true;
			}
			break;
		case 5:
			if (n >= 82 && n <= 87) {
				return true;
			}
			break;
		case 8:
		case 10:
			if (n >= 111 && n <= 120) {
				return true;
			}
			break;
		}
    	return false;
    }
    
    private static final void initLevel() {
        final int cells = mapCols * mapRows;
        cellCosts = new short[cells];
        cellMarks = new byte[cells];
        cellParents = new short[cells];
        // Two slots beyond one entry per cell.
        cellQueue = new short[cells + 2];
        cellFlags = new byte[cells];
        alarmRaised = true;
        fireHeld = false;
        isRedraw = false;
        enterPressed = false;
        isFadeIn = false;
        dirty2 = true;
        cooldownIndex = 0;
        targetIndex = 99;
        keyState = 99;
        fireTimer = 0;
        // Cell size comes from the longer map side, halved and rounded up, against the shorter
        // screen side: 10x8 cells on a 240x300 map gives 240 / 5 - 1 = 47. With no rows and no
        // columns the division throws.
        playerX = mapCols > mapRows ? 
        		(mapWidth > mapHeight ? 
        				(mapHeight / (mapCols - (mapCols >> 1)) - 1) : 
        				(mapWidth / (mapCols - (mapCols >> 1)) - 1)) : 
        				(mapWidth > mapHeight ?
        						(mapHeight / (mapRows - (mapRows >> 1)) - 1) : 
        						(mapWidth / (mapRows - (mapRows >> 1)) - 1));
        cheatPosA = 0;
        cheatPosB = 0;
        cheatPosC = 0;
        cheatSeqA = new byte[] {
        		12, 15, 16, 16, 13, 10
        };
        cheatSeqB = new byte[] {
        		14, 14, 18, 13, 15
        };
        cheatSeqC = new byte[] {
        		16, 16, 17, 18, 12, 15
        };
        // Tiles are 20 pixels and +10 gives the tile centre, e.g. tile 3 gives 70 pixels.
        cursorX = (baseX) * 20 + 10;
        cursorY = (baseY) * 20 + 10;
        fixedX = cursorX << 16;
        fixedY = cursorY << 16;
        if (gameMode != 1) {
        	facing2 = 4;
        }
        easyMode = false;
        baseAlert = false;
        targetIndex = 99;
        keyState = 99;
        score = GameController.saveCounter;
        if (gameMode == 1 && levelId > 1) {
        	paused = false;
        }
        // saveData layout: 1 energy, 2 bombCount, 3 capacityA, 4 ammoCount, 5..12 the eight
        // inventory slots, 13 alertKind, 14 the dirty flag (1 = set).
        energy = GameController.saveData[1];
        bombCount = GameController.saveData[2];
        capacityA = GameController.saveData[3];
        ammoCount = GameController.saveData[4];
        inventory = new byte[8];
        for (int i = 0; i < inventory.length; ++i) {
            inventory[i] = GameController.saveData[5 + i];
        }
        // Any positive gameMode puts item 1 into slot 1 regardless of the save.
        if (gameMode > 0) {
            inventory[1] = 1;
        }
        alertKind = GameController.saveData[13];
        dirty = GameController.saveData[14] == 1;
        currentScreen = GameController.gameplayScreen;
        for (int i = 0; i < unitCount; ++i) {
            // Math.abs after the remainder keeps this in -1499..0, so units start staggered.
            frameCounter[i] = -Math.abs(random.nextInt() % 1500);
            pixelX[i] = enemyX[i] * 20 + 10;
            pixelY[i] = enemyY[i] * 20 + 10;
            fixedX2[i] = pixelX[i] << 16;
            fixedY2[i] = pixelY[i] << 16;
            facing[i] = 4;
            clockwise[i] = true;
            idle[i] = false;
            // The first five bytes of the kind's pattern seed the unit's behaviour; enemyKind must
            // be 0..8.
            System.arraycopy(animationFrames[enemyKind[i]], 0, behaviour[i], 0, 5);
            spriteTile[i] = 0;
            alerted[i] = 0;
            blockFlags[i] = 0;
            distance[i] = -1;
            colorFlags[i] = 99;
        }
    }
    
    public final void activate() {
        keyMask = 0;
        clearPending = true;
        currentScreen = this;
    }
    
	private static final void showQueuedMessage(final int n) {
        if (lastScore > 0) {
            if (hudValues[0] > 0) {
                renderer = new Renderer(MathUtil.getText(actionQueue[0]), mapWidth * 95 / 100, 2, hudValues[0]);
            }
            else {
                renderer = new Renderer(MathUtil.getText(actionQueue[0]), mapWidth * 95 / 100, 2);
            }
            --lastScore;
            // Dequeue by shifting left; lastScore, not the contents, marks where the queue ends,
            // so the last slot keeps its old value.
            for (int i = 0; i < actionQueue.length - 1; ++i) {
                actionQueue[i] = actionQueue[i + 1];
            }
            // hudValues is a second queue of levelTimer entries, shifted with actionQueue only
            // while it holds any.
            if (levelTimer > 0) {
                --levelTimer;
                for (int i = 0; i < hudValues.length - 1; ++i) {
                    hudValues[i] = hudValues[i + 1];
                }
            }
        }
    }
    
    private static final void processQueue() {
        if (lastScore > 0) {
        	// autoFinish stays set while messages remain and is cleared only once the queue is
        	// empty, active is set and the current event is a GameLevel.
        	autoFinish = true;
            if (hintMode) {
                boolean error = false;
                String[] args = new String[1];
                if (alertKind == 1 || alertKind == 2) {
                    if (actionQueue[0] == 26) {
                        error = true;
                    }
                }
                if (actionQueue[0] == 27) {
                    // Tiers 50..90 map to 5, 10, 20, 40, 80 as the dialog argument; any other
                    // value turns the message into an error.
                    if (capacityA == 50) {
                        args[0] = String.valueOf(5);
                    }
                    else if (capacityA == 60) {
                        args[0] = String.valueOf(10);
                    }
                    else if (capacityA == 70) {
                        args[0] = String.valueOf(20);
                    }
                    else if (capacityA == 80) {
                        args[0] = String.valueOf(40);
                    }
                    else if (capacityA == 90) {
                        args[0] = String.valueOf(80);
                    }
                    else {
                        error = true;
                    }
                }
                else if (actionQueue[0] == 28) {
                    if (ammoCount == 50) {
                        args[0] = String.valueOf(5);
                    }
                    else if (ammoCount == 60) {
                        args[0] = String.valueOf(10);
                    }
                    else if (ammoCount == 70) {
                        args[0] = String.valueOf(20);
                    }
                    else if (ammoCount == 80) {
                        args[0] = String.valueOf(40);
                    }
                    else if (ammoCount == 90) {
                        args[0] = String.valueOf(80);
                    }
                    else {
                        error = true;
                    }
                }
                else if (inventory[4] == 4 && actionQueue[0] == 32) {
                    error = true;
                }
                else if (inventory[5] == 5 && actionQueue[0] == 33) {
                    error = true;
                }
                else if (inventory[3] == 3 && actionQueue[0] == 31) {
                    error = true;
                }
                else if (inventory[6] == 6 && actionQueue[0] == 34) {
                    error = true;
                }
                else if (inventory[7] == 7 && actionQueue[0] == 35) {
                    error = true;
                }
                if (error) {
                    // The remainder lies in -1..1, so this picks 29 or 30.
                    actionQueue[0] = 29 + Math.abs(random.nextInt() % 2);
                }
                GameController.instance.showDialog(actionQueue[0], args);
                comboTimer = actionQueue[0];
            }
            else {
                String[] args = new String[1];
                if (actionQueue[0] == 65) {
                    args[0] = MathUtil.getText(73);
                }
                if (actionQueue[0] == 98) {
                    GameController.instance.showDialog(actionQueue[0], null);
                    comboTimer = actionQueue[0];
                }
                else {
                    GameController.showMessage(actionQueue[0], args);
                }
                // Message 119 also sets alertKind to 2 and turns alerted2 on.
                if (actionQueue[0] == 119) {
                    alertKind = 2;
                    alerted2 = true;
                }
            }
            --lastScore;
            for (int i = 0; i < actionQueue.length - 1; ++i) {
                actionQueue[i] = actionQueue[i + 1];
            }
            if (levelTimer > 0) {
                --levelTimer;
                for (int i = 0; i < hudValues.length - 1; ++i) {
                    hudValues[i] = hudValues[i + 1];
                }
            }
        }
        else if (active) {
        	if (EventBus.current() instanceof GameLevel) {
        		autoFinish = false;
        	}
        }
    }
    
    private static final void queueItemParam(final int n) {
        // -1 means no parameter; when hudValues is full the value is dropped.
        if (n == -1) {
            return;
        }
        if (levelTimer < hudValues.length) {
            hudValues[levelTimer] = itemIds[n];
            ++levelTimer;
        }
    }
    
    private static final boolean enqueueAction(final int n) {
        // Returns false without queuing when the queue is full or n already appears among the
        // scanned slots.
        if (lastScore < actionQueue.length) {
            for (int i = 0; i < actionQueue.length - 1; ++i) {
                if (actionQueue[i] == n) {
                    return false;
                }
            }
            actionQueue[lastScore] = n;
            ++lastScore;
            return true;
        }
        return false;
    }
    
    private final void tickSubsystems (int ms) {
		dotSetA.advance(ms);
		dotSetB.advance(ms);
		dotSetC.advance(ms);
    }
    
    private final void accumulateProgress(final int n) {
        // difficulty 4 means the goal was reached; nothing more is counted.
        if (difficulty == 4) {
            return;
        }
        this.menuCursor += n;
        // With menuCursor 3 and n 4 the sum 7 adds 3 >> 1 = 1 to frameTotal and menuCursor
        // restarts at 0.
        if (this.menuCursor > 4) {
            frameTotal += Math.abs(this.menuCursor - 4) >> 1;
            this.menuCursor = 0;
            if (difficulty == 2) {
                // On a 240-pixel screen difficulty 2 finishes at 180 and difficulty 3 past 270.
                if (frameTotal >= BaseCanvas.screenWidth - (BaseCanvas.screenWidth >> 2)) {
                	EventBus.dispatch(25, this);
                    difficulty = 4;
                    return;
                }
            }
            else if (difficulty == 3 && frameTotal > BaseCanvas.screenWidth + (BaseCanvas.screenWidth >> 3)) {
                endLevel();
                difficulty = 4;
            }
        }
    }
    
    private static final void tick(final int n) {
        GameLevel.isFadeIn = false;
        // Snapshot taken before movement so that a change of facing alone also sets dirty2.
        final byte facing2 = GameLevel.facing2;
        if (GameLevel.baseAlert) {
            // A step passes each time more than 100 has elapsed, the excess dropped. Every second
            // step costs one energy and after 54 steps the alert ends: 27 energy in all unless
            // energy runs out first.
            GameLevel.alertTimer += n;
            if (GameLevel.alertTimer > 100) {
            	GameLevel.alertTimer = 0;
            	++GameLevel.animStep;
                if (GameLevel.animStep % 2 == 0) {
                    --GameLevel.energy;
                    GameLevel.alarmRaised = true;
                    if ( GameLevel.energy <= 0) {
                        onEnergyDepleted();
                    }
                }
                if (GameLevel.animStep >= 54) {
                	GameLevel.baseAlert = false;
                	GameLevel.animStep = 0;
                }
            }
        }
        if (GameLevel.bulletCount > 0) {
        	GameLevel.bulletCount -= n;
        }
        if (GameLevel.animState != 99) {
        	GameLevel.pulseScale += n;
            switch (GameLevel.animState) {
                case 0:
                case 6:
                case 7: {
                    // States 0, 6 and 7 wrap pulseScale past 5000 >> 4 = 312, states 4 and 5 past
                    // 156, states 2 and 3 at their full duration (200 and 2000); state 1 never
                    // wraps it.
                    if (GameLevel.pulseScale > GameLevel.durations[GameLevel.animState] >> 4) {
                    	GameLevel.pulseScale = 0;
                    }
                    break;
                }
                case 5:
                case 4: {
                    if (GameLevel.pulseScale > GameLevel.durations[GameLevel.animState] >> 5) {
                    	GameLevel.pulseScale = 0;
                    }
                    break;
                }
                case 3:
                case 2: {
                    if (GameLevel.pulseScale >= GameLevel.durations[GameLevel.animState]) {
                    	GameLevel.pulseScale = 0;
                    }
                    break;
                }
            }
        }
        if (GameLevel.abilityTimer > 0) {
        	GameLevel.abilityTimer -= n;
        }
        else {
        	// Runs on every call while abilityTimer is not positive, not only at expiry, so
        	// animState and all colorFlags are reset to 99 each time.
        	GameLevel.animState = 99;
            for (int i = GameLevel.lastEnemy; i > -1; --i) {
            	GameLevel.colorFlags[i] = 99;
            	GameLevel.enemyFrame = 0;
            }
        }
        if (GameLevel.cooldownTimer > 0) {
        	GameLevel.cooldownTimer -= n;
        }
        if (GameLevel.cooldownTimer <= 0 && GameLevel.bombCount < GameLevel.ammoCount) {
        	GameLevel.goldTimer -= n;
            if (GameLevel.goldTimer <= 0) {
            	// Shift binds looser than addition, so this adds (1 + comboCount) >> 1. comboCount
            	// restarts at 2 after each ability and grows by one per payout, giving 1, 2, 2, 3,
            	// 3 and so on for each 500 of elapsed time.
            	GameLevel.bombCount += 1 + GameLevel.comboCount >> 1;
            	GameLevel.alarmRaised = true;
            	GameLevel.goldTimer = 500;
            	++GameLevel.comboCount;
            }
            // The negative test catches byte wraparound from the addition; either way the count is
            // capped at ammoCount.
            if (GameLevel.bombCount > GameLevel.ammoCount || GameLevel.bombCount < 0) {
            	GameLevel.bombCount = GameLevel.ammoCount;
            }
        }
        if (GameLevel.fireHeld) {
        	GameLevel.fireHeld = false;
            // With neither a key nor a target selected, fire only toggles alerted2.
            if (GameLevel.keyState == 99 && GameLevel.targetIndex == 99) {
            	GameLevel.alarmRaised = true;
            	GameLevel.alerted2 = !GameLevel.alerted2;
            }
            else if (GameLevel.keyState != 99) {
                if (GameLevel.alerted2) {
                    if (GameLevel.fireTimer == 0 && GameLevel.alertKind != 99) {
                    	// alertKind indexes DELAYS, so it must be 0..2 here; a new delay starts
                    	// only once fireTimer is 0.
                    	GameLevel.fireTimer = GameLevel.DELAYS[GameLevel.alertKind];
                    }
                }
                GameLevel.floodReveal(moveDx[GameLevel.keyState], moveDy[GameLevel.keyState], 0);
            }
        }
        else if (GameLevel.isRedraw) {
        	GameLevel.isRedraw = false;
        	GameLevel.alarmRaised = true;
        	++GameLevel.cooldownIndex;
            if (GameLevel.cooldownIndex == 8) {
                GameLevel.cooldownIndex = 0;
            }
            // skip empty slots, at most one full round
            byte b = 0;
            // 99 marks an empty inventory slot.
            while (GameLevel.inventory[GameLevel.cooldownIndex] == 99) {
            	++GameLevel.cooldownIndex;
                if (GameLevel.cooldownIndex == 8) {
                	GameLevel.cooldownIndex = 0;
                }
                if (++b == 8) {
                    break;
                }
            }
        }
        else if (GameLevel.enterPressed && GameLevel.abilityTimer <= 0) {
            // The switch is on the item held in the slot, but cost, duration and the new animState
            // come from the slot index.
            switch (GameLevel.inventory[GameLevel.cooldownIndex]) {
                case 1: {
                    if (GameLevel.bombCount >= GameLevel.itemCosts[GameLevel.cooldownIndex]) {
                        // Item 1 spends one bomb, not its itemCosts entry, and only when energy is
                        // below capacityA; its timers start either way.
                        if (GameLevel.energy < GameLevel.capacityA) {
                        	++GameLevel.energy;
                        	--GameLevel.bombCount;
                        	GameLevel.alarmRaised = true;
                        }
                        GameLevel.abilityTimer = GameLevel.durations[GameLevel.cooldownIndex];
                        GameLevel.animState = (GameLevel.cooldownIndex);
                        GameLevel.cooldownTimer = 5000;
                        GameLevel.comboCount = 2;
                    }
                    break;
                }
                case 2: {
                    if (GameLevel.bombCount >= GameLevel.itemCosts[GameLevel.cooldownIndex]) {
                    	GameLevel.animState = (GameLevel.cooldownIndex);
                    	GameLevel.bombCount -= GameLevel.itemCosts[GameLevel.cooldownIndex];
                    	GameLevel.abilityTimer = GameLevel.durations[GameLevel.cooldownIndex];
                    	GameLevel.alarmRaised = true;
                    	GameLevel.cooldownTimer = 5000;
                    	GameLevel.comboCount = 2;
                    	// Clearing keyMask stops movement until a key is pressed again.
                    	GameLevel.keyMask = 0;
                    }
                    break;
                }
                default: {
                    if (GameLevel.bombCount >= GameLevel.itemCosts[GameLevel.cooldownIndex]) {
                    	GameLevel.animState = (GameLevel.cooldownIndex);
                    	GameLevel.bombCount -= GameLevel.itemCosts[GameLevel.cooldownIndex];
                    	GameLevel.abilityTimer = GameLevel.durations[GameLevel.cooldownIndex];
                    	GameLevel.cooldownTimer = 5000;
                    	GameLevel.comboCount = 2;
                        if (GameLevel.cooldownIndex == 4) {
                        	GameLevel.alerted2 = false;
                        }
                        GameLevel.alarmRaised = true;
                    }
                    break;
                }
            }
            // Every enter press restarts the pulse, even when the item was not affordable.
            GameLevel.pulseScale = 0;
        }
        if (GameLevel.keyMask == 0) {
        	GameLevel.easyMode = false;
        	GameLevel.bulletTimer += n;
            // The idle animation steps past 275 through frames 0..2; walking uses 130 and frames
            // 0..3.
            if (GameLevel.bulletTimer > 275) {
            	GameLevel.bulletTimer = 0;
            	++GameLevel.animFrame2;
                if (GameLevel.animFrame2 >= 3) {
                	GameLevel.animFrame2 = 0;
                }
            }
            // Standing still still takes damage from the current tile.
            applyTileDamage(GameLevel.baseX, GameLevel.baseY, n);
        }
        else {
        	GameLevel.easyMode = true;
        	GameLevel.animTimer += n;
            if (GameLevel.animTimer > 130) {
            	GameLevel.animTimer = 0;
            	++GameLevel.animFrame;
                if (GameLevel.animFrame >= 4) {
                	GameLevel.animFrame = 0;
                }
            }
            // positions are 16.16 fixed point
            final int halfSpan = MathUtil.scale(231, 2) << 16;
            final int spriteHeight = MathUtil.scale(231, 3) << 16;
            // 131072 is 2 << 16, so collision is tested spriteHeight minus 2 pixels below fixedY;
            // the same offset is removed again before fixedY is stored.
            final int n2 = spriteHeight - 131072;
            final int oldX = GameLevel.fixedX;
            final int oldY = GameLevel.fixedY + n2;
            int n3 = oldX;
            int n4 = oldY;
            int n5 = 125;
            // Level 1 walks at 187 instead of 125 while neither paused nor dirty is set.
            if (GameController.instance.currentLevel == 1 && !GameLevel.paused && !GameLevel.dirty) {
                n5 += 62;
            }
            int i = 0;
            final boolean b = ( GameLevel.keyMask & 0x4) != 0x0;
            if (b) {
            	++i;
            }
            final boolean b2 = ( GameLevel.keyMask & 0x8) != 0x0;
            if (b2) {
            	++i;
            }
            final boolean b3 = ( GameLevel.keyMask & 0x1) != 0x0;
            if (b3) {
            	++i;
            }
            final boolean b4 = ( GameLevel.keyMask & 0x2) != 0x0;
            if (b4) {
            	++i;
            }
            // diagonal movement is slowed by sqrt(2)
            if (i > 1) {
            	// 125 becomes 88 and 187 becomes 132 whenever more than one direction bit is set.
            	n5 = n5 * 1000 / 1414;
            }
            // Left wins over right and up over down when both are held, yet the count above still
            // treats opposing keys as diagonal.
            if (( GameLevel.keyMask & 0x4) != 0x0) {
            	// Displacement is n * 16 * n5 in 16.16 units. With n5 = 125 and n = 20 that is
            	// 40000, about 0.61 pixel. Only the destination tiles are tested, so a large n can
            	// carry the probe past a blocking tile.
            	n3 -= (n << 4) * n5;
            }
            else if (( GameLevel.keyMask & 0x8) != 0x0) {
            	n3 += (n << 4) * n5;
            }
            if (( GameLevel.keyMask & 0x1) != 0x0) {
            	n4 -= (n << 4) * n5;
            }
            else if (( GameLevel.keyMask & 0x2) != 0x0) {
            	n4 += (n << 4) * n5;
            }
            // The 16.16 value is divided by the 20-pixel tile size before the shift, so 70 pixels
            // (4587520) becomes 229376 and then tile 3. The byte cast wraps for tiles past 127.
            final byte staticTileX = (byte)(n3 / 20 >> 16);
            final byte staticTileY = (byte)(n4 / 20 >> 16);
            // facing2 runs clockwise: 0 up (y decreasing), 2 right, 4 down, 6 left, odd values for
            // the diagonals.
            if (oldX < n3 && oldY < n4) {
            	GameLevel.facing2 = 3;
            }
            else if (oldX < n3 && oldY > n4) {
            	GameLevel.facing2 = 1;
            }
            else if (oldX > n3 && oldY < n4) {
            	GameLevel.facing2 = 5;
            }
            else if (oldX > n3 && oldY > n4) {
            	GameLevel.facing2 = 7;
            }
            else if (oldX < n3) {
            	GameLevel.facing2 = 2;
            }
            else if (oldX > n3) {
            	GameLevel.facing2 = 6;
            }
            else if (oldY < n4) {
            	GameLevel.facing2 = 4;
            }
            else if (oldY > n4) {
            	GameLevel.facing2 = 0;
            }
            // Left and right probe columns sit halfSpan either side of the new x; both must be
            // free, while only the row staticTileY is tested.
            final byte a = (byte)((n3 - halfSpan) / 20 >> 16);
            final byte b5 = (byte)((n3 + halfSpan) / 20 >> 16);
            if (GameLevel.gameMode == 8) {
                if (GameLevel.blockedTiles2[9] && tileAt(staticTileX, staticTileY, GameLevel.hitMinX[9], GameLevel.hitMinY[9], GameLevel.hitMaxX[9], GameLevel.hitMaxY[9])) {
                    return;
                }
            }
            else if (GameLevel.gameMode == 9 && ((GameLevel.blockedTiles2[8] && tileAt(staticTileX, staticTileY, GameLevel.hitMinX[8], GameLevel.hitMinY[8], GameLevel.hitMaxX[8], GameLevel.hitMaxY[8])) || (GameLevel.blockedTiles2[13] && tileAt(staticTileX, staticTileY, GameLevel.hitMinX[13], GameLevel.hitMinY[13], GameLevel.hitMaxX[13], GameLevel.hitMaxY[13])))) {
                return;
            }
            for (int j = GameLevel.lastEnemy; j > -1; --j) {
                // A unit of kind 4, 5 or 6 in state 1 blocks the tile it stands on.
                if (GameLevel.unitState[j] == 1 && (GameLevel.enemyKind[j] == 5 || GameLevel.enemyKind[j] == 4 || GameLevel.enemyKind[j] == 6) && ((GameLevel.enemyX[j] == a && GameLevel.enemyY[j] == staticTileY) || (GameLevel.enemyX[j] == b5 && GameLevel.enemyY[j] == staticTileY))) {
                    return;
                }
            }
            if (!isBlocked(a, staticTileY, false) && !isBlocked(b5, staticTileY, false)) {
                if (isBlockedPair(a, b5, staticTileY)) {
                    return;
                }
                applyTileDamage(staticTileX, staticTileY, n);
                if (GameLevel.baseX != staticTileX || GameLevel.baseY != staticTileY || facing2 != GameLevel.facing2) {
                	GameLevel.dirty2 = true;
                }
                GameLevel.fixedX = n3;
                GameLevel.fixedY = n4 - n2;
                GameLevel.cursorX = GameLevel.fixedX >> 16;
                GameLevel.cursorY = GameLevel.fixedY >> 16;
                GameLevel.baseX = staticTileX;
                GameLevel.baseY = staticTileY;
                if (GameLevel.unitCount > 0) {
                    for (byte b6 = GameLevel.lastEnemy; b6 < GameLevel.unitCount; ++b6) {
                        // A unit in state 5 within 20 pixels of the cursor on both axes is
                        // collected; kind 6 goes to state 3, others to 0.
                        if (GameLevel.unitState[b6] == 5 && GameLevel.cursorX >= GameLevel.pixelX[b6] - 20 && GameLevel.cursorX <= GameLevel.pixelX[b6] + 20 && GameLevel.cursorY >= GameLevel.pixelY[b6] - 20 && GameLevel.cursorY <= GameLevel.pixelY[b6] + 20) {
                        	// Addition binds tighter than the shift, so the bonus is (gameMode +
                        	// 1) * 2, e.g. 6 for gameMode 2.
                        	GameLevel.effectId = (byte)(GameLevel.gameMode + 1 << 1);
                        	GameLevel.bulletCount = 900;
                            score += GameLevel.effectId;
                            if (GameLevel.enemyKind[b6] == 6) {
                            	GameLevel.unitState[b6] = 3;
                            }
                            else {
                            	GameLevel.unitState[b6] = 0;
                            }
                            GameLevel.alarmRaised = true;
                        }
                    }
                }
                if (updateCamera()) {
                	GameLevel.board.setViewport(cameraOffset[2], cameraOffset[3], cameraOffset[0], cameraOffset[1]);
                }
            }
            else {
                isBlockedPair(a, b5, staticTileY);
            }
        }
    }
    
    private static final void applyTileDamage(final byte b, final byte b2, final int n) {
        // Tile type 2 drains one energy per 200 of elapsed time; animState 5 prevents the loss,
        // but the timer still restarts.
        if (getTileType(b, b2) == 2) {
        	GameLevel.alertTimer2 -= n;
            if (GameLevel.alertTimer2 <= 0) {
            	GameLevel.alertTimer2 = 200;
                if (GameLevel.animState != 5) {
                	--GameLevel.energy;
                    if (GameLevel.energy <= 0) {
                        onEnergyDepleted();
                    }
                	GameLevel.alarmRaised = true;
                }
            }
        }
        else if (GameLevel.alertTimer2 > 0) {
        	GameLevel.alertTimer2 -= n;
        }
    }
    
    private static final byte getTileType(final byte b, final byte b2) {
        // Row-major lookup. b must lie in 0..mapCols-1 and b2 in 0..mapRows-1, since a column past
        // the row end reads from the next row.
        return GameLevel.collisionTable[GameLevel.tileIndex[b2 * GameLevel.mapCols + b]];
    }

}
