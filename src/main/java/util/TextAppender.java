package util;

/** Appends each part to the builder and returns the whole text. */
public final class TextAppender {
    /**
     * Appends to the caller's builder, so its earlier text stays in front. With no parts, it
     * returns that text as it is.
     */
    public static String concat(StringBuilder builder, String... parts) {
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
