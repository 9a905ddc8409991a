/*
 * Starts a game and works through the menu that the right soft key opens during play. Entry 0
 * resumes play, entry 2 opens the help page and entry 3 the fan list, and leaving either of those
 * returns to the menu. Entry 1 goes back to the splash, and entry 4 ends with no state.
 */
package com.fenteza.SingleMj;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InGameMenuTest extends HeadlessGame {

    @Test
    public void rightSoftOpensTheInGameMenuWhoseEntriesDoTheirJobs() throws Exception {
        press(SELECT);
        choose(0);
        assertEquals(GameScreen.STATE_PLAY, screen.state);
        paint();

        press(RIGHT_SOFT);
        assertEquals(GameScreen.STATE_GAME_MENU, screen.state);
        paint();
        // choose first presses up six times, so entry 0 is reached wherever the cursor was left.
        choose(0);
        assertEquals(GameScreen.STATE_PLAY, screen.state);

        press(RIGHT_SOFT);
        choose(2);
        assertEquals(GameScreen.STATE_HELP_PAGE, screen.state);
        press(LEFT);
        assertEquals(GameScreen.STATE_GAME_MENU, screen.state);

        // Left on the help page returned to this menu, so the next entry is picked without
        // pressing right soft again.
        choose(3);
        assertEquals(GameScreen.STATE_FAN_LIST, screen.state);
        press(RIGHT_SOFT);
        assertEquals(GameScreen.STATE_GAME_MENU, screen.state);

        press(RIGHT_SOFT);
        assertEquals(GameScreen.STATE_PLAY, screen.state);

        press(RIGHT_SOFT);
        choose(1);
        assertEquals(GameScreen.STATE_SPLASH, screen.state);
        // Gives the game loop its ticks on the splash before the select below is pressed.
        waitForLoop();
        // the splash leads to the main menu again, whose first entry starts a new game
        press(SELECT);
        choose(0);
        assertEquals(GameScreen.STATE_PLAY, screen.state);

        press(RIGHT_SOFT);
        choose(4);
        assertEquals(GameScreen.STATE_NONE, screen.state);
    }
}
