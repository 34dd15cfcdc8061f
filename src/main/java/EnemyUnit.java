/*
 * An enemy-controlled combat unit, built from a troop index and level into stats, move, attack and
 * skill masks, that can search for reachable targets, resolve attacks, skills and heals, walk a
 * path and draw itself with its popups. Ranges are square grids centred on a tile: attackRange is
 * a working copy of attackTemplate, and RangeMarker rewrites it around enemies while scanning. act
 * and computePath read targetUnit or healTarget, so RangeMarker's setTarget or setHealTarget calls
 * come first. stepAlongPath then walks whatever findPath last left in path. One effectTick counter
 * is shared by the popups, the death sequence and path walking.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class EnemyUnit extends CombatUnit {

    /**
     * 1 when the chosen unit can be acted on from the current tile, 0 when the actor must first
     * move to that unit's approach tile.
     */
    public byte actsInPlace;

    /**
     * The unit attacked by act, or hit by the kind-four skill; computePath heads for its approach
     * tile unless a heal is chosen.
     */
    public Unit targetUnit;

    /**
     * The wounded unit a kind-five actor heals; computePath heads for its approach tile when the
     * skill can be afforded.
     */
    public EnemyUnit healTarget;

    /**
     * Set by RangeMarker on the unit being evaluated: true when the actor must move to reach it,
     * false when it is already in range. setTarget and setHealTarget turn it into actsInPlace.
     */
    public boolean needsApproach;

    /**
     * troop indexes unitTypes, the animation tables and the sprite images, while level scales the
     * stats in fillStats.
     */
    public EnemyUnit(int troop, int level) {
        done = false;
        unitIndex = troop;
        this.unitType = CombatUnit.unitTypes[this.unitIndex];
        this.level = level;
        this.experience = 0;
        // fills stats with health, strategy points, attack and defense, in that order, for this
        // type and level.
        fillStats(this.unitType, stats);
        // Health and strategy points start at their maxima.
        health = maxHealth = this.stats[0];
        this.strategyPoints = maxStrategyPoints = this.stats[1];
        attack = this.stats[2];
        defense = this.stats[3];
        // The move mask below is built from this budget, and canReachTile compares path cost
        // against it.
        movePoints = CombatUnit.typeMovePoints[this.unitType];
        attackTemplate = CombatUnit.attackMaskFor(this.unitType);
        // A same-sized working grid, so clearing cells never alters the shared template.
        attackRange = new int[attackTemplate.length][attackTemplate[0].length];
        moveTemplate = WarChessCanvas.buildRangeMask(this.movePoints, 0);
        moveRange = new int[moveTemplate.length][moveTemplate[0].length];
        // May return null, in which case the skill fields stay unset and the skill-range methods
        // cannot be used.
        skills = SkillEffects.createTroopSkills(this);
        // Without skills, the skill masks are not built here.
        if (this.skills != null) {
            this.skillRanges = this.skillMasks = new int[this.skills.length][][];
            // Each skill's mask size comes from its first parameter.
            for (int i = 0; i < this.skills.length; ++i) this.skillRanges[i] = (this.skillMasks[i] = WarChessCanvas.buildRangeMask(SkillEffects.getFirstParam(this.skills[i]), 0));
        }
        animation = new Animation(CombatUnit.getAnimationFor(this.unitIndex));
        // Filled by findPath in canReachTile and computePath, then walked by stepAlongPath.
        this.path = new Vector();
    }

    /**
     * actsInPlace is 0 when the chosen unit's needsApproach flag is true (it is approached from
     * another tile), and 1 when the actor acts from where it stands.
     */
    private void setActsInPlace(boolean needsApproach) {
        if (!needsApproach) {
            this.actsInPlace = 1;
            return;
        }
        this.actsInPlace = 0;
    }

    /**
     * needsApproach on enemy must already be set for this target, since actsInPlace is derived
     * from it.
     */
    public final void setTarget(Unit enemy) {
        targetUnit = enemy;
        setActsInPlace(targetUnit.needsApproach);
    }

    /**
     * Integer percent, truncated: 45 of 60 gives 75, so isHealthBelow(75) is false and
     * isHealthBelow(76) is true.
     */
    public final boolean isHealthBelow(int percent) {
        if ((this.getHealth() * 100 / this.getMaxHealth()) < percent) {
            return true;
        }
        return false;
    }

    public final void setHealTarget(EnemyUnit enemy) {
        this.healTarget = enemy;
        this.setActsInPlace(this.healTarget.needsApproach);
    }

    /**
     * Units off the map are not drawn. The shadow sits at the tile's bottom centre, 4 px up, and
     * is drawn first so the sprite covers it.
     */
    public final void paint(Graphics g) {
        if (!MapLevel.inBounds(tileRow, tileCol)) {
            return;
        }
        WarChessCanvas.drawShadow(g, this.tileCol * MapLevel.tileWidth + MapLevel.tileWidth / 2 - MapLevel.cameraX, this.tileRow * MapLevel.tileHeight + MapLevel.tileHeight - MapLevel.cameraY - 4);
        paintSprite(g);
    }

    private void paintSprite(Graphics g) {
        if (dying) {
            // setAction is called only on change, so a running animation is not restarted every
            // frame. Action 16 applies once takeDamage has set dying.
            if (currentAction != 16) {
                currentAction = 16;
                animation.setAction(this.currentAction);
            }
        } else if (currentAction != this.actionIndex()) {
            currentAction = this.actionIndex();
            animation.setAction(this.currentAction);
        }
        // The sprite is centred on the tile and lifted 4 px to line up with the shadow.
        animation.draw(g, CombatUnit.getImagesFor(this.unitIndex), this.tileCol * MapLevel.tileWidth + MapLevel.tileWidth / 2 - MapLevel.cameraX, this.tileRow * MapLevel.tileHeight + MapLevel.tileHeight / 2 - MapLevel.cameraY - 4, false);
        // Once an attack or hit animation ends, the unit returns to stance 0, its idle rows.
        if (animation.finished) setStance(0);
        WarChessCanvas.resetClip(g);
        // The image's bottom-right corner sits on the tile's bottom-right corner.
        if (done && stance == 0) paintDoneMark(g, this.tileCol * MapLevel.tileWidth + MapLevel.tileWidth - MapLevel.cameraX, this.tileRow * MapLevel.tileHeight + MapLevel.tileHeight - MapLevel.cameraY);
    }

    private int actionIndex() {
        // Facing plus four per stance; for example, facing 3 at stance 2 gives action 11.
        return facing + (stance * 4);
    }

    /**
     * The mark image is loaded on first use and kept in a static field shared by every unit.
     */
    private static void paintDoneMark(Graphics g, int x, int y) {
        if (CombatUnit.doneMarkImage == null) CombatUnit.doneMarkImage = WarChessCanvas.loadImage("/npcOver.png");
        g.drawImage(CombatUnit.doneMarkImage, x, y, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public final void paintEffects(Graphics g) {
        // dying is set when health reaches zero. After getPopupFrames frames the tile is unblocked
        // and the unit is marked dead; no other popup runs meanwhile.
        if (dying) {
            ++effectTick;
            if (effectTick == WarChessCanvas.getPopupFrames()) {
                MapLevel.toggleBlocked(tileRow, tileCol);
                isDead = true;
            }
            return;
        }
        // All popups share the effectTick counter, which addHealth, addStrategyPoints and
        // takeDamage reset. Ending the heal popup also clears showingStrategyGain, so the strategy
        // popup is not shown after it.
        if (showingHealthGain) {
            WarChessCanvas.drawAddHp(g, this.tileCol * MapLevel.tileWidth - MapLevel.cameraX + MapLevel.tileWidth / 2, this.tileRow * MapLevel.tileHeight - MapLevel.cameraY, MapLevel.differsFromHealedEnemy(this));
            ++effectTick;
            if (effectTick == WarChessCanvas.getPopupFrames()) {
                effectTick = 0;
                showingHealthGain = false;
                if (showingStrategyGain) showingStrategyGain = false;
            }
        } else if (showingStrategyGain) {
            WarChessCanvas.drawAddCe(g, this.tileCol * MapLevel.tileWidth - MapLevel.cameraX + MapLevel.tileWidth / 2, this.tileRow * MapLevel.tileHeight - MapLevel.cameraY);
            ++effectTick;
            if (effectTick == WarChessCanvas.getPopupFrames()) {
                effectTick = 0;
                showingStrategyGain = false;
                MapLevel.setHealedEnemy(null);
            }
        }
        if (showingDamage) {
            // The number rises one pixel per frame. shownDamage holds the damage stored by
            // takeDamage.
            WarChessCanvas.drawNumberHigh(g, this.tileCol * MapLevel.tileWidth - MapLevel.cameraX + MapLevel.tileWidth / 2, this.tileRow * MapLevel.tileHeight - MapLevel.cameraY - effectTick, CombatUnit.shownDamage);
            ++effectTick;
            if (effectTick == WarChessCanvas.getPopupFrames()) {
                effectTick = 0;
                showingDamage = false;
            }
        }
    }

    /**
     * Cases 0 to 5 add per-level growth to row 0 to 5 of baseStats. Cases 6 to 11 repeat cases 0
     * to 5 and then scale health, strategy points and attack by 110/100, truncated. Defense gets
     * no level growth. For example, type 7 at level 2 with a base health of 100 gives (100 + 80) *
     * 110 / 100 = 198. A type outside 0 to 11 leaves stats untouched.
     */
    private void fillStats(int troop, int[] stats) {
        switch (troop) {
        case 0:
            stats[0] = CombatUnit.baseStats[0][0] + this.level * 30;
            stats[1] = CombatUnit.baseStats[0][1] + this.level;
            stats[2] = CombatUnit.baseStats[0][2] + this.level * 6;
            stats[3] = CombatUnit.baseStats[0][3];
            return;
        case 1:
            stats[0] = CombatUnit.baseStats[1][0] + this.level * 40;
            stats[1] = CombatUnit.baseStats[1][1] + this.level;
            stats[2] = CombatUnit.baseStats[1][2] + this.level * 5;
            stats[3] = CombatUnit.baseStats[1][3];
            return;
        case 2:
            stats[0] = CombatUnit.baseStats[2][0] + this.level * 35;
            stats[1] = CombatUnit.baseStats[2][1] + this.level;
            stats[2] = CombatUnit.baseStats[2][2] + this.level * 7;
            stats[3] = CombatUnit.baseStats[2][3];
            return;
        case 3:
            stats[0] = CombatUnit.baseStats[3][0] + this.level * 25;
            stats[1] = CombatUnit.baseStats[3][1] + this.level * 2;
            stats[2] = CombatUnit.baseStats[3][2] + this.level * 7;
            stats[3] = CombatUnit.baseStats[3][3];
            return;
        case 4:
            stats[0] = CombatUnit.baseStats[4][0] + this.level * 25;
            stats[1] = CombatUnit.baseStats[4][1] + this.level * 5;
            stats[2] = CombatUnit.baseStats[4][2] + this.level * 2;
            stats[3] = CombatUnit.baseStats[4][3];
            return;
        case 5:
            stats[0] = CombatUnit.baseStats[5][0] + this.level * 25;
            stats[1] = CombatUnit.baseStats[5][1] + this.level * 4;
            stats[2] = CombatUnit.baseStats[5][2] + this.level * 2;
            stats[3] = CombatUnit.baseStats[5][3];
            return;
        case 6:
            stats[0] = CombatUnit.baseStats[0][0] + this.level * 30;
            stats[1] = CombatUnit.baseStats[0][1] + this.level;
            stats[2] = CombatUnit.baseStats[0][2] + this.level * 6;
            stats[3] = CombatUnit.baseStats[0][3];
            stats[0] = stats[0] * 110 / 100;
            stats[1] = stats[1] * 110 / 100;
            stats[2] = stats[2] * 110 / 100;
            return;
        case 7:
            stats[0] = CombatUnit.baseStats[1][0] + this.level * 40;
            stats[1] = CombatUnit.baseStats[1][1] + this.level;
            stats[2] = CombatUnit.baseStats[1][2] + this.level * 5;
            stats[3] = CombatUnit.baseStats[1][3];
            stats[0] = stats[0] * 110 / 100;
            stats[1] = stats[1] * 110 / 100;
            stats[2] = stats[2] * 110 / 100;
            return;
        case 8:
            stats[0] = CombatUnit.baseStats[2][0] + this.level * 35;
            stats[1] = CombatUnit.baseStats[2][1] + this.level;
            stats[2] = CombatUnit.baseStats[2][2] + this.level * 7;
            stats[3] = CombatUnit.baseStats[2][3];
            stats[0] = stats[0] * 110 / 100;
            stats[1] = stats[1] * 110 / 100;
            stats[2] = stats[2] * 110 / 100;
            return;
        case 9:
            stats[0] = CombatUnit.baseStats[3][0] + this.level * 25;
            stats[1] = CombatUnit.baseStats[3][1] + this.level * 2;
            stats[2] = CombatUnit.baseStats[3][2] + this.level * 7;
            stats[3] = CombatUnit.baseStats[3][3];
            stats[0] = stats[0] * 110 / 100;
            stats[1] = stats[1] * 110 / 100;
            stats[2] = stats[2] * 110 / 100;
            return;
        case 10:
            stats[0] = CombatUnit.baseStats[4][0] + this.level * 25;
            stats[1] = CombatUnit.baseStats[4][1] + this.level * 5;
            stats[2] = CombatUnit.baseStats[4][2] + this.level * 2;
            stats[3] = CombatUnit.baseStats[4][3];
            stats[0] = stats[0] * 110 / 100;
            stats[1] = stats[1] * 110 / 100;
            stats[2] = stats[2] * 110 / 100;
            return;
        case 11:
            stats[0] = CombatUnit.baseStats[5][0] + this.level * 25;
            stats[1] = CombatUnit.baseStats[5][1] + this.level * 4;
            stats[2] = CombatUnit.baseStats[5][2] + this.level * 2;
            stats[3] = CombatUnit.baseStats[5][3];
            stats[0] = stats[0] * 110 / 100;
            stats[1] = stats[1] * 110 / 100;
            stats[2] = stats[2] * 110 / 100;
            return;
        }
    }

    public final void setDirection(int direction) {
        // directionTo returns -1 for the unit's own tile, which keeps the current facing.
        if (direction < 0) {
            return;
        }
        if (facing != direction) {
            facing = direction;
        }
    }

    /**
     * The stances used here are 0 idle, 2 attacking and 3 being hit; actionIndex turns the stance
     * into animation rows.
     */
    public final void setStance(int step) {
        if (stance != step) {
            stance = step;
        }
    }

    public final int getMaxStrategyPoints() {
        return maxStrategyPoints;
    }

    public final int getStrategyPoints() {
        return strategyPoints;
    }

    public final int getMaxHealth() {
        return maxHealth;
    }

    public final int getHealth() {
        return health;
    }

    public final int getDefense() {
        return defense;
    }

    private int getAttack() {
        return attack;
    }

    public final byte getSkillAt(int index) {
        return skills[index];
    }

    public final int getUnitType() {
        return unitType;
    }

    /**
     * Only the new tile's blocked flag is flipped; the old tile is not touched, so this is meant
     * for first placement. stepAlongPath handles moves.
     */
    public final void setPosition(int row, int col) {
        tileRow = row;
        tileCol = col;
        MapLevel.toggleBlocked(row, col);
    }

    public final int getLevel() {
        return level;
    }

    /**
     * A row difference is checked before a column difference. For a tile one row up and two
     * columns right the result is 0 (up), so diagonals face vertically. 1 is down, 2 is left and 3
     * is right.
     */
    public final int directionTo(int row, int col) {
        if (row < tileRow) return 0;
        if (row > tileRow) return 1;
        if (col < tileCol) return 2;
        if (col > tileCol) return 3;
        return -1;
    }

    /**
     * Restarts the shared effectTick so the strategy popup runs its full length, even if another
     * popup was part-way through.
     */
    private void addStrategyPoints(int amount) {
        if (effectTick != 0) effectTick = 0;
        if (!showingStrategyGain) showingStrategyGain = true;
        WarChessCanvas.resetCeAnim();
        strategyPoints += amount;
        // Capped at getMaxStrategyPoints.
        if (strategyPoints > this.getMaxStrategyPoints()) strategyPoints = this.getMaxStrategyPoints();
    }

    /**
     * As in addStrategyPoints, effectTick restarts so the heal popup runs its full length.
     */
    public final void addHealth(int amount) {
        if (effectTick != 0) {
            effectTick = 0;
        }
        if (!showingHealthGain) {
            showingHealthGain = true;
        }
        WarChessCanvas.resetAddAnim();
        // Registers this unit for the heal popup. The strategy popup clears it when it ends.
        MapLevel.setHealedEnemy(this);
        health += amount;
        if (health > this.getMaxHealth()) {
            health = this.getMaxHealth();
        }
    }

    public final void spendStrategyPoints(int amount) {
        strategyPoints -= amount;
    }

    /**
     * For example, 30 health taking 45 damage ends at 0 with dying set. shownDamage is static, so
     * the popup shows the last damage dealt to any unit.
     */
    public final void takeDamage(int damage) {
        if (effectTick != 0) effectTick = 0;
        if (!showingDamage) showingDamage = true;
        CombatUnit.shownDamage = damage;
        health -= damage;
        // Zero health sets dying, which starts the death sequence in paintEffects.
        if (health <= 0) {
            health = 0;
            dying = true;
        }
    }

    /**
     * Kinds are unitType modulo 6, so types 6 to 11 share the kind of types 0 to 5. No check is
     * defined for kind three.
     */
    public final boolean isKindZero() {
        if (this.unitType % 6 == 0) return true;
        return false;
    }

    public final boolean isKindOne() {
        if (this.unitType % 6 == 1) return true;
        return false;
    }

    public final boolean isKindTwo() {
        if (this.unitType % 6 == 2) return true;
        return false;
    }

    public final boolean isKindFour() {
        if (this.unitType % 6 == 4) return true;
        return false;
    }

    public final boolean isKindFive() {
        if (this.unitType % 6 == 5) return true;
        return false;
    }

    /**
     * Kind zero beats ranged units, kind one beats magic units and kind two beats melee units.
     * attackTarget and counterAttack use this to add 10%.
     */
    private boolean hasBonusAgainst(Unit enemy) {
        if (this.isKindZero() && enemy.isRanged()) return true;
        if (this.isKindOne() && enemy.isMagic()) return true;
        if (this.isKindTwo() && enemy.isMelee()) return true;
        return false;
    }

    public final boolean isAt(int row, int col) {
        if (tileRow == row && tileCol == col) return true;
        return false;
    }

    public final boolean isDone() {
        return done;
    }

    public final void setDone(boolean done) {
        this.done = done;
    }

    /**
     * Only the first skill's mask is consulted.
     */
    public final boolean isInSkillRange(int row, int col) {
        // The mask is square and centred on the unit. A 5-wide mask gives offset 2 and covers
        // tileCol-2 to tileCol+2.
        int offset = skillMasks[0].length - 1 >> 1;
        int full = tileCol - offset;
        int partial = tileRow - offset;
        for (int i = 0; i < skillMasks[0].length; ++i) {
            for (int j = 0; j < skillMasks[0][0].length; ++j) {
                // The centre cell counts as in range even when the mask holds 0 there, so the
                // unit's own tile always qualifies.
                if (skillMasks[0][i][j] == 0 && (i != offset || j != offset)) {
                    continue;
                }
                if (row == partial + i && col == full + j) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void computeAttackRange() {
        // computeAttackRangeAt also writes attackRange, so this must run again before inAttackRange
        // checks around the actor's own position.
        for (int i = 0; i < attackRange.length; ++i) {
            System.arraycopy(attackTemplate[i], 0, attackRange[i], 0, attackTemplate[i].length);
        }
        int offset = attackRange.length - 1 >> 1;
        int full = tileCol - offset;
        int partial = tileRow - offset;
        for (int i = 0; i < attackRange.length; ++i) {
            for (int j = 0; j < attackRange[0].length; ++j) {
                if (attackRange[i][j] == 0) {
                    continue;
                }
                int newCol = full + j;
                int newRow = partial + i;
                // For example, with a 5-wide mask and the unit at column 1, mask columns 0 and 1
                // map to columns -1 and 0; column -1 is cleared as off-map.
                if (!MapLevel.inBounds(newRow, newCol)
                        || !MapLevel.isPassable(newRow, newCol)) {
                    // Cells are cleared only in the copy; attackTemplate stays intact.
                    attackRange[i][j] = 0;
                }
            }
        }
    }

    /**
     * Only skill 0's mask is restored. RangeMarker calls this before each skill or heal search,
     * ahead of isInSkillRange and the tile collectors.
     */
    public final void resetSkillRange() {
        for (int i = 0; i < skillMasks[0].length; ++i) {
            System.arraycopy(skillRanges[0][i], 0, skillMasks[0][i], 0,
                    skillRanges[0][i].length);
        }
    }

    /**
     * The same clipping as computeAttackRange, but centred on the given tile. attackRange is left
     * centred there, while inAttackRange still measures from the unit's own tile.
     */
    private void computeAttackRangeAt(int row, int col) {
        for (int i = 0; i < attackRange.length; ++i) {
            System.arraycopy(attackTemplate[i], 0, attackRange[i], 0, attackTemplate[i].length);
        }
        int offset = attackRange.length - 1 >> 1;
        int full = col - offset;
        int partial = row - offset;
        for (int i = 0; i < attackRange.length; ++i) {
            for (int j = 0; j < attackRange[0].length; ++j) {
                if (attackRange[i][j] == 0) {
                    continue;
                }
                int newCol = full + j;
                int newRow = partial + i;
                if (!MapLevel.inBounds(newRow, newCol)
                        || !MapLevel.isPassable(newRow, newCol)) {
                    attackRange[i][j] = 0;
                }
            }
        }
    }

    /**
     * No recomputation happens here: the answer depends on whichever compute call last filled
     * attackRange. The centre cell counts only if the mask marks it.
     */
    public final boolean inAttackRange(int row, int col) {
        int offset = attackRange.length - 1 >> 1;
        int full = tileCol - offset;
        int partial = tileRow - offset;
        for (int i = 0; i < attackRange.length; ++i) {
            for (int j = 0; j < attackRange[0].length; ++j) {
                if (attackRange[i][j] != 0 && row == partial + i
                        && col == full + j) {
                    return true;
                }
            }
        }
        return false;
    }

    // Sums the terrain cost of the path; kind-two units cannot cross cost-3 tiles.
    public final boolean canReachTile(int row, int col) {
        // The result goes into path and replaces any path stepAlongPath is walking.
        PathFinder.findPath(tileRow, tileCol, row, col, path);
        // An empty path is taken as meaning no route exists.
        if (path.isEmpty()) return false;
        int cost = 0;
        // Index 0 is the start tile. Each step costs passability + 1, so values 0, 1, 0 cost 4,
        // which is then compared with movePoints. Kind-two units refuse any step costing 3.
        for (int i = 1; i < path.size(); ++i) {
            PathNode node = (PathNode) path.elementAt(i);
            if (!this.isKindTwo()
                    || MapLevel.passability[node.row][node.col] + 1 != 3) {
                cost += MapLevel.passability[node.row][node.col] + 1;
            } else return false;
        }
        // Equal cost is still reachable: a cost of 4 against 4 move points passes.
        if (cost > this.movePoints) return false;
        return true;
    }

    /**
     * Damage is attack minus the enemy's defense plus a level-based roll. For example, 50 - 20 + 5
     * = 35, and with a type bonus 35 * 110 / 100 = 38. Both units then turn to face each other,
     * the attacker in stance 2 and the target in stance 3.
     */
    private void attackTarget(Unit enemy) {
        int damage = this.getAttack() - enemy.getDefense() + CombatUnit.rollDamageBonus(this.getLevel());
        if (this.hasBonusAgainst(enemy)) damage = damage * 110 / 100;
        enemy.receiveDamage(damage);
        setStance(2);
        setDirection(directionTo(enemy.tileRow, enemy.tileCol));
        enemy.setStance(3);
        enemy.setDirection(enemy.directionTo(tileRow, tileCol));
    }

    /**
     * Same roll and bonus as attackTarget, but halved by the shift, so 38 deals 19. Neither unit
     * changes facing.
     */
    public final void counterAttack(Unit enemy) {
        int damage = this.getAttack() - enemy.getDefense() + CombatUnit.rollDamageBonus(this.getLevel());
        if (this.hasBonusAgainst(enemy)) damage = damage * 110 / 100;
        enemy.receiveDamage(damage >> 1);
        setStance(2);
        enemy.setStance(3);
    }

    /**
     * Sets only the stances and facings for a skill hit; the damage is applied separately by the
     * caller.
     */
    private void playSkillAttack() {
        setStance(2);
        setDirection(directionTo(targetUnit.tileRow, targetUnit.tileCol));
        targetUnit.setStance(3);
        targetUnit.setDirection(targetUnit.directionTo(tileRow, tileCol));
    }

    public final void act() {
        // The skill needs strategy points strictly above its cost. Kind four uses targetUnit; kind
        // five uses healTarget, and falls back to a plain attack on targetUnit when short of
        // strategy points.
        if (this.isKindFour() && this.getStrategyPoints() > SkillEffects.getCost(getSkillAt(0))) {
            // The target takes the skill's damage before the animation stances are set and the
            // skill's effect is applied to this unit.
            SkillEffects.damageHeroBy50(targetUnit);
            playSkillAttack();
            this.setDirection(directionTo(targetUnit.tileRow, targetUnit.tileCol));
            SkillEffects.applyTroopEffect(this, getSkillAt(0));
        } else if (this.isKindFive() && this.getStrategyPoints() > SkillEffects.getCost(getSkillAt(0))) {
            // No popup-facing turn is made for the healed unit; only the actor turns toward it.
            SkillEffects.boostTroopHpLarge(healTarget);
            this.setDirection(directionTo(healTarget.tileRow, healTarget.tileCol));
            SkillEffects.applyTroopEffect(this, getSkillAt(0));
        } else attackTarget(targetUnit);
    }

    public final void computePath() {
        // Same condition as act, so the path leads to whichever unit act will use. The destination
        // is the tile stored in that unit's approachRow and approachCol.
        PathFinder.findPath(tileRow, tileCol, this.isKindFive()
                && this.getStrategyPoints() > SkillEffects.getCost(getSkillAt(0)) ? healTarget.approachRow : targetUnit.approachRow,
                this.isKindFive() && this.getStrategyPoints() > SkillEffects.getCost(getSkillAt(0)) ? healTarget.approachCol : targetUnit.approachCol, path);
    }

    public final void stepAlongPath() {
        ++effectTick;
        // effectTick is not reset per step, so the first node is taken on the fifth call and each
        // later call takes one more. path must hold at least two nodes.
        if (effectTick >= 5) {
            ++pathStep;
            // On the first step the start tile's blocked flag is flipped, freeing it while the
            // unit moves.
            if (pathStep == 1) MapLevel.toggleBlocked(tileRow, tileCol);
            PathNode node = (PathNode) path.elementAt(pathStep);
            setDirection(directionTo(node.row, node.col));
            tileCol = node.col;
            tileRow = node.row;
            // The camera follows the unit on each step.
            MapLevel.centerOn(tileRow, tileCol);
            if (pathStep == path.size() - 1) {
                effectTick = 0;
                pathStep = 0;
                // At the last node the walk counters reset for the next move and the final tile is
                // blocked again before control passes to the canvas.
                MapLevel.toggleBlocked(tileRow, tileCol);
                WarChessCanvas.enterState39();
            }
        }
    }

    /**
     * Lists the tiles from which the actor's attack mask would cover the enemy, using the actor's
     * mask centred on the enemy's tile and dropping off-map and impassable cells.
     */
    public final void collectAttackTiles(Unit enemy, Vector targets) {
        targets.removeAllElements();
        // Here attackRange is the actor's attack range centred on the enemy. Tiles are added as
        // absolute row and column pairs.
        enemy.computeAttackRange();
        computeAttackRangeAt(enemy.tileRow, enemy.tileCol);
        int offset = attackRange.length - 1 >> 1;
        int full = enemy.tileCol - offset;
        int partial = enemy.tileRow - offset;
        for (int i = 0; i < attackRange.length; ++i) {
            for (int j = 0; j < attackRange[0].length; ++j) {
                if (attackRange[i][j] != 0) {
                    targets.addElement(new int[] { partial + i, full + j });
                }
            }
        }
    }

    /**
     * Uses skill 0's mask centred on the enemy. Unlike collectAttackTiles, cells are kept by
     * PathFinder.isWalkable rather than MapLevel.isPassable, and the actor's attackRange is left
     * alone.
     */
    public final void collectSkillTiles(Unit enemy, Vector targets) {
        targets.removeAllElements();
        // As in collectAttackTiles, the enemy's range is refreshed for the counterattack checks
        // that follow.
        enemy.computeAttackRange();
        int offset = skillMasks[0].length - 1 >> 1;
        int full = enemy.tileCol - offset;
        int partial = enemy.tileRow - offset;
        for (int i = 0; i < skillMasks[0].length; ++i) {
            for (int j = 0; j < skillMasks[0][0].length; ++j) {
                if (skillMasks[0][i][j] == 0) {
                    continue;
                }
                int newCol = full + j;
                int newRow = partial + i;
                if (MapLevel.inBounds(newRow, newCol)
                        && PathFinder.isWalkable(newRow, newCol)) {
                    targets.addElement(new int[] { newRow, newCol });
                }
            }
        }
    }

    /**
     * attackRange is rebuilt around this unit first, so any earlier centring by
     * computeAttackRangeAt does not affect the result.
     */
    public final boolean canAttack(Unit enemy) {
        computeAttackRange();
        if (inAttackRange(enemy.tileRow, enemy.tileCol)) return true;
        return false;
    }

    /**
     * The same mask walk as collectSkillTiles, centred on a friendly unit and without refreshing
     * that unit's attack range.
     */
    public final void collectSkillTilesAround(EnemyUnit ally, Vector targets) {
        targets.removeAllElements();
        int offset = skillMasks[0].length - 1 >> 1;
        int full = ally.tileCol - offset;
        int partial = ally.tileRow - offset;
        for (int i = 0; i < skillMasks[0].length; ++i) {
            for (int j = 0; j < skillMasks[0][0].length; ++j) {
                if (skillMasks[0][i][j] == 0) continue;
                int newCol = full + j;
                int newRow = partial + i;
                if (MapLevel.inBounds(newRow, newCol)
                        && PathFinder.isWalkable(newRow, newCol)) targets.addElement(new int[] { newRow, newCol });
            }
        }
    }

    /**
     * This is the tile computePath later sends the actor to when this unit is chosen.
     */
    public final void setApproachTile(int row, int col) {
        approachRow = row;
        approachCol = col;
    }

    /**
     * Restores 20% of maximum, truncated; a maximum of 24 gives 4, and the cap in
     * addStrategyPoints still applies.
     */
    public final void recoverStrategyPoints() {
        addStrategyPoints(this.getMaxStrategyPoints() * 20 / 100);
    }

    /**
     * Restores 10% of maximum health, truncated; a maximum of 95 gives 9.
     */
    public final void recoverHealth() {
        addHealth(this.getMaxHealth() * 10 / 100);
    }

    public final void fullRecover() {
        // Both popups are started, but only the heal popup is shown, since ending it clears the
        // strategy popup.
        addStrategyPoints(this.getMaxStrategyPoints() * 20 / 100);
        addHealth(this.getMaxHealth() * 10 / 100);
    }
}
