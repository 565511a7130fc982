import java.util.Random;

// Enemy movement, path following, tile checks and the threat update.
// Members used here but not declared here are declared in other parts of the class.
public final class GameLevel extends BaseCanvas {
    public static final int GRID_STEP = MathUtil.valueAt(628, 3);
    public static int tick;
    public static final int ICON_B = MathUtil.valueAt(631, 2);
    public static final int SCORE_BASE = mapHeight + MathUtil.valueAt(653, 3) + 0;
    public static final int DIGIT_WIDTH = MathUtil.valueAt(643, 2);

    private static final int[] DELAYS = {500, 300, 500};
    private static final byte[][] animationFrames = {patternA, patternB, patternC, patternD, patternE, patternF, patternG, patternH, patternI};

    private static Renderer renderer;
    private static int dialogTime;

    private static boolean isLoaded = false;

    private static byte baseX;
    private static byte baseY;
    private static byte facing2;
    private static byte animState;
    public static boolean alerted2;
    private static byte unitCount;
    private static byte lastEnemy;
    private static byte lastTargetX;
    private static byte lastTargetY;

    private static int bossPhase;
    private static int resultY;
    private static int[] pixelX;
    private static int[] pixelY;
    /**
     * Unit positions are in 16.16 fixed-point pixels. pixelX and pixelY hold their integer parts,
     * and enemyX and enemyY hold their tiles.
     */
    private static int[] fixedX2;
    private static int[] fixedY2;
    private static byte[] enemyX;
    private static byte[] enemyY;
    private static byte[][] behaviour;
    private static byte[] enemyKind;
    private static byte[] unitState;
    private static byte[] soundId;
    private static byte[] engaged;
    private static byte[] spriteTile;
    private static byte[] alerted;
    private static boolean[] isActive;
    private static byte[] facing;
    private static int[] frameCounter;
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
    public static boolean alarmRaised;
    private static java.util.Random random;
    private static byte[] distance;
    private static boolean dirty2;

