/*
 * Runs a two-seat mahjong round: the player's hand (handTiles/handCounts) plays against a
 * computer-driven side hand (sideHand/sideCounts), both drawn from one wall of 34 tile kinds with
 * four copies each. startRound seeds the shared Random, deals both hands and builds the first
 * options. From then on, buildOptions fills options for the current turnState, the UI moves cursor
 * and optionIndex, and executeOption applies the choice and switches turnState. playAiTurn has the
 * side claim, draw and discard, leaving activeTile for the player to claim. Each hand keeps a
 * sorted tile array and a per-kind count array that must stay in step, and MahjongScorer decides
 * wins and the side's discard.
 */
package com.fenteza.SingleMj;

import com.nokia.mid.sound.Sound;

import java.io.IOException;
import java.util.Random;

public class MahjongGame {
    /**
     * Player's concealed tiles in ascending order, first handSize entries valid; a freshly drawn
     * tile stays out of this array (in drawnTile) until the next discard.
     */
    public byte[] handTiles;
    /**
     * Side's concealed tiles in ascending order, first sideHandSize entries valid.
     */
    public byte[] sideHand;
    /**
     * Player's discards in order, playedCount of them; claimFlags is parallel, set true on discard
     * and cleared when the side claims that tile.
     */
    public byte[] playedTiles;
    public boolean[] claimFlags;
    /**
     * Side's discards in order, discardCount of them; passedFlags is parallel, set true on discard
     * and cleared when the player claims that tile.
     */
    public byte[] discardHistory;
    public boolean[] passedFlags;
    /**
     * Tile the player just drew, -1 when none; it is already counted in handCounts but not stored
     * in handTiles.
     */
    byte drawnTile;
    /**
     * Player's latest discard, which tryClaimLast offers to the side; -1 when there is nothing to
     * claim.
     */
    byte lastTile;
    /**
     * Side's latest discard, which the player may claim in TURN_CLAIM; -1 when there is none, as
     * after a kong, which leaves only the pass/draw option.
     */
    byte activeTile;
    byte pickedTile;
    byte lastCursor;
    /**
     * Index into handTiles; -1 selects drawnTile and -2 selects nothing, the state after a discard
     * or rebuild.
     */
    byte cursor;
    /**
     * Counts of the player's melds, indexing chowMelds, pongMelds, exposedKongs and
     * concealedKongs; a chow is stored by its lowest tile.
     */
    byte chowCount;
    byte pongCount;
    byte kongCount;
    byte concealedKongCount;
    byte handSize;
    byte playedCount;
    /**
     * Side's meld counts, mirroring the player's and indexing chowSeqs, pongSeqs, kongSeqs and
     * selfKongs.
     */
    byte chowSeqCount;
    byte pongSeqCount;
    byte kongSeqCount;
    byte selfKongCount;
    byte sideHandSize;
    byte discardCount;
    public byte[] chowMelds;
    public byte[] pongMelds;
    public byte[] exposedKongs;
    public byte[] concealedKongs;
    public byte[] chowSeqs;
    public byte[] pongSeqs;
    public byte[] kongSeqs;
    public byte[] selfKongs;
    /**
     * Copies of each tile kind still in the wall, reset to 4 per round and decremented by
     * drawTile.
     */
    public byte[] wallCounts;
    /**
     * Per-kind counts of the player's concealed tiles, drawnTile included.
     */
    public byte[] handCounts;
    public byte[] sideCounts;
    int optionCount;
    int optionIndex;
    /**
     * Reused TurnOption slots filled by buildOptions; optionIndex is the selected one.
     */
    TurnOption[] options;
    static final int TURN_NONE = -1;
    static final int TURN_SELF = 0;
    static final int TURN_CLAIM = 1;
    static final int TURN_NEXT = 2;
    static final int TURN_END = 3;
    static final int TURN_WAIT = 4;
    int turnState;
    /**
     * When set, the side's discard leaves the game in TURN_WAIT, where executeOption does nothing,
     * instead of TURN_CLAIM.
     */
    boolean winPending;
    int tileLimit;
    boolean[] seenTiles;
    boolean highlightDrawnTile;
    byte endReason;
    MahjongScorer scorer;
    int seed;
    /**
     * Replay log: each discard stores the cursor used (-1 for the drawn tile), each chosen option
     * stores 50 + optionIndex.
     */
    byte[] actionLog;
    byte actionCount;
    /**
     * 0 when the player may win on their own draw, 1 when the player may win on the side's
     * discard.
     */
    int lastPlayer;
    Sound sound;
    private GameScreen screen;
    boolean needsHighlight;
    /**
     * One flag per handTiles slot for the tiles the selected option would use.
     */
    boolean[] highlightFlags;
    /**
     * Set when the side's next draw replaces a kong; it adds 0x10 to that draw's win flags.
     */
    boolean kongDraw;
    /**
     * Set when the player's next draw replaces a kong; it adds 0x10 to the win flags in
     * buildOptions.
     */
    boolean replacementDraw;
    ActionRecorder recorder;
    FanPack fanPack;
    /**
     * Static, so all games share the source reseeded by startRound.
     */
    static Random random;

