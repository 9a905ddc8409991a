/*
 * Drives MahjongGame without the emulator. Each test fills handCounts, sets the turn state by hand
 * and calls buildOptions, then checks the actions offered. Some tests then run executeOption and
 * check the melds, hand and turn state that follow.
 */
package com.fenteza.SingleMj;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The options MahjongGame offers the player on a computer discard and on the player's own turn. */
public class TurnOptionsTest {

    /**
     * JUnit creates an instance per test method, so every test gets a fresh game.
     */
    MahjongGame game = new MahjongGame(null);

    @BeforeClass
    public static void loadTables() {
        ScoringTest.loadTables();
    }

    @Before
    public void setUp() {
        // Supplies what the game lacks outside the canvas: a screen, a scorer, and a TurnOption in
        // each options slot that buildOptions and executeOption use.
        game.setScreen(new GameScreen());
        game.scorer = new MahjongScorer();
        for (int i = 0; i < game.options.length; i++)
            game.options[i] = new TurnOption();
    }

    void hold(String tiles) {
        for (byte t : ScoringTest.tiles(tiles))
            game.handCounts[t]++;
        // handCounts is the input, and rebuildHand derives from it the hand, handTiles and
        // handSize, that later asserts read.
        game.rebuildHand();
    }

    void assertOptions(int... actions) {
        assertEquals(actions.length, game.optionCount);
        for (int i = 0; i < actions.length; i++)
            assertEquals(actions[i], game.options[i].action);
    }

    void claim(String discard) {
        game.activeTile = ScoringTest.tile(discard);
        // The discard is also logged in discardHistory, as a real discard is.
        game.discardHistory[game.discardCount++] = game.activeTile;
        game.turnState = MahjongGame.TURN_CLAIM;
        game.buildOptions();
    }

    @Test
    public void aDiscardOffersKongPongEachChowAndPassAndAChowMeldsItsRun() {
        hold("3455567m123p99s1z");
        claim("5m");
        // The hand holds three 5m, so both kong and pong are offered. All three runs through 5m
        // (345, 456, 567) can be made, so there is one CHI each, and DRAW, the pass, comes last.
        assertOptions(TurnOption.GANG, TurnOption.PENG, TurnOption.CHI, TurnOption.CHI, TurnOption.CHI, TurnOption.DRAW);
        assertEquals("六七吃", game.options[2].describe());

        // Option 3 melds the 345 run, stored by its lowest tile 3m. The only 3m and one 4m leave
        // the 13-tile hand, so 11 remain.
        game.optionIndex = 3;
        game.executeOption();
        assertEquals(MahjongGame.TURN_SELF, game.turnState);
        assertEquals(1, game.chowCount);
        assertEquals(ScoringTest.tile("3m"), game.chowMelds[0]);
        assertEquals(11, game.handSize);
        assertEquals(0, game.handCounts[ScoringTest.tile("3m")]);
    }

    @Test
    public void aWinningDiscardComesFirstAndHonoursOfferNoChow() {
        hold("123m456p789s1122z");
        claim("1z");
        assertOptions(TurnOption.HU, TurnOption.PENG, TurnOption.DRAW);
    }

    @Test
    public void passingTheTwentiethDiscardEndsTheRoundInADraw() {
        hold("3455567m123p99s1z");
        // The last option is the pass. Passing with playedCount at 20 ends the round in a draw,
        // with endReason -1.
        game.playedCount = 20;
        claim("5m");
        game.optionIndex = game.optionCount - 1;
        game.executeOption();
        assertEquals(MahjongGame.TURN_END, game.turnState);
        assertEquals(-1, game.endReason);
    }

    @Test
    public void ownTurnOffersTheKongsItCanMakeBeforeTheDiscard() {
        hold("5555m123p99s");
        // The 1z pong is on the table and the drawn tile is 1z, so a MING_GANG is offered beside
        // the AN_GANG of 5555m.
        game.pongMelds[game.pongCount++] = ScoringTest.tile("1z");
        game.drawnTile = ScoringTest.tile("1z");
        game.handCounts[game.drawnTile]++;
        game.turnState = MahjongGame.TURN_SELF;
        game.buildOptions();
        assertOptions(TurnOption.AN_GANG, TurnOption.MING_GANG, TurnOption.PLAY);

        // Option 1 moves the 1z from the pongs to the exposed kongs. The turn then goes to
        // TURN_CLAIM rather than back to TURN_SELF.
        game.optionIndex = 1;
        game.executeOption();
        assertEquals(0, game.pongCount);
        assertEquals(1, game.kongCount);
        assertEquals(ScoringTest.tile("1z"), game.exposedKongs[0]);
        assertEquals(MahjongGame.TURN_CLAIM, game.turnState);
    }
}
