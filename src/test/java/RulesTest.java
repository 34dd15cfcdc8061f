/*
 * Checks the rules the jobs rest on by calling them directly on small hand-made maps, with no keys
 * or paints. openMap replaces the map arrays with all-zero ones, so every cell starts open, and
 * hands the new passability grid to PathFinder. Tests then write walls (3) into passability or use
 * toggleBlocked, and both the path and the range checks leave such cells out. hero and troop place
 * a player or an enemy unit of a given type, and the damage figures rely on the harness's fixed
 * dice adding 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The rules the jobs rest on, on small maps set up here.
 */
public class RulesTest extends GameHarness {

    /**
     * initGrid is given the new passability array, so it must come after the arrays are replaced.
     */
    private static void openMap(final int rows, final int cols) {
        MapLevel.passability = new short[rows][cols];
        MapLevel.terrain = new short[rows][cols];
        PathFinder.initGrid(MapLevel.passability);
    }

    private static Vector path(final int r0, final int c0, final int r1, final int c1) {
        final Vector out = new Vector();
        PathFinder.findPath(r0, c0, r1, c1, out);
        return out;
    }

    /**
     * Counts non-zero cells; it reads the width from row 0, so the mask must be rectangular with
     * at least one row.
     */
    private static int count(final int[][] mask) {
        int n = 0;
        for (int r = 0; r < mask.length; ++r) {
            for (int c = 0; c < mask[0].length; ++c) {
                n += mask[r][c] == 0 ? 0 : 1;
            }
        }
        return n;
    }

    private static Unit hero(final int typeIndex, final int row, final int col) {
        final Unit u = new Unit(typeIndex);
        u.setPosition(row, col);
        return u;
    }

    private static EnemyUnit troop(final int index, final int row, final int col) {
        final EnemyUnit t = new EnemyUnit(index, 0);
        t.setPosition(row, col);
        return t;
    }

    private static Vector list(final Object a, final Object b) {
        final Vector v = new Vector();
        v.addElement(a);
        v.addElement(b);
        return v;
    }

    @Test
    public void pathsStepOrthogonallyAroundWallsAndNeverEndOnABlockedCell() {
        openMap(5, 7);
        Vector p = path(2, 0, 2, 6);
        // The straight path lists all seven cells of row 2, start and end both included.
        assertEquals(7, p.size());
        for (int r = 0; r < 4; ++r) {
            MapLevel.passability[r][3] = 3;
        }
        p = path(2, 0, 2, 6);
        // With column 3 walled in rows 0 to 3, the path must dip to row 4: two steps down and two
        // back up add 4 to the 7 cells of the straight line.
        assertEquals(11, p.size());
        PathNode last = null;
        for (int i = 0; i < p.size(); ++i) {
            final PathNode n = (PathNode) p.elementAt(i);
            assertTrue(PathFinder.isWalkable(n.row, n.col));
            if (last != null) {
                assertEquals(1, Math.abs(n.row - last.row) + Math.abs(n.col - last.col));
            }
            last = n;
        }
        assertTrue(((PathNode) p.firstElement()).row == 2 && ((PathNode) p.firstElement()).col == 0);
        assertTrue(last.row == 2 && last.col == 6);
        // A wall as target, a target equal to the start and a blocked target each give an empty
        // path.
        assertTrue(path(2, 0, 0, 3).isEmpty());
        assertTrue(path(2, 0, 2, 0).isEmpty());
        MapLevel.toggleBlocked(2, 6);
        assertTrue(path(2, 0, 2, 6).isEmpty());
        // toggleBlocked flips the mark, so a second call opens the cell again.
        MapLevel.toggleBlocked(2, 6);
        assertEquals(11, path(2, 0, 2, 6).size());
    }