    public void setScreen(GameScreen screen) {
        this.screen = screen;
    }

    void recordWin() {
        // endReason -1 marks a round that ran out of turns; 0 (player) and 1 (side) are wins and
        // get recorded.
        if (endReason != -1)
            recorder.addEntry(seed, endReason, scorer.score, scorer.fanCount, scorer.fans, scorer.handTileCount, scorer.handTiles, actionCount, actionLog);
    }

    public void loadTables(SingleMjMidlet midlet) {
        // The scoring tables are loaded into MahjongScorer's static state before scorer is
        // created, and any read failure ends the midlet.
        try {
            MahjongScorer.loadFanTable(midlet.getClass().getResourceAsStream("/res/fanlist.png"));
            MahjongScorer.expandExclusions();
            MahjongScorer.loadScoreRules(midlet.getClass().getResourceAsStream("/res/typeA.png"));
            MahjongScorer.loadPatternRules(midlet.getClass().getResourceAsStream("/res/typeB.png"));
            MahjongScorer.loadSimpleRules(midlet.getClass().getResourceAsStream("/res/typeD.png"));
            fanPack.load(midlet.getClass().getResourceAsStream("/res/FanShowPack.png"));
            scorer = new MahjongScorer();
        } catch (IOException e) {
            midlet.notifyDestroyed();
        }

        turnState = TURN_NONE;

        // The ten TurnOption objects are created once here and refilled by buildOptions, so this
        // must run before startRound.
        for (int i = 0; i < 10; i++)
            options[i] = new TurnOption();
    }

    public MahjongGame(SingleMjMidlet midlet) {
        // Hand arrays have 20 slots, discard arrays 25, and each meld kind 4 slots.
        handTiles = new byte[20];
        sideHand = new byte[20];
        playedTiles = new byte[25];
        claimFlags = new boolean[25];
        discardHistory = new byte[25];
        passedFlags = new boolean[25];

        chowMelds = new byte[4];
        pongMelds = new byte[4];
        exposedKongs = new byte[4];
        concealedKongs = new byte[4];

        chowSeqs = new byte[4];
        pongSeqs = new byte[4];
        kongSeqs = new byte[4];
        selfKongs = new byte[4];

        wallCounts = new byte[34];
        handCounts = new byte[34];
        sideCounts = new byte[34];

        optionCount = 0;
        optionIndex = 0;
        options = new TurnOption[10];

        seenTiles = new boolean[34];
        highlightDrawnTile = false;
        // Room for the longest round: the player's up to 20 discards, a real choice on each of the
        // computer's up to 20 discards, and the player's up to 4 kongs.
        actionLog = new byte[20 + 20 + 4];
        sound = null;
        highlightFlags = new boolean[14];

        recorder = new ActionRecorder();

        fanPack = new FanPack();
    }

    void startRound(int newSeed) {
        System.gc();

        // -1 asks for a clock-based seed in 0..9,999,999; the printed seed, fed back in, recreates
        // the same Random and so the same deal.
        seed = newSeed == -1 ? (int) (System.currentTimeMillis() % 10000000) : newSeed;
        System.out.println(seed);
        random = new Random(seed);
        actionCount = 0;
        winPending = false;

        // The wall is refilled before dealing, because drawTile takes from these counts.
        for (int i = 0; i < 34; i++)
            wallCounts[i] = 4;

        replacementDraw = false;
        kongDraw = true;
        dealHand();
        dealSideHand();
        turnState = TURN_SELF;
        needsHighlight = false;
        buildOptions();
    }

