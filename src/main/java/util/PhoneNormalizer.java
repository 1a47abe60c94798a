package util;

// International form (country code and number, digits only) of the phone numbers in the address book
public class PhoneNormalizer {

    public static String normalize(int countryCode, String phone) {
        if (phone == null) {
            throw new IllegalArgumentException("no phone number");
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < phone.length(); i++) {
            char c = phone.charAt(i);
            if ((c >= '0' && c <= '9') || (c == '+' && sb.length() == 0)) {
                sb.append(c);
            }
        }
        String s = sb.toString();
        String digits;
        if (s.startsWith("+")) {
            digits = s.substring(1);
        } else if (s.startsWith("00")) {
            digits = s.substring(2);
        } else if (s.startsWith("0")) {
            digits = countryCode + s.substring(1);
        } else {
            digits = countryCode + s;
        }
        if (digits.length() < 7 || digits.length() > 15) {
            throw new IllegalArgumentException("invalid phone number " + phone);
        }
        return digits;
    }

    public static boolean isValidNumber(int countryCode, String phone) {
        try {
            normalize(countryCode, phone);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
