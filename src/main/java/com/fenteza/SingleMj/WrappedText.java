/*
 * Breaks text into lines no wider than maxWidth pixels in the shared font, keeping up to 30 lines,
 * and draws them one under another at a fixed spacing.
 */
package com.fenteza.SingleMj;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class WrappedText {

    static final int MAX_LINES = 30;
    int lineCount;
    static int maxWidth = 128;
    static Font font = MjGameCanvas.plainFont;
    String[] lines;

    public WrappedText() {
        lines = new String[MAX_LINES];
    }

    /**
     * Each line read from the stream is wrapped on its own, so the stream's line breaks are kept.
     */
    public WrappedText(InputStream is) throws IOException {
        LineReader reader = new LineReader(is);
        lineCount = 0;
        lines = new String[MAX_LINES];

        do
            wrapText(reader.readLine());
        while (!reader.atEnd);
    }

    /**
     * Grows the current line one character at a time, measuring it with the font; when the next
     * character would pass maxWidth, the line is stored and a new one starts at that character.
     * Any remainder becomes the last line, and empty text adds no line.
     */
    void wrapText(String text) {
        StringBuffer sb = new StringBuffer();
        int pos = 0;
        int len = 0;

        while (pos + len < text.length()) {
            if (font.substringWidth(text, pos, len + 1) <= maxWidth) {
                sb.append(text.charAt(pos + len));
                len++;
            } else {
                lines[lineCount++] = sb.toString();
                sb.delete(0, sb.length());
                pos += len;
                len = 0;
            }
        }

        if (len != 0)
            lines[lineCount++] = text.substring(pos);
    }

    public WrappedText(String text) {
        lines = new String[MAX_LINES];
        lineCount = 0;
        wrapText(text);
    }

    /**
     * Line i is drawn lineHeight × i pixels below y.
     */
    public void drawText(Graphics g, int x, int y, int lineHeight) {
        for (int i = 0; i < lineCount; ++i)
            g.drawString(lines[i], x, y + i * lineHeight, Graphics.LEFT | Graphics.TOP);
    }
}
