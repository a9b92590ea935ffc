/*
 * Converts byte arrays to standard Base64 text with '=' padding, and back again. encode packs each
 * three bytes into a 24-bit value and emits four 6-bit symbols, adding a space after every
 * fifteenth group. decode gathers bytes through decodeInto, which skips any character at or below
 * space, so encode's output decodes cleanly.
 */
package com.baidu.mobads.appoffers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class Base64Codec {

  private static final char ALPHABET[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
      .toCharArray();

  /**
   * Whole three-byte groups are handled in the loop, and one or two leftover bytes get padded
   * tails below. For example, bytes 77, 97, 110 form 0x4D616E, which gives indices 19, 22, 5, 46,
   * or "TWFu". An empty array yields an empty string.
   */
  public static String encode(byte buf[]) {
    int i = 0;
    int len = buf.length;
    int b1;
    int b2;
    int b3;
    StringBuffer sb = new StringBuffer(len * 3 / 2);
    int si = len - 3;// this is the stop index
    int mod = 0;// groups written since the last inserted space
    for (; i <= si; i += 3) {

      b1 = buf[i] & 0xff;
      b2 = buf[i + 1] & 0xff;
      b3 = buf[i + 2] & 0xff;
      int c = b1<<16 | b2<<8 | b3;
      
      sb.append(ALPHABET[c >> 18 & 0x3f]);
      sb.append(ALPHABET[c >> 12 & 0x3f]);
      sb.append(ALPHABET[c >>  6 & 0x3f]);
      sb.append(ALPHABET[c & 0x3f]);
      // mod is 0 to 14 before the increment, so a space follows every 15th group, which is every
      // 60 symbols.
      if ( mod++ >= 14 ){
      	 mod = 0; 
      	 sb.append(" ");
      }
    }
  
    // one or two bytes left over: pad with '='
    if (i == len - 2) {
      b1 = buf[i] & 0xff;
      b2 = buf[i + 1] & 0xff;

      // Two leftover bytes fill three symbols, and the last two bits are zero. For 77, 97 this
      // gives 19, 22, 4, or "TWE=".
      sb.append(ALPHABET[b1 >> 2]);
      sb.append(ALPHABET[((b1 & 0x03) << 4) | (b2 >> 4)]);
      sb.append(ALPHABET[((b2 & 0x0f) << 2)]);
      sb.append("=");
    } else if (i == len - 1) {
      b1 = buf[i] & 0xff;

      sb.append(ALPHABET[b1 >> 2]);
      sb.append(ALPHABET[((b1 & 0x03) << 4)]);
      sb.append("==");
    }

    return sb.toString();
  }

  /**
   * '=' maps to 0 so that a padded group can still be summed, and any character outside the
   * alphabet throws.
   */
  private static int decodeChar(char c) {
    if (c >= 'A' && c <= 'Z') {
      return c - 'A';
    } else if (c >= 'a' && c <= 'z') {
      return (c - 'a') + 26;
    } else if (c >= '0' && c <= '9') {
      return (c - '0') + 26 + 26;
    } else {
      switch (c) {
        case '+':
          return 62;
        case '/':
          return 63;
        case '=':
          return 0;
        default:
          throw new RuntimeException("unexpected code: " + c);
      }
    }
  }

  /**
   * Decodes the given Base64 encoded String to a new byte array. The byte
   * array holding the decoded data is returned.
   */

  public static byte[] decode(String s) {

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      decodeInto(s, bos);
    }
    catch (IOException e) {
      throw new RuntimeException();
    }
    byte[] decodedBytes = bos.toByteArray();
    try {
      bos.close();
      bos = null;
    }
    catch (IOException ex) {
      System.err.println("Error while decoding BASE64: " + ex.toString());
    }
    return decodedBytes;
  }

  /**
   * Reads four symbols at a time and writes up to three bytes. It stops after one byte if the
   * third symbol is '=', and after two if the fourth is. A group cut short by the end of the
   * string makes charAt throw.
   */
  private static void decodeInto(String base64, OutputStream bos) throws IOException {
    int i = 0, len = base64.length();
    int c = 0;
    for (;;) {
      while (i < len && base64.charAt(i) <= ' ')
        i++;
      if (i == len)
        break;
      c = (decodeChar(base64.charAt(i)) << 18)
          + (decodeChar(base64.charAt(i + 1)) << 12)
          + (decodeChar(base64.charAt(i + 2)) << 6)
          + (decodeChar(base64.charAt(i + 3)));
      bos.write((c >> 16) & 0xff);
      if (base64.charAt(i + 2) == '=')
        break;
      bos.write((c >> 8) & 0xff);
      if (base64.charAt(i + 3) == '=')
        break;
      bos.write(c & 0xff);
      i += 4;
    }
  }

}
