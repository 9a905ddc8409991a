/*
 * Keeps a ranked table of winning hands in memory, stores it as one RecordStore record and draws
 * it as a scrollable list on a 128-pixel screen. load fills the preallocated ScoreEntry objects
 * from record 1. addEntry inserts a win in rank order and then calls save, which serializes the
 * header and entries through the shared CopyableByteStream into buffer and overwrites record 1.
 * The navigation methods and paintList share selected, topRow and visibleRows, and both load and
 * addEntry put the selection back on the first row.
 */
package com.fenteza.SingleMj;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Keeps up to 10 wins sorted by fanTotal in descending order, stored as record 1 of the RecordStore
 * "mj".
 */
public class ActionRecorder
{
  final static int maxRecords = 10; 
  byte count=0;
  /**
   * -1 means no row is selected, and selectNext and selectPrev do nothing while it holds.
   */
  byte selected = -1;
  int visibleRows = 5;
  /**
   * Index of the first entry paintList draws; keepSelectionVisible keeps selected within topRow to
   * topRow+visibleRows-1.
   */
  int topRow=0;
  /**
   * First byte of the stored record: read back by load and written first by save.
   */
  byte version=1;

  /**
   * The ten objects are created once by the initializer below and afterwards only reordered and
   * overwritten, so no slot is null.
   */
  ScoreEntry[] entries = new ScoreEntry[maxRecords];
  CopyableByteStream out;
  {
    for (int i=0; i<entries.length; i++)
      entries[i] = new ScoreEntry();
  }


  /**
   * Example: visibleRows 5, topRow 0, selected moves to 5, so topRow becomes 5-5+1 = 1 and rows 1
   * to 5 show; moving back to 0 sets topRow to 0.
   */
  void keepSelectionVisible()
  {
    if (count <= 0)
      return;
    if (selected < topRow)
      topRow = selected;
    if (selected >= topRow + visibleRows)
      topRow = selected - visibleRows +1;    
  }
  
  void setSelected(byte value)
  {
    // Out-of-range values leave the selection unchanged; with count 0 no value is accepted.
    if (value >= 0 && value < count)
      selected = value;
  }

  void selectNext()
  {
    if (selected != -1 && selected+1 < count)
    {	selected++;
        keepSelectionVisible();
    }
  }
  void selectPrev()
  {
    if (selected != -1 && selected > 0){
    	selected--;
        keepSelectionVisible();
    }
  }
  
  
  
  public ActionRecorder(){
    // A capacity of 1000 matches buffer, which receives this stream's contents in save.
    out = new CopyableByteStream(1000);    
  }


