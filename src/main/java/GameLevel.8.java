import java.util.Random;

public final class GameLevel extends BaseCanvas {
	public static final int GRID_STEP = Config.getInt(628, 3);
	public static final int mapHeight = BaseCanvas.screenHeight - GRID_STEP;
	public static final int halfWidth = GameLevel.mapWidth >> 1;
	public static int frameTimer;
	public static final int SCREEN_MARGIN = Config.getInt(643, 2);
	private static final int[] DELAYS = {
		500, 300, 500
	};
	private static final byte[][] animationFrames = {
		GameLevel.frameData0, GameLevel.frameData1, GameLevel.frameData2, GameLevel.frameData3, GameLevel.frameData4,
		GameLevel.frameData5, GameLevel.frameData6, GameLevel.frameData7, GameLevel.frameData8
	};
	public static int keyMask = 0;
	private static Renderer renderer;

	public static byte gameMode = -1;

	public static boolean paused = false;

	public static byte levelId = -1;

	private static boolean isLoaded = false;

	public static boolean active;
	public static byte selectedIndex;
	public static boolean forceFinish;

	/**
	 * the map
	 * @see Level
	 */
	private static Level board;

	private static byte[] tileIndex;

	private static byte mapCols, mapRows;
	private static byte baseX,   baseY;

	public static byte capacityA;

	public static byte ammoCount;

	public static byte energy;

	public static byte bombCount;

	public static short score;

	private static byte animState;
	public static byte[] inventory;
	public static byte alertKind;

	private static byte targetIndex;

	private static byte keyState;

	private static byte effectId;
	private static int fireTimer;
	private static boolean baseAlert;
	private static int pulseScale;
	private static int alertTimer;
	private static byte animStep;
	private static int bulletCount;
	private static int alertTimer2;
	private static int abilityTimer;

	private static byte unitCount;
	private static byte lastEnemy;
	private static byte[] idex;
	private static int[] unitX;
	private static int[] unitY;
	private static int[] unitStartX;
	private static int[] unitStartY;
	private static byte[] unitTileX;
	private static byte[] unitTileY;
	private static byte[][] unitRoute;
	private static byte[] unitTypes;
	private static byte[] unitStates;
	private static byte[] unitDeathTrigger;
	private static byte[] unitFacing;
	private static byte[] unitHealth;
	private static byte[] unitRouteStep;
	private static byte[] unitWeapon;
	private static boolean[] unitVisible;
	private static byte[] unitFrame;
	private static int[] unitTimer;
	private static int[] unitCooldown;
	private static boolean[] unitAlerted;
	private static boolean[] unitShooting;
	private static byte[] unitAnimStep;
	private static boolean[] unitHit;
	private static byte[] unitTarget;
	private static byte[][] unitPathX;
	private static byte[][] unitPathY;
	private static int[] unitSpeed;
	private static byte[] unitPathLength;
	private static byte[] unitSightX;
	private static byte[] unitSightY;
	private static byte[] unitSightWidth;
	private static byte[] unitSightHeight;
	private static int[] unitShotTimer;
	private static byte[] unitShotDir;
	private static int[] unitWaitTimer;
	private static byte[] unitWaitDir;

	public static byte difficulty;

    public static boolean alarmRaised;
    public static boolean hintMode;
    private static Random random;
    private static int[] viewport = { 0, 0, 0, 0 };
    private static byte[] unitGroup;
    private static boolean resetSwitches;
    private static int itemCount;
    private static byte[] itemKinds;
    private static boolean[] itemEnabled;
    private static boolean[] itemArmed;
    private static boolean[] itemToggled;
    private static byte[] itemTypes;
    private static byte[] itemTimer;
    private static byte[] itemFrame;
    private static byte[] hitMinX;
    private static byte[] hitMinY;
    private static byte[] hitMaxX;
    private static byte[] hitMaxY;
    private static byte[][] itemScripts;
    private static byte[][] itemData;
    private static int itemClock;
    private static byte itemCycle;

