package com.fenteza.SingleMj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;

import com.fenteza.widget.tokenizer.TokenReader;

/** The readers of the UTF-16LE resources, on streams that split or end as a phone's may. */
public class TextReadersTest {

    /** The text as UTF-16LE after a byte-order mark, with extra bytes at the end. */
    static byte[] utf16(String text, int... tail) throws IOException {
        byte[] body = ("\uFEFF" + text).getBytes("UTF-16LE");
        byte[] out = Arrays.copyOf(body, body.length + tail.length);
        for (int i = 0; i < tail.length; i++)
            out[body.length + i] = (byte) tail[i];
        return out;
    }

    /** A stream that hands over one byte on each read. */
    static InputStream byteByByte(byte[] data) {
        return new ByteArrayInputStream(data) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
    }

    @Test
    public void tokensReadWholeFromAStreamThatSplitsItsCharactersOrEndsOnAnOddByte() throws IOException {
        TokenReader tokens = new TokenReader(byteByByte(utf16("3\t东风\n")));
        assertEquals("3", tokens.nextToken());
        assertEquals("东风", tokens.nextToken());

        tokens = new TokenReader(new ByteArrayInputStream(utf16("12\t南", 0x41)));
        assertEquals(12, tokens.nextInt());
        assertEquals("南", tokens.nextToken());
        assertFalse(tokens.hasMoreTokens());
    }

    @Test(timeout = 5000)
    public void nonEmptyLinesEndWithTheStream() throws IOException {
        LineReader reader = new LineReader(byteByByte(utf16("\n 大四喜 \r\n\n")));
        assertEquals("大四喜", reader.readNonEmptyLine());
        assertEquals("", reader.readNonEmptyLine());
    }
}