    /**
     * Cycles leftwards, with the drawn tile sitting right of the hand: with handSize 13 and a
     * drawn tile, cursor goes 0 → -1 → 12 → 11; without one, 0 → 12. Cursor -2 matches no branch
     * and stays.
     */
    void moveCursorLeft() {
        lastCursor = cursor;

        if (cursor > 0)
            --cursor;
        else if (cursor == -1)
            cursor = (byte) (handSize - 1);
        else if (cursor == 0)
            if (drawnTile == -1)
                cursor = (byte) (handSize - 1);
            else
                cursor = -1;

    }

    /**
     * Moves up or down a row of 7 tiles. With handSize 13, cursor 2 goes to 9, 9 back to 2, -1 to
     * 6, and 6 to -1 when a tile is drawn (6 + 7 equals handSize) or stays put otherwise. Hands of
     * 6 or fewer fit on one row and never jump.
     */
    void jumpCursorBack() {
        if (handSize <= 6)
            return;

        if (cursor <= 6 && cursor != -1)
            if (cursor + 6 + 1 == handSize && drawnTile != -1)
                cursor = -1;
            else if (cursor + 6 + 1 < handSize)
                cursor += 6 + 1;
            else
                ;
        else
            cursor = (byte) (cursor == -1 ? (handSize - (6 + 1)) : (cursor - (6 + 1)));
    }

    void jumpCursorPrev() {
        jumpCursorBack();
    }

    /**
     * Mirror of moveCursorLeft: with a drawn tile 12 → -1 → 0 for handSize 13, otherwise 12 → 0;
     * cursor -2 stays.
     */
    void moveCursorRight() {
        lastCursor = cursor;

        if (cursor < handSize - 1 && cursor >= 0)
            ++cursor;
        else if (cursor == -1)
            cursor = 0;
        else if (cursor == handSize - 1)
            if (drawnTile >= 0)
                cursor = -1;
            else
                cursor = 0;
    }

    /**
     * Wraps around the option list; a negative optionIndex is left alone.
     */
    void selectPrevOption() {
        if (optionIndex >= 0) {
            --optionIndex;

            if (optionIndex == -1)
                optionIndex = optionCount - 1;
        }

        updateHighlight();
    }

    void selectNextOption() {
        if (optionIndex >= 0) {
            ++optionIndex;

            if (optionIndex == optionCount)
                optionIndex = 0;
        }

        updateHighlight();
    }

    byte drawTile() {
        int rand;

        // nextInt() % 34 lies in -33..33 and its absolute value picks the kind (-5 → 5); the loop
        // retries until it hits a kind with copies left in the wall.
        do
            rand = (random.nextInt() % 34);

        while (wallCounts[rand < 0 ? -rand : rand] == 0);

        --wallCounts[rand < 0 ? -rand : rand];
        return (byte) (rand < 0 ? -rand : rand);
    }

    /**
     * Resets the player's meld counts, then deals 13 sorted tiles plus a 14th held as drawnTile;
     * cursor -1 starts on that drawn tile.
     */
    void dealHand() {
        playedCount = 0;
        kongCount = 0;
        concealedKongCount = 0;
        pongCount = 0;
        chowCount = 0;
        lastTile = -1;
        cursor = -1;
        handSize = 0;

        for (int i = 0; i < 34; i++)
            handCounts[i] = 0;

        for (int i = 0; i < 13; ++i) {
            byte tile = drawTile();
            insertHandTile(tile);
            // insertHandTile does not touch handCounts, so each caller counts the tile itself.
            ++handCounts[tile];
        }

        drawnTile = drawTile();
        ++handCounts[drawnTile];
    }

    /**
     * Insertion sort step: places t before the first tile that is not smaller and shifts the rest
     * right, so [2,5,5,9] plus 5 becomes [2,5,5,5,9].
     */
    void insertHandTile(byte t) {
        int pos = 0;

        for (; pos < handSize; pos++)
            if (handTiles[pos] < t)
                continue;
            else
                break;

        for (int i = handSize; i > pos; i--)
            handTiles[i] = handTiles[i - 1];

        handTiles[pos] = t;
        handSize++;
    }

    /**
     * Resets the side's melds and deals it 13 tiles with no drawn tile; the side draws in
     * playAiTurn.
     */
    void dealSideHand() {
        discardCount = 0;
        selfKongCount = 0;
        kongSeqCount = 0;
        pongSeqCount = 0;
        chowSeqCount = 0;
        activeTile = -1;
        sideHandSize = 0;

        for (int i = 0; i < 34; i++)
            sideCounts[i] = 0;

        for (int i = 0; i < 13; ++i) {
            byte tile = drawTile();
            insertSideTile(tile);
            ++sideCounts[tile];
        }
    }