    private static void updateEnemies(int dt) {
        int deadEnemies = 0;
        for (int i = 0; i < unitCount; i++) {
            if (unitState[i] == 1 || unitState[i] == 4) {
                if (engaged[i] == 0) {
                    if (spriteTile[i] == 0) {
                        idle[i] = true;
                        spriteAngle[i] += dt;
                        if (spriteAngle[i] > 100) {
                            spriteAngle[i] = 0;
                            frame[i]++;
                            if (frame[i] >= 4) frame[i] = 0;
                        }

                        switch (behaviour[i][0]) {
                            case 0:
                            case 2:
                            case 3:
                                if (pathLength[i] == pathIndex[i]) {
                                    spriteTile[i] = 1;
                                } else {
                                    byte targetX = pathRows[i][pathIndex[i]];
                                    byte targetY = pathCols[i][pathIndex[i]];

                                    if (enemyX[i] == targetX && enemyY[i] == targetY) {
                                        pathIndex[i]++;
                                    } else {
                                        facing[i] = directionTo(enemyX[i], enemyY[i], targetX, targetY);
                                        moveUnit(i, dt);
                                    }
                                }
                                break;
                            case 1:
                                idle[i] = false;
                                frameCounter[i] += dt;
                                if (frameCounter[i] > 1500) {
                                    frameCounter[i] = 0;
                                    byte newFace = facing[i];
                                    // A patrol unit turns a quarter (two of the eight directions)
                                    // every 1500 time units. When the tile ahead is blocked, it
                                    // reverses its turning direction instead of turning.
                                    if (clockwise[i]) newFace += 2;
                                    else newFace -= 2;
                                    if (newFace > 7) newFace = 0;
                                    else if (newFace < 0) newFace = 7;

                                    // Only straight facings produce a step, so with a diagonal
                                    // facing the check falls on the unit's own tile.
                                    int stepX = newFace == 6 ? -1 : (newFace == 2 ? 1 : 0);
                                    int stepY = newFace == 0 ? -1 : (newFace == 4 ? 1 : 0);

                                    if (isBlocked(enemyX[i] + stepX, enemyY[i] + stepY, true)) {
                                        clockwise[i] = !clockwise[i];
                                    } else {
                                        facing[i] = newFace;
                                        dirty2 = true;
                                    }
                                }
                                break;
                        }
                    } else if (spriteTile[i] == 1) {
                        idle[i] = false;
                        frameCounter[i] += dt;
                        if (frameCounter[i] > 1500) {
                            // The counter restarts below zero, so the next pick waits between 1500
                            // and about 3000 time units. For example, -700 needs 2200 more before
                            // it passes 1500.
                            frameCounter[i] = -Math.abs(random.nextInt() % 1500);
                            // rangeX and rangeY must be nonzero, or % throws ArithmeticException.
                            // The pick lies in minX to minX + rangeX - 1.
                            byte tx = (byte) (minX[i] + Math.abs(random.nextInt() % rangeX[i]));
                            byte ty = (byte) (minY[i] + Math.abs(random.nextInt() % rangeY[i]));
                            boolean ok = false;
                            // Retries until it finds a type-0 tile other than the unit's own. The
                            // box must contain such a tile, or this loop does not end.
                            while (!ok) {
                                if (getTileType(tx, ty) == 0 && (enemyX[i] != tx || enemyY[i] != ty)) {
                                    ok = true;
                                } else {
                                    tx = (byte) (minX[i] + Math.abs(random.nextInt() % rangeX[i]));
                                    ty = (byte) (minY[i] + Math.abs(random.nextInt() % rangeY[i]));
                                }
                            }
                            // Setting spriteTile to 0 hands the unit back to path following on the
                            // next tick.
                            searchPath(i, tx, ty);
                            storePath(i, tx, ty);
                            spriteTile[i] = 0;
                        }
                    }
                } else if (engaged[i] == 1) {
                    if (alerted[i] == 1) {
                        if (distance[i] != -1) {
                            if (behaviour[i][0] == 2) {
                                if (enemyX[i] == baseX && enemyY[i] == baseY) {
                                    // This return, like the others in this branch, leaves
                                    // updateEnemies entirely, so units after i are not updated
                                    // this tick.
                                    return;
                                }
                                if (searchPath(i, baseX, baseY)) {
                                    if (storePath(i, baseX, baseY)) alerted[i] = 0;
                                    return;
                                }
                                blockedTiles[i] = true;
                                return;
                            } else {
                                if (enemyX[i] == lastTargetX && enemyY[i] == lastTargetY) {
                                    return;
                                }
                                searchPath(i, lastTargetX, lastTargetY);
                                storePath(i, lastTargetX, lastTargetY);
                                alerted[i] = 0;
                                return;
                            }
                        } else {
                            idle[i] = false;
                            frameCounter[i] += dt;
                            if (frameCounter[i] > 1500) {
                                // The unit goes back to wandering, with its first pick delayed by
                                // 1500 to about 4500 time units.
                                frameCounter[i] = -Math.abs(random.nextInt() % 3000);
                                spriteTile[i] = 1;
                                engaged[i] = 0;
                                return;
                            }
                            return;
                        }
                    } else if (alerted[i] == 0) {
                        if (unitState[i] == 4) {
                            frameCounter[i] += dt;
                            if (frameCounter[i] > 1000) {
                                unitState[i] = 1;
                                return;
                            }
                            return;
                        }

                        idle[i] = true;
                        spriteAngle[i] += dt;
                        if (spriteAngle[i] > 100) {
                            spriteAngle[i] = 0;
                            frame[i]++;
                            if (frame[i] >= 4) frame[i] = 0;
                        }

                        switch (behaviour[i][0]) {
                            case 1:
                                idle[i] = false;
                                facing[i] = directionTo(enemyX[i], enemyY[i], baseX, baseY);
                                if (distance[i] > -1 && distance[i] <= maxStep) {
                                    isActive[i] = true;
                                } else {
                                    engaged[i] = 0;
                                }
                                break;
                            // Behaviour 0 falls through to the path-following code below when the
                            // unit is farther than 2 or its distance is -1. The behaviour test in
                            // case 2/3 makes sure the closer check there is skipped for behaviour
                            // 0.
                            case 0:
                                if (distance[i] != -1) {
                                    if (distance[i] <= 2) {
                                        idle[i] = false;
                                        isActive[i] = true;
                                        if (animState == 7) moveUnit(i, dt);
                                        break;
                                    } else {
                                        isActive[i] = true;
                                    }
                                }
                            case 2:
                            case 3:
                                if (behaviour[i][0] != 0 && distance[i] != -1) {
                                    if (distance[i] <= 1) {
                                        idle[i] = false;
                                        isActive[i] = true;
                                        if (animState == 7) moveUnit(i, dt);
                                        break;
                                    } else {
                                        isActive[i] = false;
                                    }
                                }

                                byte targetX = pathRows[i][pathIndex[i]];
                                byte targetY = pathCols[i][pathIndex[i]];

                                if (enemyX[i] == targetX && enemyY[i] == targetY) {
                                    pathIndex[i]++;
                                    // Reaching the last waypoint sets alerted back to 1, so the
                                    // next tick looks for the base again.
                                    if (pathIndex[i] >= pathLength[i]) {
                                        alerted[i] = 1;
                                    } else {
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
                    fadeTimer[i] += dt;
                    // The counter steps every 100 time units, and every second step lowers
                    // behaviour[i][2]; the unit is killed once that value reaches 0 or less. After
                    // 54 steps, about 5400 time units, the effect ends with at most 27 decrements.
                    if (fadeTimer[i] > 100) {
                        fadeTimer[i] = 0;
                        badgeVariants[i]++;
                        if (badgeVariants[i] % 2 == 0) behaviour[i][2]--;
                        if (behaviour[i][2] <= 0) killEnemy(i);
                        if (badgeVariants[i] >= 54) {
                            dying[i] = false;
                            badgeVariants[i] = 0;
                        }
                    }
                }
            } else if (unitState[i] == 2) {
                // Units of kinds 2, 3 and 6 in state 2 play four frames, then go to state 3 or, by chance, state 5.
                switch (enemyKind[i]) {
                    case 2:
                    case 3:
                    case 6:
                        idle[i] = false;
                        spriteAngle[i] += dt;
                        // Frames advance every 200 time units, so the four frames take about 800.
                        if (spriteAngle[i] > 200) {
                            spriteAngle[i] = 0;
                            frame[i]++;
                            if (frame[i] >= 4) {
                                frame[i] = 0;
                                if (isLoaded) {
                                    unitState[i] = 3;
                                } else if (Math.abs(random.nextInt() % 100) <= animationFrames[enemyKind[i]][2] << 1) {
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
     * Directions run clockwise from 0 = up (smaller y): 2 is right, 4 is down, 6 is left, and the
     * odd values are the diagonals between them. Equal points give 4.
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
        int speed = behaviour[unit][1] << 1;

        if (animState == 7 && behaviour[unit][0] != 1 && enemyKind[unit] != 3 && enemyKind[unit] != 2) {
            isActive[unit] = false;
            idle[unit] = true;
            // With the arguments in this order, the direction points from the base to the unit, so
            // in animState 7 these units move away from the base.
            facing[unit] = directionTo(baseX, baseY, enemyX[unit], enemyY[unit]);
        }

        // Flag 0 halves the speed for kinds other than 2, 3 and 6, and flag 6 halves it for those
        // three kinds. When a unit's flag does not apply to its kind, the flag is set to 99, after
        // which neither branch runs for that unit again.
        if (colorFlags[unit] == 0 || colorFlags[unit] == 6) {
            switch (enemyKind[unit]) {
                case 2:
                case 3:
                case 6:
                    if (colorFlags[unit] == 6) speed >>= 1;
                    else colorFlags[unit] = 99;
                    break;
                default:
                    if (colorFlags[unit] == 0) speed >>= 1;
                    else colorFlags[unit] = 99;
                    break;
            }
        }

        int fx = fixedX2[unit];
        int fy = fixedY2[unit];
        int nx = fx;
        int ny = fy;

        if (speed > 0) {
            int step;
            // The step is in 16.16 fixed point and capped at 1245184, which is 19 << 16. One call
            // therefore moves a unit less than one 20-pixel tile. The cap also keeps step * 1000
            // within int range in the diagonal cases, since 1245184 * 1000 is about 1.25e9. With
            // dt 50 and behaviour[unit][1] of 2, speed is 4 and step is 800 * 4 = 3200, about 0.05
            // pixel.
            if ((step = (dt << 4) * speed) >= 1245184) step = 1245184;
            switch (facing[unit]) {
                case 0:
                    ny -= step;
                    break;
                case 1:
                    // Diagonal moves scale each axis by 1000/1414, roughly 1/sqrt(2), so a
                    // diagonal step covers about the same distance as a straight one.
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
        // before pickTarget runs.
        byte tileX = (byte) (nx / 20 >> 16);
        byte tileY = (byte) (ny / 20 >> 16);

        if (enemyX[unit] != tileX || enemyY[unit] != tileY) dirty2 = true;

        pickTarget(tileX, tileY, nx, ny);
        fx = bossPhase;
        fy = resultY;
        fixedX2[unit] = fx;
        fixedY2[unit] = fy;
        pixelX[unit] = (fixedX2[unit] >> 16);
        pixelY[unit] = (fixedY2[unit] >> 16);
        enemyX[unit] = tileX;
        enemyY[unit] = tileY;
    }

    /**
     * Clamps the fixed-point point (x, y) against the eight tiles around (tileX, tileY) and leaves
     * the result in bossPhase and resultY. When nothing is blocked, they keep x and y unchanged. A
     * diagonal neighbour pushes only when the point is inside the margin on both axes.
     */
    private static void pickTarget(byte tileX, byte tileY, int x, int y) {
        int changed = 0;
        // 655360 is 10 << 16, half a tile, so the point is kept at least 10 pixels away from the
        // near edge of each blocked neighbour.
        int margin = 655360;
        bossPhase = x;
        resultY = y;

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

            byte nx = (byte) (tileX + dx);
            byte ny = (byte) (tileY + dy);

            if (isBlocked(nx, ny, false)) {
                if (dx == 0 && dy == -1) {
                    // Addition binds tighter than the shift, so this is (ny * 20 + 20) << 16, the
                    // bottom edge of the blocked tile above. The other cases use the near edge of
                    // their neighbour in the same way.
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
            bossPhase = x;
            resultY = y;
        }
    }

    /**
     * Sight checks run only on ticks after dirty2 has been set by a unit changing tile or turning,
     * and the flag is cleared first. Units are visited from lastEnemy down to 0, so lastEnemy is
     * an included index.
     */
    private static void updateThreats(int dt) {
        if (dirty2) {
            dirty2 = false;
            for (int i = lastEnemy; i > -1; i--) {
                if (unitState[i] == 1) {
                    if (animState != 4) {
                        byte dist;
                        if (enemyX[i] == baseX && enemyY[i] == baseY) {
                            dist = 0;
                        } else {
                            spriteSpeed[i] = 0;
                            dist = pathCost(enemyX[i], enemyY[i], baseX, baseY);
                        }

                        if (dist <= maxStep && dist != -1) {
                            distance[i] = dist;
                            byte cost;
                            if ((cost = tileAt(enemyX[i], enemyY[i], baseX, baseY, facing[i], true)) < 1) {
                                // This return ends the whole pass with dirty2 already cleared, so
                                // units with lower indexes are not rechecked until the next
                                // change.
                                return;
                            }

                            spriteSpeed[i] = cost;
                            // A spriteSpeed of 1 marks a unit that sees the base. It starts a 1000
                            // attack timer if not engaged, plays its sound once (soundId then
                            // becomes -1) and records the base as the last known target.
                            if (spriteSpeed[i] == 1) {
                                if (attackTimer[i] < 0 && engaged[i] == 0) {
                                    attackTimer[i] = 1000;
                                }

                                if (soundId[i] != -1) {
                                    boolean enqueued;
                                    if (enqueued = enqueueAction(unsignedByte(soundId[i]))) {
                                        switch (enemyKind[i]) {
                                            case 1:
                                                queueItemParam(9);
                                                break;
                                            case 3:
                                                queueItemParam(11);
                                                break;
                                            case 8:
                                                queueItemParam(12);
                                                break;
                                            case 2:
                                                queueItemParam(11);
                                                break;
                                            case 6:
                                                queueItemParam(11);
                                                break;
                                            case 4:
                                                queueItemParam(7);
                                                break;
                                            case 0:
                                                queueItemParam(6);
                                                break;
                                            case 7:
                                                queueItemParam(10);
                                                break;
                                        }
                                    }

                                    soundId[i] = -1;
                                    dialogTime = 1500;
                                }

                                engaged[i] = 1;
                                alerted[i] = 1;
                                lastTargetX = baseX;
                                lastTargetY = baseY;

                                if (!alerted2 && animState != 4) {
                                    alarmRaised = true;
                                    alerted2 = true;
                                }
                            }
                        } else {
                            distance[i] = -1;
                        }
                    } else if (engaged[i] == 1) {
                        isActive[i] = false;
                        engaged[i] = 0;
                        return;
                    }
                }
            }
            return;
        }

        // On ticks without a change, any unit that still sees the base keeps lastTargetX and
        // lastTargetY on it.
        for (int i = lastEnemy; i > -1; i--) {
            if (spriteSpeed[i] == 1) {
                lastTargetX = baseX;
                lastTargetY = baseY;
            }
        }
    }

    /**
     * Looks up the target's offset in a 9 by 9 mask seen from the given facing. Even facings use
     * solidFlags with the viewer at column 4, row 3. Odd facings use blockFlags with the viewer at
     * column 6, row 2. With facing 4 and the target two tiles straight below, dx is 0 and dy is 2,
     * giving cell 5 * 9 + 4 = 49. It returns -1 when the offset falls outside the mask, or, unless
     * ignoreFacing is set, when the direction test fails.
     */
    private static byte tileAt(byte x, byte y, byte tx, byte ty, byte facing, boolean ignoreFacing) {
        if (!(!ignoreFacing && ((facing == 4 && ty <= y)
                || (facing2 == 0 && ty >= y)
                || (facing2 == 6 && tx >= x)
                || (facing2 == 2 && tx <= x)
                || (facing2 == 1 && (tx < x || ty > y))
                || (facing2 == 7 && (tx > x || ty > y))
                || (facing2 == 3 && (tx < x || ty < y))
                || (facing2 == 5 && (tx > x || ty < y))))) {
            byte[] grid;
            int offsetX, offsetY, dx, dy;

            if (facing % 2 == 0) {
                grid = solidFlags;
                offsetX = 4;
                offsetY = 3;
            } else {
                grid = blockFlags;
                offsetX = 6;
                offsetY = 2;
            }

            // Each case rotates the world offset into the viewer's frame, so one mask per parity
            // serves all four facings of that parity.
            switch (facing) {
                case 0: dx = x - tx; dy = y - ty; break;
                case 1: dx = tx - x; dy = y - ty; break;
                case 2: dx = ty - y; dy = tx - x; break;
                case 3: dx = x - tx; dy = ty - y; break;
                case 4: dx = tx - x; dy = ty - y; break;
                case 5: dx = x - tx; dy = ty - y; break;
                case 6: dx = y - ty; dy = x - tx; break;
                default: dx = tx - x; dy = y - ty; break;
            }

            int gx = dx + offsetX;
            int gy = dy + offsetY;
            if (gx >= 0 && gx < 9 && gy >= 0 && gy < 9) {
                byte result = grid[gy * 9 + gx];
                return result;
            }

            return -1;
        }

        return -1;
    }

    /**
     * Walks a Bresenham line from (x1, y1) to (x2, y2). It returns -1 when the target is more than
     * maxStep away on either axis, or when any tile stepped on has type 1; the end tile counts and
     * the start tile does not. Otherwise the cost is the longer axis plus 40 percent of the
     * shorter, truncated: dx 5 and dy 3 give 5 + 120 / 100 = 6.
     */
    private static byte pathCost(byte x1, byte y1, byte x2, byte y2) {
        byte dxAbs = (byte) Math.abs(x1 - x2);
        byte dyAbs = (byte) Math.abs(y1 - y2);

        if (dxAbs <= maxStep && dyAbs <= maxStep) {
            int stepY, stepX, dy = y2 - y1, dx = x2 - x1;
            if (dy < 0) { dy = -dy; stepY = -1; }
            else stepY = 1;
            if (dx < 0) { dx = -dx; stepX = -1; }
            else stepX = 1;

            int twoDy = dy << 1;
            int twoDx;
            int err;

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

}
