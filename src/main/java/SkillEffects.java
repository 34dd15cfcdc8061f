/**
 * Static effect helpers keyed by a byte id that indexes the tables below in parallel. A negative
 * or too-large id throws ArrayIndexOutOfBoundsException.
 */
public final class SkillEffects {
    private static final String[] effectDescriptions = {
        "\u589e\u52a0\u57fa\u7840\u751f\u547d\u503c50",
        "\u589e\u52a0\u57fa\u7840\u751f\u547d\u503c35",
        "\u589e\u52a0\u57fa\u7840\u751f\u547d\u503c150",
        "\u6062\u590d\u6240\u6709\u53cb\u519b\u751f\u547d\u503c\u4e3a\u6ee1\u8840",
        "\u589e\u52a0\u57fa\u7840\u4f24\u5bb3\u503c\u4e3a50\uff0c\u519b\u5e08\u4e3a150",
        "\u589e\u52a0\u57fa\u7840\u4f24\u5bb3\u503c\u4e3a45",
        "\u57fa\u7840\u4f24\u5bb3\u503c\u4e3a35"
    };
    /**
     * Holds one more entry than the other two tables.
     */
    private static final int[] effectCosts = {6, 10, 10, 48, 6, 10, 12, 8};
    /**
     * Two values per id. Only id 3 has a negative first value.
     */
    private static final int[][] effectParams = {{3, 1}, {3, 2}, {4, 1}, {-1, 3}, {3, 1}, {3, 1}, {3, 2}};

    /**
     * Returns null for any unit type not listed, so callers must check. Index 0 is never set, so
     * it stays 0. Skill lists are 1, 3 or 4 bytes long.
     */
    public static final byte[] createHeroSkills(final Unit hero) {
        switch (hero.getUnitType()) {
            case 3:
            case 9:
                return new byte[1];
            case 5:
                final byte[] r = new byte[3];
                r[1] = 1;
                r[2] = 2;
                return r;
            case 4:
            case 10:
                final byte[] r2 = new byte[3];
                r2[1] = 4;
                r2[2] = 6;
                return r2;
            case 11:
                final byte[] r3 = new byte[4];
                r3[1] = 1;
                r3[2] = 2;
                r3[3] = 3;
                return r3;
            default:
                return null;
        }
    }

    /**
     * Returns null for unlisted types. Type 4 gives the same skills as a hero of type 4.
     */
    public static final byte[] createTroopSkills(final EnemyUnit troop) {
        switch (troop.getUnitType()) {
            case 3:
            case 9:
                return new byte[1];
            case 5:
            case 10:
                final byte[] r = new byte[3];
                r[1] = 1;
                r[2] = 2;
                return r;
            case 4:
                final byte[] r2 = new byte[3];
                r2[1] = 4;
                r2[2] = 6;
                return r2;
            default:
                return null;
        }
    }

    public static final int getHeroSkill(final Unit hero, final int index) {
        // No range check; index goes to getSkills() directly.
        return hero.getSkills()[index];
    }

    public static final String describe(final byte effectId) {
        return effectDescriptions[effectId];
    }

    /**
     * The cost is charged as spent strategy points, to a hero and to a troop alike.
     */
    public static final void applyHeroEffect(final Unit hero, final byte effectId) {
        hero.spendStrategyPoints(effectCosts[effectId]);
    }

    public static final void applyTroopEffect(final EnemyUnit troop, final byte effectId) {
        troop.spendStrategyPoints(effectCosts[effectId]);
    }

    public static int getCost(final byte effectId) {
        return effectCosts[effectId];
    }

    /**
     * Reads effectCosts, so it returns the same value as getCost.
     */
    public static final int getAmount(final byte effectId) {
        return effectCosts[effectId];
    }

    public static final int getFirstParam(final byte effectId) {
        return effectParams[effectId][0];
    }

    public static final int getSecondParam(final byte effectId) {
        return effectParams[effectId][1];
    }

    public static final void boostHpLarge(final Unit hero) {
        hero.addHealth(50);
    }

    public static final void boostTroopHpLarge(final EnemyUnit troop) {
        troop.addHealth(50);
    }

    public static final void boostHpMedium(final Unit hero) {
        hero.addHealth(35);
    }

    public static final void boostHpHuge(final Unit hero) {
        hero.addHealth(150);
    }

    public static final void restoreFullHealth(final Unit hero) {
        hero.restoreFullHealth();
    }

    /**
     * The order is engage, then fixed damage, then gainExperience. Unit type 10 deals 150 and every
     * other type deals 50.
     */
    public static final void performSupportAttack(final Unit hero, final EnemyUnit troop) {
        hero.engage(troop);
        if (hero.getUnitType() == 10) {
            troop.takeDamage(150);
        } else {
            troop.takeDamage(50);
        }
        hero.gainExperience(troop);
    }

    public static final void damageHeroBy50(final Unit hero) {
        hero.receiveDamage(50);
    }

    public static final void charge(final Unit hero, final EnemyUnit troop) {
        hero.engage(troop);
        // Unlike the other attacks, this one also heals the hero 22 before the damage lands.
        hero.addHealth(22);
        troop.takeDamage(45);
        hero.gainExperience(troop);
    }

    public static final void strikeWithBonus(final Unit hero, final EnemyUnit troop) {
        hero.engage(troop);
        troop.takeDamage(35);
        hero.gainExperience(troop);
    }
}
