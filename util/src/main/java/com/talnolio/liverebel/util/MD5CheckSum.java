package com.talnolio.liverebel.util;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;

public class MD5CheckSum {

  /**
   * Reads the stream to its end, without closing it.
   * 
   * @return the MD5 digest of the bytes read, as 32 lower-case hex digits
   */
  public static String md5Hex(InputStream in) throws IOException {
    return DigestUtils.md5Hex(in);
  }
}
