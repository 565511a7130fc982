/*
 * Runs one playable level of a tile-based top-down game. loadLevel builds the tiles, platforms,
 * collision categories and buildings from a map resource, and startLevel reads the player start,
 * units and scripted items from an object resource. startStage then resets per-level state through
 * initLevel and drops the board, so initStage must follow it to build the TileMap and particle
 * lists. Each frame, update runs the message queue, tick (player input, movement, abilities), the
 * enemy routines, items, platforms and particles, and render paints the view, HUD or a screen
 * wipe. Almost all state lives in static parallel arrays indexed by unit, item or platform number,
 * and killUnit keeps killed units behind lastEnemy.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Every field but wipeTime is static, so the loaders, the frame routines and the instance methods
 * all read and write the same state; activate makes this instance the current screen.
 */
public final class GameLevel extends BaseCanvas {
    /**
     * The height of sprite 628, the left panel end drawn at the top of the status panel.
     * Throughout this class spriteInfo field 3 serves as a vertical size and field 2 as a width.
     */
    public static final int PANEL_HEIGHT = Resources.spriteInfo(628, 3);
    public static final int viewWidth = BaseCanvas.screenWidth;
    public static final int viewHeight = BaseCanvas.screenHeight - PANEL_HEIGHT;
    /**
     * The half sizes are where the camera centre lands on screen: a world pixel p is drawn at p -
     * cameraOffset + half, the transform every paint routine here repeats.
     */
    public static final int halfWidth = viewWidth >> 1;
    public static final int halfHeight = viewHeight >> 1;
    /**
     * These bound the action ids found in the current level's scripts. startLevel resets them to
     * 9999 and 0, recordActionRange narrows them, and levels 3 and 8 override the maximum.
     */
    public static int minActionId;
    public static int maxActionId;
    /**
     * This is the right end of both bars: the view width less the width of sprite 629, which
     * paintHud draws at barRight as the right panel end.
     */
    public static final int barRight = viewWidth - Resources.spriteInfo(629, 2);
    public static final int BAR_LEFT = Resources.spriteInfo(628, 2);
    public static final int SEGMENT_WIDTH = Resources.spriteInfo(631, 2);
    /**
     * The first bar's top sits below the view by the height of sprite 653, the strip drawn at
     * viewHeight across the panel.
     */
    public static final int BAR_TOP = viewHeight + Resources.spriteInfo(653, 3);
    /**
     * This is the length of the cost marker line on the second bar: 2 pixels when the panel sprite
     * is 13 high, 6 otherwise.
     */
    public static final int markerLength = Resources.spriteInfo(628, 3) == 13 ? 2 : 6;
    /**
     * The second bar sits one segment sprite height below the first.
     */
    public static final int barMidY = BAR_TOP + Resources.spriteInfo(631, 3);
    /**
     * This is how many segment sprites cover BAR_LEFT to barRight, one more than whole segments
     * fit. With a span of 200 and segments 10 wide it is 21.
     */
    public static final int segmentCount = 1 + (barRight - BAR_LEFT) / SEGMENT_WIDTH;
    /**
     * This is the width of one score digit sprite; drawNumber and paintHud step one digit by this
     * amount, and the hint sprites use twice it as their culling margin.
     */
    public static final int DIGIT_WIDTH = Resources.spriteInfo(643, 2);
    /**
     * Reload time after a shot, indexed by weaponType 0 to 2. fireTimer starts from it, and
     * drawPlayer shows the shot marker while fireTimer is still within 300 of it.
     */
    private static final int[] DELAYS = new int[]{500, 300, 500};
    /**
     * Base damage per weaponType. A hit deals the base plus a random 0 to base - 1, so weapon 0
     * deals 3 to 5 and weapon 2 deals 5 to 9.
     */
    private static final byte[] damageBase = new byte[]{3, 3, 5};
    /**
     * Hit percentage per weaponType before the penalty of 18 per tile of distance. 120 keeps
     * weapon 2 certain to hit up to distance 1, since 102 exceeds every roll of 0 to 99.
     */
    private static final byte[] hitChances = new byte[]{90, 90, 120};
    /**
     * The duration of each ability, indexed by the inventory slot that starts it. abilityTimer
     * counts it down, and the pulse, sweep and radar animations scale by it.
     */
    private static final int[] durations = new int[]{5000, 200, 5000, 2000, 5000, 5000, 5000, 5000};
    /**
     * The bomb cost of each slot's ability. tick refuses activation while bombCount is below it,
     * and paintHud marks it on the second bar.
     */
    private static final byte[] itemCosts = new byte[]{20, 1, 20, 30, 30, 30, 40, 20};
    /**
     * These are 9 by 9 row-major masks read by sightAt: this one serves the four straight facings
     * and diagonalSightMask the four diagonals. An entry of 1 is what the callers treat as in
     * sight.
     */
    public static final byte[] straightSightMask = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0,
        0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0,
        0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final byte[] diagonalSightMask = new byte[]{0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1,
        0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Starting stats per enemy kind: [0] behaviour 0 to 3, which also indexes delayTable; [1]
     * speed, doubled in moveUnit; [2] health, which also sets the chance of a pickup on death; [3]
     * hit chance, doubled in enemyHitChance; [4] damage per hit.
     */
    private static final byte[] kind0Stats = new byte[]{0, 50, 10, 30, 3};
    private static final byte[] kind1Stats = new byte[]{0, 44, 15, 40, 5};
    private static final byte[] kind2Stats = new byte[]{0, 32, 60, 60, 10};
    private static final byte[] kind3Stats = new byte[]{0, 50, 30, 50, 10};
    private static final byte[] kind4Stats = new byte[]{1, 0, 25, 50, 5};
    private static final byte[] kind5Stats = new byte[]{1, 0, 50, 60, 10};
    private static final byte[] kind6Stats = new byte[]{1, 0, 80, 60, 12};
    private static final byte[] kind7Stats = new byte[]{2, 62, 15, 0, 8};
    private static final byte[] kind8Stats = new byte[]{3, 69, 5, 0, 2};
    /**
     * Indexed by enemyKind, so every kind read from the object data must be 0 to 8.
     */
    private static final byte[][] kindStats = new byte[][]{kind0Stats, kind1Stats, kind2Stats, kind3Stats,
        kind4Stats, kind5Stats, kind6Stats, kind7Stats, kind8Stats};
    /**
     * Attack interval per behaviour value unitStats[i][0]. drawUnits shows the attack overlays
     * during the first 100 of each interval.
     */
    private static final short[] delayTable = new short[]{750, 500, 500, 500};
    /**
     * Held direction bits: 1 up, 2 down, 4 left, 8 right. Diagonal keys set two bits at once, and
     * tick reads the bits every frame.
     */
    public static int keyMask = 0;
    public static BaseCanvas currentScreen;
    /**
     * Set by activate; the next render clears the whole screen once and sets hudDirty so the panel
     * is repainted over the cleared area.
     */
    public static boolean clearPending;
    /**
     * Text layout of the message on screen. showQueuedMessage replaces it and update drops it once
     * dialogTime has run out.
     */
    private static Renderer renderer;
    /**
     * Time left for the current message; updateThreats sets it to 1500 when a unit's sight message
     * is queued.
     */
    private static int dialogTime;
    public static byte currentLevel = -1;
    /**
     * True when the level is played for the first time, or is level 6, 7 or 9. On a replay it
     * strips death items and turns off most scripted items in startLevel.
     */
    public static boolean firstPlay = false;
    public static byte unlockedLevel = -1;
    public static boolean offerAccepted;
    /**
     * Set by an item script on activeLevel 9 that names unit 18. While set, drawUnits hides
     * several layers, and a unit in state 2 always ends in state 3.
     */
    private static boolean unit18Triggered = false;
    /**
     * Set by an exit item. update starts the exit wipe once messagesPending has been cleared.
     */
    public static boolean exitPending;
    /**
     * The level that was current before an item replaced currentLevel; startLevel matches it
     * against entry points.
     */
    public static byte previousLevel;
    /**
     * Set by a type 3 item, it ends the level on the next update. startLevel also reads it for
     * entry points and for keeping kind 1 talk points on a replayed level 1.
     */
    public static boolean forceFinish;
    /**
     * This maps a tile id to one of the six categories listed in the map data. Category 0 is free
     * ground for patrol targets and the radar, 1 stops sight and movement, 2 drains energy, and 4
     * and 5 also block movement.
     */
    private static byte[] collisionTable;
    /**
     * The TileMap that paints tileIndex. It is null between startStage and initStage and after
     * releaseResources.
     */
    private static TileMap board;
    /**
     * Tile frames shared by all levels; each chunk of a map copies one of them.
     */
    private static byte[][] chunkFrames;
    private static byte chunkWidth;
    private static byte chunkHeight;
    /**
     * Map tiles in row-major order, mapCols per row. Platforms, doors and switches overwrite
     * entries while the level runs, and then redraw the changed cell.
     */
    private static byte[] tileIndex;
    /**
     * The second layer of tiles, used only while hasOverlay is set.
     */
    private static byte[] overlayTiles;
    private static boolean hasOverlay;
    private static byte mapCols;
    private static byte mapRows;
    /**
     * The side of one map cell on the radar in pixels, from initLevel.
     */
    private static int radarCellSize;
    /**
     * The player centre in world pixels, 20 per tile. fixedX and fixedY hold the same point in
     * 16.16 fixed point, and movement updates those first.
     */
    private static int playerPixelX;
    private static int playerPixelY;
    private static int fixedX;
    private static int fixedY;
    /**
     * The player's cell, recomputed from the feet position on each move.
     */
    private static byte playerTileX;
    private static byte playerTileY;
    /**
     * Clockwise facing 0 to 7, 0 up, 2 right, 4 down and 6 left, as tick sets it.
     */
    private static byte playerFacing;
    /**
     * maxEnergy and maxBombs scale the HUD bars as percentages of the bar span, so 100 fills it.
     * Neither may be 0, since paintHud divides by them.
     */
    public static byte maxEnergy;
    public static byte maxBombs;
    public static byte energy;
    public static byte bombCount;
    /**
     * The score carries between levels through GameController.savedScore.
     */
    public static short score;
    /**
     * The selected inventory slot 0 to 7. It picks the ability cost and duration and the HUD icon
     * 635 + slot.
     */
    private static byte currentSlot;
    /**
     * The running ability, which is the slot index that started it, or 99 for none.
     */
    private static byte activeAbility;
    /**
     * Damage summed over the enemies hit by the ability-3 sweep; drawPlayer shows it during the
     * second half of the ability.
     */
    private static byte sweepDamage;
    /**
     * Eight slots, 99 marking an empty one. The value a slot holds picks the enter-key behaviour
     * in tick.
     */
    public static byte[] inventory;
    /**
     * Values 0 to 2 index DELAYS, damageBase and hitChances; 99 means no weapon.
     */
    public static byte weaponType;
    /**
     * Whether the player shoots. Enemies that see the player also turn it on, and ability 4 turns
     * it off.
     */
    public static boolean armed;
    /**
     * targetIndex and targetPlatform hold the chosen enemy and platform, 99 when none;
     * updatePlayerAttack recomputes both every frame.
     */
    private static byte targetIndex;
    private static byte targetPlatform;
    /**
     * The damage of the last hit, which also sets the number of particles spawned for it.
     */
    private static byte damageDealt;
    /**
     * The points of the last bonus, drawn above the player while bonusTimer is positive.
     */
    private static byte bonusAmount;
    /**
     * Counts down from DELAYS[weaponType] after a shot; a new shot waits until it reaches 0.
     */
    private static int fireTimer;
    /**
     * Whether direction keys were held on the last tick. It halves enemy hit chance and picks walk
     * frames over idle ones.
     */
    private static boolean moving;
    /**
     * Set by a burning platform under the player; tick drains energy until burnStep reaches 54.
     */
    private static boolean burning;
    /**
     * walkTimer and walkFrame step the walk cycle every 130 of time, through frames 0 to 3.
     */
    private static int walkTimer;
    private static byte walkFrame;
    /**
     * Time into the running ability's pulse; tick wraps it at a period that depends on
     * activeAbility.
     */
    private static int pulseScale;
    private static int burnTimer;
    private static byte burnStep;
    private static int bonusTimer;
    /**
     * idleTimer and idleFrame step the idle cycle every 275, through frames 0 to 2.
     */
    private static int idleTimer;
    private static byte idleFrame;
    /**
     * The player's hurt timer. drawPlayer shows sprite 160 over the body while it is above 200,
     * and a smaller alert below the legs between 0 and 200.
     */
    private static int hurtTimer;
    /**
     * Time left in the running ability. Whenever it is not positive, tick resets activeAbility and
     * all modeEffect entries to 99.
     */
    private static int abilityTimer;
    /**
     * After an ability, bombs only start to recharge once this has reached 0.
     */
    private static int cooldownTimer;
    /**
     * rechargeTimer spaces bomb refills 500 apart, and rechargeCount grows the amount added per
     * refill.
     */
    private static int rechargeTimer;
    private static int rechargeCount;
    /**
     * The number of units read from the object data; every per-unit array is sized by it.
     */
    private static byte unitCount;
    /**
     * The highest unit slot not yet killed. killUnit swaps each killed unit into this slot and
     * lowers it while it is above 0, so unit loops run from here down to 0.
     */
    private static byte lastEnemy;
    /**
     * The cell where an enemy last saw the player; engaged units that lose their route head there.
     */
    private static byte lastTargetX;
    private static byte lastTargetY;
    /**
     * The output of clampToNeighbours, read by moveUnit right after the call.
     */
    private static int clampedX;
    private static int clampedY;
    /**
     * Each unit's position in the object data. It travels with the unit through killUnit swaps, so
     * item scripts can name units by it.
     */
    private static byte[] unitIds;
    /**
     * Per-unit arrays, all sized unitCount and indexed together. killUnit swaps entries between
     * slots, so an index names a slot rather than a fixed unit.
     */
    private static int[] pixelX;
    private static int[] pixelY;
    private static int[] unitFixedX;
    private static int[] unitFixedY;
    /**
     * The unit's cell. pixelX and pixelY are its drawn centre, and unitFixedX and unitFixedY the
     * 16.16 position that moveUnit advances.
     */
    private static byte[] enemyX;
    private static byte[] enemyY;
    private static byte[][] unitStats;
    private static byte[] enemyKind;
    /**
     * Unit state: 1 active and 4 stunned are the states that move and attack. killUnit sets 2, 3
     * or 5, and a unit in 5 gives a bonus when the player walks over it.
     */
    private static byte[] unitState;
    /**
     * The item index fired when the unit is killed, or -1; startLevel clears it on replays.
     */
    private static byte[] deathItem;
    /**
     * The message id queued the first time the unit sees the player, after which it becomes -1.
     */
    private static byte[] sightMessage;
    /**
     * engaged 0 patrols and 1 chases or attacks; routeDone and needsPath pick the sub-step inside
     * each mode.
     */
    private static byte[] engaged;
    private static byte[] routeDone;
    private static byte[] needsPath;
    /**
     * Whether the unit is in its attack pose; drawUnits shows the attack layers while it is set.
     */
    private static boolean[] attacking;
    private static byte[] facing;
    /**
     * The patrol and stun wait. A negative start value adds a random delay before the wait can
     * end.
     */
    private static int[] waitTimer;
    /**
     * Time until the unit may strike again, re-armed from delayTable on each attempt.
     */
    private static int[] attackCooldown;
    /**
     * Set to 1000 when a non-engaged unit spots the player while it is negative. While positive,
     * drawUnits shows alert sprites 154 and 155 instead of the health bar.
     */
    private static int[] spottedTimer;
    /**
     * walking selects walk frames. dying marks a burning unit, which loses health over time in
     * updateEnemies.
     */
    private static boolean[] walking;
    private static boolean[] dying;
    /**
     * Slowdown marker from abilities 0 and 6, or 3 once the ability-3 sweep has hit the unit; 99
     * means none.
     */
    private static byte[] modeEffect;
    /**
     * The turn direction of a behaviour 1 unit, flipped when the cell along its next facing is
     * blocked.
     */
    private static boolean[] clockwise;
    /**
     * The result of the unit's last sightAt check toward the player; 1 means it sees the player.
     */
    private static byte[] visibility;
    /**
     * Set when a search by a behaviour 2 unit failed, so its next searchPath runs without avoiding
     * the player's side.
     */
    public static boolean[] coverFailed;
    /**
     * Waypoints per unit, 16 slots of which storePath fills at most 15, the start first. pathIndex
     * is the next waypoint and pathLength the count.
     */
    private static byte[][] pathX;
    private static byte[][] pathY;
    private static int[] pathIndex;
    private static byte[] pathLength;
    /**
     * The patrol rectangle: random targets fall in minX..minX+rangeX-1 and minY..minY+rangeY-1.
     */
    private static byte[] minX;
    private static byte[] minY;
    private static byte[] rangeX;
    private static byte[] rangeY;
    /**
     * Per-unit animation timer and frame 0 to 3.
     */
    private static int[] unitAnimTimer;
    private static byte[] frame;
    /**
     * Burn effect timer and step count per unit, run while dying is set.
     */
    private static int[] dyingTimer;
    private static byte[] dyingStep;
    /**
     * Sight and attack range in tiles, set from the view size in the constructor and never below
     * 2.
     */
    private static int maxStep;
    /**
     * The width of each wipe bar, grown by accumulateProgress and reset by startStage.
     */
    public static int wipeWidth = 0;
    private int wipeTime = 0;
    /**
     * 0 playing, 1 and 4 freeze update, 2 runs the game-over wipe and 3 the exit wipe; render
     * paints a wipe in states 2, 3 and 4.
     */
    public static byte levelState;
    /**
     * Set whenever a value shown in the panel changes; paintHud only repaints while it is set,
     * then clears it.
     */
    public static boolean hudDirty;
    /**
     * Pending message ids, actionCount of them at the front, at most 12. enqueueAction appends and
     * the show routines shift from the front.
     */
    public static int[] actionQueue = new int[12];
    public static int actionCount;
    /**
     * Set by a kind 8 talk point; processQueue then shows entries as shop dialogs with price
     * arguments.
     */
    public static boolean shopMode;
    /**
     * The id of the last entry shown through showDialog.
     */
    public static int offerId;
    /**
     * The portrait sprite for each queued message, shifted together with actionQueue while
     * portraitCount is positive.
     */
    public static int[] portraitQueue;
    public static int portraitCount;
    /**
     * Maps a portrait number from the scripts to a sprite id; entries of -1 give no portrait.
     */
    public static int[] portraitIds;
    /**
     * Set while queued messages are being shown; it holds back a pending exit until processQueue
     * clears it.
     */
    public static boolean messagesPending;
    private static Random random;
    /**
     * [0] and [1] hold the world pixel at the view centre, [2] and [3] the previous centre, which
     * updateCamera compares to report a change.
     */
    private static int[] cameraOffset = {0, 0, 0, 0};
    /**
     * fireHeld, nextSlotPressed and enterPressed carry key presses into tick. The first two are
     * cleared there; enterPressed is cleared only when the key is released.
     */
    private static boolean fireHeld;
    private static boolean nextSlotPressed;
    public static boolean enterPressed;
    /**
     * The unit's sight distance to the player from pathCost, or -1 when out of range or blocked.
     */
    private static byte[] distance;
    /**
     * The cell where the last shot landed; drawPlayer draws the shot marker there.
     */
    private static byte impactX;
    private static byte impactY;
    /**
     * While set, tickItems resets toggled type 6 switches; tick clears it at the start of each
     * frame.
     */
    private static boolean resetSwitches;
    /**
     * Asks updateThreats to recheck sight. It is set when a unit or the player changes cell or a
     * facing changes.
     */
    private static boolean sightDirty;
    /**
     * The key sequences and match positions for the three cheats in onKeyPressed.
     */
    private static byte[] stageCheatKeys;
    private static byte stageCheatPos;
    private static byte[] itemCheatKeys;
    private static byte itemCheatPos;
    private static byte[] statCheatKeys;
    private static byte statCheatPos;
    /**
     * Platforms come from the map tiles 76, 77 and 20, as kinds 0, 1 and 2, in reading order.
     */
    private static byte platformCount;
    private static byte[] platformX;
    private static byte[] platformY;
    /**
     * One flag per neighbour cell of each platform, in row order without the centre. A flag of 1
     * burns; detonateAt sets the flags and updatePlatforms lets the fire die out by setting them
     * to 3.
     */
    private static byte[][] blastMarks;
    private static byte[] platformKinds;
    /**
     * Platform phase: 0 idle, 4 waiting, 2 exploding, 1 burning, 3 spent. Kind 2 uses only 0 and
     * 4, as a repeating cycle.
     */
    private static byte[] platformPhases;
    private static int[] phaseTimer;
    private static byte[] phaseCount;
    /**
     * A* work arrays over all map cells: g cost, heuristic, parent link, a 1-based open-list heap
     * and node state (0 new, 2 open, 1 closed).
     */
    public static short[] cost;
    public static byte[] heuristic;
    public static short[] parent;
    public static short[] heap;
    public static byte[] nodeState;
    /**
     * The node searchPath stopped at: the target on success, the start otherwise.
     */
    public static short goalNode;
    public static int expandedCount;
    public static int heapSize;
    /**
     * Buildings drawn by paintBuildings as runs of sprites from the min cell to the end cell along
     * one axis.
     */
    private static int buildingCount;
    private static byte[] buildingMinX;
    private static byte[] buildingMinY;
    private static byte[] buildingEndX;
    private static byte[] buildingEndY;
    private static short[] buildingTypes;
    /**
     * Particle lists with positions in 18.14 fixed point, drawn as single pixels by paintDots.
     */
    private static DotList bloodDots;
    private static DotList sparkDots;
    private static DotList muzzleDots;
    /**
     * Scripted items: a hit box in cells, a type, flags, and type-specific bytes in itemData with
     * list lengths in itemListCounts.
     */
    private static int itemCount;
    private static byte[] itemKinds;
    /**
     * itemActive false means taken out of play; itemEnabled false means present but not
     * triggerable or drawn; itemToggled marks toggled doors and pressed switches.
     */
    private static boolean[] itemActive;
    private static boolean[] itemEnabled;
    private static boolean[] itemToggled;
    private static byte[] itemTypes;
    /**
     * itemTimer counts the uses left before the item goes inactive, with 0 meaning no limit;
     * itemDelay counts the calls still to pass before the item first acts.
     */
    private static byte[] itemTimer;
    private static byte[] itemDelay;
    private static byte[] hitMinX;
    private static byte[] hitMinY;
    private static byte[] hitWidth;
    private static byte[] hitHeight;
    private static byte[][] itemListCounts;
    private static byte[][] itemData;
    /**
     * itemClock and blinkTick drive the blink cycle of item sprites in tickItems.
     */
    private static int itemClock;
    private static byte blinkTick;

    /**
     * Sets the portrait table and maxStep, the sight range. With halfWidth 120 and halfHeight 100,
     * the smaller half gives 100 * 0.7 / 20 = 3.5, truncated to 3 tiles.
     */
    public GameLevel() {
        portraitQueue = new int[12];
        portraitIds = new int[]{-1, 619, 626, 617, -1, 624, 620, 622, 618, 621, 623, 625, 627};
        if (halfWidth < halfHeight) {
            // The 16.16 shift keeps the fraction through the two divisions. The product stays
            // within int while the half size is at most 468.
            maxStep = (halfWidth << 16) * 70 / 100 / 20 >> 16;
        } else {
            maxStep = (halfHeight << 16) * 70 / 100 / 20 >> 16;
        }

        if (maxStep < 2) {
            maxStep = 2;
        }

        // One generator seeded by the clock serves every random choice in the level.
        random = new Random(System.currentTimeMillis());
    }

    /**
     * Frees the map and the particle lists; initStage must run again before the next render, since
     * render reads all four. The chunk frames stay loaded.
     */
    public static final void releaseResources() {
        board = null;
        sparkDots = null;
        bloodDots = null;
        muzzleDots = null;
        System.gc();
    }

    /**
     * Reads a map resource: a five-byte header (columns, rows, platform count, chunk columns,
     * chunk rows), one frame id per chunk, one tile byte per cell, an overlay flag and layer, six
     * collision category lists, and the building records. pos follows the bytes read, so the
     * sections must come in this order.
     */
    public static final void loadLevel(int levelIndex) {
        int pos = 0;
        // The chunk frames are read once and kept across levels. releaseResources does not clear
        // them. Each frame is chunkWidth*chunkHeight bytes after a three-byte header.
        if (chunkFrames == null) {
            Resources.loadResource(26);
            byte[] data = Resources.getResource(26);
            pos++;
            byte frameCount = data[0];
            pos++;
            chunkWidth = data[1];
            pos++;
            chunkHeight = data[2];
            // Each frame's tiles go into an array of their own. The byte loop counter below limits
            // a frame to 127 tiles.
            chunkFrames = new byte[frameCount][chunkWidth * chunkHeight];
            for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
                byte[] buf = new byte[chunkWidth * chunkHeight];
                for (byte p = 0; p < buf.length; p++) {
                    buf[p] = data[pos++];
                }
                chunkFrames[frameIndex] = buf;
            }
            // pos restarts at 0 because the map resource is read from its own start.
            pos = 0;
            Resources.releaseResource(26);
        }
        short resId;
        Resources.loadResource(resId = GameController.MAP_RESOURCE_IDS[levelIndex]);
        byte[] data = Resources.getResource(resId);
        pos++;
        mapCols = data[0];
        pos++;
        mapRows = data[1];
        // Every cell starts at -1, then the chunks fill it and the per-cell bytes may override it.
        tileIndex = new byte[mapCols * mapRows];
        pos++;
        platformCount = data[2];
        // The platform arrays are sized from the header's count, which must be at least the number
        // of platform tiles found below.
        phaseCount = new byte[platformCount];
        phaseTimer = new int[platformCount];
        platformPhases = new byte[platformCount];
        blastMarks = new byte[platformCount][8];
        platformKinds = new byte[platformCount];
        platformX = new byte[platformCount];
        platformY = new byte[platformCount];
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
            // A frame id of -1 leaves the chunk's cells as they were.
            if ((frameId = data[pos++]) != -1) {
                // Start cell of this chunk: its chunk row times chunkHeight map rows, plus its
                // chunk column times chunkWidth. With chunkCols 3, mapCols 12 and 4x4 chunks,
                // chunk 4 starts at 1*12*4 + 1*4 = 52.
                int cell = chunk / chunkCols * mapCols * chunkHeight + chunk % chunkCols * chunkWidth;
                for (int k = 0; k < chunkFrames[frameId].length; k++) {
                    if (k % chunkWidth == 0 && k > 0) {
                        // After each chunkWidth tiles, jump to the same column on the next map
                        // row. cell++ has already moved chunkWidth cells, so only the rest of the
                        // row is skipped.
                        cell += mapCols - chunkWidth;
                    }
                    tileIndex[cell] = chunkFrames[frameId][k];
                    cell++;
                }
            }
        }
        int platform = 0;
        // A per-cell byte other than -1 overrides the chunk tile. Tiles 76, 77 and 20 also
        // register a platform at that cell, in row-major order.
        for (int cell = 0; cell < tileIndex.length; cell++) {
            byte tile = data[pos++];
            if (platformCount > 0 && tile != -1 && (tile == 76 || tile == 77 || tile == 20)) {
                if (tile == 76) {
                    platformKinds[platform] = 0;
                } else if (tile == 77) {
                    platformKinds[platform] = 1;
                } else {
                    platformKinds[platform] = 2;
                }
                platformX[platform] = (byte) (cell % mapCols);
                platformY[platform] = (byte) (cell / mapCols);
                platformPhases[platform] = 0;
                phaseTimer[platform] = 0;
                phaseCount[platform] = 0;
                platform++;
            }
            if (tile != -1) {
                tileIndex[cell] = tile;
            }
        }
        hasOverlay = data[pos++] == 1;
        // Without an overlay, overlayTiles keeps whatever the previous level left. hasOverlay is
        // what says whether it applies.
        if (hasOverlay) {
            overlayTiles = new byte[mapCols * mapRows];
            for (int cell = 0; cell < overlayTiles.length; cell++) {
                overlayTiles[cell] = -1;
                byte tile;
                if ((tile = data[pos++]) != -1) {
                    overlayTiles[cell] = tile;
                }
            }
        }
        // Each of the six categories lists the tile ids that belong to it
        collisionTable = new byte[256];
        for (byte category = 0; category < 6; category++) {
            // Counts and ids are read unsigned, so one category can list up to 255 ids. A tile id
            // listed twice keeps the last category, and ids in no list stay 0.
            int count = unsignedByte(data[pos++]);
            for (int n = 0; n < count; n++) {
                int tileId = unsignedByte(data[pos++]);
                collisionTable[tileId] = category;
            }
        }
        // Each building record is six bytes: min x, min y, end x, end y, a set flag (0 picks the
        // first set) and a shape code. A min x different from end x makes the run horizontal in
        // paintBuildings.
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
            boolean firstSet = data[pos++] == 0;
            if (firstSet) {
                // Codes 1 and 2 pick different sprites for horizontal and vertical runs; a code
                // with no matching case leaves type 0.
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
        // The map bytes have all been copied, so the resource can be released.
        Resources.releaseResource(resId);
    }