    /**
     * Same ordered insert as insertHandTile, on the side hand; callers keep sideCounts.
     */
    void insertSideTile(byte tile) {
        int pos = 0;

        for (; pos < sideHandSize; pos++)
            if (sideHand[pos] < tile)
                continue;
            else
                break;

        for (int i = sideHandSize; i > pos; i--)
            sideHand[i] = sideHand[i - 1];

        sideHand[pos] = tile;
        sideHandSize++;
    }

    /**
     * Offers to turn each pong into a kong when its fourth copy is the drawn tile (position -1) or
     * sits in the hand (that hand index); executeOption reads the pong index back as tiles[1] and
     * updateHighlight reads the position as tiles[2].
     */
    void addExposedKongOptions() {
        for (int i = 0; i < pongCount; ++i) {
            if (pongMelds[i] == drawnTile)
                options[optionCount++].setMingGang(pongMelds[i], (byte) i, (byte) (-1));

            for (int j = 0; j < handSize; ++j) {
                if (pongMelds[i] == handTiles[j])
                    options[optionCount++].setMingGang(pongMelds[i], (byte) i, (byte) (j));
            }
        }
    }

    void addConcealedKongOptions() {
        // Four copies counted, the drawn tile included, allow a concealed kong.
        for (byte i = 0; i < 34; ++i) {
            if (handCounts[i] == 4) {
                options[optionCount++].setAnGang(i);
                System.out.println("Gang" + i);
            }
        }
    }

    boolean mustPass() {
        // type 6: pass, 0: win, 3/4/7: kong variants
        if (optionCount == 1 && options[0].action == TurnOption.DRAW) {
            return true;
        } else if (playedCount < 20)
            return false;
        else if (options[0].action != TurnOption.HU && options[0].action != TurnOption.GANG &&
                options[0].action != TurnOption.AN_GANG && options[0].action != TurnOption.MING_GANG)
            return true;

        return false;
    }

    /**
     * first true returns the first index of the tile, false the last; -1 if absent.
     */
    int findTileIndex(byte tile, boolean first) {
        if (first) {
            for (int i = 0; i < handSize; ++i)
                if (handTiles[i] == tile)
                    return i;
        } else {
            for (int i = handSize - 1; i >= 0; --i)
                if (handTiles[i] == tile)
                    return i;
        }

        return -1;
    }

    /**
     * Marks the hand tiles used by the selected option; it relies on the hand being sorted, so
     * copies of one kind sit next to each other.
     */
    void updateHighlight() {
        needsHighlight = false;

        if (turnState != TURN_CLAIM && turnState != TURN_SELF)
            return;

        highlightDrawnTile = false;

        for (int i = 0; i < handSize; ++i)
            highlightFlags[i] = false;

        TurnOption option = options[optionIndex];

        switch (option.action) {
            case TurnOption.CHI: // chow
                needsHighlight = true;
                // A chow's tiles[0] and tiles[1] are the two hand tiles, never the claimed one;
                // the last copy of the lower and the first copy of the higher are marked.
                int first = findTileIndex(option.tiles[0], false);
                highlightFlags[first] = true;
                int mid = findTileIndex(option.tiles[1], true);
                highlightFlags[mid] = true;
                break;

            case TurnOption.GANG: // kong on a discard
                needsHighlight = true;
                // The first copy plus the next two covers all three copies held, as the kong was
                // offered only with a count of 3.
                int kongFirst = findTileIndex(option.tiles[0], true);
                highlightFlags[kongFirst] = highlightFlags[kongFirst + 1] = highlightFlags[kongFirst + 2] = true;
                break;

            case TurnOption.AN_GANG: // concealed kong
                needsHighlight = true;
                int concealedKongFirst = findTileIndex(option.tiles[0], true);
                highlightFlags[concealedKongFirst] = highlightFlags[concealedKongFirst + 1] = highlightFlags[concealedKongFirst + 2] = true;

                // Four copies are expected; if the fourth is not in the sorted hand (it is the
                // drawn tile) highlightDrawnTile is set instead.
                if (concealedKongFirst + 3 < handSize && handTiles[concealedKongFirst + 3] == handTiles[concealedKongFirst])
                    highlightFlags[concealedKongFirst + 3] = true;
                else
                    highlightDrawnTile = true;
                break;

            case TurnOption.PENG: // pong
                needsHighlight = true;
                int pongFirst = findTileIndex(option.tiles[0], true);
                highlightFlags[pongFirst] = highlightFlags[pongFirst + 1] = true;
                break;

            case TurnOption.MING_GANG: // kong added to a pong
                needsHighlight = true;

                // Position -1 means the fourth tile is the drawn tile, and nothing in the hand is
                // marked.
                if (option.tiles[2] != -1)
                    highlightFlags[option.tiles[2]] = true;

                break;
        }
    }