	private void publishStageState() {
		if (!forceFinish && gameMode != GameController.instance.currentStage) {
			if (GameController.instance.currentStage < gameMode && GameController.instance.currentStage != 1) {
                levelId++;
            } else if (paused) {
                levelId++;
            }
            GameController.instance.currentStage = gameMode;
		} else if (forceFinish) {
            GameController.instance.currentStage = gameMode;
		} else if (gameMode == GameController.instance.currentStage) {
            levelId++;
        }
        // Energy and bombs are refilled to capacity before the save, so a saved stage always
        // starts full.
        energy = capacityA;
        bombCount = ammoCount;

        clearState();

        GameController.saveCounter = score;
        GameController.saveData[0] = levelId;
        GameController.saveData[1] = energy;
        GameController.saveData[2] = bombCount;
        GameController.saveData[3] = capacityA;
        GameController.saveData[4] = ammoCount;
		// Inventory fills save slots 5..12; slot 13 follows for alertKind.
		for (byte i = 0;
			i < 8; i++) {
			GameController.saveData[5 + i] = inventory[i];
		}
        GameController.saveData[13] = alertKind;

		if (gameMode == 11) {
			EventBus.dispatch(24, this);
		} else {
            difficulty = 1;
    		if (levelId == 1 && paused) {
				EventBus.dispatch(17, this);
    		} else {
				EventBus.dispatch(18, this);
			}
		}
	}

	private static void restartStage() {
        clearState();
        difficulty = 2;
	}

	private static void clearState() {
		baseAlert = false;
		isLoaded = false;
		animStep = 0;
		alertTimer = 0;
		alertTimer2 = 0;
		bulletCount = 0;
		// 99 marks "none" for animState, targetIndex and keyState, the same marker resetUnit uses.
		animState = 99;
		pulseScale = 0;
		abilityTimer = 0;
		targetIndex = 99;
		keyState = 99;
		fireTimer = 0;
	}

