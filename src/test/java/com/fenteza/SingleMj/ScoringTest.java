/*
 * Builds hands from short tile strings and passes them to MahjongScorer.checkWin. It then compares
 * the fans of that win, ignoring order, and its point total. The tables are static and are loaded
 * once for the class, and TurnOptionsTest reuses this loading. A second win in the same test
 * replaces the scorer's fans and score, so each assertFans call checks the win just before it.
 */
package com.fenteza.SingleMj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MahjongScorer.checkWin on built hands with the shipped tables, loaded as MahjongGame.loadTables
 * loads them. Totals are the Chinese Official points.
 */
public class ScoringTest {
    /**
     * These are the flags handed to checkWin. With 0, the chicken hand below scores 自摸.
     */
    static final byte ON_DISCARD = 1, SELF_DRAWN = 0;

    /**
     * JUnit creates a new instance for each test method, so every test starts with its own scorer.
     */
    MahjongScorer scorer = new MahjongScorer();

    @BeforeClass
    public static void loadTables() {
        MahjongScorer.loadFanTable(ScoringTest.class.getResourceAsStream("/res/fanlist.png"));
        MahjongScorer.expandExclusions();
        MahjongScorer.loadScoreRules(ScoringTest.class.getResourceAsStream("/res/typeA.png"));
        MahjongScorer.loadPatternRules(ScoringTest.class.getResourceAsStream("/res/typeB.png"));
        MahjongScorer.loadSimpleRules(ScoringTest.class.getResourceAsStream("/res/typeD.png"));
    }

