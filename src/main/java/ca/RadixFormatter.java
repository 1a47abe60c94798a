package ca;

public class RadixFormatter {

    // the int's 32 bits as an unsigned number in the given radix
    public static String toRadix(int value, int radix) {
        return Long.toString(value & 0xFFFFFFFFL, radix);
    }
}
