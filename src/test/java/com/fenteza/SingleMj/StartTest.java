/*
 * Checks in the running MIDlet that the splash opens the main menu and that right soft returns to
 * the splash. Separately, it checks that an ItemPicker whose index list is emptied draws only its
 * title.
 */
package com.fenteza.SingleMj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.fenteza.widget.ItemPicker;

public class StartTest extends HeadlessGame {

    @Test
    public void splashOpensTheMainMenuWhereUpAndDownMoveAndRightSoftGoesBack() {
        assertEquals(GameScreen.STATE_SPLASH, screen.state);
        paint();
        // The splash is left here with left, and below with select.
        press(LEFT);
        assertEquals(GameScreen.STATE_MAIN_MENU, screen.state);
        assertTrue(screen.isSceneActive());
        paint();
        press(RIGHT_SOFT);
        assertEquals(GameScreen.STATE_SPLASH, screen.state);

        // down, down, up lands on the second entry, the keys page
        press(SELECT, DOWN, DOWN, UP, SELECT);
        assertEquals(GameScreen.STATE_HELP_PAGE, screen.state);
    }

    @Test
    public void aMenuListThatIsEmptiedShowsNoEntryOfTheOldList() {
        ItemPicker picker = new ItemPicker(0, 0, 128, 12, 0);
        picker.setItems(new String[] {"菜单", "开始", "帮助"}, 3);
        picker.setTitle("菜单");
        // Indices 1 and 2 pick 开始 and 帮助 from the items, and the title 菜单 is drawn before them.
        picker.setIndices(new int[] {1, 2}, 2);
        List<String> drawn = new ArrayList<String>();
        picker.paint(recorder(drawn));
        assertEquals(Arrays.asList("菜单", "开始", "帮助"), drawn);

        // With no indices, only the title remains of what was drawn before.
        picker.setIndices(new int[0], 0);
        drawn.clear();
        picker.paint(recorder(drawn));
        assertEquals(Arrays.asList("菜单"), drawn);
    }
}
