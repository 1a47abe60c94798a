package unnamed;

public class AccountTypes {
    public static int typeCount;

    static {
        typeCount = 3;
    }

    public static boolean isValidType(int type) {
        return type >= 1 && type <= 3;
    }
}
