package com.fenteza.SingleMj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayRoundTest extends HeadlessGame {

    @Test
    public void aRoundEndsInAScoredWinAndSelectStartsTheNext() {
        press(SELECT);
        choose(0);
        assertEquals(GameScreen.STATE_PLAY, screen.state);
        assertEquals(MahjongGame.TURN_SELF, model.turnState);
        paint();

        // the deal of this seed, played by the test's rule, ends in the player's win
        playRound(171);
        assertEquals(MahjongGame.TURN_END, model.turnState);
        assertEquals(0, model.endReason);
        assertArrayEquals(new String[] {"七对", "五门齐"}, ScoringTest.fanNames(model.scorer));
        assertEquals(30, model.scorer.score);
        paint();

        press(SELECT);
        assertEquals(MahjongGame.TURN_SELF, model.turnState);
        assertEquals(0, model.playedCount);

        // this deal logs 31 actions before it is drawn at the twentieth discard
        playRound(432);
        assertEquals(MahjongGame.TURN_END, model.turnState);
        assertEquals(-1, model.endReason);
        assertEquals(31, model.actionCount);
    }
}
