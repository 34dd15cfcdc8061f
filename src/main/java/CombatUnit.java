/*
 * Abstract base for units on the battle map, which subclasses draw through paint. Static tables
 * describe unit kinds, and instance fields carry each unit's position, stats, ranges and display
 * flags. The static loaders cache resources in static fields, so every unit of a kind shares one
 * animation and one image pair. loadAnimations must run before getAnimationFor can return loaded
 * data. getImagesFor and getLvbuImages load their images on first request, together with the
 * shared image placed in slot 1 of each pair.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class CombatUnit {
    /**
     * Twelve entries, matching the 0 to 11 range of the values in unitTypes.
     */
    public static final int[] typeMovePoints = {
        4, 4, 5, 3, 3, 3, 5, 5, 6, 4, 4, 4
    };
    /**
     * Centered 5x5 mask: the marked cells lie exactly two steps up, down, left and right, so the
     * four adjacent cells are excluded.
     */
    public static final int[][] crossMask = {
        {0, 0, 1, 0, 0},
        {0, 0, 0, 0, 0},
        {1, 0, 0, 0, 1},
        {0, 0, 0, 0, 0},
        {0, 0, 1, 0, 0}
    };
    /**
     * Centered 3x3 mask marking all eight neighbours but not the center.
     */
    public static final int[][] ringMask = {{1, 1, 1}, {1, 0, 1}, {1, 1, 1}};
    /**
     * 46 entries, the same count as unitTypes, so one index can address both.
     */
    public static final String[] generalNames = {
        "\u6731\u5f00\u5c71",
        "\u8d3a\u8001\u56db",
        "\u6731\u6625\u5c71",
        "\u8d75\u4e09\u591a",
        "\u4f20\u6587",
        "\u4f20\u6b66",
        "\u9c9c\u513f",
        "\u81e7\u9738",
        "\u90dd\u840c",
        "\u66f9\u6027",
        "\u6210\u5ec9",
        "\u8c82\u8749",
        "\u8463\u5353",
        "\u4e01\u539f",
        "\u674e\u5112",
        "\u738b\u5141",
        "\u66f9\u64cd",
        "\u5f20\u98de",
        "\u66f9\u8c79",
        "\u5218\u5907",
        "\u5173\u7fbd",
        "\u523a\u5ba2",
        "\u5f90\u8363",
        "\u5f20\u7ee3",
        "\u6a0a\u7a20",
        "\u80e1\u8f66\u513f",
        "\u738b\u5321",
        "\u6b66\u5b89\u56fd",
        "\u725b\u8f85",
        "\u590f\u4faf\u60c7",
        "\u4e50\u8fdb",
        "\u5178\u97e6",
        "\u590f\u4faf\u6e0a",
        "\u6b65\u5175",
        "\u67aa\u5175",
        "\u9a91\u5175",
        "\u5f13\u5175",
        "\u7b56\u58eb",
        "\u8c0b\u58eb",
        "\u91cd\u6b65\u5175",
        "\u957f\u67aa\u5175",
        "\u91cd\u9a91\u5175",
        "\u5f29\u5175",
        "\u519b\u5e08",
        "\u76d1\u519b",
        "\u65b9\u60a6"
    };
    public static final String[] soldierNames = {
        "\u62f3\u5e08",
        "\u5200\u5ba2",
        "\u5927\u5200\u5175",
        "\u706b\u67aa\u5175",
        "\u5b66\u58eb",
        "\u53c2\u8c0b",
        "\u6b66\u5e08",
        "\u4fa0\u5ba2",
        "\u72c2\u5200\u5c06",
        "\u7edf\u70ae\u624b",
        "\u56fd\u58eb",
        "\u519b\u5e08"
    };
    /**
     * Values run from 0 to 11, so they can index soldierNames and unitAttributes, which both have
     * 12 rows.
     */
    public static final int[] unitTypes = {
        0, 0, 5, 4, 5, 0, 4, 3, 4, 3, 5, 5,
        0, 0, 5, 1, 2, 2, 0, 0, 2, 0, 1, 2,
        0, 0, 0, 1, 1, 2, 3, 0, 3, 0, 1, 2,
        3, 4, 5, 6, 7, 8, 9, 10, 11, 0
    };
    /**
     * Six rows of four values, each row as wide as the per-unit stats array.
     */
    public static final int[][] baseStats = {
        {110, 10, 56, 15},
        {120, 10, 45, 10},
        {115, 10, 62, 15},
        {100, 10, 50, 10},
        {80, 30, 30, 10},
        {85, 28, 22, 10}
    };
    public static final int[][] unitAttributes = {
        {87, 73, 90},
        {90, 67, 73},
        {55, 89, 63},
        {85, 71, 78},
        {68, 91, 75},
        {91, 85, 87},
        {76, 80, 83},
        {85, 71, 78},
        {55, 89, 43},
        {34, 96, 61},
        {43, 78, 49},
        {68, 91, 75}
    };
    public int tileRow;
    public int tileCol;
    public int destRow;
    public int destCol;
    public int maxHealth;
    public int maxStrategyPoints;
    public int effectTick;
    public boolean done;
    public boolean dying;
    public boolean isDead;
    public byte[] skills;
    public static Image rangeImage;
    public boolean showingHealthGain;
    public boolean showingDamage;
    /**
     * Static, unlike the display flags around it, so one damage number is shared by all units at
     * once.
     */
    public static int shownDamage;
    public boolean showingStrategyGain;
    public int approachRow;
    public int approachCol;
    public int facing;
    public Animation animation;
    public int currentAction;
    public int stance;
    public int health;
    public int strategyPoints;
    public int attack;
    public int defense;
    public int[][] moveTemplate;
    public int[][] moveRange;
    public int[][] attackTemplate;
    public int[][] attackRange;
    public int[][][] skillRanges;
    public int[][][] skillMasks;
    public int[] walkStart = new int[2];
    public int[] stats = new int[4];
    public int unitIndex;
    public int unitType;
    public int level;
    public int experience;
    public int movePoints;
    public int pathStep;
    public static Image doneMarkImage;
    public Vector path;
    public static AnimationData lvbuAnim;
    public static AnimationData qiangbingAnim;
    public static AnimationData huoqiangAnim;
    public static Image[] lvbuImages;
    public static Image[] diaochanImages;
    public static Image[] kindZeroImages;
    public static Image[] kindOneImages;
    public static Image[] huoqiangImages;
    public static Image[] kindTwoImages;
    public static Image[] kindFourImages;
    public static Image[] kindFiveImages;
    public static Image txImage;

    public static void loadAnimations() {
        lvbuAnim = AnimationData.load("/LVBU.anim");
        qiangbingAnim = AnimationData.load("/QIANGBING.anim");
        huoqiangAnim = AnimationData.load("/HUOQIANG.anim");
    }

    /**
     * Index 0 gets the lvbu data. For any other index, a unitTypes value whose remainder mod 6 is
     * 3 (types 3 and 9) gets huoqiang data, and every other value from 0 to 11 gets qiangbing
     * data. The final null is therefore reached only for a type outside that range. Example: index
     * 7 has type 3 and gets huoqiang; index 6 has type 4, which misses the remainder checks 0 to 3
     * and matches the explicit test for 4.
     */
    public static AnimationData getAnimationFor(final int idx) {
        if (idx == 0) {
            return lvbuAnim;
        }
        if (unitTypes[idx] % 6 == 0) {
            return qiangbingAnim;
        }
        if (unitTypes[idx] % 6 == 1) {
            return qiangbingAnim;
        }
        if (unitTypes[idx] % 6 == 3) {
            return huoqiangAnim;
        }
        if (unitTypes[idx] % 6 == 2) {
            return qiangbingAnim;
        }
        if (unitTypes[idx] == 4) {
            return qiangbingAnim;
        }
        if (unitTypes[idx] == 5) {
            return qiangbingAnim;
        }
        if (unitTypes[idx] == 10) {
            return qiangbingAnim;
        }
        if (unitTypes[idx] == 11) {
            return qiangbingAnim;
        }
        return null;
    }

    public static Image[] getImagesFor(final int idx) {
        // txImage is loaded once and placed in slot 1 of every pair built here and in
        // getLvbuImages.
        if (txImage == null) {
            txImage = WarChessCanvas.loadImage("/TX.png");
        }
        // Index 11 is checked before its type (5), so it gets its own image instead of the type-5
        // pair.
        if (idx == 11) {
            if (diaochanImages == null) {
                (diaochanImages = new Image[2])[0] = WarChessCanvas.loadImage("/DIAOCHAN.png");
                diaochanImages[1] = CombatUnit.txImage;
            }
            return CombatUnit.diaochanImages;
        }
        // Each remainder bucket caches its own array and makes its own loadImage call, even where
        // buckets name the same file; only remainder 3 uses a different file. Index 0 is not
        // special here and falls into remainder 0, since its own images come from getLvbuImages.
        // Remainders 0 to 5 are all covered, so the final null needs a negative type value.
        if (unitTypes[idx] % 6 == 0) {
            if (kindZeroImages == null) {
                (kindZeroImages = new Image[2])[0] = WarChessCanvas.loadImage("/QIANGBING.png");
                kindZeroImages[1] = CombatUnit.txImage;
            }
            return CombatUnit.kindZeroImages;
        }
        if (unitTypes[idx] % 6 == 1) {
            if (kindOneImages == null) {
                (kindOneImages = new Image[2])[0] = WarChessCanvas.loadImage("/QIANGBING.png");
                kindOneImages[1] = CombatUnit.txImage;
            }
            return CombatUnit.kindOneImages;
        }
        if (unitTypes[idx] % 6 == 3) {
            if (huoqiangImages == null) {
                (huoqiangImages = new Image[2])[0] = WarChessCanvas.loadImage("/HUOQIANG.png");
                huoqiangImages[1] = CombatUnit.txImage;
            }
            return CombatUnit.huoqiangImages;
        }
        if (unitTypes[idx] % 6 == 2) {
            if (kindTwoImages == null) {
                (kindTwoImages = new Image[2])[0] = WarChessCanvas.loadImage("/QIANGBING.png");
                kindTwoImages[1] = CombatUnit.txImage;
            }
            return CombatUnit.kindTwoImages;
        }
        if (unitTypes[idx] % 6 == 4) {
            if (kindFourImages == null) {
                (kindFourImages = new Image[2])[0] = WarChessCanvas.loadImage("/QIANGBING.png");
                kindFourImages[1] = CombatUnit.txImage;
            }
            return CombatUnit.kindFourImages;
        }
        if (unitTypes[idx] % 6 == 5) {
            if (kindFiveImages == null) {
                (kindFiveImages = new Image[2])[0] = WarChessCanvas.loadImage("/QIANGBING.png");
                kindFiveImages[1] = CombatUnit.txImage;
            }
            return CombatUnit.kindFiveImages;
        }
        return null;
    }

    /**
     * Only index 0 has images here; any other index returns null, though txImage is still loaded.
     */
    public static Image[] getLvbuImages(final int idx) {
        if (txImage == null) {
            txImage = WarChessCanvas.loadImage("/TX.png");
        }
        if (idx == 0) {
            if (lvbuImages == null) {
                (lvbuImages = new Image[2])[0] = WarChessCanvas.loadImage("/LVBU.png");
                lvbuImages[1] = CombatUnit.txImage;
            }
            return CombatUnit.lvbuImages;
        }
        return null;
    }

    /**
     * Types 0, 1, 2, 4, 5, 8, 10 and 11 share buildRangeMask(1, 0), and type 9 uses
     * buildRangeMask(2, 1). Types 3, 6 and 7 return the static crossMask and ringMask arrays
     * themselves, so a caller that writes into one changes it for every unit. Any other type gives
     * null.
     */
    public static int[][] attackMaskFor(final int unitType) {
        switch (unitType) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
            case 8:
            case 10:
            case 11:
                return WarChessCanvas.buildRangeMask(1, 0);
            case 3:
                return CombatUnit.crossMask;
            case 6:
            case 7:
                return CombatUnit.ringMask;
            case 9:
                return WarChessCanvas.buildRangeMask(2, 1);
            default:
                return null;
        }
    }

    /**
     * Levels 0 to 9, and any negative level, use randomInt(1, 7); level 10 and above use
     * randomInt(1, 27).
     */
    public static int rollDamageBonus(final int level) {
        if (level < 10) {
            return WarChessCanvas.randomInt(1, 7);
        }
        return WarChessCanvas.randomInt(1, 27);
    }

    public abstract void paint(final Graphics p0);
}
