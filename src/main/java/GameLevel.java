import java.util.Random;

public final class GameLevel extends BaseCanvas {
    public static final int GRID_STEP = MathUtil.scale(628, 3);
    public static final int mapWidth = BaseCanvas.screenWidth;
    public static final int mapHeight = BaseCanvas.screenHeight - GRID_STEP;
    public static final int halfWidth = mapWidth >> 1;
    public static final int halfHeight = mapHeight >> 1;
    public static int frameTimer;
    public static int tick;
    public static final int maxDepth = 0 + mapWidth - MathUtil.scale(629, 2);
    public static final int ICON_A = MathUtil.scale(628, 2) + 0;
    public static final int ICON_B = MathUtil.scale(631, 2);
    public static final int SCORE_BASE = mapHeight + MathUtil.scale(653, 3) + 0;
    public static final int fieldMode = MathUtil.scale(628, 3) == 13 ? 2 : 6;
    public static final int barMidY = SCORE_BASE + MathUtil.scale(631, 3);
    public static final int cellCount = 1 + (maxDepth - ICON_A) / ICON_B;
    public static final int DIGIT_WIDTH = MathUtil.scale(643, 2);
    private static final int[] DELAYS = new int[]{500, 300, 500};
    private static final byte[] damageBase = new byte[]{3, 3, 5};
    private static final byte[] hitChances = new byte[]{90, 90, 120};
    private static final int[] durations = new int[]{5000, 200, 5000, 2000, 5000, 5000, 5000, 5000};
    private static final byte[] itemCosts = new byte[]{20, 1, 20, 30, 30, 30, 40, 20};
    public static final byte[] solidFlags = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0,
        0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0,
        0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final byte[] blockFlags = new byte[]{0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1,
        0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final byte[] patternA = new byte[]{0, 50, 10, 30, 3};
    private static final byte[] patternB = new byte[]{0, 44, 15, 40, 5};
    private static final byte[] patternC = new byte[]{0, 32, 60, 60, 10};
    private static final byte[] patternD = new byte[]{0, 50, 30, 50, 10};
    private static final byte[] patternE = new byte[]{1, 0, 25, 50, 5};
    private static final byte[] patternF = new byte[]{1, 0, 50, 60, 10};
    private static final byte[] patternG = new byte[]{1, 0, 80, 60, 12};
    private static final byte[] patternH = new byte[]{2, 62, 15, 0, 8};
    private static final byte[] patternI = new byte[]{3, 69, 5, 0, 2};
    private static final byte[][] animationFrames = new byte[][]{patternA, patternB, patternC, patternD,
        patternE, patternF, patternG, patternH, patternI};
    private static final short[] delayTable = new short[]{750, 500, 500, 500};
    public static int keyMask = 0;
    public static BaseCanvas currentScreen;
    public static boolean paused;
    private static Renderer renderer;
    private static int comboCount;
    public static byte levelId = -1;
    public static boolean firstPlay = false;
    public static byte unlockedLevel = -1;
    public static boolean clearPending;
    private static boolean isLoaded = false;
    public static boolean hintMode;
    public static byte entryPoint;
    public static boolean hasEntryPoint;
    private static byte[] collisionTable;
    private static Level board;
    private static byte[][] frameData;
    private static byte levelWidth;
    private static byte levelHeight;
    private static byte[] tileIndex;
    private static byte[] boardFlags;
    private static boolean hasOverlay;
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
    private static byte damageDealt;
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
    private static int dialogTime;
    private static int goldTimer;
    private static byte unitCount;
    private static byte lastEnemy;
    private static byte lastTargetX;
    private static byte lastTargetY;
    private static int bossPhase;
    private static int lastPathIndex;
    private static byte[] spriteIds;
    private static int[] pixelX;
    private static int[] pixelY;
    private static int[] fixedX2;
    private static int[] fixedY2;
    private static byte[] enemyX;
    private static byte[] enemyY;
    private static byte[][] behaviour;
    private static byte[] enemyKind;
    private static byte[] unitState;
    private static byte[] spriteAlive;
    private static byte[] soundId;
    private static byte[] engaged;
    private static byte[] spriteTile;
    private static byte[] alerted;
    private static boolean[] isActive;
    private static byte[] facing;
    private static int[] frameCounter;
    private static int[] moveTimer;
    private static int[] attackTimer;
    private static boolean[] idle;
    private static boolean[] dying;
    private static byte[] colorFlags;
    private static boolean[] clockwise;
    private static byte[] spriteSpeed;
    public static boolean[] blockedTiles;
    private static byte[][] pathRows;
    private static byte[][] pathCols;
    private static int[] pathIndex;
    private static byte[] pathLength;
    private static byte[] minX;
    private static byte[] minY;
    private static byte[] rangeX;
    private static byte[] rangeY;
    private static int[] spriteAngle;
    private static byte[] frame;
    private static int[] fadeTimer;
    private static byte[] badgeVariants;
    private static int maxStep;
    public static int levelTimer = 0;
    private int tickCount = 0;
    public static byte selection;
    public static boolean fireHeld;
    public static int[] hudValues = new int[12];
    public static int comboTimer;
    public static boolean isRedraw;
    public static int lastScore;
    public static int[] actionQueue;
    public static int selectedSlot;
    public static int[] itemIds;
    public static boolean enterPressed;
    private static Random random;
    private static int[] counters = {0, 0, 0, 0};
    private static boolean dirty;
    private static boolean dirty2;
    public static boolean autoFinish;
    private static byte[] distance;
    private static byte cursorX2;
    private static byte cursorY2;
    private static boolean isFadeIn;
    private static boolean isFadeOut;
    private static byte[] cheatSeqA;
    private static byte cheatPosA;
    private static byte[] cheatSeqB;
    private static byte cheatPosB;
    private static byte[] cheatSeqC;
    private static byte cheatPosC;
    private static byte platformCount;
    private static byte[] platformX;
    private static byte[] platformY;
    private static byte[][] pathMarks;
    private static byte[] platformTypes;
    private static byte[] platformStates;
    private static int[] phaseTimer;
    private static byte[] phaseCount;
    public static short[] cost;
    public static byte[] heuristic;
    public static short[] parent;
    public static short[] heap;
    public static byte[] nodeState;
    public static short backgroundId;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    private static int buildingCount;
    private static byte[] buildingMinX;
    private static byte[] buildingMinY;
    private static byte[] buildingEndX;
    private static byte[] buildingEndY;
    private static short[] buildingTypes;
    private static DotList dotSetA;
    private static DotList dotSetB;
    private static DotList dotSetC;
    private static int itemCount;
    private static byte[] itemKinds;
    private static boolean[] itemActive;
    private static boolean[] itemEnabled;
    private static boolean[] itemCollected;
    private static byte[] itemTypes;
    private static byte[] itemTimer;
    private static byte[] itemFrame;
    private static byte[] hitMinX;
    private static byte[] hitMinY;
    private static byte[] hitMaxX;
    private static byte[] hitMaxY;
    private static byte[][] itemScripts;
    private static byte[][] itemData;
    private static int itemSlots;
    private static byte blinkTick;

    public GameLevel() {
        actionQueue = new int[12];
        itemIds = new int[]{-1, 619, 626, 617, -1, 624, 620, 622, 618, 621, 623, 625, 627};
        if (halfWidth < halfHeight) {
            // 70% of the smaller half-size divided by 20, in 16.16 fixed point. halfWidth 88 gives
            // 5767168*70/100/20 = 201850, and >> 16 gives 3.
            maxStep = (halfWidth << 16) * 70 / 100 / 20 >> 16;
        } else {
            maxStep = (halfHeight << 16) * 70 / 100 / 20 >> 16;
        }

        // Keeps the step at least 2 on very small screens.
        if (maxStep < 2) {
            maxStep = 2;
        }

        // Seeded from the clock, so the random variants picked for items differ between runs.
        random = new Random(System.currentTimeMillis());
    }

    /**
     * Drops the board and dot sets so they can be collected. The chunk frames stay loaded.
     */
    public static final void releaseResources() {
        board = null;
        dotSetB = null;
        dotSetA = null;
        dotSetC = null;
        System.gc();
    }

    /**
     * Builds the tile map for one level. The map resource is read strictly in order: header, chunk
     * ids, one override byte per cell, optional overlay, six tile categories, then buildings. Any
     * change to the layout shifts every later field.
     */
    public static final void loadLevel(int levelIndex) {
        int pos = 0;
        // The chunk frames are read once and kept across levels. releaseResources does not clear
        // them. Each frame is levelWidth*levelHeight bytes after a three-byte header.
        if (frameData == null) {
            MathUtil.loadResource(26);
            byte[] data;
            byte[] dataCopy = data = (byte[]) MathUtil.getResource(26);
            pos++;
            byte frameCount = dataCopy[0];
            pos++;
            levelWidth = data[1];
            pos++;
            levelHeight = data[2];
            frameData = new byte[frameCount][levelWidth * levelHeight];
            for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
                byte[] buf = new byte[levelWidth * levelHeight];
                for (byte p = 0; p < buf.length; p++) {
                    buf[p] = data[pos++];
                }
                frameData[frameIndex] = buf;
            }
            pos = 0;
            MathUtil.releaseResource(26);
        }
        short resId;
        MathUtil.loadResource(resId = GameData.mapResourceIds[levelIndex]);
        byte[] data;
        byte[] dataCopy = data = (byte[]) MathUtil.getResource(resId);
        // pos is advanced to stay in step with the fixed header indices read directly.
        pos++;
        mapCols = dataCopy[0];
        pos++;
        mapRows = data[1];
        tileIndex = new byte[mapCols * mapRows];
        pos++;
        platformCount = data[2];
        phaseCount = new byte[platformCount];
        phaseTimer = new int[platformCount];
        platformStates = new byte[platformCount];
        pathMarks = new byte[platformCount][8];
        platformTypes = new byte[platformCount];
        platformX = new byte[platformCount];
        platformY = new byte[platformCount];
        // Cells that no chunk covers stay -1.
        for (int cell = 0; cell < tileIndex.length; cell++) {
            tileIndex[cell] = -1;
        }
        pos++;
        byte chunkCols = data[3];
        pos++;
        byte chunkRows = data[4];
        // The map is assembled from fixed-size chunks taken from the shared frame data
        for (int chunk = 0; chunk < chunkCols * chunkRows; chunk++) {
            byte frameId;
            // A frame id of -1 leaves the chunk's cells empty.
            if ((frameId = data[pos++]) != -1) {
                // Start cell of this chunk: its chunk row times levelHeight map rows, plus its
                // chunk column times levelWidth. With chunkCols 3, mapCols 12 and 4x4 chunks,
                // chunk 4 starts at 1*12*4 + 1*4 = 52.
                int cell = chunk / chunkCols * mapCols * levelHeight + chunk % chunkCols * levelWidth;
                for (int k = 0; k < frameData[frameId].length; k++) {
                    if (k % levelWidth == 0 && k > 0) {
                        // After each levelWidth tiles, jump to the same column on the next map
                        // row. cell++ has already moved levelWidth cells, so only the rest of the
                        // row is skipped.
                        cell += mapCols - levelWidth;
                    }
                    tileIndex[cell] = frameData[frameId][k];
                    cell++;
                }
            }
        }
        int platform = 0;
        for (int cell = 0; cell < tileIndex.length; cell++) {
            byte tile = data[pos++];
            // Tiles 76, 77 and 20 in the override layer each become a platform of type 0, 1 or 2.
            // The header's platformCount has to equal the number of such tiles, or the platform
            // arrays overflow. The tile itself is still written below.
            if (platformCount > 0 && tile != -1 && (tile == 76 || tile == 77 || tile == 20)) {
                if (tile == 76) {
                    platformTypes[platform] = 0;
                } else if (tile == 77) {
                    platformTypes[platform] = 1;
                } else {
                    platformTypes[platform] = 2;
                }
                platformX[platform] = (byte) (cell % mapCols);
                platformY[platform] = (byte) (cell / mapCols);
                platformStates[platform] = 0;
                phaseTimer[platform] = 0;
                phaseCount[platform] = 0;
                platform++;
            }
            if (tile != -1) {
                tileIndex[cell] = tile;
            }
        }
        hasOverlay = data[pos++] == 1;
        // Without an overlay, boardFlags keeps whatever the previous level left. hasOverlay is
        // what says whether it applies.
        if (hasOverlay) {
            boardFlags = new byte[mapCols * mapRows];
            for (int cell = 0; cell < boardFlags.length; cell++) {
                boardFlags[cell] = -1;
                byte tile;
                if ((tile = data[pos++]) != -1) {
                    boardFlags[cell] = tile;
                }
            }
        }
        // Each of the six categories lists the tile ids that belong to it
        collisionTable = new byte[256];
        for (byte category = 0; category < 6; category++) {
            // Counts and ids are read unsigned, so ids up to 255 index the table. A tile listed
            // under two categories keeps the later one. Tiles never listed stay in category 0.
            int count = toUnsigned(data[pos++]);
            for (int n = 0; n < count; n++) {
                int tileId = toUnsigned(data[pos++]);
                collisionTable[tileId] = category;
            }
        }
        buildingCount = data[pos++];
        buildingMinX = new byte[buildingCount];
        buildingMinY = new byte[buildingCount];
        buildingEndX = new byte[buildingCount];
        buildingEndY = new byte[buildingCount];
        buildingTypes = new short[buildingCount];
        for (int building = 0; building < buildingCount; building++) {
            buildingMinX[building] = data[pos++];
            buildingMinY[building] = data[pos++];
            buildingEndX[building] = data[pos++];
            buildingEndY[building] = data[pos++];
            // A flag of 0 selects the first set of types. The kind byte that follows picks within
            // the set.
            boolean firstSet = data[pos++] == 0;
            if (firstSet) {
                // The kind byte is read even when no case matches. A single-column span (minX
                // equal to endX) picks the other type, and kind 2 in a single column leaves the
                // type at 0.
                switch (data[pos++]) {
                    case 0:
                        buildingTypes[building] = 123;
                        break;
                    case 1:
                        if (buildingMinX[building] != buildingEndX[building]) {
                            buildingTypes[building] = 122;
                            break;
                        }
                        buildingTypes[building] = 121;
                        break;
                    case 2:
                        if (buildingMinX[building] != buildingEndX[building]) {
                            buildingTypes[building] = 128;
                        }
                        break;
                    case 3:
                        buildingTypes[building] = 129;
                        break;
                    default:
                        break;
                }
            } else {
                switch (data[pos++]) {
                    case 1:
                        if (buildingMinX[building] != buildingEndX[building]) {
                            buildingTypes[building] = 126;
                            break;
                        }
                        buildingTypes[building] = 124;
                        break;
                    case 2:
                        if (buildingMinX[building] != buildingEndX[building]) {
                            buildingTypes[building] = 130;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        MathUtil.loadResource(resId);
    }

    /**
     * Loads the units and items of one level from its object resource. Every field is read in
     * sequence through pos, so each record type must consume exactly its own bytes.
     */
    public static final void startLevel(int levelNumber) {
        frameTimer = 9999;
        tick = 0;
        levelId = (byte) levelNumber;
        int pos = 0;
        unlockedLevel = GameData.progress[0];
        short resId = GameData.objectResourceIds[levelNumber];
        // Levels below the unlocked one count as replays, except 6, 7 and 9, which are always
        // played as new.
        if (levelNumber < unlockedLevel && levelNumber != 6 && levelNumber != 7 && levelNumber != 9) {
            firstPlay = false;
        } else {
            firstPlay = true;
        }
        if (levelNumber == 1 && !firstPlay) {
            if (clearPending) {
                resId = 45;
            } else {
                resId = 44;
                facing2 = 0;
            }
            // From here on the local levelNumber is 10, which changes the item rules below.
            // levelId keeps the 1 stored above.
            levelNumber = 10;
        }
        MathUtil.loadResource(resId);
        byte[] data;
        byte[] dataCopy = data = (byte[]) MathUtil.getResource(resId);
        pos++;
        baseX = dataCopy[0];
        pos++;
        baseY = data[1];
        pos++;
        unitCount = data[2];
        // With no units this is -1.
        lastEnemy = (byte) (unitCount - 1);
        spriteIds = new byte[unitCount];
        enemyX = new byte[unitCount];
        enemyY = new byte[unitCount];
        pixelX = new int[unitCount];
        pixelY = new int[unitCount];
        fixedX2 = new int[unitCount];
        fixedY2 = new int[unitCount];
        facing = new byte[unitCount];
        pathIndex = new int[unitCount];
        behaviour = new byte[unitCount][5];
        enemyKind = new byte[unitCount];
        unitState = new byte[unitCount];
        spriteAlive = new byte[unitCount];
        soundId = new byte[unitCount];
        isActive = new boolean[unitCount];
        engaged = new byte[unitCount];
        spriteTile = new byte[unitCount];
        alerted = new byte[unitCount];
        frameCounter = new int[unitCount];
        moveTimer = new int[unitCount];
        attackTimer = new int[unitCount];
        spriteSpeed = new byte[unitCount];
        idle = new boolean[unitCount];
        blockedTiles = new boolean[unitCount];
        clockwise = new boolean[unitCount];
        dying = new boolean[unitCount];
        colorFlags = new byte[unitCount];
        pathRows = new byte[unitCount][16];
        pathCols = new byte[unitCount][16];
        pathLength = new byte[unitCount];
        distance = new byte[unitCount];
        spriteAngle = new int[unitCount];
        frame = new byte[unitCount];
        fadeTimer = new int[unitCount];
        badgeVariants = new byte[unitCount];
        minX = new byte[unitCount];
        minY = new byte[unitCount];
        rangeX = new byte[unitCount];
        rangeY = new byte[unitCount];
        // Unit record: x, y, kind, state, alive, sound, then min x, min y, range x and range y for
        // moving kinds.
        for (int unit = 0; unit < unitCount; unit++) {
            spriteIds[unit] = (byte) unit;
            enemyX[unit] = data[pos++];
            enemyY[unit] = data[pos++];
            enemyKind[unit] = data[pos++];
            unitState[unit] = data[pos++];
            spriteAlive[unit] = data[pos++];
            soundId[unit] = data[pos++];
            // On a replay every unit's alive value is overwritten with -1, whatever the data
            // holds.
            if (!firstPlay) {
                spriteAlive[unit] = -1;
            }
            // Kinds 4, 5 and 6 carry no range bytes, so their records are four bytes shorter.
            if (enemyKind[unit] != 4 && enemyKind[unit] != 5 && enemyKind[unit] != 6) {
                minX[unit] = data[pos++];
                minY[unit] = data[pos++];
                rangeX[unit] = data[pos++];
                rangeY[unit] = data[pos++];
            } else {
                // Stationary kinds occupy only their own cell
                minX[unit] = enemyX[unit];
                minY[unit] = enemyY[unit];
                rangeX[unit] = 1;
                rangeY[unit] = 1;
                if (!firstPlay) {
                    unitState[unit] = 0;
                }
            }
        }
        itemCount = data[pos++];
        itemKinds = new byte[itemCount];
        itemActive = new boolean[itemCount];
        itemEnabled = new boolean[itemCount];
        itemCollected = new boolean[itemCount];
        itemTypes = new byte[itemCount];
        itemTimer = new byte[itemCount];
        itemFrame = new byte[itemCount];
        hitMinX = new byte[itemCount];
        hitMinY = new byte[itemCount];
        hitMaxX = new byte[itemCount];
        hitMaxY = new byte[itemCount];
        itemData = new byte[itemCount][];
        itemScripts = new byte[itemCount][];
        // Item record: a hit box of four bytes, timer, frame, enabled flag and type, followed by a
        // payload that depends on the type.
        for (int item = 0; item < itemCount; item++) {
            hitMinX[item] = data[pos++];
            hitMinY[item] = data[pos++];
            hitMaxX[item] = data[pos++];
            hitMaxY[item] = data[pos++];
            itemActive[item] = true;
            itemCollected[item] = false;
            itemTimer[item] = data[pos++];
            itemFrame[item] = data[pos++];
            itemEnabled[item] = data[pos++] == 1;
            itemTypes[item] = data[pos++];
            byte total = 0;
            switch (itemTypes[item]) {
                case 0:
                    {
                        itemScripts[item] = new byte[6];
                        for (int k = 0; k < itemScripts[item].length; k++) {
                            itemScripts[item][k] = data[pos++];
                            total += itemScripts[item][k];
                        }
                        itemData[item] = new byte[1 + total];
                        byte[] script;
                        (script = itemData[item])[0] = data[pos++];
                        byte at = 1;
                        for (int k = 0; k < itemScripts[item].length; k++) {
                            byte left = itemScripts[item][k];
                            while (left != 0) {
                                script[at] = data[pos++];
                                // Only the first group's bytes are registered as assets for this
                                // resource.
                                if (k == 0) {
                                    registerAsset(toUnsigned(script[at]), resId);
                                }
                                left--;
                                at++;
                            }
                        }
                        itemData[item] = script;
                        // Replays disable these, except in the replayed level 1 (local number 10).
                        if (!firstPlay && levelNumber != 10) {
                            itemEnabled[item] = false;
                        }
                        break;
                    }
                case 1:
                    {
                        byte length = data[pos++];
                        itemData[item] = new byte[2 + length];
                        for (int k = 2; k < length + 2; k++) {
                            itemData[item][k] = data[pos++];
                        }
                        // In the data these two header bytes come after the payload, but they are
                        // stored at indices 0 and 1, ahead of it.
                        itemData[item][0] = data[pos++];
                        itemData[item][1] = data[pos++];
                        if (!firstPlay) {
                            itemEnabled[item] = false;
                        }
                        break;
                    }
                case 2:
                    itemData[item] = new byte[1];
                    itemData[item][0] = data[pos++];
                    // Slot 7 is overridden to 7 once unlockedLevel is 8 or 10.
                    if ((unlockedLevel == 10 || unlockedLevel == 8) && item == 7) {
                        itemData[item][0] = 7;
                    }
                    if (!firstPlay) {
                        // On a replay this type is forced on, even when the record had it
                        // disabled.
                        itemEnabled[item] = true;
                    }
                    break;
                case 3:
                    itemData[item] = new byte[1];
                    itemData[item][0] = data[pos++];
                    break;
                case 4:
                    if (!itemEnabled[item]) {
                        removeItem(item);
                    }
                    // Replays remove these except in levels 10 and 3. A disabled record is removed
                    // as well.
                    if (!firstPlay && levelNumber != 10 && levelNumber != 3) {
                        removeItem(item);
                    }
                    // In resource 44 one more of items 0 to 3 goes with each unlocked level.
                    // unlockedLevel 4 removes items 0, 1 and 2.
                    if (resId == 44 && (unlockedLevel >= 2 && item == 0 || unlockedLevel >= 3 && item == 1
                            || unlockedLevel >= 4 && item == 2 || unlockedLevel >= 5 && item == 3)) {
                        removeItem(item);
                    }
                    break;
                case 5:
                    {
                        // Kinds from this type are stored offset by 9.
                        itemKinds[item] = (byte) (data[pos++] + 9);
                        itemScripts[item] = new byte[6];
                        // Only five length bytes are read, from index 1, so index 0 stays 0.
                        // Unlike type 0, no header byte comes before the payload.
                        for (int k = 1; k < itemScripts[item].length; k++) {
                            itemScripts[item][k] = data[pos++];
                            total += itemScripts[item][k];
                        }
                        itemData[item] = new byte[total];
                        byte[] script = itemData[item];
                        byte at = 0;
                        for (int k = 0; k < itemScripts[item].length; k++) {
                            byte left = itemScripts[item][k];
                            while (left != 0) {
                                script[at] = data[pos++];
                                left--;
                                at++;
                            }
                        }
                        if (!firstPlay) {
                            itemEnabled[item] = false;
                        }
                        break;
                    }
                case 6:
                    {
                        byte length = data[pos++];
                        itemData[item] = new byte[length];
                        for (int k = 0; k < length; k++) {
                            itemData[item][k] = data[pos++];
                        }
                        if (!firstPlay) {
                            itemEnabled[item] = false;
                        }
                        break;
                    }
                case 7:
                    {
                        byte length = data[pos++];
                        itemData[item] = new byte[1 + length];
                        itemKinds[item] = data[pos++];
                        if (itemKinds[item] == 4 || itemKinds[item] == 8) {
                            // % 7 yields -6..6 before abs, so slot 0 holds 0 to 6. Other kinds
                            // leave slot 0 at 0.
                            itemData[item][0] = (byte) Math.abs(random.nextInt() % 7);
                        }
                        for (int k = 1; k < length + 1; k++) {
                            itemData[item][k] = data[pos++];
                            registerAsset(toUnsigned(itemData[item][k]), resId);
                        }
                        // The break also skips the entry-point check below.
                        if (itemKinds[item] == 8 && !firstPlay && levelNumber != 10) {
                            itemEnabled[item] = false;
                            break;
                        }
                        if (levelNumber == 10 && !hasEntryPoint && itemKinds[item] == 1) {
                            removeItem(item);
                        }
                        break;
                    }
                case 8:
                    // The matching entry point sets where the player starts
                    if (entryPoint == data[pos++] && hasEntryPoint) {
                        baseX = hitMinX[item];
                        baseY = hitMinY[item];
                    }
                    break;
                default:
                    break;
            }
            // This sits inside the item loop, so tick is only changed when the level has at least
            // one item. Here levelNumber is the local value, so a replayed level 1 counts as 10.
            if (levelNumber == 3) {
                tick = 73;
            } else if (levelNumber == 8) {
                tick = 108;
            }
        }
        MathUtil.releaseResource(resId);
    }
}
