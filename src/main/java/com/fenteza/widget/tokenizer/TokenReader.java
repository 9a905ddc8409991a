/*
 * Splits a string into tokens at any character found in a delimiter set, and can optionally return
 * each delimiter as a token of its own. The source is a given string, or the text of a stream read
 * as two-byte little-endian units. For stream sources and setSource the delimiters are tab,
 * newline, carriage return and form feed, so spaces stay inside tokens. hasMoreTokens stores the
 * start of the next token, which nextToken reuses. nextInt and nextByte parse the token they take.
 */
package com.fenteza.widget.tokenizer;

import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;

public class TokenReader {
	public TokenReader() {
	}

	/**
	 * Any character above the largest delimiter cannot be a delimiter, so the scans skip indexOf
	 * for it.
	 */
	private void computeMaxDelimiterChar() {
		if (delimiters == null) {
			maxDelimiterChar = 0;
			return;
		}

		char max = 0;
		for (int i = 0; i < delimiters.length(); i++) {
			char c = delimiters.charAt(i);
			if (max < c) {
				max = c;
			}
		}

		maxDelimiterChar = max;
	}

	/**
	 * Does the same as the stream constructor: it replaces the current source, restarts at
	 * position 0 and closes the stream.
	 */
	public void readFrom(InputStream stream) throws IOException {
		StringBuffer buffer = new StringBuffer();

		byte[] b = new byte[2];

		// The first two-byte unit is read and discarded.
		readUnit(stream, b);

		while (readUnit(stream, b)) {
			// The second byte is the high one: the bytes 0x41, 0x00 give 'A'.
			buffer.append((char) ((char) (b[1] * 256) + (char) (b[0] & 0x00ff)));
		}

		stream.close();

		currentPosition = 0;
		maxPosition = -1;
		delimitersChanged = false;

		// The trailing tab is a delimiter, so it is skipped and never becomes a token.
		source = buffer.append("\t").toString();
		length = source.length();
		delimiters = "\t\n\r\f";
		returnDelimiters = false;

		computeMaxDelimiterChar();
	}



	/**
	 * Reads one two-byte unit into b, whole even when the stream hands over a single byte; false at
	 * the end of the stream, where an odd last byte is dropped.
	 */
	public static boolean readUnit(InputStream stream, byte[] b) throws IOException {
		int n = stream.read(b);
		if (n == 1)
			n += stream.read(b, 1, 1);
		return n == 2;
	}

	public void setSource(String source) throws IOException {
		currentPosition = 0;
		maxPosition = -1;
		delimitersChanged = false;

		this.source = source;
		this.length = source.length();
		this.delimiters = "\t\n\r\f";
		this.returnDelimiters = false;

		computeMaxDelimiterChar();
	}

	public TokenReader(String str, String delim, boolean returnDelims) {
		currentPosition = 0;
		maxPosition = -1;
		delimitersChanged = false;
		source = str;
		length = str.length();
		delimiters = delim;
		returnDelimiters = returnDelims;

		computeMaxDelimiterChar();
	}

	public TokenReader(String str, String delim) {
		this(str, delim, false);
	}

	public TokenReader(String str) {
		// Unlike the stream form, space is a delimiter here.
		this(str, " \t\n\r\f", false);
	}

	public TokenReader(InputStream stream) throws IOException {
		StringBuffer buffer = new StringBuffer();

		byte[] b = new byte[2];

		readUnit(stream, b);

		while (readUnit(stream, b)) {
			buffer.append((char) ((char) (b[1] * 256) + (char) (b[0] & 0xff)));
		}

		stream.close();

		currentPosition = 0;
		maxPosition = -1;
		delimitersChanged = false;

		source = buffer.append("\t").toString();
		length = source.length();
		delimiters = "\t\n\r\f";
		returnDelimiters = false;

		computeMaxDelimiterChar();
	}

	public void reset() {
		currentPosition = 0;
		maxPosition = -1;
	}

	public String getSource() {
		return source;
	}

	private int skipDelimiters(int startPos) {
		if (delimiters == null) {
			throw new NullPointerException();
		}

		int position = startPos;
		// When delimiters are returned as tokens nothing is skipped, and the position is returned
		// unchanged.
		while (!returnDelimiters && position < length) {
			char c = source.charAt(position);

			if ((c > maxDelimiterChar) || (delimiters.indexOf(c) < 0)) {
				break;
			}
			position++;
		}
		return position;
	}

	private int findDelimiter(int startPos) {
		int position = startPos;
		while (position < length) {
			char c = source.charAt(position);

			if ((c <= maxDelimiterChar) && (delimiters.indexOf(c) >= 0)) {
				break;
			}
			position++;
		}

		// A token that starts on a delimiter becomes that single character.
		if (returnDelimiters && (startPos == position)) {
			char c = source.charAt(position);

			if ((c <= maxDelimiterChar) && (delimiters.indexOf(c) >= 0)) {
				position++;
			}
		}
		return position;
	}

	public boolean hasMoreTokens() {
		// The skip result is stored so that the next nextToken call does not scan again.
		maxPosition = skipDelimiters(currentPosition);
		return maxPosition < length;
	}

	public String nextToken() {
		// The stored position is used only once, because it is reset to -1 just below.
		currentPosition = (maxPosition >= 0 && !delimitersChanged) ? maxPosition
				: skipDelimiters(currentPosition);

		delimitersChanged = false;
		maxPosition = -1;

		if (currentPosition >= length) {
			throw new NoSuchElementException();
		}

		int start = currentPosition;
		currentPosition = findDelimiter(currentPosition);

		return new String(source.substring(start, currentPosition));
	}

	public int nextInt() {
		// Throws NumberFormatException if the token is not a decimal int.
		return Integer.parseInt(nextToken());
	}

	public byte nextByte() {
		return Byte.parseByte(nextToken());
	}

	private int maxPosition;
	private int currentPosition;
	private String source;
	private int length;
	private String delimiters;
	private boolean returnDelimiters;
	private boolean delimitersChanged;
	private char maxDelimiterChar;
}
