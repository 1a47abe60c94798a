/*
 * Validates account type numbers: only 1, 2 and 3 are accepted.
 */
package unnamed;

public class AccountTypes {
    public static int typeCount;
    public static final int XMPP = 3;

    static {
        typeCount = 3;
    }

    public static boolean isValidType(int type) {
        return type >= 1 && type <= 3;
    }
}
