/*
 * Opens two help pages from the main menu in turn. For each it checks that down scrolls the page,
 * up scrolls it back to the top, and left returns to the menu.
 */
package com.fenteza.SingleMj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpPagesTest extends HeadlessGame {

    /**
     * position is counted from the top of the main menu, as choose counts it, and page is the
     * state that entry must open.
     */
    private void scrollsAndGoesBack(int position, int page) {
        choose(position);
        assertEquals(page, screen.state);
        paint();
        press(DOWN, DOWN);
        assertTrue(screen.scrollOffset < 0);
        paint();
        press(UP, UP);
        assertEquals(0, screen.scrollOffset);
        press(LEFT);
        assertEquals(GameScreen.STATE_MAIN_MENU, screen.state);
    }

    @Test
    public void rulesAndKeysPagesScrollAndAnyOtherKeyGoesBack() {
        press(SELECT);
        // Each call ends on the main menu, so the second call can pick from it without another
        // select.
        scrollsAndGoesBack(4, GameScreen.STATE_HELP);
        scrollsAndGoesBack(1, GameScreen.STATE_HELP_PAGE);
    }
}
