package io.rong.imlib;

/**
 * String joins.
 */
public class O_2 {

    /** a, then sep, then b. */
    public static String f(String a, String sep, String b) {
        return a + sep + b;
    }

    /** Appends a and b to sb and returns its text. */
    public static String h(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }
}
