package com.fenteza.SingleMj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class HeroListTest extends HeadlessGame {

    @Test
    public void aWinIsSavedListedViewedAndReplayed() throws Exception {
        press(SELECT);
        choose(0);
        playRound(24);
        assertEquals(0, model.endReason);
        assertEquals(27, model.scorer.score);

        ActionRecorder stored = new ActionRecorder();
        stored.load();
        assertEquals(1, stored.count);
        assertEquals(27, stored.entries[0].fanTotal);
        assertEquals(0, stored.entries[0].playerType);

        // the computer wins the next deal with 4 points after the player has declined a concealed
        // kong and 32 actions are logged; the deal after is drawn
        playRound(11508);
        assertEquals(1, model.endReason);
        assertEquals(4, model.scorer.score);
        assertEquals(32, model.actionCount);
        int played = model.playedCount;
        playRound(9);
        assertEquals(-1, model.endReason);

        press(SELECT, RIGHT_SOFT);
        choose(1);
        waitForLoop();
        press(SELECT);
        choose(2);
        assertEquals(GameScreen.STATE_SCORE, screen.state);
        paint();
        // each entry's zoom view shows its own round's end, hand and fans, not the drawn round's
        press(SELECT);
        assertEquals(GameScreen.STATE_RESULT, screen.state);
        List<String> drawn = painted();
        assertTrue(drawn.contains("tile"));
        assertTrue(drawn.contains("你赢了,好棒啊!"));
        assertTrue(drawn.contains("总番数 :27"));
        press(LEFT, DOWN, SELECT);
        drawn = painted();
        assertTrue(drawn.contains("tile"));
        assertTrue(drawn.contains("还要加油哦!"));
        assertTrue(drawn.contains("总番数 :4"));
        press(LEFT);
        assertEquals(GameScreen.STATE_SCORE, screen.state);

        // the replay plays the whole log of the selected round
        model.startRound(1);
        press(LEFT_SOFT);
        assertEquals(GameScreen.STATE_SCORE, screen.state);
        assertEquals(1, model.endReason);
        assertEquals(4, model.scorer.score);
        assertEquals(played, model.playedCount);

        press(RIGHT_SOFT);
        assertEquals(GameScreen.STATE_MAIN_MENU, screen.state);
    }
}
