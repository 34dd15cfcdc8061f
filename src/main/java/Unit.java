/*
 * A player-side battle unit on a tile map, built either from a type index or from saved data, with
 * its stats derived from its level by loadStats. It keeps square move, attack and skill masks
 * centred on its cell, copies each from a template, and prunes cells by map and path checks.
 * Movement runs as canReachTarget followed by per-frame stepAlongPath calls. Drawing runs through
 * paint and paintEffects, and popups share the effectTick counter. Combat methods compute damage,
 * apply it to an EnemyUnit and grant experience that can lead to levelUp. Nearly every method
 * first compares one static tag with a GuardTable.tags entry and returns early, or returns a
 * default, on a mismatch.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 战斗单位实体类。
 */
public final class Unit extends CombatUnit {

    // 实体属性
    private int agility;     // 用于伤害计算
    /**
     * Set by levelUp and cleared by paintEffects after getPopupFrames frames. While it is set, no
     * health, strategy or experience popup is drawn.
     */
    private boolean levelingUp; // 正在升级动画中
    /**
     * Set by gainExperience and drawn by paintEffects with experienceGain. It is cleared when its
     * popup ends, or early when a level-up or health popup finishes.
     */
    private boolean showingExperience;
    /**
     * Drawn by paintEffects apart from the four chained popups, but it still advances the shared
     * effectTick.
     */
    private boolean showingPromotion;
    /**
     * The last amount added by gainExperience, either 9 or 27, which is what the experience popup
     * shows.
     */
    private int experienceGain;
    
    private int[][] scratchGrid;
    
    // 战斗设置
    public boolean canHitBack;
    /**
     * Set by attack, engage and retaliate to the foe they last acted on.
     */
    public EnemyUnit opponent;       // 当前攻击目标
    public boolean needsApproach;
    /**
     * Each guard compares one of these four values with the matching entry 14 to 17 of
     * GuardTable.tags. On a mismatch the method returns at once, or returns 0, false or null.
     */
    public static int integrityTag14 = 44323;
    public static int integrityTag15 = 40111;
    public static int integrityTag16 = 43009;
    public static int integrityTag17 = 42711;
    
    /**
     * 按类型索引构造新单位。
     */
    public Unit(int typeIndex) {
        // The unit starts not done, so it can act in its first turn.
        done = false;
        unitIndex = typeIndex;
        // unitIndex picks attributes, animation and images. The looked-up unitType picks stats,
        // move points and the attack mask.
        unitType = CombatUnit.unitTypes[unitIndex];
        // Must be set before loadStats, which scales stats by level. A new unit starts at level
        // 1 with 0 experience.
        level = 1;
        experience = 0;
        // Fills the inherited stats array as max health, max strategy points, attack and defense.
        loadStats(unitType, stats);
        // Current health and strategy points start equal to their maxima.
        health = maxHealth = stats[0];
        strategyPoints = maxStrategyPoints = stats[1];
        attack = stats[2];
        defense = stats[3];
        
        // Column 0 of the attribute row, and computeAttack adds a third of it to attack.
        agility = CombatUnit.unitAttributes[unitIndex][0];
        // The move point count is both the radius of the move mask and the longest path that
        // canMoveTo allows.
        movePoints = CombatUnit.typeMovePoints[unitType];
        
        // 初始化网格
        scratchGrid = WarChessCanvas.buildRangeMask(1, 0);
        
        attackTemplate = CombatUnit.attackMaskFor(unitType);
        // The working attack grid has the template's shape, so computeAttackRange can copy it row
        // by row before pruning.
        attackRange = new int[attackTemplate.length][attackTemplate[0].length];
        moveTemplate = WarChessCanvas.buildRangeMask(movePoints, 0);
        // The move mask is built with radius movePoints, and moveRange is the working copy that
        // computeMoveRange overwrites.
        moveRange = new int[moveTemplate.length][moveTemplate[0].length];
        
        // May be null, in which case hasNoSkills is true and no skill masks exist. The skill
        // methods and getSkillAt then must not be called, and BattleScreen.getSkillCursor() must
        // stay below skills.length.
        skills = SkillEffects.createHeroSkills(this);
        
        // The first parameter of each skill is its radius. skillMasks keeps the untouched template
        // and skillRanges the copy that computeSkillRange prunes, and both start identical.
        if (skills != null) {
            skillMasks = new int[skills.length][][];
            skillRanges = new int[skills.length][][];
            for (int i = 0; i < skillMasks.length; i++) {
                skillRanges[i] = WarChessCanvas.buildRangeMask(
                        SkillEffects.getFirstParam(skills[i]),0);
                skillMasks[i] = WarChessCanvas.buildRangeMask(
                        SkillEffects.getFirstParam(skills[i]),0);
            }
        }
        
        // The animation for this unit index, drawn by paintSprite with the images from
        // getLvbuImages.
        animation = new Animation(CombatUnit.getAnimationFor(unitIndex));
        // This single vector is refilled by canMoveTo, canReachTarget and stepAlongPath in turn.
        path = new Vector<PathNode>();
    }
    
    /**
     * 由存档数据构造单位。
     */
    public Unit(int[] data) {
        // The saved layout is data[0] unit index, data[1] unit type, data[2] level and data[3]
        // experience, and no other entries are read.
        done = false;
        unitIndex = data[0];
        // Unlike the other constructor, the type is read from the data and not looked up from
        // unitTypes, so it may differ from the table entry for this index.
        unitType = data[1];
        // level is read before loadStats, which scales by it.
        level = data[2];
        experience = data[3];
        loadStats(unitType, stats);
        // Saved health is not part of the data, so a loaded unit always starts at full health and
        // full strategy points.
        health = maxHealth = stats[0];
        strategyPoints = maxStrategyPoints = stats[1];
        attack = stats[2];
        defense = stats[3];
        
        agility = CombatUnit.unitAttributes[unitIndex][0];
        movePoints = CombatUnit.typeMovePoints[unitType];
        
        // 初始化网格
        scratchGrid = WarChessCanvas.buildRangeMask(1, 0);
        
        attackTemplate = CombatUnit.attackMaskFor(unitType);
        attackRange = new int[attackTemplate.length][attackTemplate[0].length];
        moveTemplate = WarChessCanvas.buildRangeMask(movePoints, 0);
        moveRange = new int[moveTemplate.length][moveTemplate[0].length];
        
        // The skill setup is the same as in the other constructor, and skills may again be null.
        skills = SkillEffects.createHeroSkills(this);
        if (skills != null) {
            skillMasks = new int[skills.length][][];
            skillRanges = new int[skills.length][][];
            for (int i = 0; i < skillMasks.length; i++) {
                skillRanges[i] = WarChessCanvas.buildRangeMask(
                        SkillEffects.getFirstParam(skills[i]),0);
                skillMasks[i] = WarChessCanvas.buildRangeMask(
                        SkillEffects.getFirstParam(skills[i]),0);
            }
        }
        
        animation = new Animation(CombatUnit.getAnimationFor(unitIndex));
        path = new Vector<PathNode>();
    }
    
    
    // ========== 绘制方法 ==========
    
