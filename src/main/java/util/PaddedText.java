package util;

/**
 * Builds query fragments such as "&age=" followed by a number.
 */
public class PaddedText {

    public static String pad(String text, int number) {
        return text + number;
    }
}
