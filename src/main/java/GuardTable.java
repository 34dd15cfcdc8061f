/**
 * The integrity table that every class compares its guard values with. It is one table of twenty
 * values, in the order of the guards: WarChessCanvas reads entries 0 to 7 as _BB, BattleScreen 8
 * to 13 as checks, Unit 14 to 17 as tags and MapLevel 18 and 19 as values.
 */
public final class GuardTable {
    public static final int[] _BB = {
        9299, 20570, 55476, 17492, 20570, 9299, 21503, 4193,
        56760, 65191, 42711, 44978, 42965, 20570,
        44323, 40111, 43009, 42711,
        37139, 31406
    };
    public static final int[] checks = _BB;
    public static final int[] tags = _BB;
    public static final int[] values = _BB;
}