    /**
     * Rebuilds the option list for turnState and always ends with a fallback entry (PLAY or DRAW)
     * last, so optionCount is at least 1 and optionIndex 0 is valid.
     */
    void buildOptions() {
        optionCount = 0;
        optionIndex = 0;

        if (turnState == TURN_SELF) {
            // Win flags: 0x10 after a kong replacement, 8 once the player has made 20 discards,
            // 0x20 when no copy of the drawn kind is left in the wall or the side hand.
            byte flags = 0;

            if (replacementDraw)
                flags |= 0x10;

            if (playedCount == 20)
                flags |= 8;

            if (drawnTile != -1 && wallCounts[drawnTile] == 0 && sideCounts[drawnTile] == 0)
                flags |= 0x20;

            if (scorer.checkWin(handCounts, drawnTile, flags, chowCount, pongCount, kongCount, concealedKongCount,
                    chowMelds, pongMelds, exposedKongs, concealedKongs)) {
                lastPlayer = 0;
                options[optionCount++].setHu();
            }

            addConcealedKongOptions();
            addExposedKongOptions();
            options[optionCount++].setPlay();
        } else if (turnState == TURN_CLAIM) {

            // activeTile is -1 after a kong, which leaves DRAW as the only option and makes
            // passing draw the replacement tile.
            if (activeTile != -1) {
                byte flags;

                // 1 is the base flag for winning on a discard, 3 when it is the side's 20th
                // discard.
                if (discardCount == 20)
                    flags = 3;
                else
                    flags = 1;

                if (activeTile != -1 && wallCounts[activeTile] == 0 && sideCounts[activeTile] == 0)
                    flags |= 0x20;

                if (scorer.checkWin(handCounts, activeTile, flags, chowCount, pongCount, kongCount, concealedKongCount,
                        chowMelds, pongMelds, exposedKongs, concealedKongs)) {
                    lastPlayer = 1;
                    options[optionCount++].setHu();
                }

                // Holding three copies offers both GANG and PENG, since the next check also
                // passes.
                if (handCounts[activeTile] == 3)
                    options[optionCount++].setGang(activeTile);

                if (handCounts[activeTile] >= 2)
                    options[optionCount++].setPeng(activeTile);

                // Kinds 27 and up are never chowed; below that, each run of 9 is a suit. For
                // activeTile 4 the three chows tried are 4-5-6, 2-3-4 and 3-4-5, each stored by
                // its lowest tile in the third argument.
                if (activeTile < 27) {
                    if (activeTile % 9 < 7 && handCounts[activeTile + 1] > 0 && handCounts[activeTile + 2] > 0)
                        options[optionCount++].setChi((byte) (activeTile + 1), (byte) (activeTile + 2), activeTile);

                    if (activeTile % 9 > 1 && handCounts[activeTile - 1] > 0 && handCounts[activeTile - 2] > 0)
                        options[optionCount++].setChi((byte) (activeTile - 2), (byte) (activeTile - 1), (byte) (activeTile - 2));

                    if (activeTile % 9 > 0 && activeTile % 9 < 8 && handCounts[activeTile - 1] > 0 && handCounts[activeTile + 1] > 0)
                        options[optionCount++].setChi((byte) (activeTile - 1), (byte) (activeTile + 1), (byte) (activeTile - 1));
                }
            }

            options[optionCount++].setDraw();
        }

        updateHighlight();
    }