    /** Tiles as 123m (万), 456s (条), 789p (筒) and 1234567z (东南西北中发白), e.g. "19m1z". */
    static byte[] tiles(String text) {
        // A hand holds at most 14 tiles, and a longer string overruns this array.
        byte[] out = new byte[14];
        int n = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            // A digit is not found by indexOf, so base is -9 and the digit is skipped. A suit
            // letter gives a base of 0, 9, 18 or 27.
            int base = "mspz".indexOf(text.charAt(i)) * 9;
            if (base < 0)
                continue;
            // The digits since the previous letter belong to this suit. For "19m1z": at 'm' the
            // digits 1 and 9 give 0 and 8, and at 'z' the digit 1 gives 27, so the result is {0,
            // 8, 27}.
            for (int j = start; j < i; j++)
                out[n++] = (byte) (base + text.charAt(j) - '1');
            start = i + 1;
        }
        // Digits after the last letter are dropped, and the copy trims the array to the n tiles
        // found.
        return Arrays.copyOf(out, n);
    }

    /**
     * An empty text throws here, as there is no first tile.
     */
    static byte tile(String text) {
        return tiles(text)[0];
    }

    /**
     * The array has 34 kinds, 27 suit tiles and 7 honours, and repeats add up. For example, "11z"
     * sets counts[27] to 2.
     */
    static byte[] counts(String text) {
        byte[] counts = new byte[34];
        for (byte t : tiles(text))
            counts[t]++;
        return counts;
    }

    /** Wins with the concealed tiles and the melds given by their lowest tile, or fails. */
    void win(String concealed, String winTile, byte flags, String chows, String pongs) {
        // Each meld is given by its lowest tile, so the lengths of these arrays are the chow and
        // pong counts. Both kong counts are 0.
        byte[] chowTiles = tiles(chows);
        byte[] pongTiles = tiles(pongs);
        // The meld arrays are padded with zeros to four slots, and the counts passed before them
        // give how many slots are filled.
        assertTrue(scorer.checkWin(counts(concealed), tile(winTile), flags, (byte) chowTiles.length,
                (byte) pongTiles.length, (byte) 0, (byte) 0, Arrays.copyOf(chowTiles, 4),
                Arrays.copyOf(pongTiles, 4), new byte[4], new byte[4]));
    }

    /** The fans of the scorer's last win, in the order it lists them. */
    static String[] fanNames(MahjongScorer scorer) {
        // fanCount entries of fans are read, each one an index into the static fanNames.
        String[] fans = new String[scorer.fanCount];
        for (int i = 0; i < fans.length; i++)
            fans[i] = MahjongScorer.fanNames[scorer.fans[i]];
        return fans;
    }

    void assertFans(int total, String... names) {
        String[] fans = fanNames(scorer);
        // Sorting both sides makes the order irrelevant, while repeated fans must still match in
        // number.
        Arrays.sort(fans);
        Arrays.sort(names);
        assertEquals(Arrays.asList(names), Arrays.asList(fans));
        assertEquals(total, scorer.score);
    }

    @Test
    public void chickenHandScoresNoFanHandOnADiscardAndSelfDrawnAlone() {
        // On a discard, the concealed tiles leave out the winning tile: 10 tiles, 3 in the chow
        // and the 9s make 14. The self-drawn case below already holds its 9s: 11 tiles plus 3 make
        // 14.
        win("567m345p78s11z", "9s", ON_DISCARD, "1m", "");
        assertFans(8, "无番和");
        win("567m345p789s11z", "9s", SELF_DRAWN, "1m", "");
        assertFans(1, "自摸");
    }

    @Test
    public void allChowsWithNoTerminalsScorePingHuAndAllSimples() {
        win("567p345s67m22p", "8m", ON_DISCARD, "2m", "");
        assertFans(4, "平和", "断幺");
    }

    @Test
    public void concealedHandsScoreGateOrFullyConcealed() {
        win("234m567p345s67m22p", "8m", ON_DISCARD, "", "");
        assertFans(6, "平和", "断幺", "门前清");
        win("234m567p345s678m22p", "8m", SELF_DRAWN, "", "");
        assertFans(8, "平和", "断幺", "不求人");
    }

    @Test
    public void meldedHandsScoreMeldedHandOnlyOnASingleWait() {
        // Four exposed melds and a single 9p wait give 全求人. The next hand waits on both sides of
        // 45m and scores only 幺九刻.
        win("9p", "9p", ON_DISCARD, "1m5m7s", "1z");
        assertFans(7, "全求人", "幺九刻");
        win("45m99p", "6m", ON_DISCARD, "7s2p", "1z");
        assertFans(1, "幺九刻");
    }

    @Test
    public void sevenPairsOnTheLastPair() {
        win("1133m5577p99s112z", "2z", ON_DISCARD, "", "");
        assertFans(24, "七对");
    }

    @Test
    public void sevenShiftedPairsMustKeepToOneSuit() {
        win("5566778899m112s", "2s", ON_DISCARD, "", "");
        assertFans(26, "七对", "无字", "缺一门");
    }

    @Test
    public void pureDoubleChowIsFoundAboveAChowOfAnotherSuit() {
        win("234s456456m78p55p", "9p", ON_DISCARD, "", "");
        assertFans(5, "一般高", "平和", "门前清");
    }

    @Test
    public void fullFlushLeavesOutTheFansItHolds() {
        win("234m555m99m78m", "6m", ON_DISCARD, "1m", "");
        assertFans(24, "清一色");
    }

    @Test
    public void allPungsWithTwoConcealed() {
        win("555p333m88s77z", "8s", ON_DISCARD, "", "2m");
        assertFans(8, "碰碰和", "双暗刻");
    }

    @Test
    public void bigFourWindsLeavesOutTheWindFansThroughTheClosedExclusions() {
        // The 3z and 4z pungs are concealed and the 1z and 2z pungs are melded, which with the 5m
        // pair makes the 97.
        win("333z444z5m", "5m", ON_DISCARD, "", "1z2z");
        assertFans(97, "大四喜", "混一色", "双暗刻", "单钓将");
    }

    @Test
    public void specialHandsWithNoStandardSplit() {
        // Neither hand splits into four melds and a pair.
        win("19m19s19p1234567z", "1m", ON_DISCARD, "", "");
        assertFans(88, "国士无双");
        win("14m258p369s12345z", "6z", ON_DISCARD, "", "");
        assertFans(12, "全不靠");
    }

    @Test
    public void anIncompleteHandDoesNotWin() {
        // The single 1z and 2z can form no pair, so no split exists. Here the chow array is passed
        // unpadded, with just its one used tile.
        assertFalse(scorer.checkWin(counts("567m345p78s12z"), tile("9s"), ON_DISCARD, (byte) 1, (byte) 0,
                (byte) 0, (byte) 0, tiles("1m"), new byte[4], new byte[4], new byte[4]));
    }
}
