/*
 * Opens the main menu from the splash and picks its sixth entry. It then checks that the game
 * screen has no state left and that the emulator unloads the MIDlet.
 */
package com.fenteza.SingleMj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends HeadlessGame {

    @Test
    public void exitEndsTheGameLoopAndTheMidlet() throws Exception {
        press(SELECT);
        choose(5);
        assertEquals(GameScreen.STATE_NONE, screen.state);
        // The MIDlet leaves the emulator only some time after the state changes, so this polls up
        // to 40 times at 100 ms, about four seconds.
        for (int i = 0; i < 40 && MIDletBridge.getCurrentMIDlet() instanceof SingleMjMidlet; i++)
            Thread.sleep(100);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof SingleMjMidlet);
    }
}
