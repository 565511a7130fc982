import java.util.Random;

/**
 * All game state is static, so every instance shares one level.
 */
public final class GameLevel extends BaseCanvas {
    // --- Constants ---

    /** Height taken from the screen height for the map viewport. */
    public static final int barHeight = MathUtil.lookup(628, 3);

    /** Map viewport width = full screen width. */
    public static final int mapWidth = BaseCanvas.screenWidth;

    /** Map viewport height = screen height minus barHeight. */
    public static final int mapHeight = BaseCanvas.screenHeight - ((GameLevel) null).barHeight;

    /** Half the map viewport width. */
    public static final int halfWidth = ((GameLevel) null).mapWidth >> 1;

    public static final int barMidY = ((GameLevel) null).SCORE_BASE + MathUtil.lookup(631, 3);

    /**
     * Integer division floors the count, e.g. a span of 50 with a step of 20 gives 1 + 2 = 3.
     */
    public static final int cellCount = 1 + (((GameLevel) null).maxDepth - ((GameLevel) null).ICON_A) / ((GameLevel) null).ICON_B;

    public static final int DIGIT_WIDTH = MathUtil.lookup(643, 2);

    // --- Lookup Tables ---

    /** Fire cooldown, indexed by alertKind. */
    private static final int[] DELAYS = {500, 300, 500};

    /** Base damage, indexed by alertKind. */
    private static final byte[] damageBase = {3, 3, 5};

    /** Base hit chance in percent, indexed by alertKind; reduced by 18 per distance step. */
    private static final byte[] hitChances = {90, 90, 120};

    /** Duration of each special mode, indexed by cooldownIndex. */
    private static final int[] durations = {5000, 200, 5000, 2000, 5000, 5000, 5000, 5000};

    /**
     * Static members reached through a null cast resolve without an instance and throw no
     * NullPointerException. This table has nine entries.
     */
    private static final byte[][] levelTables = {((GameLevel) null).levelTable1, ((GameLevel) null).levelTable2,
            ((GameLevel) null).levelTable3, ((GameLevel) null).levelTable4, ((GameLevel) null).levelTable5,
            ((GameLevel) null).levelTable6, ((GameLevel) null).levelTable7, ((GameLevel) null).levelTable8,
            ((GameLevel) null).levelTable9};

    /** Enemy attack interval, indexed by the enemy's stat [0]. */
    private static final short[] delayTable = {750, 500, 500, 500};

    public static BaseCanvas activeScreen;

    /**
     * -1 until set. Cheat sequence A sets it to 0-9.
     */
    public static byte gameMode = -1;

    public static boolean statusFlag = false;

    /**
     * Cheat sequence A keeps it one below gameMode, so gameMode 0 gives -1.
     */
    public static byte levelId = -1;

    public static boolean modeFlag;

    // --- Map Data ---

    /** Map of the current level; redraws single tiles. */
    private static Level board;

    /** Tile indices of the current map, row-major with mapCols tiles per row. */
    private static byte[] tileIndex;

    /**
     * mapCols and mapRows are bytes, so each is at most 127 tiles, each 20 pixels wide.
     */
    private static byte mapCols;
    private static byte mapRows;


    // --- UI / Animation Layer ---

    /** Player position in pixels; the camera follows it. */
    private static int cursorX;
    private static int cursorY;

    /** Player grid position. */
    private static byte baseX;

    private static byte baseY;

    /**
     * Player facing, passed to tileAt and to the hit drawing.
     */
    private static byte facing2;

    public static byte capacityA;

    public static byte ammoCount;

    /**
     * Player health. Each enemy hit subtracts its damage, and gameOver() runs at 0 or below.
     */
    public static byte energy;

    public static byte bombCount;

    public static short score;

    /** Active special mode (99 = none). */
    private static byte animState;

    // --- Player attack state ---

    /** Index into durations[] for the active special mode. */
    private static byte cooldownIndex;

    /** Accumulated damage dealt by the sweep of mode 3. */
    private static byte enemyFrame;

    public static byte[] inventory;

    /** Selected weapon, indexing DELAYS, damageBase and hitChances (99 = none). */
    public static byte alertKind;

    /** Must be set, with alertKind != 99, for the player to fire. */
    public static boolean alerted2;

    /** Enemy targeted this frame (99 = none). */
    private static byte targetIndex;

    /** Platform targeted this frame (99 = none). */
    private static byte keyState;

    /** Damage dealt by the last hit. */
    private static byte damageDealt;

    /** Fire cooldown; decreased by the frame delta. */
    private static int fireTimer;

    /** When set, enemy hit chances are halved. */
    private static boolean easyMode;

    /** Set when the player stands in an active blast area. */
    private static boolean baseAlert;