  public ScoreEntry currentEntry() {
	  // Gives null when nothing is selected, as after loading an empty table.
	  return selected != -1 ? entries[selected] : null;
  }
  /**
   * Sized for the whole record: each entry is 4+1+4+1+20+1+20+1+44 = 96 bytes, so 2 header bytes
   * plus 10 entries come to 962 bytes.
   */
  byte[] buffer = new byte[1000];
  void load()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("mj", true);
      // Record 1 holds the whole table; an existing store is read, and a new one gets a
      // header-only record.
      if (store.getNumRecords() != 0)
      {
        store.getRecord(1, buffer, 0);

        ByteArrayInputStream bInput = new ByteArrayInputStream(buffer);
        DataInputStream input = new DataInputStream(bInput);
        version = input.readByte();
        count = input.readByte();
        // A count outside 0..maxRecords is read as an empty table instead of reading that many
        // entries.
        if (count <0 || count > maxRecords)
          count = 0;
        
        for (int i=0; i<count; i++)
        {
          entries[i].readFrom(input);
        }
        
        input.close();
        bInput.close();
      }
      else
      {
        count = 0;
      	version = 1;
      	buffer[0] = version;
      	buffer[1] = count;
      	// Writes all 1000 bytes so the record has the size later setRecord calls use; the header
      	// is version 1 and count 0.
      	int r = store.addRecord(this.buffer, 0, buffer.length);
        System.out.print(r);
      }
      store.closeRecordStore();
    }
    catch (Exception e)
    {
      // On failure count and entries keep their previous values; the selection is still recomputed
      // below.
      e.printStackTrace();
    }
    this.selected = count > 0 ? (byte)0 : (byte)-1;
  }


  void save()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("mj", true);
      // setRecord needs record 1 to exist, so an empty store first gets a header-only record.
      if (store.getNumRecords() == 0)
      {
         count = 0;
         version = 1;
         buffer[0] = version;
         buffer[1] = count;
         store.addRecord(this.buffer, 0, buffer.length);
      }
      // Discards what the previous save wrote so the header starts at position 0.
      out.reset();
      
      DataOutputStream output = new DataOutputStream(out);
      output.writeByte(version);
      output.writeByte(count);
      for (int i=0; i<count; i++)
      {
        entries[i].writeTo(output);
      }
      // copyTo copies the stream's whole internal array, not just the bytes written, and the
      // record is then written at full length.
      out.copyTo(this.buffer);
      store.setRecord(1, buffer, 0, buffer.length);
      store.closeRecordStore();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Inserts after all entries with a larger fanTotal, e.g. [9,7,5] plus 7 gives [9,7,7,5].
   * Returns false when the list is full and no entry is beaten.
   */
  boolean addEntry(int seed, byte playerType,
                   int fanTotal,  byte fanCount,  byte[] fans, 
                   byte handTileCount, byte[] handTiles,  
                   byte actionCount,  byte[] actions)
  {
    int i;
    // Stops at the first entry whose fanTotal is not strictly larger, so a tie goes ahead of the
    // existing equal entries: for [9,7,5] plus 7 the loop stops at i = 1.
    for (i=0; i<count && entries[i].fanTotal > fanTotal; i++);
    // i reaches maxRecords only when the table is full and every entry is larger.
    if (i == maxRecords)
      return false;
    // A table that is not full uses the spare object at count; a full one reuses the last, lowest
    // entry, dropping that score.
    ScoreEntry newEntry = count < maxRecords ? entries[count] : entries[count-1];
    // Shifts entries from i downward by one, starting at the end; when full it starts at
    // maxRecords-2 so the move stays inside the array. Example: count 3, i 1, so j runs 2 then 1
    // and the new entry lands at 1.
    for (int j= count < maxRecords ? count-1 :maxRecords-2; j >= i; j--){
    	entries[j+1] = entries[j];
    }
    entries[i] = newEntry;
    newEntry.set(seed, playerType, fanTotal, fanCount, fans, 
                   handTileCount, handTiles,  actionCount, actions);
    if (count < maxRecords)
    {
    	count++;
    }
    // The selection goes to the top row, not to the new entry.
    setSelected((byte)0);
    keepSelectionVisible();
    // Each successful insert is stored at once.
    save();
    return true;
  }

  /** list of the best recorded wins, rank followed by winner type and fan count.
   * @param g
   */
  public void paintList(Graphics g) {
      int lineHeight = 15;
      int col1 = 5;
      int col2 = 60;
      int col3 = 100;
      int top = 0;
      int bgColor = 0x0;
      int selectColor = 0x29750b;
      int textColor = 0xffffff;
      g.setColor(bgColor);
      // Clears the full 128x128 area before drawing.
      g.fillRect(0,0,128, 128);
      g.setColor(textColor);
      g.drawString("麻 将 英 雄 榜", col2-30,top,Graphics.TOP | Graphics.LEFT);
      top = top + lineHeight;
      g.drawString("排名",col1,top, Graphics.TOP | Graphics.LEFT);
      g.drawString("获胜者", col2-10, top,Graphics.TOP | Graphics.LEFT);
      g.drawString("番数", col3, top,Graphics.TOP | Graphics.LEFT);
      top = top + lineHeight;
      // Draws at most visibleRows rows from topRow, stopping at count.
      for (int i=topRow; (i-topRow < visibleRows) && i < count; i++)
      {
          if (i==selected)
          {
              g.setColor(selectColor);
              g.fillRect(0,top, 128, lineHeight);
              g.setColor(textColor);
          }
          // Ranks are shown counting from 1.
          g.drawString(String.valueOf(i+1),col1+3,top, Graphics.TOP | Graphics.LEFT);
          // player type 0 is the human player
          g.drawString(entries[i].playerType==0?"玩家": "电脑", col2-10, top,Graphics.TOP | Graphics.LEFT);
          g.drawString(String.valueOf(entries[i].fanTotal), col3+12, top,Graphics.TOP | Graphics.LEFT);
      
          top = top +lineHeight;
      }
      
      int buttonHeight = 13;
      // Leaves two 13-pixel rows at the bottom for the key labels and the hint.
      int buttonTop = 128 - 2*buttonHeight;
      g.drawString("重放", 0, buttonTop, Graphics.TOP | Graphics.LEFT);
      g.drawString("返回", 104, buttonTop, Graphics.TOP | Graphics.LEFT);
      g.drawString("5键查看牌型", 28, buttonTop+ buttonHeight, Graphics.TOP | Graphics.LEFT);
  }


  /**
   * Each entry is a fixed 96 bytes, and readFrom and writeTo must keep the same field order.
   */
  public class ScoreEntry
  {
    int seed;
    /**
     * computer or human
     */
    byte playerType;
    int fanTotal;
    byte fanCount;
    /**
     * fans, handTiles and actions have fixed sizes and are written whole whatever the counts say,
     * which keeps each entry at 96 bytes.
     */
    byte[] fans = new byte[20];
    byte handTileCount;
    byte[] handTiles = new byte[20];
    byte actionCount;
    byte[] actions = new byte[44];
    
    public void readFrom(DataInputStream input)
    {
      try
      {
        seed = input.readInt();
        playerType = input.readByte();
        fanTotal = input.readInt();
        fanCount = input.readByte();
        // Arrays are read at full length, not by fanCount, handTileCount or actionCount, to match
        // writeTo.
        input.read(fans, 0, fans.length);
        handTileCount = input.readByte();
        input.read(handTiles, 0, handTiles.length);
        actionCount = input.readByte();
        input.read(actions, 0, actions.length);
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    
    public void writeTo(DataOutputStream output)
    {
      try
      {
        output.writeInt(seed);
        output.writeByte(playerType);
        output.writeInt(fanTotal);
        output.writeByte(fanCount);
        output.write(fans, 0, fans.length);
        output.writeByte(handTileCount);
        output.write(handTiles, 0, handTiles.length);
        output.writeByte(actionCount);
        output.write(actions, 0, actions.length);
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    
    
    /**
     * fans and handTiles need at least 20 bytes each, and actions needs at least 44.
     */
    public void set(int seed, byte playerType,
            int fanTotal,  byte fanCount,  byte[] fans, 
            byte handTileCount, byte[] handTiles,  
            byte actionCount,  byte[] actions)
    {
      this.playerType = playerType;
      this.seed = seed;
      this.fanTotal = fanTotal;
      this.fanCount = fanCount;
      // Copies the full fixed length rather than fanCount bytes, so the unused tail is also
      // replaced.
      for (int i=0; i<this.fans.length; i++)
    	  this.fans[i] = fans[i];
      this.handTileCount = handTileCount;
      for (int i=0; i<this.handTiles.length; i++)
    	  this.handTiles[i] = handTiles[i];
      this.actionCount = actionCount;
      for (int i=0; i<this.actions.length; i++)
    	  this.actions[i] = actions[i];
    }
    
  }
  
  
}
