/**
 * One cell of an A* search in PathFinder. parent links back toward the start cell.
 */
public final class PathNode {
    public int row;
    public int col;
    public PathNode parent;
    /** Cost of the path from the start cell to this one, 10 per step. */
    public int cost;
    /** Estimated cost from this cell to the end cell. */
    public int heuristic;

    public PathNode(final int row, final int col, final PathNode parent) {
        this.row = row;
        this.col = col;
        this.parent = parent;
    }

    /**
     * The order key of the open list.
     */
    public int totalCost() {
        return cost + heuristic;
    }
}
