/*
 * ByteArrayOutputStream whose whole internal array can be copied into a caller's array.
 */
package com.fenteza.SingleMj;

import java.io.ByteArrayOutputStream;

public class CopyableByteStream extends ByteArrayOutputStream {

  public CopyableByteStream(int size) {
    super(size);
  }
  public void copyTo(byte[] dest) {
    // Runs to buf.length, the capacity, so dest must be at least that long.
    for (int i=0; i<buf.length; i++)
      dest[i] = buf[i];
  }
}
