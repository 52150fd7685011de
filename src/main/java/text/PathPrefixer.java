package text;

/**
 * Starts a setting key variant: the key followed by its separator.
 */
public class PathPrefixer {

    public static StringBuilder prefix(String key, String separator) {
        return new StringBuilder(key).append(separator);
    }
}
