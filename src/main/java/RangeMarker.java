import java.util.Vector;

public final class RangeMarker {

    /**
     * Enemies found by markMoveRange or markAttackRange. Each call clears it first, so it holds
     * only the latest result.
     */
    public static Vector queuedTargets = new Vector();

    /**
     * Wounded units found by markCaptureRange. It is cleared the same way at the start of each
     * call.
     */
    public static Vector queuedUnits = new Vector();

    /**
     * Candidate tiles around the enemy being checked. The collect methods refill it for every
     * enemy.
     */
    public static Vector rangeTiles = new Vector();

    // Collects enemies the actor can reach and picks the weakest one as its target.
    public static final boolean markMoveRange(Unit2 actor, Vector enemies) {
        queuedTargets.removeAllElements();
        // Restores the move template and drops off-map and impassable cells before the area checks
        // below.
        actor.updateMoveArea();
        actor.targetUnit = null;
        for (int i = 0; i < enemies.size(); ++i) {
            Unit enemy = (Unit)enemies.elementAt(i);
            actor.collectMoveTargets(enemy, rangeTiles);
            // The enemy is already in reach, so the actor can act from its own tile and the offset
            // is the actor's position.
            if (actor.isInMoveArea(enemy.tileRow, enemy.tileCol)) {
                enemy.needsApproach = false;
                // canHitBack stays false only when the enemy cannot hit back from there. Such an enemy
                // is picked at once and its tile scan is skipped.
                if (!enemy.inAttackRange(actor.tileRow, actor.tileCol)) {
                    enemy.canHitBack = false;
                    enemy.setOffset(actor.tileRow, actor.tileCol);
                    queueTarget(enemy);
                    actor.setTarget(enemy);
                    continue;
                } else {
                    enemy.canHitBack = true;
                    enemy.setOffset(actor.tileRow, actor.tileCol);
                    queueTarget(enemy);
                }
            }
            // The first reachable tile outside the enemy's range wins and ends the scan. Tiles
            // inside its range queue the enemy only once and keep the first offset, which a later
            // safe tile can still replace.
            for (int j = 0; j < rangeTiles.size(); ++j) {
                int[] tile = (int[]) rangeTiles.elementAt(j);
                if (actor.canReachTile(tile[0], tile[1])) {
                    if (!enemy.inAttackRange(tile[0], tile[1])) {
                        enemy.needsApproach = true;
                        enemy.canHitBack = false;
                        enemy.setOffset(tile[0], tile[1]);
                        if (!isTargetQueued(enemy)) queueTarget(enemy);
                        break;
                    } else if (!isTargetQueued(enemy)) {
                        enemy.needsApproach = true;
                        enemy.canHitBack = true;
                        enemy.setOffset(tile[0], tile[1]);
                        queueTarget(enemy);
                    }
                }
            }
        }
        // The lowest energy wins. On a tie, a later enemy with canHitBack false replaces the current
        // choice, so the last unanswered one among equals is kept.
        if (!queuedTargets.isEmpty()) {
            for (int i = 0; i < queuedTargets.size(); ++i) {
                Unit enemy = (Unit)queuedTargets.elementAt(i);
                if (actor.targetUnit == null) {
                    actor.setTarget(enemy);
                } else if (enemy.getEnergy() < actor.targetUnit.getEnergy()) {
                    actor.setTarget(enemy);
                } else if (enemy.getEnergy() == actor.targetUnit.getEnergy() && !enemy.canHitBack) {
                    actor.setTarget(enemy);
                }
            }
            // Returns true exactly when some enemy was queued; targetUnit is then non-null.
            return true;
        }
        return false;
    }