    /** Progress of the sweep; sets the sweep angle. */
    private static int pulseScale;

    /** Reset when baseAlert is raised. */
    private static int alertTimer;

    /** Set to 1000 when an enemy is first engaged and to 500 when an enemy attack lands. */
    private static int alertTimer2;

    /** Timer of the active special mode. */
    private static int abilityTimer;

    /**
     * Set to 5000 when a key ends mode 2.
     */
    private static int cooldownTimer;

    /** Index of the last enemy in the arrays (count - 1). */
    private static byte lastEnemy;

    /** Player grid X last seen by the enemies. */
    private static byte lastTargetX;

    /** Player grid Y last seen by the enemies. */
    private static byte lastTargetY;

    // --- Per-Enemy Arrays ---

    /** Pixel X of each enemy (world coordinates). */
    private static int[] pixelX;

    /** Pixel Y of each enemy (world coordinates). */
    private static int[] pixelY;

    /** Pixel X of each enemy in 16.16 fixed point. */
    private static int[] fixedX2;

    /** Pixel Y of each enemy in 16.16 fixed point. */
    private static int[] fixedY2;

    /** Grid X of each enemy (tile coordinates). */
    private static byte[] enemyX;

    /** Grid Y of each enemy (tile coordinates). */
    private static byte[] enemyY;

    /** Enemy stats: [0] kind (indexes delayTable), [2] hit points, [3] aim, [4] damage. */
    private static byte[][] behaviour;

    /** Enemy kind; kinds 2, 3 and 6 take double damage in mode 6. */
    private static byte[] enemyKind;

    /** Per-enemy state; 1 and 4 mean alive. */
    private static byte[] unitState;

    /** Per-enemy engagement flag (1 once the enemy has noticed the player). */
    private static byte[] engaged;

    /** Set together with engaged. */
    private static byte[] alerted;

    /** Cleared while the enemy is not engaged. */
    private static boolean[] isActive;

    /** Per-enemy facing direction (0-7). */
    private static byte[] facing;

    /**
     * Reset to 0 when a hit puts an enemy of kind 2 or 3 into state 4.
     */
    private static int[] frameCounter;

    /** Per-enemy attack cooldown; re-armed from delayTable. */
    private static int[] moveTimer;

    /** Per-enemy timer, set to 1000 on engagement and to -1 while not engaged. */
    private static int[] attackTimer;

    private static boolean[] idle;

    /** Set when the enemy is caught by a blast or hit with alertKind 2. */
    private static boolean[] dying;

    /** Per-enemy status effect (99 = none); 0 halves its damage, 6 halves its attack interval. */
    private static byte[] colorFlags;

    /** 1 if the enemy turns to face the player. */
    private static byte[] spriteSpeed;

    /** Reset to 0 when the enemy is caught by a blast. */
    private static int[] fadeTimer;

    /** Maximum path cost at which a platform can be targeted. */
    private static int maxStep;

    /**
     * Set to 3 by cheat sequence A and to 1 by key 5.
     */
    public static byte difficulty;

    /** Set when an enemy attack hits the player. */
    public static boolean alarmRaised;

    // --- Game Runtime State ---

    /** RNG for hits and enemy behaviour. */
    private static Random random;

    /** Camera centre: [0]/[1] current, [2]/[3] previous. */
    private static int[] cameraOffset = {0, 0, 0, 0};

    /** Bitmask of held direction keys. */
    public static int keyMask = 0;

    /** Set when the fire key is pressed. */
    private static boolean fireHeld;

    /** Set when key 20 is pressed. */
    private static boolean isRedraw;

    /**
     * Set on press of key 10 and cleared on its release.
     */
    public static boolean enterPressed;

    /** Per-enemy distance to the player; -1 when out of reach. */
    private static byte[] distance;

    /** Grid X of the last shot. */
    private static byte cursorX2;

    /** Grid Y of the last shot. */
    private static byte cursorY2;

    /** Set whenever units change visually. */
    private static boolean dirty2;

    // --- Map Traversal State ---

    /** Cheat sequence A; its last key (10-19) selects gameMode. */
    private static byte[] cheatSeqA;

    /** Cheat sequence A position counter. */
    private static byte cheatPosA;

    /** Cheat sequence B: sets score and fills the inventory. */
    private static byte[] cheatSeqB;

    /** Cheat sequence B position counter. */
    private static byte cheatPosB;

    /** Cheat sequence C: resource top-up. */
    private static byte[] cheatSeqC;

    /** Cheat sequence C position counter. */
    private static byte cheatPosC;

    /** Number of platforms. */
    private static byte unitCount2;

    /** Grid X of each platform. */
    private static byte[] moveDx;

    /** Grid Y of each platform. */
    private static byte[] moveDy;

