package common;

public class EmptyArrays {

    public static final String[] STRINGS = new String[0];

    public static final int[] INTS = new int[0];
}
