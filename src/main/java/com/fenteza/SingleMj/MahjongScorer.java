/*
 * Scores a mahjong hand from 34 tile counts, indices 0–26 being three suits of nine ranks and
 * 27–33 honors. Static loaders fill the fan names, points and exclusion lists, then the group,
 * pattern and score rule tables, and must run before any instance call; loadPatternRules also
 * builds the suit templates that scoring reads. checkWin copies the counts, adds melded groups to
 * workCounts and runs a backtracking split search over handCounts. Each winning split found runs
 * scoreFans, whose steps record fans through addFan into fanState. buildResultTiles then turns
 * fanState into the fan list and score. chooseDiscard reuses the same fields and a second search
 * to pick a tile to throw.
 */
package com.fenteza.SingleMj;

import com.fenteza.widget.tokenizer.TokenReader;
import java.io.InputStream;

public class MahjongScorer {
	/**
	 * Size of every per-fan table, so fan ids from the loaded tables must lie in 0..81; id 0 is
	 * never listed as a result.
	 */
	static final int MAX_FAN_ID = 82;
	static final byte KIND_NONE = 0;
	static final byte KIND_SINGLE = 1;
	static final byte KIND_TRIPLE = 3;
	static final byte KIND_FIVE = 5;
	static final byte KIND_EIGHT = 8;
	static final byte KIND_SIXTEEN = 16;
	static final byte KIND_THIRTYTWO = 32;
	static final int FLAG_PONGS = 64;
	static final int FLAG_TRIPLETS = 32;
	static final int FLAG_KONGS = 16;
	static final int FLAG_CONCEALED_KONGS = 8;
	static final int FLAG_CHOWS = 4;
	static final int FLAG_SEQUENCES = 2;
	static final int FLAG_PAIRS = 1;
	// 1 = fan awarded, -1 = fan excluded by an awarded fan
	byte[] fanState = new byte[MAX_FAN_ID];
	boolean won;
	/**
	 * Concealed tiles only, per tile index; both searches take groups out of it and put them back,
	 * so it is unchanged after a search returns.
	 */
	byte[] handCounts = new byte[34];
	/**
	 * Concealed tiles plus every melded chow, pung, kong and concealed kong; most whole-hand fan
	 * checks read this, not handCounts.
	 */
	byte[] workCounts = new byte[34];
	/**
	 * Starting tile of each chow; the winning search also pushes here the chow it treats as
	 * completed by the winning tile, so up to four entries are used.
	 */
	byte[] chowStarts = new byte[4];
	byte[] pongTiles = new byte[4];
	byte[] kongTiles = new byte[4];
	byte[] concealedKongTiles = new byte[4];
	byte[] pairTiles = new byte[7];
	byte[] sequenceBuffer = new byte[4];
	byte[] tripletBuffer = new byte[4];
	byte chowCount;
	byte pongCount;
	byte kongCount;
	byte concealedKongCount;
	// the chows, pungs and kongs melded before the win, which the search does not count
	byte meldCount;
	byte pairCount;
	byte sequenceCount;
	byte tripletCount;
	/**
	 * handCounts expanded in ascending tile order; the searches walk it by position and skip
	 * copies already used.
	 */
	byte[] sortedHand = new byte[14];
	byte handSize;
	byte winTile;
	byte winFlags;
	static byte ruleCount;
	/**
	 * Rows of fan id, group flag mask, tile category, minimum count, pair category (or -1), read
	 * by applyFlagRules.
	 */
	static byte[][] scoreRules = new byte[100][5];
	static byte patternCount;
	/**
	 * Rows of fan id, source table (0 for sequences, else triplets), template kind, row count and
	 * rank step, read by matchPatterns.
	 */
	static byte[][] patternRules = new byte[100][5];
	/**
	 * Template sets indexed by kind minus one; each row gives, for each matched rank row, the suit
	 * column (1..3) that must be nonzero.
	 */
	static byte[][][] patternTemplates;
	/**
	 * Indexed by starting rank 0..8; column 0 is the total over suits and columns 1..3 count per
	 * suit, as filled by countTileSuits.
	 */
	byte[][] sequenceCounts = new byte[9][4];
	byte[][] tripletCounts = new byte[9][4];
	static byte ruleEntryCount;
	/**
	 * Rows of fan id and tile category; applyRuleTable awards the fan when every held tile falls
	 * in the category.
	 */
	static byte[][] groupRules = new byte[20][2];
	static String[] fanNames = new String[MAX_FAN_ID];
	/**
	 * Points per fan id, summed into score by buildResultTiles.
	 */
	static byte[] fanPoints = new byte[MAX_FAN_ID];
	/**
	 * Slot 0 holds how many ids follow; slots from 1 hold the excluded fan ids, which
	 * expandExclusions extends.
	 */
	static byte[][] fanExclusions = new byte[MAX_FAN_ID][20];
	public byte handTileCount;
	public byte[] handTiles = new byte[20];
	public byte fanCount;
	public byte[] fans = new byte[100];
	public int score;
	private boolean evaluating;
	public int fanTotal;
	public byte[] unusedBuffer = new byte[4];
	private byte[] discardCandidates = new byte[14];
	private byte candidateCount = 0;
	private byte[] searchBuffer = new byte[14];
	private byte searchDepth = 0;
	/**
	 * True while the winning tile is in the hand but not yet placed in a group; a split ending
	 * with it still true is rejected.
	 */
	private boolean winTileHeld;
	private byte[] suitGroupCounts = new byte[3];
	private byte[] groupSuitCounts = new byte[3];
	private boolean[] suitDragonFlags = new boolean[3];
	private byte[][] suitRunFlags = new byte[3][4];
	private byte[][] patternRows = new byte[9][];

	/**
	 * Linear scan of the loaded names; an unknown name yields -1, which the rule loaders store
	 * as-is and the scorers skip when it is not positive.
	 */
	static byte fanIdOf(String name) {
		for (byte id = 0; id < MAX_FAN_ID; id++)
			if (fanNames[id] != null && fanNames[id].equals(name))
				return id;
		return -1;
	}