    /** Per-platform marks for the 8 neighbouring cells. */
    private static byte[][] pathMarks;

    /** Platform kind; kind 2 rearms itself after a cycle. */
    private static byte[] platformStates;

    /** Platform phase: 0 idle, 4 waiting, 2 starting, 1 active, 3 finished. */
    private static byte[] platformTypes;

    /** Per-platform phase timer. */
    private static int[] phaseTimer;

    /** Per-platform step counter within the current phase. */
    private static byte[] stepCounter;

    // --- Input Methods ---

    /**
     * Recompute the camera centre from the player position, clamped to the map.
     * Returns true if it changed.
     */
    public static final boolean updateCamera() {
        // The previous centre is saved first so the final comparison can tell whether the camera
        // moved.
        cameraOffset[2] = cameraOffset[0];
        cameraOffset[3] = cameraOffset[1];
        // Tiles are 20 pixels. With mapWidth 240 and 30 columns the centre stays within 120-480,
        // so cursorX 100 gives 120 and 550 gives 480.
        if (cursorX <= mapWidth >> 1) {
            cameraOffset[0] = mapWidth >> 1;
        } else if (cursorX >= mapCols * 20 - (mapWidth >> 1)) {
            cameraOffset[0] = mapCols * 20 - (mapWidth >> 1);
        } else {
            cameraOffset[0] = cursorX;
        }
        if (cursorY <= mapHeight >> 1) {
            cameraOffset[1] = mapHeight >> 1;
        } else if (cursorY >= mapRows * 20 - (mapHeight >> 1)) {
            cameraOffset[1] = mapRows * 20 - (mapHeight >> 1);
        } else {
            cameraOffset[1] = cursorY;
        }
        if (cameraOffset[0] == cameraOffset[2] && cameraOffset[1] == cameraOffset[3]) {
            return false;
        }
        return true;
    }

    /** Handle a key press. */
    public final void onKeyPressed(int key) {
        // On its last position the sequence accepts any key. A wrong key resets to 0 without being
        // tested as the first key of a new attempt.
        if (key == cheatSeqA[cheatPosA] || cheatPosA == cheatSeqA.length - 1) {
            cheatPosA++;
            if (cheatPosA == cheatSeqA.length) {
                cheatPosA = 0;
                // Key 13, for example, gives gameMode 3 and levelId 2.
                if (key == 10 || key == 11 || key == 12 || key == 13 || key == 14 || key == 15 || key == 16 || key == 17 || key == 18 || key == 19) {
                    gameMode = (byte) (key - 10);
                    levelId = (byte) (gameMode - 1);
                    difficulty = 3;
                }
                // Completing the sequence returns even when the last key is not 10-19, so that key
                // gets no normal handling.
                return;
            }
        } else {
            cheatPosA = 0;
        }
        // Sequences B and C are checked on every key, independently of each other. The key still
        // goes on to normal handling.
        if (key == cheatSeqB[cheatPosB]) {
            cheatPosB++;
            if (cheatPosB == cheatSeqB.length) {
                cheatPosB = 0;
                score = 9000;
                alertKind = 2;
                // inventory must hold at least 8 slots.
                for (byte slot = 0; slot < 8; slot++) {
                    inventory[slot] = slot;
                }
            }
        } else {
            cheatPosB = 0;
        }
        if (key == cheatSeqC[cheatPosC]) {
            cheatPosC++;
            if (cheatPosC == cheatSeqC.length) {
                cheatPosC = 0;
                capacityA = 100;
                energy = 100;
                ammoCount = 100;
                bombCount = 100;
            }
        } else {
            cheatPosC = 0;
        }
        // In mode 2, any key except 5 ends the mode and starts a 5000 ms cooldown, and the key is
        // otherwise dropped.
        if (animState == 2) {
            if (key == 5) {
                keyMask = 0;
                difficulty = 1;
                EventBus.post(11, this);
                return;
            }
            animState = 99;
            cooldownTimer = 5000;
            pulseScale = 0;
            return;
        }
        // Keys 11, 13, 17 and 19 set two direction bits at once (5 = 1|4, 9 = 1|8, 6 = 2|4, 10 =
        // 2|8).
        switch (key) {
            case 1:
            case 12:
                keyMask |= 1;
                return;
            case 2:
            case 18:
                keyMask |= 2;
                return;
            case 3:
            case 14:
                keyMask |= 4;
                return;
            case 4:
            case 16:
                keyMask |= 8;
                return;
            case 5:
                {
                    // All held directions are cleared so none stays set after event 11.
                    keyMask = 0;
                    difficulty = 1;
                    EventBus.post(11, this);
                    return;
                }
            case 6:
                return;
            case 7:
            case 15:
                fireHeld = true;
                return;
            case 10:
                enterPressed = true;
                break;
            case 11:
                keyMask |= 5;
                return;
            case 13:
                keyMask |= 9;
                return;
            case 17:
                keyMask |= 6;
                return;
            case 19:
                keyMask |= 10;
                return;
            case 20:
                isRedraw = true;
                return;
            default:
                break;
        }
    }