    /**
     * Reads the object resource of a level: the player start cell, the unit records and the item
     * records, and uses unlockedLevel and firstPlay to decide which scripted content stays live on
     * a replay. All per-unit and per-item arrays are reallocated for the new counts.
     */
    public static final void startLevel(int levelNumber) {
        minActionId = 9999;
        maxActionId = 0;
        currentLevel = (byte) levelNumber;
        int pos = 0;
        // saveData[0] holds the highest unlocked level.
        unlockedLevel = GameController.saveData[0];
        short resId = GameController.OBJECT_RESOURCE_IDS[levelNumber];
        // Replaying an unlocked level clears firstPlay, except for levels 6, 7 and 9, which count
        // as first plays every time.
        if (levelNumber < unlockedLevel && levelNumber != 6 && levelNumber != 7 && levelNumber != 9) {
            firstPlay = false;
        } else {
            firstPlay = true;
        }
        if (levelNumber == 1 && !firstPlay) {
            if (offerAccepted) {
                // Replays of level 1 read object resource 45 or 44, depending on offerAccepted.
                resId = 45;
            } else {
                resId = 44;
                playerFacing = 0;
            }
            // From here on the local levelNumber is 10, which changes the item rules below.
            // unlockedLevel keeps the 1 stored above.
            levelNumber = 10;
        }
        Resources.loadResource(resId);
        byte[] data = Resources.getResource(resId);
        pos++;
        playerTileX = data[0];
        pos++;
        playerTileY = data[1];
        pos++;
        unitCount = data[2];
        // lastEnemy starts at the last index, since every unit starts alive. With no units it is
        // -1, and every unit loop that runs from lastEnemy down is skipped.
        lastEnemy = (byte) (unitCount - 1);
        unitIds = new byte[unitCount];
        enemyX = new byte[unitCount];
        enemyY = new byte[unitCount];
        pixelX = new int[unitCount];
        pixelY = new int[unitCount];
        unitFixedX = new int[unitCount];
        unitFixedY = new int[unitCount];
        facing = new byte[unitCount];
        pathIndex = new int[unitCount];
        unitStats = new byte[unitCount][5];
        enemyKind = new byte[unitCount];
        unitState = new byte[unitCount];
        deathItem = new byte[unitCount];
        sightMessage = new byte[unitCount];
        attacking = new boolean[unitCount];
        engaged = new byte[unitCount];
        routeDone = new byte[unitCount];
        needsPath = new byte[unitCount];
        waitTimer = new int[unitCount];
        attackCooldown = new int[unitCount];
        spottedTimer = new int[unitCount];
        visibility = new byte[unitCount];
        walking = new boolean[unitCount];
        coverFailed = new boolean[unitCount];
        clockwise = new boolean[unitCount];
        dying = new boolean[unitCount];
        modeEffect = new byte[unitCount];
        pathX = new byte[unitCount][16];
        pathY = new byte[unitCount][16];
        pathLength = new byte[unitCount];
        distance = new byte[unitCount];
        unitAnimTimer = new int[unitCount];
        frame = new byte[unitCount];
        dyingTimer = new int[unitCount];
        dyingStep = new byte[unitCount];
        minX = new byte[unitCount];
        minY = new byte[unitCount];
        rangeX = new byte[unitCount];
        rangeY = new byte[unitCount];
        // Each unit record is six bytes, plus four patrol-area bytes for the kinds that move.
        for (int unit = 0; unit < unitCount; unit++) {
            unitIds[unit] = (byte) unit;
            enemyX[unit] = data[pos++];
            enemyY[unit] = data[pos++];
            enemyKind[unit] = data[pos++];
            unitState[unit] = data[pos++];
            deathItem[unit] = data[pos++];
            sightMessage[unit] = data[pos++];
            // On a replay, killed units fire no item.
            if (!firstPlay) {
                deathItem[unit] = -1;
            }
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
                // On a replay, stationary units start in state 0 instead of the loaded state.
                if (!firstPlay) {
                    unitState[unit] = 0;
                }
            }
        }
        // Each item record starts with eight bytes: hit box x, y, width and height, use count,
        // delay, enabled flag and type. The bytes after those depend on the type.
        itemCount = data[pos++];
        itemKinds = new byte[itemCount];
        itemActive = new boolean[itemCount];
        itemEnabled = new boolean[itemCount];
        itemToggled = new boolean[itemCount];
        itemTypes = new byte[itemCount];
        itemTimer = new byte[itemCount];
        itemDelay = new byte[itemCount];
        hitMinX = new byte[itemCount];
        hitMinY = new byte[itemCount];
        hitWidth = new byte[itemCount];
        hitHeight = new byte[itemCount];
        itemData = new byte[itemCount][];
        itemListCounts = new byte[itemCount][];
        for (int item = 0; item < itemCount; item++) {
            hitMinX[item] = data[pos++];
            hitMinY[item] = data[pos++];
            hitWidth[item] = data[pos++];
            hitHeight[item] = data[pos++];
            itemActive[item] = true;
            itemToggled[item] = false;
            itemTimer[item] = data[pos++];
            itemDelay[item] = data[pos++];
            itemEnabled[item] = data[pos++] == 1;
            itemTypes[item] = data[pos++];
            // total sums the list lengths in a byte, so one item's lists may hold at most 127
            // entries.
            byte total = 0;
            switch (itemTypes[item]) {
                // Type 0, a message script: six list counts, a portrait byte kept at itemData[0],
                // then the lists. The first holds action ids; the other five hold the unit and
                // item ids that activateItem reads.
                case 0:
                    {
                        itemListCounts[item] = new byte[6];
                        for (int k = 0; k < itemListCounts[item].length; k++) {
                            itemListCounts[item][k] = data[pos++];
                            total += itemListCounts[item][k];
                        }
                        itemData[item] = new byte[1 + total];
                        byte[] script = itemData[item];
                        script[0] = data[pos++];
                        byte at = 1;
                        for (int k = 0; k < itemListCounts[item].length; k++) {
                            byte left = itemListCounts[item][k];
                            while (left != 0) {
                                script[at] = data[pos++];
                                // Only the first list holds action ids, so only those widen the
                                // action range.
                                if (k == 0) {
                                    recordActionRange(unsignedByte(script[at]), resId);
                                }
                                left--;
                                at++;
                            }
                        }
                        itemData[item] = script;
                        // Message scripts are turned off on replays, except on the replayed level
                        // 1, where the local levelNumber is 10.
                        if (!firstPlay && levelNumber != 10) {
                            itemEnabled[item] = false;
                        }
                        break;
                    }
                // Type 1 sends units along a path: a unit count, the unit indices at [2..], then
                // target x and y stored at [0] and [1].
                case 1:
                    {
                        byte length = data[pos++];
                        itemData[item] = new byte[2 + length];
                        for (int k = 2; k < length + 2; k++) {
                            itemData[item][k] = data[pos++];
                        }
                        itemData[item][0] = data[pos++];
                        itemData[item][1] = data[pos++];
                        if (!firstPlay) {
                            itemEnabled[item] = false;
                        }
                        break;
                    }
                // Type 2, a level exit: one byte naming the target level.
                case 2:
                    itemData[item] = new byte[1];
                    itemData[item][0] = data[pos++];
                    // On saves unlocked to level 8 or 10, exit item 7 leads to level 7 instead of
                    // its stored target.
                    if ((unlockedLevel == 10 || unlockedLevel == 8) && item == 7) {
                        itemData[item][0] = 7;
                    }
                    // Exits are enabled on every replay, whatever the data says.
                    if (!firstPlay) {
                        itemEnabled[item] = true;
                    }
                    break;
                // Type 3: one byte naming the target level, which activateItem reaches through
                // forceFinish.
                case 3:
                    itemData[item] = new byte[1];
                    itemData[item][0] = data[pos++];
                    break;
                // Type 4, a door, reads no extra bytes; removeItem opens it as it takes it out of
                // play.
                case 4:
                    if (!itemEnabled[item]) {
                        removeItem(item);
                    }
                    if (!firstPlay && levelNumber != 10 && levelNumber != 3) {
                        removeItem(item);
                    }
                    // On resource 44, door k, for k from 0 to 3, is taken out of play once
                    // unlockedLevel is at least k + 2.
                    if (resId == 44 && (unlockedLevel >= 2 && item == 0 || unlockedLevel >= 3 && item == 1
                            || unlockedLevel >= 4 && item == 2 || unlockedLevel >= 5 && item == 3)) {
                        removeItem(item);
                    }
                    break;
                // Type 5, a pickup: a kind byte stored as kind + 9, five list counts in
                // itemListCounts[1..5] with [0] left 0, then the lists starting at itemData[0].
                case 5:
                    {
                        itemKinds[item] = (byte) (data[pos++] + 9);
                        itemListCounts[item] = new byte[6];
                        for (int k = 1; k < itemListCounts[item].length; k++) {
                            itemListCounts[item][k] = data[pos++];
                            total += itemListCounts[item][k];
                        }
                        itemData[item] = new byte[total];
                        byte[] script = itemData[item];
                        byte at = 0;
                        for (int k = 0; k < itemListCounts[item].length; k++) {
                            byte left = itemListCounts[item][k];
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
                // Type 6, a switch: a count and the item indices it fires.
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
                // Type 7, a talk point: a count, its kind, then that many action ids at [1..]. For
                // kinds 4 and 8, [0] holds a random 0 to 6 that drawItems adds to sprite 597.
                case 7:
                    {
                        byte length = data[pos++];
                        itemData[item] = new byte[1 + length];
                        itemKinds[item] = data[pos++];
                        if (itemKinds[item] == 4 || itemKinds[item] == 8) {
                            itemData[item][0] = (byte) Math.abs(random.nextInt() % 7);
                        }
                        for (int k = 1; k < length + 1; k++) {
                            itemData[item][k] = data[pos++];
                            recordActionRange(unsignedByte(itemData[item][k]), resId);
                        }
                        // Kind 8 talk points are turned off on replays, except on the replayed
                        // level 1.
                        if (itemKinds[item] == 8 && !firstPlay && levelNumber != 10) {
                            itemEnabled[item] = false;
                            break;
                        }
                        // On the replayed level 1, kind 1 talk points are removed unless
                        // forceFinish is set.
                        if (levelNumber == 10 && !forceFinish && itemKinds[item] == 1) {
                            removeItem(item);
                        }
                        break;
                    }
                case 8:
                    // The matching entry point sets where the player starts
                    if (previousLevel == data[pos++] && forceFinish) {
                        playerTileX = hitMinX[item];
                        playerTileY = hitMinY[item];
                    }
                    break;
                default:
                    break;
            }
            // This sits inside the item loop, so maxActionId is only changed when the level has at least
            // one item. Here levelNumber is the local value, so a replayed level 1 counts as 10.
            if (levelNumber == 3) {
                maxActionId = 73;
            } else if (levelNumber == 8) {
                maxActionId = 108;
            }
        }
        Resources.releaseResource(resId);
    }

    // Tracks the lowest (above 38) and highest action ids found in the stage's item scripts.
    private static final void recordActionRange(final int actionId, final int resId) {
        // The minimum moves only for ids above 38; for resId 44 either bound moves only for ids in
        // the current unlockedLevel's range.
        if (actionId < minActionId && actionId > 38) {
            boolean allowed = true;
            if (resId == 44) {
                allowed = isActionAllowed(actionId);
            }
            if (allowed) {
                minActionId = actionId;
            }
        }
        // With ids 40, 60 and 35 read in that order and resId not 44, minActionId becomes 40 and
        // maxActionId 60. 35 is not above 38 and not above 60, so it changes neither.
        if (actionId > maxActionId) {
            boolean allowed = true;
            if (resId == 44) {
                allowed = isActionAllowed(actionId);
            }
            if (allowed) {
                maxActionId = actionId;
            }
        }
    }
    
    /**
     * Inclusive ranges per unlockedLevel; levels 8 and 10 share 111..120, and any other unlockedLevel accepts
     * nothing.
     */
    private static final boolean isActionAllowed(final int actionId) {
    	switch (unlockedLevel) {
		case 2:
			if (actionId >= 54 && actionId <= 56) {
				return true;
			}
			break;
		case 3:
			if (actionId >= 60 && actionId <= 64) {
				return true;
			}
			break;
		case 4:
			if (actionId >= 74 && actionId <= 76) {
				return true;
			}
			break;
		case 5:
			if (actionId >= 82 && actionId <= 87) {
				return true;
			}
			break;
		case 8:
		case 10:
			if (actionId >= 111 && actionId <= 120) {
				return true;
			}
			break;
		}
    	return false;
    }
    
    /**
     * Resets per-level play state from the save data and the loaded units. loadLevel and
     * startLevel must have run, since the array sizes come from mapCols, mapRows and unitCount.
     */
    private static final void initLevel() {
        final int cells = mapCols * mapRows;
        cost = new short[cells];
        heuristic = new byte[cells];
        parent = new short[cells];
        // The heap is 1-based, and searchPath writes one slot past the current size, hence the two
        // spare entries.
        heap = new short[cells + 2];
        nodeState = new byte[cells];
        hudDirty = true;
        fireHeld = false;
        nextSlotPressed = false;
        enterPressed = false;
        resetSwitches = false;
        sightDirty = true;
        currentSlot = 0;
        targetIndex = 99;
        targetPlatform = 99;
        fireTimer = 0;
        // The cell size is the view's shorter side divided by the rounded-up half of the map's
        // longer side, less one. With mapCols 30, mapRows 20 and a 240 by 200 view it is 200 / 15
        // - 1 = 12.
        radarCellSize = mapCols > mapRows ? 
        		(viewWidth > viewHeight ? 
        				(viewHeight / (mapCols - (mapCols >> 1)) - 1) : 
        				(viewWidth / (mapCols - (mapCols >> 1)) - 1)) : 
        				(viewWidth > viewHeight ?
        						(viewHeight / (mapRows - (mapRows >> 1)) - 1) : 
        						(viewWidth / (mapRows - (mapRows >> 1)) - 1));
        stageCheatPos = 0;
        itemCheatPos = 0;
        statCheatPos = 0;
        // Key codes compared in onKeyPressed; they are the same codes it maps to directions and
        // actions.
        stageCheatKeys = new byte[] {
        		12, 15, 16, 16, 13, 10
        };
        itemCheatKeys = new byte[] {
        		14, 14, 18, 13, 15
        };
        statCheatKeys = new byte[] {
        		16, 16, 17, 18, 12, 15
        };
        // Tiles are 20 pixels, so adding 10 puts the player on the centre of its start cell.
        playerPixelX = (playerTileX) * 20 + 10;
        playerPixelY = (playerTileY) * 20 + 10;
        fixedX = playerPixelX << 16;
        fixedY = playerPixelY << 16;
        // Level 1 keeps the facing that startLevel left.
        if (currentLevel != 1) {
        	playerFacing = 4;
        }
        moving = false;
        burning = false;
        targetIndex = 99;
        targetPlatform = 99;
        // savedScore is the score written when the previous level ended.
        score = GameController.savedScore;
        if (currentLevel == 1 && unlockedLevel > 1) {
        	firstPlay = false;
        }
        // saveData layout: 1 energy, 2 bombCount, 3 maxEnergy, 4 maxBombs, 5..12 the eight
        // inventory slots, 13 weaponType, 14 offerAccepted (1 = set).
        energy = GameController.saveData[1];
        bombCount = GameController.saveData[2];
        maxEnergy = GameController.saveData[3];
        maxBombs = GameController.saveData[4];
        inventory = new byte[8];
        for (int i = 0; i < inventory.length; ++i) {
            inventory[i] = GameController.saveData[5 + i];
        }
        // Any positive currentLevel puts item 1 into slot 1 regardless of the save.
        if (currentLevel > 0) {
            inventory[1] = 1;
        }
        weaponType = GameController.saveData[13];
        offerAccepted = GameController.saveData[14] == 1;
        currentScreen = GameController.gameplayScreen;
        for (int i = 0; i < unitCount; ++i) {
            // Negative start times stagger the units' first patrol steps by up to 1500.
            waitTimer[i] = -Math.abs(random.nextInt() % 1500);
            pixelX[i] = enemyX[i] * 20 + 10;
            pixelY[i] = enemyY[i] * 20 + 10;
            unitFixedX[i] = pixelX[i] << 16;
            unitFixedY[i] = pixelY[i] << 16;
            facing[i] = 4;
            clockwise[i] = true;
            walking[i] = false;
            // Each unit gets its own copy of the kind stats, because its health in that copy drops
            // during play.
            System.arraycopy(kindStats[enemyKind[i]], 0, unitStats[i], 0, 5);
            routeDone[i] = 0;
            needsPath[i] = 0;
            engaged[i] = 0;
            // distance -1 and modeEffect 99 mark no sight and no slowdown until the first checks
            // run.
            distance[i] = -1;
            modeEffect[i] = 99;
        }
    }
    
    /**
     * Clears held keys so the player does not keep moving after another screen, and asks render
     * for one full clear.
     */
    public final void activate() {
        keyMask = 0;
        clearPending = true;
        currentScreen = this;
    }
    
	/**
	 * Moves the front message into renderer, with its portrait when the portrait queue holds a
	 * positive id. update calls this on every frame while dialogTime is positive, so each call
	 * takes the next entry while any remain.
	 */
	private static final void showQueuedMessage(final int delta) {
        if (actionCount > 0) {
            if (portraitQueue[0] > 0) {
                renderer = new Renderer(Resources.text(actionQueue[0]), viewWidth * 95 / 100, 2, portraitQueue[0]);
            }
            else {
                renderer = new Renderer(Resources.text(actionQueue[0]), viewWidth * 95 / 100, 2);
            }
            --actionCount;
            // Dequeue by shifting left; actionCount, not the contents, marks where the queue ends,
            // so the last slot keeps its old value.
            for (int i = 0; i < actionQueue.length - 1; ++i) {
                actionQueue[i] = actionQueue[i + 1];
            }
            // portraitQueue is a second queue of portraitCount entries, shifted with actionQueue only
            // while it holds any.
            if (portraitCount > 0) {
                --portraitCount;
                for (int i = 0; i < portraitQueue.length - 1; ++i) {
                    portraitQueue[i] = portraitQueue[i + 1];
                }
            }
        }
    }
    
    private static final void processQueue() {
        if (actionCount > 0) {
        	// messagesPending stays set while messages remain and is cleared only once the queue is
        	// empty, exitPending is set and the current event is a GameLevel.
        	messagesPending = true;
            // In shop mode each entry opens a dialog. Prices for 27 and 28 step 5, 10, 20, 40 and
            // 80 as the current maximum goes from 50 to 90. A maximum outside those, an owned
            // weapon or an owned slot item replaces the entry with 29 or 30 at random.
            if (shopMode) {
                boolean error = false;
                String[] args = new String[1];
                // Owning weapon 1 or 2 makes entry 26 an error.
                if (weaponType == 1 || weaponType == 2) {
                    if (actionQueue[0] == 26) {
                        error = true;
                    }
                }
                if (actionQueue[0] == 27) {
                    if (maxEnergy == 50) {
                        args[0] = String.valueOf(5);
                    }
                    else if (maxEnergy == 60) {
                        args[0] = String.valueOf(10);
                    }
                    else if (maxEnergy == 70) {
                        args[0] = String.valueOf(20);
                    }
                    else if (maxEnergy == 80) {
                        args[0] = String.valueOf(40);
                    }
                    else if (maxEnergy == 90) {
                        args[0] = String.valueOf(80);
                    }
                    else {
                        error = true;
                    }
                }
                else if (actionQueue[0] == 28) {
                    if (maxBombs == 50) {
                        args[0] = String.valueOf(5);
                    }
                    else if (maxBombs == 60) {
                        args[0] = String.valueOf(10);
                    }
                    else if (maxBombs == 70) {
                        args[0] = String.valueOf(20);
                    }
                    else if (maxBombs == 80) {
                        args[0] = String.valueOf(40);
                    }
                    else if (maxBombs == 90) {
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
                    actionQueue[0] = 29 + Math.abs(random.nextInt() % 2);
                }
                GameController.instance.showDialog(actionQueue[0], args);
                offerId = actionQueue[0];
            }
            else {
                // Outside shop mode, entry 65 gets text 73 as its argument, 98 opens a dialog, and
                // the rest show as messages.
                String[] args = new String[1];
                if (actionQueue[0] == 65) {
                    args[0] = Resources.text(73);
                }
                if (actionQueue[0] == 98) {
                    GameController.instance.showDialog(actionQueue[0], null);
                    offerId = actionQueue[0];
                }
                else {
                    GameController.showMessage(actionQueue[0], args);
                }
                // Message 119 also sets weaponType to 2 and turns armed on.
                if (actionQueue[0] == 119) {
                    weaponType = 2;
                    armed = true;
                }
            }
            --actionCount;
            for (int i = 0; i < actionQueue.length - 1; ++i) {
                actionQueue[i] = actionQueue[i + 1];
            }
            if (portraitCount > 0) {
                --portraitCount;
                for (int i = 0; i < portraitQueue.length - 1; ++i) {
                    portraitQueue[i] = portraitQueue[i + 1];
                }
            }
        }
        else if (exitPending) {
        	if (EventBus.current() instanceof GameLevel) {
        		messagesPending = false;
        	}
        }
    }
    
    private static final void queuePortrait(final int portrait) {
        // -1 means no parameter; when portraitQueue is full the value is dropped.
        if (portrait == -1) {
            return;
        }
        if (portraitCount < portraitQueue.length) {
            portraitQueue[portraitCount] = portraitIds[portrait];
            ++portraitCount;
        }
    }
    
    private static final boolean enqueueAction(final int actionId) {
        // Returns false without queuing when the queue is full or actionId already appears among the
        // scanned slots.
        if (actionCount < actionQueue.length) {
            for (int i = 0; i < actionQueue.length - 1; ++i) {
                if (actionQueue[i] == actionId) {
                    return false;
                }
            }
            actionQueue[actionCount] = actionId;
            ++actionCount;
            return true;
        }
        return false;
    }
    
    /**
     * Advances the three particle lists by the frame time.
     */
    private final void tickSubsystems (int ms) {
		bloodDots.advance(ms);
		sparkDots.advance(ms);
		muzzleDots.advance(ms);
    }
    
    private final void accumulateProgress(final int delta) {
        // levelState 4 means the goal was reached; nothing more is counted.
        if (levelState == 4) {
            return;
        }
        // wipeTime is the one instance field; it carries leftover time between calls.
        this.wipeTime += delta;
        // With wipeTime 3 and delta 4 the sum 7 adds 3 >> 1 = 1 to wipeWidth and wipeTime
        // restarts at 0.
        if (this.wipeTime > 4) {
            wipeWidth += Math.abs(this.wipeTime - 4) >> 1;
            this.wipeTime = 0;
            if (levelState == 2) {
                // On a 240-pixel screen levelState 2 finishes at 180 and levelState 3 past 270.
                if (wipeWidth >= BaseCanvas.screenWidth - (BaseCanvas.screenWidth >> 2)) {
                	EventBus.post(25, this);
                    levelState = 4;
                    return;
                }
            }
            else if (levelState == 3 && wipeWidth > BaseCanvas.screenWidth + (BaseCanvas.screenWidth >> 3)) {
                publishStageState();
                levelState = 4;
            }
        }
    }
    
    /**
     * Runs the player's part of a frame in a fixed order: burn damage, bonus and ability timers,
     * bomb recharge, then one of fire, next slot or ability start, then idling or a movement step
     * with collision, item triggers, pickups and the camera. Several early returns cancel a step
     * without moving the player.
     */
    private static final void tick(final int delta) {
        GameLevel.resetSwitches = false;
        // Snapshot taken before movement so that a change of facing alone also sets sightDirty.
        final byte playerFacing = GameLevel.playerFacing;
        // Burning steps every 100 and drains 1 energy on even steps, 27 energy over its 54 steps,
        // then ends.
        if (GameLevel.burning) {
            GameLevel.burnTimer += delta;
            if (GameLevel.burnTimer > 100) {
            	GameLevel.burnTimer = 0;
            	++GameLevel.burnStep;
                if (GameLevel.burnStep % 2 == 0) {
                    --GameLevel.energy;
                    GameLevel.hudDirty = true;
                    if ( GameLevel.energy <= 0) {
                        startGameOver();
                    }
                }
                if (GameLevel.burnStep >= 54) {
                	GameLevel.burning = false;
                	GameLevel.burnStep = 0;
                }
            }
        }
        if (GameLevel.bonusTimer > 0) {
        	GameLevel.bonusTimer -= delta;
        }
        // pulseScale wraps with a period per ability: 312 for slots 0, 6 and 7, 156 for slots 4
        // and 5, and the full 5000 or 2000 for slots 2 and 3. Slot 1 has no wrap.
        if (GameLevel.activeAbility != 99) {
        	GameLevel.pulseScale += delta;
            switch (GameLevel.activeAbility) {
                case 0:
                case 6:
                case 7: {
                    if (GameLevel.pulseScale > GameLevel.durations[GameLevel.activeAbility] >> 4) {
                    	GameLevel.pulseScale = 0;
                    }
                    break;
                }
                case 5:
                case 4: {
                    if (GameLevel.pulseScale > GameLevel.durations[GameLevel.activeAbility] >> 5) {
                    	GameLevel.pulseScale = 0;
                    }
                    break;
                }
                case 3:
                case 2: {
                    if (GameLevel.pulseScale >= GameLevel.durations[GameLevel.activeAbility]) {
                    	GameLevel.pulseScale = 0;
                    }
                    break;
                }
            }
        }
        if (GameLevel.abilityTimer > 0) {
        	GameLevel.abilityTimer -= delta;
        }
        else {
        	// Runs on every call while abilityTimer is not positive, not only at expiry, so
        	// activeAbility and all modeEffect are reset to 99 each time.
        	GameLevel.activeAbility = 99;
            for (int i = GameLevel.lastEnemy; i > -1; --i) {
            	GameLevel.modeEffect[i] = 99;
            	GameLevel.sweepDamage = 0;
            }
        }
        if (GameLevel.cooldownTimer > 0) {
        	GameLevel.cooldownTimer -= delta;
        }
        // Recharge runs only once the cooldown after an ability has expired and bombs are below
        // the maximum.
        if (GameLevel.cooldownTimer <= 0 && GameLevel.bombCount < GameLevel.maxBombs) {
        	GameLevel.rechargeTimer -= delta;
            if (GameLevel.rechargeTimer <= 0) {
            	// Shift binds looser than addition, so this adds (1 + rechargeCount) >> 1. rechargeCount
            	// restarts at 2 after each ability and grows by one per payout, giving 1, 2, 2, 3,
            	// 3 and so on for each 500 of elapsed time.
            	GameLevel.bombCount += 1 + GameLevel.rechargeCount >> 1;
            	GameLevel.hudDirty = true;
            	GameLevel.rechargeTimer = 500;
            	++GameLevel.rechargeCount;
            }
            // The negative test catches byte wraparound from the addition; either way the count is
            // capped at maxBombs.
            if (GameLevel.bombCount > GameLevel.maxBombs || GameLevel.bombCount < 0) {
            	GameLevel.bombCount = GameLevel.maxBombs;
            }
        }
        // With only an enemy targeted, fire does nothing here; updatePlayerAttack shoots at
        // enemies by itself.
        if (GameLevel.fireHeld) {
        	GameLevel.fireHeld = false;
            // With neither a key nor a target selected, fire only toggles armed.
            if (GameLevel.targetPlatform == 99 && GameLevel.targetIndex == 99) {
            	GameLevel.hudDirty = true;
            	GameLevel.armed = !GameLevel.armed;
            }
            else if (GameLevel.targetPlatform != 99) {
                if (GameLevel.armed) {
                    if (GameLevel.fireTimer == 0 && GameLevel.weaponType != 99) {
                    	// weaponType indexes DELAYS, so it must be 0..2 here; a new delay starts
                    	// only once fireTimer is 0.
                    	GameLevel.fireTimer = GameLevel.DELAYS[GameLevel.weaponType];
                    }
                }
                // The selected platform is set off whether or not the player is armed.
                GameLevel.detonateAt(platformX[GameLevel.targetPlatform], platformY[GameLevel.targetPlatform], 0);
            }
        }
        else if (GameLevel.nextSlotPressed) {
        	GameLevel.nextSlotPressed = false;
        	GameLevel.hudDirty = true;
        	++GameLevel.currentSlot;
            if (GameLevel.currentSlot == 8) {
                GameLevel.currentSlot = 0;
            }
            // skip empty slots, at most one full round
            byte skipped = 0;
            // With every slot empty, the loop stops after eight steps and leaves a slot holding 99
            // selected.
            while (GameLevel.inventory[GameLevel.currentSlot] == 99) {
            	++GameLevel.currentSlot;
                if (GameLevel.currentSlot == 8) {
                	GameLevel.currentSlot = 0;
                }
                if (++skipped == 8) {
                    break;
                }
            }
        }
        else if (GameLevel.enterPressed && GameLevel.abilityTimer <= 0) {
            // The switch is on the item held in the slot, but cost, duration and the new activeAbility
            // come from the slot index.
            switch (GameLevel.inventory[GameLevel.currentSlot]) {
                case 1: {
                    if (GameLevel.bombCount >= GameLevel.itemCosts[GameLevel.currentSlot]) {
                        // Item 1 spends one bomb, not its itemCosts entry, and only when energy is
                        // below maxEnergy; its timers start either way.
                        if (GameLevel.energy < GameLevel.maxEnergy) {
                        	++GameLevel.energy;
                        	--GameLevel.bombCount;
                        	GameLevel.hudDirty = true;
                        }
                        GameLevel.abilityTimer = GameLevel.durations[GameLevel.currentSlot];
                        GameLevel.activeAbility = (GameLevel.currentSlot);
                        GameLevel.cooldownTimer = 5000;
                        GameLevel.rechargeCount = 2;
                    }
                    break;
                }
                case 2: {
                    if (GameLevel.bombCount >= GameLevel.itemCosts[GameLevel.currentSlot]) {
                    	GameLevel.activeAbility = (GameLevel.currentSlot);
                    	GameLevel.bombCount -= GameLevel.itemCosts[GameLevel.currentSlot];
                    	GameLevel.abilityTimer = GameLevel.durations[GameLevel.currentSlot];
                    	GameLevel.hudDirty = true;
                    	GameLevel.cooldownTimer = 5000;
                    	GameLevel.rechargeCount = 2;
                    	// The radar clears held keys, so the player stops while it runs.
                    	GameLevel.keyMask = 0;
                    }
                    break;
                }
                default: {
                    // Slot 4's ability also disarms the player; updatePlayerAttack ends it on the
                    // next shot.
                    if (GameLevel.bombCount >= GameLevel.itemCosts[GameLevel.currentSlot]) {
                    	GameLevel.activeAbility = (GameLevel.currentSlot);
                    	GameLevel.bombCount -= GameLevel.itemCosts[GameLevel.currentSlot];
                    	GameLevel.abilityTimer = GameLevel.durations[GameLevel.currentSlot];
                    	GameLevel.cooldownTimer = 5000;
                    	GameLevel.rechargeCount = 2;
                        if (GameLevel.currentSlot == 4) {
                        	GameLevel.armed = false;
                        }
                        GameLevel.hudDirty = true;
                    }
                    break;
                }
            }
            // enterPressed stays set until release, so a refused activation is tried again every
            // frame, and pulseScale restarts each time.
            GameLevel.pulseScale = 0;
        }
        // With no direction held, the player idles, and standing on a harmful tile still drains
        // energy.
        if (GameLevel.keyMask == 0) {
        	GameLevel.moving = false;
        	GameLevel.idleTimer += delta;
            if (GameLevel.idleTimer > 275) {
            	GameLevel.idleTimer = 0;
            	++GameLevel.idleFrame;
                if (GameLevel.idleFrame >= 3) {
                	GameLevel.idleFrame = 0;
                }
            }
            applyTileDamage(GameLevel.playerTileX, GameLevel.playerTileY, delta);
        }
        else {
        	GameLevel.moving = true;
        	GameLevel.walkTimer += delta;
            if (GameLevel.walkTimer > 130) {
            	GameLevel.walkTimer = 0;
            	++GameLevel.walkFrame;
                if (GameLevel.walkFrame >= 4) {
                	GameLevel.walkFrame = 0;
                }
            }
            // positions are 16.16 fixed point
            final int halfSpan = Resources.spriteInfo(231, 2) << 16;
            final int spriteHeight = Resources.spriteInfo(231, 3) << 16;
            // Collision is tested at the feet, the sprite height less 2 pixels below the stored
            // position. With a sprite 24 high, the probe row sits 22 pixels below fixedY.
            final int feetOffset = spriteHeight - 131072;
            final int oldX = GameLevel.fixedX;
            final int oldY = GameLevel.fixedY + feetOffset;
            int newX = oldX;
            int newY = oldY;
            int speed = 125;
            // Level 1 walks at 187 instead of 125 while neither firstPlay nor offerAccepted is set.
            if (GameController.instance.activeLevel == 1 && !GameLevel.firstPlay && !GameLevel.offerAccepted) {
                speed += 62;
            }
            // Opposite keys both count, so holding left and right together still slows the step
            // even though only left moves.
            int directionCount = 0;
            final boolean leftHeld = ( GameLevel.keyMask & 0x4) != 0x0;
            if (leftHeld) {
            	++directionCount;
            }
            final boolean rightHeld = ( GameLevel.keyMask & 0x8) != 0x0;
            if (rightHeld) {
            	++directionCount;
            }
            final boolean upHeld = ( GameLevel.keyMask & 0x1) != 0x0;
            if (upHeld) {
            	++directionCount;
            }
            final boolean downHeld = ( GameLevel.keyMask & 0x2) != 0x0;
            if (downHeld) {
            	++directionCount;
            }
            // diagonal movement is slowed by sqrt(2)
            if (directionCount > 1) {
            	// 125 becomes 88 and the level 1 speed of 187 becomes 132.
            	speed = speed * 1000 / 1414;
            }
            if (( GameLevel.keyMask & 0x4) != 0x0) {
            	// Displacement is delta * 16 * speed in 16.16 units. With speed = 125 and delta = 20 that is
            	// 40000, about 0.61 pixel. Only the destination tiles are tested, so a large delta can
            	// carry the probe past a blocking tile.
            	newX -= (delta << 4) * speed;
            }
            else if (( GameLevel.keyMask & 0x8) != 0x0) {
            	newX += (delta << 4) * speed;
            }
            if (( GameLevel.keyMask & 0x1) != 0x0) {
            	newY -= (delta << 4) * speed;
            }
            else if (( GameLevel.keyMask & 0x2) != 0x0) {
            	newY += (delta << 4) * speed;
            }
            // The destination centre cell is used for barriers, hazards and the stored cell. A new
            // x of 230 pixels gives (230 << 16) / 20 >> 16 = 11.
            final byte newTileX = (byte)(newX / 20 >> 16);
            final byte newTileY = (byte)(newY / 20 >> 16);
            // playerFacing runs clockwise: 0 up (y decreasing), 2 right, 4 down, 6 left, odd values for
            // the diagonals.
            if (oldX < newX && oldY < newY) {
            	GameLevel.playerFacing = 3;
            }
            else if (oldX < newX && oldY > newY) {
            	GameLevel.playerFacing = 1;
            }
            else if (oldX > newX && oldY < newY) {
            	GameLevel.playerFacing = 5;
            }
            else if (oldX > newX && oldY > newY) {
            	GameLevel.playerFacing = 7;
            }
            else if (oldX < newX) {
            	GameLevel.playerFacing = 2;
            }
            else if (oldX > newX) {
            	GameLevel.playerFacing = 6;
            }
            else if (oldY < newY) {
            	GameLevel.playerFacing = 4;
            }
            else if (oldY > newY) {
            	GameLevel.playerFacing = 0;
            }
            // Left and right probe columns sit halfSpan either side of the new x; both must be
            // free, while only the row newTileY is tested.
            final byte leftCol = (byte)((newX - halfSpan) / 20 >> 16);
            final byte rightCol = (byte)((newX + halfSpan) / 20 >> 16);
            // On levels 8 and 9, enabled items 9, 8 and 13 act as barriers, and entering their
            // area cancels the step.
            if (GameLevel.currentLevel == 8) {
                if (GameLevel.itemEnabled[9] && overlapsArea(newTileX, newTileY, GameLevel.hitMinX[9], GameLevel.hitMinY[9], GameLevel.hitWidth[9], GameLevel.hitHeight[9])) {
                    return;
                }
            }
            else if (GameLevel.currentLevel == 9 && ((GameLevel.itemEnabled[8] && overlapsArea(newTileX, newTileY, GameLevel.hitMinX[8], GameLevel.hitMinY[8], GameLevel.hitWidth[8], GameLevel.hitHeight[8])) || (GameLevel.itemEnabled[13] && overlapsArea(newTileX, newTileY, GameLevel.hitMinX[13], GameLevel.hitMinY[13], GameLevel.hitWidth[13], GameLevel.hitHeight[13])))) {
                return;
            }
            // Active stationary units of kinds 4, 5 and 6 fill their cell and stop the player if
            // either probe column reaches it.
            for (int j = GameLevel.lastEnemy; j > -1; --j) {
                if (GameLevel.unitState[j] == 1 && (GameLevel.enemyKind[j] == 5 || GameLevel.enemyKind[j] == 4 || GameLevel.enemyKind[j] == 6) && ((GameLevel.enemyX[j] == leftCol && GameLevel.enemyY[j] == newTileY) || (GameLevel.enemyX[j] == rightCol && GameLevel.enemyY[j] == newTileY))) {
                    return;
                }
            }
            if (!isBlocked(leftCol, newTileY, false) && !isBlocked(rightCol, newTileY, false)) {
                // A switch or talk point at the destination fires, and the step is dropped;
                // activateItemAt also clears keyMask.
                if (activateItemAt(leftCol, rightCol, newTileY)) {
                    return;
                }
                // Hazard damage is tested at the destination centre cell before the move is kept.
                applyTileDamage(newTileX, newTileY, delta);
                if (GameLevel.playerTileX != newTileX || GameLevel.playerTileY != newTileY || playerFacing != GameLevel.playerFacing) {
                	GameLevel.sightDirty = true;
                }
                GameLevel.fixedX = newX;
                GameLevel.fixedY = newY - feetOffset;
                GameLevel.playerPixelX = GameLevel.fixedX >> 16;
                GameLevel.playerPixelY = GameLevel.fixedY >> 16;
                GameLevel.playerTileX = newTileX;
                GameLevel.playerTileY = newTileY;
                if (GameLevel.unitCount > 0) {
                    // Starting at lastEnemy covers the last live slot and all killed units behind
                    // it, where state-5 bodies sit. Any body within 20 pixels on both axes is
                    // collected.
                    for (byte unit = GameLevel.lastEnemy; unit < GameLevel.unitCount; ++unit) {
                        if (GameLevel.unitState[unit] == 5 && GameLevel.playerPixelX >= GameLevel.pixelX[unit] - 20 && GameLevel.playerPixelX <= GameLevel.pixelX[unit] + 20 && GameLevel.playerPixelY >= GameLevel.pixelY[unit] - 20 && GameLevel.playerPixelY <= GameLevel.pixelY[unit] + 20) {
                        	// Addition binds tighter than the shift, so the bonus is (currentLevel +
                        	// 1) * 2, e.g. 6 for currentLevel 2.
                        	GameLevel.bonusAmount = (byte)(GameLevel.currentLevel + 1 << 1);
                        	GameLevel.bonusTimer = 900;
                            score += GameLevel.bonusAmount;
                            if (GameLevel.enemyKind[unit] == 6) {
                            	GameLevel.unitState[unit] = 3;
                            }
                            else {
                            	GameLevel.unitState[unit] = 0;
                            }
                            GameLevel.hudDirty = true;
                        }
                    }
                }
                // The board scrolls only when the clamped camera centre has changed.
                if (updateCamera()) {
                	GameLevel.board.setViewport(cameraOffset[2], cameraOffset[3], cameraOffset[0], cameraOffset[1]);
                }
            }
            else {
                // A blocked step leaves the player in place, but a switch or talk point in the
                // blocking cell can still fire.
                activateItemAt(leftCol, rightCol, newTileY);
            }
        }
    }
    
    private static final void applyTileDamage(final byte tileX, final byte tileY, final int delta) {
        // Tile type 2 drains one energy per 200 of elapsed time; activeAbility 5 prevents the loss,
        // but the timer still restarts.
        if (getTileType(tileX, tileY) == 2) {
        	GameLevel.hurtTimer -= delta;
            if (GameLevel.hurtTimer <= 0) {
            	GameLevel.hurtTimer = 200;
                if (GameLevel.activeAbility != 5) {
                	--GameLevel.energy;
                    if (GameLevel.energy <= 0) {
                        startGameOver();
                    }
                	GameLevel.hudDirty = true;
                }
            }
        }
        else if (GameLevel.hurtTimer > 0) {
        	GameLevel.hurtTimer -= delta;
        }
    }
    
    private static final byte getTileType(final byte tileX, final byte tileY) {
        // Row-major lookup. tileX must lie in 0..mapCols-1 and tileY in 0..mapRows-1, since a column past
        // the row end reads from the next row.
        return GameLevel.collisionTable[GameLevel.tileIndex[tileY * GameLevel.mapCols + tileX]];
    }

    /**
     * Runs each unit in state 1 or 4 through its movement step: patrol along a stored path,
     * turning in place, chasing the player or the last seen cell, recovery from a stun, and
     * burning. Units in state 2 play their wreck animation. Several branches return from the whole
     * method, so the units after that index wait until the next update.
     */
    private static void updateEnemies(int dt) {
        for (int i = 0; i < unitCount; i++) {
            if (unitState[i] == 1 || unitState[i] == 4) {
                if (engaged[i] == 0) {
                    if (routeDone[i] == 0) {
                        walking[i] = true;
                        unitAnimTimer[i] += dt;
                        if (unitAnimTimer[i] > 100) {
                            unitAnimTimer[i] = 0;
                            frame[i]++;
                            if (frame[i] >= 4) frame[i] = 0;
                        }

                        // Behaviour 1 units never walk on patrol; they turn in place instead.
                        switch (unitStats[i][0]) {
                            case 0:
                            case 2:
                            case 3:
                                // Once pathIndex reaches pathLength the route is done, and the
                                // routeDone branch picks the next target.
                                if (pathLength[i] == pathIndex[i]) {
                                    routeDone[i] = 1;
                                } else {
                                    byte targetX = pathX[i][pathIndex[i]];
                                    byte targetY = pathY[i][pathIndex[i]];

                                    // Standing on the waypoint's cell counts as reaching it; the
                                    // next tick heads for the following one.
                                    if (enemyX[i] == targetX && enemyY[i] == targetY) {
                                        pathIndex[i]++;
                                    } else {
                                        facing[i] = directionTo(enemyX[i], enemyY[i], targetX, targetY);
                                        moveUnit(i, dt);
                                    }
                                }
                                break;
                            case 1:
                                walking[i] = false;
                                waitTimer[i] += dt;
                                // Every 1500 the unit turns by two facing steps, 90 degrees, in
                                // its rotation direction, and the cell one step along the new
                                // facing decides whether the turn is kept.
                                if (waitTimer[i] > 1500) {
                                    waitTimer[i] = 0;
                                    byte newFace = facing[i];
                                    if (clockwise[i]) newFace += 2;
                                    else newFace -= 2;
                                    if (newFace > 7) newFace -= 8;
                                    else if (newFace < 0) newFace += 8;

                                    int stepX = newFace == 6 ? -1 : (newFace == 2 ? 1 : 0);
                                    int stepY = newFace == 0 ? -1 : (newFace == 4 ? 1 : 0);

                                    if (isBlocked(enemyX[i] + stepX, enemyY[i] + stepY, true)) {
                                        // A blocked cell keeps the old facing and reverses the
                                        // rotation for the next turn.
                                        clockwise[i] = !clockwise[i];
                                    } else {
                                        facing[i] = newFace;
                                        sightDirty = true;
                                    }
                                }
                                break;
                        }
                    } else if (routeDone[i] == 1) {
                        walking[i] = false;
                        waitTimer[i] += dt;
                        if (waitTimer[i] > 1500) {
                            waitTimer[i] = -Math.abs(random.nextInt() % 1500);
                            // The loop ends only on a category-0 cell other than the unit's own,
                            // so the area must contain one. rangeX and rangeY are divisors and
                            // must not be 0.
                            byte tx = (byte) (minX[i] + Math.abs(random.nextInt() % rangeX[i]));
                            byte ty = (byte) (minY[i] + Math.abs(random.nextInt() % rangeY[i]));
                            boolean ok = false;
                            while (!ok) {
                                if (getTileType(tx, ty) == 0 && (enemyX[i] != tx || enemyY[i] != ty)) {
                                    ok = true;
                                } else {
                                    tx = (byte) (minX[i] + Math.abs(random.nextInt() % rangeX[i]));
                                    ty = (byte) (minY[i] + Math.abs(random.nextInt() % rangeY[i]));
                                }
                            }
                            // Setting routeDone to 0 hands the unit back to path following on the
                            // next tick.
                            searchPath(i, tx, ty);
                            // If the search fails, goalNode stays at the start, so the stored path
                            // is just the unit's own cell. The next tick steps past it and the one
                            // after marks the route done, so the unit waits and picks again.
                            storePath(i, tx, ty);
                            routeDone[i] = 0;
                        }
                    }
                } else if (engaged[i] == 1) {
                    if (needsPath[i] == 1) {
                        if (distance[i] != -1) {
                            // Behaviour 2 heads straight for the player's cell, avoiding the
                            // player's side when allowed. A failed search sets coverFailed, so the
                            // next attempt goes without cover.
                            if (unitStats[i][0] == 2) {
                                if (enemyX[i] == playerTileX && enemyY[i] == playerTileY) {
                                    return;
                                }
                                if (searchPath(i, playerTileX, playerTileY)) {
                                    // needsPath stays 1 when the path could not be stored, so the
                                    // search repeats on the next tick.
                                    if (storePath(i, playerTileX, playerTileY)) needsPath[i] = 0;
                                    return;
                                }
                                coverFailed[i] = true;
                                return;
                            } else {
                                // Other behaviours walk to the cell where the player was last
                                // seen; once the unit stands on it, the return ends the method for
                                // this tick.
                                if (enemyX[i] == lastTargetX && enemyY[i] == lastTargetY) {
                                    return;
                                }
                                searchPath(i, lastTargetX, lastTargetY);
                                storePath(i, lastTargetX, lastTargetY);
                                needsPath[i] = 0;
                                return;
                            }
                        } else {
                            // Out of sight range, the unit waits 1500 and then gives up, returning
                            // to patrol with up to 3000 more waiting.
                            walking[i] = false;
                            waitTimer[i] += dt;
                            if (waitTimer[i] > 1500) {
                                waitTimer[i] = -Math.abs(random.nextInt() % 3000);
                                routeDone[i] = 1;
                                engaged[i] = 0;
                                return;
                            }
                            return;
                        }
                    } else if (needsPath[i] == 0) {
                        // In the chase branch a stunned unit stays still for 1000 after the hit
                        // reset its waitTimer, then becomes active again.
                        if (unitState[i] == 4) {
                            waitTimer[i] += dt;
                            if (waitTimer[i] > 1000) {
                                unitState[i] = 1;
                                return;
                            }
                            return;
                        }

                        walking[i] = true;
                        unitAnimTimer[i] += dt;
                        if (unitAnimTimer[i] > 100) {
                            unitAnimTimer[i] = 0;
                            frame[i]++;
                            if (frame[i] >= 4) frame[i] = 0;
                        }

                        switch (unitStats[i][0]) {
                            case 1:
                                walking[i] = false;
                                facing[i] = directionTo(enemyX[i], enemyY[i], playerTileX, playerTileY);
                                // Behaviour 1 stands still and attacks while the player is within
                                // maxStep, and drops back to patrol otherwise.
                                if (distance[i] > -1 && distance[i] <= maxStep) {
                                    attacking[i] = true;
                                } else {
                                    engaged[i] = 0;
                                }
                                break;
                            // Behaviour 0 falls through to the path-following code below when the
                            // unit is farther than 2 or its distance is -1. The unitStats test in
                            // case 2/3 makes sure the closer check there is skipped when
                            // unitStats[i][0] is 0.
                            case 0:
                                if (distance[i] != -1) {
                                    if (distance[i] <= 2) {
                                        walking[i] = false;
                                        attacking[i] = true;
                                        if (activeAbility == 7) moveUnit(i, dt);
                                        break;
                                    } else {
                                        attacking[i] = true;
                                    }
                                }
                            case 2:
                            case 3:
                                if (unitStats[i][0] != 0 && distance[i] != -1) {
                                    if (distance[i] <= 1) {
                                        walking[i] = false;
                                        attacking[i] = true;
                                        if (activeAbility == 7) moveUnit(i, dt);
                                        break;
                                    } else {
                                        attacking[i] = false;
                                    }
                                }

                                // pathIndex is below pathLength here, since reaching the last
                                // waypoint sets needsPath back to 1 before another step is taken.
                                byte targetX = pathX[i][pathIndex[i]];
                                byte targetY = pathY[i][pathIndex[i]];

                                if (enemyX[i] == targetX && enemyY[i] == targetY) {
                                    pathIndex[i]++;
                                    // Reaching the last waypoint sets needsPath back to 1, so the
                                    // next tick looks for the base again.
                                    if (pathIndex[i] >= pathLength[i]) {
                                        needsPath[i] = 1;
                                    } else {
                                        // On reaching a waypoint that is not the last, the unit
                                        // keeps its facing and moves on in the same tick.
                                        moveUnit(i, dt);
                                    }
                                } else {
                                    facing[i] = directionTo(enemyX[i], enemyY[i], targetX, targetY);
                                    moveUnit(i, dt);
                                }
                                break;
                        }
                    }
                }

                if (dying[i]) {
                    dyingTimer[i] += dt;
                    // The counter steps every 100 time units, and every second step lowers
                    // unitStats[i][2]; the unit is killed once that value reaches 0 or less. After
                    // 54 steps, about 5400 time units, the effect ends with at most 27 decrements.
                    if (dyingTimer[i] > 100) {
                        dyingTimer[i] = 0;
                        dyingStep[i]++;
                        if (dyingStep[i] % 2 == 0) unitStats[i][2]--;
                        if (unitStats[i][2] <= 0) killUnit(i);
                        if (dyingStep[i] >= 54) {
                            dying[i] = false;
                            dyingStep[i] = 0;
                        }
                    }
                }
            } else if (unitState[i] == 2) {
                // Units of kinds 2, 3 and 6 in state 2 play four frames, then go to state 3 or, by chance, state 5.
                switch (enemyKind[i]) {
                    case 2:
                    case 3:
                    case 6:
                        walking[i] = false;
                        unitAnimTimer[i] += dt;
                        if (unitAnimTimer[i] > 200) {
                            unitAnimTimer[i] = 0;
                            frame[i]++;
                            if (frame[i] >= 4) {
                                frame[i] = 0;
                                if (unit18Triggered) {
                                    unitState[i] = 3;
                                } else if (Math.abs(random.nextInt() % 100) <= kindStats[enemyKind[i]][2] << 1) {
                                    unitState[i] = 5;
                                } else {
                                    unitState[i] = 3;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Gives the facing code from (x1, y1) toward (x2, y2) in the player's clockwise scheme, 0 up
     * through 7 up-left; identical cells give 4. From (2, 2) to (5, 1) the target is right and up,
     * so the result is 1.
     */
    private static byte directionTo(byte x1, byte y1, byte x2, byte y2) {
        if (x2 > x1) {
            if (y2 > y1) return 3;
            else if (y2 < y1) return 1;
            else return 2;
        }
        if (x2 < x1) {
            if (y2 > y1) return 5;
            else if (y2 < y1) return 7;
            else return 6;
        }
        if (y2 < y1) return 0;
        return 4;
    }

    private static void moveUnit(int unit, int dt) {
        // Speed doubles stat [1]: kind 0's 50 gives 100, so with dt 20 the step is 320 * 100 =
        // 32000, about half a pixel.
        int speed = unitStats[unit][1] << 1;

        if (activeAbility == 7 && unitStats[unit][0] != 1 && enemyKind[unit] != 3 && enemyKind[unit] != 2) {
            attacking[unit] = false;
            walking[unit] = true;
            // With the arguments in this order, the direction points from the base to the unit, so
            // in activeAbility 7 these units move away from the base.
            facing[unit] = directionTo(playerTileX, playerTileY, enemyX[unit], enemyY[unit]);
        }

        // Ability 0 halves the speed of kinds other than 2, 3 and 6, and ability 6 halves those
        // three kinds; an effect that does not apply to the kind is cleared to 99.
        if (modeEffect[unit] == 0 || modeEffect[unit] == 6) {
            switch (enemyKind[unit]) {
                case 2:
                case 3:
                case 6:
                    if (modeEffect[unit] == 6) speed >>= 1;
                    else modeEffect[unit] = 99;
                    break;
                default:
                    if (modeEffect[unit] == 0) speed >>= 1;
                    else modeEffect[unit] = 99;
                    break;
            }
        }

        int nx = unitFixedX[unit];
        int ny = unitFixedY[unit];

        if (speed > 0) {
            int step;
            // The step is in 16.16 fixed point and capped at 1245184, which is 19 << 16. One call
            // therefore moves a unit less than one 20-pixel tile. The cap also keeps step * 1000
            // within int range in the diagonal cases, since 1245184 * 1000 is about 1.25e9. With
            // dt 50 and unitStats[unit][1] of 2, speed is 4 and step is 800 * 4 = 3200, about 0.05
            // pixel.
            if ((step = (dt << 4) * speed) >= 1245184) step = 1245184;
            switch (facing[unit]) {
                case 0:
                    ny -= step;
                    break;
                case 1:
                    nx += step * 1000 / 1414;
                    ny -= step * 1000 / 1414;
                    break;
                case 2:
                    nx += step;
                    break;
                case 3:
                    nx += step * 1000 / 1414;
                    ny += step * 1000 / 1414;
                    break;
                case 4:
                    ny += step;
                    break;
                case 5:
                    nx -= step * 1000 / 1414;
                    ny += step * 1000 / 1414;
                    break;
                case 6:
                    nx -= step;
                    break;
                case 7:
                    nx -= step * 1000 / 1414;
                    ny -= step * 1000 / 1414;
                    break;
            }
        }

        // Tiles are 20 pixels wide, and x / 20 >> 16 parses as (x / 20) >> 16. A fixed x of 45 <<
        // 16 gives 147456 >> 16, which is tile 2. The tile is taken from the unclamped position,
        // before clampToNeighbours runs.
        byte tileX = (byte) (nx / 20 >> 16);
        byte tileY = (byte) (ny / 20 >> 16);

        // sightDirty is raised whenever the unit enters another cell.
        if (enemyX[unit] != tileX || enemyY[unit] != tileY) sightDirty = true;

        // The clamped position is kept, but the cell stays the one computed before clamping.
        clampToNeighbours(tileX, tileY, nx, ny);
        unitFixedX[unit] = clampedX;
        unitFixedY[unit] = clampedY;
        pixelX[unit] = (unitFixedX[unit] >> 16);
        pixelY[unit] = (unitFixedY[unit] >> 16);
        enemyX[unit] = tileX;
        enemyY[unit] = tileY;
    }

    /**
     * Clamps the fixed-point point (x, y) against the eight tiles around (tileX, tileY) and leaves
     * the result in clampedX and clampedY. When nothing is blocked, they keep x and y unchanged. A
     * diagonal neighbour pushes only when the point is inside the margin on both axes.
     */
    private static void clampToNeighbours(byte tileX, byte tileY, int x, int y) {
        int changed = 0;
        // 655360 is 10 << 16, half a tile, so the unit's centre is kept 10 pixels clear of a
        // blocked cell's edge. A blocked cell to the right at column 5 has its left edge at 100
        // pixels, so x is held at 90.
        int margin = 655360;
        clampedX = x;
        clampedY = y;

        // The checks run in a fixed order, four sides then four corners, and each works on the x
        // and y already clamped by earlier ones, so a side push can take the point out of a
        // corner's range.
        for (int k = 0; k < 8; k++) {
            int dx, dy;
            if (k == 0) { dx = 0; dy = -1; }
            else if (k == 1) { dx = 1; dy = 0; }
            else if (k == 2) { dx = 0; dy = 1; }
            else if (k == 3) { dx = -1; dy = 0; }
            else if (k == 4) { dx = 1; dy = 1; }
            else if (k == 5) { dx = -1; dy = 1; }
            else if (k == 6) { dx = -1; dy = -1; }
            else { dx = 1; dy = -1; }

            // Neighbours off the map count as blocked in isBlocked, so the map edge pushes units
            // back too.
            byte nx = (byte) (tileX + dx);
            byte ny = (byte) (tileY + dy);

            if (isBlocked(nx, ny, false)) {
                if (dx == 0 && dy == -1) {
                    if (y < (ny * 20 + 20 << 16) + margin) {
                        y = (ny * 20 + 20 << 16) + margin;
                        changed = 1;
                    }
                } else if (dx == 1 && dy == 0) {
                    if (x > (nx * 20 << 16) - margin) {
                        x = (nx * 20 << 16) - margin;
                        changed = 1;
                    }
                } else if (dx == 0 && dy == 1) {
                    if (y > (ny * 20 << 16) - margin) {
                        y = (ny * 20 << 16) - margin;
                        changed = 1;
                    }
                } else if (dx == -1 && dy == 0) {
                    if (x < (nx * 20 + 20 << 16) + margin) {
                        x = (nx * 20 + 20 << 16) + margin;
                        changed = 1;
                    }
                } else if (dx == 1 && dy == 1) {
                    if (x > (nx * 20 << 16) - margin && y > (ny * 20 << 16) - margin) {
                        x = (nx * 20 << 16) - margin;
                        y = (ny * 20 << 16) - margin;
                        changed = 1;
                    }
                } else if (dx == -1 && dy == 1) {
                    if (x < (nx * 20 + 20 << 16) + margin && y > (ny * 20 << 16) - margin) {
                        x = (nx * 20 + 20 << 16) + margin;
                        y = (ny * 20 << 16) - margin;
                        changed = 1;
                    }
                } else if (dx == -1 && dy == -1) {
                    if (x < (nx * 20 + 20 << 16) + margin && y < (ny * 20 + 20 << 16) + margin) {
                        x = (nx * 20 + 20 << 16) + margin;
                        y = (ny * 20 + 20 << 16) + margin;
                        changed = 1;
                    }
                } else if (dx == 1 && dy == -1) {
                    if (x > (nx * 20 << 16) - margin && y < (ny * 20 + 20 << 16) + margin) {
                        x = (nx * 20 << 16) - margin;
                        y = (ny * 20 + 20 << 16) + margin;
                        changed = 1;
                    }
                }
            }
        }

        if (changed != 0) {
            clampedX = x;
            clampedY = y;
        }
    }

    /**
     * Sight checks run only on ticks after sightDirty has been set by a unit changing tile or turning,
     * and the flag is cleared first. Units are visited from lastEnemy down to 0, so lastEnemy is
     * an included index.
     */
    private static void updateThreats(int dt) {
        if (sightDirty) {
            sightDirty = false;
            for (int i = lastEnemy; i > -1; i--) {
                if (unitState[i] == 1) {
                    // While ability 4 runs, units do not look: the first engaged active unit found
                    // from lastEnemy down is released and the pass ends.
                    if (activeAbility != 4) {
                        byte dist;
                        // A unit on the player's own cell counts as distance 0 without a line
                        // test.
                        if (enemyX[i] == playerTileX && enemyY[i] == playerTileY) {
                            dist = 0;
                        } else {
                            visibility[i] = 0;
                            // pathCost is the line-of-sight distance: -1 when a solid tile lies on
                            // the line or either axis exceeds maxStep.
                            dist = pathCost(enemyX[i], enemyY[i], playerTileX, playerTileY);
                        }

                        if (dist <= maxStep && dist != -1) {
                            distance[i] = dist;
                            byte cost;
                            // The unit's own facing picks the mask; passing ignoreFacing skips
                            // sightAt's direction pre-test.
                            if ((cost = sightAt(enemyX[i], enemyY[i], playerTileX, playerTileY, facing[i], true)) < 1) {
                                // This return ends the whole pass with sightDirty already cleared, so
                                // units with lower indexes are not rechecked until the next
                                // change.
                                return;
                            }

                            visibility[i] = cost;
                            // A visibility of 1 marks a unit that sees the base. It starts a 1000
                            // attack timer if not engaged, plays its sound once (sightMessage then
                            // becomes -1) and records the base as the last known target.
                            if (visibility[i] == 1) {
                                if (spottedTimer[i] < 0 && engaged[i] == 0) {
                                    spottedTimer[i] = 1000;
                                }

                                if (sightMessage[i] != -1) {
                                    if (enqueueAction(unsignedByte(sightMessage[i]))) {
                                        switch (enemyKind[i]) {
                                            case 1:
                                                queuePortrait(9);
                                                break;
                                            case 3:
                                                queuePortrait(11);
                                                break;
                                            case 8:
                                                queuePortrait(12);
                                                break;
                                            case 2:
                                                queuePortrait(11);
                                                break;
                                            case 6:
                                                queuePortrait(11);
                                                break;
                                            case 4:
                                                queuePortrait(7);
                                                break;
                                            case 0:
                                                queuePortrait(6);
                                                break;
                                            case 7:
                                                queuePortrait(10);
                                                break;
                                        }
                                    }

                                    sightMessage[i] = -1;
                                    dialogTime = 1500;
                                }

                                engaged[i] = 1;
                                needsPath[i] = 1;
                                lastTargetX = playerTileX;
                                lastTargetY = playerTileY;

                                if (!armed && activeAbility != 4) {
                                    hudDirty = true;
                                    armed = true;
                                }
                            }
                        } else {
                            distance[i] = -1;
                        }
                    } else if (engaged[i] == 1) {
                        attacking[i] = false;
                        engaged[i] = 0;
                        return;
                    }
                }
            }
            return;
        }

        // Without a sight change, units already seeing the player keep updating its last known
        // cell as it moves.
        for (int i = lastEnemy; i > -1; i--) {
            if (visibility[i] == 1) {
                lastTargetX = playerTileX;
                lastTargetY = playerTileY;
            }
        }
    }

    /**
     * Looks up the target's offset in a 9 by 9 mask seen from the given facing. Even facings use
     * straightSightMask with the viewer at column 4, row 3. Odd facings use diagonalSightMask with the viewer at
     * column 6, row 2. With facing 4 and the target two tiles straight below, dx is 0 and dy is 2,
     * giving cell 5 * 9 + 4 = 49. It returns -1 when the offset falls outside the mask, or, unless
     * ignoreFacing is set, when the direction test fails.
     */
    private static byte sightAt(byte x, byte y, byte tx, byte ty, byte facing, boolean ignoreFacing) {
        // In the calls that pass ignoreFacing false, facing is playerFacing, so the clauses
        // reading playerFacing give the same result. Each clause rejects targets behind or level
        // with the viewer, such as facing 2 with tx <= x.
        if (!(!ignoreFacing && ((facing == 4 && ty <= y)
                || (playerFacing == 0 && ty >= y)
                || (playerFacing == 6 && tx >= x)
                || (playerFacing == 2 && tx <= x)
                || (playerFacing == 1 && (tx < x || ty > y))
                || (playerFacing == 7 && (tx > x || ty > y))
                || (playerFacing == 3 && (tx < x || ty < y))
                || (playerFacing == 5 && (tx > x || ty < y))))) {
            byte[] grid;
            int offsetX, offsetY, dx, dy;

            if (facing % 2 == 0) {
                grid = straightSightMask;
                offsetX = 4;
                offsetY = 3;
            } else {
                grid = diagonalSightMask;
                offsetX = 6;
                offsetY = 2;
            }

            // The switch turns the offset into the mask's frame, where dy grows ahead of the
            // viewer and dx runs across. For facing 2 and a target 3 cells right, dx is 0 and dy
            // is 3, giving cell 6 * 9 + 4 = 58.
            switch (facing) {
                case 0: dx = x - tx; dy = y - ty; break;
                case 1: dx = x - tx; dy = y - ty; break;
                case 2: dx = ty - y; dy = tx - x; break;
                case 3: dx = x - tx; dy = ty - y; break;
                case 4: dx = tx - x; dy = ty - y; break;
                case 5: dx = tx - x; dy = ty - y; break;
                case 6: dx = y - ty; dy = x - tx; break;
                default: dx = tx - x; dy = y - ty; break;
            }

            int gx = dx + offsetX;
            int gy = dy + offsetY;
            if (gx >= 0 && gx < 9 && gy >= 0 && gy < 9) {
                return grid[gy * 9 + gx];
            }

            return -1;
        }

        return -1;
    }

    /**
     * Walks a Bresenham line from (x1, y1) to (x2, y2) and returns a rough distance: the longer
     * axis plus 40 percent of the shorter, truncated. (0, 0) to (4, 3) gives 4 + 120 / 100 = 5,
     * and to (3, 2) gives 3 + 80 / 100 = 3. The start cell is not tested and the end cell is.
     */
    private static byte pathCost(byte x1, byte y1, byte x2, byte y2) {
        byte dxAbs = (byte) Math.abs(x1 - x2);
        byte dyAbs = (byte) Math.abs(y1 - y2);

        // Targets more than maxStep away on either axis are out of range at once.
        if (dxAbs <= maxStep && dyAbs <= maxStep) {
            int stepY, stepX, dy = y2 - y1, dx = x2 - x1;
            if (dy < 0) { dy = -dy; stepY = -1; }
            else stepY = 1;
            if (dx < 0) { dx = -dx; stepX = -1; }
            else stepX = 1;

            int twoDy = dy << 1;
            int twoDx;
            int err;

            // The longer axis steps on every iteration and err decides when the shorter one steps;
            // a category-1 tile on the line ends the walk with -1.
            if ((twoDx = dx << 1) > twoDy) {
                err = twoDy - (twoDx >> 1);
                while (x1 != x2) {
                    if (err >= 0) {
                        y1 += stepY;
                        err -= twoDx;
                    }
                    x1 += stepX;
                    err += twoDy;
                    if (getTileType(x1, y1) == 1) return -1;
                }
                return (byte)(dxAbs + dyAbs * 40 / 100);
            } else {
                err = twoDx - (twoDy >> 1);
                while (y1 != y2) {
                    if (err >= 0) {
                        x1 += stepX;
                        err -= twoDy;
                    }
                    y1 += stepY;
                    err += twoDx;
                    if (getTileType(x1, y1) == 1) return -1;
                }
                return (byte)(dyAbs + dxAbs * 40 / 100);
            }
        }

        return -1;
    }

    // --- Input Methods ---

    /**
     * Recompute the camera centre from the player position, clamped to the map.
     * Returns true if it changed.
     */
    public static final boolean updateCamera() {
        cameraOffset[2] = cameraOffset[0];
        cameraOffset[3] = cameraOffset[1];
        // Tiles are 20 pixels. With viewWidth 240 and 30 columns the centre stays within 120-480,
        // so playerPixelX 100 gives 120 and 550 gives 480.
        if (playerPixelX <= halfWidth) {
            cameraOffset[0] = halfWidth;
        } else if (playerPixelX >= mapCols * 20 - halfWidth) {
            cameraOffset[0] = mapCols * 20 - halfWidth;
        } else {
            cameraOffset[0] = playerPixelX;
        }
        if (playerPixelY <= halfHeight) {
            cameraOffset[1] = halfHeight;
        } else if (playerPixelY >= mapRows * 20 - halfHeight) {
            cameraOffset[1] = mapRows * 20 - halfHeight;
        } else {
            cameraOffset[1] = playerPixelY;
        }
        if (cameraOffset[0] == cameraOffset[2] && cameraOffset[1] == cameraOffset[3]) {
            return false;
        }
        return true;
    }

    /** Handle a key press. */
    public final void onKeyPressed(int key) {
        // The second condition lets any key finish the stage sequence once five keys have matched,
        // and that last key picks the level.
        if (key == stageCheatKeys[stageCheatPos] || stageCheatPos == stageCheatKeys.length - 1) {
            stageCheatPos++;
            if (stageCheatPos == stageCheatKeys.length) {
                stageCheatPos = 0;
                // Key 13, for example, gives currentLevel 3 and unlockedLevel 2.
                if (key == 10 || key == 11 || key == 12 || key == 13 || key == 14 || key == 15 || key == 16 || key == 17 || key == 18 || key == 19) {
                    currentLevel = (byte) (key - 10);
                    unlockedLevel = (byte) (currentLevel - 1);
                    levelState = 3;
                }
                return;
            }
        } else {
            stageCheatPos = 0;
        }
        // Finishing the item sequence gives score 9000, weapon 2 and every slot item.
        if (key == itemCheatKeys[itemCheatPos]) {
            itemCheatPos++;
            if (itemCheatPos == itemCheatKeys.length) {
                itemCheatPos = 0;
                score = 9000;
                weaponType = 2;
                for (byte slot = 0; slot < 8; slot++) {
                    inventory[slot] = slot;
                }
            }
        } else {
            itemCheatPos = 0;
        }
        // Finishing the stat sequence sets energy, bombs and both maximums to 100.
        if (key == statCheatKeys[statCheatPos]) {
            statCheatPos++;
            if (statCheatPos == statCheatKeys.length) {
                statCheatPos = 0;
                maxEnergy = 100;
                energy = 100;
                maxBombs = 100;
                bombCount = 100;
            }
        } else {
            statCheatPos = 0;
        }
        // While the radar runs, key 5 pauses as usual, and any other key ends the radar at once
        // with the normal 5000 cooldown.
        if (activeAbility == 2) {
            if (key == 5) {
                keyMask = 0;
                levelState = 1;
                EventBus.post(11, this);
                return;
            }
            activeAbility = 99;
            cooldownTimer = 5000;
            pulseScale = 0;
            return;
        }
        // Keys 1 to 4 and 12, 18, 14, 16 are the straight directions; 11, 13, 17 and 19 set two
        // bits for up-left, up-right, down-left and down-right.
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
            // Key 5 stops movement, freezes update through levelState 1 and posts event 11.
            case 5:
                {
                    keyMask = 0;
                    levelState = 1;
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
                nextSlotPressed = true;
                return;
            default:
                break;
        }
    }

    /** Handle a key release. */
    public final void onKeyReleased(int key) {
        // Releasing a diagonal key clears both of its bits, even if a straight key for one of them
        // is still down.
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
    private void updatePlayerAttack(int delta) {
        fireTimer -= delta;
        if (fireTimer <= 0) {
            fireTimer = 0;
        }
        // Targets are chosen afresh every frame, so they drop as soon as nothing qualifies.
        targetPlatform = 99;
        targetIndex = 99;
        // Reads as (armed && weaponType != 99) || activeAbility != 99. The scan runs while armed or
        // while any special mode is active, but targeting below still needs the player to be
        // armed.
        if (armed && weaponType != 99 || activeAbility != 99) {
            // Only enemies nearer than 10 can be chosen. A candidate needs a sight distance, or
            // ability 4 running, and state 1 or 4.
            byte bestDist = 10;
            for (byte enemy = lastEnemy; enemy > -1; enemy--) {
                if ((distance[enemy] != -1 || activeAbility == 4) && (unitState[enemy] == 1 || unitState[enemy] == 4)) {
                    // The sweep acts only during the first half of ability 3, while abilityTimer
                    // is at least half of its 2000, and only on enemies within 3.
                    if (activeAbility == 3 && distance[enemy] <= 3 && abilityTimer >= durations[activeAbility] >> 1) {
                        // The angle falls from 90 to -270 as pulseScale runs over that half. With
                        // pulseScale 500 and a half of 1000 it is 90 - 180 = -90.
                        int angle = 90 - (360 * pulseScale) / (durations[activeAbility] >> 1);
                        int inSector = 0;
                        // && binds tighter than ||, so `|| playerPixelY == pixelY[enemy]` stands on its
                        // own: an enemy on the player's pixel row counts as inside the sweep at
                        // any angle. Likewise at the next branch for an enemy on the player's
                        // pixel column.
                        if (angle <= 90 && angle >= 0 && playerPixelX < pixelX[enemy] && playerPixelY > pixelY[enemy] || playerPixelY == pixelY[enemy]) {
                            inSector = 1;
                        } else if (angle <= 0 && angle > -90 && playerPixelX < pixelX[enemy] && playerPixelY < pixelY[enemy] || playerPixelX == pixelX[enemy]) {
                            inSector = 1;
                        } else if (angle <= -90 && angle >= -180 && playerPixelX > pixelX[enemy] && playerPixelY < pixelY[enemy]) {
                            inSector = 1;
                        } else if (angle < -180 && angle >= -269 && playerPixelX > pixelX[enemy] && playerPixelY > pixelY[enemy]) {
                            inSector = 1;
                        }
                        // modeEffect 3 marks an enemy already hit, so each is hit once per sweep
                        // until tick resets modeEffect after the ability ends.
                        if (inSector != 0 && modeEffect[enemy] == 99) {
                            modeEffect[enemy] = 3;
                            // Each sweep hit deals 10 to 14; survivors turn to the player and
                            // start chasing.
                            byte hitDamage = (byte) (10 + Math.abs(random.nextInt() % 5));
                            unitStats[enemy][2] -= hitDamage;
                            sweepDamage += hitDamage;
                            if (unitStats[enemy][2] <= 0) {
                                killUnit(enemy);
                            } else {
                                facing[enemy] = directionTo(enemyX[enemy], enemyY[enemy], playerTileX, playerTileY);
                                engaged[enemy] = 1;
                                needsPath[enemy] = 1;
                                sightDirty = true;
                            }
                        }
                    }
                    if (armed && weaponType != 99) {
                        // An enemy on the player's cell is chosen whatever the view. Otherwise it
                        // must be inside the player's sight mask and nearer than the best found so
                        // far.
                        if (playerTileX == enemyX[enemy] && playerTileY == enemyY[enemy]) {
                            targetIndex = enemy;
                            bestDist = distance[enemy];
                        } else {
                            byte enemyInView = sightAt(playerTileX, playerTileY, enemyX[enemy], enemyY[enemy], playerFacing, false);
                            if (enemyInView == 1) {
                                if (distance[enemy] < bestDist) {
                                    bestDist = distance[enemy];
                                    targetIndex = enemy;
                                }
                            }
                        }
                    }
                }
            }
            // Platforms are targets only while idle and not kind 2, within maxStep, with a clear
            // line and inside the player's view; the nearest wins.
            if (activeAbility != 4 && weaponType != 99 && armed) {
                byte bestCost = 10;
                for (byte p = 0; p < platformCount; p++) {
                    if (platformKinds[p] != 2) {
                        if (platformPhases[p] == 0) {
                            byte platformInView = sightAt(playerTileX, playerTileY, platformX[p], platformY[p], playerFacing, false);
                            byte cost = pathCost(playerTileX, playerTileY, platformX[p], platformY[p]);
                            if (cost <= maxStep) {
                                if (cost != -1) {
                                    if (platformInView != 1) {
                                    } else {
                                        if (cost < bestCost) {
                                            bestCost = cost;
                                            targetPlatform = p;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // A shot needs a target, the player armed, the reload finished and a weapon.
            if (targetIndex == 99 || !armed || fireTimer != 0 || weaponType == 99) {
            } else {
                // Firing ends ability 4 at once.
                if (activeAbility == 4) {
                    activeAbility = 99;
                    abilityTimer = 0;
                    pulseScale = 0;
                }
                fireTimer = DELAYS[weaponType];
                // A roll above hitChances minus 18 per tile misses. Weapon 0 at distance 2 hits on
                // rolls 0 to 54, 55 in 100, and an enemy on the player's cell is always hit.
                int hit = Math.abs(random.nextInt() % 100) > hitChances[weaponType] - distance[targetIndex] * 18 ? 0 : 1;
                if (playerTileX == enemyX[targetIndex] && playerTileY == enemyY[targetIndex]) {
                    hit = 1;
                }
                if (hit != 0) {
                    damageDealt = (byte) (damageBase[weaponType] + Math.abs(random.nextInt() % damageBase[weaponType]));
                    unitStats[targetIndex][2] -= damageDealt;
                    // Weapon 2 also sets the target burning.
                    if (weaponType == 2) {
                        dying[targetIndex] = true;
                    }
                    if (activeAbility == 6) {
                        switch (enemyKind[targetIndex]) {
                            case 2:
                            case 3:
                            case TYPE_MOTORCYCLE:
                                unitStats[targetIndex][2] -= damageDealt;
                                damageDealt <<= 1;
                                break;
                            default:
                                break;
                        }
                    }
                    switch (enemyKind[targetIndex]) {
                        case 2:
                        case 3:
                        case TYPE_MOTORCYCLE:
                            spawnSparks(pixelX[targetIndex], pixelY[targetIndex], playerFacing, damageDealt);
                            break;
                        default:
                            spawnBlood(pixelX[targetIndex], pixelY[targetIndex], playerFacing, damageDealt, false);
                            break;
                    }
                    impactX = enemyX[targetIndex];
                    impactY = enemyY[targetIndex];
                    // A kill ends the method before the facing and engagement updates below.
                    if (unitStats[targetIndex][2] <= 0) {
                        killUnit(targetIndex);
                        return;
                    }
                    // Weapon 1 stuns kinds 2 and 3 and pushes other kinds one cell back, unless
                    // the target's behaviour is 1.
                    if (weaponType != 1 || unitStats[targetIndex][0] == 1) {
                    } else {
                        switch (enemyKind[targetIndex]) {
                        case 2:
                        case 3:
                            walking[targetIndex] = false;
                            unitState[targetIndex] = 4;
                            waitTimer[targetIndex] = 0;
                            break;
                        default:
                            // push the enemy one cell away from the player
                            byte dir = directionTo(impactX, impactY, playerTileX, playerTileY);
                            int dx = 0;
                            int dy = 0;
                            // dir points from the enemy toward the player, and each case takes the
                            // opposite step, so dir 2, the player to the right, pushes left.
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
                            // The push happens only into a cell isBlocked allows; otherwise the
                            // enemy stays where it is.
                            if (!isBlocked(impactX + dx, impactY + dy, false)) {
                                enemyX[targetIndex] += dx;
                                enemyY[targetIndex] += dy;
                                // The grid and the pixel position both move one 20-pixel cell.
                                // The 16.16 copies are rebuilt from the pixels, e.g. 37 << 16 =
                                // 2424832.
                                pixelX[targetIndex] += dx * 20;
                                pixelY[targetIndex] += dy * 20;
                                unitFixedX[targetIndex] = pixelX[targetIndex] << 16;
                                unitFixedY[targetIndex] = pixelY[targetIndex] << 16;
                                sightDirty = true;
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
                        impactX = enemyX[targetIndex];
                        impactY = enemyY[targetIndex];
                        // randX is -1, 0 or 1 because nextRandom can be negative, randY is 0 or 1,
                        // and a pair of zeros becomes 1, 0; a coin flip may swap the two. The loop
                        // ends only on a free cell, so one of those neighbours must be open.
                        byte randX = (byte) (nextRandom() % 2);
                        byte randY = (byte) Math.abs(random.nextInt() % 2);
                        if (randX + randY == 0) {
                            randX = 1;
                        }
                        if (Math.abs(random.nextInt() % 2) == 1) {
                            impactX += randX;
                            impactY += randY;
                        } else {
                            impactX += randY;
                            impactY += randX;
                        }
                        placed = 1;
                        if (playerTileX == impactX && playerTileY == impactY || isBlocked(impactX, impactY, true)) {
                            placed = 0;
                            continue;
                        }
                        for (int other = lastEnemy; other > -1; other--) {
                            if ((unitState[other] == 1 || unitState[other] == 4) && other != targetIndex && enemyX[other] == impactX && enemyY[other] == impactY) {
                                placed = 0;
                            }
                        }
                    }
                    // A missed shot can set off a platform on the cell where it lands.
                    detonateAt(impactX, impactY, 0);
                }
                lastTargetX = playerTileX;
                lastTargetY = playerTileY;
                facing[targetIndex] = directionTo(enemyX[targetIndex], enemyY[targetIndex], lastTargetX, lastTargetY);
                // The first hit on an enemy that is not engaged engages it and sets the player's
                // hurtTimer to 1000.
                if (engaged[targetIndex] != 1) {
                    hurtTimer = 1000;
                    engaged[targetIndex] = 1;
                    needsPath[targetIndex] = 1;
                }
                sightDirty = true;
            }
        }
    }

    /** Sets off the idle platform at (x, y) and, recursively, its neighbours; depth delays the later ones. */
    private static void detonateAt(byte x, byte y, int depth) {
        for (int platform = 0; platform < platformCount; platform++) {
            if (platformPhases[platform] == 0 && platformKinds[platform] != 2 && platformX[platform] == x && platformY[platform] == y) {
                spawnBurst(platformX[platform] * 20 + 10, platformY[platform] * 20 + 10);
                // A platform hit directly explodes now; one reached through the chain waits depth
                // * 400, so a neighbour at depth 1 goes after 400 and its own neighbour after 800.
                if (depth <= 0) {
                    // The phase is set before recursing, so this platform is out of phase 0 and
                    // the chain cannot set it off twice.
                    platformPhases[platform] = 2;
                } else {
                    platformPhases[platform] = 4;
                    phaseTimer[platform] = depth * 100 * 4;
                }
                // Mark slots 0-7 follow row order over the 8 neighbours, skipping the centre:
                // (-1,-1) is 0 and (1,1) is 7. updatePlatforms walks them in the same order.
                int markIndex = 0;
                byte[] marks = blastMarks[platform];
                for (int dy = -1; dy < 2; dy++) {
                    for (int dx = -1; dx < 2; dx++) {
                        if (dx != 0 || dy != 0) {
                            byte tile = getTileType((byte) (platformX[platform] + dx), (byte) (platformY[platform] + dy));
                            // Neighbours of category 1 or 5 stop the blast. Others are marked to
                            // burn, chain to any platform there, and set active enemies there
                            // dying.
                            if (tile == 1 || tile == 5) {
                            } else {
                                marks[markIndex] = 1;
                                detonateAt((byte) (platformX[platform] + dx), (byte) (platformY[platform] + dy), depth + 1);
                                for (int k = lastEnemy; k > -1; k--) {
                                    if ((unitState[k] == 1 || unitState[k] == 4) && enemyX[k] == platformX[platform] + dx && enemyY[k] == platformY[platform] + dy) {
                                        dying[k] = true;
                                    }
                                }
                            }
                            markIndex++;
                        }
                    }
                }
            }
        }
    }

    // --- Enemy Attacks ---

    /**
     * Enemy update: applies mode effects, turns enemies toward the player and
     * lets engaged enemies attack when their cooldown runs out.
     */
    private void updateEnemyAttacks(int delta) {
        for (int enemy = lastEnemy; enemy > -1; enemy--) {
            if (activeAbility != 99) {
                // Abilities 0 and 6 mark enemies within 3 for moveUnit's slowdown: ability 0 marks
                // ordinary kinds, ability 6 marks kinds 2, 3 and 6.
                if (activeAbility == 0 || activeAbility == 6) {
                    if (distance[enemy] != -1 && distance[enemy] <= 3) {
                        switch (enemyKind[enemy]) {
                            case 2:
                            case 3:
                            case TYPE_MOTORCYCLE:
                                if (activeAbility == 6) {
                                    modeEffect[enemy] = activeAbility;
                                    break;
                                } else {
                                    break;
                                }
                            default:
                                if (activeAbility == 0) {
                                    modeEffect[enemy] = activeAbility;
                                    break;
                                } else {
                                    break;
                                }
                        }
                    }
                }
            }
            // Units not engaged, out of sight range or not active stop attacking and lose their
            // alert timer.
            if (engaged[enemy] == 0 || distance[enemy] == -1 || unitState[enemy] != 1 && unitState[enemy] != 4) {
                attacking[enemy] = false;
                spottedTimer[enemy] = -1;
            } else {
                // spottedTimer only counts down while positive, so it can end below zero by up to
                // one delta.
                if (spottedTimer[enemy] > 0) {
                    spottedTimer[enemy] -= delta;
                }
                attackCooldown[enemy] -= delta;
                if (attackCooldown[enemy] <= 0) {
                    attackCooldown[enemy] = 0;
                }
                // A unit that sees the player faces it along the dominant axis; equal offsets give
                // a diagonal.
                if (visibility[enemy] == 1) {
                    if (Math.abs(playerTileY - enemyY[enemy]) > Math.abs(playerTileX - enemyX[enemy])) {
                        if (playerTileY - enemyY[enemy] > 0) {
                            facing[enemy] = 4;
                        } else {
                            facing[enemy] = 0;
                        }
                    } else if (Math.abs(playerTileX - enemyX[enemy]) > Math.abs(playerTileY - enemyY[enemy])) {
                        if (playerTileX - enemyX[enemy] > 0) {
                            facing[enemy] = 2;
                        } else {
                            facing[enemy] = 6;
                        }
                    } else if (playerTileX - enemyX[enemy] > 0 && playerTileY - enemyY[enemy] > 0) {
                        facing[enemy] = 3;
                    } else if (playerTileX - enemyX[enemy] > 0 && playerTileY - enemyY[enemy] < 0) {
                        facing[enemy] = 1;
                    } else if (playerTileX - enemyX[enemy] < 0 && playerTileY - enemyY[enemy] < 0) {
                        facing[enemy] = 7;
                    } else {
                        facing[enemy] = 5;
                    }
                }
                // Every engaged unit in range refreshes the last seen cell, whether or not it sees
                // the player.
                lastTargetX = playerTileX;
                lastTargetY = playerTileY;
                if (attackCooldown[enemy] == 0) {
                    // The interval is re-armed before the roll, so a miss waits a full interval
                    // too. unitStats[enemy][0] must be 0-3.
                    attackCooldown[enemy] = delayTable[unitStats[enemy][0]];
                    int chance = 0;
                    // Enemies with stat [0] of 2 or 3 only attack at distance 1 and then always
                    // hit. Others use enemyHitChance.
                    switch (unitStats[enemy][0]) {
                    case 2:
                    case 3:
                        if (distance[enemy] != 1) {
                            break;
                        } else {
                            chance = 100;
                            break;
                        }
                    default:
                        chance = enemyHitChance(enemy);
                        break;
                    }
                    if (moving) {
                        chance >>= 1;
                    }
                    // A roll above chance misses. Moving halves the chance, so kind 0 at distance
                    // 2 drops from 24 to 12.
                    if (Math.abs(random.nextInt() % 100) > chance) {
                    } else {
                        hurtTimer = 500;
                        // Damage is stat [4], halved under modeEffect 0 and quartered by ability
                        // 5, so 10 becomes 2. modeEffect 6 halves the new cooldown instead.
                        byte damage = unitStats[enemy][4];
                        if (modeEffect[enemy] != 99) {
                            switch (modeEffect[enemy]) {
                            case 0:
                                damage >>= 1;
                                break;
                            case 6:
                                attackCooldown[enemy] >>= 1;
                            default:
                                break;
                            }
                        }
                        if (activeAbility == 5) {
                            damage >>= 2;
                        }
                        spawnBlood(playerPixelX, playerPixelY, playerFacing, damage, true);
                        energy -= damage;
                        if (energy <= 0) {
                            startGameOver();
                        }
                        hudDirty = true;
                    }
                }
            }
        }
    }

    /**
     * Advances each platform through its phases and applies active blast areas
     * to the player and the enemies.
     */
    private void updatePlatforms(int delta) {
        for (int i = 0; i < platformCount; i++) {
            if (platformKinds[i] == 2) {
                // Kind 2 cycles by itself: 45 steps of just over 100 in phase 0, then a random
                // wait in phase 4.
                if (platformPhases[i] == 0) {
                    phaseTimer[i] += delta;
                    if (phaseTimer[i] <= 100) {
                    } else {
                        phaseTimer[i] = 0;
                        phaseCount[i]++;
                        if (phaseCount[i] < 45) {
                        } else {
                            phaseCount[i] = 0;
                            // -nextRandom() % 5000 lies in -4999..4999, so the wait starts between
                            // -9999 and -1 and ends when it counts up to 0.
                            phaseTimer[i] = -nextRandom() % 5000 - 5000;
                            platformPhases[i] = 4;
                        }
                    }
                } else if (platformPhases[i] == 4) {
                    phaseTimer[i] += delta;
                    if (phaseTimer[i] < 0) {
                    } else {
                        phaseCount[i] = 0;
                        phaseTimer[i] = 0;
                        platformPhases[i] = 0;
                    }
                }
            } else if (platformPhases[i] == 0 || platformPhases[i] == 3) {
            } else {
                // Phase 4 counts the chain delay down to 0, and the platform then enters phase 2
                // in the same frame.
                if (platformPhases[i] == 4) {
                    phaseTimer[i] -= delta;
                    if (phaseTimer[i] > 0) {
                    } else {
                        platformPhases[i] = 2;
                    }
                } else {
                    phaseTimer[i] += delta;
                }
                if (platformPhases[i] == 2) {
                    // Four explosion steps of just over 100 each, then the centre tile becomes 112
                    // or 106 by kind and the platform starts burning.
                    if (phaseTimer[i] <= 100) {
                    } else {
                        phaseTimer[i] = 0;
                        phaseCount[i]++;
                        if (phaseCount[i] < 4) {
                        } else {
                            phaseCount[i] = 0;
                            if (platformKinds[i] == 0) {
                                tileIndex[platformY[i] * mapCols + platformX[i]] = 112;
                            } else {
                                tileIndex[platformY[i] * mapCols + platformX[i]] = 106;
                            }
                            board.redrawTile(cameraOffset[0], cameraOffset[1], platformX[i], platformY[i]);
                            platformPhases[i] = 1;
                        }
                    }
                } else if (platformPhases[i] == 1) {
                    byte[] marks = blastMarks[i];
                    byte cell = 0;
                    for (int dy = -1; dy < 2; dy++) {
                        for (int dx = -1; dx < 2; dx++) {
                            // The centre cell and every neighbour marked 1 burn: the player there
                            // starts burning and active enemies there start dying.
                            if (dx == 0 && dy == 0 || (dx != 0 || dy != 0) && marks[cell] == 1) {
                                if (playerTileX == platformX[i] + dx && playerTileY == platformY[i] + dy) {
                                    burning = true;
                                    burnTimer = 0;
                                }
                                for (int k = lastEnemy; k > -1; k--) {
                                    // Enemies already dying are skipped, so dyingTimer is reset
                                    // only when the blast first catches them.
                                    if ((unitState[k] == 1 || unitState[k] == 4) && !dying[k] && enemyX[k] == platformX[i] + dx && enemyY[k] == platformY[i] + dy) {
                                        dying[k] = true;
                                        dyingTimer[k] = 0;
                                    }
                                }
                            }
                            // The counter advances only over neighbours, matching the mark order
                            // written by detonateAt.
                            if (dx != 0 || dy != 0) {
                                cell++;
                            }
                        }
                    }
                    if (phaseTimer[i] <= 100) {
                    } else {
                        phaseTimer[i] = 0;
                        phaseCount[i]++;
                        // Each burning step sets one random mark to 3, which no longer counts as
                        // 1, so the fire area shrinks over its 45 steps.
                        if (phaseCount[i] > phaseCount[i] - 8) {
                            blastMarks[i][Math.abs(random.nextInt() % 8)] = 3;
                        }
                        if (phaseCount[i] < 45) {
                        } else {
                            phaseCount[i] = 0;
                            platformPhases[i] = 3;
                        }
                    }
                }
            }
        }
    }

    /** Hit chance of an enemy in percent, reduced by its distance to the player. */
    private int enemyHitChance(int unit) {
        // Kind 0, with stat 30, at distance 2 gives 60 - 36 = 24.
        return (unitStats[unit][3] << 1) - distance[unit] * 18;
    }

    // the game level logic codes
    public final void update(int delta) {

        switch (levelState) {
            case 0: // normal game level

                // always advance by at least one unit of time
                if (delta < 1) {
                    delta = 1;
                }

                // radar screen
                if (activeAbility == 2) {
                    // The radar freezes messages, enemies, items and platforms; only the player's
                    // timers and input run.
                    tick(delta);
                    return;
                }

                // show the current message while its time runs
                if (dialogTime > 0) {
                    dialogTime -= delta;
                    // showQueuedMessage runs on every frame of dialogTime, and each call takes the
                    // next queued entry if one remains.
                    showQueuedMessage(delta);

                    // otherwise move on to the next queued entry
                } else {
                    if (renderer != null) {
                        renderer = null;
                    }
                    // With no message showing, processQueue hands the next entry to a dialog or
                    // message box.
                    processQueue();
                }

                tick(delta);

                // The enemy routines run in order: movement, sight, the player's shot, then enemy
                // attacks, so shots use this frame's sight distances.
                if (unitCount > 0) {
                    updateEnemies(delta);
                    updateThreats(delta);
                    updatePlayerAttack(delta);
                    updateEnemyAttacks(delta);
                }

                tickItems(delta);

                updatePlatforms(delta);

                tickSubsystems(delta);

                // leave the level
                if (exitPending && !messagesPending || forceFinish) {
                    // The exit wipe starts here; the default branch grows it on later frames.
                    levelState = 3;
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
		if (levelState == 3 || levelState == 2 || levelState == 4) {
            paintTransition(graphics);
		} else {
			// The full clear runs only while the current event is a MessageBox or a GameLevel.
			if (clearPending && (EventBus.current() instanceof MessageBox || EventBus.current() instanceof GameLevel)) {
				clearPending = false;
                graphics.setColor(0);
                graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
				graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
				hudDirty = true;
			}

			// draw the appropriate content within the viewport
            graphics.setClip(0, 0, viewWidth, viewHeight);

            // the radar replaces the whole map view
			if (activeAbility == 2) {
				paintRadar(graphics);
			} else {
				// Layers paint back to front: map, items, platforms, units, player, particles,
				// buildings, hints, then the dialog.
				board.paint(graphics, cameraOffset[0], cameraOffset[1], 0, 0);

                drawItems(graphics);

                paintPlatforms(graphics);
				drawUnits(graphics);

                drawPlayer(graphics);

                paintDots(graphics);

                if (buildingCount > 0) {
                    paintBuildings(graphics);
                }
				
				// hint sprites on the first level
                if (GameController.instance.activeLevel == 1 && !offerAccepted) {
                    int currentX, currentY;
                    // Hints sit at fixed world points and are drawn only near the view; the last
                    // two reuse the second one's y.
                    if (inBounds((currentX = 10 - cameraOffset[0] + halfWidth), (currentY = 120 - cameraOffset[1] + halfHeight), DIGIT_WIDTH << 1)) {
                        Resources.drawSprite(currentX, currentY, 643, graphics);
                    }
                    if (inBounds((currentX = 110 - cameraOffset[0] + halfWidth), (currentY = 20 - cameraOffset[1] + halfHeight), DIGIT_WIDTH << 1)) {
                        Resources.drawSprite(currentX, currentY, 644, graphics);
                    }
                    if (inBounds((currentX = 230 - cameraOffset[0] + halfWidth), currentY, DIGIT_WIDTH << 1)) {
                        Resources.drawSprite(currentX, currentY, 645, graphics);
                    }
                    if (inBounds((currentX = 470 - cameraOffset[0] + halfWidth), currentY, DIGIT_WIDTH << 1)) {
                        Resources.drawSprite(currentX, currentY, 646, graphics);
                    }
                }

                // the dialogue message
                if (dialogTime > 0 && renderer != null) {
                    paintDialog(graphics);
                }
			}

			// the status bars and buttons
            graphics.setClip(0, 0, viewWidth, viewHeight + PANEL_HEIGHT);
            // paintHud redraws only when hudDirty is set, so otherwise the panel keeps the pixels
            // drawn earlier.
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
        if (levelState == 2) {
            // wipeWidth is the width of each bar, so the screen is covered once wipeWidth
            // reaches half the screen width.
            graphics.fillRect(0, 0, wipeWidth, BaseCanvas.screenHeight);
            graphics.fillRect(BaseCanvas.screenWidth - wipeWidth, 0, wipeWidth, BaseCanvas.screenHeight);
            // blinds effect
        } else if (levelState == 3) {
            // Horizontal bands every tenth of the height, the right side shifted down by half a
            // band. With a height of 320 the bands are 32 apart and 17 high.
            for (int i = 0; i < BaseCanvas.screenHeight; i += BaseCanvas.screenHeight / 10) {
                graphics.fillRect(0, i, wipeWidth, 1 + BaseCanvas.screenHeight / 20);
                graphics.fillRect(BaseCanvas.screenWidth - wipeWidth, i + BaseCanvas.screenHeight / 20, wipeWidth, 1 + BaseCanvas.screenHeight / 20);
            }
            // otherwise black out the whole screen
        } else {
            graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        }
    }

    // game scene messages near the top
    private static void paintDialog(Graphics graphics) {

        graphics.setColor(0x1E190D);

        // With viewWidth 240, the box is 228 wide at x and y 6.
        int margin = viewWidth - ((viewWidth * 95) / 100); // 5% margin
        int rectX = margin >> 1; // position with margin
        int rectY = margin >> 1; // position with margin

        graphics.fillRect(rectX, rectY, (viewWidth * 95) / 100, renderer.height + 4);

        // border line
        graphics.setColor(0xBF9134);
        graphics.drawRect(rectX, rectY, (viewWidth * 95) / 100, renderer.height + 4);

        // actual string
        graphics.setColor(0xffffff);
        renderer.paint(graphics, rectX + 1, rectY + 2);
    }

    // single-pixel dots of the three point lists (positions in 18.14 fixed point)
    private static void paintDots(Graphics graphics) {
        int i;
        int x;
        int y;

        for (i = 0; i <= bloodDots.last; i++) {
            // A stored x of 163840 is 10 pixels after >> 14; the camera transform then gives the
            // screen position.
            x = (bloodDots.xs[i] >> 14) - cameraOffset[0] + halfWidth;
            y = (bloodDots.ys[i] >> 14) - cameraOffset[1] + halfHeight;
            graphics.setColor(0x770000);
            graphics.drawLine(x, y, x, y);
        }

        for (i = 0; i <= sparkDots.last; i++) {
            x = (sparkDots.xs[i] >> 14) - cameraOffset[0] + halfWidth;
            y = (sparkDots.ys[i] >> 14) - cameraOffset[1] + halfHeight;
            graphics.setColor(0xFFCC00);
            graphics.drawLine(x, y, x, y);
        }

        for (i = 0; i <= muzzleDots.last; i++) {
            x = (muzzleDots.xs[i] >> 14) - cameraOffset[0] + halfWidth;
            y = (muzzleDots.ys[i] >> 14) - cameraOffset[1] + halfHeight;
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
        byte scaleShift;

        for (i = 0; i < buildingCount; i++) {

            // building types above 123 are scaled by 2, the others by 4
            if (buildingTypes[i] > 123) {
                scaleShift = 1;
            } else {
                scaleShift = 2;
            }
            compensation = 0;

            // scaled camera position minus the screen centre
            x = compensation + (cameraOffset[0] << scaleShift) - halfWidth;
            y = compensation + (cameraOffset[1] << scaleShift) - halfHeight;

            // horizontal run
            if ((buildingMinX[i] - buildingEndX[i]) != 0) {
                // A horizontal run draws (end - min) << scaleShift sprites 20 apart, starting from
                // the min cell scaled the same way. With scaleShift 2, a run from x 1 to 3 draws 8
                // sprites from world x 90 on the scaled plane.
                for (j = 0; j < ((buildingEndX[i] - buildingMinX[i]) << scaleShift); j++) {

                    tx = compensation + (buildingMinX[i] << scaleShift) * 20 + j * 20 + 10 - x;
                    ty = compensation + (buildingMinY[i] << scaleShift) * 20 + 10 - y;

                    if (!inBounds(tx, ty, 20)) {
                        continue;
                    }

                    // Types above 123 also draw the next sprite id first, under the main one.
                    if (scaleShift == 1) {
                        Resources.drawSprite(tx, ty, buildingTypes[i] + 1, graphics);
                    }
                    Resources.drawSprite(tx, ty, buildingTypes[i], graphics);
                }

                // otherwise vertical run
            } else {
                for (j = 0; j < ((buildingEndY[i] - buildingMinY[i]) << scaleShift); j++) {

                    tx = compensation + (buildingMinX[i] << scaleShift) * 20 + 10 - x;
                    ty = compensation + (buildingMinY[i] << scaleShift) * 20 + j * 20 + 10 - y;

                    // out of sight?
                    if (!inBounds(tx, ty, 20)) {
                        continue;
                    } else {
                        // Vertical runs add the extra sprite only for types 130 and 124.
                        if ((scaleShift == 1 && buildingTypes[i] == 130) || (buildingTypes[i] == 124)) {
                            Resources.drawSprite(tx, ty, buildingTypes[i] + 1, graphics);
                        }
                        Resources.drawSprite(tx, ty, buildingTypes[i], graphics);
                    }
                }
            }
        }
    }

    // platforms, their marks and the selection frame
    private void paintPlatforms(Graphics graphics) {
        int x, y;
        int tx, ty;
        int i, k, sprite;

        for (i = 0; i < platformCount; i++) {
            // Kind 2 shows an animated sprite only while idle in phase 0.
            if (platformKinds[i] == 2) {
                if (platformPhases[i] == 0) {
                    x = platformX[i] * 20 + 10 - cameraOffset[0] + halfWidth;
                    y = platformY[i] * 20 + 10 - cameraOffset[1] + halfHeight;

                    if (!inBounds(x, y, 10)) {
                        continue;
                    }
                    Resources.drawSprite(x, (y - 5), 151 + (phaseCount[i] % 3), graphics);
                }
            } else {
                switch (platformPhases[i]) {
                    case 0:
                    case 1:
                    case 2: {
                        x = platformX[i] * 20 - cameraOffset[0] + halfWidth;
                        y = platformY[i] * 20 - cameraOffset[1] + halfHeight;

                        // An idle platform shows brackets only when it is the target; phases 3 and
                        // 4 draw nothing.
                        if (platformPhases[i] == 0) {
                            if (targetPlatform == i) {
                                graphics.setColor(0xFFCC00);
                                drawCornerBrackets(x + 10, y + 10, 20, 20, graphics);
                            }

                        } else {
                            k = 0;

                            // one flag per neighbouring cell, centre excluded
                            byte[] marks = blastMarks[i];

                            for (int yy = -1; yy < 2; yy++) {
                                for (int xx = -1; xx < 2; xx++) {
                                    sprite = -1;
                                    tx = 0;
                                    ty = 0;

                                    if ((((xx == 0) && (yy == 0)) || ((xx != 0) || (yy != 0)) && (marks[k] == 1))) {

                                        tx = x + (xx * 20 + 10);
                                        ty = y + (yy * 20 + 10);

                                        // While exploding, sprite 147 + phaseCount shows steps 0
                                        // to 3. The corner pieces, k 0 and 5 on the left and 2 and
                                        // 7 on the right, move 10 toward the centre column and 5
                                        // toward the centre row; burning cells cycle sprites 151
                                        // to 153.
                                        if (platformPhases[i] == 2) {

                                            sprite = 147 + phaseCount[i];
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
                                            sprite = 151 + phaseCount[i] % 3;
                                        }
                                    }
                                    // if a valid dot, draw it
                                    if (sprite != -1) {
                                        Resources.drawSprite(tx, ty, sprite, graphics);
                                    }
                                    // the centre cell has no flag
                                    if ((xx != 0) || (yy != 0)) {
                                        k++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // the back button in the lower left corner
    private void paintBackButton(Graphics graphics) {
        if (EventBus.current() == this) {
            Resources.drawSprite(2, (BaseCanvas.screenHeight - 2 - Resources.spriteInfo(133, 3)), 133, graphics);
        }
    }

    // the status panel below the view
    private static void paintHud(Graphics g) {

        if (hudDirty) {

            g.setColor(0);
            g.fillRect(0, BAR_TOP, viewWidth, PANEL_HEIGHT);

            // bar lengths in 16.16 fixed point
            int barSpan = (barRight - BAR_LEFT);
            // Fixed point 16.16: maxEnergy is taken as a percentage of the bar span. For example,
            // maxEnergy 50 with a span of 100 gives (50<<16)/100 = 32768, times 100, shifted down
            // 16, so 50 pixels. The product must fit an int, so maxEnergy up to 127 allows a span
            // of about 258.
            int totalLen = (maxEnergy << 16) / 100 * barSpan >> 16;
            // The current length is energy's share of totalLen. For example, energy 25 of
            // maxEnergy 50 on a 50 pixel bar gives 25. maxEnergy must be nonzero or the division
            // throws.
            int curLen = (energy << 16) / maxEnergy * totalLen >> 16;
            if (energy > 0 && curLen <= 0) {
                curLen = 1;
            }
            int bombMaxLen = (maxBombs << 16) / 100 * barSpan >> 16;
            // Same scaling as the first bar: bombCount against maxBombs, and maxBombs must be
            // nonzero.
            int bombCurLen = (bombCount << 16) / maxBombs * bombMaxLen >> 16;

            // panel background and empty bars
            for (int i = 0; i < segmentCount; i++) {
                // Background segments for the panel strips and both empty bars span the whole
                // width.
                Resources.drawSprite(BAR_LEFT + SEGMENT_WIDTH * i, viewHeight + PANEL_HEIGHT - Resources.spriteInfo(634, 3), 634, g);
                Resources.drawSprite(BAR_LEFT + SEGMENT_WIDTH * i, viewHeight, 653, g);
                Resources.drawSprite(BAR_LEFT + SEGMENT_WIDTH * i, BAR_TOP, 630, g);
                Resources.drawSprite(BAR_LEFT + SEGMENT_WIDTH * i, barMidY, 630, g);
            }
            // first bar: maximum, then current value
            g.setClip(BAR_LEFT, BAR_TOP, totalLen, 20);
            // Each bar draws whole segment sprites clipped to its length, first the maximum and
            // then the current value over it.
            for (int i = 0; i < (totalLen / SEGMENT_WIDTH) + 1; i++) {
                Resources.drawSprite(BAR_LEFT + SEGMENT_WIDTH * i, BAR_TOP, 631, g);
            }
            g.setClip(BAR_LEFT, BAR_TOP, curLen, 20);
            for (int i = 0; i < (curLen / SEGMENT_WIDTH) + 1; i++) {
                Resources.drawSprite(BAR_LEFT + SEGMENT_WIDTH * i, BAR_TOP, 632, g);
            }
            // second bar: maximum, then current value
            g.setClip(BAR_LEFT, barMidY, bombMaxLen, 20);
            for (int i = 0; i < (bombMaxLen / SEGMENT_WIDTH) + 1; i++) {
                Resources.drawSprite(BAR_LEFT + SEGMENT_WIDTH * i, barMidY, 631, g);
            }
            g.setClip(BAR_LEFT, barMidY, bombCurLen, 20);
            for (int i = 0; i < (bombCurLen / SEGMENT_WIDTH) + 1; i++) {
                Resources.drawSprite(BAR_LEFT + SEGMENT_WIDTH * i, barMidY, 633, g);
            }

            g.setClip(0, viewHeight, viewWidth, viewHeight + PANEL_HEIGHT);

            // panel ends
            Resources.drawSprite(0, viewHeight, 628, g);
            Resources.drawSprite(barRight, viewHeight, 629, g);

            int num;
            // marker for the cost of the current item
            num = (itemCosts[currentSlot] << 16) / maxEnergy * totalLen >> 16;
            // The marker puts the slot's bomb cost on the second bar, scaled like the first bar. A
            // cost of 20 with maxEnergy 50 on a 50-pixel total lands 19 pixels in, the fixed-point
            // division rounding down.
            num = BAR_LEFT + num;

            g.setColor(0xffffff);
            g.drawLine(num, barMidY, num, barMidY + markerLength);

            // alert icon
            if (armed && (weaponType != 99)) {

                // Weapon icon 654, 655 or 656 for weapon 0, 1 or 2, drawn only while armed.
                num = 654;
                if (weaponType == 2) {
                    num = 656;
                } else if (weaponType == 1) {
                    num = 655;
                }

                Resources.drawSprite(viewWidth - (Resources.spriteInfo(629, 2) >> 1), viewHeight + (PANEL_HEIGHT >> 1), num, g);
            }

            num = halfWidth - (Resources.spriteInfo(657, 2) << 1);
            Resources.drawSprite(num, viewHeight + PANEL_HEIGHT, 657, g);

            num += Resources.spriteInfo(657, 2) + 5;
            // the score digits are drawn from the last one leftwards
            int x = num + (DIGIT_WIDTH * (String.valueOf(score).length() >> 1)) - (DIGIT_WIDTH >> 1);

            // For score 305 the digits 5, 0 and 3 are drawn right to left from x, and a zero digit
            // uses sprite 652 rather than 642.
            if (score == 0) {
                Resources.drawSprite(x, viewHeight + PANEL_HEIGHT, 652, g);
            } else {
                for (int n = score; n != 0; ) {
                    num = n % 10;
                    Resources.drawSprite(x, viewHeight + PANEL_HEIGHT, num != 0 ? (642 + (num)) : 652, g);
                    n /= 10;
                    x -= DIGIT_WIDTH;
                }
            }

            if (currentSlot != 99) {
                // Slot icon 635 + currentSlot sits at the left panel end.
                Resources.drawSprite(Resources.spriteInfo(628, 2) >> 1, viewHeight + (PANEL_HEIGHT >> 1), 635 + currentSlot, g);
            }
            hudDirty = false;
        }
    }

    // the radar map while scanning
    private static void paintRadar(Graphics g) {

        g.setColor(0x3300);
        g.fillRect(0, 0, viewWidth, viewHeight);

        byte col = 0;
        byte row = 0;

        // sweep angle, turning as the scan time runs
        int rot = 90 - 360 * pulseScale / durations[currentSlot];

        // the map is centred on the player's cell
        int offX = halfWidth - ((mapCols * radarCellSize) >> 1) + ((mapCols >> 1) - playerTileX) * radarCellSize;
        // With mapCols 30, radarCellSize 12 and the player in column 5, offX is halfWidth - 180 +
        // 120, so the player's column starts at halfWidth.
        int offY = halfHeight - ((mapRows * radarCellSize) >> 1) + ((mapRows >> 1) - playerTileY) * radarCellSize;

        int y = 0;
        int x;

        // free tiles
        g.setColor(0x00CC00);
        for (int j = 0; j < tileIndex.length; j++) {
            x = radarCellSize * (j % mapCols) + offX;
            y = radarCellSize * (j / mapCols) + offY;

            byte visible = 1;
            // Tiles beyond the right or bottom edge and those in quarter-planes the sweep has not
            // reached are skipped; only category-0 tiles are filled.
            if (x > viewWidth || y > viewHeight) {
                visible = 0;
            }
            // skip tiles outside the swept part
            if (((rot < 90) && (rot > -45) && ((x) < halfWidth)) || ((rot <= -90) && (rot >= -225) && ((x) > halfWidth))
                    || ((rot < 0) && (rot > -135) && ((y) < halfHeight)) || ((rot <= -180) && (rot >= -270) && ((y) > halfHeight))
                    || ((rot < 90) && (rot >= 45) && ((y) > halfHeight))) {
                visible = 0;
            }

            if (visible != 0 && collisionTable[tileIndex[j]] == 0) {
                g.fillRect(x, y, radarCellSize, radarCellSize);
            }

            if (col == mapCols) {
                col = 0;
                y = ++row * radarCellSize + offY;
            }
            col++;
        }

        // the enemies (as dots)
        g.setColor(0xFF0000);
        // Active units show red and enabled, untouched talk points yellow, both drawn over the
        // tiles.
        for (int i = lastEnemy; i > -1; i--) {
            if ((unitState[i] == 1) || (unitState[i] == 4)) {
                x = (enemyY[i] * mapCols + enemyX[i]);
                g.fillRect(offX + radarCellSize * (x % mapCols), offY + radarCellSize * (x / mapCols), radarCellSize, radarCellSize);
            }
        }
        // the items of type 7 (as dots)
        g.setColor(0xFFFF00);
        for (int i = 0; i < itemCount; i++) {
            if ((itemActive[i]) && (!itemToggled[i]) && (itemEnabled[i]) && (itemTypes[i] == 7)) {
                x = (hitMinY[i] * mapCols + hitMinX[i]);
                g.fillRect(offX + radarCellSize * (x % mapCols), offY + radarCellSize * (x / mapCols), radarCellSize, radarCellSize);
            }
        }

        // cover the part not swept yet
        g.setColor(0x0);
        // The black arc covers 315 degrees from rot, so only the 45 degrees clockwise of rot stays
        // visible.
        g.fillArc(-halfWidth >> 1, -halfWidth >> 1, viewWidth + halfWidth, viewHeight + halfWidth, rot, 315);

        // cross hair and range rings
        g.setColor(0x99FF99);
        g.drawLine(halfWidth - 4, halfHeight, halfWidth + 4, halfHeight);
        g.drawLine(halfWidth, halfHeight - 4, halfWidth, halfHeight + 4);
        // Rings at radii n, n / 2 and n / 3 around the centre.
        int n = halfWidth - radarCellSize;
        for (int i = 1; i < 4; i++) {
            g.drawArc(halfWidth - (n / i), halfHeight - (n / i), (n << 1) / i, (n << 1) / i, 0, 360);
        }
    }

    private static final int TYPE_MOTORCYCLE = 6;

    private static void drawUnits(Graphics graphics) {
        // first pass: type-6 units
        for (int i = unitCount - 1; i > -1; --i) {
            if (enemyKind[i] == TYPE_MOTORCYCLE) {
                int x = pixelX[i] - cameraOffset[0] + halfWidth;
                int y = pixelY[i] - cameraOffset[1] + halfHeight;
                if (inBounds(x, y, 15)) {
                    // Wrecks in state 2 draw flicker sprites 147 to 150 twice, offset, over the
                    // shadow; state 3 draws the shadow alone, and state 5 adds pickup sprite 157.
                    if (unitState[i] == 2) {
                        if (unit18Triggered) {
                            // While unit18Triggered is set, units whose unitIds are 17 or 18 draw no
                            // shadow 399 at all.
                            if ((unitIds[i] != 17) && (unitIds[i] != 18))
                                Resources.drawSprite(x, y, 399, graphics);
                        } else
                            Resources.drawSprite(x, y, 399, graphics);
                        Resources.drawSprite(x + 3, y + 2, 147 + (frame[i] % 4), graphics);
                        Resources.drawSprite(x - 3, y - 2, 147 + (frame[i] % 4), graphics);
                    } else 
                        if (unitState[i] == 3) {
                            if (unit18Triggered) {
                                if ((unitIds[i] != 17) && (unitIds[i] != 18))
                                    Resources.drawSprite(x, y, 399, graphics);
                            } else
                                Resources.drawSprite(x, y, 399, graphics);
                        } else 
                            if (unitState[i] == 5) {
                                if (unit18Triggered) {
                                    if ((unitIds[i] != 17) && (unitIds[i] != 18)) {
                                        Resources.drawSprite(x, y, 399, graphics);
                                        Resources.drawSprite(x, y, 157, graphics);
                                    }
                                } else {
                                    Resources.drawSprite(x, y, 399, graphics);
                                    Resources.drawSprite(x, y, 157, graphics);
                                }
                            } else 
                                if ((unitState[i] == 1) || (unitState[i] == 4)) {
                                    int resourceId = -1;
                                    int nearBackSprite = -1;
                                    int attackBackSprite = -1;
                                    int attackFrontSprite = -1;
                                    int bodyY = y - (Resources.spriteInfo(399, 5) >> 1);
                                    // Facing folds to four views: 0 for up, 1 for facings 1 to 3,
                                    // 2 for down, 3 for facings 5 to 7.
                                    switch ((facing[i] < 1) ? 0 : ((facing[i] < 4) ? 1 : ((facing[i] > 4) ? 3 : 2))) {
                                        case 0 :
                                            resourceId = 395;
                                            attackFrontSprite = 403;
                                            attackBackSprite = 404;
                                            break;
                                        case 1 :
                                            resourceId = 397;
                                            attackFrontSprite = 408;
                                            attackBackSprite = 407;
                                            break;
                                        case 2 :
                                            resourceId = 391;
                                            attackFrontSprite = 401;
                                            attackBackSprite = 402;
                                            // Set only for facing code 2; drawn over shadow 399 and
                                            // under the body.
                                            nearBackSprite = 400;
                                            break;
                                        case 3 :
                                            resourceId = 393;
                                            attackFrontSprite = 406;
                                            attackBackSprite = 405;
                                            break;
                                    }
                                    if (unit18Triggered) {
                                        if ((unitIds[i] != 17) && (unitIds[i] != 18))
                                            Resources.drawSprite(x, bodyY, resourceId, graphics);
                                    } else
                                        Resources.drawSprite(x, bodyY, resourceId, graphics);
                                    if (dying[i])
                                        Resources.drawSprite(x, bodyY, 151 + (dyingStep[i] % 3), graphics);
                                    // A positive spottedTimer shows sprites 154 and 155 in place of
                                    // the health bar. The bar appears only when engaged is exactly
                                    // 1.
                                    if (spottedTimer[i] > 0) {
                                        Resources.drawSprite(x, bodyY - 20, 154, graphics);
                                        Resources.drawSprite(x, bodyY - 20, 155, graphics);
                                    } else 
                                        if ((engaged[i]) == 1) {
                                            graphics.setColor(0);
                                            byte totalHP = kindStats[enemyKind[i]][2];
                                            byte healthSegments = unitStats[i][2];
                                            graphics.drawRect(x - 10, bodyY - 20, 20, 4);
                                            // Shifting an int by 32 uses only the low five bits of
                                            // the count, so this shift is by 0 and w is ten times
                                            // the whole quotient totalHP / health. Health 30 of 60
                                            // gives 20, and 100 - 20 = 80 takes the middle colour;
                                            // full health gives 90 and the first.
                                            int w = ((totalHP << 16) / (healthSegments << 16) * 10) >> 32;
                                            w = 100 - w;
                                            if (w > 80)
                                                graphics.setColor(3394611);
                                            else 
                                                if (w > 60)
                                                    graphics.setColor(16752640);
                                                else
                                                    graphics.setColor(15220480);
                                            // The fill is health's share of 19 pixels: 30 of 60
                                            // gives 9.
                                            w = ((healthSegments << 16) / totalHP * 19) >> 16;
                                            graphics.fillRect((x - 10) + 1, (bodyY - 20) + 1, w, 3);
                                        }
                                    if (!unit18Triggered) {
                                        Resources.drawSprite(x, bodyY, 399, graphics);
                                        if (nearBackSprite != -1)
                                            Resources.drawSprite(x, bodyY, nearBackSprite, graphics);
                                        Resources.drawSprite(x, bodyY, resourceId, graphics);
                                        if (targetIndex == i) {
                                            graphics.setColor(16752640);
                                            drawCornerBrackets(x, bodyY, 20, 20, graphics);
                                        }
                                    }
                                    // The overlays and the cursor line appear only while attackCooldown
                                    // is above 100 less than the unit's delayTable entry.
                                    if (attacking[i] && ((attackCooldown[i] > (delayTable[unitStats[i][0]] - 100)))) {
                                        if (!unit18Triggered) {
                                            if (attackBackSprite != -1)
                                                Resources.drawSprite(x, bodyY, attackBackSprite, graphics);
                                            if (attackFrontSprite != -1)
                                                Resources.drawSprite(x, bodyY, attackFrontSprite, graphics);
                                        }
                                        // The cursor line is drawn only while unit18Triggered is set. The
                                        // sprite overlays above are drawn only while it is not.
                                        if (unit18Triggered && ((attackCooldown[i] > (delayTable[unitStats[i][0]] - 100)))) {
                                            int tx = playerPixelX - cameraOffset[0] + halfWidth;
                                            int ty = playerPixelY - cameraOffset[1] + halfHeight;
                                            graphics.setColor(7196150);
                                            int lineAngle = 0;
                                            if ((playerPixelX > pixelX[i]) && (playerPixelY > pixelY[i]))
                                                lineAngle = -45;
                                            else 
                                                if ((playerPixelX > pixelX[i]) && (playerPixelY < pixelY[i]))
                                                    lineAngle = 45;
                                                else 
                                                    if ((playerPixelX < pixelX[i]) && (playerPixelY < pixelY[i]))
                                                        lineAngle = -225;
                                                    else
                                                        lineAngle = -135;
                                            // jitter, the step limit in drawScribble, is a quarter
                                            // of bodyY. bodyY must stay outside -3..3, since a
                                            // zero quarter would be a modulo divisor.
                                            int jitter = bodyY / 4;
                                            drawScribble(x, bodyY, tx, ty, 6, lineAngle, jitter, graphics);
                                        }
                                    }
                                }
                }
            }
        }
        // second pass: every other unit type; sprite ids are picked by type, facing and animation frame
        for (int i = unitCount - 1; i > -1; --i) {
            if (enemyKind[i] != TYPE_MOTORCYCLE) {
                int x = pixelX[i] - cameraOffset[0] + halfWidth;
                int y = pixelY[i] - cameraOffset[1] + halfHeight;
                // inBounds with margin 15 skips units well outside the view.
                if (inBounds(x, y, 15)) {
                    if (unitState[i] == 2) {
                        Resources.drawSprite(x + 3, y + 2, 147 + (frame[i] % 4), graphics);
                        Resources.drawSprite(x - 3, y - 2, 147 + (frame[i] % 4), graphics);
                    } else 
                        if (unitState[i] == 3) {
                            // Dead kinds 2 and 3 draw nothing, kinds 5 and 7 draw sprite 166, and
                            // the rest draw 159.
                            switch (enemyKind[i]) {
                                case 2 :
                                case 3 :
                                    break;
                                case 5 :
                                case 7 :
                                    Resources.drawSprite(x, y, 166, graphics);
                                    break;
                                default :
                                    Resources.drawSprite(x, y, 159, graphics);
                                    break;
                            }
                        } else 
                            if (unitState[i] == 5) {
                                Resources.drawSprite(x, y, 157, graphics);
                            } else 
                                if ((unitState[i] == 1) || (unitState[i] == 4)) {
                                    // 999 marks a layer as absent, and every optional draw below
                                    // checks for it. A kind outside 0 to 8 leaves resourceId at
                                    // 999, and that value still reaches Resources.spriteInfo and
                                    // drawSprite.
                                    int resourceId = 999;
                                    int backSprite = 999;
                                    int farBackSprite = 999;
                                    int nearBackSprite = 999;
                                    int overlaySprite = 999;
                                    int attackBackSprite = 999;
                                    int attackFrontSprite = 999;
                                    int frontSprite = 999;
                                    int dir = (facing[i] < 1) ? 0 : ((facing[i] < 4) ? 1 : ((facing[i] > 4) ? 3 : 2));
                                    int verticalOffset = 0;
                                    int shadowOffset = 0;
                                    int frontDrawnBehind = 0;
                                    // Each kind picks its layer sprites per view; some side views
                                    // of kinds 2 and 3 also shift x by 5.
                                    switch (enemyKind[i]) {
                                        case 0 :
                                        case 1 :
                                            if (enemyKind[i] == 0) {
                                                switch (dir) {
                                                    case 0 :
                                                        resourceId = 411;
                                                        farBackSprite = 432;
                                                        backSprite = 429;
                                                        overlaySprite = 435;
                                                        attackFrontSprite = 451;
                                                        attackBackSprite = 452;
                                                        frontSprite = 444;
                                                        break;
                                                    case 1 :
                                                        resourceId = 412;
                                                        farBackSprite = 438;
                                                        overlaySprite = 441;
                                                        attackFrontSprite = 453;
                                                        attackBackSprite = 454;
                                                        frontSprite = 446;
                                                        break;
                                                    case 2 :
                                                        resourceId = 409;
                                                        farBackSprite = 416;
                                                        backSprite = 413;
                                                        overlaySprite = 419;
                                                        attackFrontSprite = 447;
                                                        attackBackSprite = 448;
                                                        frontSprite = 444;
                                                        break;
                                                    case 3 :
                                                        resourceId = 410;
                                                        farBackSprite = 423;
                                                        overlaySprite = 426;
                                                        attackFrontSprite = 449;
                                                        attackBackSprite = 450;
                                                        frontSprite = 445;
                                                        break;
                                                    default :
                                                        break;
                                                }
                                                shadowOffset = 6;
                                            } else {
                                                switch (dir) {
                                                    case 0 :
                                                        resourceId = 457;
                                                        farBackSprite = 487;
                                                        backSprite = 484;
                                                        overlaySprite = 465;
                                                        attackFrontSprite = 495;
                                                        frontSprite = 474;
                                                        break;
                                                    case 1 :
                                                        resourceId = 458;
                                                        farBackSprite = 490;
                                                        overlaySprite = 468;
                                                        attackFrontSprite = 496;
                                                        frontSprite = 473;
                                                        break;
                                                    case 2 :
                                                        resourceId = 455;
                                                        farBackSprite = 478;
                                                        backSprite = 475;
                                                        overlaySprite = 459;
                                                        attackFrontSprite = 493;
                                                        frontSprite = 471;
                                                        break;
                                                    case 3 :
                                                        resourceId = 456;
                                                        farBackSprite = 481;
                                                        overlaySprite = 462;
                                                        attackFrontSprite = 494;
                                                        frontSprite = 472;
                                                        break;
                                                    default :
                                                        break;
                                                }
                                                shadowOffset = 5;
                                            }
                                            // Walking kinds 0 and 1 alternate the overlay every
                                            // frame. Their legs step through three sprites, frame
                                            // 3 reusing the second.
                                            if (walking[i]) {
                                                overlaySprite += frame[i] % 2;
                                                if (frame[i] == 3) {
                                                    if ((dir == 0) || (dir == 2))
                                                        backSprite++;
                                                    farBackSprite++;
                                                    break;
                                                }
                                                if ((dir == 0) || (dir == 2))
                                                    backSprite += frame[i] % 3;
                                                farBackSprite += frame[i] % 3;
                                            }
                                            break;
                                        case 2 :
                                            switch (dir) {
                                                case 0 :
                                                    resourceId = 365;
                                                    farBackSprite = 382;
                                                    backSprite = 381;
                                                    nearBackSprite = 375;
                                                    attackFrontSprite = 386;
                                                    attackBackSprite = 385;
                                                    frontSprite = 376;
                                                    break;
                                                case 1 :
                                                    resourceId = 367;
                                                    farBackSprite = 379;
                                                    backSprite = 380;
                                                    attackFrontSprite = 389;
                                                    attackBackSprite = 390;
                                                    frontSprite = 377;
                                                    x += 5;
                                                    break;
                                                case 2 :
                                                    resourceId = 361;
                                                    farBackSprite = 378;
                                                    backSprite = 371;
                                                    nearBackSprite = 374;
                                                    attackFrontSprite = 384;
                                                    attackBackSprite = 383;
                                                    frontSprite = 369;
                                                    x -= 5;
                                                    break;
                                                case 3 :
                                                    resourceId = 363;
                                                    farBackSprite = 373;
                                                    backSprite = 372;
                                                    attackFrontSprite = 387;
                                                    attackBackSprite = 388;
                                                    frontSprite = 370;
                                                    break;
                                                default :
                                                    break;
                                            }
                                            shadowOffset = 7;
                                            // Read before the idle blink below sets farBackSprite
                                            // to 999, so the height always comes from the real
                                            // sprite and the body does not jump between frames.
                                            verticalOffset = Resources.spriteInfo(farBackSprite, 3);
                                            if (dying[i])
                                                Resources.drawSprite(x, y - 7, 151 + (dyingStep[i] % 3), graphics);
                                            // frontSprite is drawn here, behind the body, instead of in the layer pass below
                                            frontDrawnBehind = 1;
                                            // Drawn before the shadow and body, so it sits
                                            // underneath them. Unlike the layer pass, this draw is
                                            // not gated on unit18Triggered.
                                            Resources.drawSprite(x, y - ((Resources.spriteInfo(resourceId, 3) + verticalOffset) >> 1), frontSprite, graphics);
                                            if (walking[i] && (frame[i] % 2) != 0) {
                                                farBackSprite = 999;
                                                backSprite = 999;
                                            }
                                            break;
                                        case 3 :
                                            switch (dir) {
                                                case 0 :
                                                    resourceId = 319;
                                                    farBackSprite = 344;
                                                    backSprite = 341;
                                                    nearBackSprite = 328;
                                                    attackFrontSprite = 358;
                                                    attackBackSprite = 354;
                                                    break;
                                                case 1 :
                                                    resourceId = 323;
                                                    farBackSprite = 347;
                                                    backSprite = 350;
                                                    attackFrontSprite = 356;
                                                    attackBackSprite = 360;
                                                    x += 5;
                                                    break;
                                                case 2 :
                                                    resourceId = 311;
                                                    farBackSprite = 332;
                                                    backSprite = 329;
                                                    nearBackSprite = 327;
                                                    attackFrontSprite = 357;
                                                    attackBackSprite = 353;
                                                    x -= 5;
                                                    break;
                                                case 3 :
                                                    resourceId = 315;
                                                    farBackSprite = 335;
                                                    backSprite = 338;
                                                    attackFrontSprite = 355;
                                                    attackBackSprite = 359;
                                                    break;
                                                default :
                                                    break;
                                            }
                                            // Walking kind 3 moves body and legs together: odd
                                            // frames use +1, frame 2 uses +2 and frame 0 the base.
                                            if (walking[i]) {
                                                if ((frame[i] % 2) != 0) {
                                                    resourceId++;
                                                    farBackSprite++;
                                                    backSprite++;
                                                } else {
                                                    resourceId += frame[i] % 3;
                                                    farBackSprite += frame[i] % 3;
                                                    backSprite += frame[i] % 3;
                                                }
                                            }
                                            shadowOffset = 3;
                                            break;
                                        case 4 :
                                            switch (dir) {
                                                case 0 :
                                                    resourceId = 525;
                                                    farBackSprite = 539;
                                                    backSprite = 538;
                                                    attackFrontSprite = 543;
                                                    frontSprite = 517;
                                                    overlaySprite = 505;
                                                    break;
                                                case 1 :
                                                    resourceId = 527;
                                                    farBackSprite = 540;
                                                    nearBackSprite = 533;
                                                    attackFrontSprite = 544;
                                                    attackBackSprite = 534;
                                                    frontSprite = 519;
                                                    overlaySprite = 509;
                                                    break;
                                                case 2 :
                                                    resourceId = 521;
                                                    farBackSprite = 536;
                                                    backSprite = 535;
                                                    nearBackSprite = 529;
                                                    attackFrontSprite = 541;
                                                    attackBackSprite = 530;
                                                    frontSprite = 513;
                                                    overlaySprite = 501;
                                                    break;
                                                case 3 :
                                                    resourceId = 523;
                                                    farBackSprite = 537;
                                                    nearBackSprite = 531;
                                                    attackFrontSprite = 542;
                                                    attackBackSprite = 532;
                                                    frontSprite = 515;
                                                    overlaySprite = 497;
                                                    break;
                                                default :
                                                    break;
                                            }
                                            // An active unit on frame 3 moves body and frontSprite
                                            // to the next sprite and the overlay by 3. Otherwise
                                            // the overlay cycles by frame % 3, so frame 3 falls
                                            // back to offset 0.
                                            if (attacking[i] && frame[i] == 3) {
                                                frontSprite++;
                                                overlaySprite += 3;
                                                resourceId++;
                                            } else {
                                                overlaySprite += frame[i] % 3;
                                            }
                                            shadowOffset = 5;
                                            break;
                                        case 5 :
                                            resourceId = 545;
                                            nearBackSprite = 546;
                                            frontSprite = 553;
                                            farBackSprite = 549;
                                            attackFrontSprite = 547;
                                            verticalOffset = -10;
                                            if (!attacking[i]) {
                                                if ((frame[i] != 3) && (frame[i] != 2)) {
                                                    break;
                                                }
                                                farBackSprite++;
                                                frontSprite++;
                                                break;
                                            }
                                            // While active, the frame alternates between 547 and
                                            // 548 and farBackSprite is hidden. While inactive, only
                                            // frames 2 and 3 step farBackSprite and frontSprite by
                                            // one.
                                            attackFrontSprite = 547 + (frame[i] % 2);
                                            farBackSprite = 999;
                                            break;
                                        case 7 :
                                            switch (dir) {
                                                case 0 :
                                                    resourceId = 584;
                                                    farBackSprite = 576;
                                                    nearBackSprite = 578;
                                                    break;
                                                case 1 :
                                                    resourceId = 583;
                                                    farBackSprite = 571;
                                                    attackFrontSprite = 595;
                                                    nearBackSprite = 591;
                                                    break;
                                                case 2 :
                                                    resourceId = 581;
                                                    farBackSprite = 574;
                                                    attackFrontSprite = 596;
                                                    nearBackSprite = 585;
                                                    break;
                                                case 3 :
                                                    resourceId = 582;
                                                    farBackSprite = 568;
                                                    attackFrontSprite = 594;
                                                    nearBackSprite = 588;
                                                    break;
                                                default :
                                                    break;
                                            }
                                            // Facings 1 and 3 cycle farBackSprite over three
                                            // frames, and facings 0 and 2 over two.
                                            if (walking[i]) {
                                                if ((dir != 0) && (dir != 2)) {
                                                    farBackSprite += frame[i] % 3;
                                                } else {
                                                    farBackSprite += frame[i] % 2;
                                                }
                                                nearBackSprite += frame[i] % 3;
                                            }
                                            shadowOffset = 6;
                                            break;
                                        case 8 :
                                            resourceId = 561;
                                            farBackSprite = 562;
                                            backSprite = 565;
                                            nearBackSprite = 555;
                                            frontSprite = 558;
                                            // The idle values are set first. An active unit on an
                                            // even frame then overrides nearBackSprite and frontSprite,
                                            // whatever idle chose.
                                            if (walking[i]) {
                                                farBackSprite = 562 + (frame[i] % 2);
                                                backSprite = 565 + (frame[i] % 2);
                                                if (!attacking[i]) {
                                                    nearBackSprite = 555 + (frame[i] % 2);
                                                    frontSprite = 558 + (frame[i] % 2);
                                                }
                                            }
                                            if (attacking[i] && (frame[i] % 2) == 0) {
                                                nearBackSprite = 557;
                                                frontSprite = 560;
                                            }
                                            shadowOffset = 2;
                                            break;
                                        default :
                                            break;
                                    }
                                    // Kinds 5 and 2 have no ground shadow, and kind 2 draws its
                                    // burn flicker earlier, at y - 7.
                                    if ((enemyKind[i] != 5) && (enemyKind[i] != 2))
                                        Resources.drawSprite(x, y + shadowOffset, 167, graphics);
                                    if (dying[i] && enemyKind[i] != 2)
                                        Resources.drawSprite(x, y, 151 + (dyingStep[i] % 3), graphics);
                                    // Layers are drawn at bodyY, half of the body's height plus
                                    // verticalOffset above the unit's centre.
                                    int bodyY = y - ((verticalOffset + Resources.spriteInfo(resourceId, 3)) >> 1);
                                    if (spottedTimer[i] > 0) {
                                        Resources.drawSprite(x, bodyY - 20, 154, graphics);
                                        Resources.drawSprite(x, bodyY - 20, 155, graphics);
                                    } else 
                                        if ((engaged[i]) == 1) {
                                            graphics.setColor(0);
                                            byte totalHP = kindStats[enemyKind[i]][2];
                                            byte healthSegments = unitStats[i][2];
                                            int barY = bodyY - 20;
                                            if (enemyKind[i] == 5)
                                                barY -= 10;
                                            graphics.drawRect(x - 10, barY, 20, 4);
                                            // A modeEffect value of 0 paints the bar a fixed blue,
                                            // 0x6DCDF6, whatever the health. Any other value uses
                                            // the same ratio colours as the first pass.
                                            if (modeEffect[i] == 0)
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
                                    // farBackSprite, backSprite, nearBackSprite, the body, the overlay,
                                    // frontSprite, the brackets, then the marker.
                                    if (!unit18Triggered) {
                                        if (farBackSprite != 999)
                                            Resources.drawSprite(x, bodyY, farBackSprite, graphics);
                                        if (backSprite != 999)
                                            Resources.drawSprite(x, bodyY, backSprite, graphics);
                                        if (nearBackSprite != 999)
                                            Resources.drawSprite(x, bodyY, nearBackSprite, graphics);
                                        Resources.drawSprite(x, bodyY, resourceId, graphics);
                                        if (overlaySprite != 999)
                                            Resources.drawSprite(x, bodyY, overlaySprite, graphics);
                                        if ((frontSprite != 999) && (frontDrawnBehind == 0))
                                            Resources.drawSprite(x, bodyY, frontSprite, graphics);
                                        if (targetIndex == i) {
                                            graphics.setColor(16752640);
                                            drawCornerBrackets(x, bodyY, 20, 20, graphics);
                                        }
                                        // On level 3 the unit in slot 0 gets a small square
                                        // marker.
                                        if (currentLevel == 3 && i == 0) {
                                            graphics.setColor(3394611);
                                            graphics.fillRect(x - 2, bodyY + 4, 4, 4);
                                        }
                                    }
                                    // Kind 8 never gets these overlays. Kind 5 draws attackBackSprite
                                    // and attackFrontSprite whenever it is active, but draws the
                                    // scribble toward the cursor only once its timer passes the
                                    // threshold.
                                    if (attacking[i] && enemyKind[i] != 8) {
                                        // unitStats[i][0] must index delayTable, so it must be 0
                                        // to 3. For example, index 0 gives 750 - 100 = 650, and
                                        // attackCooldown must exceed that.
                                        int threshold = delayTable[unitStats[i][0]] - 100;
                                        if ((attackCooldown[i] > threshold) || (enemyKind[i] == 5)) {
                                            if (attackBackSprite != 999)
                                                Resources.drawSprite(x, bodyY, attackBackSprite, graphics);
                                            if (attackFrontSprite != 999)
                                                Resources.drawSprite(x, bodyY, attackFrontSprite, graphics);
                                            if ((enemyKind[i] == 5) && (attackCooldown[i] > threshold)) {
                                                int tx = playerPixelX - cameraOffset[0] + halfWidth;
                                                int ty = playerPixelY - cameraOffset[1] + halfHeight;
                                                graphics.setColor(7196150);
                                                int lineAngle = 0;
                                                if ((playerPixelX > pixelX[i]) && (playerPixelY > pixelY[i]))
                                                    lineAngle = -45;
                                                else 
                                                    if ((playerPixelX > pixelX[i]) && (playerPixelY < pixelY[i]))
                                                        lineAngle = 45;
                                                    else 
                                                        if ((playerPixelX < pixelX[i]) && (playerPixelY < pixelY[i]))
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
     * Draws four corner marks around (cx, cy), each of two lines width / 8 long. With width 20 the
     * arms are 2 long and the right-hand corners sit one arm further right, so the frame spans 22
     * pixels, centred on cx.
     */
    private static void drawCornerBrackets(int cx, int cy, int width, int height, Graphics graphics) {
        int arm = width >> 3;
        int halfW = width >> 1;
        int halfH = height >> 1;
        int boxX = cx - (arm >> 1);
        int boxY = cy + (arm >> 1);
        graphics.drawLine((boxX - halfW), (boxY - halfH), (boxX - halfW) + arm, boxY - halfH);
        graphics.drawLine((boxX + halfW), (boxY - halfH), (boxX + halfW) + arm, boxY - halfH);
        graphics.drawLine((boxX - halfW), (boxY - halfH), boxX - halfW, (boxY - halfH) + arm);
        graphics.drawLine((boxX + halfW) + arm, (boxY - halfH), (boxX + halfW) + arm, (boxY - halfH) + arm);
        graphics.drawLine((boxX - halfW), (boxY + halfH) - arm, boxX - halfW, boxY + halfH);
        graphics.drawLine((boxX + halfW) + arm, (boxY + halfH) - arm, (boxX + halfW) + arm, boxY + halfH);
        graphics.drawLine((boxX - halfW), boxY + halfH, (boxX - halfW) + arm, boxY + halfH);
        graphics.drawLine((boxX + halfW), boxY + halfH, (boxX + halfW) + arm, boxY + halfH);
    }
    
    /**
     * Paints the ability effect, then the player's layers for the current facing and motion, the
     * shot marker and the weapon line or muzzle flash, and the hurt and bonus overlays. Ability 4
     * replaces the body with one sprite and returns before the rest.
     */
    private static void drawPlayer(Graphics g) {		
        // World to screen: subtract the camera offset and add half the map area. Example: playerPixelX
        // 100, cameraOffset[0] 60, viewWidth 240 gives 160.
        int ux = playerPixelX + halfWidth - cameraOffset[0];
        int uy = playerPixelY + halfHeight - cameraOffset[1];

                
        // On level 8, while the player has no weapon, sprite 258 marks world point (310, 510).
        if (currentLevel == 8 && weaponType == 99) {
            int vux = 310 + halfWidth - cameraOffset[0];
            int vuy = 510 + halfHeight - cameraOffset[1];
            
            if (inBounds(vux, vuy, 15)) {
                Resources.drawSprite(vux, vuy, 258, g);
            }
        }
        
        int bodyBase = -1;
        int topFrame = -1;
        int weaponFrame = -1;
        int lowerFrame = -1;
        int extraFrame = -1;
        
        switch (activeAbility) {
            case 0:
            case 6:
                if (activeAbility == 0) { 
                    g.setColor(0x6DCDF6); 
                } else { 
                    g.setColor(0x33CC33); 
                }
                
                for (byte ix = 1; ix < 4; ix++) {
                    // Ring diameters scale with pulseScale: for state 0, 5000 >> 4 = 312, so at
                    // pulseScale 312 the three rings measure 20, 40 and 60 px.
                    int length = 20 * ix * pulseScale / (durations[activeAbility] >> 4);
                    g.drawArc(ux - (length >> 1), uy - (length >> 1), length, length, 0, 360);
                }
                break;
            case 3:
                // State 3 lasts 2000, so the hit number shows while abilityTimer is under 1000 and the
                // scribble after that.
                if (abilityTimer < durations[activeAbility] >> 1) {
                    drawNumber(playerPixelX, playerPixelY - 10, sweepDamage, g);
                } else {
                    g.setColor(0x6DCDF6);
                    drawScribble(ux, uy, -1, -1, 3, 90 - 360 * pulseScale / (durations[activeAbility] >> 1), 20, g);
                }
                break;
            case 4: {
                // Single sprite by facing; walking frames cycle with walkFrame
                int frame = -1;
                // Facings 2 and 6 always animate; the others only while moving.
                boolean animated = moving;
                switch (playerFacing) {
                    case 0:
                        frame = weaponType == 99 ? 299 : 273;
                        break;
                    case 1:
                        frame = weaponType == 99 ? 302 : 276;
                        break;
                    case 2:
                        if (weaponType != 99) {
                            ux += Resources.spriteInfo(279, 4) >> 1;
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
                            ux -= Resources.spriteInfo(266, 4) >> 1;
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
                
                // An odd walkFrame adds 1 and an even one adds walkFrame % 3, so the offset
                // stays within 0..2 for non-negative values.
                if (frame != -1 && animated) {
                    if (walkFrame % 2 != 0) {
                        frame++;
                    } else {
                        frame += walkFrame % 3;
                    }
                }
                
                if (frame != -1) {
                    Resources.drawSprite(ux, uy, frame, g);
                }
                break;
            }
            case 5: {
                g.setColor(0xA800D9);
                
                int growingSize = 0;
                int shrinkingSize = 0;
                
                // The two rings move in opposite directions: at pulseScale 78 of the 156 period,
                // length is 5 and both rings measure 35.
                int length = 10 * pulseScale / (durations[activeAbility] >> 5);
                growingSize = 30 + length;
                g.drawArc(ux - (growingSize >> 1), uy - (growingSize >> 1), growingSize, growingSize, 0, 360);
                g.setColor(0xFFB2FF);
                shrinkingSize = 30 + (10 - length);
                g.drawArc(ux - (shrinkingSize >> 1), uy - (shrinkingSize >> 1), shrinkingSize, shrinkingSize, 0, 360);
                break;
            }
            case 7: {
                // The 60-degree arcs make one full turn per 2500 of abilityTimer (half of state 7's
                // 5000), starting at 90 degrees.
                int start = 90 - ((360) * abilityTimer / (durations[activeAbility] >> 1));
                g.setColor(0xA800D9);
                
                for (byte ix = 2; ix < 5; ix++) {
                    int length = 20 * ix * pulseScale / (durations[activeAbility] >> 4);
                    g.drawArc(ux - (length >> 1), uy - (length >> 1), length, length, start, 60);
                }                

                break;
            }
            default:
            	break;
        }
        
        // weaponDx and weaponDy are per-facing offsets from the player to where the weapon line starts
        // and the weapon unit is placed.
        int weaponDx = 0;
        int bodyFrame = 0;
        int weaponDy = 0;
        
        // Ability 4 drew its single sprite above, so the layered body, shot marker and overlays
        // are skipped.
        if (activeAbility == 4) {
            return;
        }

        // Prepare the move animation
        switch (playerFacing) {
            case 0:
                // Each facing sets the body, leg, weapon and extra sprite bases and the weapon
                // offsets; facings 2 and 6 also shift the body sideways.
                bodyBase = 180;
                weaponFrame = 254;
                if (moving) {
                    lowerFrame = 231;   
                    extraFrame = 234;
                } else {
                    lowerFrame = 248;
                    extraFrame = 249;
                }
                
                weaponDx = 4;
                weaponDy = -6;
                
                if (weaponType == 99) {
                    topFrame = -1;
                } else {
                    topFrame = 204;
                }
                
                break;        
            case 1:
                bodyBase = 183;
                weaponFrame = 255;
                lowerFrame = 237;
                extraFrame = -1;
                if (weaponType == 99) {
                    topFrame = -1;
                } else {
                    topFrame = 207;
                }
                
                weaponDx = 11;
                weaponDy = -8;
                break;
            case 2:
                bodyBase = 186;
                weaponFrame = 256;
                lowerFrame = 240;
                // 199 + 11 = 210, the topFrame of this facing; the body is shifted right by half
                // of that frame's Resources.spriteInfo(frame, 4) value.
                ux += Resources.spriteInfo(199 + 11, 4) >> 1;
                
                weaponDx = 6;
                weaponDy = 2;
                if (weaponType == 99) {
                    topFrame = -1;
                } else {
                    topFrame = 210;
                }
                
                break;
            case 3:
                bodyBase = 189;
                weaponFrame = 257;
                lowerFrame = 243;
                extraFrame = -1;
                if (weaponType == 99) {
                    topFrame = -1;
                } else {
                    topFrame = 213;
                }
                
                weaponDx = 4;
                weaponDy = 4;
                break;
            case 4:
                bodyBase = 168;
                weaponFrame = 250;
                if (moving) {
                    lowerFrame = 216;
                    extraFrame = 219;
                } else {
                    lowerFrame = 246;
                    extraFrame = 247;
                }
                
                weaponDx = 0;
                weaponDy = 5;
                if (weaponType == 99) {
                    topFrame = -1;
                } else {
                    topFrame = 192;
                }
                break;
            case 5:
                bodyBase = 171;
                weaponFrame = 251;
                lowerFrame = 222;
                extraFrame = -1;
                if (weaponType == 99) {
                    topFrame = -1;
                } else {
                    topFrame = 195;
                }
                
                weaponDx = -12;
                weaponDy = -1;
                break;
            case 6:
                bodyBase = 174;
                weaponFrame = 252;
                lowerFrame = 225;
                ux -= Resources.spriteInfo(191 + 7, 4) >> 1;
                
                weaponDx = -8;
                weaponDy = -3;
                if (weaponType == 99) {
                    topFrame = -1;
                } else {
                    topFrame = 198;
                }
                
                break;
            case 7:
                bodyBase = 177;
                weaponFrame = 253;
                lowerFrame = 228;
                extraFrame = -1;
                if (weaponType == 99) {
                    topFrame = -1;
                } else {
                    topFrame = 201;
                }
                
                weaponDx = -8;
                weaponDy = -10;
                break;
            default:
            	break;
        }
        
        // While moving, an odd walkFrame adds 1 and an even one adds walkFrame % 3, so walkFrame
        // 0..5 gives offsets 0, 1, 2, 1, 1, 1. Otherwise the +1 frame shows only when idleFrame is
        // a multiple of 3.
        if (moving) {
            bodyFrame = bodyBase + walkFrame % 2;
            if (weaponType != 99) {
                topFrame += walkFrame % 2;
            }
            
            if (walkFrame % 2 != 0) {
                lowerFrame++;
                if (extraFrame != -1) {
                    extraFrame++;
                }
            } else {
                lowerFrame += walkFrame % 3;
                if (extraFrame != -1) {
                    extraFrame += walkFrame % 3;
                }
            }
        } else {
            bodyFrame = bodyBase + (idleFrame % 3 == 0 ? 1 : 0);
            if (weaponType != 99) {
                topFrame += idleFrame % 3 == 0 ? 1 : 0;
            }
        }
        
        // Burning and the hurt alert are drawn first, behind the legs and body.
        if (burning) {
            Resources.drawSprite(ux, uy, 151 + burnStep % 3, g);
        }
        
        // Between 0 and 200 the alert sits below the legs: sprite 161 while above 100, then 160.
        if (hurtTimer < 200 && hurtTimer > 0) {
            int alertFrame = 160;
            
            if (hurtTimer > 100) {
                alertFrame = 161;
            }
            
            Resources.drawSprite(ux, uy + Resources.spriteInfo(lowerFrame, 3), alertFrame, g);
        }
        
        Resources.drawSprite(ux, uy, lowerFrame, g);
        if (extraFrame != -1) {
            Resources.drawSprite(ux, uy, extraFrame, g);
        }
        
        // Layer order: for every facing but 0 the bodyFrame and topFrame layers are drawn here, under
        // the target marker and weapon. Facing 0 draws them after those, further down, so they
        // cover them.
        if (playerFacing != 0) {
            Resources.drawSprite(ux, uy, bodyFrame, g);
            if (topFrame != -1) {
                Resources.drawSprite(ux, uy, topFrame, g);
            }            
        }

        // Draw the target
        if (weaponType != 99 && fireTimer > DELAYS[weaponType] - 300) {
            // Tile to screen: tiles are 20 px (the TileMap in initStage is built with 20, 20), so *
            // 20 + 10 is the tile centre; tile 3 maps to world x 70 before the camera shift.
            int markerX = impactX * 20 + 10 - cameraOffset[0] + halfWidth;
            int markerY = impactY * 20 + 10 - cameraOffset[1] + halfHeight;
            
            // 99 marks no alert target; the second test keeps the index at or below lastEnemy, the
            // highest enemy index the loop in drawItems also reads.
            if (targetIndex != 99 && targetIndex <= lastEnemy) {
                // When the shot landed on the target, kinds 5 and 7 get sprite 163, kinds 2, 3 and
                // 6 none, and others 160. A miss draws a three-frame marker shifted 10 toward the
                // target.
                if (impactX == enemyX[targetIndex] && impactY == enemyY[targetIndex]) {
                    switch (enemyKind[targetIndex]) {
                        case 5:
                        case 7:
                            Resources.drawSprite(markerX, markerY, 163, g);
                            break;
                        case 2: case 3: case 6:
                            break;
                        default:
                            Resources.drawSprite(markerX, markerY, 160, g);
                            break;
                    }
                } else {
                    if (impactX < enemyX[targetIndex]) {
                        markerX += 10;
                    } else {
                    	markerX -= 10;
                    }
                    
                    if (impactY < enemyY[targetIndex]) { 
                        markerY += 10;
                    } else {
                    	markerY -= 10;
                    }

                    // markerTime picks the marker frame. Under the guard above it runs from 300 down to
                    // 0, so frames 144, 145 and 146 follow each other.
                    int markerTime = fireTimer - (DELAYS[weaponType] - 300);
                    
                    if (markerTime < 100) {
                        Resources.drawSprite(markerX, markerY, 146, g);
                    } else if (markerTime < 200) {
                        Resources.drawSprite(markerX, markerY, 145, g);
                    } else {
                        Resources.drawSprite(markerX, markerY, 144, g);
                    }
                }              
            }
            
            // For the first 100 after a shot, weapon 2 draws a line to the marker when a target
            // exists; other weapons draw the weapon sprite and spawn flash particles on each frame
            // of that window.
            if (fireTimer > DELAYS[weaponType] - 100) {
                // Trace a line
                if (weaponType == 2) {
                    if (targetIndex == 99 && targetPlatform == 99) {} else {
                        g.setColor(0xFF0099);
                        g.drawLine(ux + weaponDx, uy + weaponDy, markerX, markerY);
                    }
                } else {
                    // The weapon sprite drops one pixel on odd walkFrame while moving, or on any
                    // nonzero idleFrame otherwise.
                    if (moving && walkFrame % 2 != 0 || !moving && idleFrame != 0) {
                        uy++;
                        Resources.drawSprite(ux, uy, weaponFrame, g);
                    } else if (weaponFrame != -1) {
                        Resources.drawSprite(ux, uy, weaponFrame, g);
                    }
                    
                    // spawnMuzzleFlash gets world coordinates (playerPixelX, playerPixelY) plus the per-facing
                    // offsets, not the screen position ux, uy.
                    spawnMuzzleFlash(playerPixelX + weaponDx, playerPixelY + weaponDy, playerFacing, (byte)10);
                }
            }
        }
        
        if (playerFacing == 0) {
            if (bodyFrame != -1) {
                Resources.drawSprite(ux, uy, bodyFrame, g);
            }
            if (topFrame != -1) {
                Resources.drawSprite(ux, uy, topFrame, g);        
            }
        }
        
        // Above 200, the hurt sprite 160 covers the player.
        if (hurtTimer > 200) {
            Resources.drawSprite(ux, uy, 160, g);
        }

        // Bonus points show above the player while bonusTimer is positive.
        if (bonusTimer > 0) {
            drawNumber(playerPixelX - (DIGIT_WIDTH >> 1), playerPixelY - 10, bonusAmount, g);
        }
    }

    /**
     * Draws max joined segments from (ux, uy), each a random step below length in a quadrant
     * chosen by spinAngle: 0 to 90 up-right, 0 to -90 down-right, -90 to -180 down-left, -180 to
     * -269 up-left. Other angles keep the previous step, which starts at length on both axes.
     * length is a modulo divisor and must not be 0.
     */
    private static void drawScribble(int ux, int uy, int endX, int endY, int max, int spinAngle, int length, Graphics g) {
        int drawn = 0;
        int penX = ux;
        int penY = uy;
        int incX = length;
        int incY = length;
        int prevX, prevY;

        while (drawn != max) {
            prevX = penX;
            prevY = penY;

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
            
            penX += incX;
            penY += incY;
            drawn++;
            
            // Only when endX and endY are both positive does the last segment end exactly
            // there; the caller's -1, -1 leaves the end point random.
            if (endX > 0 && endY > 0 && drawn == max) {
                penX = endX;
                penY = endY;
            }
            
            g.drawLine(prevX, prevY, penX, penY);
        }
    }
    
    private static void drawNumber(int x, int y, byte value, Graphics g) {
        // digitX is the x offset of the rightmost digit, which is drawn first; each pass moves one
        // DIGIT_WIDTH left. With DIGIT_WIDTH 8 and value 42: digitX = 8 * 1 - 4 = 4, so the 2 lands at
        // +4 and the 4 at -4. A value of 0 draws nothing, since the loop exits at once.
        int digitX = DIGIT_WIDTH * (String.valueOf(value).length() >> 1) - (DIGIT_WIDTH >> 1);
        x = x - cameraOffset[0] + halfWidth;
        y = y - cameraOffset[1] + halfHeight;
        
        byte digit;
        while (value != 0) {
            Resources.drawSprite(x + digitX, y, (digit = (byte)(value % 10)) != 0 ? 642 + digit : 642 + 10, g);
            value /= 10;
            digitX -= DIGIT_WIDTH;
        }
    }

    /**
     * Draws enabled, untouched items of types 3, 4, 5 and 7 near the view: type 3 as a dotted line
     * along its area, type 4 as a beam on levels 8 and 9, and pickups and talk points as sprites
     * chosen by itemKinds.
     */
    private static void drawItems(Graphics g) {
        for (int c = 0; c < itemCount; c++) {
            if (itemActive[c] && !itemToggled[c] && itemEnabled[c]) {
                if (itemTypes[c] == 5 || itemTypes[c] == 7 || itemTypes[c] == 3 || itemTypes[c] == 4) {
                    int x = hitMinX[c] * 20 + 10 - cameraOffset[0] + halfWidth;
                    int y = hitMinY[c] * 20 + 10 - cameraOffset[1] + halfHeight;     
                    
                    if (inBounds(x, y, 80)) {
                        if (itemTypes[c] == 3) {
                            g.setColor(0xD7D7D7);
                            g.setStrokeStyle(Graphics.DOTTED);
                            // A wide area draws along its top edge. A tall one draws along its
                            // left edge on the right half of the map and its right edge on the
                            // left half.
                            if (hitWidth[c] > hitHeight[c]) {
                                g.drawLine(x - 10, y - 10, x + hitWidth[c] * 20 - 10, y - 10);
                            } else {
                                if (hitMinX[c] > mapCols >> 1) {
                                    g.drawLine(x - 10, y - 10, x - 10, y + hitHeight[c] * 20 - 10);
                                } else {
                                    g.drawLine(x + 10, y - 10, x + 10, y + hitHeight[c] * 20 - 10);
                                }
                            }
                            g.setStrokeStyle(Graphics.SOLID);
                        } else if (itemTypes[c] == 4) {
                            if (currentLevel == 8 || currentLevel == 9) {
                                // The beam is hidden while an enemy stands inside its area
                                boolean beamOn = c != 13;
                                // Any unit from lastEnemy down to 0 inside the area hides the
                                // beam, whatever its state; the beam's y jitters up to 9 pixels
                                // either way each frame.
                                for (int n = lastEnemy; n > -1; n--) {
                                    if (overlapsArea(enemyX[n], enemyY[n], hitMinX[c], hitMinY[c], hitWidth[c], hitHeight[c])) {
                                        beamOn = false;
                                        break;
                                    }
                                }
                                
                                if (beamOn) {
                                    g.setColor(0xFF0099);
                                    int by = nextRandom() % 10;
                                    g.drawLine(x - 10, y + by, x + hitWidth[c] * 20 - 10, y + by);
                                }
                            }
                        } else {
                            // Kind 1 shows sprite 616 with two blinking layers; kinds 8 and 4 show
                            // alert sprites bobbing with blinkTick and 597 plus the random [0]
                            // chosen in startLevel; kinds 9 and 10, the pickups, show 158 and 157.
                            switch (itemKinds[c]) {
                                case 1:
                                    Resources.drawSprite(x, y + (Resources.spriteInfo(616, 3) >> 1), 167, g);
                                    Resources.drawSprite(x, y, 616, g);
                                    Resources.drawSprite(x, y, 607 + blinkTick % 2, g);
                                    Resources.drawSprite(x, y, 605 + blinkTick % 2, g);
                                    break;
                                case 8: case 4:
                                    int baseHeight = Resources.spriteInfo(615, 3);
                                    Resources.drawSprite(x, y - baseHeight - blinkTick % 2, 154, g);
                                    Resources.drawSprite(x, y - baseHeight - blinkTick % 2, 155, g);
                                    Resources.drawSprite(x, y + (Resources.spriteInfo(615, 3) >> 1), 167, g);
                                    if (itemKinds[c] == 8) {
                                        Resources.drawSprite(x, y, 615, g);
                                    }
                                    if (itemKinds[c] == 8) {
                                        if (blinkTick % 2 != 0) {
                                            Resources.drawSprite(x, y, 610, g);
                                            Resources.drawSprite(x, y, 613, g);
                                        } else {
                                            Resources.drawSprite(x, y, 609 + blinkTick, g);
                                            Resources.drawSprite(x, y, 612 + blinkTick, g);
                                        }
                                    } else {
                                        if (blinkTick % 2 != 0) {
                                            Resources.drawSprite(x, y, -1, g);
                                            Resources.drawSprite(x, y, -1, g);
                                        } else {
                                            Resources.drawSprite(x, y, -1 + blinkTick, g);
                                            Resources.drawSprite(x, y, -1 + blinkTick, g);
                                        }
                                    }
                                    
                                    Resources.drawSprite(x, y, 597 + itemData[c][0], g);
                                    break;
                                case 9:
                                    Resources.drawSprite(x, y, 158, g);
                                	break;
                                case 10:
                                    Resources.drawSprite(x, y, 157, g);
                                	break;
                            }
                        }      
                    }
                }
            } else {
                boolean visible = inBounds(hitMinX[c] * 20 + 10 - cameraOffset[0] + halfWidth, hitMinY[c] * 20 + 10 - cameraOffset[1] + halfHeight, 15);
                
                if (visible && itemTypes[c] == 6) {
                    
                }
            }
        }        
    }    
    
    /**
     * Starts play of a stage: resets the level state and the wipe, then runs initLevel. initStage
     * must follow, as render needs the board.
     */
    public static final void startStage(byte stage) {
        levelState = 0;
        wipeWidth = 0;
        exitPending = false;
        currentLevel = stage;
        initLevel();
        // Dropping the reference before System.gc lets the old TileMap be collected; initStage
        // builds a new one.
        board = null;
        System.gc();
    }

    /**
     * Creates the particle lists and the TileMap from the loaded tiles, then centres the camera on
     * the player and scrolls the map there.
     */
    public static final void initStage() {
        bloodDots = new DotList(60, 0, 27, 0, 0, 0, false);
        sparkDots = new DotList(60, 0, 13, 0, 0, 0, false);
        muzzleDots = new DotList(15, 0, 6, 0, 0, 10, false);
        
        board = new TileMap(viewWidth, viewHeight, 20, 20, tileIndex, overlayTiles, mapCols, mapRows, hasOverlay);
        // cameraOffset is read right after this call, so the camera must be updated before the board
        // scrolls.
        updateCamera();
        board.scrollTo(cameraOffset[0], cameraOffset[1]);
    }

	/**
	 * Runs when the exit wipe ends: raises unlockedLevel when the move earns it, refills energy
	 * and bombs, writes the save data, and posts the event for the next screen.
	 */
	private void publishStageState() {
		// Leaving for another level unlocks one more when moving forward from a level other than
		// 1, or on a first play. A forced finish only records the level, and ending on the same
		// level unlocks one.
		if (!forceFinish && currentLevel != GameController.instance.activeLevel) {
			if (GameController.instance.activeLevel < currentLevel && GameController.instance.activeLevel != 1) {
                unlockedLevel++;
            } else if (firstPlay) {
                unlockedLevel++;
            }
            GameController.instance.activeLevel = currentLevel;
		} else if (forceFinish) {
            GameController.instance.activeLevel = currentLevel;
		} else if (currentLevel == GameController.instance.activeLevel) {
            unlockedLevel++;
        }
        energy = maxEnergy;
        bombCount = maxBombs;

        clearState();

        GameController.savedScore = score;
        GameController.saveData[0] = unlockedLevel;
        GameController.saveData[1] = energy;
        GameController.saveData[2] = bombCount;
        GameController.saveData[3] = maxEnergy;
        GameController.saveData[4] = maxBombs;
		// Inventory fills save slots 5..12; slot 13 follows for weaponType.
		for (byte i = 0;
			i < 8; i++) {
			GameController.saveData[5 + i] = inventory[i];
		}
        GameController.saveData[13] = weaponType;

		// Level 11 posts event 24. Otherwise levelState 1 freezes the level, and event 17 follows
		// a first play that leaves unlockedLevel at 1, event 18 the rest.
		if (currentLevel == 11) {
			EventBus.post(24, this);
		} else {
            levelState = 1;
    		if (unlockedLevel == 1 && firstPlay) {
				EventBus.post(17, this);
    		} else {
				EventBus.post(18, this);
			}
		}
	}

	/**
	 * Clears effects and starts the game-over wipe, which accumulateProgress ends with event 25.
	 */
	private static void startGameOver() {
        clearState();
        levelState = 2;
	}

	private static void clearState() {
		burning = false;
		unit18Triggered = false;
		burnStep = 0;
		burnTimer = 0;
		hurtTimer = 0;
		bonusTimer = 0;
		// 99 marks "none" for activeAbility, targetIndex and targetPlatform, the same marker killUnit uses.
		activeAbility = 99;
		pulseScale = 0;
		abilityTimer = 0;
		targetIndex = 99;
		targetPlatform = 99;
		fireTimer = 0;
	}

	/**
	 * end this unit
	 */
	private static void killUnit(int index) {
		// Kinds 2, 3 and 6 become wrecks in state 2, kind 4 goes to state 3, and other kinds go to
		// 3 or 5.
		switch (enemyKind[index]) {
		case 2:
		case 3:
		case 6:
			unitState[index] = 2;
			break;
		case 4:
			unitState[index] = 3;
			break;
		default:
			unitState[index] = 3;
			// Apart from slot 0 on active levels 1 and 3, ordinary kinds drop a pickup (state 5)
			// when the roll is within twice their starting health: kind 0's 10 gives 21 chances in
			// 100.
			if (GameController.instance.activeLevel == 1 && index == 0 || GameController.instance.activeLevel == 3 && index == 0
					|| Math.abs(random.nextInt() % 100) > kindStats[enemyKind[index]][2] << 1)
				break;

			unitState[index] = 5;
			break;
		}

		if (index == targetIndex)
			targetIndex = 99;


		// The death item fires before the swap, while index still names this unit.
		if (deathItem[index] != -1) {
			activateItem(deathItem[index]);
		}

		// swap the ended unit with the last active one
		if (lastEnemy > 0) {
			// Only identity, cell, pixels, fixed position, stats, kind, state, engaged, routeDone,
			// needsPath, spottedTimer and coverFailed move to slot lastEnemy; the other arrays
			// there keep the copied live unit's values, and both slots then refer to the same
			// pathX and pathY rows. With lastEnemy 0 nothing is swapped and it stays 0.
			byte id = unitIds[index];
			byte tX = enemyX[index];
			byte tY = enemyY[index];
			int x = pixelX[index];
			int y = pixelY[index];
			int fx = unitFixedX[index];
			int fy = unitFixedY[index];
			byte[] cache = new byte[5];
			System.arraycopy(unitStats[index], 0, cache, 0, 5);
			byte type = enemyKind[index];
			byte state = unitState[index];
			byte engagedFlag = engaged[index];
			byte step = routeDone[index];
			byte alertedFlag = needsPath[index];
			unitIds[index] = unitIds[lastEnemy];
			enemyX[index] = enemyX[lastEnemy];
			enemyY[index] = enemyY[lastEnemy];
			pixelX[index] = pixelX[lastEnemy];
			pixelY[index] = pixelY[lastEnemy];
			unitFixedX[index] = unitFixedX[lastEnemy];
			unitFixedY[index] = unitFixedY[lastEnemy];
			facing[index] = facing[lastEnemy];
			pathIndex[index] = pathIndex[lastEnemy];
			System.arraycopy(unitStats[lastEnemy], 0, unitStats[index], 0, 5);
			enemyKind[index] = enemyKind[lastEnemy];
			unitState[index] = unitState[lastEnemy];
			deathItem[index] = deathItem[lastEnemy];
			sightMessage[index] = sightMessage[lastEnemy];
			attacking[index] = attacking[lastEnemy];
			engaged[index] = engaged[lastEnemy];
			routeDone[index] = routeDone[lastEnemy];
			needsPath[index] = needsPath[lastEnemy];
			waitTimer[index] = waitTimer[lastEnemy];
			attackCooldown[index] = attackCooldown[lastEnemy];
			visibility[index] = visibility[lastEnemy];
			walking[index] = walking[lastEnemy];
			clockwise[index] = clockwise[lastEnemy];
			dying[index] = dying[lastEnemy];
			modeEffect[index] = modeEffect[lastEnemy];
			pathX[index] = pathX[lastEnemy];
			pathY[index] = pathY[lastEnemy];
			pathLength[index] = pathLength[lastEnemy];
			distance[index] = distance[lastEnemy];
			unitAnimTimer[index] = unitAnimTimer[lastEnemy];
			frame[index] = frame[lastEnemy];
			dyingTimer[index] = dyingTimer[lastEnemy];
			dyingStep[index] = dyingStep[lastEnemy];
			minX[index] = minX[lastEnemy];
			minY[index] = minY[lastEnemy];
			rangeX[index] = rangeX[lastEnemy];
			rangeY[index] = rangeY[lastEnemy];
			unitIds[lastEnemy] = id;
			enemyX[lastEnemy] = tX;
			enemyY[lastEnemy] = tY;
			pixelX[lastEnemy] = x;
			pixelY[lastEnemy] = y;
			unitFixedX[lastEnemy] = fx;
			unitFixedY[lastEnemy] = fy;
			System.arraycopy(cache, 0, unitStats[lastEnemy], 0, 5);
			enemyKind[lastEnemy] = type;
			engaged[lastEnemy] = engagedFlag;
			routeDone[lastEnemy] = step;
			needsPath[lastEnemy] = alertedFlag;
			unitState[lastEnemy] = state;
			int at = spottedTimer[index];
			spottedTimer[index] = spottedTimer[lastEnemy];
			spottedTimer[lastEnemy] = at;
			boolean bt = coverFailed[index];
			coverFailed[index] = coverFailed[lastEnemy];
			coverFailed[lastEnemy] = bt;
			--lastEnemy;
		}
	}

	private static boolean isBlocked(int x, int y, boolean solidOnly) {
		// Cells outside the map always count as blocked. With solidOnly set, only tile type 1 blocks;
		// otherwise types 4 and 5 block as well.
		if (x < 0 || y < 0 || x >= mapCols || y >= mapRows) {
			return true;
		}
		if (solidOnly) {
			if (getTileType((byte) x, (byte) y) == 1) {
				return true;
			}
		} else {
			byte type;
			if ((type = getTileType((byte) x, (byte) y)) == 1 || type == 4
					|| type == 5) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Steps the blink cycle, then fires at most one walk-over item per frame: the first active,
	 * enabled, untouched item that is not a switch or talk point and whose area holds the player's
	 * cell.
	 */
	private static void tickItems(int delta) {
		itemClock += delta;
		if (itemClock > 200) {
			itemClock = 0;
			blinkTick++;
			if (blinkTick >= 4) {
				blinkTick = 0;
				// After four blink steps comes a pause: the clock restarts between -1499 and -501
				// and must pass 200, so the pause lasts 701 to 1699.
				itemClock = -1000 + nextRandom() % 500;
			}
		}
		for (int i = 0; i < itemCount; i++) {
			if (itemTypes[i] == 6 && itemToggled[i] && resetSwitches) {
				itemToggled[i] = false;
			}
			if (itemActive[i] && itemTypes[i] != 6 && itemTypes[i] != 7
					&& !itemToggled[i] && itemEnabled[i]
					&& overlapsArea(playerTileX, playerTileY, hitMinX[i], hitMinY[i],
							hitWidth[i], hitHeight[i])) {
				activateItem(i);
				return;
			}
		}
	}

	private static boolean overlapsArea(byte x, byte y, byte minx, byte miny,
			byte width, byte height) {
		// The item's hitWidth and hitHeight come in as width and height: the match covers cells
		// minx..minx+width-1 and miny..miny+height-1. A zero size never matches.
		for (byte i = 0; i < height; i++) {
			for (byte j = 0; j < width; j++) {
				if (x == minx + j && y == miny + i)
					return true;
			}
		}

		return false;
	}

	/**
	 * Fires the first enabled, active switch or talk point whose first cell lies in the given row
	 * and one of the two probe columns; only the hit box's corner cell counts. Clearing keyMask
	 * stops the player until a key is pressed again.
	 */
	private static boolean activateItemAt(byte leftCol, byte rightCol, byte row) {
		for (int i = 0; i < itemCount; i++) {
			if (!itemEnabled[i] || !itemActive[i])
				continue;

			switch (itemTypes[i]) {
			case 6:
			case 7:
				if ((leftCol == hitMinX[i] || rightCol == hitMinX[i])
						&& row == hitMinY[i]) {
					activateItem(i);
					keyMask = 0;
					return true;
				}
				break;
			}
		}

		return false;
	}

	/**
	 * Takes an item out of play while a level loads, so it can no longer be triggered or block.
	 * A door or barrier is opened once, as if used.
	 */
	private static void removeItem(int item) {
		if (itemActive[item]) {
			itemActive[item] = false;
			itemEnabled[item] = false;
			if (itemTypes[item] == 4) {
				activateItem(item);
			}
		}
	}

	/**
	 * Starts special mode n for its full duration, as an item does, without its cost.
	 */
	public static void setMode(int n) {
		activeAbility = (byte) n;
		abilityTimer = durations[n];
		pulseScale = 0;
	}

	/**
	 * Carries out an item's action by type, then for types 0 and 5 applies its unit and item
	 * lists, and finally spends one of its limited uses. Types 6 and 5 call it again for other
	 * items, so a chain of items runs within one call.
	 */
	public static final void activateItem(int index) {
		int unitFlag = 0;
		int itemFlag = 0;
		byte counter = 0;

		// itemDelay counts down the calls still needed before the item acts. A value of 3 makes
		// the first two calls no-ops, and the item fires on the third.
		if (itemDelay[index] > 0)
			--itemDelay[index];

		if (itemDelay[index] != 0)
			return;

		switch (itemTypes[index]) {
		case 0:
			// The speaker's portrait goes with the first line. Later lines take portrait 3 on even
			// counter values and the speaker's on odd ones, but only when the line was newly
			// queued.
			queuePortrait(itemData[index][0]);
			counter = 1;

			for (int k = 0; k < itemListCounts[index][0]; ++k) {
				if (enqueueAction(unsignedByte(itemData[index][counter]))) {
					if (counter % 2 == 0 && k > 0)
						queuePortrait(3);
					else if (k > 0)
						queuePortrait(itemData[index][0]);
				}
				++counter;
			}
			shopMode = false;
			unitFlag = 1;
			itemFlag = 1;
			break;

		case 1: {
			byte targetX = itemData[index][0];
			byte targetY = itemData[index][1];

			// set paths
			for (int i = 2; i < itemData[index].length; i++) {
				// Each listed unit gets its path at once and starts following it on the next
				// update.
				byte unitIndex;
				searchPath(unitIndex = itemData[index][i], targetX, targetY);
				storePath(unitIndex, targetX, targetY);
				routeDone[unitIndex] = 0;
			}
			break;
		}

		case 2:
			// The exit itself happens in update, once the queued messages have been shown.
			exitPending = true;
			// The current level is kept in previousLevel before it is replaced by the item's
			// target level.
			previousLevel = currentLevel;
			currentLevel = itemData[index][0];
			break;

		case 3:
			// forceFinish makes update start the exit on its next frame, without waiting for
			// messages.
			forceFinish = true;
			previousLevel = currentLevel;
			currentLevel = itemData[index][0];
			break;

		case 4:
			itemToggled[index] = !itemToggled[index];
			// On level 8 the door toggles without changing any tiles.
			if (currentLevel != 8) {
				int doorTile;
				// A toggled-on door uses tile 47 on levels 0 and 3 and 16 elsewhere; toggled off
				// uses 54 or 92. A door wider than one cell spans its row, otherwise its column.
				if (itemToggled[index]) {
					if (currentLevel == 0 || currentLevel == 3)
						doorTile = 47;
					else
						doorTile = 16;

				} else {
					if (currentLevel == 0 || currentLevel == 3)
						doorTile = 54;
					else
						doorTile = 92;

				}
				if (hitWidth[index] > 1) {
					for (byte k = 0; k < hitWidth[index]; k++) {
						byte ax = (byte) (hitMinX[index] + k);
						tileIndex[hitMinY[index] * mapCols + ax] = (byte) doorTile;
						// The null check covers removeItem calls from startLevel, which can run
						// while no board exists.
						if (board != null)
							board.redrawTile(
									cameraOffset[0], cameraOffset[1],
									ax, hitMinY[index]);

					}

				} else {
					for (byte l = 0; l < hitHeight[index]; l++) {
						byte ay = (byte) (hitMinY[index] + l);
						tileIndex[ay * mapCols + hitMinX[index]] = (byte) doorTile;
						if (board != null)
							board.redrawTile(cameraOffset[0], cameraOffset[1], hitMinX[index], ay);
					}

				}
			}
			break;

		case 5:
			// bonus
			switch (itemKinds[index]) {
			case 9:
				// Kind 9 refills bombs. When they are already full, itemTimer goes up one, so the
				// decrement below leaves the use count unchanged and the pickup stays.
				if (bombCount < maxBombs) {
					bombCount = maxBombs;
				} else {
					++itemTimer[index];
				}
				hudDirty = true;
				break;

			case 10:
				// Each term is 0..9, so bonusAmount ranges from 2 to 20 and is added to score.
				bonusAmount = (byte) (2 + Math.abs(random.nextInt() % 10)
						+ Math.abs(random.nextInt() % 10));
				bonusTimer = 30 * 30;
				score += bonusAmount;
				hudDirty = true;
				break;
			}
			unitFlag = 1;
			itemFlag = 1;
			break;

		// A switch fires every listed item, then flips its own cell between tiles 72 and 73.
		case 6:
			for (int i = 0; i < itemData[index].length; i++) {
				activateItem(itemData[index][i]);
			}

			if (tileIndex[hitMinY[index] * mapCols + hitMinX[index]] == 72)
				tileIndex[hitMinY[index] * mapCols + hitMinX[index]] = 73;
			else
				tileIndex[hitMinY[index] * mapCols + hitMinX[index]] = 72;


			board.redrawTile(cameraOffset[0], cameraOffset[1], hitMinX[index],
					hitMinY[index]);
			break;

		case 7: {
			int queued = 0;
			for (int j = 1; j < itemData[index].length; j++) {
				int actionIndex = unsignedByte(itemData[index][j]);
				boolean doIt = true;
				// Kind 1 talk points skip actions outside the current unlockedLevel's range.
				if (itemKinds[index] == 1 && !isActionAllowed(actionIndex)) {
					doIt = false;
				}
				if (doIt) {
					if (enqueueAction(actionIndex)) {
						if (queued % 2 != 0 && queued != 0)
							queuePortrait(3);
						else
							queuePortrait(itemKinds[index]);
						queued++;
					}
				}
			}

			// Kind 8 switches processQueue to shop dialogs; any other kind turns that off.
			if (itemKinds[index] == 8) {
				shopMode = true;

			} else {
				shopMode = false;

			}
			break;
		}
		}

		// The lists read here continue where the case left counter. Case 0 has walked past its
		// action bytes, but case 5 leaves counter at 0, so its lists start at itemData[index][0].
		// itemListCounts[index][1..5] give the counts: units set to state 1, units set to state 0,
		// items armed, items disarmed, and items enabled and fired.
		if (unitFlag != 0) {
			for (int k = 0; k < itemListCounts[index][1]; k++) {
				byte unitId = itemData[index][counter];
				counter++;
				if (GameController.instance.activeLevel == 9 && unitId == 18) {
					unit18Triggered = true;
				}
				for (byte g = 0; g < unitCount; g++) {
					if (unitIds[g] == unitId)
						unitState[g] = 1;
				}
			}

			for (int m = 0; m < itemListCounts[index][2]; m++) {
				byte unitId = itemData[index][counter];
				counter++;
				for (byte n = 0; n < unitCount; n++) {
					if (unitIds[n] == unitId)
						unitState[n] = 0;
				}
			}

		}
		if (itemFlag != 0) {
			for (int l = 0; l < itemListCounts[index][3]; l++) {
				byte itemId = itemData[index][counter];
				counter++;
				itemEnabled[itemId] = true;
			}

			for (int k = 0; k < itemListCounts[index][4]; k++) {
				byte itemId = itemData[index][counter];
				counter++;
				itemEnabled[itemId] = false;
			}

			for (int k = 0; k < itemListCounts[index][5]; k++) {
				byte itemId = itemData[index][counter];
				counter++;
				itemActive[itemId] = true;
				activateItem(itemId);
			}

		}
		// A positive use count falls by one per action, and the item goes inactive at 0, so a
		// count of 1 acts once.
		if (itemTimer[index] > 0) {
			itemTimer[index]--;
			if (itemTimer[index] == 0)
				itemActive[index] = false;

		}
	}

    /**
     * A* search from an enemy to the target tile.
     */
    public static final boolean searchPath(final int enemy, final byte targetX, final byte targetY) {
        final byte startColumn = enemyX[enemy];
        final byte startRow = enemyY[enemy];
        int takeCover = 0;
        // Engaged behaviour 2 units that have not failed a cover search avoid cells on the side
        // the player faces, unless the cell behind the player is solid.
        if (unitStats[enemy][0] == 2 && !coverFailed[enemy] && engaged[enemy] == 1) {
            takeCover = 1;
        }
        final short startNode = (short)(startRow * mapCols + startColumn);
        for (int n = 0; n < mapCols * mapRows; ++n) {
            nodeState[n] = 0;
        }
        heuristic[startNode] = (byte)(Math.abs(targetX - startColumn) + Math.abs(targetY - startRow));
        cost[startNode] = 0;
        parent[startNode] = startNode;
        nodeState[startNode] = 2;
        heap[1] = startNode;
        heapSize = 1;
        expandedCount = 0;
        goalNode = startNode;
        short[] avoidNodes = null;
        short frontNode = 0;
        if (takeCover != 0) {
            // Up to 16 nodes from the 5x5 block around the base are collected, on the side chosen
            // by playerFacing.
            avoidNodes = new short[16];
            int k = 0;
            for (byte dy = -2; dy < 3; ++dy) {
                for (byte dx = -2; dx < 3; ++dx) {
                    if (dx != 0 || dy != 0) {
                        if (playerTileY + dy >= 0 && playerTileY + dy < mapRows && playerTileX + dx >= 0 && playerTileX + dx < mapCols) {
                            switch (playerFacing) {
                                case 0: {
                                    if (dx == 0 && dy == 1) {
                                        frontNode = (short)((playerTileY + dy) * mapCols + (playerTileX + dx));
                                    }
                                    if (dy <= 0) {
                                        avoidNodes[k++] = (short)((playerTileY + dy) * mapCols + (playerTileX + dx));
                                        continue;
                                    }
                                    continue;
                                }
                                case 2: {
                                    if (dx == -1 && dy == 0) {
                                        frontNode = (short)((playerTileY + dy) * mapCols + (playerTileX + dx));
                                    }
                                    if (dx >= 0) {
                                        avoidNodes[k++] = (short)((playerTileY + dy) * mapCols + (playerTileX + dx));
                                        continue;
                                    }
                                    continue;
                                }
                                case 4: {
                                    if (dx == 0 && dy == -1) {
                                        frontNode = (short)((playerTileY + dy) * mapCols + (playerTileX + dx));
                                    }
                                    if (dy >= 0) {
                                        avoidNodes[k++] = (short)((playerTileY + dy) * mapCols + (playerTileX + dx));
                                        continue;
                                    }
                                    continue;
                                }
                                case 6: {
                                    if (dx == 1 && dy == 0) {
                                        frontNode = (short)((playerTileY + dy) * mapCols + (playerTileX + dx));
                                    }
                                    if (dx <= 0) {
                                        avoidNodes[k++] = (short)((playerTileY + dy) * mapCols + (playerTileX + dx));
                                        continue;
                                    }
                                    continue;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Pops the node with the lowest f = heuristic * 10 + cost, where cost adds 10 per straight
        // step and 14 per diagonal and heuristic is the Manhattan distance to the target.
        while (true) {
            // An empty open list means no route; in cover mode it also sets coverFailed.
            if (heapSize == 0) {
                if (takeCover != 0) {
                    coverFailed[enemy] = true;
                }
                return false;
            }
            final short node = heap[1];
            final byte currentY = (byte)(node / mapCols);
            final byte currentX = (byte)(node % mapCols);
            nodeState[node] = 1;
            ++expandedCount;
            --heapSize;
            // The last heap entry moves to the root and sinks toward its smaller child.
            heap[1] = heap[heapSize + 1];
            // sift the moved entry down the open-list heap
            short smallestIdx = 1;
            while (true) {
                final short oldIdx = smallestIdx;
                if ((smallestIdx << 1) + 1 <= heapSize) {
                    if (heuristic[heap[oldIdx]] * 10 + cost[heap[oldIdx]] >= heuristic[heap[oldIdx << 1]] * 10 + cost[heap[oldIdx << 1]]) {
                        smallestIdx = (short)(oldIdx << 1);
                    }
                    if (heuristic[heap[smallestIdx]] * 10 + cost[heap[smallestIdx]] >= heuristic[heap[(oldIdx << 1) + 1]] * 10 + cost[heap[(oldIdx << 1) + 1]]) {
                        smallestIdx = (short)((oldIdx << 1) + 1);
                    }
                }
                else {
                    if (oldIdx << 1 <= heapSize && heuristic[heap[oldIdx]] * 10 + cost[heap[oldIdx]] >= heuristic[heap[oldIdx << 1]] * 10 + cost[heap[oldIdx << 1]]) {
                        smallestIdx = (short)(oldIdx << 1);
                    }
                }
                if (oldIdx == smallestIdx) {
                    break;
                }
                final short heapCopy = heap[oldIdx];
                heap[oldIdx] = heap[smallestIdx];
                heap[smallestIdx] = heapCopy;
            }
            // Neighbours are the eight surrounding cells; those blocked, off the map or holding an
            // active stationary unit are skipped.
            for (byte i = -1; i <= 1; ++i) {
                for (byte j = -1; j <= 1; ++j) {
                    if (i != 0 || j != 0) {
                        final byte nextX = (byte)(currentX + j);
                        final byte nextY = (byte)(currentY + i);
                        final short nextNode = (short)(nextY * mapCols + nextX);
                        if (!isBlocked(nextX, nextY, false)) {
                            // a diagonal step needs both orthogonal neighbours free
                            if (j == i || j == -i) {
                                if (isBlocked(nextX, currentY, false) || isBlocked(currentX, nextY, false)) {
                                    continue;
                                }
                            }
                            boolean skip = false;
                            if (takeCover != 0 && collisionTable[tileIndex[frontNode]] != 1) {
                                for (int l = 0; l < avoidNodes.length; ++l) {
                                    if (avoidNodes[l] == nextNode) {
                                        skip = true;
                                        break;
                                    }
                                }
                                if (skip) {
                                    continue;
                                }
                            }
                            for (int other = lastEnemy; other > -1; --other) {
                                if (unitState[other] == 1 && (enemyKind[other] == 5 || enemyKind[other] == 4 || enemyKind[other] == 6)
                                        && enemyX[other] == nextX && enemyY[other] == nextY) {
                                    skip = true;
                                    break;
                                }
                            }
                            // Closed nodes are final. An open node takes a lower cost and new
                            // parent and moves up the heap.
                            if (!skip && nodeState[nextNode] != 1) {
                                final short newCost = (nextX == currentX || nextY == currentY) ? ((short)(10 + cost[node])) : ((short)(14 + cost[node]));
                                if (nodeState[nextNode] == 2) {
                                    if (newCost < cost[nextNode]) {
                                        cost[nextNode] = newCost;
                                        parent[nextNode] = node;
                                        for (short pos = 1; pos <= heapSize; ++pos) {
                                            if (heap[pos] == nextNode) {
                                                for (short up = pos; up != 1 && heuristic[heap[up]] * 10 + cost[heap[up]]
                                                        < heuristic[heap[up >> 1]] * 10 + cost[heap[up >> 1]]; up >>= 1) {
                                                    final short swap = heap[up >> 1];
                                                    heap[up >> 1] = heap[up];
                                                    heap[up] = swap;
                                                }
                                                break;
                                            }
                                        }
                                    }
                                    continue;
                                }
                                // The target is accepted when first generated, not when popped,
                                // and its parent link completes the path. A target equal to the
                                // start is never generated, since the start is closed first, so
                                // such a search runs until the open list empties.
                                if (nextX == targetX && nextY == targetY) {
                                    parent[nextNode] = node;
                                    nodeState[nextNode] = 1;
                                    cost[nextNode] = 0;
                                    heuristic[nextNode] = 0;
                                    ++expandedCount;
                                    // On success goalNode holds the goal node, and storePath()
                                    // and pathLength() walk back from it.
                                    goalNode = nextNode;
                                    return true;
                                }
                                short slot = (short)(heapSize + 1);
                                heap[slot] = nextNode;
                                nodeState[nextNode] = 2;
                                cost[nextNode] = newCost;
                                // The heuristic is stored as a byte, so it holds distances up to
                                // 127.
                                heuristic[nextNode] = (byte)(Math.abs(targetX - nextX) + Math.abs(targetY - nextY));
                                parent[nextNode] = node;
                                for (; slot != 1 && heuristic[heap[slot]] * 10 + cost[heap[slot]]
                                        <= heuristic[heap[slot >> 1]] * 10 + cost[heap[slot >> 1]]; slot >>= 1) {
                                    final short swap = heap[slot >> 1];
                                    heap[slot >> 1] = heap[slot];
                                    heap[slot] = swap;
                                }
                                ++heapSize;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Copy the goal-to-start parent links found by searchPath() into the
     * enemy's path buffers, dropping the nodes nearest the goal when the
     * path is longer than the buffers.
     */
    private static boolean storePath(final int enemy, final byte targetX, final byte targetY) {
        int skip = 0;
        int count;
        if ((count = pathLength()) <= 0) {
            System.out.println("Enemy " + enemy + " got stuck.");
            return false;
        }
        // At most 15 of the 16 slots are used: a 20-node path skips its 5 goal-side nodes and
        // keeps the 15 nearest the start.
        if ((skip = count - (pathX[enemy].length - 1)) > 0) {
            count = pathX[enemy].length - 1;
        }
        pathLength[enemy] = (byte)count;
        pathIndex[enemy] = 0;
        short node = goalNode;
        --count;
        while (true) {
            if (skip > 0) {
                --skip;
            }
            else {
                // Slots are filled from the end backwards, so index 0 holds the start. pathX
                // receives the column and pathY the row.
                pathX[enemy][count] = (byte)(node % mapCols);
                pathY[enemy][count] = (byte)(node / mapCols);
                --count;
            }
            if (node == parent[node]) {
                break;
            }
            node = parent[node];
        }
        return true;
    }

    /**
     * Length of the stored path (nodes between goal and start inclusive).
     */
    public static final int pathLength() {
        short node;
        // A negative goal counts as a single-node path.
        if ((node = goalNode) < 0) {
            return 1;
        }
        int count = 0;
        while (true) {
            ++count;
            if (node == parent[node]) {
                break;
            }
            node = parent[node];
        }
        return count;
    }

    /**
     * Moves the spawn point from the given position toward the facing by half the size of sprite
     * 180, or its height less 5 when facing up, and sprays 2 * frame particles along the facing's
     * angle.
     */
    private static void spawnMuzzleFlash(int x, int y, final byte direction, final byte frame) {
        final int angle = directionAngle(direction, false);
        switch (direction) {
            case 0: {
                y -= Resources.spriteInfo(180, 3) - 5;
                break;
            }
            case 1: {
                y -= Resources.spriteInfo(180, 3) >> 1;
                x += Resources.spriteInfo(180, 2) >> 1;
                break;
            }
            case 2: {
                x += Resources.spriteInfo(180, 2) >> 1;
                break;
            }
            case 3: {
                y += Resources.spriteInfo(180, 3) >> 1;
                x += Resources.spriteInfo(180, 2) >> 1;
                break;
            }
            case 4: {
                y += Resources.spriteInfo(180, 3) >> 1;
                break;
            }
            case 5: {
                y += Resources.spriteInfo(180, 3) >> 1;
                x -= Resources.spriteInfo(180, 2) >> 1;
                break;
            }
            case 6: {
                x -= Resources.spriteInfo(180, 2) >> 1;
                break;
            }
            case 7: {
                y -= Resources.spriteInfo(180, 3) >> 1;
                x -= Resources.spriteInfo(180, 2) >> 1;
                break;
            }
        }
        muzzleDots.spawnDirected(frame << 1, x, y, 40, 32, angle, 20, 150, 50);
    }

    /**
     * Sprays 2 * frame blood particles from 7 pixels above (x, y). flipped takes the angle from
     * the other table; it is set when the player is the one hit.
     */
    private static void spawnBlood(final int x, final int y, final byte direction, final byte frame, final boolean flipped) {
        bloodDots.spawnDirected(frame << 1, x, y - 7, 40, 32, directionAngle(direction, flipped), 40, 300, 50);
    }

    /**
     * Sparks for kinds 2, 3 and 6, twice the damage in particles.
     */
    private static void spawnSparks(final int x, final int y, final byte direction, final byte frame) {
        sparkDots.spawnDirected(frame << 1, x, y - 7, 40, 32, directionAngle(direction, false), 40, 300, 50);
    }

    /**
     * A burst of 30 sparks at a detonating platform, 10 pixels above its centre.
     */
    private static void spawnBurst(final int x, final int y) {
        sparkDots.spawn(30, x, y - 10, 40, 32, 600, 100);
    }

    /**
     * Maps a facing code to an angle for the particle lists. Unflipped it is 180 - 45 * direction,
     * wrapped into 0..359: direction 5 gives -45, so 315. The flipped table follows no such rule
     * and is read case by case.
     */
    public static final int directionAngle(final byte direction, final boolean flipped) {
        int angle = 0;
        if (flipped) {
            switch (direction) {
                case 0: {
                    angle = 0;
                    break;
                }
                case 1: {
                    angle = 270;
                    break;
                }
                case 2: {
                    angle = 135;
                    break;
                }
                case 3: {
                    angle = 315;
                    break;
                }
                case 4: {
                    angle = 180;
                    break;
                }
                case 5: {
                    angle = 225;
                    break;
                }
                case 6: {
                    angle = 90;
                    break;
                }
                case 7: {
                    angle = 45;
                    break;
                }
            }
        }
        else {
            switch (direction) {
                case 0: {
                    angle = 180;
                    break;
                }
                case 1: {
                    angle = 135;
                    break;
                }
                case 2: {
                    angle = 90;
                    break;
                }
                case 3: {
                    angle = 45;
                    break;
                }
                case 4: {
                    angle = 0;
                    break;
                }
                case 5: {
                    angle = 315;
                    break;
                }
                case 6: {
                    angle = 270;
                    break;
                }
                case 7: {
                    angle = 225;
                    break;
                }
            }
        }
        return angle;
    }

    /**
     * True when (x, y) lies within margin pixels outside the view rectangle; callers pass roughly
     * how far their sprite reaches.
     */
    private static boolean inBounds(final int x, final int y, final int margin) {
        return x <= viewWidth + margin && x >= -margin && y <= viewHeight + margin && y >= -margin;
    }

    /**
     * Reads a byte as 0 to 255, so -1 gives 255; script ids above 127 depend on it.
     */
    public static final int unsignedByte(final byte value) {
        return value & 0xFF;
    }

    /**
     * The result spans the whole int range, negatives included, so callers that take % get results
     * of either sign.
     */
    public static final int nextRandom() {
        return random.nextInt();
    }
}