	/**
	 * Reads lines of a fan name and a category until a line whose first token is "-1";
	 * ruleEntryCount is not reset, so each call appends, and any exception is printed, keeping the
	 * rows read so far.
	 */
	static void loadSimpleRules(InputStream stream) {
		try {
			LineReader reader = new LineReader(stream);
			while (true) {
				String line = reader.readLine();
				TokenReader tokens = new TokenReader(line);
				String name = tokens.nextToken();
				// The "-1" line ends the table; a stream that ends without it reaches the catch
				// block instead.
				if (name.equals("-1"))
					break;
				groupRules[ruleEntryCount][0] = fanIdOf(name);
				groupRules[ruleEntryCount][1] = tokens.nextByte();
				ruleEntryCount++;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds patternTemplates before reading the stream, so the templates exist even when reading
	 * fails.
	 */
	static void loadPatternRules(InputStream stream) {
		// Kind 1: template row i names suit i+1 in every column, so all matched rows must share
		// one suit.
		patternTemplates = new byte[3][][];
		patternTemplates[0] = new byte[3][7];
		for (int i = 0; i < 3; i++)
			for (int col = 0; col < 7; col++)
				patternTemplates[0][i][col] = (byte)(i + 1);

		// Kind 2: the ordered suit pairs (1,2), (1,3) and (2,3), so two rows lie in different
		// suits with the first in the lower suit.
		patternTemplates[1] = new byte[3][2];
		patternTemplates[1][0][0] = 1;
		patternTemplates[1][0][1] = 2;
		patternTemplates[1][1][0] = 1;
		patternTemplates[1][1][1] = 3;
		patternTemplates[1][2][0] = 2;
		patternTemplates[1][2][1] = 3;
		patternTemplates[2] = new byte[6][3];
		// all orderings of the three suits
		int row = 0;
		for (int first_suit = 1; first_suit <= 3; first_suit++)
			for (int second_suit = 1; second_suit <= 3; second_suit++) {
				if (first_suit == second_suit)
					continue;
				for (int third_suit = 1; third_suit <= 3; third_suit++)
					if (third_suit != first_suit && third_suit != second_suit) {
						patternTemplates[2][row][0] = (byte)first_suit;
						patternTemplates[2][row][1] = (byte)second_suit;
						patternTemplates[2][row][2] = (byte)third_suit;
						row++;
					}
			}

		// Reading restarts at row 0, so a second call replaces earlier rows rather than appending.
		patternCount = 0;
		try {
			LineReader reader = new LineReader(stream);
			while (true) {
				String line = reader.readLine();
				TokenReader tokens = new TokenReader(line);
				String name = tokens.nextToken();
				if (name.equals("-1"))
					break;
				patternRules[patternCount][0] = fanIdOf(name);
				patternRules[patternCount][1] = tokens.nextByte();
				patternRules[patternCount][2] = tokens.nextByte();
				patternRules[patternCount][3] = tokens.nextByte();
				patternRules[patternCount][4] = tokens.nextByte();
				patternCount++;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same line format as loadPatternRules with four numeric fields after the name; the count is
	 * reset so rows are replaced.
	 */
	static void loadScoreRules(InputStream stream) {
		ruleCount = 0;
		try {
			LineReader reader = new LineReader(stream);
			while (true) {
				String line = reader.readLine();
				TokenReader tokens = new TokenReader(line);
				String name = tokens.nextToken();
				if (name.equals("-1"))
					break;
				scoreRules[ruleCount][0] = fanIdOf(name);
				scoreRules[ruleCount][1] = tokens.nextByte();
				scoreRules[ruleCount][2] = tokens.nextByte();
				scoreRules[ruleCount][3] = tokens.nextByte();
				scoreRules[ruleCount][4] = tokens.nextByte();
				ruleCount++;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// First section: index, name and optional value; second section: the fans each fan excludes.
	static void loadFanTable(InputStream stream) {
		// Both sections share one reader and each ends with a "-1" line, so the second section
		// starts right after the first terminator.
		try {
			LineReader reader = new LineReader(stream);
			// A line without a point value reuses the last value read; before any value the
			// default is -1.
			byte lastValue = -1;
			while (true) {
				String line = reader.readLine();
				TokenReader tokens = new TokenReader(line);
				int index = Integer.parseInt(tokens.nextToken());
				if (index == -1)
					break;
				fanNames[index] = tokens.nextToken();
				// Example: lines "5 A 8" then "6 B" give fans 5 and 6 eight points each.
				if (tokens.hasMoreTokens())
					lastValue = Byte.parseByte(tokens.nextToken());
				fanPoints[index] = lastValue;
			}

			// Each line names a fan and then the names it excludes; the count goes into slot 0
			// after the ids are written.
			while (true) {
				String line = reader.readLine();
				TokenReader tokens = new TokenReader(line);
				String name = tokens.nextToken();
				if (name.equals("-1"))
					break;
				byte fan = fanIdOf(name);
				int count = 0;
				while (tokens.hasMoreTokens())
					fanExclusions[fan][1 + count++] = fanIdOf(tokens.nextToken());
				fanExclusions[fan][0] = (byte)count;
			}

			stream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * Appends to each fan's list the lists of the fans it excludes, so one addFan marks the full
	 * implied set; run it after loadFanTable.
	 */
	static void expandExclusions() {
		for (int fan = MAX_FAN_ID - 1; fan >= 1; fan--) {
			int count = fanExclusions[fan][0];
			// count grows inside this loop and the bound is rechecked, so appended ids are
			// expanded in turn; fans are visited from the highest id down, so a member with a
			// higher id already carries its own expanded list.
			for (int slot = 1; slot <= count; slot++) {
				byte member = fanExclusions[fan][slot];
				if (member >= 1) {
					byte memberCount = fanExclusions[member][0];
					for (int pos = 1; pos <= memberCount; pos++)
						fanExclusions[fan][1 + count++] = fanExclusions[member][pos];
				}
			}
			fanExclusions[fan][0] = (byte)count;
		}
	}

	/**
	 * counts must hold 34 entries; the result is a random choice among the best candidates, and
	 * handCounts, workCounts and sortedHand are overwritten.
	 */
	public byte chooseDiscard(byte[] counts) {
		handSize = 0;
		for (byte tile = 0; tile < 34; tile++)
			workCounts[tile] = handCounts[tile] = counts[tile];
		for (byte tile = 0; tile < 34; tile++)
			for (int copy = 0; copy < handCounts[tile]; copy++)
				sortedHand[handSize++] = tile;
		pairCount = 0;
		candidateCount = 0;
		// isolated single tiles are discarded first
		for (int pos = 0; pos < handSize; pos++) {
			byte tile = sortedHand[pos];
			if (handCounts[tile] == 0)
				continue;
			if (handCounts[tile] >= 2)
				continue;
			if (tile < 27 && tile % 9 > 0 && handCounts[tile - 1] > 0)
				continue;
			if (tile < 27 && tile % 9 < 8 && handCounts[tile + 1] > 0)
				continue;
			discardCandidates[candidateCount++] = tile;
		}

		// With no isolated single, the search finds the smallest set of tiles left over once a
		// triplet, one pair and sequences are taken out.
		if (candidateCount == 0) {
			searchDepth = 0;
			searchDiscards(0, handSize);
		}
		if (candidateCount == 1)
			return discardCandidates[0];
		// nextInt() can be negative and so can the remainder, hence the sign flip below; for
		// example -7 % 3 is -1, giving pick 1.
		int pick = MahjongGame.random.nextInt() % candidateCount;
		if (pick < 0)
			pick = -pick;
		return discardCandidates[pick];
	}

	/**
	 * chowArr, pongArr, kongArr and concealedKongArr give starting tiles of the melded groups,
	 * used up to the given counts; returns whether a win was found and, if so, fills handTiles,
	 * fans and score.
	 */
	public boolean checkWin(byte[] counts, byte winTile, byte flags, byte chowCount_, byte pongCount_, byte kongCount_,
			byte concealedKongCount_, byte[] chowArr, byte[] pongArr, byte[] kongArr, byte[] concealedKongArr) {
		// While evaluating is set, every winning split found is scored, so fans from several
		// splits accumulate in fanState.
		evaluating = true;
		handSize = 0;
		won = false;
		handTileCount = 0;
		fanCount = 0;
		this.winTile = winTile;
		winFlags = flags;
		// Both copies start from the caller's counts; the caller's array is never changed.
		for (byte idx = 0; idx < 34; idx++)
			workCounts[idx] = handCounts[idx] = counts[idx];
		// an odd flag value adds the winning tile to the hand
		if (winFlags % 2 == 1) {
			handCounts[this.winTile]++;
			workCounts[this.winTile]++;
			winTileHeld = true;
		} else
			winTileHeld = false;
		// sortedHand is built after the winning tile is added so the search sees it among the
		// concealed tiles.
		for (byte idx = 0; idx < 34; idx++)
			for (int copy = 0; copy < handCounts[idx]; copy++)
				sortedHand[handSize++] = idx;
		for (int i = 0; i < MAX_FAN_ID; i++)
			fanState[i] = 0;
		// Melded groups enter workCounts only, never handCounts, so the search splits just the
		// concealed tiles.
		chowCount = chowCount_;
		for (byte idx = 0; idx < chowCount; idx++) {
			chowStarts[idx] = chowArr[idx];
			workCounts[chowArr[idx]]++;
			workCounts[chowArr[idx] + 1]++;
			workCounts[chowArr[idx] + 2]++;
		}
		pongCount = pongCount_;
		for (byte idx = 0; idx < pongCount; idx++) {
			pongTiles[idx] = pongArr[idx];
			workCounts[pongArr[idx]] += 3;
		}
		kongCount = kongCount_;
		for (byte idx = 0; idx < kongCount; idx++) {
			kongTiles[idx] = kongArr[idx];
			workCounts[kongArr[idx]] += 4;
		}
		concealedKongCount = concealedKongCount_;
		// Concealed kongs are left out of this count, so a hand whose only groups are concealed
		// kongs still counts as having no melds.
		meldCount = (byte)(chowCount_ + pongCount_ + kongCount_);
		for (byte idx = 0; idx < concealedKongCount; idx++) {
			concealedKongTiles[idx] = concealedKongArr[idx];
			// Concealed kongs add four copies to workCounts, as a kong does.
			workCounts[concealedKongArr[idx]] += 4;
		}
		pairCount = 0;
		sequenceCount = 0;
		won = false;
		// Each winning split calls scoreFans as soon as it is found, so fanState collects fans
		// over every split.
		searchWinningHand(0, handSize);
		// Runs even when the search found no split, and any fan it adds sets won, so a hand
		// matching one of these shapes wins without a standard split.
		addSuitFans();
		if (won) {
			addFanNames(flags);
			buildResultTiles();
		}
		return won;
	}

	/**
	 * Lists the full hand from workCounts, melds included, then gathers every fan marked 1 and
	 * sums their points.
	 */
	void buildResultTiles() {
		handTileCount = 0;
		for (byte tile = 0; tile < 34; tile++)
			for (int i = 0; i < workCounts[tile]; i++)
				handTiles[handTileCount++] = tile;
		fanCount = 0;
		score = 0;
		for (int i = 1; i < MAX_FAN_ID; i++) {
			if (fanState[i] != 1)
				continue;
			fans[fanCount++] = (byte)i;
			score += fanPoints[i];
		}
		// With no fan awarded, the fan named by this escaped string is added and counted so the
		// result is never empty.
		if (fanCount == 0) {
			byte noFan = fanIdOf("\u65e0\u756a\u548c");
			addFan(noFan);
			fans[fanCount++] = noFan;
			score += fanPoints[noFan];
		}
	}

	/**
	 * Records in searchBuffer the tiles left over; at a leaf the set replaces the best one when it
	 * is smaller or when none has been recorded yet.
	 */
	void searchDiscards(int pos, int remaining) {
		byte tile;
		if (remaining == 0) {
			// Any split reaching zero remaining tiles counts, whatever the number of pairs,
			// because pairCount here only limits pairs to one.
			if (candidateCount == 0 || candidateCount > searchDepth) {
				candidateCount = searchDepth;
				for (int idx = 0; idx < searchDepth; idx++)
					discardCandidates[idx] = searchBuffer[idx];
			}
			return;
		}
		if (handCounts[sortedHand[pos]] > 0) {
			tile = sortedHand[pos];
			// Only a tile with exactly three copies is tried as a triplet, so four copies are
			// split as a pair plus leftovers or sequences.
			if (handCounts[tile] == 3 && remaining >= 3) {
				handCounts[tile] -= 3;
				searchDiscards(pos + 3, remaining - 3);
				handCounts[tile] += 3;
			}
			if (handCounts[tile] >= 2 && remaining >= 2 && pairCount == 0) {
				pairTiles[pairCount++] = tile;
				handCounts[tile] -= 2;
				searchDiscards(pos + 2, remaining - 2);
				handCounts[tile] += 2;
				pairCount--;
			}
			// tile % 9 <= 6 keeps the run inside one suit: index 7 (rank 8) cannot start a
			// sequence, since 7, 8, 9 would cross into the next suit.
			if (tile < 27 && tile % 9 <= 6 && handCounts[tile + 1] > 0 && handCounts[tile + 2] > 0 && remaining >= 3) {
				handCounts[tile]--;
				handCounts[tile + 1]--;
				handCounts[tile + 2]--;
				// The position advances by one, not three, because further copies of tile may
				// remain at the next position.
				searchDiscards(pos + 1, remaining - 3);
				handCounts[tile]++;
				handCounts[tile + 1]++;
				handCounts[tile + 2]++;
			}
			// Treating tile as a leftover is tried last, so group-forming branches fill the best
			// set first.
			searchBuffer[searchDepth++] = tile;
			handCounts[tile]--;
			// Pruning: a branch already as large as the best set cannot improve it and is not
			// explored.
			if (candidateCount == 0 || candidateCount > searchDepth)
				searchDiscards(pos + 1, remaining - 1);
			handCounts[tile]++;
			searchDepth--;
			return;
		}
		// Skips positions whose tile copies were all used by earlier groups; if none remain before
		// handSize the branch ends.
		if (handCounts[sortedHand[pos]] == 0) {
			pos++;
			for (; pos < handSize && handCounts[sortedHand[pos]] == 0; pos++)
				;
			if (pos < handSize)
				searchDiscards(pos, remaining);
		}
	}

	/**
	 * Splits concealed tiles into triplets, sequences and pairs; a leaf with one pair or seven
	 * pairs marks a win and, while evaluating, scores that split.
	 */
	void searchWinningHand(int pos, int remaining) {
		byte tile;
		if (remaining == 0) {
			// When the winning tile was added, it must have been placed in some group for the
			// split to count.
			if (winTileHeld)
				return;
			// Four copies of one tile can be taken as two pairs, so seven pairs may include a
			// repeated tile.
			if (pairCount == 1 || pairCount == 7) {
				won = true;
				if (evaluating)
					scoreFans();
			}
			return;
		}
		if (handCounts[sortedHand[pos]] > 0) {
			tile = sortedHand[pos];
			// sortedHand is ascending and every later group starts at or above tile, so none can
			// contain the winning tile; for example winTile 5 and tile 8 stop the branch.
			if (winTileHeld && tile - winTile >= 3)
				return;
			if (handCounts[tile] == 3 && remaining >= 3) {
				// When the triplet contains the winning tile, a first branch records it in
				// pongTiles as a melded pung and clears winTileHeld; the branch below records the
				// same triplet as concealed.
				if (winTileHeld && winTile == tile) {
					winTileHeld = false;
					pongTiles[pongCount++] = tile;
					handCounts[tile] -= 3;
					searchWinningHand(pos + 3, remaining - 3);
					handCounts[tile] += 3;
					pongCount--;
					winTileHeld = true;
				}
				// The concealed-triplet branch is tried whether or not the pung branch above ran,
				// so a split can be scored both ways.
				tripletBuffer[tripletCount++] = tile;
				handCounts[tile] -= 3;
				searchWinningHand(pos + 3, remaining - 3);
				handCounts[tile] += 3;
				tripletCount--;
			}
			// Pairs follow the same two-branch scheme; the branch that places the winning tile in
			// a pair puts it in pairTiles at the current position.
			if (handCounts[tile] >= 2 && remaining >= 2) {
				if (winTileHeld && winTile == tile) {
					winTileHeld = false;
					pairTiles[pairCount++] = tile;
					handCounts[tile] -= 2;
					searchWinningHand(pos + 2, remaining - 2);
					handCounts[tile] += 2;
					pairCount--;
					winTileHeld = true;
				}
				pairTiles[pairCount++] = tile;
				handCounts[tile] -= 2;
				searchWinningHand(pos + 2, remaining - 2);
				handCounts[tile] += 2;
				pairCount--;
			}
			// Sequences also try two branches: one pushes the sequence into chowStarts as the
			// group completed by the winning tile, the other into sequenceBuffer.
			if (tile < 27 && tile % 9 <= 6 && handCounts[tile + 1] > 0 && handCounts[tile + 2] > 0 && remaining >= 3) {
				// Entered when winTile - tile is at most 2, and only while the winning tile is
				// still unplaced.
				if (winTileHeld && winTile - tile <= 2) {
					winTileHeld = false;
					chowStarts[chowCount++] = tile;
					handCounts[tile]--;
					handCounts[tile + 1]--;
					handCounts[tile + 2]--;
					searchWinningHand(pos + 1, remaining - 3);
					handCounts[tile]++;
					handCounts[tile + 1]++;
					handCounts[tile + 2]++;
					chowCount--;
					winTileHeld = true;
				}
				sequenceBuffer[sequenceCount++] = tile;
				handCounts[tile]--;
				handCounts[tile + 1]--;
				handCounts[tile + 2]--;
				searchWinningHand(pos + 1, remaining - 3);
				handCounts[tile]++;
				handCounts[tile + 1]++;
				handCounts[tile + 2]++;
				sequenceCount--;
			}
			return;
		}
		if (handCounts[sortedHand[pos]] == 0) {
			pos++;
			for (; pos < handSize && handCounts[sortedHand[pos]] == 0; pos++)
				;
			if (pos < handSize)
				searchWinningHand(pos, remaining);
		}
	}

	/**
	 * flags % 8 picks at most one of three fans from the low three bits; bits 8, 16 and 32 each
	 * add a further fan of their own.
	 */
	void addFanNames(byte flags) {
		switch (flags % 8) {
			case 0:
				addFan(fanIdOf("\u81ea\u6478"));
				break;
			case 3:
				addFan(fanIdOf("\u6d77\u5e95\u635e\u6708"));
				break;
			case 5:
				addFan(fanIdOf("\u62a2\u6760\u548c"));
				break;
		}
		if ((flags & 8) > 0)
			addFan(fanIdOf("\u5999\u624b\u56de\u6625"));
		if ((flags & 0x10) > 0)
			addFan(fanIdOf("\u6760\u4e0a\u5f00\u82b1"));
		if ((flags & 0x20) > 0)
			addFan(fanIdOf("\u548c\u7edd\u5f20"));
	}

	/**
	 * Checks hand shapes the standard split does not cover, working only from workCounts.
	 */
	void addSuitFans() {
		int allOrphans = 1;
		int orphanCount = 0;
		for (int idx = 0; idx < 34; idx++)
			if (matchesCategory((byte)26, (byte)idx)) {
				if (workCounts[idx] == 0) {
					allOrphans = 0;
					break;
				}
				orphanCount += workCounts[idx];
			}

		// The category covers 13 distinct tiles; requiring all 13 present and 14 tiles among them
		// means exactly one of them is doubled.
		if (allOrphans != 0 && orphanCount == 14)
			addFan(fanIdOf("\u56fd\u58eb\u65e0\u53cc"));
		// Any tile held twice or more ends the check below, so those hands reach only the check
		// above.
		int honorCount = 0;
		int noPair = 1;
		for (int idx = 0; idx < 34; idx++) {
			if (workCounts[idx] >= 2) {
				noPair = 0;
				break;
			}
			if (idx >= 27)
				honorCount += workCounts[idx];
		}

		// honorCount is only complete here, because the loop runs to the end only when no tile has
		// two copies.
		if (noPair == 0)
			return;
		for (int suit = 0; suit < 3; suit++)
			groupSuitCounts[suit] = suitGroupCounts[suit] = 0;

		for (int suit = 0; suit < 3; suit++) {
			int base = suit * 9;
			// Each suit's ranks are grouped by rank % 3; suitGroupCounts counts groups used in a
			// suit, groupSuitCounts counts suits using each group. Both must stay below 2.
			if (workCounts[base] > 0 || workCounts[base + 3] > 0 || workCounts[base + 6] > 0) {
				suitGroupCounts[suit]++;
				groupSuitCounts[0]++;
			}
			if (workCounts[base + 1] > 0 || workCounts[base + 4] > 0 || workCounts[base + 7] > 0) {
				suitGroupCounts[suit]++;
				groupSuitCounts[1]++;
			}
			if (workCounts[base + 2] > 0 || workCounts[base + 5] > 0 || workCounts[base + 8] > 0) {
				suitGroupCounts[suit]++;
				groupSuitCounts[2]++;
			}
		}

		// Example: suit 0 holding only ranks 1, 4, 7, suit 1 only 2, 5, 8 and suit 2 only 3, 6, 9
		// leaves every count at 1 and passes.
		if (suitGroupCounts[0] < 2 && suitGroupCounts[1] < 2 && suitGroupCounts[2] < 2
				&& groupSuitCounts[0] < 2 && groupSuitCounts[1] < 2 && groupSuitCounts[2] < 2) {
			// honorCount 7 with no tile doubled means each of the seven honor tiles is held once.
			if (honorCount == 7)
				addFan(fanIdOf("\u4e03\u661f\u4e0d\u9760"));
			addFan(fanIdOf("\u5168\u4e0d\u9760"));
		}
	}

	/**
	 * Reads the split chosen by the search (pairTiles, sequenceBuffer, melds) together with
	 * workCounts; countTileSuits must already have run, which scoreFans ensures through
	 * matchPatterns.
	 */
	void addScoringFans() {
		int flag;
		// pairTiles[0] holds the first pair recorded, which with seven pairs is the lowest one.
		if (winTile == pairTiles[0])
			addFan(fanIdOf("\u5355\u9493\u5c06"));
		// Four melds, a winning tile given through an odd flag and a single pair.
		if (meldCount == 4 && winFlags % 2 == 1 && pairCount == 1)
			addFan(fanIdOf("\u5168\u6c42\u4eba"));
		if (meldCount == 0) {
			if (winFlags % 2 == 0)
				addFan(fanIdOf("\u4e0d\u6c42\u4eba"));
			else
				addFan(fanIdOf("\u95e8\u524d\u6e05"));
		}
		// Looks for a tile with four copies not declared as a kong or concealed kong; the first
		// one found awards the fan and stops the scan.
		for (int tile = 0; tile < 34; tile++)
			if (workCounts[tile] == 4) {
				flag = 1;
				for (int slot = 0; slot < kongCount; slot++)
					if (kongTiles[slot] == tile) {
						flag = 0;
						break;
					}
				if (flag != 0)
					for (int slot = 0; slot < concealedKongCount; slot++)
						if (concealedKongTiles[slot] == tile) {
							flag = 0;
							break;
						}
				if (flag != 0) {
					addFan(fanIdOf("\u56db\u5f52\u4e00"));
					break;
				}
			}

		flag = 0;
		// Per suit, three or more of index 0 and of index 8 and at least one of each index
		// between; a suit with a 14th tile still passes.
		for (int base = 0; base < 27; base += 9)
			if (workCounts[base + 0] >= 3 && workCounts[base + 1] >= 1 && workCounts[base + 2] >= 1
					&& workCounts[base + 3] >= 1 && workCounts[base + 4] >= 1 && workCounts[base + 5] >= 1
					&& workCounts[base + 6] >= 1 && workCounts[base + 7] >= 1 && workCounts[base + 8] >= 3)
				addFan(fanIdOf("\u4e5d\u83b2\u5b9d\u706f"));

		// sequenceCounts rows 2, 3 and 4 are the sequences containing index 4, and
		// tripletCounts[4] the triplets of it; with the pair this totals 5 only when all four
		// groups and the pair hold index 4.
		if (pairTiles[0] < 27 && pairTiles[0] % 9 == 4
				&& sequenceCounts[2][0] + sequenceCounts[3][0] + sequenceCounts[4][0] + tripletCounts[4][0] + pairCount == 5)
			addFan(fanIdOf("\u5168\u5e26\u4e94"));
		// In one suit, at least two sequences from index 0 and two from index 6, with the pair on
		// that suit's index 4.
		for (int suit = 0; suit < 3; suit++)
			if (sequenceCounts[0][suit + 1] >= 2 && sequenceCounts[6][suit + 1] >= 2 && pairTiles[0] == (byte)(suit * 9 + 4)) {
				addFan(fanIdOf("\u4e00\u8272\u53cc\u9f99\u4f1a"));
				break;
			}

		// A suit is flagged when its sequences from index 0 and from index 6 are equal and
		// nonzero; the pair's suit is flagged as well, and all three flagged awards the fan.
		if (pairCount == 1 && pairTiles[0] < 27 && pairTiles[0] % 9 == 4) {
			for (int suit = 0; suit < 3; suit++)
				suitDragonFlags[suit] = false;
			for (int rank = 1; rank <= 3; rank++)
				if (sequenceCounts[0][rank] > 0 && sequenceCounts[0][rank] == sequenceCounts[6][rank])
					suitDragonFlags[rank - 1] = true;
			suitDragonFlags[pairTiles[0] / 9] = true;
			if (suitDragonFlags[0] && suitDragonFlags[1] && suitDragonFlags[2])
				addFan(fanIdOf("\u4e09\u8272\u53cc\u9f99\u4f1a"));
		}

		// Winning tile at rank index 1..7: a sequence in sequenceBuffer starting one below it sets
		// the flag, while one starting two below or at the tile clears it and ends the scan.
		if (winTile < 27 && winTile % 9 > 0 && winTile % 9 < 8) {
			flag = 0;
			for (int slot = 0; slot < sequenceCount; slot++)
				if (sequenceBuffer[slot] == winTile - 1)
					flag = 1;
				else if (sequenceBuffer[slot] == winTile - 2 || sequenceBuffer[slot] == winTile) {
					flag = 0;
					break;
				}
			if (flag != 0)
				addFan(fanIdOf("\u574e\u5f20"));
		}

		// Winning tile at index 2 needs a sequence from index 0; at index 6, one from index 6
		// itself; the sequence in the other direction cancels.
		if (winTile < 27 && (winTile % 9 == 2 || winTile % 9 == 6)) {
			flag = 0;
			for (int slot = 0; slot < sequenceCount; slot++)
				if (winTile % 9 == 2 && sequenceBuffer[slot] == winTile - 2 || winTile % 9 == 6 && sequenceBuffer[slot] == winTile)
					flag = 1;
				else if (winTile % 9 == 2 && sequenceBuffer[slot] == winTile || winTile % 9 == 6 && sequenceBuffer[slot] == winTile - 2) {
					flag = 0;
					break;
				}
			if (flag != 0)
				addFan(fanIdOf("\u8fb9\u5f20"));
		}

		// flag stays 1 only when all three suits hold a tile; an empty suit breaks out with flag
		// 0.
		for (int suit = 0; suit < 3; suit++) {
			flag = 0;
			for (int rank = 0; rank < 9; rank++)
				if (workCounts[suit * 9 + rank] > 0) {
					flag = 1;
					break;
				}
			if (flag == 0)
				break;
		}
		// Also needs a tile from 27–30 and one from 31–33.
		if (flag != 0 && workCounts[27] + workCounts[28] + workCounts[29] + workCounts[30] > 0
				&& workCounts[31] + workCounts[32] + workCounts[33] > 0)
			addFan(fanIdOf("\u4e94\u95e8\u9f50"));

		// Column 0 counts the full rank groups (indices 0/3/6, 1/4/7, 2/5/8) present in a suit;
		// columns 1..3 flag which ones.
		for (int suit = 0; suit < 3; suit++) {
			int base = suit * 9;
			suitRunFlags[suit][0] = suitRunFlags[suit][1] = suitRunFlags[suit][2] = suitRunFlags[suit][3] = 0;
			if (workCounts[base] > 0 && workCounts[base + 3] > 0 && workCounts[base + 6] > 0) {
				suitRunFlags[suit][0]++;
				suitRunFlags[suit][1] = 1;
			}
			if (workCounts[base + 1] > 0 && workCounts[base + 4] > 0 && workCounts[base + 7] > 0) {
				suitRunFlags[suit][0]++;
				suitRunFlags[suit][2] = 1;
			}
			if (workCounts[base + 2] > 0 && workCounts[base + 5] > 0 && workCounts[base + 8] > 0) {
				suitRunFlags[suit][0]++;
				suitRunFlags[suit][3] = 1;
			}
		}

		// Tries each ordering of the three rank groups over the three suits; for example suit 0
		// holding 0, 3, 6, suit 1 holding 10, 13, 16 and suit 2 holding 20, 23, 26 match the
		// ordering 1, 2, 3.
		byte[][] combos = patternTemplates[2];
		for (int combo = 0; combo < 6; combo++) {
			int ok = 1;
			for (int suit = 0; suit < 3; suit++)
				if (suitRunFlags[suit][combos[combo][suit]] == 0) {
					ok = 0;
					break;
				}
			if (ok != 0) {
				addFan(fanIdOf("\u7ec4\u5408\u9f99"));
				break;
			}
		}

		// Sequences from index 0 or 6 contain a terminal, as do triplets of index 0 or 8; four
		// such groups with a terminal pair award the fan.
		if (sequenceCounts[0][0] + sequenceCounts[6][0] + tripletCounts[0][0] + tripletCounts[8][0] == 4
				&& matchesCategory((byte)8, pairTiles[0]))
			addFan(fanIdOf("\u5168\u5e26\u5e7a"));
		// pairTiles is filled in ascending order by the search, so consecutive values in one suit
		// mean seven adjacent pairs.
		if (pairCount == 7 && pairTiles[6] < 27 && pairTiles[0] / 9 == pairTiles[6] / 9 && pairTiles[1] == pairTiles[0] + 1 && pairTiles[2] == pairTiles[0] + 2
				&& pairTiles[3] == pairTiles[0] + 3 && pairTiles[4] == pairTiles[0] + 4
				&& pairTiles[5] == pairTiles[0] + 5 && pairTiles[6] == pairTiles[0] + 6)
			addFan(fanIdOf("\u8fde\u4e03\u5bf9"));
	}

	/**
	 * Order matters: addFan skips a fan already excluded but may later mark an awarded fan -1, so
	 * a fan added after one that excludes it is blocked.
	 */
	void scoreFans() {
		applyFlagRules();
		matchPatterns();
		addScoringFans();
		applyRuleTable();
	}

	/**
	 * Tile category tests by index; categories 19–26 are built from the simpler ones, and an
	 * unknown category returns false.
	 */
	boolean matchesCategory(byte category, byte tile) {
		switch (category) {
			case 0:
				return tile >= 0;
			case 1:
				return tile >= 0 && tile < 9;
			case 2:
				return tile >= 9 && tile < 18;
			case 3:
				return tile >= 18 && tile < 27;
			case 4:
				return tile >= 0 && tile < 27;
			case 5:
				return tile >= 27 && tile < 31;
			case 6:
				return tile >= 31 && tile < 34;
			case 7:
				return tile >= 27 && tile < 34;
			case 8:
				// The six terminal tiles: indices 0 and 8 of each suit.
				return tile == 0 || tile == 8 || tile == 9 || tile == 17 || tile == 18 || tile == 26;
			case 9:
				return tile >= 0 && tile < 27 && tile % 9 % 2 == 1;
			case 10:
				return tile >= 0 && tile < 27 && tile % 9 >= 6;
			case 11:
				return tile >= 0 && tile < 27 && tile % 9 >= 3 && tile % 9 <= 5;
			case 12:
				return tile >= 0 && tile < 27 && tile % 9 >= 0 && tile % 9 <= 2;
			case 13:
				return tile >= 0 && tile < 27 && tile % 9 == 4;
			case 14:
				return tile >= 0 && tile < 27 && tile % 9 >= 5;
			case 15:
				return tile >= 0 && tile < 27 && tile % 9 < 4;
			case 16:
				// Categories 16 and 17 are fixed tile sets listed by index.
				return tile >= 18 && tile <= 22 || tile == 25 || tile == 26 || tile == 10 || tile == 12 || tile == 13 || tile == 14
						|| tile == 16 || tile == 17 || tile == 33;
			case 17:
				return tile == 10 || tile == 11 || tile == 12 || tile == 14 || tile == 16 || tile == 32;
			case 18:
				// Any honor, or any tile at suit index 0 or 8.
				return tile >= 27 && tile < 34 || tile % 9 == 0 || tile % 9 == 8;
			case 19:
				return matchesCategory((byte)1, tile) || matchesCategory((byte)7, tile);
			case 20:
				return matchesCategory((byte)2, tile) || matchesCategory((byte)7, tile);
			case 21:
				return matchesCategory((byte)3, tile) || matchesCategory((byte)7, tile);
			case 22:
				return !matchesCategory((byte)18, tile);
			case 23:
				return !matchesCategory((byte)1, tile);
			case 24:
				return !matchesCategory((byte)2, tile);
			case 25:
				return !matchesCategory((byte)3, tile);
			case 26:
				return matchesCategory((byte)8, tile) || matchesCategory((byte)7, tile);
		}
		// Rule rows with an unlisted category never match.
		return false;
	}

	// Awards a fan unless excluded, and excludes the fans it implies.
	void addFan(byte fan) {
		// won is set even when the fan is already excluded, so any call here counts the hand as
		// won.
		won = true;
		if (fanState[fan] == -1)
			return;
		fanState[fan] = 1;
		// Marking the exclusions can overwrite a fan already set to 1, removing it from the
		// result.
		byte count = fanExclusions[fan][0];
		for (int i = 1; i <= count; i++)
			fanState[fanExclusions[fan][i]] = -1;
	}

	/**
	 * Example: a row with category 1 awards its fan only when every tile held, melds included,
	 * lies in indices 0..8.
	 */
	void applyRuleTable() {
		for (int row = 0; row < ruleEntryCount; row++) {
			byte fan = groupRules[row][0];
			byte category = groupRules[row][1];
			int ok = 1;
			for (int idx = 0; idx < 34; idx++)
				if (workCounts[idx] > 0 && !matchesCategory(category, (byte)idx)) {
					ok = 0;
					break;
				}
			if (ok != 0)
				addFan(fan);
		}
	}

	/**
	 * Rebuilds sequenceCounts and tripletCounts from the current split; melded and concealed
	 * groups are counted alike.
	 */
	void countTileSuits() {
		for (int rank = 0; rank < 9; rank++)
			for (int col = 0; col < 4; col++)
				tripletCounts[rank][col] = sequenceCounts[rank][col] = 0;
		for (int i = 0; i < chowCount; i++) {
			byte tile = chowStarts[i];
			sequenceCounts[tile % 9][0]++;
			sequenceCounts[tile % 9][tile / 9 + 1]++;
		}
		for (int i = 0; i < sequenceCount; i++) {
			byte tile = sequenceBuffer[i];
			sequenceCounts[tile % 9][0]++;
			sequenceCounts[tile % 9][tile / 9 + 1]++;
		}
		for (int i = 0; i < pongCount; i++) {
			byte tile = pongTiles[i];
			// Honor triplets have no rank row and are left out.
			if (tile < 27) {
				tripletCounts[tile % 9][0]++;
				tripletCounts[tile % 9][tile / 9 + 1]++;
			}
		}
		for (int i = 0; i < tripletCount; i++) {
			byte tile = tripletBuffer[i];
			if (tile < 27) {
				tripletCounts[tile % 9][0]++;
				tripletCounts[tile % 9][tile / 9 + 1]++;
			}
		}
		for (int i = 0; i < kongCount; i++) {
			byte tile = kongTiles[i];
			if (tile < 27) {
				tripletCounts[tile % 9][0]++;
				tripletCounts[tile % 9][tile / 9 + 1]++;
			}
		}
		for (int i = 0; i < concealedKongCount; i++) {
			byte tile = concealedKongTiles[i];
			if (tile < 27) {
				tripletCounts[tile % 9][0]++;
				tripletCounts[tile % 9][tile / 9 + 1]++;
			}
		}
	}

	/**
	 * For each rule, slides a window of size rows, step apart, over the rank rows and awards the
	 * fan at the first start where a template fits.
	 */
	void matchPatterns() {
		countTileSuits();
		for (int i = 0; i < patternCount; i++) {
			byte fan = patternRules[i][0];
			if (fan <= 0 || fanState[fan] == -1)
				continue;
			byte source = patternRules[i][1];
			byte kind = patternRules[i][2];
			byte size = patternRules[i][3];
			byte step = patternRules[i][4];
			// Example: source 0, kind 1, size 3, step 1 at start 0 needs rows 0, 1, 2 to share a
			// nonzero suit column, meaning three chained sequences in one suit.
			byte[][] table = source == 0 ? sequenceCounts : tripletCounts;
			for (int start = 0; start < 9; start++) {
				// Stops when the last row would pass rank 8; for size 3 and step 2 the last start
				// is 4.
				if (start + step * (size - 1) >= 9)
					break;
				int fits = 1;
				byte filled = 0;
				for (int idx = 0; idx < size; idx++) {
					if (table[start + step * idx][0] == 0) {
						fits = 0;
						break;
					}
					patternRows[filled++] = table[start + step * idx];
				}
				if (fits != 0) {
					// With step 0 every row is the same rank, so one suit column must count at
					// least size groups, such as two identical sequences in one suit.
					if (step == 0 && kind == 1) {
						if (patternRows[0][1] >= size || patternRows[0][2] >= size || patternRows[0][3] >= size) {
							addFan(fan);
							break;
						}
						continue;
					}
					// kind must be 1, 2 or 3 to index the templates; each template row names the
					// suit column each matched row needs.
					byte[][] templates = patternTemplates[kind - 1];
					int matched = 0;
					for (int tmpl = 0; tmpl < templates.length; tmpl++) {
						int ok = 1;
						for (int row = 0; row < size; row++)
							if (patternRows[row][templates[tmpl][row]] == 0) {
								ok = 0;
								break;
							}
						if (ok != 0) {
							matched = 1;
							break;
						}
					}
					if (matched != 0) {
						addFan(fan);
						break;
					}
				}
			}
		}
	}

	/**
	 * Counts the groups of the kinds selected by the mask whose tiles fit the category; a chow or
	 * sequence counts only when all three of its tiles fit.
	 */
	void applyFlagRules() {
		for (int i = 0; i < ruleCount; i++) {
			byte fan = scoreRules[i][0];
			if (fan <= 0 || fanState[fan] == -1)
				continue;
			byte flagMask = scoreRules[i][1];
			byte category = scoreRules[i][2];
			byte minCount = scoreRules[i][3];
			byte extraCategory = scoreRules[i][4];
			byte count = 0;
			if ((flagMask & FLAG_PONGS) > 0) {
				for (int idx = 0; idx < pongCount; idx++)
					if (matchesCategory(category, pongTiles[idx]))
						count++;
			}
			if ((flagMask & FLAG_TRIPLETS) > 0) {
				for (int idx = 0; idx < tripletCount; idx++)
					if (matchesCategory(category, tripletBuffer[idx]))
						count++;
			}
			if ((flagMask & FLAG_KONGS) > 0) {
				for (int idx = 0; idx < kongCount; idx++)
					if (matchesCategory(category, kongTiles[idx]))
						count++;
			}
			if ((flagMask & FLAG_CONCEALED_KONGS) > 0) {
				for (int idx = 0; idx < concealedKongCount; idx++)
					if (matchesCategory(category, concealedKongTiles[idx]))
						count++;
			}
			if ((flagMask & FLAG_CHOWS) > 0) {
				for (int idx = 0; idx < chowCount; idx++)
					if (matchesCategory(category, chowStarts[idx]) && matchesCategory(category, (byte)(chowStarts[idx] + 1))
							&& matchesCategory(category, (byte)(chowStarts[idx] + 2)))
						count++;
			}
			if ((flagMask & FLAG_SEQUENCES) > 0) {
				for (int idx = 0; idx < sequenceCount; idx++)
					if (matchesCategory(category, sequenceBuffer[idx]) && matchesCategory(category, (byte)(sequenceBuffer[idx] + 1))
							&& matchesCategory(category, (byte)(sequenceBuffer[idx] + 2)))
						count++;
			}
			if ((flagMask & FLAG_PAIRS) > 0) {
				for (int idx = 0; idx < pairCount; idx++)
					if (matchesCategory(category, pairTiles[idx]))
						count++;
			}
			// Example: a mask of 64|32 with minimum 3 awards the fan when three melded or
			// concealed triplets fit, and the pair category, unless -1, is tested against
			// pairTiles[0].
			if (count >= minCount && (extraCategory == -1 || matchesCategory(extraCategory, pairTiles[0])))
				addFan(fan);
		}
	}
}