    /**
     * 设置所在格子
     */
    public final void setPosition(int row, int col) {
        // The call toggles the blocked flag rather than setting it, so each placement must be
        // matched by one toggle when the unit leaves the cell, as moveBackToWalkStart and
        // stepAlongPath do.
        if (integrityTag17 != GuardTable.tags[17]) return;
        tileRow = row;
        tileCol = col;
        MapLevel.toggleBlocked(tileRow, tileCol);
    }
    
    public final void paint(Graphics g) {
        if (integrityTag14 != GuardTable.tags[14]) return;
        // Nothing is drawn for a unit off the map, for example after a position outside the
        // bounds.
        if (!MapLevel.inBounds(tileRow, tileCol))
            return;
        
        // 绘制阴影
        WarChessCanvas.drawShadow(g,
                tileCol * MapLevel.tileWidth + MapLevel.tileWidth / 2 - MapLevel.cameraX,
                tileRow * MapLevel.tileHeight + MapLevel.tileHeight - MapLevel.cameraY - 4);

        paintSprite(g);
    }
    
    private void paintSprite(Graphics g) {
        if (integrityTag14 != GuardTable.tags[14]) return;
        // The action is changed only when it differs from the current one, so the animation is not
        // restarted on every frame.
        if (dying) {
            // Sequence 16 is used only while dying is set, and it lies past the
            // facing/stance range.
            if (currentAction != 16) {
                currentAction = 16;
                animation.setAction(currentAction);
            }
        } else if (currentAction != actionIndex()) {
            currentAction = actionIndex();
            animation.setAction(currentAction);
        }
        
        // The sprite is anchored at the cell centre, 4 pixels higher, in screen coordinates.
        animation.draw(g, CombatUnit.getLvbuImages(getUnitIndex()),
                tileCol * MapLevel.tileWidth + MapLevel.tileWidth / 2 - MapLevel.cameraX,
                tileRow * MapLevel.tileHeight + MapLevel.tileHeight / 2 - MapLevel.cameraY - 4, false);
        // Attack and hit stances play once and then fall back to stance 0.
        if (animation.finished) {
            setStance(0);
        }
        
        // The clip is reset after the animation draw, so the done mark and later drawing are not
        // cut off.
        WarChessCanvas.resetClip(g);
        
        // The mark appears only while done and in stance 0.
        if (done && stance == 0) {
            // The mark is drawn at the cell's bottom-right corner, matching the BOTTOM|RIGHT
            // anchor in paintDoneMark.
            paintDoneMark(g,
                    tileCol * MapLevel.tileWidth + MapLevel.tileWidth - MapLevel
                            .cameraX,
                    tileRow * MapLevel.tileHeight + MapLevel.tileHeight
                            - MapLevel.cameraY);
        }
    }
    
    private static void paintDoneMark(Graphics g, int x, int y) {
        if (integrityTag17 != GuardTable.tags[17]) return;
        // The image is loaded on first use into a static field shared by all units.
        if (CombatUnit.doneMarkImage == null) {
            CombatUnit.doneMarkImage = WarChessCanvas.loadImage("/npcOver.png");
        }
        g.drawImage(CombatUnit.doneMarkImage, x, y, Graphics.BOTTOM | Graphics.RIGHT);
    }
    
    public final void setDirection(int direction) {
        if (integrityTag14 != GuardTable.tags[14]) return;
        // directionTo returns -1 for the unit's own cell, so facing toward oneself leaves the
        // facing unchanged.
        if (direction < 0) return;
        if (facing != direction) {
            facing = direction;
        }
    }
    
    public final void setStance(int step) {
        if (integrityTag17 != GuardTable.tags[17]) return;
        if (stance != step) {
            stance = step;
        }
    }
    
    public final int directionTo(int row, int col) {
        if (integrityTag17 != GuardTable.tags[17]) return 0;
        // Rows are tested first, so a target that is up and to the right gives 0 (up). Only a cell
        // in the same row reaches the left and right tests.
        if (row < tileRow) return 0; // 上
        else if (row > tileRow) return 1; // 下
        else if (col < tileCol) return 2; // 左
        else if (col > tileCol) return 3; // 右
        return -1;
    }
    
    private int actionIndex() {
        if (integrityTag14 != GuardTable.tags[14]) return 0;
        // Four facings per stance: facing 3 in stance 2 gives action 11. Stances 0 to 3 cover
        // actions 0 to 15.
        return facing + stance * 4;
    }
    
    // ========== 效果绘制 ==========

