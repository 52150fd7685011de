package util;

/**
 * Starts the StringBuilders that log messages and URLs are assembled in.
 */
public class MessageBuilder {

    public static StringBuilder begin(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder join(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        return builder;
    }
}
