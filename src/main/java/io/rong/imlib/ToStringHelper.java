package io.rong.imlib;

/**
 * Ends a toString() built in a StringBuilder: appends the last field's value and the suffix.
 */
public class ToStringHelper {

    public static String appendBooleanField(StringBuilder sb, boolean value, char suffix) {
        return sb.append(value).append(suffix).toString();
    }

    public static String appendStringField(StringBuilder sb, String value, String suffix) {
        return sb.append(value).append(suffix).toString();
    }
}