    /** Handle a key release. */
    public final void onKeyReleased(int key) {
        // Releasing a two-bit key clears both bits, even if a single-direction key for one of them
        // is still held.
        switch (key) {
            case 1:
            case 12:
                keyMask &= ~1;
                return;
            case 2:
            case 18:
                keyMask &= ~2;
                return;
            case 3:
            case 14:
                keyMask &= ~4;
                return;
            case 4:
            case 16:
                keyMask &= ~8;
                return;
            case 10:
                enterPressed = false;
                break;
            case 11:
                keyMask &= ~5;
                return;
            case 13:
                keyMask &= ~9;
                return;
            case 17:
                keyMask &= ~6;
                return;
            case 19:
                keyMask &= ~10;
                return;
            default:
                break;
        }
    }

    // --- Player Attack ---

    /**
     * Player attack: applies the sweep of mode 3, picks the nearest visible enemy
     * or platform and fires at the enemy when the cooldown allows.
     * Called every frame with `delta` = ms since last call.
     */
    private void updateEnemies2(int delta) {
        fireTimer -= delta;
        if (fireTimer <= 0) {
            fireTimer = 0;
        }
        keyState = 99;
        targetIndex = 99;
        // Reads as (alerted2 && alertKind != 99) || animState != 99. The scan runs while armed or
        // while any special mode is active, but targeting below still needs the player to be
        // armed.
        if (alerted2 && alertKind != 99 || animState != 99) {
            byte bestDist = 10;
            // The scan runs from the highest index down, and the strict < keeps the first enemy
            // found. On equal distance the higher index wins.
            for (byte enemy = lastEnemy; enemy > -1; enemy--) {
                if ((distance[enemy] != -1 || animState == 4) && (unitState[enemy] == 1 || unitState[enemy] == 4)) {
                    // The sweep only acts within 3 cells and only once abilityTimer reaches half
                    // the mode's duration.
                    if (animState == 3 && distance[enemy] <= 3 && abilityTimer >= durations[cooldownIndex] >> 1) {
                        // For mode 3, durations[3] = 2000 and the half is 1000, so pulseScale 0
                        // gives 90, 250 gives 0, 500 gives -90 and 1000 gives -270. The four
                        // branches below split this range into quarter turns.
                        int angle = 90 - (360 * pulseScale) / (durations[cooldownIndex] >> 1);
                        int inSector = 0;
                        // && binds tighter than ||, so `|| cursorY == pixelY[enemy]` stands on its
                        // own: an enemy on the player's pixel row counts as inside the sweep at
                        // any angle. Likewise at the next branch for an enemy on the player's
                        // pixel column.
                        if (angle <= 90 && angle >= 0 && cursorX < pixelX[enemy] && cursorY > pixelY[enemy] || cursorY == pixelY[enemy]) {
                            inSector = 1;
                        } else if (angle <= 0 && angle > -90 && cursorX < pixelX[enemy] && cursorY < pixelY[enemy] || cursorX == pixelX[enemy]) {
                            inSector = 1;
                        } else if (angle <= -90 && angle >= -180 && cursorX > pixelX[enemy] && cursorY < pixelY[enemy]) {
                            inSector = 1;
                        } else if (angle < -180 && angle >= -269 && cursorX > pixelX[enemy] && cursorY > pixelY[enemy]) {
                            inSector = 1;
                        }
                        // Requiring flag 99 and then setting it to 3 limits each enemy to one
                        // sweep hit while that flag stays set.
                        if (inSector != 0 && colorFlags[enemy] == 99) {
                            colorFlags[enemy] = 3;
                            // Math.abs of nextInt() % 5 is 0-4, so each sweep hit takes 10-14 hit
                            // points.
                            byte hitDamage = (byte) (10 + Math.abs(random.nextInt() % 5));
                            behaviour[enemy][2] -= hitDamage;
                            enemyFrame += hitDamage;
                            if (behaviour[enemy][2] <= 0) {
                                killUnit(enemy);
                            } else {
                                facing[enemy] = directionTo(enemyX[enemy], enemyY[enemy], baseX, baseY);
                                engaged[enemy] = 1;
                                alerted[enemy] = 1;
                                dirty2 = true;
                            }
                        }
                    }
                    if (alerted2 && alertKind != 99) {
                        // An enemy on the player's own cell is taken without comparing distances.
                        // Later enemies must then beat its distance.
                        if (baseX == enemyX[enemy] && baseY == enemyY[enemy]) {
                            int zero = 0;
                            targetIndex = enemy;
                            bestDist = distance[enemy];
                        } else {
                            byte path = tileAt(baseX, baseY, enemyX[enemy], enemyY[enemy], facing2, false);
                            if (path == 1) {
                                if (distance[enemy] < bestDist) {
                                    bestDist = distance[enemy];
                                    targetIndex = enemy;
                                }
                            }
                        }
                    }
                }
            }
            if (animState != 4 && alertKind != 99 && alerted2) {
                byte bestCost = 10;
                for (byte p = 0; p < unitCount2; p++) {
                    if (platformStates[p] != 2) {
                        if (platformTypes[p] == 0) {
                            byte movePath = tileAt(baseX, baseY, moveDx[p], moveDy[p], facing2, false);
                            byte cost = pathCost(baseX, baseY, moveDx[p], moveDy[p]);
                            if (cost <= maxStep) {
                                if (cost != -1) {
                                    if (movePath != 1) {
                                    } else {
                                        if (cost < bestCost) {
                                            bestCost = cost;
                                            keyState = p;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Firing needs a targeted enemy, an armed player and fireTimer clamped to exactly 0.
            if (targetIndex == 99 || !alerted2 || fireTimer != 0 || alertKind == 99) {
            } else {
                // Firing ends mode 4 and resets its timers.
                if (animState == 4) {
                    animState = 99;
                    abilityTimer = 0;
                    pulseScale = 0;
                }
                fireTimer = DELAYS[alertKind];
                // The roll is 0-99 and hits when it is at most hitChances - 18 * distance.
                // Example: weapon 0 at distance 2 gives 90 - 36 = 54, a 55% chance. Weapon 2 at
                // distance 1 gives 102, which always hits.
                int hit = Math.abs(random.nextInt() % 100) > hitChances[alertKind] - distance[targetIndex] * 18 ? 0 : 1;
                if (baseX == enemyX[targetIndex] && baseY == enemyY[targetIndex]) {
                    hit = 1;
                }
                if (hit != 0) {
                    // Damage is base plus 0 to base-1. Weapons 0 and 1 deal 3-5 and weapon 2 deals
                    // 5-9. damageBase entries must be non-zero for the %.
                    damageDealt = (byte) (damageBase[alertKind] + Math.abs(random.nextInt() % damageBase[alertKind]));
                    behaviour[targetIndex][2] -= damageDealt;
                    if (alertKind == 2) {
                        dying[targetIndex] = true;
                    }
                    // In mode 6, kinds 2, 3 and 6 lose the damage a second time, and the shown
                    // number is doubled to match.
                    if (animState == 6) {
                        switch (enemyKind[targetIndex]) {
                            case 2:
                            case 3:
                            case 6:
                                behaviour[targetIndex][2] -= damageDealt;
                                damageDealt <<= 1;
                                break;
                            default:
                                break;
                        }
                    }
                    switch (enemyKind[targetIndex]) {
                        case 2:
                        case 3:
                        case 6:
                            drawSelection(pixelX[targetIndex], pixelY[targetIndex], facing2, damageDealt);
                            break;
                        default:
                            drawUnitFlipped(pixelX[targetIndex], pixelY[targetIndex], facing2, damageDealt, false);
                            break;
                    }
                    // The hit cell is recorded before any knockback, so the push direction below
                    // is taken from the enemy's pre-push cell.
                    cursorX2 = enemyX[targetIndex];
                    cursorY2 = enemyY[targetIndex];
                    // Returning on a kill skips the facing and engagement updates at the end.
                    if (behaviour[targetIndex][2] <= 0) {
                        killUnit(targetIndex);
                        return;
                    }
                    // Knockback only applies to weapon 1, and never to enemies whose stat [0] is
                    // 1.
                    if (alertKind != 1 || behaviour[targetIndex][0] == 1) {
                    } else {
                        switch (enemyKind[targetIndex]) {
                        case 2:
                        case 3:
                            idle[targetIndex] = false;
                            unitState[targetIndex] = 4;
                            frameCounter[targetIndex] = 0;
                            break;
                        default:
                            // push the enemy one cell away from the player
                            byte dir = directionTo(cursorX2, cursorY2, baseX, baseY);
                            int dx = 0;
                            int dy = 0;
                            switch (dir) {
                                case 0:
                                    dy = 1;
                                    break;
                                case 1:
                                    dx = -1;
                                    dy = 1;
                                    break;
                                case 2:
                                    dx = -1;
                                    break;
                                case 3:
                                    dx = -1;
                                    dy = -1;
                                    break;
                                case 4:
                                    dy = -1;
                                // Case 4 falls through into default's break, and its dy = -1 still
                                // applies.
                                default:
                                    break;
                                case 5:
                                    dx = 1;
                                    dy = -1;
                                    break;
                                case 6:
                                    dx = 1;
                                    break;
                                case 7:
                                    dx = 1;
                                    dy = 1;
                                    break;
                            }
                            if (!isBlocked(cursorX2 + dx, cursorY2 + dy, false)) {
                                enemyX[targetIndex] += dx;
                                enemyY[targetIndex] += dy;
                                // The grid moves one cell while the pixel position moves 10. The
                                // 16.16 copies are rebuilt from the pixels, e.g. 37 << 16 =
                                // 2424832.
                                pixelX[targetIndex] += dx * 10;
                                pixelY[targetIndex] += dy * 10;
                                fixedX2[targetIndex] = pixelX[targetIndex] << 16;
                                fixedY2[targetIndex] = pixelY[targetIndex] << 16;
                                dirty2 = true;
                                break;
                            } else {
                                break;
                            }
                    }
                    }
                } else {
                    // missed: the shot lands on a free neighbouring cell
                    int placed = 0;
                    while (placed == 0) {
                        cursorX2 = enemyX[targetIndex];
                        cursorY2 = enemyY[targetIndex];
                        byte randX = (byte) (nextRandom() % 2);
                        byte randY = (byte) Math.abs(random.nextInt() % 2);
                        // If both offsets are zero, randX becomes 1, so a candidate is never the
                        // target's own cell. The next roll picks which axis gets randX.
                        if (randX + randY == 0) {
                            randX = 1;
                        }
                        if (Math.abs(random.nextInt() % 2) == 1) {
                            cursorX2 += randX;
                            cursorY2 += randY;
                        } else {
                            cursorX2 += randY;
                            cursorY2 += randX;
                        }
                        placed = 1;
                        // Candidates are rejected on the player's cell, on blocked cells, and on a
                        // living enemy other than the target.
                        if (baseX == cursorX2 && baseY == cursorY2 || isBlocked(cursorX2, cursorY2, true)) {
                            placed = 0;
                            continue;
                        }
                        for (int other = lastEnemy; other > -1; other--) {
                            if ((unitState[other] == 1 || unitState[other] == 4) && other != targetIndex && enemyX[other] == cursorX2 && enemyY[other] == cursorY2) {
                                placed = 0;
                            }
                        }
                    }
                    // A missed shot sets off any idle platform on the landing cell.
                    floodReveal(cursorX2, cursorY2, 0);
                }
                lastTargetX = baseX;
                lastTargetY = baseY;
                facing[targetIndex] = directionTo(enemyX[targetIndex], enemyY[targetIndex], lastTargetX, lastTargetY);
                if (engaged[targetIndex] != 1) {
                    alertTimer2 = 1000;
                    engaged[targetIndex] = 1;
                    alerted[targetIndex] = 1;
                }
                dirty2 = true;
            }
        }
    }

    /** Sets off the idle platform at (x, y) and, recursively, its neighbours; depth delays the later ones. */
    private static void floodReveal(byte x, byte y, int depth) {
        for (int platform = 0; platform < unitCount2; platform++) {
            if (platformTypes[platform] == 0 && platformStates[platform] != 2 && moveDx[platform] == x && moveDy[platform] == y) {
                drawMarker(moveDx[platform] * 20 + 10, moveDy[platform] * 20 + 10);
                if (depth <= 0) {
                    // The phase leaves 0 before the recursion below. This makes each platform
                    // react only once and stops the flood from revisiting it. Depth 0 starts at
                    // once, and depth d waits d * 400 ms, e.g. 800 ms at depth 2.
                    platformTypes[platform] = 2;
                } else {
                    platformTypes[platform] = 4;
                    phaseTimer[platform] = depth * 100 * 4;
                }
                // Mark slots 0-7 follow row order over the 8 neighbours, skipping the centre:
                // (-1,-1) is 0 and (1,1) is 7. updateSpawns walks them in the same order.
                int markIndex = 0;
                byte[] marks = pathMarks[platform];
                for (int dy = -1; dy < 2; dy++) {
                    for (int dx = -1; dx < 2; dx++) {
                        if (dx != 0 || dy != 0) {
                            byte tile = getTileType((byte) (moveDx[platform] + dx), (byte) (moveDy[platform] + dy));
                            // Tile types 1 and 5 stop the spread and leave their slot unmarked.
                            if (tile == 1 || tile == 5) {
                            } else {
                                marks[markIndex] = 1;
                                floodReveal((byte) (moveDx[platform] + dx), (byte) (moveDy[platform] + dy), depth + 1);
                                for (int k = lastEnemy; k > -1; k--) {
                                    if ((unitState[k] == 1 || unitState[k] == 4) && enemyX[k] == moveDx[platform] + dx && enemyY[k] == moveDy[platform] + dy) {
                                        dying[k] = true;
                                    }
                                }
                            }
                            markIndex++;
                        }
                    }
                }
                pathMarks[platform] = marks;
            }
        }
    }

    // --- Enemy Attacks ---

    /**
     * Enemy update: applies mode effects, turns enemies toward the player and
     * lets engaged enemies attack when their cooldown runs out.
     */
    private void updateTowers(int delta) {
        for (int t = lastEnemy; t > -1; t--) {
            if (animState != 99) {
                // Within 3 cells, mode 6 flags kinds 2, 3 and 6 and mode 0 flags the other kinds.
                // The flag equals the mode number and is rewritten every frame.
                if (animState == 0 || animState == 6) {
                    if (distance[t] != -1 && distance[t] <= 3) {
                        switch (enemyKind[t]) {
                            case 2:
                            case 3:
                            case 6:
                                if (animState == 6) {
                                    colorFlags[t] = animState;
                                    break;
                                } else {
                                    break;
                                }
                            default:
                                if (animState == 0) {
                                    colorFlags[t] = animState;
                                    break;
                                } else {
                                    break;
                                }
                        }
                    }
                }
            }
            // Reads as not engaged, or out of reach, or not alive (state neither 1 nor 4).
            if (engaged[t] == 0 || distance[t] == -1 || unitState[t] != 1 && unitState[t] != 4) {
                isActive[t] = false;
                attackTimer[t] = -1;
            } else {
                // attackTimer only counts down while positive, so it can end below zero by up to
                // one delta.
                if (attackTimer[t] > 0) {
                    attackTimer[t] -= delta;
                }
                moveTimer[t] -= delta;
                if (moveTimer[t] <= 0) {
                    moveTimer[t] = 0;
                }
                // With |dy| > |dx| the facing is 4 for a player below and 0 for a player above.
                // With |dx| > |dy| it is 2 for right and 6 for left. On exact diagonals it is 3, 1
                // or 7, and anything else, including the same cell, gives 5.
                if (spriteSpeed[t] == 1) {
                    if (Math.abs(baseY - enemyY[t]) > Math.abs(baseX - enemyX[t])) {
                        if (baseY - enemyY[t] > 0) {
                            facing[t] = 4;
                        } else {
                            facing[t] = 0;
                        }
                    } else if (Math.abs(baseX - enemyX[t]) > Math.abs(baseY - enemyY[t])) {
                        if (baseX - enemyX[t] > 0) {
                            facing[t] = 2;
                        } else {
                            facing[t] = 6;
                        }
                    } else if (baseX - enemyX[t] > 0 && baseY - enemyY[t] > 0) {
                        facing[t] = 3;
                    } else if (baseX - enemyX[t] > 0 && baseY - enemyY[t] < 0) {
                        facing[t] = 1;
                    } else if (baseX - enemyX[t] < 0 && baseY - enemyY[t] < 0) {
                        facing[t] = 7;
                    } else {
                        facing[t] = 5;
                    }
                }
                lastTargetX = baseX;
                lastTargetY = baseY;
                if (moveTimer[t] == 0) {
                    // The interval is re-armed before the roll, so a miss waits a full interval
                    // too. behaviour[t][0] must be 0-3.
                    moveTimer[t] = delayTable[behaviour[t][0]];
                    int chance = 0;
                    // Enemies with stat [0] of 2 or 3 only attack at distance 1 and then always
                    // hit. Others use computePriority.
                    switch (behaviour[t][0]) {
                    case 2:
                    case 3:
                        if (distance[t] != 1) {
                            break;
                        } else {
                            chance = 100;
                            break;
                        }
                    default:
                        chance = computePriority(t);
                        break;
                    }
                    if (easyMode) {
                        chance >>= 1;
                    }
                    // The roll is 0-99 and hits when at most chance. A negative chance never hits,
                    // and 99 or more always hits.
                    if (Math.abs(random.nextInt() % 100) > chance) {
                    } else {
                        alertTimer2 = 500;
                        byte damage = behaviour[t][4];
                        // Flag 0 halves the damage. Flag 6 halves the interval just re-armed, e.g.
                        // 500 becomes 250.
                        if (colorFlags[t] != 99) {
                            switch (colorFlags[t]) {
                            case 0:
                                damage >>= 1;
                                break;
                            case 6:
                                moveTimer[t] >>= 1;
                            default:
                                break;
                            }
                        }
                        // Mode 5 quarters the damage, e.g. 7 becomes 1.
                        if (animState == 5) {
                            damage >>= 2;
                        }
                        drawUnitFlipped(cursorX, cursorY, facing2, damage, true);
                        energy -= damage;
                        if (energy <= 0) {
                            gameOver();
                        }
                        alarmRaised = true;
                    }
                }
            }
        }
    }

    /**
     * Advances each platform through its phases and applies active blast areas
     * to the player and the enemies.
     */
    private void updateSpawns(int delta) {
        for (int i = 0; i < unitCount2; i++) {
            if (platformStates[i] == 2) {
                if (platformTypes[i] == 0) {
                    phaseTimer[i] += delta;
                    // A step needs more than 100 ms, and the excess is dropped when the timer
                    // resets to 0.
                    if (phaseTimer[i] <= 100) {
                    } else {
                        phaseTimer[i] = 0;
                        stepCounter[i]++;
                        if (stepCounter[i] < 45) {
                        } else {
                            stepCounter[i] = 0;
                            // Unary minus applies before %. For a non-negative nextRandom() the
                            // wait starts between -9999 and -5000 and counts up to 0 in phase 4.
                            phaseTimer[i] = -nextRandom() % 5000 - 5000;
                            platformTypes[i] = 4;
                        }
                    }
                } else if (platformTypes[i] == 4) {
                    phaseTimer[i] += delta;
                    if (phaseTimer[i] < 0) {
                    } else {
                        stepCounter[i] = 0;
                        phaseTimer[i] = 0;
                        platformTypes[i] = 0;
                    }
                }
            } else if (platformTypes[i] == 0 || platformTypes[i] == 3) {
            } else {
                // Phase 4 counts down here, unlike the upward count used for self-rearming
                // platforms.
                if (platformTypes[i] == 4) {
                    phaseTimer[i] -= delta;
                    if (phaseTimer[i] > 0) {
                    } else {
                        platformTypes[i] = 2;
                    }
                } else {
                    // Phases 2 and 1 count up. After phase 4 ends, any negative remainder
                    // lengthens the first step, e.g. -30 needs 131 ms.
                    phaseTimer[i] += delta;
                }
                if (platformTypes[i] == 2) {
                    if (phaseTimer[i] <= 100) {
                    } else {
                        phaseTimer[i] = 0;
                        stepCounter[i]++;
                        if (stepCounter[i] < 4) {
                        } else {
                            stepCounter[i] = 0;
                            if (platformStates[i] == 0) {
                                // Tile index is row * mapCols + column. Kind 0 gets tile 112 and
                                // other kinds get 106.
                                int tmpIdx = moveDy[i] * mapCols + moveDx[i];
                                tileIndex[tmpIdx] = 112;
                            } else {
                                tileIndex[moveDy[i] * mapCols + moveDx[i]] = 106;
                            }
                            board.redrawTile(cameraOffset[0], cameraOffset[1], moveDx[i], moveDy[i]);
                            platformTypes[i] = 1;
                        }
                    }
                } else if (platformTypes[i] == 1) {
                    byte[] marks = pathMarks[i];
                    byte cell = 0;
                    for (int dy = -1; dy < 2; dy++) {
                        for (int dx = -1; dx < 2; dx++) {
                            // The centre cell and neighbours marked 1 are active. A slot set to 3
                            // no longer counts.
                            if (dx == 0 && dy == 0 || (dx != 0 || dy != 0) && marks[cell] == 1) {
                                if (baseX == moveDx[i] + dx && baseY == moveDy[i] + dy) {
                                    baseAlert = true;
                                    alertTimer = 0;
                                }
                                for (int k = lastEnemy; k > -1; k--) {
                                    // Enemies already dying are skipped, so fadeTimer is reset
                                    // only when the blast first catches them.
                                    if ((unitState[k] == 1 || unitState[k] == 4) && !dying[k] && enemyX[k] == moveDx[i] + dx && enemyY[k] == moveDy[i] + dy) {
                                        dying[k] = true;
                                        fadeTimer[k] = 0;
                                    }
                                }
                            }
                            // The counter advances only over neighbours, matching the mark order
                            // written by floodReveal.
                            if (dx != 0 || dy != 0) {
                                cell++;
                            }
                        }
                    }
                    if (phaseTimer[i] <= 100) {
                    } else {
                        phaseTimer[i] = 0;
                        stepCounter[i]++;
                        if (stepCounter[i] > stepCounter[i] - 8) {
                            pathMarks[i][Math.abs(random.nextInt() % 8)] = 3;
                        }
                        if (stepCounter[i] < 45) {
                        } else {
                            stepCounter[i] = 0;
                            // Phase 3 is final for platforms that do not rearm themselves.
                            platformTypes[i] = 3;
                        }
                    }
                }
            }
        }
    }

    /** Hit chance of an enemy in percent, reduced by its distance to the player. */
    private int computePriority(int unit) {
        // Example: aim 40 at distance 2 gives 80 - 36 = 44.
        return (behaviour[unit][3] << 1) - distance[unit] * 18;
    }
}
