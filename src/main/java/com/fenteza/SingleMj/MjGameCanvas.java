/*
 * Runs a single-player mahjong game on a 128x128 Nokia full-screen canvas. The constructor starts
 * a background thread. That thread loads resources and then polls the GameScreen state on a timer.
 * In the loading state it cuts tile images from sprite sheets and switches to the splash screen.
 * paint picks what to draw from game.state, reading hand, meld, discard and score data from the
 * shared MahjongGame model. keyPressed runs on the UI event thread and changes the same model and
 * screen state. Its playTurn and replayRound calls block that thread with sleeps and
 * serviceRepaints so each step stays on screen. The tile images must be loaded by startGame before
 * any play-state frame is drawn, because every draw helper reads the cached image arrays.
 */
package com.fenteza.SingleMj;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas.
 */
public class MjGameCanvas extends FullCanvas implements Runnable {

    /**
     * The layout code uses these fixed 128-pixel sizes as the drawing area. The GameScreen is
     * built from getWidth and getHeight instead.
     */
    public static final int WIDTH = 128;
    public static final int HEIGHT = 128;

    private SingleMjMidlet midlet;
    private boolean stopped;
    private int unusedCounter = 0;
    private GameScreen game;
    private MahjongGame model;

    // Mahjong tile images
    private Image[][] handImages = new Image[9][4];
    /**
     * All three tile arrays are indexed [column][row], with column = tile % 9 and row = tile / 9,
     * as getTileImage looks them up.
     */
    private Image[][] enemyImages = new Image[9][4];
    /**
     * splitHandImages fills this array with the same Image objects as handImages, so the "userlay"
     * and "userhand" modes return the same pictures.
     */
    private Image[][] layImages = new Image[9][4];
    /**
     * Stays null if the win picture resource cannot be read, because loadImages ignores that
     * failure.
     */
    private Image winImage;
    private Image blankImage;
    /**
     * A 14x28 frame drawn under each large tile. drawHandTiles takes its grid spacing from this
     * image's width and height.
     */
    Image tileFrameA;
    private Image smallBackTile;
    private Image frameImage;
    private Image hiddenTile;
    /**
     * Points at enemyImages[7][3]. It is drawn over played and discarded tiles whose flag is
     * false.
     */
    private Image emptyTile;
    private Image tileSideA;
    private Image tileSideB;
    private Image tileBackA;
    private Image blankFrame;
    private Image baseSheet;
    private Image frameAlt;
    private int charIndex;
    
    // Game state flags
    boolean ignoreNextKey = false;
    /**
     * Together with turnState TURN_END, this makes drawGameScreen draw the table plus the sliding
     * win picture instead of the result page. Only flashWin sets it.
     */
    boolean showingWin = false;
    /**
     * Top-left position of the win picture. flashWin moves winY down each step.
     */
    int winX;
    int winY;
    int unusedCount;
    /**
     * True while a recorded round is replayed or the win picture slides. drawOpponentTiles then
     * shows the opponent's tiles face up with wider spacing.
     */
    boolean animating = false;
    /**
     * playTurn clears this around some repaints so that drawMenu leaves the option list out of
     * those frames.
     */
    boolean drawLabels = true;
    /**
     * Table background as a 0xRRGGBB value, used to fill the whole 128x128 area in drawFrame.
     */
    private int bgColor = 0x20A000;

    // Default font
    static Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL,
                                          Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Set by the constructor, so it refers to the most recently built canvas.
     */
    static MjGameCanvas instance;

    /**
     * Get the singleton instance.
     *
     * @return current GameCanvas
     */
    static MjGameCanvas getInstance()
    {
        return instance;
    }

