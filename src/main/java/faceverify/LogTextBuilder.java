package faceverify;

/** Builders for log and path texts. */
public class LogTextBuilder {
    public static StringBuilder newBuilder(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder start(String text) {
        return new StringBuilder(text);
    }
}
