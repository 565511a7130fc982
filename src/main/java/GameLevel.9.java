import java.util.Random;

public final class GameLevel extends BaseCanvas {

    public static final int GRID_STEP;
    public static final int mapWidth;
    public static final int mapHeight;
    private static final int[] intervals = {500, 300, 500};
    public static boolean clearPending;
    private static Renderer renderer;
    public static boolean paused = false;
    public static boolean dirty;

    private static byte[] collisionTable;
    private static byte[] tileIndex;
    private static byte mapCols;
    private static byte mapRows;
    private static byte baseX;
    private static byte baseY;
    private static byte facing2;
    private static byte lastEnemy;
    private static byte[] enemyX;
    private static byte[] enemyY;
    private static byte[][] behaviour;
    private static byte[] enemyKind;
    private static byte[] unitState;
    private static byte[] engaged;
    public static boolean[] blockedTiles;
    private static byte[][] pathRows;
    private static byte[][] pathCols;
    private static int[] pathIndex;
    private static byte[] pathLengths;
    private static Random random;
    public static short[] cost;
    public static byte[] heuristic;
    public static short[] parent;
    /**
     * The heap is 1-based, so a node's children are at 2i and 2i+1 and its parent at i/2.
     */
    public static short[] heap;
    /**
     * Node states are 0 for untouched, 1 for closed and 2 for open in the heap.
     */
    public static byte[] nodeState;
    public static short backgroundId;
    public static int expandedCount;
    public static int heapSize;

    private static DotList dotSetA;
    private static DotList dotSetB;
    private static DotList dotSetC;

    static {
        // GRID_STEP must be set before mapHeight, which subtracts it. The null cast is harmless
        // because the access is static.
        GRID_STEP = MathUtil.scale(628, 3);
        mapWidth = BaseCanvas.screenWidth;
        mapHeight = BaseCanvas.screenHeight - ((GameLevel)null).GRID_STEP;
    }