    void discardTile() {
        // A hand tile is discarded: the gap is closed, then the drawn tile, if any, takes its
        // sorted place. Hand [1,3,7] with drawn 5 and cursor 1 discards 3 and becomes [1,5,7].
        if (cursor >= 0) {
            byte discardedTile = handTiles[cursor];
            --handCounts[discardedTile];

            for (int pos = cursor; pos < handSize - 1; ++pos)
                handTiles[pos] = handTiles[pos + 1];

            --handSize;

            if (drawnTile >= 0)
                insertHandTile(drawnTile);

            claimFlags[playedCount] = true;
            lastTile = discardedTile;
            playedTiles[playedCount++] = discardedTile;
        } else if (cursor == -1) {
            lastTile = drawnTile;
            claimFlags[playedCount] = true;
            playedTiles[playedCount++] = drawnTile;
            --handCounts[drawnTile];
        }

        actionLog[actionCount++] = (byte) cursor;
        drawnTile = -1;
        // -2 clears the selection until the next draw or claim.
        cursor = -2;
    }

    /**
     * Regenerates the sorted hand from handCounts, folding in any drawn tile: kind 2 twice and
     * kind 5 once give [2,2,5].
     */
    void rebuildHand() {
        handSize = 0;

        for (byte i = 0; i < 34; ++i) {
            for (int j = 0; j < handCounts[i]; ++j) {
                handTiles[handSize++] = i;
            }
        }

        drawnTile = -1;
        cursor = -2;
    }

    void executeOption() {
        if (turnState == TURN_SELF) {
            TurnOption option = options[optionIndex];

            switch (option.action) {
                case TurnOption.HU: // win
                    turnState = TURN_END;
                    endReason = 0;
                    actionLog[actionCount++] = (byte) (50 + optionIndex);
                    break;

                // The discard is now in lastTile for tryClaimLast on the side's turn.
                case TurnOption.PLAY: // discard
                    discardTile();
                    turnState = TURN_NEXT;
                    replacementDraw = false;
                    break;

                case TurnOption.AN_GANG: // concealed kong
                    // All four counts go, the drawn copy included; TURN_CLAIM with activeTile -1
                    // then offers only DRAW, which brings the replacement tile flagged by
                    // replacementDraw.
                    concealedKongs[concealedKongCount++] = option.tiles[0];
                    System.out.println("Angang " + option.tiles[0]);
                    handCounts[option.tiles[0]] -= 4;
                    rebuildHand();
                    turnState = TURN_CLAIM;
                    activeTile = -1;
                    replacementDraw = true;
                    actionLog[actionCount++] = (byte) (50 + optionIndex);
                    break;

                // Only the fourth copy leaves the hand; the pong becomes an exposed kong and
                // pongMelds closes the gap, so pongs [3,9,20] upgraded at index 1 become [3,20].
                case TurnOption.MING_GANG: // kong added to a pong
                    exposedKongs[kongCount++] = option.tiles[0];
                    handCounts[option.tiles[0]]--;
                    rebuildHand();
                    turnState = TURN_CLAIM;
                    replacementDraw = true;

                    for (int i = option.tiles[1]; i < pongCount - 1; i++)
                        pongMelds[i] = pongMelds[i + 1];

                    pongCount--;
                    activeTile = -1;
                    actionLog[actionCount++] = (byte) (50 + optionIndex);
                    break;
            }

            if (screen.ready && option.action != TurnOption.DRAW) {
                afterOption();
            }

        } else if (turnState == TURN_CLAIM) {
            TurnOption option = options[optionIndex];

            // After 20 player discards, anything but a win ends the round as exhausted (endReason
            // -1).
            if (playedCount >= 20 && option.action != TurnOption.HU) {
                turnState = TURN_END;
                endReason = -1;
                return;
            }

            switch (option.action) {
                case TurnOption.HU: // win
                    turnState = TURN_END;
                    endReason = 0;
                    actionLog[actionCount++] = (byte) (50 + optionIndex);
                    break;

                case TurnOption.CHI: // chow
                    // extra is the chow's lowest tile; only the two hand tiles leave handCounts,
                    // since the claimed tile was never counted there.
                    chowMelds[chowCount++] = option.extra;
                    handCounts[option.tiles[0]]--;
                    handCounts[option.tiles[1]]--;
                    rebuildHand();
                    // The player then has no drawn tile and must discard from the hand, so cursor
                    // starts at 0.
                    turnState = TURN_SELF;
                    cursor = 0;
                    replacementDraw = false;
                    passedFlags[discardCount - 1] = false;
                    actionLog[actionCount++] = (byte) (50 + optionIndex);
                    break;

                case TurnOption.GANG: // kong on a discard
                    exposedKongs[kongCount++] = option.tiles[0];
                    handCounts[option.tiles[0]] -= 3;
                    rebuildHand();
                    activeTile = -1;
                    turnState = TURN_CLAIM;
                    passedFlags[discardCount - 1] = false;
                    replacementDraw = true;
                    actionLog[actionCount++] = (byte) (50 + optionIndex);
                    break;

                case TurnOption.PENG: // pong
                    pongMelds[pongCount++] = option.tiles[0];
                    handCounts[option.tiles[0]] -= 2;
                    rebuildHand();
                    turnState = TURN_SELF;
                    cursor = 0;
                    replacementDraw = false;
                    passedFlags[discardCount - 1] = false;
                    actionLog[actionCount++] = (byte) (50 + optionIndex);
                    break;

                case TurnOption.DRAW: // pass
                    // Passing draws the next tile, or the replacement after a kong.
                    drawReplacementTile();
                    turnState = TURN_SELF;

                    // A forced pass (DRAW as the only option) is not logged, matching the log's
                    // sizing.
                    if (optionCount > 1)
                        actionLog[actionCount++] = (byte) (50 + optionIndex);

                    break;
            }

            if (screen.ready && option.action != TurnOption.DRAW) {
                afterOption();
            }

            // Cleared so the same discard can't be claimed again.
            activeTile = -1;
        } else if (turnState == TURN_WAIT) {
        }
    }

