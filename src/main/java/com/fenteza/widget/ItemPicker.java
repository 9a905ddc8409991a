/*
 * A scrollable list box drawn with MIDP Graphics: a title row over up to MAX_VISIBLE rows, one of
 * them highlighted. The strings live in items, and indices picks which of them appear and in what
 * order. The layout comes from the constructor or readFields, the strings from readItems or
 * setItems, and then the entries from applyData, readData or setIndices. Items must be loaded
 * before the title is set, because setTitleFromItem looks the title up in items. The move method
 * keeps selected and top in step, and paint turns them into the window of rows shown.
 */
package com.fenteza.widget;

import com.fenteza.widget.tokenizer.TokenReader;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ItemPicker {
	/**
	 * The arrays are sized once from these constants and nothing here grows them, so indices holds
	 * at most 10 entries and items at most 50.
	 */
	final static private byte MAX_VISIBLE = 4, INITIAL_CAPACITY = 10, MAX_ITEMS = 50;

	private int width;
	private int rowHeight;
	private int height;
	private int padding;
	private int x;
	private int y;
	private int color;

	/**
	 * selected is a position in indices, and top is the screen row of the highlight, so the first
	 * visible entry is selected - top.
	 */
	private int selected;
	private int top;
	
	private boolean active;
	private int extraValue;

	private int visibleCount;
	/**
	 * Maps each screen row to a position in indices; it is rebuilt on every paint.
	 */
	private int[] order;
	private String title;

	private int count;
	private int[] indices;

	private int size;
	private String[] items;

	public ItemPicker() {
		title = "";
		indices = new int[INITIAL_CAPACITY];
		order = new int[MAX_VISIBLE];
		items = new String[MAX_ITEMS];
	}

	public ItemPicker(int x, int y, int width, int rowHeight, int padding) {
		this();
		this.x = x;
		this.y = y;
		this.width = width;
		this.rowHeight = rowHeight;
		// The title row is not counted here; with rowHeight 15 the box is 15 * 4 + 20 = 80 pixels
		// tall.
		this.height = (rowHeight * MAX_VISIBLE) + 20;
		this.selected = 0;
		this.top = 0;
	}

	public void readFields(TokenReader reader) throws IOException {
		// Tokens are read in the order x, y, width, rowHeight, color; padding is not read.
		this.x = reader.nextInt();
		this.y = reader.nextInt();
		this.width = reader.nextInt();
		this.rowHeight = reader.nextInt();
		this.height = (rowHeight * MAX_VISIBLE) + 23;
		this.color = reader.nextInt();
		this.selected = 0;
		this.top = 0;
	}

	public void readItems(TokenReader reader) throws IOException {
		// A count token comes first and then that many item strings; stream-built readers do not
		// split on spaces, so an item may contain them.
		this.size = reader.nextInt();
		for (int i = 0; i < this.size; ++i) {
			this.items[i] = reader.nextToken();
		}
	}
	
	/**
	 * Layout example: {3, 2, 7, 9} sets the title to items[3] and the entries to items[7] and
	 * items[9].
	 */
	public void applyData(final int [] data) {
		this.setTitleFromItem(data[0]);
		this.count = data[1];
		for (int i = 0; i < this.count; ++i) {
			this.indices[i] = data[i + 2];
		}
		this.visibleCount = this.count >= MAX_VISIBLE ? MAX_VISIBLE : this.count;
		// One title row plus the visible rows plus 3 border pixels: with 6 entries and rowHeight
		// 15, visibleCount is 4 and height is 5 * 15 + 3 = 78.
		this.height = (this.visibleCount + 1) * this.rowHeight + (1 + 1 + 1);
	}

	public void readData(TokenReader reader) throws IOException {
		this.setTitleFromItem(reader.nextInt());
		this.count = reader.nextInt();

		System.out.println(this.count);
		
		for (int i = 0; i < this.count; ++i) {
			this.indices[i] = reader.nextInt();
		}
		this.visibleCount = this.count >= MAX_VISIBLE ? MAX_VISIBLE : this.count;
	}

	public void paint(Graphics g) {
		int xx = g.getTranslateX();
		int yy = g.getTranslateY();

		g.translate(this.x, this.y);

		for (int i = 0; i < this.visibleCount; ++i) {
			// With selected 4 and top 2, the rows show positions 2, 3, 4 and 5 of indices.
			this.order[i] = (this.selected - this.top) + i;
		}

		final int b = 1;

		g.setColor(this.color, 0, 0);
		g.fillRect(0, 0, this.width, this.height);

		g.setColor(0xff, 0xff, this.color);
		// The inner area starts below the title row and leaves a 1-pixel frame of the outer colour
		// on each side.
		g.fillRect(b, (this.rowHeight) + (b * 2), this.width - (b * 2), this.height - (this.rowHeight) - (b * 3));

		g.setColor(this.color, 0, 0);
		// The highlight bar sits on row top, inset 2 pixels from each side.
		g.fillRect((b * 2), (this.rowHeight) + ((b * 2)) + (this.top * this.rowHeight) + b, this.width - (b * 4), this.rowHeight - 2);

		g.setColor(0xff, 0xff, this.color);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));

		g.drawString(this.title, this.width / 2, 2, Graphics.TOP | Graphics.HCENTER);

		g.setColor(0xff, 0xff, 0xff);
		// When there are no entries, visibleCount is 0 and no highlighted text is drawn.
		if (this.top < this.visibleCount)
			g.drawString(this.items[this.indices[this.order[this.top]]], this.width / 2, b + (this.rowHeight) + b + (this.top * this.rowHeight) + b + b, Graphics.TOP | Graphics.HCENTER);

		g.setColor(0, 0, 0);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		for (int i = 0; i < this.visibleCount; ++i) {
			// the highlighted row was already drawn above
			if (i != this.top) {
				g.drawString(this.items[this.indices[this.order[i]]], this.width / 2, b + (this.rowHeight) + b + (i * this.rowHeight) + b + b, Graphics.TOP | Graphics.HCENTER);
			}
		}
		
		// Undoes this method's translation, so the caller's origin is the same as on entry.
		g.translate(xx - g.getTranslateX(), yy - g.getTranslateY());
	}
	
	public void setItems(final String [] items, int count) {
		this.size = count;
		System.arraycopy(items, 0, this.items, 0, this.size);
	}
	
	public void setIndices(final int [] indices, int count) {
		this.count = count;
		System.arraycopy(indices, 0, this.indices, 0, this.count);
		this.visibleCount = this.count >= MAX_VISIBLE ? MAX_VISIBLE : this.count;
	}

	/**
	 * Trace with 6 entries, starting at 0/0: three moves of +1 give selected 3 and top 3, which is
	 * pulled back to 2; further moves keep top at 2 until selected reaches 5, when top may rest on
	 * the last row.
	 */
	public void move(int off) {
		this.selected += off;
		
		if (this.selected >= this.count) {
			this.selected = this.count - 1;
		}
		if (this.selected < 0) {
			this.selected = 0;
		}
		
		this.top += off;
		if (this.top >= this.visibleCount) {
			this.top = this.visibleCount - 1;
		}
		if (this.top < 0) {
			this.top = 0;
		}
		
		// While more entries lie below, the highlight stays off the bottom row so the next entry
		// remains visible.
		if (this.top == this.visibleCount - 1 && this.visibleCount > 1 && this.selected < this.count - 1) {
			this.top = this.visibleCount - 2;
			System.out.println("hi");
		}
	}

	public void reset() {
		this.top = 0;
		this.selected = 0;
	}
	
	public void setTitleFromItem(int index) {
		// index must point at an item already loaded, or the title becomes null or the array
		// lookup fails.
		this.title = this.items[index];
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setExtraValue(int extraValue) {
		this.extraValue = extraValue;
	}

	public int getCurrentIndex() {
		// The result is a position in items, not in the visible list.
		return this.indices[this.selected];
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}
	
	public boolean isActive() {
		return this.active;
	}
}