    /**
     * Split the hand tiles sprite sheet into individual tile images.
     * 9 columns x 4 rows, each tile 11x13 pixels.
     *
     * @param sheet source tile sprite image
     */
    void splitHandImages(Image sheet)
    {
        // handImages gets a fresh array on every call. layImages keeps its existing array and only
        // receives the new references.
        handImages = new Image[9][4];

        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 9; col++) {
                // The tile in column col and row row is cut from (11*col, 13*row). For example,
                // tile 20 is column 2, row 2, taken from (22, 26).
                handImages[col][row] = cropTile(11, 13, sheet, 11 * col, 13 * row);
                layImages[col][row] = handImages[col][row];
                // The break leaves only the inner loop, and only at row 3, column 6. That is index
                // 3*9+6 = 33, so indices 0 to 33 are cut (34 tiles), and handImages[7][3] and
                // [8][3] stay null.
                if (row == 3 && col == 6) {
                    break;
                }
            }
        }

        // Clearing the parameter drops only this method's reference. loadImages still holds the
        // sheet and passes it to splitEnemyImages next.
        sheet = null;
        System.gc();
    }

    /**
     * Split the enemy tiles sprite sheet into individual tile images.
     * 9 columns x 4 rows, each tile 9x10 pixels.
     *
     * @param sheet source tile sprite image
     */
    void splitEnemyImages(Image sheet)
    {
        enemyImages = new Image[9][4];

        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 9; col++) {
                // Enemy tiles are 9x10 but are stepped 11 pixels apart. They start at y=52, just
                // below the four 13-pixel hand rows (4*13 = 52). For example, index 10 (column 1,
                // row 1) is cut from (11, 62).
                enemyImages[col][row] = cropTile(9, 10, sheet, 11 * col, 52 + 10 * row);
                // Stopping at row 3, column 7 cuts indices 0 to 34. Index 34 (cell [7][3]) is one
                // past the 34 tiles and becomes the emptyTile overlay.
                if (row == 3 && col == 7) {
                    break;
                }
            }
        }

        sheet = null;
        emptyTile = enemyImages[7][3]; // Overlay drawn over unflagged tiles
        System.gc();
    }

    /**
     * Crop a region from a source image into a new image.
     *
     * @param width    width of the crop region
     * @param height   height of the crop region
     * @param source   source image
     * @param x        x offset in source
     * @param y        y offset in source
     * @return         cropped image
     */
    Image cropTile(int width, int height, Image source, int x, int y)
    {
        // Creates a mutable image filled with ARGB 0, which is fully transparent, so transparent
        // source pixels stay transparent in the crop.
        Image result = DirectUtils.createImage(width, height, 0);
        Graphics g = result.getGraphics();
        // Translating by (-x, -y) puts source pixel (x, y) at the new image's origin. Everything
        // outside the width-by-height target is clipped away.
        g.translate(-x, -y);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // Anchor 20 is TOP|LEFT (16 + 4), and manipulation 0 draws the sheet without flipping or
        // rotating it.
        dg.drawImage(source, 0, 0, 20, 0);
        return result;
    }

    /**
     * Load all game images from resource files.
     */
    public void loadImages()
    {
        winImage = null;
        
        try {
            // A load failure is ignored and leaves winImage null.
            winImage = Image.createImage("/res/hu.png");
        } catch(IOException ioe) {
        }
        
        try {
            // One sheet supplies both tile sets. Hand tiles are in the top 52 pixel rows, and
            // enemy tiles start at y=52.
            Image sheet = Image.createImage("/res/allCard.png");
            splitHandImages(sheet);
            splitEnemyImages(sheet);
            sheet = null;
        } catch(IOException e) {
            e.printStackTrace();
        }
        
        System.gc();

        // baseSheet is set to null at the end of this method, so each call loads it again. If
        // loading fails, the method returns and the frame images keep their previous values, which
        // are null on the first call.
        if (baseSheet == null) {
            try {
                baseSheet = Image.createImage("/res/allBase1.png");
            } catch(IOException e) {
                return;
            }
        }

        // Layout of the base sheet: the top row holds three 14-wide cells (a 14x28 frame and two
        // 14x24 sides). A second row at y=28 holds 10x18, 10x18 and 8x16 cells at x = 0, 14 and
        // 28.
        tileFrameA = cropTile(14, 28, baseSheet, 0, 0);
        tileSideA = cropTile(14, 24, baseSheet, 14, 0);
        tileSideB = cropTile(14, 24, baseSheet, 28, 0);
        frameImage = cropTile(10, 18, baseSheet, 0, 28);
        hiddenTile = cropTile(10, 18, baseSheet, 14, 28);
        smallBackTile = cropTile(8, 16, baseSheet, 28, 28);
        baseSheet = null;
        System.gc();
    }

    /**
     * Start the game - load images and initialize model.
     */
    private void startGame()
    {
        // Load tile images
        loadImages();
        
        // The order is tile images, then splash, then tables, then icons. The icon loop below
        // reads handImages, which loadImages has just filled.
        game.loadSplash();

        model.loadTables(midlet);
        
        // Collects the 34 hand tile images in tile-index order (row*9 + col), matching
        // getTileImage. The break at idx 34 leaves the inner loop at row 3, after which the outer
        // loop ends too.
        int idx = 0;
        Image[] handIcons = new Image[34];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 9; col++) {
                handIcons[idx++] = handImages[col][row];
                if (idx == 34) {
                    break;
                }
            }
        }
        model.fanPack.setImages(handIcons);
    }

    public MjGameCanvas(SingleMjMidlet midlet, MahjongGame model)
    {
        // Fields are set up in a fixed order: the screen is built from the real canvas size and
        // handed to the model, and instance is set. Only then does the thread start, so run sees
        // every field assigned.
        super();
        this.midlet = midlet;
        this.model = model;
        charIndex = 0;
        game = new GameScreen(getWidth(), getHeight());
        model.setScreen(game);
        instance = this;
        // run begins on its own thread at once and loads resources while the constructor returns.
        new Thread(this).start();
    }

    /**
     * Draw menu options.
     *
     * @param g   graphics context
     */
    void drawMenu(Graphics g)
    {
        // Returning early leaves the option list out of this frame while playTurn has drawLabels
        // cleared.
        if (!drawLabels) {
            return;
        }

        Font normalFont = Font.getFont(Font.FACE_PROPORTIONAL,
                                        Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL,
                                       Font.STYLE_BOLD, Font.SIZE_SMALL);

        // Options start at (2, 35), each line one pixel more than the font height below the
        // previous one. The entry at model.optionIndex is drawn in bold red.
        int x = 2;
        int y = 35;

        for (int i = 0; i < model.optionCount; i++) {
            if (i == model.optionIndex) {
                g.setFont(boldFont);
                g.setColor(0xff, 0, 0); // Red for selected
            } else {
                g.setFont(normalFont);
                g.setColor(0, 0, 0); // Black for unselected
            }
            g.drawString(model.options[i].describe(), x, y,
                          Graphics.LEFT | Graphics.TOP);
            y += normalFont.getHeight() + 1;
        }

        // Resets the font so anything drawn later in the same frame uses the shared plain font
        // again.
        g.setFont(plainFont);
    }

    /**
     * Get the tile image for a given tile index and hand type.
     *
     * @param tileIndex  tile index
     * @param mode       "userhand", "userlay", or "enemylay"
     * @return           tile image
     */
    Image getTileImage(byte tileIndex, String mode)
    {
        Image result = null;
        int col = 0;
        int row = 0;
        
        // Maps tile numbers to grid cells. For example, 27 becomes column 0, row 3, and 13 becomes
        // column 4, row 1. Indices outside 0 to 35 fall outside the arrays.
        col = tileIndex % 9;
        row = tileIndex / 9;

        // The mode is compared with String.equals. A mode matching none of the three names returns
        // null.
        if (mode.equals("userhand")) {
            result = handImages[col][row];
        } else if (mode.equals("userlay")) {
            result = layImages[col][row];
        } else if (mode.equals("enemylay")) {
            result = enemyImages[col][row];
        }

        return result;
    }

    /**
     * Draw a tile with its base frame (flat orientation).
     */
    void drawTile(DirectGraphics dg, int x, int y, Image tileImage)
    {
        // The 11x13 face sits 1 pixel right and 9 pixels down inside the 14x28 frame.
        dg.drawImage(tileFrameA, x, y, 20, 0);
        dg.drawImage(tileImage, x + 1, y + 9, 20, 0);
    }

    /**
     * Draw a small framed tile.
     */
    void drawFramedTile(DirectGraphics dg, int x, int y, Image tileImage, int rotation)
    {
        // The face goes 1 pixel inside the 10x18 frame. The rotation is a DirectGraphics
        // manipulation, so 180 turns the face upside down for the opponent's side, while the frame
        // itself is never rotated.
        dg.drawImage(frameImage, x, y, 20, 0);
        dg.drawImage(tileImage, x + 1, y + 1, 20, rotation);
    }

    /**
     * Draw hand tiles in two rows (first half on top row, rest on bottom).
     */
    void drawHandTiles(DirectGraphics dg, byte endReason, int count, byte[] tiles)
    {
        // An endReason of -1 is the drawn-game case that drawResult labels as well.
        if (endReason == -1) {
            return; // Drawn game: no hand to show
        }

        int tileHeight = tileFrameA.getHeight();
        int tileWidth = tileFrameA.getWidth();
        int y = 15;

        int x = 10;
        // With the 28-pixel frame, the first row starts at y = 128 - 56 + 11 = 83. The second row
        // then begins at 83 + 22 = 105, with x reset to 5.
        y = HEIGHT - 2 * tileHeight + 6 + 5;

        for (int i = 0; i < count; i++) {
            // count / 2 uses integer division. For 13 tiles the split comes after 6, so the bottom
            // row holds 7; for 14 tiles it is 7 and 7.
            if (i == count / 2) {
                x = 5;
                y += tileHeight - 6;
            }

            drawTile(dg, x, y, getTileImage(tiles[i], "userhand"));
            x += tileWidth;
        }
    }

    /**
     * Draw player's hand tiles at bottom of screen.
     */
    void drawPlayerHand(DirectGraphics dg)
    {
        int tileWidth = 14;
        int tileHeight = 28;

        // Calculate meld count for centering
        int meldCount = model.concealedKongCount + model.chowCount + model.pongCount + model.kongCount;
        
        // Centres the hand plus the drawn tile when there are three or more melds. For example,
        // handSize 4 gives (128 - 70) / 2 = 29. With fewer melds the hand is pinned at x = 5.
        int x = (WIDTH - tileWidth * (model.handSize + 1)) / 2;
        // The first row is at y = 74. After the seventh tile, the rest wrap to y = 96 starting at
        // x = 2.
        int y = 46 + 28;
        
        if (meldCount < 3) {
            x = 5;
        }

        for (int i = 0; i < model.handSize; i++) {
            Image img = getTileImage(model.handTiles[i], "userhand");

            // Highlight selected tiles
            if ((model.needsHighlight && model.highlightFlags[i]) ||
                (!model.needsHighlight && model.cursor == i)) {
                // A selected tile is drawn 5 pixels higher. When needsHighlight is set, every
                // flagged tile counts as selected; otherwise only the tile at cursor does.
                drawTile(dg, x, y - 5, img);
            } else {
                drawTile(dg, x, y, img);
            }

            x += tileWidth;

            // Start second row after 7 tiles
            if (i == 6) {
                y = 74 + 22;
                x = 2;
            }
        }

        // Draw the just-drawn tile with extra spacing
        x += 3;
        // The drawn tile follows the hand after an extra 3-pixel gap. A cursor of -1, or
        // highlightDrawnTile when needsHighlight is set, raises it.
        if (model.turnState == MahjongGame.TURN_SELF &&
            model.drawnTile != -1) {

            Image img = getTileImage(model.drawnTile, "userhand");

            if ((!model.needsHighlight && model.cursor == -1) ||
                (model.highlightDrawnTile && model.needsHighlight)) {
                drawTile(dg, x, y - 5, img);
            } else {
                drawTile(dg, x, y, img);
            }
        }
    }

    /**
     * Draw the played tiles in rows of ten.
     */
    void drawPlayedTiles(DirectGraphics dg)
    {
        int tileWidth = 10;
        int tileHeight = 20;
        // Ten 10-pixel tiles per row end at the right edge: the first row covers x = 28 to 127 at
        // y = 47. After the tenth tile (i == 9), a second row starts at y = 57.
        int x = WIDTH - 10 * tileWidth;
        int y = 47;

        for (int i = 0; i < model.playedCount; i++) {
            drawFramedTile(dg, x, y,
                                  getTileImage(model.playedTiles[i], "enemylay"), 0);
            // Tiles whose claimFlags entry is false get the emptyTile overlay drawn on top.
            if (!model.claimFlags[i]) {
                dg.drawImage(emptyTile, x, y, 20, 0);
            }

            x += tileWidth;

            if (i == 9) {
                x = WIDTH - tileWidth * 10;
                y = 47 + 10;
            }
        }
    }

    /**
     * Draw enemy's discard pile.
     */
    private void drawEnemyDiscards(DirectGraphics dg)
    {
        int tilesPerRow = 10;
        int tileWidth = 10;
        int tileHeight = 20;

        // Discards are drawn newest first, left to right, with the first row placed so its last
        // tile ends at the right edge. For example, with 13 discards, (12 % 10 + 1) = 3 gives x =
        // 98 and y = 22 for indices 12, 11 and 10. After index 10, x resets to 28 and y to 32 for
        // indices 9 down to 0.
        int x = WIDTH - tileWidth * ((model.discardCount - 1) % tilesPerRow + 1);
        // With ten or fewer discards there is one row at y = 32. Zero discards draw nothing.
        int y = model.discardCount > 10 ? 22 : 32;

        for (int i = model.discardCount - 1; i >= 0; i--) {
            // Tiles on the opponent's side are drawn rotated by 180 degrees
            drawFramedTile(dg, x, y, getTileImage(model.discardHistory[i], "enemylay"), 180);
            if (!model.passedFlags[i]) {
                dg.drawImage(emptyTile, x, y, 20, 0);
            }

            x += tileWidth;
            if (i == tilesPerRow) {
                x = WIDTH - tileWidth * tilesPerRow;
                y = 32;
            }
        }
    }

    /**
     * Draw opponent's hand tiles.
     */
    private void drawOpponentTiles(DirectGraphics dg)
    {
        // Only the layout uses this adjusted count; the drawing loop uses model.sideHandSize. For
        // example, 13 becomes 14, 14 and 2 stay as they are, and 1 becomes 2, because -1 % 3 is -1
        // in Java.
        int count = model.sideHandSize;
        int offset;

        // Add one slot when the count is not of the form 3n + 2
        if ((count - 2) % 3 != 0) {
            count++;
        }

        int y;
        int tileSpacing;

        if (count < 3) {
            // Small hand
            y = 23;
            // Hands of at most two slots go lower, at y = 23, starting at x = 8.
            offset = 8;
            tileSpacing = animating ? 9 : 7;
        } else if (count == 14) {
            // Full opponent hand at very top
            y = 3;
            tileSpacing = 7;
            // A 14-slot hand is centred: (128 - 98) / 2 = 15. When animating, it is right-aligned
            // at 9-pixel spacing: 128 - 126 = 2.
            offset = (128 - 7 * count) / 2;
            if (animating) {
                tileSpacing = 9;
                offset = 128 - 9 * count;
            }
        } else {
            // Opponent hand at top
            y = 3;
            tileSpacing = 7;
            // Other sizes are right-aligned one pixel past the edge. For example, 5 slots give 128
            // - 35 + 1 = 94. Slots of 11 or 8 are aligned on an 8-pixel grid instead: 128 - 88 =
            // 40 and 128 - 64 = 64.
            offset = 128 - tileSpacing * count + 1;
            if (animating) {
                // When animating, the spacing widens to 8, but the offset computed above is kept,
                // except for the 11 and 8 cases.
                tileSpacing = 8;
            }
            // Special alignment for certain hand sizes
            if (count == 11 || count == 8) {
                offset = 128 - 8 * count;
            }
        }

        int x = offset;
        for (int i = 0; i < model.sideHandSize; i++) {
            Image img = getTileImage(model.sideHand[i], "enemylay");

            if (animating) {
                drawFramedTile(dg, x, y, img, 180);
            } else {
                // Outside replays and win animation the opponent's tiles are shown as backs. Each
                // tile value is still looked up above.
                dg.drawImage(smallBackTile, x, y, 20, 0);
            }

            x += tileSpacing;
        }
    }

    /**
     * Draw an exposed kong: three tiles with a fourth on top.
     */
    private void drawTripleWithTile(DirectGraphics dg, int x, int y,
                                      int tile, int rotation)
    {
        // The three faces go at x, x+10 and x+20, and the fourth sits over the middle one, 7
        // pixels higher.
        drawThreeTiles(dg, x, y, tile, tile, tile, rotation);
        drawFramedTile(dg, x + 10, y - 7, getTileImage((byte) tile, "enemylay"), rotation);
    }

    /**
     * Draw a concealed kong: three face-down tiles with one face-up on top.
     */
    private void drawBackTriple(DirectGraphics dg, int x, int y,
                                  int tile, int rotation)
    {
        // The three face-down backs are drawn unrotated. Only the face-up tile on top takes the
        // rotation.
        for (int i = 0; i < 3; i++) {
            dg.drawImage(hiddenTile, x + i * 10, y, 20, 0);
        }
        drawFramedTile(dg, x + 10, y - 7, getTileImage((byte) tile, "enemylay"), rotation);
    }

    /**
     * Draw three consecutive tiles (for chow/pong melds).
     */
    private void drawThreeTiles(DirectGraphics dg, int x, int y,
                                  int tile1, int tile2, int tile3, int rotation)
    {
        // Each meld is three 10-pixel frames side by side, 30 pixels in total.
        int spacing = 10;
        drawFramedTile(dg, x, y, getTileImage((byte) tile1, "enemylay"), rotation);
        x += spacing;
        drawFramedTile(dg, x, y, getTileImage((byte) tile2, "enemylay"), rotation);
        x += spacing;
        drawFramedTile(dg, x, y, getTileImage((byte) tile3, "enemylay"), rotation);
    }

    /**
     * Draw opponent's meld area (left side).
     */
    private void drawMeldsLeft(DirectGraphics dg)
    {
        // The gap between melds is 2 pixels when the opponent has four or more melds and 1 pixel
        // otherwise. Each meld is 30 pixels wide, so four melds at gap 2 take 128 pixels.
        int meldSpacing = 2;
        if (model.chowSeqCount + model.selfKongCount +
            model.kongSeqCount + model.pongSeqCount < 4) {
            meldSpacing = 1;
        }

        // Melds run left to right from the top-left corner: chows, then pongs, then exposed kongs,
        // then concealed kongs, all rotated 180 degrees.
        int y = 3;
        int x = 0;

        for (int i = 0; i < model.chowSeqCount; i++) {
            // A chow is stored by its lowest tile, and the next two tile indices complete the run.
            int baseTile = model.chowSeqs[i];
            drawThreeTiles(dg, x, y, baseTile, baseTile + 1, baseTile + 2, 180);
            x += 30 + meldSpacing;
        }

        for (int i = 0; i < model.pongSeqCount; i++) {
            int tile = model.pongSeqs[i];
            drawThreeTiles(dg, x, y, tile, tile, tile, 180);
            x += 30 + meldSpacing;
        }

        for (int i = 0; i < model.kongSeqCount; i++) {
            int tile = model.kongSeqs[i];
            drawTripleWithTile(dg, x, y, tile, 180);
            x += 30 + meldSpacing;
        }

        for (int i = 0; i < model.selfKongCount; i++) {
            int tile = model.selfKongs[i];
            drawBackTriple(dg, x, y, tile, 180);
            x += 30 + meldSpacing;
        }
    }

    /**
     * Draw player's meld area (right side).
     */
    private void drawMeldsRight(DirectGraphics dg)
    {
        // The player's melds start at x = 98, so the first one covers 98 to 127 at y = 108. Each
        // further meld sits 32 pixels to the left, in the order chows, pongs, exposed kongs,
        // concealed kongs.
        int x = 98;
        int y = 108;
        int meldSpacing = 2;

        for (int i = 0; i < model.chowCount; i++) {
            int tile = model.chowMelds[i];
            drawThreeTiles(dg, x, y, tile, tile + 1, tile + 2, 0);
            x -= 30 + meldSpacing;
        }

        for (int i = 0; i < model.pongCount; i++) {
            int tile = model.pongMelds[i];
            drawThreeTiles(dg, x, y, tile, tile, tile, 0);
            x -= 30 + meldSpacing;
        }

        for (int i = 0; i < model.kongCount; i++) {
            int tile = model.exposedKongs[i];
            drawTripleWithTile(dg, x, y, tile, 0);
            x -= 30 + meldSpacing;
        }

        for (int i = 0; i < model.concealedKongCount; i++) {
            int tile = model.concealedKongs[i];
            drawBackTriple(dg, x, y, tile, 0);
            x -= 30 + meldSpacing;
        }
    }

    /**
     * Draw the opponent's side of the table.
     */
    private void drawTable(DirectGraphics dg)
    {
        // The opponent's half is drawn as melds, then hand, then discards. Later layers paint over
        // earlier ones where they overlap.
        drawMeldsLeft(dg);
        drawOpponentTiles(dg);
        drawEnemyDiscards(dg);
    }

    /**
     * Draw the game board (player tiles).
     */
    private void drawBoard(DirectGraphics dg)
    {
        // The player's half follows the opponent's in drawFrame, so these tiles are drawn over
        // anything from drawTable.
        drawPlayedTiles(dg);
        drawPlayerHand(dg);
        drawMeldsRight(dg);
    }

    /**
     * Draw the complete game frame.
     */
    private void drawFrame(Graphics g)
    {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // The background fill erases the previous frame before both halves of the table are drawn.
        g.setColor(bgColor);
        g.fillRect(0, 0, 128, 128);
        drawTable(dg);
        drawBoard(dg);
    }

    /**
     * Does nothing.
     */
    private void clearState()
    {
    }

    /**
     * Draw the game over result screen.
     */
    void drawResult(Graphics g, byte endReason, int fanCount, int fanTotal, byte[] fans)
    {
        int y = 0;
        int lineHeight = 12;

        g.setColor(0xff, 0xff, 0xff); // White text

        // An endReason of 0 shows the win message, any other value except -1 shows the loss
        // message, and -1 shows only the drawn-game text.
        if (endReason != -1) {
            // Show win/loss
            String message;
            if (endReason == 0) {
                message = "\u4f60\u8d62\u4e86,\u597d\u68d2\u554a!"; // "You win, great!"
            } else {
                message = "\u8fd8\u8981\u52a0\u6cb9\u54e6!"; // "Need more practice!"
            }
            g.drawString(message, 0, y, Graphics.LEFT | Graphics.TOP);
            y += lineHeight;

            // Show the entries, two per row
            Font font = g.getFont();
            int maxWidth = 0;

            // Entries go two per row. The right column starts at the larger of 64 and the width of
            // the entry just drawn on the left; for example, a 70-pixel left entry puts the right
            // one at x = 70.
            for (int i = 0; i < fanCount; i++) {
                int x;
                if (i % 2 == 0) {
                    x = 0;
                } else {
                    x = maxWidth > 64 ? maxWidth : 64;
                }

                // Each fan id is an index into both fan tables.
                String nameText = MahjongScorer.fanNames[fans[i]] + ":" + MahjongScorer.fanPoints[fans[i]];
                g.drawString(nameText, x, y, Graphics.LEFT | Graphics.TOP);
                maxWidth = font.stringWidth(nameText);

                // y advances only after a right-hand entry, so a pair shares one 12-pixel line.
                if (i % 2 == 1) {
                    y += lineHeight;
                }
            }

            // An odd count leaves the last line half filled, so y is moved past it before the
            // total is drawn.
            if (fanCount % 2 == 1) {
                y += lineHeight;
            }

            // Show total fans (总番数)
            String fanText = "\u603b\u756a\u6570 :" + fanTotal;
            g.drawString(fanText, 0, y, Graphics.LEFT | Graphics.TOP);
            y += lineHeight;
        } else {
            // The drawn-game text is placed at (30, 60) on the cleared screen, and no fan lines
            // are drawn.
            String drawText = "\u6d41\u5c40...................";
            g.drawString(drawText, 30, 60, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Main paint method.
     */
    public void paint(Graphics g)
    {
        // Every state starts from the plain font and a clip of the fixed 128x128 area.
        g.setFont(plainFont);
        g.setClip(0, 0, WIDTH, HEIGHT);

        // Each GameScreen state has its own drawing. The play and game-menu states share
        // drawGameScreen, and the menu states overlay renderScene.
        switch (game.state) {
            case GameScreen.STATE_LOADING:
                game.renderLoading(g);
                break;

            case GameScreen.STATE_SPLASH:
                game.renderSplash(g);
                // 0x00000000 is black in the 0xRRGGBB form of setColor.
                g.setColor(0x00000000);
                g.drawString("\u4efb\u610f\u952e\u5f00\u59cb", 30, 113, Graphics.LEFT | Graphics.TOP); // "Press any key to start"
                break;

            case GameScreen.STATE_OPTIONS:
                g.drawString("Press any key to start",
                              (getWidth() - g.getFont().stringWidth("Press any key to start")) / 2,
                              190, Graphics.LEFT | Graphics.TOP);
                break;

            case GameScreen.STATE_PLAY:
                drawGameScreen(g);
                break;

            case GameScreen.STATE_MAIN_MENU:
                game.renderSplash(g);
                g.setColor(0x00, 0x00, 0x00);
                g.drawString("\u786e\u5b9a", 0, 113, Graphics.LEFT | Graphics.TOP); // "OK"
                g.drawString("\u53d6\u6d88", 104, 113, Graphics.LEFT | Graphics.TOP); // "Cancel"
                // The menu scene is drawn last, on top of the splash and the soft-key labels.
                game.renderScene(g);
                break;

            case GameScreen.STATE_HELP:
                g.setColor(0x00000000);
                g.fillRect(0, 0, WIDTH, HEIGHT);
                game.renderHelpPage(g);
                break;

            case GameScreen.STATE_GAME_MENU:
                // The in-game menu is drawn over the current table frame, so the game stays
                // visible behind it.
                drawGameScreen(g);
                g.setColor(0x00, 0x00, 0x00);
                g.drawString("\u786e\u5b9a", 0, WIDTH, Graphics.LEFT | Graphics.BOTTOM); // "OK"
                g.drawString("\u53d6\u6d88", WIDTH, HEIGHT, Graphics.RIGHT | Graphics.BOTTOM); // "Cancel"
                game.renderScene(g);
                break;

            case GameScreen.STATE_LOAD:
                game.renderNothing(g);
                break;

            case GameScreen.STATE_SCORE:
                model.recorder.paintList(g);
                break;

            case GameScreen.STATE_RESULT:
                {
                    // keyPressed enters STATE_RESULT only after checking that currentEntry is
                    // non-null.
                    ActionRecorder.ScoreEntry entry = model.recorder.currentEntry();
                    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                    g.setColor(0x00, 0x00, 0x00);
                    g.fillRect(0, 0, WIDTH, HEIGHT);
                    // The stored playerType is used in place of the live endReason, so the same
                    // win, loss and draw rules apply to the recorded round.
                    drawHandTiles(dg, entry.playerType, entry.handTileCount, entry.handTiles);
                    drawResult(g, entry.playerType, entry.fanCount, entry.fanTotal, entry.fans);
                    g.drawString("\u8fd4\u56de", 104, 128 - 13, Graphics.LEFT | Graphics.TOP); // "Back"
                }
                break;

            case GameScreen.STATE_FAN_LIST:
                model.fanPack.paintList(g);
                break;

            case GameScreen.STATE_FAN_DETAIL:
                g.setColor(0x00, 0x00, 0x00);
                g.fillRect(0, 0, WIDTH, HEIGHT);
                g.setColor(0xff, 0xff, 0xff);
                model.fanPack.paintDetail(g);
                break;

            case GameScreen.STATE_HELP_PAGE:
                g.setColor(0x00000000);
                g.fillRect(0, 0, WIDTH, HEIGHT);
                game.renderScrollPage(g);
                break;
        }
    }

    /**
     * Draw the main game screen.
     */
    private void drawGameScreen(Graphics g)
    {
        DirectGraphics dg;

        // Outside TURN_END the table is drawn. The option menu is added unless it is the TURN_NEXT
        // phase, which is the AI's move.
        if (model.turnState != MahjongGame.TURN_END) {
            // Normal gameplay - draw table
            drawFrame(g);
            
            if (model.turnState != MahjongGame.TURN_NEXT) {
                drawMenu(g);
            }
        } else if (showingWin) {
            // Show win animation
            drawFrame(g);
            // The win picture is anchored top-left at the position flashWin is moving.
            g.drawImage(winImage, winX, winY, 20);
        } else {
            // Show hand and result
            dg = DirectUtils.getDirectGraphics(g);
            g.setColor(0x00, 0x00, 0x00);
            // The result page clears the full square, since HEIGHT equals WIDTH.
            g.fillRect(0, 0, HEIGHT, HEIGHT);
            drawHandTiles(dg, model.endReason, model.scorer.handTileCount,
                                       model.scorer.handTiles);
            drawResult(g, model.endReason, model.scorer.fanCount,
                             model.scorer.score,
                             model.scorer.fans);
            g.drawString("\u7ee7\u7eed", 104, HEIGHT - 13,
                          Graphics.LEFT | Graphics.TOP); // "Continue"
        }
    }

    /**
     * Main game loop.
     */
    public void run()
    {
        stopped = false;
        
        // Resources and the saved score list are loaded before the loop begins.
        this.game.loadResources();
        model.recorder.load();
        
        // Loops until the screen state becomes STATE_NONE. The saving and midlet shutdown below
        // run only after the loop ends.
        while (game.state != GameScreen.STATE_NONE && !stopped) {
            try {
                // A 100 ms base tick between state checks.
                Thread.sleep(100);
            } catch(Exception e) {
                e.printStackTrace();
            }

            // When GameScreen's started flag is set, one frame is painted and the thread waits
            // 2000 ms in the loading state or 500 ms otherwise. The flag is cleared right after,
            // so each setting yields one extra redraw.
            if (this.game.started) {
                this.repaint();
                this.serviceRepaints();

                switch (this.game.state) {
                    case GameScreen.STATE_LOADING:
                        try {
                            Thread.sleep(200L * 10L);
                        } catch(InterruptedException ioe) {
                        }
                        break;

                    default:
                        try {
                            Thread.sleep(50L * 10L);
                        } catch(InterruptedException ioe) {
                        }
                        break;
                }
            }

            this.game.started = false;

            switch (this.game.state) {
                // The loading state is handled once: the logo is released, startGame loads images
                // and tables, and the state moves to the splash with one menu item.
                case GameScreen.STATE_LOADING:
                    this.game.logoImage = null;
                    System.gc();
                    System.out.println("hello");
                    
                    startGame();

                    // Set state 2 (splash)
                    this.game.setState(GameScreen.STATE_SPLASH);
                    this.game.setMenuItems(1);
                    this.repaint();
                    this.serviceRepaints();
                    break;

                case GameScreen.STATE_SPLASH:
                    this.game.setMenuItems(1);
                    break;
            }

            this.game.started = false;
        }

        // On exit the score records are saved before the midlet is told it is destroyed.
        model.recorder.save();
        System.gc();
        midlet.notifyDestroyed();
    }

    /**
     * Animate the win image sliding down.
     */
    void flashWin()
    {
        // The picture is centred horizontally. winY goes from 5 to 65 in 15 steps of 4 pixels, 150
        // ms apart (2.25 s), and is then held for 1 s.
        winX = (HEIGHT - winImage.getWidth()) / 2;
        winY = 5;
        // Setting animating shows the opponent's hand face up while the win picture slides.
        animating = true;
        clearState();
        showingWin = true;

        for (int i = 0; i < 15; i++) {
            winY += 4;
            try {
                Thread.sleep(150);
            } catch(Exception e) {}
            repaint();
            serviceRepaints();
        }

        try {
            Thread.sleep(1000);
        } catch(Exception e) {
        }

        // Both flags are cleared and a final repaint switches drawGameScreen to the result page,
        // since turnState is still TURN_END.
        animating = false;
        showingWin = false;
        repaint();
        serviceRepaints();
    }

    /**
     * Execute a turn.
     */
    void playTurn()
    {
        model.executeOption();

        // A TURN_END with an endReason other than -1 means someone won, not a drawn game, so the
        // win picture is shown.
        if (model.turnState == MahjongGame.TURN_END &&
            model.endReason != -1) {
            // Someone won!
            flashWin();
        }

        // TURN_NEXT hands the move to the AI after a half-second pause showing the player's move.
        // The AI's own win is checked the same way.
        if (model.turnState == MahjongGame.TURN_NEXT) {
            // AI turn
            clearState();
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(500);
            } catch(InterruptedException e) {
            }
            
            model.playAiTurn();

            if (model.turnState == MahjongGame.TURN_END &&
                model.endReason != -1) {
                flashWin();
            }

            // This frame is painted without the option list, to show the AI's move alone before
            // options return.
            drawLabels = false;
            clearState();
            repaint();
            serviceRepaints();
            drawLabels = true;

            try {
                Thread.sleep(500);
            } catch(InterruptedException e) {
            }
        }

        // Build options
        if (model.turnState != MahjongGame.TURN_CLAIM) {
            // Options are rebuilt only when the player acts next, in a claim (TURN_CLAIM) or in
            // their own turn (TURN_SELF).
            if (model.turnState == MahjongGame.TURN_SELF) {
                model.buildOptions();
            }
        } else {
            model.buildOptions();
        }

        // A claim that can only be passed is passed at once
        if (model.turnState != MahjongGame.TURN_END &&
            model.mustPass() &&
            model.optionIndex == 0 &&
            model.turnState == MahjongGame.TURN_CLAIM) {

            // Executes option 0, the pass, without waiting for a key. The same win check and
            // option rebuild then follow.
            model.executeOption();

            if (model.turnState == MahjongGame.TURN_END &&
                model.endReason != -1) {
                flashWin();
            }

            if (model.turnState != MahjongGame.TURN_CLAIM) {
                if (model.turnState == MahjongGame.TURN_SELF) {
                    model.buildOptions();
                }
            } else {
                model.buildOptions();
            }
        }

        // The option list is hidden for 500 ms and then drawn again, so each step shows the table
        // briefly on its own.
        drawLabels = false;
        clearState();
        repaint();
        serviceRepaints();
        try {
            Thread.sleep(500);
        } catch(Exception e) {
        }
        drawLabels = true;
        clearState();
        repaint();
        serviceRepaints();
    }

    /**
     * Replay a recorded round move by move.
     */
    void replayRound(int round, int moveCount, byte[] moves)
    {
        // animating stays true for the whole replay, so the opponent's tiles are shown face up.
        animating = true;
        // keyPressed passes the entry's seed here as the round argument.
        model.startRound(round);

        int i = 0;
        // The first move is played before any check, so at least one move is replayed. The loop
        // ends after moveCount moves or when the round reaches TURN_END.
        do {
            // Move bytes below 0x32 are cursor positions. Bytes from 0x32 up store an option index
            // offset by 0x32; for example, 0x33 selects option 1.
            if (moves[i] < 0x32) {
                // Tile click: a discard is logged by its tile alone, so the discard option, always
                // the last of a turn's options, is chosen with it.
                model.cursor = moves[i];
                model.optionIndex = model.optionCount - 1;
            } else {
                model.optionIndex = moves[i] - 0x32;
            }
            clearState();
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(500);
            } catch(Exception e) {
                e.printStackTrace();
            }

            // playTurn applies the choice, runs any AI turn and sleeps, which paces the replay.
            playTurn();

            if (++i >= moveCount) {
                break;
            }
        } while (model.turnState != MahjongGame.TURN_END);

        animating = false;
    }

    /**
     * Handle key presses.
     */
    public void keyPressed(int keyCode)
    {
        // All keys are ignored until the loading state has been left.
        if (game.state == GameScreen.STATE_LOADING) {
            return;
        }

        if (ignoreNextKey) {
            ignoreNextKey = false;
        } else if (game.isSceneActive()) {
            // Handle game scene (menus, dialogs)
            switch (keyCode) {
                // -1 and 0x32 (the '2' key) move up, -2 and 0x38 ('8') move down, and -5, 0x35
                // ('5') and -6 confirm in the active scene.
                case -1:
                case 0x32:
                    game.sendInput(-1);
                    break;

                case -2:
                case 0x38:
                    game.sendInput(1);
                    break;

                case -5:
                case 0x35:
                case -6: // Left soft key
                    // Handle scene completion
                    if (game.handleSceneEvent()) {
                        // When the scene reports completion, a fresh game starts: round -1, play
                        // state, score reset to 100 and two menu items.
                        animating = false;
                        model.startRound(-1);
                        clearState();
                        game.setState(GameScreen.STATE_PLAY);
                        game.score = 100;
                        game.setMenuItems(2);
                        game.pauseScene();
                    }
                    // Help states scroll by 16 pixels per step.
                    if (game.state == GameScreen.STATE_HELP ||
                        game.state == GameScreen.STATE_HELP_PAGE) {
                        game.setScrollStep(16);
                    }
                    break;

                case -7: // Right soft key
                    // The right soft key closes the scene and returns to the state beneath it:
                    // play for the game menu, the splash for the main menu.
                    game.pauseScene();
                    if (GameScreen.STATE_GAME_MENU == game.state) {
                        game.setState(GameScreen.STATE_PLAY);
                    } else if (GameScreen.STATE_MAIN_MENU == game.state) {
                        game.setState(GameScreen.STATE_SPLASH);
                    }
                    break;
            }
        } else {
            switch (game.state) {
                case GameScreen.STATE_SPLASH: // Splash - any key
                    // Any key on the splash opens the main menu.
                    game.setState(GameScreen.STATE_MAIN_MENU);
                    break;

                case GameScreen.STATE_PLAY: // Game screen
                    // Outside claim, own-turn and wait phases, only TURN_END reacts: '5', -5 or
                    // the right soft key starts the next round.
                    if (model.turnState != MahjongGame.TURN_CLAIM &&
                        model.turnState != MahjongGame.TURN_SELF &&
                        model.turnState != MahjongGame.TURN_WAIT) {

                        if (model.turnState == MahjongGame.TURN_END) {
                            switch (keyCode) {
                                case -5:
                                case 0x35:
                                case -7:
                                    model.startRound(-1);
                                    clearState();
                                }
                            }
                    } else {
                        switch (keyCode) {
                            case -2: // Down/8
                            case 0x38:
                                // With several options, up and down cycle through them. With one
                                // option during the player's own turn, they jump the tile cursor
                                // instead.
                                if (model.optionCount > 1) {
                                    // Multiple options - cycle forward
                                    model.selectNextOption();
                                } else if (model.turnState == MahjongGame.TURN_SELF) {
                                    // Only one option - jump cursor
                                    model.jumpCursorBack();
                                }
                                clearState();
                                break;

                            case -1: // Up/2
                            case 0x32:
                                if (model.optionCount > 1) {
                                    model.selectPrevOption();
                                } else if (model.turnState == MahjongGame.TURN_SELF) {
                                    model.jumpCursorPrev();
                                }
                                clearState();
                                break;

                            case -3: // Left/4
                            case 0x34:
                                model.moveCursorLeft();
                                clearState();
                                break;

                            case -4: // Right/6
                            case 0x36:
                                model.moveCursorRight();
                                clearState();
                                break;

                            case -7: // Right soft key
                                game.setState(GameScreen.STATE_GAME_MENU);
                                break;

                            // Confirming runs playTurn, which blocks this key handler through its
                            // sleeps and repaints.
                            case -6:
                            case -5:
                            case 0x35:
                                playTurn();
                                break;
                        }

                        // Handle round end
                        if (model.turnState == MahjongGame.TURN_END) {
                            // This runs only in the active-turn branch, so it fires on the key
                            // that ended the round; later keys go through the TURN_END branch
                            // above. The score moves by the scorer's total on a win or loss and
                            // drops by 1 on a draw. For example, 100 with an 8-point win becomes
                            // 108.
                            model.recordWin();
                            if (model.endReason == 0) { // Player won
                                game.score += model.scorer.score;
                            } else if (model.endReason == 1) { // Opponent won
                                game.score -= model.scorer.score;
                            } else { // Draw - no tiles left
                                game.score--;
                            }
                        }
                    }
                    break;

                case GameScreen.STATE_HELP:
                case GameScreen.STATE_HELP_PAGE:
                    switch (keyCode) {
                        case -1:
                        case 0x32:
                            // Up and down scroll the help text, and any other key goes back to the
                            // previous state.
                            game.scrollUp();
                            break;

                        case -2:
                        case 0x38:
                            game.scrollDown();
                            break;

                        default:
                            game.popState();
                    }
                    break;

                case GameScreen.STATE_SCORE: // Replay mode
                    switch (keyCode) {
                        case -1:
                        case 0x32:
                            model.recorder.selectPrev();
                            break;

                        case -2:
                        case 0x38:
                            model.recorder.selectNext();
                            break;

                        case -7: // Exit replay
                            game.setState(GameScreen.STATE_MAIN_MENU);
                            break;

                        case -5:
                        case 0x35: // Zoom view
                            // The result view is entered only when a record is selected, because
                            // paint reads the entry without checking it.
                            if (model.recorder.currentEntry() != null) {
                                game.setState(GameScreen.STATE_RESULT);
                            }
                            break;

                        case -6: { // Animate moves
                            ActionRecorder.ScoreEntry entry = model.recorder.currentEntry();
                            if (entry != null) {
                                // The replay runs here on the event thread in the play state.
                                // After a 1 s pause the score list is shown again.
                                game.setState(GameScreen.STATE_PLAY);
                                replayRound(entry.seed, entry.actionCount, entry.actions);
                                try {
                                    Thread.sleep(1000);
                                } catch(Exception e) {
                                }
                                game.setState(GameScreen.STATE_SCORE);
                            }
                        } break;
                    }
                    break;

                case GameScreen.STATE_RESULT: // Replay zoom view
                    // Any key closes the recorded result and returns to the score list.
                    game.setState(GameScreen.STATE_SCORE);
                    break;

                case GameScreen.STATE_FAN_LIST:
                    switch (keyCode) {
                        case -1:
                        case 0x32:
                            model.fanPack.selectPrev();
                            break;

                        case -2:
                        case 0x38:
                            model.fanPack.selectNext();
                            break;

                        case -6:
                        case -5:
                        case 0x35: // View fan details
                            // The list state is pushed so that popState in the detail view returns
                            // to it, with the detail scroll reset.
                            game.pushState();
                            game.setState(GameScreen.STATE_FAN_DETAIL);
                            model.fanPack.resetScroll();
                            break;

                        case -7: // Back
                            game.popState();
                            break;
                    }
                    break;

                case GameScreen.STATE_FAN_DETAIL: // Fan detail
                    switch (keyCode) {
                        case -1:
                        case 0x32:
                            model.fanPack.moveUp();
                            break;

                        case -2:
                        case 0x38:
                            model.fanPack.moveDown();
                            break;

                        default:
                            // Up and down scroll the detail text, and any other key returns to the
                            // state pushed from the list.
                            game.popState();
                    }
                    break;
                default:
            }
        }

        // Every key press, handled or not, ends with an immediate repaint.
        this.repaint();
        this.serviceRepaints();
    }
}