    /**
     * A* search from an enemy to the target tile.
     */
    public static final boolean searchPath(final int enemy, final byte targetX, final byte targetY) {
        final byte startColumn = enemyX[enemy];
        final byte startRow = enemyY[enemy];
        int takeCover = 0;
        if (behaviour[enemy][0] == 2 && !blockedTiles[enemy] && engaged[enemy] == 1) {
            takeCover = 1;
        }
        // Nodes are row * mapCols + column; with 20 columns, row 3 column 5 is node 65, and 65 /
        // 20 = 3 and 65 % 20 = 5 recover them.
        final short currentNode = (short)(startRow * mapCols + startColumn);
        for (int n = 0; n < mapCols * mapRows; ++n) {
            nodeState[n] = 0;
        }
        // The Manhattan distance is stored in a byte, so it only fits while it is below 128.
        heuristic[currentNode] = (byte)(Math.abs(targetX - startColumn) + Math.abs(targetY - startRow));
        cost[currentNode] = 0;
        // The start is its own parent; the back-walks in storePath() and pathLength() stop only at
        // this self-link.
        parent[currentNode] = currentNode;
        nodeState[currentNode] = 2;
        heap[1] = currentNode;
        heapSize = 1;
        expandedCount = 0;
        backgroundId = currentNode;
        short[] rowOffset = null;
        short frontOffset = 0;
        if (takeCover != 0) {
            // Up to 16 nodes from the 5x5 block around the base are collected, on the side chosen
            // by facing2.
            rowOffset = new short[16];
            int k = 0;
            for (byte dy = -2; dy < 3; ++dy) {
                for (byte dx = -2; dx < 3; ++dx) {
                    if (dx != 0 || dy != 0) {
                        if (baseY + dy <= mapRows || baseX + dx <= mapCols) {
                            switch (facing2) {
                                case 0: {
                                    if (dx == 0 && dy == 1) {
                                        frontOffset = (short)((baseY + dy) * mapCols + (baseX + dx));
                                    }
                                    if (dy <= 0) {
                                        rowOffset[k++] = (short)((baseY + dy) * mapCols + (baseX + dx));
                                        continue;
                                    }
                                    continue;
                                }
                                case 2: {
                                    if (dx == -1 && dy == 0) {
                                        frontOffset = (short)((baseY + dy) * mapCols + (baseX + dx));
                                    }
                                    if (dx >= 0) {
                                        rowOffset[k++] = (short)((baseY + dy) * mapCols + (baseX + dx));
                                        continue;
                                    }
                                    continue;
                                }
                                case 4: {
                                    if (dx == 0 && dy == -1) {
                                        frontOffset = (short)((baseY + dy) * mapCols + (baseX + dx));
                                    }
                                    if (dy >= 0) {
                                        rowOffset[k++] = (short)((baseY + dy) * mapCols + (baseX + dx));
                                        continue;
                                    }
                                    continue;
                                }
                                case 6: {
                                    if (dx == 1 && dy == 0) {
                                        frontOffset = (short)((baseY + dy) * mapCols + (baseX + dx));
                                    }
                                    if (dx <= 0) {
                                        rowOffset[k++] = (short)((baseY + dy) * mapCols + (baseX + dx));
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
        while (true) {
            if (heapSize == 0) {
                if (takeCover != 0) {
                    // The failed cover search sets this flag, and the flag turns off cover for
                    // this enemy's next search.
                    blockedTiles[enemy] = true;
                }
                return false;
            }
            final short node = heap[1];
            final byte currentY = (byte)(node / mapCols);
            final byte currentX = (byte)(node % mapCols);
            nodeState[node] = 1;
            ++expandedCount;
            --heapSize;
            // The last heap entry moves into the freed root at index 1 and sinks until neither
            // child has a lower priority.
            heap[1] = heap[heapSize + 1];
            // sift the moved entry down the open-list heap
            short parentIdx = 1;
            while (true) {
                final short oldIdx = parentIdx;
                if ((parentIdx << 1) + 1 <= heapSize) {
                    // Each entry's priority is heuristic*10 + cost, because a straight step costs
                    // 10 and a diagonal 14. For example, heuristic 4 and cost 24 give 64. Ties
                    // move the child up.
                    if (heuristic[heap[oldIdx]] * 10 + cost[heap[oldIdx]] >= heuristic[heap[oldIdx << 1]] * 10 + cost[heap[oldIdx << 1]]) {
                        parentIdx = (short)(oldIdx << 1);
                    }
                    if (heuristic[heap[parentIdx]] * 10 + cost[heap[parentIdx]] >= heuristic[heap[(oldIdx << 1) + 1]] * 10 + cost[heap[(oldIdx << 1) + 1]]) {
                        parentIdx = (short)((oldIdx << 1) + 1);
                    }
                }
                else {
                    if (oldIdx << 1 <= heapSize && heuristic[heap[oldIdx]] * 10 + cost[heap[oldIdx]] >= heuristic[heap[oldIdx << 1]] * 10 + cost[heap[oldIdx << 1]]) {
                        parentIdx = (short)(oldIdx << 1);
                    }
                }
                if (oldIdx == parentIdx) {
                    break;
                }
                final short heapCopy = heap[oldIdx];
                heap[oldIdx] = heap[parentIdx];
                heap[parentIdx] = heapCopy;
            }
            for (byte i = -1; i <= 1; ++i) {
                for (byte j = -1; j <= 1; ++j) {
                    if (i != 0 || j != 0) {
                        final byte nextX = (byte)(currentX + j);
                        final byte nextY = (byte)(currentY + i);
                        final short nextNode = (short)(nextY * mapCols + nextX);
                        // A diagonal counts only when both orthogonal neighbours are free, so a
                        // path never cuts a blocked corner.
                        if (!isBlocked(nextX, nextY, false)) {
                            // a diagonal step needs both orthogonal neighbours free
                            if (j == i || j == -i) {
                                if (isBlocked(nextX, currentY, false) || isBlocked(currentX, nextY, false)) {
                                    continue;
                                }
                            }
                            boolean skip = false;
                            // While the tile in front of the base is not of kind 1, nodes on the
                            // base's listed side are excluded.
                            if (takeCover != 0 && collisionTable[tileIndex[frontOffset]] != 1) {
                                for (int l = 0; l < rowOffset.length; ++l) {
                                    if (rowOffset[l] == nextNode) {
                                        skip = true;
                                        break;
                                    }
                                }
                                if (skip) {
                                    continue;
                                }
                            }
                            // Occupied tiles are skipped without being closed, so a later
                            // neighbour can still reach them.
                            for (int other = lastEnemy; other > -1; --other) {
                                if (unitState[other] == 1 && (enemyKind[other] == 5 || enemyKind[other] == 4 || enemyKind[other] == 6)
                                        && enemyX[other] == nextX && enemyY[other] == nextY) {
                                    skip = true;
                                    break;
                                }
                            }
                            if (!skip && nodeState[nextNode] != 1) {
                                final short newCost = (nextX == currentX || nextY == currentY) ? ((short)(10 + cost[node])) : ((short)(14 + cost[node]));
                                if (nodeState[nextNode] == 2) {
                                    if (newCost < cost[nextNode]) {
                                        cost[nextNode] = newCost;
                                        parent[nextNode] = node;
                                        // The heap has no index of positions, so the lowered node
                                        // is found by linear scan and then sifted up.
                                        for (short l2 = 1; l2 <= heapSize; ++l2) {
                                            if (heap[l2] == nextNode) {
                                                for (short up = l2; up != 1 && heuristic[heap[up]] * 10 + cost[heap[up]]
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
                                // The goal is accepted as soon as it is generated, not when it is
                                // popped, so the path ends at the first parent that reached it.
                                if (nextX == targetX && nextY == targetY) {
                                    parent[nextNode] = node;
                                    nodeState[nextNode] = 1;
                                    cost[nextNode] = 0;
                                    heuristic[nextNode] = 0;
                                    ++expandedCount;
                                    // On success backgroundId holds the goal node, and storePath()
                                    // and pathLength() walk back from it.
                                    backgroundId = nextNode;
                                    return true;
                                }
                                short slot = (short)(heapSize + 1);
                                heap[slot] = nextNode;
                                nodeState[nextNode] = 2;
                                cost[nextNode] = newCost;
                                heuristic[nextNode] = (byte)(Math.abs(targetX - nextX) + Math.abs(targetY - nextY));
                                parent[nextNode] = node;
                                // The new node starts at slot heapSize + 1 and rises past parents
                                // of equal or higher priority, so a newer tie ends up above an
                                // older one. heapSize grows only after the sift.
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
    private static boolean storePath(final int enemy, final byte startColumn, final byte startRow) {
        int skip = 0;
        int count;
        if ((count = pathLength()) <= 0) {
            System.out.println("Enemy " + enemy + " got stuck.");
            return false;
        }
        // A path longer than the buffer capacity minus one loses its nodes nearest the goal. With
        // length-10 buffers and a 12-node path, count becomes 9 and skip becomes 3.
        if ((skip = count - (pathRows[enemy].length - 1)) > 0) {
            count = pathRows[enemy].length - 1;
        }
        pathLengths[enemy] = (byte)count;
        pathIndex[enemy] = 0;
        short node = backgroundId;
        --count;
        while (true) {
            if (skip > 0) {
                --skip;
            }
            else {
                // Slots are filled from the end backwards, so index 0 holds the start. pathRows
                // receives the column and pathCols the row.
                pathRows[enemy][count] = (byte)(node % mapCols);
                pathCols[enemy][count] = (byte)(node / mapCols);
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
        // A goal of node 0 or below counts as a single-node path.
        if ((node = backgroundId) <= 0) {
            return 1;
        }
        int count = 0;
        while (true) {
            // The count includes both the goal and the start node.
            ++count;
            if (node == parent[node]) {
                break;
            }
            node = parent[node];
        }
        return count;
    }

    /**
     * The dot set is drawn shifted by half the scaled extent in the facing direction. Direction 0
     * instead moves up by the full height less 5.
     */
    private static void drawUnit(int x, int y, final byte direction, final byte frame) {
        final int angle = directionAngle(direction, false);
        switch (direction) {
            case 0: {
                y -= MathUtil.scale(180, 3) - 5;
                break;
            }
            case 1: {
                y -= MathUtil.scale(180, 3) >> 1;
                x += MathUtil.scale(180, 2) >> 1;
                break;
            }
            case 2: {
                x += MathUtil.scale(180, 2) >> 1;
                break;
            }
            case 3: {
                y += MathUtil.scale(180, 3) >> 1;
                x += MathUtil.scale(180, 2) >> 1;
                break;
            }
            case 4: {
                y += MathUtil.scale(180, 3) >> 1;
                break;
            }
            case 5: {
                y += MathUtil.scale(180, 3) >> 1;
                x -= MathUtil.scale(180, 2) >> 1;
                break;
            }
            case 6: {
                x -= MathUtil.scale(180, 2) >> 1;
                break;
            }
            case 7: {
                y -= MathUtil.scale(180, 3) >> 1;
                x -= MathUtil.scale(180, 2) >> 1;
                break;
            }
        }
        dotSetC.drawDirected(frame << 1, x, y, 40, 32, angle, 20, 150, 50);
    }

    private static void drawUnitFlipped(final int x, final int y, final byte direction, final byte frame, final boolean flipped) {
        dotSetA.drawDirected(frame << 1, x, y - 7, 40, 32, directionAngle(direction, flipped), 40, 300, 50);
    }

    private static void drawSelection(final int x, final int y, final byte direction, final byte frame) {
        dotSetB.drawDirected(frame << 1, x, y - 7, 40, 32, directionAngle(direction, false), 40, 300, 50);
    }

    private static void drawMarker(final int x, final int y) {
        dotSetB.draw(30, x, y - 10, 40, 32, 600, 100);
    }

    /**
     * Unflipped, direction d maps to (180 - 45*d) mod 360: 0 gives 180 and 5 gives 315. Flipped,
     * the mapping is irregular. Directions outside 0..7 give 0.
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
     * The test is inclusive and allows points up to margin pixels outside each edge of the map
     * area.
     */
    private static boolean inBounds(final int x, final int y, final int margin) {
        return x <= mapWidth + 0 + margin && x >= -margin && y <= mapHeight + 0 + margin && y >= -margin;
    }

    /**
     * For example, (byte)-56 becomes 200.
     */
    public static final int unsignedByte(final byte value) {
        return value & 0xFF;
    }

    public static final int nextRandom() {
        // The result covers the whole int range, including negative values.
        return random.nextInt();
    }
}
