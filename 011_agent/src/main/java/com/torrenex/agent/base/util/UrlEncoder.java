package com.torrenex.agent.base.util;

import java.nio.charset.StandardCharsets;

/**
 * Percent-encoding of URL parts.
 */
public class UrlEncoder {

    /**
     * The characters that stay as they are in a query besides letters and digits.
     */
    public static final String DEFAULT_SAFE_CHARS = "-_.~=&%";

    private UrlEncoder() {
    }

    /**
     * Appends part of a URL, encoded. In query mode (path false), the characters from index from to
     * index to are appended, percent-encoding all but letters, digits and the safe characters; '+'
     * stays only with the option. In path mode, the path segments from number from to number to
     * (counted from 1, empty ones skipped) are appended, each after a '/' and encoded the same way,
     * and with the option a segment that is an id (digits, or hex digits and dashes with at least one
     * digit) is replaced by the text given as safeOrPlaceholder.
     */
    public static void appendEncoded(StringBuilder sb, String s, int from, int to, boolean option, String safeOrPlaceholder,
            boolean path) {
        if (!path) {
            appendEncoded(sb, s, from, Math.min(to, s.length()), option, safeOrPlaceholder);
            return;
        }
        int segment = 0;
        for (String part : s.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            segment++;
            if (segment < from) {
                continue;
            }
            if (segment > to) {
                break;
            }
            sb.append('/');
            if (option && isId(part)) {
                sb.append(safeOrPlaceholder);
            } else {
                appendEncoded(sb, part, 0, part.length(), false, DEFAULT_SAFE_CHARS);
            }
        }
    }

    private static void appendEncoded(StringBuilder sb, String s, int from, int to, boolean keepPlus, String safeChars) {
        for (int i = from; i < to; i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || safeChars.indexOf(c) >= 0
                    || (keepPlus && c == '+')) {
                sb.append(c);
            } else {
                for (byte b : String.valueOf(c).getBytes(StandardCharsets.UTF_8)) {
                    sb.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)))
                            .append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
                }
            }
        }
    }

    public static boolean isId(String segment) {
        boolean digit = false;
        for (int i = 0; i < segment.length(); i++) {
            char c = segment.charAt(i);
            if (c >= '0' && c <= '9') {
                digit = true;
            } else if (!((c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F') || c == '-')) {
                return false;
            }
        }
        return digit;
    }
}