	/**
	 * end this unit
	 */
	private static void resetUnit(int index) {
		switch (unitTypes[index]) {
		case 2:
		case 3:
		case 6:
			unitStates[index] = 2;
			break;
		case 4:
			unitStates[index] = 3;
			break;
		default:
			unitStates[index] = 3;
			// On stages 1 and 3, unit 0 always ends in state 3. Any other unit rolls 0..99 and
			// goes to state 5 when the roll is at most twice byte 2 of its type's frame data.
			if (GameController.instance.currentStage == 1 && index == 0 || GameController.instance.currentStage == 3 && index == 0
					|| Math.abs(random.nextInt() % 100) > animationFrames[unitTypes[index]][2] << 1)
				break;

			unitStates[index] = 5;
			break;
		}

		if (index == targetIndex)
			targetIndex = 99;


		if (unitDeathTrigger[index] != -1) {
			activateItem(unitDeathTrigger[index]);
		}

		// swap the ended unit with the last active one
		if (lastEnemy > 0) {
			byte id = idex[index];
			byte tX = unitTileX[index];
			byte tY = unitTileY[index];
			int x = unitX[index];
			int y = unitY[index];
			int startX = unitStartX[index];
			int startY = unitStartY[index];
			byte[] cache = new byte[5];
			System.arraycopy(unitRoute[index], 0, cache, 0, 5);
			byte type = unitTypes[index];
			byte state = unitStates[index];
			byte health = unitHealth[index];
			byte step = unitRouteStep[index];
			byte weapon = unitWeapon[index];
			idex[index] = idex[lastEnemy];
			unitTileX[index] = unitTileX[lastEnemy];
			unitTileY[index] = unitTileY[lastEnemy];
			unitX[index] = unitX[lastEnemy];
			unitY[index] = unitY[lastEnemy];
			unitStartX[index] = unitStartX[lastEnemy];
			unitStartY[index] = unitStartY[lastEnemy];
			unitFrame[index] = unitFrame[lastEnemy];
			unitSpeed[index] = unitSpeed[lastEnemy];
			System.arraycopy(unitRoute[lastEnemy], 0, unitRoute[index], 0, 5);
			unitTypes[index] = unitTypes[lastEnemy];
			unitStates[index] = unitStates[lastEnemy];
			unitDeathTrigger[index] = unitDeathTrigger[lastEnemy];
			unitFacing[index] = unitFacing[lastEnemy];
			unitVisible[index] = unitVisible[lastEnemy];
			unitHealth[index] = unitHealth[lastEnemy];
			unitRouteStep[index] = unitRouteStep[lastEnemy];
			unitWeapon[index] = unitWeapon[lastEnemy];
			unitTimer[index] = unitTimer[lastEnemy];
			unitCooldown[index] = unitCooldown[lastEnemy];
			unitTarget[index] = unitTarget[lastEnemy];
			unitAlerted[index] = unitAlerted[lastEnemy];
			unitHit[index] = unitHit[lastEnemy];
			unitShooting[index] = unitShooting[lastEnemy];
			unitAnimStep[index] = unitAnimStep[lastEnemy];
			unitPathX[index] = unitPathX[lastEnemy];
			unitPathY[index] = unitPathY[lastEnemy];
			unitPathLength[index] = unitPathLength[lastEnemy];
			unitGroup[index] = unitGroup[lastEnemy];
			unitShotTimer[index] = unitShotTimer[lastEnemy];
			unitShotDir[index] = unitShotDir[lastEnemy];
			unitWaitTimer[index] = unitWaitTimer[lastEnemy];
			unitWaitDir[index] = unitWaitDir[lastEnemy];
			unitSightX[index] = unitSightX[lastEnemy];
			unitSightY[index] = unitSightY[lastEnemy];
			unitSightWidth[index] = unitSightWidth[lastEnemy];
			unitSightHeight[index] = unitSightHeight[lastEnemy];
			idex[lastEnemy] = id;
			unitTileX[lastEnemy] = tX;
			unitTileY[lastEnemy] = tY;
			unitX[lastEnemy] = x;
			unitY[lastEnemy] = y;
			unitStartX[lastEnemy] = startX;
			unitStartY[lastEnemy] = startY;
			System.arraycopy(cache, 0, unitRoute[lastEnemy], 0, 5);
			unitTypes[lastEnemy] = type;
			unitHealth[lastEnemy] = health;
			unitRouteStep[lastEnemy] = step;
			unitWeapon[lastEnemy] = weapon;
			unitStates[lastEnemy] = state;
			--lastEnemy;
		}
	}

	private static boolean isBlocked(int i, int j, boolean flag) {
		// Cells outside the map always count as blocked. With flag set, only tile type 1 blocks;
		// otherwise types 4 and 5 block as well.
		if (i < 0 || j < 0 || i >= mapCols || j >= mapRows) {
			return true;
		}
		if (flag) {
			if (getTileType((byte) i, (byte) j) == 1) {
				return true;
			}
		} else {
			byte type;
			if ((type = getTileType((byte) i, (byte) j)) == 1 || type == 4
					|| type == 5) {
				return true;
			}
		}

		return false;
	}

	private static void tickItems(int delta) {
		itemClock += delta;
		if (itemClock > 200) {
			itemClock = 0;
			itemCycle++;
			if (itemCycle >= 4) {
				itemCycle = 0;
				// The remainder has magnitude below 500, so the clock restarts between -1499 and
				// -501. That is a longer wait before the next cycle.
				itemClock = -1000 + nextRandom() % 500;
			}
		}
		for (int i = 0; i < itemCount; i++) {
			if (itemTypes[i] == 6 && itemToggled[i] && resetSwitches) {
				itemToggled[i] = false;
			}
			if (itemEnabled[i] && itemTypes[i] != 6 && itemTypes[i] != 7
					&& !itemToggled[i] && itemArmed[i]
					&& overlapsArea(baseX, baseY, hitMinX[i], hitMinY[i],
							hitMaxX[i], hitMaxY[i])) {
				// Only the first matching item fires per tick, because of the return.
				activateItem(i);
				return;
			}
		}
	}

