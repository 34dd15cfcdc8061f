import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Unit2 extends CombatUnit {

    public byte facing;

    public Unit target2;

    public Unit2 rival;

    public boolean engaged;

    public Unit2(int troop, int level) {
        isActive = false;
        deltaX = troop;
        this.deltaY = CombatUnit.unitTypes[this.deltaX];
        // Must be set before fillStats, which scales the stats by it.
        this.targetX = level;
        this.targetY = 0;
        fillStats(this.deltaY, bounds);
        // Health and moves start at their maxima.
        state = height = this.bounds[0];
        this.level = speed = this.bounds[1];
        army = this.bounds[2];
        kills = this.bounds[3];
        cooldown = CombatUnit.unitTypeSizes[this.deltaY];
        frames = CombatUnit.getFormation(this.deltaY);
        layouts = new int[frames.length][frames[0].length];
        hitboxes = WarChessCanvas.buildRangeMask(this.cooldown, 0);
        rects = new int[hitboxes.length][hitboxes[0].length];
        frameData = SkillEffects.createTroopMask(this);
        // Without frameData, the skill masks are not built here.
        if (this.frameData != null) {
            this.animations = this.skillMasks = new int[this.frameData.length][][];
            for (int i = 0; i < this.frameData.length; ++i) this.animations[i] = (this.skillMasks[i] = WarChessCanvas.buildRangeMask(SkillEffects.getFirstParam(this.frameData[i]), 0));
        }
        target = new Animation(CombatUnit.getAnimationFor(this.deltaX));
        this.effects = new Vector();
    }

    /**
     * facing is 0 when the chosen unit's flag is true (it is approached from another tile), and 1
     * when the actor acts from where it stands.
     */
    private void setFacing(boolean inEnemyArea) {
        if (!inEnemyArea) {
            this.facing = 1;
            return;
        }
        this.facing = 0;
    }

    public final void setTarget(Unit enemy) {
        target2 = enemy;
        setFacing(target2.attacking);
    }

    public final boolean isHealthBelow(int percent) {
        // Truncated integer percent. A max health of zero throws ArithmeticException.
        if ((this.getHealth() * 100 / this.getMaxHealth()) < percent) {
            return true;
        }
        return false;
    }

    public final void setRival(Unit2 enemy) {
        this.rival = enemy;
        this.setFacing(this.rival.engaged);
    }

    public final void paint(Graphics g) {
        if (!MapLevel.inBounds(frameIndex, posX)) {
            return;
        }
        // The shadow sits at the bottom centre of the tile, 4 px up.
        WarChessCanvas.drawShadow(g, this.posX * MapLevel.tileWidth + MapLevel.tileWidth / 2 - MapLevel.cameraX, this.frameIndex * MapLevel.tileHeight + MapLevel.tileHeight - MapLevel.cameraY - 4);
        paintSprite(g);
    }

    private void paintSprite(Graphics g) {
        if (isSelected) {
            // setAction is called only on change, so a running animation is not restarted every
            // frame. Action 16 applies once takeDamage has set isSelected.
            if (moveTimer != 16) {
                moveTimer = 16;
                target.setAction(this.moveTimer);
            }
        } else if (moveTimer != this.getFrameIndex()) {
            moveTimer = this.getFrameIndex();
            target.setAction(this.moveTimer);
        }
        target.draw(g, CombatUnit.getImagesFor(this.deltaX), this.posX * MapLevel.tileWidth + MapLevel.tileWidth / 2 - MapLevel.cameraX, this.frameIndex * MapLevel.tileHeight + MapLevel.tileHeight / 2 - MapLevel.cameraY - 4, false);
        // A finished animation drops back to step 0.
        if (target.finished) setAnimStep(0);
        WarChessCanvas.resetClip(g);
        // Anchor 40 is Graphics.BOTTOM | RIGHT, so the image's bottom-right corner sits on the
        // tile's bottom-right corner.
        if (isActive && attackTimer == 0) drawOver(g, this.posX * MapLevel.tileWidth + MapLevel.tileWidth - MapLevel.cameraX, this.frameIndex * MapLevel.tileHeight + MapLevel.tileHeight - MapLevel.cameraY);
    }

    private int getFrameIndex() {
        // Stance plus four per step; for example, stance 3 at step 2 gives action 11.
        return attackPower + (attackTimer * 4);
    }

    private static void drawOver(Graphics g, int x, int y) {
        if (CombatUnit.portrait == null) CombatUnit.portrait = WarChessCanvas.loadImage("/npcOver.png");
        g.drawImage(CombatUnit.portrait, x, y, 40);
    }

    public final void paintEffects(Graphics g) {
        // isSelected is set when health reaches zero. After getStandardCost frames the tile is
        // unblocked and the unit is marked dead; no other popup runs meanwhile.
        if (isSelected) {
            ++direction;
            if (direction == WarChessCanvas.getStandardCost()) {
                MapLevel.toggleBlocked(frameIndex, posX);
                isDead = true;
            }
            return;
        }
        // All popups share the direction counter, which heal, regenerateMoves and takeDamage
        // reset. Ending the heal popup also clears isFlipped, so the move popup is not shown after
        // it.
        if (isMoving) {
            WarChessCanvas.drawAddHp(g, this.posX * MapLevel.tileWidth - MapLevel.cameraX + MapLevel.tileWidth / 2, this.frameIndex * MapLevel.tileHeight - MapLevel.cameraY, MapLevel.differsFromTower(this));
            ++direction;
            if (direction == WarChessCanvas.getStandardCost()) {
                direction = 0;
                isMoving = false;
                if (isFlipped) isFlipped = false;
            }
        } else if (isFlipped) {
            WarChessCanvas.drawAddCe(g, this.posX * MapLevel.tileWidth - MapLevel.cameraX + MapLevel.tileWidth / 2, this.frameIndex * MapLevel.tileHeight - MapLevel.cameraY);
            ++direction;
            if (direction == WarChessCanvas.getStandardCost()) {
                direction = 0;
                isFlipped = false;
                MapLevel.setTower(null);
            }
        }
        if (isAttacking) {
            // The number rises one pixel per frame. globalTick holds the damage stored by
            // takeDamage.
            WarChessCanvas.drawNumberHigh(g, this.posX * MapLevel.tileWidth - MapLevel.cameraX + MapLevel.tileWidth / 2, this.frameIndex * MapLevel.tileHeight - MapLevel.cameraY - direction, CombatUnit.globalTick);
            ++direction;
            if (direction == WarChessCanvas.getStandardCost()) {
                direction = 0;
                isAttacking = false;
            }
        }
    }

    private void fillStats(int troop, int[] stats) {
        // Types 6 to 11 reuse the base row and growth of type minus 6, then scale the first three
        // stats by 110%, so 160 becomes 176. Stat 3 never grows. Any other type leaves stats
        // untouched.
        switch (troop) {
        case 0:
            stats[0] = CombatUnit.spriteRects[0][0] + this.targetX * 30;
            stats[1] = CombatUnit.spriteRects[0][1] + this.targetX;
            stats[2] = CombatUnit.spriteRects[0][2] + this.targetX * 6;
            stats[3] = CombatUnit.spriteRects[0][3];
            return;
        case 1:
            stats[0] = CombatUnit.spriteRects[1][0] + this.targetX * 40;
            stats[1] = CombatUnit.spriteRects[1][1] + this.targetX;
            stats[2] = CombatUnit.spriteRects[1][2] + this.targetX * 5;
            stats[3] = CombatUnit.spriteRects[1][3];
            return;
        case 2:
            stats[0] = CombatUnit.spriteRects[2][0] + this.targetX * 35;
            stats[1] = CombatUnit.spriteRects[2][1] + this.targetX;
            stats[2] = CombatUnit.spriteRects[2][2] + this.targetX * 7;
            stats[3] = CombatUnit.spriteRects[2][3];
            return;
        case 3:
            stats[0] = CombatUnit.spriteRects[3][0] + this.targetX * 25;
            stats[1] = CombatUnit.spriteRects[3][1] + this.targetX * 2;
            stats[2] = CombatUnit.spriteRects[3][2] + this.targetX * 7;
            stats[3] = CombatUnit.spriteRects[3][3];
            return;
        case 4:
            stats[0] = CombatUnit.spriteRects[4][0] + this.targetX * 25;
            stats[1] = CombatUnit.spriteRects[4][1] + this.targetX * 5;
            stats[2] = CombatUnit.spriteRects[4][2] + this.targetX * 2;
            stats[3] = CombatUnit.spriteRects[4][3];
            return;
        case 5:
            stats[0] = CombatUnit.spriteRects[5][0] + this.targetX * 25;
            stats[1] = CombatUnit.spriteRects[5][1] + this.targetX * 4;
            stats[2] = CombatUnit.spriteRects[5][2] + this.targetX * 2;
            stats[3] = CombatUnit.spriteRects[5][3];
            return;
        case 6:
            stats[0] = CombatUnit.spriteRects[0][0] + this.targetX * 30;
            stats[1] = CombatUnit.spriteRects[0][1] + this.targetX;
            stats[2] = CombatUnit.spriteRects[0][2] + this.targetX * 6;
            stats[3] = CombatUnit.spriteRects[0][3];
            stats[0] = stats[0] * 110 / 100;
            stats[1] = stats[1] * 110 / 100;
            stats[2] = stats[2] * 110 / 100;
            return;
        case 7:
            stats[0] = CombatUnit.spriteRects[1][0] + this.targetX * 40;
            stats[1] = CombatUnit.spriteRects[1][1] + this.targetX;
            stats[2] = CombatUnit.spriteRects[1][2] + this.targetX * 5;
            stats[3] = CombatUnit.spriteRects[1][3];
            stats[0] = stats[0] * 110 / 100;
            stats[1] = stats[1] * 110 / 100;
            stats[2] = stats[2] * 110 / 100;
            return;
        case 8:
            stats[0] = CombatUnit.spriteRects[2][0] + this.targetX * 35;
            stats[1] = CombatUnit.spriteRects[2][1] + this.targetX;
            stats[2] = CombatUnit.spriteRects[2][2] + this.targetX * 7;
            stats[3] = CombatUnit.spriteRects[2][3];
            stats[0] = stats[0] * 110 / 100;
            stats[1] = stats[1] * 110 / 100;
            stats[2] = stats[2] * 110 / 100;
            return;
        case 9:
            stats[0] = CombatUnit.spriteRects[3][0] + this.targetX * 25;
            stats[1] = CombatUnit.spriteRects[3][1] + this.targetX * 2;
            stats[2] = CombatUnit.spriteRects[3][2] + this.targetX * 7;
            stats[3] = CombatUnit.spriteRects[3][3];
            stats[0] = stats[0] * 110 / 100;
            stats[1] = stats[1] * 110 / 100;
            stats[2] = stats[2] * 110 / 100;
            return;
        case 10:
            stats[0] = CombatUnit.spriteRects[4][0] + this.targetX * 25;
            stats[1] = CombatUnit.spriteRects[4][1] + this.targetX * 5;
            stats[2] = CombatUnit.spriteRects[4][2] + this.targetX * 2;
            stats[3] = CombatUnit.spriteRects[4][3];
            stats[0] = stats[0] * 110 / 100;
            stats[1] = stats[1] * 110 / 100;
            stats[2] = stats[2] * 110 / 100;
            return;
        case 11:
            stats[0] = CombatUnit.spriteRects[5][0] + this.targetX * 25;
            stats[1] = CombatUnit.spriteRects[5][1] + this.targetX * 4;
            stats[2] = CombatUnit.spriteRects[5][2] + this.targetX * 2;
            stats[3] = CombatUnit.spriteRects[5][3];
            stats[0] = stats[0] * 110 / 100;
            stats[1] = stats[1] * 110 / 100;
            stats[2] = stats[2] * 110 / 100;
            return;
        }
    }

    public final void setStance(int facing) {
        // getDirectionTo returns -1 for the unit's own tile, which keeps the current stance.
        if (facing < 0) {
            return;
        }
        if (attackPower != facing) {
            attackPower = facing;
        }
    }

    public final void setAnimStep(int step) {
        if (attackTimer != step) {
            attackTimer = step;
        }
    }

    public final int getMaxMoves() {
        return speed;
    }

    public final int getMoves() {
        return level;
    }

    public final int getMaxHealth() {
        return height;
    }

    public final int getHealth() {
        return state;
    }

    public final int getRange() {
        return kills;
    }

    private int getAttack() {
        return army;
    }

    public final byte getDirectionTo(int tiles) {
        return frameData[tiles];
    }

    public final int getType() {
        return deltaY;
    }

    public final void setPosition(int row, int col) {
        frameIndex = row;
        posX = col;
        // Only the new tile is toggled; the old tile is not touched here.
        MapLevel.toggleBlocked(row, col);
    }

    public final int getLevel() {
        return targetX;
    }

    public final int getDirectionTo(int row, int col) {
        // Rows are checked first, so a diagonal target resolves to up or down.
        if (row < frameIndex) return 0;
        if (row > frameIndex) return 1;
        if (col < posX) return 2;
        if (col > posX) return 3;
        return -1;
    }

    private void regenerateMoves(int amount) {
        if (direction != 0) direction = 0;
        if (!isFlipped) isFlipped = true;
        WarChessCanvas.resetCeAnim();
        level += amount;
        // Capped at getMaxMoves.
        if (level > this.getMaxMoves()) level = this.getMaxMoves();
    }

    public final void heal(int amount) {
        if (direction != 0) {
            direction = 0;
        }
        if (!isMoving) {
            isMoving = true;
        }
        WarChessCanvas.resetAddAnim();
        // Registers this unit for the heal popup. The move popup clears it when it ends.
        MapLevel.setTower(this);
        state += amount;
        if (state > this.getMaxHealth()) {
            state = this.getMaxHealth();
        }
    }

    public final void spendMoves(int amount) {
        // There is no floor, so the count can go below zero.
        level -= amount;
    }

    public final void takeDamage(int damage) {
        if (direction != 0) direction = 0;
        if (!isAttacking) isAttacking = true;
        // Kept for the damage number drawn in paintEffects.
        CombatUnit.globalTick = damage;
        state -= damage;
        // Zero health sets isSelected, which starts the death sequence in paintEffects.
        if (state <= 0) {
            state = 0;
            isSelected = true;
        }
    }

    public final boolean isKindZero() {
        // Types k and k+6 share a kind. Remainder 3 has no predicate here.
        if (this.deltaY % 6 == 0) return true;
        return false;
    }

    public final boolean isKindOne() {
        if (this.deltaY % 6 == 1) return true;
        return false;
    }

    public final boolean isKindTwo() {
        if (this.deltaY % 6 == 2) return true;
        return false;
    }

    public final boolean isKindFour() {
        if (this.deltaY % 6 == 4) return true;
        return false;
    }

    public final boolean isKindFive() {
        if (this.deltaY % 6 == 5) return true;
        return false;
    }

    private boolean hasBonusAgainst(Unit enemy) {
        // Checking stops at the first matching kind. A bonus adds 10% in attackTarget and
        // counterAttack.
        if (this.isKindZero() && enemy.isRanged()) return true;
        if (this.isKindOne() && enemy.isMagic()) return true;
        if (this.isKindTwo() && enemy.isMelee()) return true;
        return false;
    }

    public final boolean isAt(int row, int col) {
        if (frameIndex == row && posX == col) return true;
        return false;
    }

    public final boolean isSelected() {
        return isActive;
    }

    public final void setSelected(boolean selected) {
        this.isActive = selected;
    }

    public final boolean isInAttackArea(int row, int col) {
        // The mask is square and centred on the unit. A 5-wide mask gives offset 2 and covers
        // posX-2 to posX+2.
        int offset = skillMasks[0].length - 1 >> 1;
        int full = posX - offset;
        int partial = frameIndex - offset;
        for (int i = 0; i < skillMasks[0].length; ++i) {
            for (int j = 0; j < skillMasks[0][0].length; ++j) {
                // The centre cell counts even when its mask value is 0.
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

    public final void updateMoveArea() {
        // computeMoveArea also writes layouts, so this must run again before isInMoveArea checks
        // around the actor's own position.
        for (int i = 0; i < layouts.length; ++i) {
            System.arraycopy(frames[i], 0, layouts[i], 0, frames[i].length);
        }
        int offset = layouts.length - 1 >> 1;
        int full = posX - offset;
        int partial = frameIndex - offset;
        for (int i = 0; i < layouts.length; ++i) {
            for (int j = 0; j < layouts[0].length; ++j) {
                if (layouts[i][j] == 0) {
                    continue;
                }
                int newCol = full + j;
                int newRow = partial + i;
                if (!MapLevel.inBounds(newRow, newCol)
                        || !MapLevel.isPassable(newRow, newCol)) {
                    // Cells are cleared only in the copy; frames stays intact.
                    layouts[i][j] = 0;
                }
            }
        }
    }

    public final void resetAttackArea() {
        for (int i = 0; i < skillMasks[0].length; ++i) {
            System.arraycopy(animations[0][i], 0, skillMasks[0][i], 0,
                    animations[0][i].length);
        }
    }

    private void computeMoveArea(int row, int col) {
        // Same filtering, but centred on the given tile. It overwrites the actor's own area.
        for (int i = 0; i < layouts.length; ++i) {
            System.arraycopy(frames[i], 0, layouts[i], 0, frames[i].length);
        }
        int offset = layouts.length - 1 >> 1;
        int full = col - offset;
        int partial = row - offset;
        for (int i = 0; i < layouts.length; ++i) {
            for (int j = 0; j < layouts[0].length; ++j) {
                if (layouts[i][j] == 0) {
                    continue;
                }
                int newCol = full + j;
                int newRow = partial + i;
                if (!MapLevel.inBounds(newRow, newCol)
                        || !MapLevel.isPassable(newRow, newCol)) {
                    layouts[i][j] = 0;
                }
            }
        }
    }

    public final boolean isInMoveArea(int row, int col) {
        int offset = layouts.length - 1 >> 1;
        int full = posX - offset;
        int partial = frameIndex - offset;
        for (int i = 0; i < layouts.length; ++i) {
            for (int j = 0; j < layouts[0].length; ++j) {
                if (layouts[i][j] != 0 && row == partial + i
                        && col == full + j) {
                    return true;
                }
            }
        }
        return false;
    }

    // Sums the terrain cost of the path; kind-two units cannot cross cost-3 tiles.
    public final boolean canReachTile(int row, int col) {
        // The path goes into effects and replaces any path stepAlongPath is walking.
        PathFinder.findPath(frameIndex, posX, row, col, effects);
        if (effects.isEmpty()) return false;
        int cost = 0;
        // Index 0 is the start tile. Each step costs passability + 1, so values 0, 1, 0 cost 4,
        // which is then compared with cooldown. Kind-two units refuse any step costing 3.
        for (int i = 1; i < effects.size(); ++i) {
            PathNode node = (PathNode) effects.elementAt(i);
            if (!this.isKindTwo()
                    || MapLevel.passability[node.row][node.col] + 1 != 3) {
                cost += MapLevel.passability[node.row][node.col] + 1;
            } else return false;
        }
        if (cost > this.cooldown) return false;
        return true;
    }

    private void attackTarget(Unit enemy) {
        // The damage may be negative. The bonus is truncated, so 23 becomes 25.
        int damage = this.getAttack() - enemy.getDefense() + CombatUnit.getSpriteOffset(this.getLevel());
        if (this.hasBonusAgainst(enemy)) damage = damage * 110 / 100;
        enemy.receiveDamage(damage);
        setAnimStep(2);
        setStance(getDirectionTo(enemy.frameIndex, enemy.posX));
        enemy.setStance(3);
        enemy.setDirection(enemy.directionTo(frameIndex, posX));
    }

    public final void counterAttack(Unit enemy) {
        int damage = this.getAttack() - enemy.getDefense() + CombatUnit.getSpriteOffset(this.getLevel());
        if (this.hasBonusAgainst(enemy)) damage = damage * 110 / 100;
        // Half damage by shift: 25 gives 12, and -3 gives -2.
        enemy.receiveDamage(damage >> 1);
        setAnimStep(2);
        enemy.setStance(3);
    }

    private void moveAndAttack() {
        setAnimStep(2);
        setStance(getDirectionTo(target2.frameIndex, target2.posX));
        target2.setStance(3);
        target2.setDirection(target2.directionTo(frameIndex, posX));
    }

    public final void act() {
        // The skill needs moves strictly above its cost. Kind four uses target2; kind five uses
        // rival, and falls back to a plain attack on target2 when short of moves.
        if (this.isKindFour() && this.getMoves() > SkillEffects.getCost(getDirectionTo(0))) {
            SkillEffects.boostAttack50(target2);
            moveAndAttack();
            this.setStance(getDirectionTo(target2.frameIndex, target2.posX));
            SkillEffects.applyTroopEffect(this, getDirectionTo(0));
        } else if (this.isKindFive() && this.getMoves() > SkillEffects.getCost(getDirectionTo(0))) {
            SkillEffects.boostTroopHpLarge(rival);
            this.setStance(getDirectionTo(rival.frameIndex, rival.posX));
            SkillEffects.applyTroopEffect(this, getDirectionTo(0));
        } else attackTarget(target2);
    }

    public final void computePath() {
        // Same condition as act, so the path leads to whichever unit act will use. The destination
        // is the tile stored in that unit's hitPoints and maxHitPoints.
        PathFinder.findPath(frameIndex, posX, this.isKindFive()
                && this.getMoves() > SkillEffects.getCost(getDirectionTo(0)) ? rival.hitPoints : target2.hitPoints,
                this.isKindFive() && this.getMoves() > SkillEffects.getCost(getDirectionTo(0)) ? rival.maxHitPoints : target2.maxHitPoints, effects);
    }

    public final void stepAlongPath() {
        ++direction;
        // direction is not reset per step, so the first node is taken on the fifth call and each
        // later call takes one more. effects must hold at least two nodes.
        if (direction >= 5) {
            ++timer;
            // The start tile is unblocked on the first step, and the arrival tile is blocked again
            // at the end.
            if (timer == 1) MapLevel.toggleBlocked(frameIndex, posX);
            PathNode node = (PathNode) effects.elementAt(timer);
            setStance(getDirectionTo(node.row, node.col));
            posX = node.col;
            frameIndex = node.row;
            MapLevel.centerOn(frameIndex, posX);
            if (timer == effects.size() - 1) {
                direction = 0;
                timer = 0;
                MapLevel.toggleBlocked(frameIndex, posX);
                WarChessCanvas.enterState39();
            }
        }
    }

    public final void collectMoveTargets(Unit enemy, Vector targets) {
        targets.removeAllElements();
        // Here layouts is the actor's move template centred on the enemy. Tiles are added as
        // absolute row and column pairs.
        enemy.computeAttackRange();
        computeMoveArea(enemy.frameIndex, enemy.posX);
        int offset = layouts.length - 1 >> 1;
        int full = enemy.posX - offset;
        int partial = enemy.frameIndex - offset;
        for (int i = 0; i < layouts.length; ++i) {
            for (int j = 0; j < layouts[0].length; ++j) {
                if (layouts[i][j] != 0) {
                    targets.addElement(new int[] { partial + i, full + j });
                }
            }
        }
    }

    public final void collectAttackTargets(Unit enemy, Vector targets) {
        targets.removeAllElements();
        enemy.computeAttackRange();
        int offset = skillMasks[0].length - 1 >> 1;
        int full = enemy.posX - offset;
        int partial = enemy.frameIndex - offset;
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

    public final boolean canAttack(Unit enemy) {
        // Refreshes the area so the result reflects the current map.
        updateMoveArea();
        if (isInMoveArea(enemy.frameIndex, enemy.posX)) return true;
        return false;
    }

    public final void collectTargetsAround(Unit2 ally, Vector targets) {
        targets.removeAllElements();
        int offset = skillMasks[0].length - 1 >> 1;
        int full = ally.posX - offset;
        int partial = ally.frameIndex - offset;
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

    public final void setPendingMove(int newFrameIndex, int newPosX) {
        // computePath reads these as the destination row and column.
        hitPoints = newFrameIndex;
        maxHitPoints = newPosX;
    }

    public final void rest() {
        // 20%, truncated; a max of 45 gives 9.
        regenerateMoves(this.getMaxMoves() * 20 / 100);
    }

    public final void recoverHealth() {
        // 10%, truncated; a max of 85 gives 8.
        heal(this.getMaxHealth() * 10 / 100);
    }

    public final void fullRecover() {
        // Both popups are started, but only the heal popup is shown, since ending it clears the
        // move popup.
        regenerateMoves(this.getMaxMoves() * 20 / 100);
        heal(this.getMaxHealth() * 10 / 100);
    }
}
