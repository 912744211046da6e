package com.alibaba.lindorm.client.core.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Random;

/**
 * String helpers.
 */
public class StringUtils {

    private static final char[] RANDOM_CHARS =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * True when the text parses as an int.
     */
    public static boolean isInteger(String s) {
        if (s == null) {
            return false;
        }
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * True for "true" or "false", in any case.
     */
    public static boolean isBoolean(String s) {
        return "true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s);
    }

    public static String join(String separator, List<String> strings) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String s : strings) {
            if (!first) {
                sb.append(separator);
            }
            sb.append(s);
            first = false;
        }
        return sb.toString();
    }

    /**
     * A string of letters and digits, 1 to maxLength characters long (empty when maxLength is
     * not positive).
     */
    public static String random(Random random, int maxLength) {
        if (maxLength <= 0) {
            return "";
        }
        int length = 1 + random.nextInt(maxLength);
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = RANDOM_CHARS[random.nextInt(RANDOM_CHARS.length)];
        }
        return new String(chars);
    }

    /**
     * The exception's name, message and call stack, as printStackTrace prints them.
     */
    public static String stringifyException(Throwable e) {
        StringWriter stm = new StringWriter();
        PrintWriter wrt = new PrintWriter(stm);
        e.printStackTrace(wrt);
        wrt.close();
        return stm.toString();
    }

    /**
     * Like stringifyException(Throwable), cut to at most maxLength characters.
     */
    public static String stringifyException(Throwable e, int maxLength) {
        String s = stringifyException(e);
        if (s.length() > maxLength) {
            return s.substring(0, maxLength);
        }
        return s;
    }
}
