/*
 * Finds a four-directional path across the map grid, keeping all search state in static fields
 * shared by every call. openList holds candidate nodes sorted by totalCost, and nodeGrid records
 * nodes already expanded. initGrid must run first to size nodeGrid, whose bounds limit the
 * neighbour indices later passed to MapLevel.passability. findPath clears and reuses that state on
 * each call.
 */
import java.util.Vector;

public final class PathFinder {
    private static Vector openList = new Vector();
    private static PathNode[][] nodeGrid;
    private static PathNode currentNode;

    /**
     * Only the first row's length sets the column count, so a jagged array is treated as
     * rectangular.
     */
    public static void initGrid(final short[][] dims) {
        nodeGrid = new PathNode[dims.length][dims[0].length];
    }

    // A* search over the map grid; fills output with the nodes from start to end
    public static void findPath(int startRow, int startCol, int endRow, int endCol, final Vector output) {
        output.removeAllElements();
        // output is cleared before these early returns, so a same-cell, blocked or unreachable
        // target leaves it empty.
        if (startRow == endRow && startCol == endCol) {
            return;
        }
        if (!isWalkable(endRow, endCol)) {
            return;
        }
        openList.removeAllElements();
        for (int i = 0; i < nodeGrid.length; ++i) {
            for (int j = 0; j < nodeGrid[0].length; ++j) {
                nodeGrid[i][j] = null;
            }
        }
        final PathNode startNode = new PathNode(startRow, startCol, null);
        addToOpenList(startNode);
        while (!openList.isEmpty()) {
            currentNode = (PathNode) openList.firstElement();
            startRow = currentNode.row;
            startCol = currentNode.col;
            openList.removeElement(currentNode);
            nodeGrid[startRow][startCol] = currentNode;
            final int startI = (startRow > 1) ? (startRow - 1) : 0;
            final int startJ = (startCol > 1) ? (startCol - 1) : 0;
            final int endI = (startRow < nodeGrid.length - 1) ? (startRow + 1) : (nodeGrid.length - 1);
            final int endJ = (startCol < nodeGrid[0].length - 1) ? (startCol + 1) : (nodeGrid[0].length - 1);
            for (int i2 = startI; i2 <= endI; ++i2) {
                for (int j2 = startJ; j2 <= endJ; ++j2) {
                    // The row-or-column test limits neighbours to the four orthogonal cells, so
                    // every step adds 10 to cost.
                    if ((i2 != startRow || j2 != startCol) && isWalkable(i2, j2) && (i2 == startRow || j2 == startCol)) {
                        final PathNode adjNode = new PathNode(i2, j2, currentNode);
                        adjNode.cost = currentNode.cost + ((i2 != startRow && j2 != startCol) ? 14 : 10);
                        // The goal is tested as soon as it is generated. Walking parent links back
                        // and inserting at the front gives start-to-end order with the start node
                        // first, so a route through (0,1) from (0,0) to (0,2) yields (0,0), (0,1),
                        // (0,2).
                        if (endRow == i2 && endCol == j2) {
                            PathNode result;
                            for (result = adjNode; result.parent != null; result = result.parent) {
                                output.insertElementAt(result, 0);
                            }
                            output.insertElementAt(result, 0);
                            return;
                        }
                        if (nodeGrid[i2][j2] == null) {
                            PathNode gNode = findNode(adjNode, openList);
                            if (gNode == null) {
                                // Example: a neighbour at (3,5) with the target at (6,9) gets 10 *
                                // (3 + 4) = 70.
                                adjNode.heuristic = 10 * (Math.abs(endRow - i2) + Math.abs(endCol - j2));
                                addToOpenList(adjNode);
                            } else if (gNode.cost > adjNode.cost) {
                                adjNode.heuristic = gNode.heuristic;
                                openList.removeElement(gNode);
                                addToOpenList(adjNode);
                            }
                        }
                    }
                }
            }
        }
    }

    private static void addToOpenList(final PathNode n) {
        for (int count = openList.size(), i = 0; i < count; ++i) {
            final PathNode node = (PathNode) openList.elementAt(i);
            // Using <= places a new node ahead of waiting nodes with the same total, so among ties
            // the newest is expanded first.
            if (n.totalCost() <= node.totalCost()) {
                openList.insertElementAt(n, i);
                return;
            }
        }
        openList.addElement(n);
    }

    private static PathNode findNode(final PathNode n, final Vector v) {
        for (int count = v.size(), i = 0; i < count; ++i) {
            final PathNode node = (PathNode) v.elementAt(i);
            if (n.row == node.row && n.col == node.col) {
                return node;
            }
        }
        return null;
    }

    public static boolean isWalkable(final int i, final int j) {
        // Negative values and the value 3 block a cell; indices are not bounds-checked here.
        if (MapLevel.passability[i][j] != 3 && MapLevel.passability[i][j] >= 0) {
            return true;
        }
        return false;
    }
}
