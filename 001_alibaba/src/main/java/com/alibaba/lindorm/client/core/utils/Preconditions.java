/*
 * Static argument and null checks that throw IllegalArgumentException or NullPointerException.
 * checkArgument builds its message through format only when the check fails, so a passing check
 * does no string work.
 */
package com.alibaba.lindorm.client.core.utils;

/**
 * Argument checks. Messages may hold %s placeholders, filled in order from the arguments given.
 */
public final class Preconditions {

    private Preconditions() {
    }

    public static void checkArgument(boolean expression, String errorMessageTemplate, Object... errorMessageArgs) {
        if (!expression) {
            throw new IllegalArgumentException(format(errorMessageTemplate, errorMessageArgs));
        }
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    public static <T> T checkNotNull(T reference, Object errorMessage) {
        if (reference == null) {
            // String.valueOf turns a null message into the text "null" instead of failing again.
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }

    /**
     * Replaces each %s in turn with the next argument; arguments left over are appended in
     * square brackets.
     */
    static String format(String template, Object... args) {
        // A null template becomes "null", so the later indexOf calls cannot throw.
        template = String.valueOf(template);
        if (args == null || args.length == 0) {
            return template;
        }
        // Sized for the template plus about 16 characters per argument; the builder grows if that
        // is short.
        StringBuilder builder = new StringBuilder(template.length() + 16 * args.length);
        int templateStart = 0;
        int i = 0;
        while (i < args.length) {
            int placeholderStart = template.indexOf("%s", templateStart);
            if (placeholderStart == -1) {
                break;
            }
            builder.append(template, templateStart, placeholderStart);
            builder.append(args[i++]);
            // Skips the two characters of "%s" so the next search starts after it.
            templateStart = placeholderStart + 2;
        }
        builder.append(template, templateStart, template.length());
        // Arguments left over after the placeholders run out go in brackets: format("a %s b", 1,
        // 2) gives "a 1 b [2]", while format("%s %s", 1) leaves the second placeholder as written,
        // giving "1 %s".
        if (i < args.length) {
            builder.append(" [");
            builder.append(args[i++]);
            while (i < args.length) {
                builder.append(", ");
                builder.append(args[i++]);
            }
            builder.append(']');
        }
        return builder.toString();
    }
}