    /**
     * Same search as markMoveRange, but against the attack mask that resetAttackArea restores.
     * healTarget is cleared as well.
     */
    public static final boolean markAttackRange(Unit2 actor, Vector enemies) {
        queuedTargets.removeAllElements();
        actor.resetAttackArea();
        actor.healTarget = null;
        actor.targetUnit = null;
        for (int i = 0; i < enemies.size(); ++i) {
            Unit enemy = (Unit)enemies.elementAt(i);
            actor.collectAttackTargets(enemy, rangeTiles);
            if (actor.isInAttackArea(enemy.tileRow, enemy.tileCol)) {
                enemy.needsApproach = false;
                if (!enemy.inAttackRange(actor.tileRow, actor.tileCol)) {
                    enemy.canHitBack = false;
                    enemy.setOffset(actor.tileRow, actor.tileCol);
                    queueTarget(enemy);
                    actor.setTarget(enemy);
                    continue;
                } else {
                    enemy.canHitBack = true;
                    enemy.setOffset(actor.tileRow, actor.tileCol);
                    queueTarget(enemy);
                }
            }
            for (int j = 0; j < rangeTiles.size(); ++j) {
                int[] tile = (int[])rangeTiles.elementAt(j);
                if (actor.canReachTile(tile[0], tile[1])) {
                    if (!enemy.inAttackRange(tile[0], tile[1])) {
                        enemy.needsApproach = true;
                        enemy.canHitBack = false;
                        enemy.setOffset(tile[0], tile[1]);
                        if (!isTargetQueued(enemy)) queueTarget(enemy);
                        break;
                    } else if (!isTargetQueued(enemy)) {
                        enemy.needsApproach = true;
                        enemy.canHitBack = true;
                        enemy.setOffset(tile[0], tile[1]);
                        queueTarget(enemy);
                    }
                }
            }
        }
        if (!queuedTargets.isEmpty()) {
            for (int i = 0; i < queuedTargets.size(); ++i) {
                Unit enemy = (Unit)queuedTargets.elementAt(i);
                if (actor.targetUnit == null) {
                    actor.setTarget(enemy);
                } else if (enemy.getEnergy() < actor.targetUnit.getEnergy()) {
                    actor.setTarget(enemy);
                } else if (enemy.getEnergy() == actor.targetUnit.getEnergy() && !enemy.canHitBack) {
                    actor.setTarget(enemy);
                }
            }
            return true;
        }
        return false;
    }

    // Looks for wounded units (below 70% health) within reach and picks the weakest as healTarget.
    public static final boolean markCaptureRange(Unit2 actor, Vector enemies) {
        queuedUnits.removeAllElements();
        actor.resetAttackArea();
        actor.healTarget = null;
        actor.targetUnit = null;
        for (int i = 0; i < enemies.size(); ++i) {
            Unit2 enemy;
            // Every entry must be a Unit2. The percent is an integer, so 139 of 200 (69%)
            // qualifies and 140 (70%) does not.
            if ((enemy = (Unit2) enemies.elementAt(i)).isHealthBelow(70)) {
                actor.collectTargetsAround(enemy, rangeTiles);
                // A unit already inside the mask becomes healTarget at once, with its pending move set
                // to the actor's own tile.
                if (actor.isInAttackArea(enemy.tileRow, enemy.tileCol)) {
                    enemy.needsApproach = false;
                    enemy.setPendingMove(actor.tileRow, actor.tileCol);
                    queueUnit(enemy);
                    actor.setRival(enemy);
                } else {
                    // There is no break here. The first reachable tile sets the pending move, and
                    // the queued check skips the rest.
                    for (int j = 0; j < rangeTiles.size(); ++j) {
                        int[] tile = (int[])rangeTiles.elementAt(j);
                        if (actor.canReachTile(tile[0], tile[1])) {
                            if (!isUnitQueued(enemy)) {
                                enemy.needsApproach = true;
                                enemy.setPendingMove(tile[0], tile[1]);
                                queueUnit(enemy);
                            }
                        }
                    }
                }
            }
        }
        // Only strictly lower health replaces the healTarget, so on a tie the earlier unit stays.
        if (!queuedUnits.isEmpty()) {
            for (int i = 0; i < queuedUnits.size(); ++i) {
                Unit2 enemy = (Unit2)queuedUnits.elementAt(i);
                if (actor.healTarget == null) {
                    actor.setRival(enemy);
                } else if (enemy.getHealth() < actor.healTarget.getHealth()) {
                    actor.setRival(enemy);
                }
            }
            return true;
        }
        return false;
    }

    private static void queueTarget(Unit unit) {
        queuedTargets.addElement(unit);
    }

    /**
     * Compares by identity, not equals.
     */
    private static boolean isTargetQueued(Unit unit) {
        for (int i = 0; i < queuedTargets.size(); ++i) {
            Unit enemy;
            if ((enemy = (Unit)queuedTargets.elementAt(i)) == unit) {
                return true;
            }
        }
        return false;
    }

    private static void queueUnit(Unit2 unit) {
        queuedUnits.addElement(unit);
    }

    private static boolean isUnitQueued(Unit2 unit) {
        for (int i = 0; i < queuedUnits.size(); ++i) {
            Unit2 enemy;
            if ((enemy = (Unit2)queuedUnits.elementAt(i)) == unit) {
                return true;
            }
        }
        return false;
    }
}
