/* Stand-in for the Play Billing library: a null check. */
package g3;

public final class y3_2 {

    private y3_2() {
    }

    public static <T> T c(T object, String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
        return object;
    }
}
