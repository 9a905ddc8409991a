package com.fenteza.SingleMj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends HeadlessGame {

    @Test
    public void splashOpensTheMainMenuWhereUpAndDownMoveAndRightSoftGoesBack() {
        assertEquals(GameScreen.STATE_MAIN_MENU, screen.state);
        paint();
        press(LEFT);
        assertEquals(GameScreen.STATE_PAUSE, screen.state);
        assertTrue(screen.isSceneDone());
        paint();
        press(RIGHT_SOFT);
        assertEquals(GameScreen.STATE_MAIN_MENU, screen.state);

        // down, down, up lands on the second entry, the keys page
        press(SELECT, DOWN, DOWN, UP, SELECT);
        assertEquals(GameScreen.STATE_HELP_PAGE, screen.state);
    }
}
