/*
 * Reads text lines from a two-byte little-endian stream, one code unit at a time through
 * TokenReader.readUnit, dropping the first unit on the first read. Before each read atEnd is set,
 * and it is cleared only when a line terminator is found. readNonEmptyLine uses it to stop once
 * the stream runs out.
 */
package com.fenteza.SingleMj;

import com.fenteza.widget.tokenizer.TokenReader;
import java.io.InputStream;

public class LineReader
{
  InputStream input;
  boolean firstRead;
  boolean atEnd = false;
  
  public LineReader(InputStream input)
  {
    this.input = input;
    this.firstRead = true;
    this.atEnd = false;
  }
  
  /**
   * Skips blank and whitespace-only lines and returns the next line trimmed, or "" at the end of
   * the stream.
   */
  public String readNonEmptyLine()
  {
    String l;
    do
    {
      l = this.readLine().trim();
    }
    while (l.equals("") && !atEnd);
    return l;
  }
  
  public String readLineNoCr()
  {
    StringBuffer buf = new StringBuffer();
    {
      try
      {
  
        byte[] ch = new byte[2];
        if (firstRead)
          TokenReader.readUnit(input, ch); // read out the FEFF
        firstRead = false;
        atEnd = true;
      
        while (TokenReader.readUnit(input, ch))
        {
          // Low byte first: bytes 0x41, 0x00 give 'A'.
          char c = (char) ((char)(ch[1] * 256) + (char)(ch[0] & 0xff));        
          // Only LF ends a line here, so a CR is kept in the text.
          if (c == '\n')
          {
            atEnd=false;
            break;
          }
          else
            buf.append(c);
      
        } 
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    return buf.toString();
    }
  
  public String readLine()
  {
    StringBuffer buf = new StringBuffer();
      try
      {
        byte[] ch = new byte[2];
        if (firstRead)
          TokenReader.readUnit(input, ch); // read out the FEFF
        firstRead = false;
        atEnd = true;
        while (TokenReader.readUnit(input, ch))
        {
          char c = (char) ((char)(ch[1] * 256) + (char)(ch[0] & 0xff));        
          // A CR LF pair ends one line at CR and yields an empty line at LF, which
          // readNonEmptyLine skips.
          if (c == '\n' || c == '\r')
          {
            atEnd=false;
            break; // finished reading line
          }
          else
            buf.append(c);
        } 
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      return buf.toString();
    }  
  
  
}
