package com.fenteza.SingleMj;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator headless, once for each test class (each runs in a JVM
 * of its own), and presses keys on its canvas as the emulator does.
 */
public abstract class HeadlessGame {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static MjGameCanvas canvas;
    static GameScreen screen;
    static MahjongGame model;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", SingleMjMidlet.class.getName()});
        long end = System.currentTimeMillis() + 30000;
        while (MjGameCanvas.getInstance() == null)
            pause(end);
        canvas = MjGameCanvas.getInstance();
        screen = (GameScreen) field("game");
        model = (MahjongGame) field("model");
        while (screen.state != GameScreen.STATE_MAIN_MENU)
            pause(end);
    }

    private static Object field(String name) throws Exception {
        Field f = MjGameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    private static void pause(long end) throws InterruptedException {
        if (System.currentTimeMillis() > end)
            throw new AssertionError("the MIDlet did not start");
        Thread.sleep(50);
    }

    static void press(int... keys) {
        for (int key : keys)
            canvas.keyPressed(key);
    }

    /** Picks the entry at the given position of the menu on screen. */
    static void choose(int position) {
        press(UP, UP, UP, UP, UP, UP);
        for (int i = 0; i < position; i++)
            press(DOWN);
        press(SELECT);
    }

    /** Paints the screen as it stands into a 128x128 image, so a drawing fault fails the test. */
    static void paint() {
        canvas.paint(Image.createImage(MjGameCanvas.WIDTH, MjGameCanvas.HEIGHT).getGraphics());
    }

    /** Gives the game loop, which ticks every 100 ms, time to act on the state. */
    static void waitForLoop() throws InterruptedException {
        Thread.sleep(800);
    }
}
