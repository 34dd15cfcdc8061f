import java.util.Vector;

public final class RangeMarker {

    /**
     * Enemies found by markAttackTargets or markSkillTargets. Each call clears it first, so it
     * holds only the latest result.
     */
    public static Vector queuedTargets = new Vector();

    /**
     * Wounded allies found by markHealTargets. It is cleared the same way at the start of each
     * call.
     */
    public static Vector queuedAllies = new Vector();

    /**
     * Candidate tiles around the enemy being checked. The collect methods refill it for every
     * enemy.
     */
    public static Vector rangeTiles = new Vector();

    // Collects enemies the actor can reach and picks the weakest one as its target.
    public static final boolean markAttackTargets(EnemyUnit actor, Vector enemies) {
        queuedTargets.removeAllElements();
        // Restores the attack template and drops off-map and impassable cells before the area
        // checks below.
        actor.computeAttackRange();
        actor.targetUnit = null;
        for (int i = 0; i < enemies.size(); ++i) {
            Unit enemy = (Unit)enemies.elementAt(i);
            actor.collectAttackTiles(enemy, rangeTiles);
            // The enemy is already in reach, so the actor can act from its own tile and the offset
            // is the actor's position.
            if (actor.inAttackRange(enemy.tileRow, enemy.tileCol)) {
                enemy.needsApproach = false;
                // canHitBack stays false only when the enemy cannot hit back from there. Such an
                // enemy is picked at once and its tile scan is skipped.
                if (!enemy.inAttackRange(actor.tileRow, actor.tileCol)) {
                    enemy.canHitBack = false;
                    enemy.setApproachTile(actor.tileRow, actor.tileCol);
                    queueTarget(enemy);
                    actor.setTarget(enemy);
                    continue;
                } else {
                    enemy.canHitBack = true;
                    enemy.setApproachTile(actor.tileRow, actor.tileCol);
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
                        enemy.setApproachTile(tile[0], tile[1]);
                        if (!isTargetQueued(enemy)) queueTarget(enemy);
                        break;
                    } else if (!isTargetQueued(enemy)) {
                        enemy.needsApproach = true;
                        enemy.canHitBack = true;
                        enemy.setApproachTile(tile[0], tile[1]);
                        queueTarget(enemy);
                    }
                }
            }
        }
        // The lowest health wins. On a tie, a later enemy with canHitBack false replaces the
        // current choice, so the last unanswered one among equals is kept.
        if (!queuedTargets.isEmpty()) {
            for (int i = 0; i < queuedTargets.size(); ++i) {
                Unit enemy = (Unit)queuedTargets.elementAt(i);
                if (actor.targetUnit == null) {
                    actor.setTarget(enemy);
                } else if (enemy.getHealth() < actor.targetUnit.getHealth()) {
                    actor.setTarget(enemy);
                } else if (enemy.getHealth() == actor.targetUnit.getHealth() && !enemy.canHitBack) {
                    actor.setTarget(enemy);
                }
            }
            // Returns true exactly when some enemy was queued; targetUnit is then non-null.
            return true;
        }
        return false;
    }

    /**
     * Same search as markAttackTargets, but against the skill range that resetSkillRange restores.
     * healTarget is cleared as well.
     */
    public static final boolean markSkillTargets(EnemyUnit actor, Vector enemies) {
        queuedTargets.removeAllElements();
        actor.resetSkillRange();
        actor.healTarget = null;
        actor.targetUnit = null;
        for (int i = 0; i < enemies.size(); ++i) {
            Unit enemy = (Unit)enemies.elementAt(i);
            actor.collectSkillTiles(enemy, rangeTiles);
            if (actor.isInSkillRange(enemy.tileRow, enemy.tileCol)) {
                enemy.needsApproach = false;
                if (!enemy.inAttackRange(actor.tileRow, actor.tileCol)) {
                    enemy.canHitBack = false;
                    enemy.setApproachTile(actor.tileRow, actor.tileCol);
                    queueTarget(enemy);
                    actor.setTarget(enemy);
                    continue;
                } else {
                    enemy.canHitBack = true;
                    enemy.setApproachTile(actor.tileRow, actor.tileCol);
                    queueTarget(enemy);
                }
            }
            for (int j = 0; j < rangeTiles.size(); ++j) {
                int[] tile = (int[])rangeTiles.elementAt(j);
                if (actor.canReachTile(tile[0], tile[1])) {
                    if (!enemy.inAttackRange(tile[0], tile[1])) {
                        enemy.needsApproach = true;
                        enemy.canHitBack = false;
                        enemy.setApproachTile(tile[0], tile[1]);
                        if (!isTargetQueued(enemy)) queueTarget(enemy);
                        break;
                    } else if (!isTargetQueued(enemy)) {
                        enemy.needsApproach = true;
                        enemy.canHitBack = true;
                        enemy.setApproachTile(tile[0], tile[1]);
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
                } else if (enemy.getHealth() < actor.targetUnit.getHealth()) {
                    actor.setTarget(enemy);
                } else if (enemy.getHealth() == actor.targetUnit.getHealth() && !enemy.canHitBack) {
                    actor.setTarget(enemy);
                }
            }
            return true;
        }
        return false;
    }

    // Looks for wounded units (below 70% health) within reach and picks the weakest as healTarget.
    public static final boolean markHealTargets(EnemyUnit actor, Vector enemies) {
        queuedAllies.removeAllElements();
        actor.resetSkillRange();
        actor.healTarget = null;
        actor.targetUnit = null;
        for (int i = 0; i < enemies.size(); ++i) {
            EnemyUnit enemy;
            // Every entry must be an EnemyUnit. The percent is an integer, so 139 of 200 (69%)
            // qualifies and 140 (70%) does not.
            if ((enemy = (EnemyUnit) enemies.elementAt(i)).isHealthBelow(70)) {
                actor.collectSkillTilesAround(enemy, rangeTiles);
                // A unit already inside the mask becomes healTarget at once, with its approach tile
                // set to the actor's own tile.
                if (actor.isInSkillRange(enemy.tileRow, enemy.tileCol)) {
                    enemy.needsApproach = false;
                    enemy.setApproachTile(actor.tileRow, actor.tileCol);
                    queueAlly(enemy);
                    actor.setHealTarget(enemy);
                } else {
                    // There is no break here. The first reachable tile sets the approach tile, and
                    // the queued check skips the rest.
                    for (int j = 0; j < rangeTiles.size(); ++j) {
                        int[] tile = (int[])rangeTiles.elementAt(j);
                        if (actor.canReachTile(tile[0], tile[1])) {
                            if (!isAllyQueued(enemy)) {
                                enemy.needsApproach = true;
                                enemy.setApproachTile(tile[0], tile[1]);
                                queueAlly(enemy);
                            }
                        }
                    }
                }
            }
        }
        // Only strictly lower health replaces the healTarget, so on a tie the earlier unit stays.
        if (!queuedAllies.isEmpty()) {
            for (int i = 0; i < queuedAllies.size(); ++i) {
                EnemyUnit enemy = (EnemyUnit)queuedAllies.elementAt(i);
                if (actor.healTarget == null) {
                    actor.setHealTarget(enemy);
                } else if (enemy.getHealth() < actor.healTarget.getHealth()) {
                    actor.setHealTarget(enemy);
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
            if (queuedTargets.elementAt(i) == unit) {
                return true;
            }
        }
        return false;
    }

    private static void queueAlly(EnemyUnit unit) {
        queuedAllies.addElement(unit);
    }

    private static boolean isAllyQueued(EnemyUnit unit) {
        for (int i = 0; i < queuedAllies.size(); ++i) {
            if (queuedAllies.elementAt(i) == unit) {
                return true;
            }
        }
        return false;
    }
}
