package pathutil;

/**
 * Joins a base path, a file name and its extension.
 */
public class PathBuilder {

    public static String build(StringBuilder base, String name, String ext) {
        return base.toString() + name + ext;
    }
}