    /**
     * 绘制浮动效果（飞行伤害数字等）
     */
    public final void paintEffects(Graphics g) {
        if (integrityTag16 != GuardTable.tags[16]) return;
        // dying is set by receiveDamage when health reaches 0. After getPopupFrames() frames the
        // cell's blocked flag is toggled and isDead is set.
        if (dying) {
            // effectTick keeps counting after the limit and the method returns early on every
            // frame, so isDead and the toggle happen only once, when the count equals the limit.
            effectTick++;
            if (effectTick == WarChessCanvas.getPopupFrames()) {
                MapLevel.toggleBlocked(tileRow, tileCol);
                isDead = true;
            }
            return;
        }
        
        // The damage number rises one pixel per frame as effectTick grows.
        if (showingDamage) {
            // x is the cell centre and y starts at the cell top. The damage number and one chained
            // popup below can run in the same frame, and each then advances effectTick, so the
            // timer moves twice per frame.
            WarChessCanvas.drawNumberHigh(g,
                    tileCol * MapLevel.tileWidth - MapLevel.cameraX + MapLevel.tileWidth / 2,
                    tileRow * MapLevel.tileHeight - MapLevel.cameraY - effectTick, CombatUnit.shownDamage);
            effectTick++;
            if (effectTick == WarChessCanvas.getPopupFrames()) {
                effectTick = 0;
                showingDamage = false;
            }
        }
        
        // Only one of these four effects is drawn at a time, in this order of precedence, and they
        // share the effectTick counter.
        if (levelingUp) {
            // The chain below is an if/else: once levelingUp is set, the health, strategy and
            // experience popups wait until it ends.
            WarChessCanvas.drawUpLevel(g,
                    tileCol * MapLevel.tileWidth - MapLevel.cameraX + MapLevel.tileWidth / 2,
                    tileRow * MapLevel.tileHeight - MapLevel.cameraY);
            effectTick++;
            if (effectTick == WarChessCanvas.getPopupFrames()) {
                effectTick = 0;
                // Finishing the level-up also drops any pending health and experience effects.
                levelingUp = false;
                if (showingHealthGain) showingHealthGain = false;
                if (showingExperience) showingExperience = false;
            }
        } else if (showingHealthGain) {
            WarChessCanvas.drawAddHp(g,
                    tileCol * MapLevel.tileWidth - MapLevel.cameraX + MapLevel.tileWidth / 2,
                    tileRow * MapLevel.tileHeight - MapLevel.cameraY,
                    MapLevel.differsFromHealedUnit(this));
            // Every popup restarts effectTick at 0 when it ends, so the next effect in the chain
            // starts a full count.
            effectTick++;
            if (effectTick == WarChessCanvas.getPopupFrames()) {
                effectTick = 0;
                showingHealthGain = false;
                if (showingExperience) showingExperience = false;
                // Ending the health popup also drops a pending strategy popup, so a strategy gain
                // added together with health is never shown.
                if (showingStrategyGain) showingStrategyGain = false;
                // Clears the unit that addHealth and restoreFullHealth registered.
                MapLevel.setHealedUnit(null);
            }
        } else if (showingStrategyGain) {
            WarChessCanvas.drawAddCe(g,
                    tileCol * MapLevel.tileWidth - MapLevel.cameraX + MapLevel.tileWidth / 2,
                    tileRow * MapLevel.tileHeight - MapLevel.cameraY);
            effectTick++;
            if (effectTick == WarChessCanvas.getPopupFrames()) {
                effectTick = 0;
                showingStrategyGain = false;
            }
        } else if (showingExperience) {
            // The experience number rises one pixel per frame, like the damage number.
            WarChessCanvas.drawNumber(g,
                    tileCol * MapLevel.tileWidth - MapLevel.cameraX + MapLevel.tileWidth / 2,
                    tileRow * MapLevel.tileHeight - MapLevel.cameraY - effectTick,
                    experienceGain);
            effectTick++;
            if (effectTick == WarChessCanvas.getPopupFrames()) {
                effectTick = 0;
                showingExperience = false;
            }
        }
        
        // This popup is drawn at the cell's bottom edge, whether or not a chained effect is
        // active.
        if (showingPromotion) {
            WarChessCanvas.drawZhuanzhi(g,
                    tileCol * MapLevel.tileWidth - MapLevel.cameraX + MapLevel.tileWidth / 2,
                    tileRow * MapLevel.tileHeight + MapLevel.tileHeight - MapLevel.cameraY);
            effectTick++;
            if (effectTick == WarChessCanvas.getPopupFrames()) {
                effectTick = 0;
                showingPromotion = false;
            }
        }
    }
    
    // ========== 范围绘制 ==========


    
    /**
     * 绘制移动范围覆盖层
     */
    public final void paintMoveOverlay(Graphics g) {
        if (integrityTag17 != GuardTable.tags[17]) return;
        // The same lazily loaded static image serves the move, attack and skill overlays.
        if (CombatUnit.rangeImage == null) {
            CombatUnit.rangeImage = WarChessCanvas.loadImage("/mfw.png");
        }
        
        // Masks are square with an odd side, and the unit sits in the centre cell. A side of 7
        // gives centre 3, so mask cell [0][0] maps to map cell (tileRow-3, tileCol-3).
        int center = (moveRange.length - 1) >> 1;
        int startCol = tileCol - center;
        int startRow = tileRow - center;
        
        for (int r = 0; r < moveRange.length; r++) {
            for (int c = 0; c < moveRange[0].length; c++) {
                // Only cells kept by computeMoveRange are drawn, so that method must have run for
                // the current position.
                if (moveRange[r][c] == 0) continue;
                int x = (startCol + c) * MapLevel.tileWidth - MapLevel.cameraX;
                int y = (startRow + r) * MapLevel.tileHeight - MapLevel.cameraY;
                g.drawImage(CombatUnit.rangeImage, x, y, 0);
            }
        }
    }
    
    /**
     * 绘制攻击范围覆盖层
     */
    public final void paintAttackOverlay(Graphics g) {
        if (integrityTag16 != GuardTable.tags[16]) return;
        if (CombatUnit.rangeImage == null) {
            CombatUnit.rangeImage = WarChessCanvas.loadImage("/mfw.png");
        }
        
        // Draws the attackRange that computeAttackRange last pruned, and it uses the same centring
        // as the move overlay.
        int center = (attackRange.length - 1) >> 1;
        int startCol = tileCol - center;
        int startRow = tileRow - center;
        for (int r = 0; r < attackRange.length; r++) {
            for (int c = 0; c < attackRange[0].length; c++) {
                if (attackRange[r][c] == 0) continue;
                int x = (startCol + c) * MapLevel.tileWidth - MapLevel.cameraX;
                int y = (startRow + r) * MapLevel.tileHeight - MapLevel.cameraY;
                g.drawImage(CombatUnit.rangeImage, x, y, 0);
            }
        }
    }
    