    void afterOption() {
    }

    /**
     * Removes the first copy of t and its count; if t is absent nothing changes.
     */
    void removeSideTile(byte t) {
        for (byte i = 0; i < sideHandSize; i++) {
            if (sideHand[i] == t) {
                byte removed = sideHand[i];

                for (int j = i; j < sideHandSize - 1; j++)
                    sideHand[j] = sideHand[j + 1];

                --sideCounts[removed];
                --sideHandSize;
                return;
            }
        }
    }

    /**
     * Lets the side react to the player's last discard in the order win, kong, pong, then the
     * first chow that fits. It returns true only for a pong or chow, after which playAiTurn skips
     * drawing and goes straight to discarding. It returns false after a win (turnState END), a
     * kong (kongDraw set, so the replacement draw is flagged) or no claim.
     */
    boolean tryClaimLast() {
        // Cleared first, so a draw counts as a kong replacement only when the kong branch below
        // sets it again.
        kongDraw = false;

        if (lastTile < 0)
            return false;

        int winFlags;

        if (playedCount == 20)
            winFlags = 3;
        else
            winFlags = 1;

        if (scorer.checkWin(sideCounts, lastTile, (byte) winFlags, chowSeqCount,
                pongSeqCount, kongSeqCount, selfKongCount, chowSeqs, pongSeqs, kongSeqs, selfKongs)) {
            turnState = TURN_END;
            endReason = 1;
            return false;
        }

        if (sideCounts[lastTile] == 3) {
            kongSeqs[kongSeqCount++] = lastTile;
            removeSideTile(lastTile);
            removeSideTile(lastTile);
            removeSideTile(lastTile);
            // The claimed discard is taken out of the player's discard display.
            claimFlags[playedCount - 1] = false;
            kongDraw = true;
            return false;
        }

        if (sideCounts[lastTile] == 2) {
            pongSeqs[pongSeqCount++] = lastTile;
            removeSideTile(lastTile);
            removeSideTile(lastTile);
            claimFlags[playedCount - 1] = false;
            return true;
        } else if (lastTile >= 27)
            return false;

        // For lastTile 13 (13 % 9 = 4) the chows tried are 13-14-15, 11-12-13, then 12-13-14, each
        // stored by its lowest tile.
        if (lastTile % 9 < 7 && sideCounts[lastTile + 1] > 0 && sideCounts[lastTile + 2] > 0) {
            chowSeqs[chowSeqCount++] = lastTile;
            removeSideTile((byte) (lastTile + 1));
            removeSideTile((byte) (lastTile + 2));
            claimFlags[playedCount - 1] = false;
            return true;
        } else if (lastTile % 9 > 1 && sideCounts[lastTile - 1] > 0 && sideCounts[lastTile - 2] > 0) {
            chowSeqs[chowSeqCount++] = (byte) (lastTile - 2);
            removeSideTile((byte) (lastTile - 1));
            removeSideTile((byte) (lastTile - 2));
            claimFlags[playedCount - 1] = false;
            return true;
        } else if (lastTile % 9 > 0 && lastTile % 9 < 8 && sideCounts[lastTile - 1] > 0 && sideCounts[lastTile + 1] > 0) {
            chowSeqs[chowSeqCount++] = (byte) (lastTile - 1);
            removeSideTile((byte) (lastTile - 1));
            removeSideTile((byte) (lastTile + 1));
            claimFlags[playedCount - 1] = false;
            return true;
        }

        return false;
    }