    @Test
    public void moveAttackAndSkillRangesLeaveOutWallsAndOccupiedCells() {
        openMap(11, 11);
        final Unit u = hero(0, 5, 5);
        u.computeMoveRange();
        // A diamond of four steps around (5, 5) holds 41 cells; 40 count, with the unit's own cell
        // left out.
        assertEquals(40, count(u.moveRange));
        MapLevel.passability[5][6] = 3;
        MapLevel.toggleBlocked(3, 5);
        u.computeMoveRange();
        // Besides the two cells, the detours make (5, 8), (5, 9), (2, 5) and (1, 5) longer than
        // the four steps the unit has.
        assertEquals(34, count(u.moveRange));
        u.computeAttackRange();
        assertFalse(u.inAttackRange(5, 6));
        assertTrue(u.inAttackRange(4, 5));
        assertFalse(u.inAttackRange(3, 5));
        // The attack range is the four neighbours: the wall at (5, 6) leaves 3, and (3, 5), two
        // rows away, is out of it anyway.
        assertEquals(3, count(u.attackRange));
        // A skill range cut by the corner is whole again at the next place.
        final Unit caster = hero(7, 0, 0);
        caster.computeSkillRange();
        // Within three steps of (0, 0), 10 cells lie inside the grid, and 9 count without the
        // caster's own; at (7, 3) the full diamond of 25 fits, giving 24.
        assertEquals(9, count(caster.skillRanges[0]));
        caster.setPosition(7, 3);
        caster.computeSkillRange();
        assertEquals(24, count(caster.skillRanges[0]));
    }

    @Test
    public void reachCountsTerrainCostAndKindTwoAvoidsTheRoughest() {
        openMap(11, 11);
        MapLevel.passability[5][1] = 1;
        final EnemyUnit fighter = troop(1, 5, 0);
        // With (5, 1) set to 1, the fighter from (5, 0) reaches three cells along row 5 but not
        // the fourth.
        assertTrue(fighter.canReachTile(5, 3));
        assertFalse(fighter.canReachTile(5, 4));
        MapLevel.passability[5][1] = 2;
        // At 2 the cell itself, one step away, is still reachable for this fighter.
        assertTrue(fighter.canReachTile(5, 1));
        final EnemyUnit kindTwo = troop(16, 4, 1);
        assertTrue(kindTwo.isKindTwo());
        // The kind-two troop at (4, 1) cannot enter that cell though it is one step off, yet it
        // reaches (4, 5), four open steps away.
        assertFalse(kindTwo.canReachTile(5, 1));
        assertTrue(kindTwo.canReachTile(4, 5));
    }

    @Test
    public void damageAddsTheKindBonusAndAnswersHitForHalf() {
        openMap(11, 11);
        final Unit u = hero(0, 5, 5);
        final EnemyUnit fighter = troop(1, 5, 6);
        u.attack(fighter);
        // 87 / 3 + 67 attack - 15 defence + 3 from the dice.
        assertEquals(110 - 84, fighter.getHealth());
        final EnemyUnit pikeman = troop(15, 4, 5);
        assertTrue(pikeman.isKindOne());
        u.attack(pikeman);
        // The kind-one pikeman takes a tenth more: 89 * 110 / 100 = 97 in integer division,
        // leaving 23 of 120.
        assertEquals(120 - 89 * 110 / 100, pikeman.getHealth());
        final EnemyUnit other = troop(1, 6, 5);
        u.retaliate(other);
        // retaliate hits for half of the 84 a full attack does, which is 42.
        assertEquals(110 - 42, other.getHealth());
        other.counterAttack(u);
        // The fighter's answer is (56 - 15 + 3) / 2 = 22.
        assertEquals(151 - 22, u.getHealth());
        final EnemyUnit blade = troop(16, 5, 4);
        blade.counterAttack(u);
        // The kind-two blade's answer also gains a tenth before halving: 50 * 110 / 100 = 55, then
        // 27, so the unit ends at 102.
        assertEquals(151 - 22 - (62 - 15 + 3) * 110 / 100 / 2, u.getHealth());
    }

    @Test
    public void experienceLevelsUpAtOneHundredUnlessTheFoeIsFarBelow() {
        openMap(11, 11);
        final Unit u = hero(0, 5, 5);
        u.attack(troop(1, 5, 6));
        assertEquals(9, u.getExperience());
        u.experience = 95;
        u.attack(troop(1, 4, 5));
        assertEquals(2, u.getLevel());
        // 95 + 9 passes 100, so the level rises to 2 and experience restarts at 0, without the 4
        // over being carried.
        assertEquals(0, u.getExperience());
        // Maximum health is 121 plus 30 a level, which makes 181 at level 2.
        assertEquals(121 + 2 * 30, u.getMaxHealth());
        u.level = 5;
        u.attack(troop(1, 6, 5));
        // At level 5 the same troop gives no experience; the test name puts this down to the foe
        // being far below.
        assertEquals(0, u.getExperience());
        u.level = 19;
        u.experience = 95;
        u.gainBonusExperience();
        assertEquals(19, u.getLevel());
        // At level 19 the bonus brings experience to 100 while the level stays.
        assertEquals(100, u.getExperience());
    }