    /**
     * 检查指定位置是否在攻击范围内
     */
    public final boolean inAttackRange(int row, int col) {
        if (integrityTag15 != GuardTable.tags[15]) return false;
        // Reads the last pruned attackRange, so a stale grid gives answers for the unit's previous
        // cell.
        int center = (attackRange.length - 1) >> 1;
        int startCol = tileCol - center;
        int startRow = tileRow - center;
        for (int r = 0; r < attackRange.length; r++) {
            for (int c = 0; c < attackRange[0].length; c++) {
                if (attackRange[r][c] == 0) continue;
                if (row == startRow + r && col == startCol + c) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * 检查指定位置是否在技能范围内
     */
    public final boolean inSkillRange(int row, int col) {
        if (integrityTag15 != GuardTable.tags[15]) return false;
        // skills must be non-null and the skill cursor must be a valid index, because both select
        // the grid.
        int center = (skillRanges[BattleScreen.getSkillCursor()].length - 1) >> 1;
        int startCol = tileCol - center;
        int startRow = tileRow - center;
        for (int r = 0; r < skillRanges[BattleScreen.getSkillCursor()].length; r++) {
            for (int c = 0; c < skillRanges[BattleScreen.getSkillCursor()][0].length; c++) {
                // The centre cell passes even when its mask value is 0, so the unit's own cell
                // always counts as within skill range.
                if (skillRanges[BattleScreen.getSkillCursor()][r][c] == 0 && (r != center || c != center)) continue;
                if (row == startRow + r && col == startCol + c) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * 绘制技能范围覆盖层
     */
    public final void paintSkillOverlay(Graphics g) {
        if (integrityTag14 != GuardTable.tags[14]) return;
        if (CombatUnit.rangeImage == null) {
            CombatUnit.rangeImage = WarChessCanvas.loadImage("/mfw.png");
        }
        
        // Unlike inSkillRange, this draws only nonzero cells, so the unit's own cell is
        // highlighted only when the mask marks it.
        int center = (skillRanges[BattleScreen.getSkillCursor()].length - 1) >> 1;
        int startCol = tileCol - center;
        int startRow = tileRow - center;
        for (int r = 0; r < skillRanges[BattleScreen.getSkillCursor()].length; r++) {
            for (int c = 0; c < skillRanges[BattleScreen.getSkillCursor()][0].length; c++) {
                if (skillRanges[BattleScreen.getSkillCursor()][r][c] == 0) continue;
                int x = (startCol + c) * MapLevel.tileWidth - MapLevel.cameraX;
                int y = (startRow + r) * MapLevel.tileHeight - MapLevel.cameraY;
                g.drawImage(CombatUnit.rangeImage, x, y, 0);
            }
        }
    }
    
    /**
     * 检查单位是否在指定位置
     */
    public final boolean isAt(int row, int col) {
        if (integrityTag14 != GuardTable.tags[14]) return false;
        if (tileRow == row && tileCol == col) return true;
        return false;
    }
    
    /**
     * 当前所选技能的类型是否不在 0~3 之内
     */
    public final boolean isExtendedSkill() {
        if (integrityTag16 != GuardTable.tags[16]) return false;
        // Throws when skills is null, like every caller of getSkillAt. Negative byte values also
        // count as extended.
        switch (getSkillAt(BattleScreen.getSkillCursor())) {
            case 0:
            case 1:
            case 2:
            case 3:
                return false;
            default:
                return true;
        }
    }
    
    /**
     * 类型为3的技能作用于全部单位
     */
    public final void applySkillToAllUnits() {
        if (integrityTag14 != GuardTable.tags[14]) return;
        switch (getSkillAt(BattleScreen.getSkillCursor())) {
            case 3:
                // Only skill type 3 acts here: it restores full health on every player unit
                // through SkillEffects.restoreFullHealth. All other types do nothing.
                for (int i = 0; i < WarChessCanvas.getPlayerCount(); i++) {
                    SkillEffects.restoreFullHealth(WarChessCanvas.getPlayerUnit(i));
                }
                break;
            default:
                break;
        }
    }
    
    public final void paintRangeHighlights(Graphics g) {
        if (integrityTag14 != GuardTable.tags[14]) return;
        // The colour is set before either branch, so MapLevel.drawBackdrop and drawOverlayAt both
        // start from red.
        g.setColor(0xFF0000);
        // A type 3 skill reaches all units (see applySkillToAllUnits), so one backdrop call
        // replaces the per-cell highlights.
        if (getSkillAt(BattleScreen.getSkillCursor()) == 3) {
            MapLevel.drawBackdrop(g);
            return;
        }
        int center = (skillRanges[BattleScreen.getSkillCursor()].length - 1) >> 1;
        int startCol = tileCol - center;
        int startRow = tileRow - center;
        for (int r = 0; r < skillRanges[BattleScreen.getSkillCursor()].length; r++) {
            for (int c = 0; c < skillRanges[BattleScreen.getSkillCursor()][0].length; c++) {
                if (skillRanges[BattleScreen.getSkillCursor()][r][c] == 0) continue;
                MapLevel.drawOverlayAt(g,
                        (startCol + c) * MapLevel.tileWidth - MapLevel.cameraX,
                        (startRow + r) * MapLevel.tileHeight - MapLevel.cameraY);
            }
        }
    }
    
    // ========== 状态查询 ==========
    
    public final boolean isMelee() {
        if (integrityTag16 != GuardTable.tags[16]) return false;
        // Only unitType % 6 is tested, so types 6 to 8 share the roles of 0 to 2. Types 3 to 5 and
        // 9 to 11 have none of these three roles.
        if (unitType % 6 == 0) return true;
        return false;
    }
    
    public final boolean isRanged() {
        if (integrityTag14 != GuardTable.tags[14]) return false;
        if (unitType % 6 == 1) return true;
        return false;
    }
    
    public final boolean isMagic() {
        if (integrityTag15 != GuardTable.tags[15]) return false;
        if (unitType % 6 == 2) return true;
        return false;
    }
    
    public final void spendStrategyPoints(int damage) {
        // Despite the parameter name, the amount is subtracted from strategy points as a cost.
        if (integrityTag16 != GuardTable.tags[16]) return;
        // No lower clamp: strategy points can go negative, and a negative amount raises them.
        strategyPoints -= damage;
    }
    
    public final boolean hasNoSkills() {
        // On a tag mismatch this returns false, which reports that skills exist.
        if (integrityTag14 != GuardTable.tags[14]) return false;
        if (skills == null) return true;
        return false;
    }
    
    private void addStrategyPoints(int amount) {
        if (integrityTag17 != GuardTable.tags[17]) return;
        // effectTick restarts at 0 so the strategy popup runs for its full length.
        if (effectTick != 0) effectTick = 0;
        if (!showingStrategyGain) showingStrategyGain = true;
        // The strategy gain animation restarts along with the flag.
        WarChessCanvas.resetCeAnim();
        strategyPoints += amount;
        // Clamped to the maximum. With max 153 and 140 points, adding 30 gives 153.
        if (strategyPoints > getMaxStrategyPoints()) strategyPoints = getMaxStrategyPoints();
    }
    
    public final void addHealth(int amount) {
        if (integrityTag14 != GuardTable.tags[14]) return;
        if (effectTick != 0) effectTick = 0;
        if (!showingHealthGain) showingHealthGain = true;
        // Together with setHealedUnit, this starts the health popup. paintEffects clears the
        // healed unit when that popup ends.
        WarChessCanvas.resetAddAnim();
        MapLevel.setHealedUnit(this);
        // There is no lower clamp, so a negative amount can drop health to 0 or below without
        // setting dying, unlike receiveDamage.
        health += amount;
        // Clamped to max health.
        if (health > getMaxHealth()) health = getMaxHealth();
    }
    
    public final void reset() {
        if (integrityTag14 != GuardTable.tags[14]) return;
        // Clears the done flag, which also resets the menu cursor.
        setDone(false);
        // A dying or dead unit is revived here, ready for a new battle.
        if (dying) {
            isDead = false;
            dying = false;
        }
        // The unit faces down (1, as directionTo defines it) and returns to stance 0, with health
        // and strategy points set to full.
        setDirection(1);
        setStance(0);
        health = getMaxHealth();
        strategyPoints = getMaxStrategyPoints();
    }
    
    public final void restoreFullHealth() {
        if (integrityTag16 != GuardTable.tags[16]) return;
        if (effectTick != 0) effectTick = 0;
        if (!showingHealthGain) showingHealthGain = true;
        // Registers this unit for the health popup the same way addHealth does, but it sets health
        // to the maximum instead of adding an amount.
        MapLevel.setHealedUnit(this);
        WarChessCanvas.resetAddAnim();
        health = getMaxHealth();
    }
    
    public final void receiveDamage(int amount) {
        if (integrityTag14 != GuardTable.tags[14]) return;
        // The shared effectTick restarts at 0, so the damage number begins rising from the cell
        // top.
        if (effectTick != 0) effectTick = 0;
        if (!showingDamage) showingDamage = true;
        // The amount drawn by paintEffects while showingDamage is set.
        CombatUnit.shownDamage = amount;
        // There is no check on the amount, so a negative value heals past the maximum.
        health -= amount;
        // Health is clamped at 0 and the dying countdown in paintEffects starts.
        if (health <= 0) {
            health = 0;
            dying = true;
        }
    }
    
    public final byte[] getSkills() {
        if (integrityTag17 != GuardTable.tags[17]) return null;
        return skills;
    }
    
    public final byte getSkillAt(int index) {
        if (integrityTag15 != GuardTable.tags[15]) return 0;
        // Throws when skills is null, so callers must first check hasNoSkills.
        return skills[index];
    }
    
    private int getUnitIndex() {
        if (integrityTag15 != GuardTable.tags[15]) return 0;
        return unitIndex;
    }
    
    public final int getUnitType() {
        if (integrityTag17 != GuardTable.tags[17]) return 0;
        return unitType;
    }
    
    public final int getDefense() {
        if (integrityTag15 != GuardTable.tags[15]) return 0;
        return defense;
    }
    
    private int computeAttack() {
        if (integrityTag14 != GuardTable.tags[14]) return 0;
        // Integer division: agility 31 and attack 20 give 10 + 20 = 30.
        return agility / 3 + attack;
    }
    
    public final int getMaxStrategyPoints() {
        if (integrityTag16 != GuardTable.tags[16]) return 0;
        return maxStrategyPoints;
    }
    
    public final int getStrategyPoints() {
        if (integrityTag14 != GuardTable.tags[14]) return 0;
        return strategyPoints;
    }
    
    public final int getMaxHealth() {
        if (integrityTag15 != GuardTable.tags[15]) return 0;
        return maxHealth;
    }
    
    public final int getHealth() {
        if (integrityTag15 != GuardTable.tags[15]) return 0;
        return health;
    }
    
    public final int getExperience() {
        if (integrityTag15 != GuardTable.tags[15]) return 0;
        return experience;
    }
    
    public final int getLevel() {
        if (integrityTag16 != GuardTable.tags[16]) return 0;
        return level;
    }
    
    public final boolean isDone() {
        if (integrityTag14 != GuardTable.tags[14]) return false;
        return done;
    }
    
    // ========== 游戏逻辑方法 ==========
    
    /**
     * 设置行动完毕状态
     */
    public final void setDone(boolean done) {
        if (integrityTag14 != GuardTable.tags[14]) return;
        // Calls BattleScreen.resetMenuCursor on every call, whether the flag becomes true or
        // false.
        this.done = done;
        BattleScreen.resetMenuCursor();
    }
    
    /**
     * 计算移动范围
     */
    public final void computeMoveRange() {
        if (integrityTag17 != GuardTable.tags[17]) return;
        // moveRange must have been allocated with moveTemplate's shape, which both constructors
        // ensure.
        for (int r = 0; r < moveRange.length; r++) {
            // Start again from moveTemplate, because the previous call zeroed cells in
            // moveRange for an older position.
            System.arraycopy(moveTemplate[r], 0, moveRange[r], 0, moveTemplate[r].length);
        }
        
        int center = (moveRange.length - 1) >> 1;
        int startCol = tileCol - center;
        int startRow = tileRow - center;
        
        for (int r = 0; r < moveRange.length; r++) {
            for (int c = 0; c < moveRange[0].length; c++) {
                if (moveRange[r][c] == 0) continue;
                int col = startCol + c;
                int row = startRow + r;
                
                // Cells off the map are dropped before any path search, so findPath never sees
                // out-of-bounds targets.
                if (!MapLevel.inBounds(row, col)) {
                    moveRange[r][c] = 0;
                } else {
                    // canMoveTo runs a full path search for each candidate cell and overwrites the
                    // shared path. The cost grows with mask area times search cost.
                    if (!canMoveTo(row, col) || !PathFinder.isWalkable(row, col)) {
                        moveRange[r][c] = 0;
                    }
                }
            }
        }
    }

    
    /**
     * 计算攻击范围
     */
    public final void computeAttackRange() {
        if (integrityTag16 != GuardTable.tags[16]) return;
        // Starts again from the template, because the previous call zeroed cells for an older
        // position.
        for (int r = 0; r < attackRange.length; r++) {
            System.arraycopy(attackTemplate[r], 0, attackRange[r], 0, attackTemplate[r].length);
        }
        
        int center = (attackRange.length - 1) >> 1;
        int startCol = tileCol - center;
        int startRow = tileRow - center;
        
        for (int r = 0; r < attackRange.length; r++) {
            for (int c = 0; c < attackRange[0].length; c++) {
                if (attackRange[r][c] == 0) continue;
                int col = startCol + c;
                int row = startRow + r;
                // A cell needs only to be on the map and pass isPassable. No path is searched, so
                // the attack shape is not blocked by cells in between.
                if (!MapLevel.inBounds(row, col) || !MapLevel.isPassable(row, col)) {
                    attackRange[r][c] = 0;
                }
            }
        }
    }
    
    /**
     * 计算技能范围
     */
    public final void computeSkillRange() {
        if (integrityTag17 != GuardTable.tags[17]) return;
        // Only the grid of the skill under the cursor is rebuilt, and the other skills' grids keep
        // their last state.
        for (int r = 0; r < skillRanges[BattleScreen.getSkillCursor()].length; r++) {
            System.arraycopy(skillMasks[BattleScreen.getSkillCursor()][r], 0, skillRanges[BattleScreen.getSkillCursor()][r], 0,
                    skillMasks[BattleScreen.getSkillCursor()][r].length);
        }
        
        int center = (skillRanges[BattleScreen.getSkillCursor()].length - 1) >> 1;
        int startCol = tileCol - center;
        int startRow = tileRow - center;
        
        for (int r = 0; r < skillRanges[BattleScreen.getSkillCursor()].length; r++) {
            for (int c = 0; c < skillRanges[BattleScreen.getSkillCursor()][0].length; c++) {
                if (skillRanges[BattleScreen.getSkillCursor()][r][c] == 0) continue;
                int col = startCol + c;
                int row = startRow + r;
                if (!MapLevel.inBounds(row, col) || !MapLevel.isPassable(row, col)) {
                    skillRanges[BattleScreen.getSkillCursor()][r][c] = 0;
                }
            }
        }
    }
    
    /**
     * 检查能否沿路径走到指定格子（魔法系不能经过地形值为2的格子）
     */
    private boolean canMoveTo(int row, int col) {
        if (integrityTag16 != GuardTable.tags[16]) return false;
        // findPath refills the shared path vector. After computeMoveRange it holds the path to
        // the last cell tested, so canReachTarget must run afterwards to rebuild the path that
        // stepAlongPath follows.
        PathFinder.findPath(tileRow, tileCol, row, col, path);
        // An empty path means findPath found no route, and the cell is rejected.
        if (path.isEmpty()) return false;
        // Node 0 is the unit's own cell, so only the cells it would enter are checked.
        for (int i = 1; i < path.size(); i++) {
            PathNode node = (PathNode) path.elementAt(i);
            // Terrain value 2 (2 + 1 == 3) blocks magic units anywhere along the route, not just
            // at the end.
            if (isMagic() && MapLevel.terrain[node.row][node.col] + 1 == 3) {
                return false;
            }
        }
        // Steps are nodes minus one. With 4 move points, a 6-node path is 5 steps and is rejected.
        if (path.size() - 1 > movePoints) return false;
        return true;
    }
    
    /**
     * 检查是否能到达目标位置
     */
    public final boolean canReachTarget() {
        if (integrityTag15 != GuardTable.tags[15]) return false;
        // pathStep is the node index stepAlongPath advances, so it must be 0 before a new walk.
        pathStep = 0; // 路径步进索引清零
        // Returns false unless the cursor is on some cell still set in moveRange.
        // computeMoveRange must therefore have run for the current position.
        if (!hasPassableMoveCell()) return false;
        
        // destRow and destCol hold the cell stored by captureCursor, so captureCursor must be
        // called first.
        PathFinder.findPath(tileRow, tileCol,
                destRow, destCol, path);
        
        // Even when the cursor cell is in range, a fresh search that returns no path gives false.
        return !path.isEmpty();
    }
    
    private boolean hasPassableMoveCell() {
        if (integrityTag14 != GuardTable.tags[14]) return false;
        // Despite the name, this tests whether the map cursor is on a cell still set in moveRange.
        int[][] grid = moveRange;
        int center = (grid.length - 1) >> 1;
        int startCol = tileCol - center;
        int startRow = tileRow - center;
        
        for (int r = 0; r < grid.length; r++) {
            for (int c = 0; c < grid[0].length; c++) {
                if (grid[r][c] == 0) continue;
                // Compares every set cell with the cursor, using the same centring as the
                // overlays.
                if (MapLevel.isCursorAt(startRow + r, startCol + c)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public final void captureCursor() {
        if (integrityTag14 != GuardTable.tags[14]) return;
        // tileY is stored as the row and tileX as the column.
        destRow = MapLevel.tileY;
        destCol = MapLevel.tileX;
    }
    
    /**
     * 移回行走起点
     */
    public final void moveBackToWalkStart() {
        if (integrityTag17 != GuardTable.tags[17]) return;
        // Clears the flag on the current cell and sets it on the start cell, so exactly one cell
        // stays toggled for the unit.
        MapLevel.toggleBlocked(tileRow, tileCol);
        tileRow = walkStart[0];
        tileCol = walkStart[1];
        MapLevel.toggleBlocked(tileRow, tileCol);
    }
    
    private void setWalkStart(int row, int col) {
        if (integrityTag16 != GuardTable.tags[16]) return;
        // Written only by stepAlongPath on the first tick of a walk.
        walkStart[0] = row;
        walkStart[1] = col;
    }
    
    /**
     * 按路径移动一步
     */
    public final void stepAlongPath() {
        if (integrityTag14 != GuardTable.tags[14]) return;
        // effectTick counts frames of the walk and is not reset until the last node, so it stays
        // at 5 or more and each later call moves one node.
        effectTick++;
        
        if (effectTick == 1) {
            // Recorded only on the first tick of a walk. moveBackToWalkStart later moves the unit
            // back to this cell.
            setWalkStart(tileRow, tileCol);
        }
        
        // The first four calls only wait. With a 4-node path, calls 5, 6 and 7 move to nodes 1, 2
        // and 3, and call 7 finishes the walk.
        if (effectTick >= 5) {
            pathStep++;
            if (pathStep == 1) {
                // The start cell's blocked flag is cleared as the unit leaves it, and no cell on
                // the way is flagged.
                MapLevel.toggleBlocked(tileRow, tileCol);
            }
            
            // Precondition: path holds the nodes built by canReachTarget, with at least two
            // nodes. Node 0 is never visited and pathStep runs from 1 to size-1, so a one-node path
            // would index past the end.
            PathNode node = (PathNode) path.elementAt(pathStep);
            // Turns toward each next node before stepping onto it, so the sprite faces the
            // direction of travel.
            setDirection(directionTo(node.row, node.col));
            tileCol = node.col;
            tileRow = node.row;
            
            if (pathStep == path.size() - 1) {
                effectTick = 0;
                pathStep = 0;
                // Flags the destination cell and hands control on through enterState20, with the
                // counters reset for the next walk.
                MapLevel.toggleBlocked(tileRow, tileCol);
                WarChessCanvas.enterState20();
            }
        }
    }
    
    /**
     * Fills stats with max health, max strategy points, attack base and defense for unit type 0 to
     * 11. Any other type leaves stats unchanged. Uses the level field, so callers set it first.
     * Example for type 0: base 100 at level 1 gives 100*110/100 + 30 = 140.
     */
    private void loadStats(int type, int[] stats) {
        // Types 6 to 11 repeat the formulas of types 0 to 5, then scale health, strategy points
        // and attack (not defense) by 110/100. With base 100 at level 1, type 0 gives 140 and type
        // 6 gives 140*110/100 = 154.
        if (integrityTag17 != GuardTable.tags[17]) return;
        switch (type) {
            case 0:
                stats[0] = CombatUnit.baseStats[0][0] * 110 / 100 + level * 30;
                stats[1] = CombatUnit.baseStats[0][1] * 110 / 100 + level;
                stats[2] = CombatUnit.baseStats[0][2] * 110 / 100 + level * 6;
                stats[3] = CombatUnit.baseStats[0][3];
                break;
            case 1:
                stats[0] = CombatUnit.baseStats[1][0] * 110 / 100 + level * 40;
                stats[1] = CombatUnit.baseStats[1][1] * 110 / 100 + level;
                stats[2] = CombatUnit.baseStats[1][2] * 110 / 100 + level * 5;
                stats[3] = CombatUnit.baseStats[1][3];
                break;
            case 2:
                stats[0] = CombatUnit.baseStats[2][0] * 110 / 100 + level * 35;
                stats[1] = CombatUnit.baseStats[2][1] * 110 / 100 + level;
                stats[2] = CombatUnit.baseStats[2][2] * 110 / 100 + level * 7;
                stats[3] = CombatUnit.baseStats[2][3];
                break;
            case 3:
                stats[0] = CombatUnit.baseStats[3][0] * 110 / 100 + level * 25;
                stats[1] = CombatUnit.baseStats[3][1] * 110 / 100 + level * 2;
                stats[2] = CombatUnit.baseStats[3][2] * 110 / 100 + level * 7;
                stats[3] = CombatUnit.baseStats[3][3];
                break;
            case 4:
                stats[0] = CombatUnit.baseStats[4][0] * 110 / 100 + level * 25;
                stats[1] = CombatUnit.baseStats[4][1] * 110 / 100 + level * 5;
                stats[2] = CombatUnit.baseStats[4][2] * 110 / 100 + level * 2;
                stats[3] = CombatUnit.baseStats[4][3];
                break;
            case 5:
                stats[0] = CombatUnit.baseStats[5][0] * 110 / 100 + level * 25;
                stats[1] = CombatUnit.baseStats[5][1] * 110 / 100 + level * 4;
                stats[2] = CombatUnit.baseStats[5][2] * 110 / 100 + level * 2;
                stats[3] = CombatUnit.baseStats[5][3];
                break;
            case 6:
                stats[0] = CombatUnit.baseStats[0][0] * 110 / 100 + level * 30;
                stats[1] = CombatUnit.baseStats[0][1] * 110 / 100 + level;
                stats[2] = CombatUnit.baseStats[0][2] * 110 / 100 + level * 6;
                stats[3] = CombatUnit.baseStats[0][3];
                stats[0] = stats[0] * 110 / 100;
                stats[1] = stats[1] * 110 / 100;
                stats[2] = stats[2] * 110 / 100;
                break;
            case 7:
                stats[0] = CombatUnit.baseStats[1][0] * 110 / 100 + level * 40;
                stats[1] = CombatUnit.baseStats[1][1] * 110 / 100 + level;
                stats[2] = CombatUnit.baseStats[1][2] * 110 / 100 + level * 5;
                stats[3] = CombatUnit.baseStats[1][3];
                stats[0] = stats[0] * 110 / 100;
                stats[1] = stats[1] * 110 / 100;
                stats[2] = stats[2] * 110 / 100;
                break;
            case 8:
                stats[0] = CombatUnit.baseStats[2][0] * 110 / 100 + level * 35;
                stats[1] = CombatUnit.baseStats[2][1] * 110 / 100 + level;
                stats[2] = CombatUnit.baseStats[2][2] * 110 / 100 + level * 7;
                stats[3] = CombatUnit.baseStats[2][3];
                stats[0] = stats[0] * 110 / 100;
                stats[1] = stats[1] * 110 / 100;
                stats[2] = stats[2] * 110 / 100;
                break;
            case 9:
                stats[0] = CombatUnit.baseStats[3][0] * 110 / 100 + level * 25;
                stats[1] = CombatUnit.baseStats[3][1] * 110 / 100 + level * 2;
                stats[2] = CombatUnit.baseStats[3][2] * 110 / 100 + level * 7;
                stats[3] = CombatUnit.baseStats[3][3];
                stats[0] = stats[0] * 110 / 100;
                stats[1] = stats[1] * 110 / 100;
                stats[2] = stats[2] * 110 / 100;
                break;
            case 10:
                stats[0] = CombatUnit.baseStats[4][0] * 110 / 100 + level * 25;
                stats[1] = CombatUnit.baseStats[4][1] * 110 / 100 + level * 5;
                stats[2] = CombatUnit.baseStats[4][2] * 110 / 100 + level * 2;
                stats[3] = CombatUnit.baseStats[4][3];
                stats[0] = stats[0] * 110 / 100;
                stats[1] = stats[1] * 110 / 100;
                stats[2] = stats[2] * 110 / 100;
                break;
            case 11:
                stats[0] = CombatUnit.baseStats[5][0] * 110 / 100 + level * 25;
                stats[1] = CombatUnit.baseStats[5][1] * 110 / 100 + level * 4;
                stats[2] = CombatUnit.baseStats[5][2] * 110 / 100 + level * 2;
                stats[3] = CombatUnit.baseStats[5][3];
                stats[0] = stats[0] * 110 / 100;
                stats[1] = stats[1] * 110 / 100;
                stats[2] = stats[2] * 110 / 100;
                break;
        }
    }
    
    // ========== 经验/升级方法 ==========
    
    public final void gainExperience(EnemyUnit foe) {
        if (integrityTag14 != GuardTable.tags[14]) return;
        // No experience is gained against a foe more than three levels lower: level 8 against a
        // level 4 foe gets none, and level 7 against the same foe does.
        if (level > foe.getLevel() + 3) return;
        
        showingExperience = true;
        if (!foe.dying) {
            // 9 experience normally, or 27 when the foe's dying flag is set.
            experienceGain = 9;
        } else {
            experienceGain = 27;
        }
        
        // Overflow is not carried: 95 plus 9 gives 104, which resets to 0 before the level-up.
        experience += experienceGain;
        if (experience >= 100) {
            // At the cap of 19, experience is held at 100 and levelUp returns at once, so each
            // further gain only rewrites 100.
            if (level == 19) {
                experience = 100;
            } else {
                experience = 0;
            }
            levelUp();
        }
    }
    
    public final void gainBonusExperience() {
        if (integrityTag17 != GuardTable.tags[17]) return;
        // A fixed 10 points with no level check, and it sets no experience popup.
        experience += 10;
        if (experience >= 100) {
            if (level == 19) {
                experience = 100;
            } else {
                experience = 0;
            }
            levelUp();
        }
    }
    
    private void levelUp() {
        if (integrityTag16 != GuardTable.tags[16]) return;
        // Level 19 is the cap, and no popup or stat change happens there.
        if (level == 19) return;
        
        level++;
        // Starts the level-up popup, which paintEffects shows before any other chained effect.
        levelingUp = true;
        WarChessCanvas.resetUpLevelAnim();
        // level must already be raised, because loadStats scales by it. Only the maxima and attack
        // are refreshed: current health, current strategy points and defense keep their values.
        loadStats(unitType, stats);
        maxHealth = stats[0];
        maxStrategyPoints = stats[1];
        attack = stats[2];
    }
    
    // ========== 战斗方法 ==========
    
    public final boolean canRetaliateAgainst(EnemyUnit foe) {
        if (integrityTag17 != GuardTable.tags[17]) return false;
        // Recomputes from the current position and overwrites attackRange. True when the foe's cell
        // is in this unit's own attack range.
        computeAttackRange();
        if (inAttackRange(foe.tileRow, foe.tileCol)) {
            return true;
        }
        return false;
    }
    
    public final void attack(EnemyUnit foe) {
        if (integrityTag16 != GuardTable.tags[16]) return;
        opponent = foe;
        // The attacker takes stance 2 and the foe stance 3. paintSprite returns each to stance 0
        // when its animation finishes.
        setStance(2);
        setDirection(directionTo(foe.tileRow, foe.tileCol));
        foe.setStance(3);
        foe.setDirection(foe.directionTo(tileRow, tileCol));
        
        // Worked example: agility 30 and attack 20 give 30. Foe defense 10 and bonus 5 give 25, and
        // the bonus gives 25*110/100 = 27. The result is not clamped, so it can be zero or
        // negative.
        int damage = computeAttack() - foe.getDefense() + CombatUnit.rollDamageBonus(getLevel());
        if (hasBonusAgainst(foe)) {
            damage = damage * 110 / 100;
        }
        
        // The full damage is applied, whereas retaliate applies half.
        foe.takeDamage(damage);
        // Experience is granted after the damage is applied, and gainExperience reads the foe's
        // dying flag at that moment.
        gainExperience(foe);
    }
    
    public final void engage(EnemyUnit foe) {
        if (integrityTag17 != GuardTable.tags[17]) return;
        // Sets up the same facings and stances as attack but deals no damage and grants no
        // experience.
        opponent = foe;
        setStance(2);
        setDirection(directionTo(foe.tileRow, foe.tileCol));
        foe.setStance(3);
        foe.setDirection(foe.directionTo(tileRow, tileCol));
    }
    
    public final void retaliate(EnemyUnit foe) {
        if (integrityTag15 != GuardTable.tags[15]) return;
        opponent = foe;
        setStance(2);
        // Unlike attack, neither side is turned to face the other.
        foe.setStance(3);
        
        int damage = computeAttack() - foe.getDefense() + CombatUnit.rollDamageBonus(getLevel());
        if (hasBonusAgainst(foe)) {
            damage = damage * 110 / 100;
        }
        
        // The counterattack is halved by a right shift: 27 gives 13. For negative values the shift
        // rounds down, so -5 gives -3.
        foe.takeDamage(damage >> 1);
        gainExperience(foe);
    }
    
    private boolean hasBonusAgainst(EnemyUnit foe) {
        if (integrityTag15 != GuardTable.tags[15]) return false;
        // Three pairings each give the 10 percent bonus: melee against kind one, ranged against
        // kind two and magic against kind zero.
        if (isMelee() && foe.isKindOne()) return true;
        if (isRanged() && foe.isKindTwo()) return true;
        if (isMagic() && foe.isKindZero()) return true;
        return false;
    }
    
    public final void setApproachTile(int row, int col) {
        if (integrityTag16 != GuardTable.tags[16]) return;
        // Stores the cell in approachRow and approachCol, and no other method of this class uses
        // it.
        approachRow = row;
        approachCol = col;
    }
    
    /**
     * 恢复最大策略值的20%
     */
    public final void recoverStrategyPoints() {
        if (integrityTag17 != GuardTable.tags[17]) return;
        // Integer math: max strategy points 153 adds 30.
        addStrategyPoints(getMaxStrategyPoints() * 20 / 100);
    }
    
    /**
     * 恢复最大生命值的10%
     */
    public final void recoverHealth() {
        if (integrityTag15 != GuardTable.tags[15]) return;
        // Integer math: max health 47 adds 4.
        addHealth(getMaxHealth() * 10 / 100);
    }
    
    /**
     * 恢复最大策略值的20%和最大生命值的10%
     */
    public final void fullRecover() {
        if (integrityTag14 != GuardTable.tags[14]) return;
        // Both popups are set and each resets effectTick. The health popup takes precedence in
        // paintEffects and clears showingStrategyGain when it ends, so only the health gain is
        // shown.
        addStrategyPoints(getMaxStrategyPoints() * 20 / 100);
        addHealth(getMaxHealth() * 10 / 100);
    }
}