    /**
     * Takes the first kind with four copies in the side hand as a concealed kong and flags the
     * next draw as a replacement.
     */
    boolean trySideKong() {
        kongDraw = false;

        for (int i = 0; i < sideHandSize; ++i) {
            if (sideCounts[sideHand[i]] == 4) {
                byte kongTile = sideHand[i];
                selfKongs[selfKongCount++] = kongTile;
                removeSideTile(kongTile);
                removeSideTile(kongTile);
                removeSideTile(kongTile);
                removeSideTile(kongTile);
                kongDraw = true;
                return true;
            }
        }

        return false;
    }

    /**
     * Side turn: claim the player's discard or draw, then show the board and discard.
     */
    void playAiTurn() {
        if (!tryClaimLast()) {
            if (turnState == TURN_END)
                return;

            byte tempFlags;
            boolean noMoves = false;

            // Draws until the side neither wins nor keeps kongs coming: a tile matching a pong
            // upgrades it and draws again, and a completed set of four becomes a concealed kong
            // and draws again.
            while (!noMoves) {
                pickedTile = drawTile();
                // The side has passed on the player's discard, so it is no longer claimable.
                lastTile = -1;
                ++sideCounts[pickedTile];
                tempFlags = 0;

                if (kongDraw)
                    tempFlags |= 0x10;

                if (discardCount == 20)
                    tempFlags |= 8;

                // 0x20 here checks the player's hand, since the side can't see those copies.
                if (pickedTile != -1 && wallCounts[pickedTile] == 0 && handCounts[pickedTile] == 0)
                    tempFlags |= 0x20;

                if (scorer.checkWin(sideCounts, pickedTile, tempFlags, chowSeqCount,
                        pongSeqCount, kongSeqCount, selfKongCount, chowSeqs, pongSeqs, kongSeqs, selfKongs)) {
                    insertSideTile(pickedTile);
                    turnState = TURN_END;
                    endReason = 1;
                    return;
                }

                int pongIdx;

                for (pongIdx = 0; pongIdx < pongSeqCount && pongSeqs[pongIdx] != pickedTile; pongIdx++)
                    ;

                if (pongIdx < pongSeqCount) {
                    kongSeqs[kongSeqCount++] = pickedTile;
                    // The tile goes into the kong rather than the hand, so its count is taken
                    // back.
                    --sideCounts[pickedTile];

                    for (int i = pongIdx; i < pongSeqCount - 1; i++)
                        pongSeqs[i] = pongSeqs[i + 1];

                    --pongSeqCount;
                    kongDraw = true;
                } else {
                    insertSideTile(pickedTile);

                    if (trySideKong())
                        continue;

                    noMoves = true;
                }
            }
        }

        // Repaints and pauses 500 ms so the player sees the draw before the discard.
        MjGameCanvas.getInstance().repaint();
        MjGameCanvas.getInstance().serviceRepaints();

        try {
            Thread.sleep(500L);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (screen.ready) {
            afterOption();
        }

        if (turnState == TURN_END)
            return;

        if (discardCount >= 20) {
            turnState = TURN_END;
            endReason = -1;
        }

        // The scorer picks the discard kind from counts, and its first copy in the sorted hand is
        // removed.
        byte discard = scorer.chooseDiscard(sideCounts);
        byte discardIdx;

        for (discardIdx = 0; discardIdx < sideHandSize; discardIdx++) {
            if (sideHand[discardIdx] == discard)
                break;
        }

        --sideCounts[discard];
        activeTile = discard;
        // Marked as an open discard; executeOption clears it when the player claims it.
        passedFlags[discardCount] = true;
        discardHistory[discardCount++] = discard;

        for (int i = discardIdx; i < sideHandSize - 1; i++)
            sideHand[i] = sideHand[i + 1];

        --sideHandSize;
        turnState = winPending ? TURN_WAIT : TURN_CLAIM;
    }

    /**
     * Cursor -1 preselects the new tile for discarding.
     */
    void drawReplacementTile() {
        drawnTile = drawTile();
        ++handCounts[drawnTile];
        cursor = -1;
    }
}
