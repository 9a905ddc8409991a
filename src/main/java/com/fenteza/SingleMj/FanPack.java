/*
 * Holds a table of scoring hands read from a binary stream and shows it as a scrollable list and
 * as a detail page per hand with text and tile images. load fills hands and sets handCount.
 * paintList and the cursor methods share cursor and topRow, while paintDetail, moveUp and moveDown
 * share scrollOffset and lastDetailBottom. moveDown relies on lastDetailBottom from the last
 * paintDetail call to decide whether to scroll the page or advance to the next hand. Tiles are
 * drawn through MjGameCanvas.getInstance().
 */
package com.fenteza.SingleMj;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FanPack {
	
	public class HandEntry
	{
		int handId;
		int number;
		String name;
		String description;
		int[]handTiles = new int[8];
		int[] meldTiles = new int[8];
		int[] flowerTiles = new int[2];
		public HandEntry()
		{
		  // -1 ends each tile list: readTiles and drawTiles stop at it, and paintDetail treats
		  // handTiles[0] == -1 as a hand with no tiles.
		  for (int i=0; i< handTiles.length; i++)
		    handTiles[i] = -1;
		  for (int i=0; i< meldTiles.length; i++)
		    meldTiles[i] = -1;
		  for (int i=0; i< flowerTiles.length; i++)
		    flowerTiles[i] = -1;
		}
	};
	int visibleRows = 5;
	int topRow=0;
	int cursor = 0;
	final static int maxHands=80;
	HandEntry hands[] = new HandEntry[maxHands];
	/**
	 * count of hand entries currently in use
	 */
	int handCount = maxHands;
	static Image images[];
	int rowHeight=15;
	/**
	 * Vertical shift of the detail page, 0 or a negative multiple of rowHeight.
	 */
	int scrollOffset = 0;
	/**
	 * 34 codes, three runs of nine followed by seven more; indexOfTile returns a position in this
	 * array.
	 */
	final static String[] tileCodes = {
		"w1","w2","w3","w4","w5","w6","w7","w8","w9",
		"t1","t2","t3","t4","t5","t6","t7","t8","t9",
		"b1","b2","b3","b4","b5","b6","b7","b8","b9",
		"dong","nan","xi", "bei","zhong","fa","bai"
		};
	void keepCursorVisible()
	{
		if (cursor < topRow)
			topRow = cursor;
		if (cursor >= topRow + visibleRows)
			topRow = cursor - visibleRows +1;
	}

	void setCursor(byte value)
	{
		if (value >= 0 && value < handCount)
			cursor = value;
		// Runs even when the value is rejected, so topRow is still brought in line with cursor.
		keepCursorVisible();
	}

	int lastDetailBottom;
	void moveDown()
	{
		// Scrolls while the return label's top, shifted by scrollOffset, is at or below the screen
		// edge. Example: bottom 150 gives lastDetailBottom 165; 0+165-15 = 150, so offset goes to
		// -15, then 135 gives -30, then 120 < 128, so the scroll resets and the next hand is
		// selected.
		if (scrollOffset + lastDetailBottom-rowHeight >= 128)
			scrollOffset -= rowHeight;
		else
		{
			resetScroll();
			selectNext();
		}
	}
	void moveUp()
	{
		// Scrolls back one row at a time and switches to the previous hand only once the offset is
		// 0.
		if (scrollOffset < 0)
			scrollOffset += rowHeight;
		else
			selectPrev();
	}
	void resetScroll()
	{
		scrollOffset = 0;
	}
	void selectNext() {
		if (cursor != -1 && cursor+1 < handCount)
			cursor++;
		keepCursorVisible();
	}
	void selectPrev() {
		if (cursor != -1 && cursor > 0)
			cursor--;
		keepCursorVisible();
	}
	public void setImages(Image[] imgs) {
		images = imgs;

	}
	HandEntry currentHand() {
		return hands[cursor];
	}
	int indexOfTile(String tileName){
		for (int tileNumber=0; tileNumber<tileCodes.length; tileNumber++){
			if (tileCodes[tileNumber].equals(tileName))
				return tileNumber;
		}
		return -1;
	}

	public void paintDetail(Graphics g) {
		int translateX = g.getTranslateX();
		int translateY = g.getTranslateY();
		// Moves all later drawing by scrollOffset; negative values shift the page up.
		g.translate(0, scrollOffset);
		HandEntry hand = hands[cursor];
		WrappedText text= new WrappedText(hand.description);
		g.drawString(hand.name + ": "+ hand.number+"番", 0, 0, Graphics.TOP | Graphics.LEFT );
		text.drawText(g,0,rowHeight, rowHeight);
		// The tiles start below the title row and the wrapped description, e.g. 3 lines give 15 +
		// 15*3 = 60.
		int top = rowHeight+ rowHeight*text.lineCount;
		MjGameCanvas canvas = MjGameCanvas.getInstance();
		int tileWidth = canvas.tileFrameA.getWidth();
		int tileHeight = canvas.tileFrameA.getHeight();
		int bottom;
		if (hand.handTiles[0] != -1)
		{
			// use fast direct graphics
			DirectGraphics dg = DirectUtils.getDirectGraphics(g); 
			
			drawTiles(dg, top, tileWidth, hand.handTiles);
			top += tileHeight;
			drawTiles(dg, top, tileWidth, hand.meldTiles);	
			top += tileHeight;
			drawTiles(dg, top, tileWidth, hand.flowerTiles);
			bottom = top + tileHeight;
		}
		else
		{
			// Without tiles the return label sits one row above the bottom edge.
			bottom = 128 - rowHeight;
		}
		g.drawString("返回", 128, bottom,Graphics.RIGHT | Graphics.TOP);
		// Stored in unscrolled page coordinates for moveDown.
		lastDetailBottom = bottom + rowHeight;
		// translate is relative, so subtracting the current translation restores the values saved
		// on entry.
		g.translate(translateX - g.getTranslateX(), translateY - g.getTranslateY());
	}
	void drawTiles(DirectGraphics dg, int top, int tileWidth, int[] tiles) {
		int left=10;
		MjGameCanvas canvas = MjGameCanvas.getInstance();
		for (int i=0; i< tiles.length; i++){
			// Stops at the -1 terminator; a list with no -1 draws every slot.
			if (tiles[i] == -1)
				break;
			canvas.drawTile(dg, left, top, canvas.getTileImage((byte)tiles[i], "userhand"));
			left+= tileWidth;
		}
	}
	private String readString(DataInputStream in) throws IOException
	{
		// The length is a char count, followed by that many two-byte chars from readChar.
		int len = in.readInt();
		char[] name = new char[len];
		for (int i=0; i< len; i++){
			name[i] = in.readChar(); 
		}
		return new String(name);
	}
	private void readTiles(DataInputStream in, int[] tiles) throws IOException
	{
		for (int i=0; i< tiles.length; i++){
			// The -1 is stored before stopping, and later slots keep the constructor's -1; a list
			// that fills the array reads no terminator byte.
			tiles[i] = in.readByte();
			if (tiles[i] == -1)
				break;
		}
	}
	/**
	 * The record layout is a handId byte, a fan number byte, the name, the description, then the
	 * hand, meld and flower tile lists.
	 */
	private void readHand(DataInputStream in, HandEntry hand) throws IOException
	{
		hand.handId = in.readByte();
		hand.number=in.readByte();
		hand.name = readString(in);
		hand.description = readString(in);
		readTiles(in, hand.handTiles);
		readTiles(in, hand.meldTiles);
		readTiles(in, hand.flowerTiles);
		
	}
	
	/** load the list of hand entries from a binary stream */
	public void load(InputStream in) throws IOException {
		  DataInputStream dis = new DataInputStream(in);
		  // Replaces the default handCount, and each hand up to that count is newly created.
		  handCount = dis.readInt();
		  for (int i=0; i< handCount; i++){
			  hands[i] = new HandEntry();
			  readHand(dis, hands[i]);
		  }
		  // Closes the caller's stream once all hands are read.
		  in.close();
	}
	
	/** list of the FANs in the pack, number followed by hand name and hand tiles stand for
	 * the hand.
	 * @param g
	 */
	public void paintList(Graphics g) {
	    int lineHeight = 15;
		int col1 = 5;
	    int col2 = 50;
	    int col3 = 105;
	    int top = 0;
		int bgColor = 0x0;
		int selectColor = 0x29750b;
		int textColor = 0xffffff;
		g.setColor(bgColor);
		g.fillRect(0,0,128, 128);
		g.setColor(textColor);
		g.drawString("国标麻将番牌列表", col2-25,top,Graphics.TOP | Graphics.LEFT);
		top = top + lineHeight;
		g.drawString("编号",col1,top, Graphics.TOP | Graphics.LEFT);
		g.drawString("名称", col2-10, top,Graphics.TOP | Graphics.LEFT);
		g.drawString("番数", col3, top,Graphics.TOP | Graphics.LEFT);
		top = top + lineHeight;
		for (int i=topRow; (i-topRow < visibleRows) && i < maxHands; i++)
		{
			if (i==cursor)
			{
				g.setColor(selectColor);
				g.fillRect(0,top, 128, lineHeight);
				g.setColor(textColor);
			}
			g.drawString(String.valueOf(hands[i].handId),col1+3,top, Graphics.TOP | Graphics.LEFT);
			g.drawString(hands[i].name, col2-8, top,Graphics.TOP | Graphics.LEFT);
			g.drawString(String.valueOf(hands[i].number), col3, top,Graphics.TOP | Graphics.LEFT);
		
			top = top +lineHeight;
		}
		
        int buttonHeight = 12;
		// 128 - 24 + 6 = 110, the top of the key labels.
		int buttonTop = 128 - 2*buttonHeight + buttonHeight/2;
		g.drawString("查看", 2, buttonTop, Graphics.TOP | Graphics.LEFT);
        g.drawString("返回", 104, buttonTop, Graphics.TOP | Graphics.LEFT);
	}

	

}