	private static boolean overlapsArea(byte x, byte y, byte minx, byte miny,
			byte width, byte height) {
		// hitMaxX and hitMaxY act as width and height here: the match covers cells
		// minx..minx+width-1 and miny..miny+height-1. A zero size never matches.
		for (byte i = 0; i < height; i++) {
			for (byte j = 0; j < width; j++) {
				if (x == minx + j && y == miny + i)
					return true;
			}
		}

		return false;
	}

	private static boolean activateItemAt(byte xpos, byte ypos, byte buttonId) {
		for (int i = 0; i < itemCount; i++) {
			if (!itemArmed[i] || !itemEnabled[i])
				continue;

			switch (itemTypes[i]) {
			case 6:
			case 7:
				if ((xpos == hitMinX[i] || ypos == hitMinX[i])
						&& buttonId == hitMinY[i]) {
					activateItem(i);
					// Only items of types 6 and 7 match here. The first match consumes the key
					// input and ends the search.
					keyMask = 0;
					return true;
				}
				break;
			}
		}

		return false;
	}

	public static final void activateItem(int index) {
		int unitFlag = 0;
		int itemFlag = 0;
		byte counter = 0;

		// itemFrame counts down the calls still needed before the item acts. A value of 3 makes
		// the first two calls no-ops, and the item fires on the third.
		if (itemFrame[index] > 0)
			--itemFrame[index];

		if (itemFrame[index] != 0)
			return;

		switch (itemTypes[index]) {
		case 0:
			queueItemParam((int) itemData[index][0]);
			counter = 1;

			for (int k = 0; k < itemScripts[index][0]; ++k) {
				boolean z = enqueueAction(unsignedByte(itemData[index][counter]));
				if (z) {
					// counter is k+1, so for k=1, 3, 5 the extra parameter is 3 and for k=2, 4 it
					// is itemData[index][0]. The first action relies on the parameter queued
					// before the loop.
					if (counter % 2 == 0 && k > 0)
						queueItemParam(3);
					else if (k > 0)
						queueItemParam((int) itemData[index][0]);
				}
				++counter;
			}
			hintMode = false;
			unitFlag = 1;
			itemFlag = 1;
			break;

		case 1: {
			byte targetX = itemData[index][0];
			byte targetY = itemData[index][1];

			// set paths
			for (int i = 2; i < itemData[index].length; i++) {
				byte targetId;
				searchPath((int) (targetId = itemData[index][i]), targetX, targetY);
				storePath((int) targetId, targetX, targetY);
				// itemData[0..1] hold the target tile, and the remaining bytes are unit indices,
				// each restarted from route step 0.
				unitRouteStep[targetId] = 0;
			}
			break;
		}

		case 2:
			active = true;
			// The previous mode is kept in selectedIndex before it is replaced by the item's
			// target mode.
			selectedIndex = gameMode;
			gameMode = itemData[index][0];
			break;

		case 3:
			forceFinish = true;
			selectedIndex = gameMode;
			gameMode = itemData[index][0];
			break;

		case 4:
			itemToggled[index] = !itemToggled[index];
			if (gameMode != 8) {
				int data;
				if (itemToggled[index]) {
					if (gameMode == 0 || gameMode == 3)
						data = 47;
					else
						data = 16;

				} else {
					if (gameMode == 0 || gameMode == 3)
						data = 54;
					else
						data = 92;

				}
				// A width above 1 means a horizontal run along row hitMinY; otherwise it is a
				// vertical run down column hitMinX. In mode 8 only the flag flips and no tiles
				// change.
				if (hitMaxX[index] > 1) {
					for (byte k = 0; k < hitMaxX[index]; k++) {
						byte ax = (byte) (hitMinX[index] + k);
						tileIndex[hitMinY[index] * mapCols + ax] = (byte) data;
						// The tile is written even when there is no board yet, and only the redraw
						// is skipped.
						if (board != null)
							board.redrawTile(
									viewport[0], viewport[1],
									ax, hitMinY[index]);

					}

				} else {
					for (byte l = 0; l < hitMaxY[index]; l++) {
						byte ay = (byte) (hitMinY[index] + l);
						tileIndex[ay * mapCols + hitMinX[index]] = (byte) data;
						if (board != null)
							board.redrawTile(viewport[0], viewport[1], hitMinX[index], ay);
					}

				}
			}
			break;

		case 5:
			// bonus
			switch (itemKinds[index]) {
			case 9:
				if (bombCount < ammoCount) {
					bombCount = ammoCount;
				} else {
					++itemTimer[index];
				}
				alarmRaised = true;
				break;

			case 10:
				// Each term is 0..9, so effectId ranges from 2 to 20 and is added to score.
				effectId = (byte) (2 + Math.abs(random.nextInt() % 10)
						+ Math.abs(random.nextInt() % 10));
				bulletCount = 30 * 30;
				score += effectId;
				alarmRaised = true;
				break;
			}
			unitFlag = 1;
			itemFlag = 1;
			break;

		case 6:
			for (int i = 0; i < itemData[index].length; i++) {
				activateItem((int) itemData[index][i]);
			}

			// The switch tile flips between 72 and 73 after its linked items fire. Each linked
			// item is a nested call.
			if (tileIndex[hitMinY[index] * mapCols + hitMinX[index]] == 72)
				tileIndex[hitMinY[index] * mapCols + hitMinX[index]] = 73;
			else
				tileIndex[hitMinY[index] * mapCols + hitMinX[index]] = 72;


			board.redrawTile(viewport[0], viewport[1], hitMinX[index],
					hitMinY[index]);
			break;

		case 7: {
			int queued = 0;
			for (int j = 1; j < itemData[index].length; j++) {
				int actionIndex = unsignedByte(itemData[index][j]);
				boolean doIt = true;
				if (itemKinds[index] == 1 && !isStageAllowed(actionIndex)) {
					doIt = false;
				}
				if (doIt) {
					boolean z = enqueueAction(actionIndex);
					if (z) {
						// The parameters alternate between itemKinds and 3: the 1st queued action
						// gets the kind, the 2nd gets 3, the 3rd the kind again.
						if (queued % 2 != 0 && queued != 0)
							queueItemParam(3);
						else
							queueItemParam((int) itemKinds[index]);
						queued++;
					}
				}
			}

			if (itemKinds[index] == 8) {
				hintMode = true;

			} else {
				hintMode = false;

			}
			break;
		}
		}

		// The lists read here continue where the case left counter. Case 0 has walked past its
		// action bytes, but case 5 leaves counter at 0, so its lists start at itemData[index][0].
		// itemScripts[index][1..5] give the counts: units set to state 1, units set to state 0,
		// items armed, items disarmed, and items enabled and fired.
		if (unitFlag != 0) {
			for (int k = 0; k < itemScripts[index][1]; k++) {
				byte gId = itemData[index][counter];
				counter++;
				if (GameController.instance.currentStage == 9 && gId == 18) {
					isLoaded = true;
				}
				for (byte g = 0; g < unitCount; g++) {
					if (idex[g] == gId)
						unitStates[g] = 1;
				}
			}

			for (int m = 0; m < itemScripts[index][2]; m++) {
				byte gId = itemData[index][counter];
				counter++;
				for (byte n = 0; n < unitCount; n++) {
					if (idex[n] == gId)
						unitStates[n] = 0;
				}
			}

		}
		if (itemFlag != 0) {
			for (int l = 0; l < itemScripts[index][3]; l++) {
				byte hId = itemData[index][counter];
				counter++;
				itemArmed[hId] = true;
			}

			for (int i1 = 0; i1 < itemScripts[index][4]; i1++) {
				byte hId = itemData[index][counter];
				counter++;
				itemArmed[hId] = false;
			}

			for (int j1 = 0; j1 < itemScripts[index][5]; j1++) {
				byte hId = itemData[index][counter];
				counter++;
				itemEnabled[hId] = true;
				activateItem((int) hId);
			}

		}
		// A positive itemTimer is the number of firings left. The item is disabled after the
		// firing that brings it to 0, and case 9 adds one back when bombs were already full, so
		// that pickup costs nothing.
		if (itemTimer[index] > 0) {
			itemTimer[index]--;
			if (itemTimer[index] == 0)
				itemEnabled[index] = false;

		}
	}
}
