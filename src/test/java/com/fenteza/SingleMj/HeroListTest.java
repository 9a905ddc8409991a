package com.fenteza.SingleMj;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HeroListTest extends HeadlessGame {

    @Test
    public void aWinIsSavedListedViewedAndReplayed() throws Exception {
        press(SELECT);
        choose(0);
        // the player declines a concealed kong in this deal before winning with 27 points
        playRound(24);
        assertEquals(0, model.endReason);
        assertEquals(27, model.strategy.score);
        int played = model.playedCount;

        ActionRecorder stored = new ActionRecorder();
        stored.load();
        assertEquals(1, stored.count);
        assertEquals(27, stored.entries[0].number);
        assertEquals(0, stored.entries[0].playerType);

        press(SELECT, RIGHT_SOFT);
        choose(1);
        waitForLoop();
        press(SELECT);
        choose(2);
        assertEquals(GameScreen.STATE_SCORE, screen.state);
        paint();
        press(SELECT);
        assertEquals(GameScreen.STATE_RESULT, screen.state);
        paint();
        press(LEFT);
        assertEquals(GameScreen.STATE_SCORE, screen.state);

        model.startRound(1);
        press(LEFT_SOFT);
        assertEquals(GameScreen.STATE_SCORE, screen.state);
        assertEquals(0, model.endReason);
        assertEquals(27, model.strategy.score);
        assertEquals(played, model.playedCount);

        press(RIGHT_SOFT);
        assertEquals(GameScreen.STATE_PAUSE, screen.state);
    }
}