    @Test
    public void enemiesPickTheWeakestAndHealersTheWoundedBelowSeventyPercent() {
        openMap(11, 11);
        final EnemyUnit actor = troop(1, 5, 5);
        final Unit near = hero(0, 5, 8);
        final Unit far = hero(7, 8, 5);
        near.health = 100;
        assertTrue(RangeMarker.markAttackTargets(actor, list(near, far)));
        // Both heroes stand three steps from the actor; near, at 100 health, is the weaker and is
        // chosen.
        assertSame(near, actor.targetUnit);
        // On equal health the later one that cannot strike back from its cell wins.
        near.health = far.getHealth();
        RangeMarker.markAttackTargets(actor, list(near, far));
        assertSame(far, actor.targetUnit);
        // With no candidates, nothing is marked and false is returned.
        assertFalse(RangeMarker.markAttackTargets(actor, new Vector()));

        final EnemyUnit healer = troop(2, 2, 2);
        final EnemyUnit a = troop(1, 2, 4);
        final EnemyUnit b = troop(1, 4, 2);
        a.health = 77;
        b.health = 76;
        assertTrue(RangeMarker.markHealTargets(healer, list(a, b)));
        // 70% of 110 is 77, so a at 77 does not count, and b at 76 is the only one below.
        assertSame(b, healer.healTarget);
        a.health = 60;
        RangeMarker.markHealTargets(healer, list(a, b));
        // With both below, the lower health, 60, is chosen.
        assertSame(a, healer.healTarget);
        a.health = 110;
        b.health = 110;
        // With both at full health there is no target, and false is returned.
        assertFalse(RangeMarker.markHealTargets(healer, list(a, b)));
    }

    @Test
    public void animationStepsByTicksHoldsAndFinishes() {
        // The sheet's left half is red and its right half blue, so the colour at a pixel tells
        // which half was drawn.
        final Image sheet = Image.createImage(4, 2);
        final Graphics s = sheet.getGraphics();
        s.setColor(0xFF0000);
        s.fillRect(0, 0, 2, 2);
        s.setColor(0x0000FF);
        s.fillRect(2, 0, 2, 2);
        final AnimationData data = new AnimationData();
        data.modules = new short[] {0, 0, 0, 2, 2, 0, 2, 0, 2, 2};
        data.frameData = new short[][] {{0, -1, -1, 0}, {1, -1, -1, 0}};
        data.actionData = new short[][] {{0, 2, 1, 1}};
        final Animation anim = new Animation(data);
        final Image screen = Image.createImage(10, 10);
        final Graphics g = screen.getGraphics();
        final int[] pixel = new int[1];
        anim.setAction(0);
        for (int i = 0; i < 3; ++i) {
            anim.draw(g, sheet, 5, 5, true);
        }
        anim.draw(g, sheet, 5, 5, false);
        anim.draw(g, sheet, 5, 5, false);
        // The test expects finished only on the third draw with false, so the three earlier draws
        // with true are held and do not count.
        assertFalse(anim.finished);
        anim.draw(g, sheet, 5, 5, false);
        screen.getRGB(pixel, 0, 1, 4, 4, 1, 1);
        // Pixel (4, 4), just up and left of the draw point, shows the blue half when the action
        // finishes.
        assertEquals(0x0000FF, pixel[0] & 0xFFFFFF);
        assertTrue(anim.finished);
        anim.draw(g, sheet, 5, 5, false);
        screen.getRGB(pixel, 0, 1, 4, 4, 1, 1);
        // Drawing on after the end shows the red half again.
        assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
        anim.setAction(0);
        // setAction clears finished, so the action can play again.
        assertFalse(anim.finished);
        // A missing resource gives null rather than an exception.
        assertNull(AnimationData.load("/none.anim"));
    }
}
