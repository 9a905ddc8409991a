package com.fenteza.SingleMj;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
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
        while (screen.state != GameScreen.STATE_SPLASH)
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

    /**
     * Plays the deal of the seed to its end as a player would: takes a win when it is offered,
     * passes every other claim, and discards the tile that has the fewest neighbours.
     */
    static void playRound(int seed) {
        model.startRound(seed);
        for (int turn = 0; turn < 60 && model.turnState != MahjongGame.TURN_END; turn++) {
            boolean win = model.options[0].action == TurnOption.HU;
            int option = win ? 0 : model.optionCount - 1;
            if (model.turnState == MahjongGame.TURN_SELF && !win)
                for (int i = 0; i < 21 && model.cursor != loosestTile(); i++)
                    press(RIGHT);
            for (int i = 0; i < 10 && model.optionIndex != option; i++)
                press(DOWN);
            press(SELECT);
        }
    }

    private static int loosestTile() {
        int best = -1;
        int bestScore = 99;
        for (int i = -1; i < model.handSize; i++) {
            int t = i == -1 ? model.drawnTile : model.handTiles[i];
            if (t < 0)
                continue;
            int score = 3 * (model.handCounts[t] - 1);
            if (t < 27) {
                int rank = t % 9;
                score += (rank > 0 && model.handCounts[t - 1] > 0 ? 2 : 0) + (rank < 8 && model.handCounts[t + 1] > 0 ? 2 : 0)
                        + (rank > 1 && model.handCounts[t - 2] > 0 ? 1 : 0) + (rank < 7 && model.handCounts[t + 2] > 0 ? 1 : 0);
            }
            if (score < bestScore) {
                bestScore = score;
                best = i;
            }
        }
        return best;
    }

    /**
     * Paints the screen as it stands into a 128x128 image, so a drawing fault fails the test, and
     * checks that the paint hands the origin back where it found it.
     */
    static void paint() {
        Graphics g = Image.createImage(MjGameCanvas.WIDTH, MjGameCanvas.HEIGHT).getGraphics();
        g.translate(0, 5);
        canvas.paint(g);
        assertEquals(0, g.getTranslateX());
        assertEquals(5, g.getTranslateY());
    }

    /** Paints the screen as it stands and returns what it draws: its texts, and "tile" for each image. */
    static List<String> painted() {
        List<String> drawn = new ArrayList<String>();
        canvas.paint(recorder(drawn));
        return drawn;
    }

    /** A Graphics that adds to drawn what is drawn with it. */
    static Graphics recorder(final List<String> drawn) {
        return new Graphics() {
            public void drawString(String text, int x, int y, int anchor) {
                drawn.add(text);
            }

            public void drawRegion(Image image, int x0, int y0, int w, int h, int transform, int x, int y, int anchor) {
                drawn.add("tile");
            }

            public Font getFont() {
                return Font.getDefaultFont();
            }

            public void setFont(Font font) {
            }

            public void setClip(int x, int y, int w, int h) {
            }

            public void setColor(int red, int green, int blue) {
            }

            public void fillRect(int x, int y, int w, int h) {
            }
        };
    }

    /** Gives the game loop, which ticks every 100 ms, time to act on the state. */
    static void waitForLoop() throws InterruptedException {
        Thread.sleep(800);
    }
}
