package com.alibaba.hbase.haclient;

import java.util.concurrent.ThreadLocalRandom;

public class StrUtil {

  private static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";

  /**
   * Lower-case letters and digits, e.g. "k3x9a" for length 5; used for node names that many
   * clients create side by side.
   */
  public static String generateRandomString(int length) {
    StringBuilder sb = new StringBuilder(length);
    ThreadLocalRandom random = ThreadLocalRandom.current();
    for (int i = 0; i < length; i++) {
      sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
    }
    return sb.toString();
  }
}
