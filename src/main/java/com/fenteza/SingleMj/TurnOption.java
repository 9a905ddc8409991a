package com.fenteza.SingleMj;

/**
 * The information of the player in the round
 * of the player's turn.
 * 
 */
public class TurnOption {
	/** action of the turn, play means discard a tile and action code is other than play 
	 */
	public static final int HU =0;
	public static final int PLAY=1;
        public static final int CHI=2;
        public static final int GANG = 3;
        public static final int AN_GANG = 4;
        public static final int PENG = 5;
        public static final int DRAW = 6;
        public static final int MING_GANG = 7;
        public static final int TING=8;

  /**
   * Indexed by the action constants 0 to 8, so this order must match them; GANG and MING_GANG
   * share one label.
   */
  private static final String[] actionNames = {"和","出牌","吃", "杠","暗杠","碰","摸" , "杠", "听牌"};
  public static final String[] tileNames = {"一","二","三","四","五","六","七","八","九"};
  public static final String[] suitNames = {"万","条","筒"};

	public int action;
	/**
	 * count will be indicating how many tiles are in this "turn", for example, 0 means
	 * a simple play or draw or hu etc. 2 means a "pong" or play in chow and 3 means a "gang".
	 */
	public int count;
	/**
	 * tiles involved in the action
	 */
	public byte[] tiles = new byte[4];
	public byte extra;

	/**
	 * A chi shows each tile's rank within its suit, e.g. tiles 12 and 13 give 12%9=3 and 13%9=4,
	 * the fourth and fifth names.
	 */
	public String describe() {
          if (action != TurnOption.CHI)
            return actionNames[action];
          else
            return "" + tileNames[tiles[0] % 9] + tileNames[tiles[1] % 9]+"吃";
	}
	public void setHu() {
	      action = HU;
	      count = 0;
	}
	public void setPlay() {
	      action = PLAY;
	      count = 0;
	}
	public void setMingGang(byte tile, byte pongIndex, byte handIndex) {
	      action = MING_GANG;
	      count = 2;
	      tiles[0] = tile;
	      tiles[1] = pongIndex;
	      tiles[2] = handIndex;
	}
	public void setGang(byte tile){
	      action = GANG;
	      count = 3;
	      tiles[0] = tiles[1] = tiles[2] = tile;
	}
	/**
	 * Copies count entries, so count must not exceed 4 (the length of this.tiles) or the length of
	 * the source array.
	 */
	public void setTing(int count, byte[] tiles)
	{
	  this.action = TING;
	  this.count = count;
	  for (int i=0; i<count; i++)
	    this.tiles[i] = tiles[i];
	}
	public void setDraw() {
        action = DRAW;
	    count = 0;
	}
	/**
	 * The only action that fills all four slots of tiles.
	 */
	public void setAnGang(byte tile) {
	      action = AN_GANG;
	      count = 4;
	      tiles[0] = tiles[1] = tiles[2] = tiles[3] = tile;
	}
	/**
	 * The third tile goes to extra, not tiles[2], so tiles[2] keeps whatever an earlier call
	 * stored there.
	 */
	public void setChi(byte myTile, byte discard, byte other) {
	      action = CHI;
	      count = 2;
	      tiles[0] = myTile;
	      tiles[1] = discard;
	      extra = other;
	}
	public void setPeng(byte myTile) {
	      action = PENG;
	      count = 2;
	      tiles[0] = tiles[1] = myTile;
	}
}
