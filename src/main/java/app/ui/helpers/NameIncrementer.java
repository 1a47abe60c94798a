/*
 * Derives a different file name by incrementing a trailing _N counter before the extension, or by
 * appending _1 when there is no such counter.
 */
package app.ui.helpers;

import unnamed.Log2;

public class NameIncrementer {
    private static final String TAG = "n";

    /**
     * For example, photo_3.jpg becomes photo_4.jpg, photo.jpg becomes photo_1.jpg, my_file.jpg
     * becomes my_file_1.jpg because "file" is not a number, and archive becomes archive_1.
     */
    public static String incrementName(String filename) {
        Log2.log(TAG, "getDifferentName of:" + filename);

        int underscoreSuffixIndex = filename.lastIndexOf("_");
        int dotSuffixIndex = filename.lastIndexOf(".");
        if (dotSuffixIndex == -1) {
            dotSuffixIndex = filename.length();
        }

        // The underscore must come after index 0 and before the last dot, so _5.txt becomes
        // _5_1.txt and a.b_2 becomes a_1.b_2.
        if (underscoreSuffixIndex > 0 && underscoreSuffixIndex < dotSuffixIndex) {
            String numericPart = filename.substring(underscoreSuffixIndex + 1, dotSuffixIndex);
            try {
                int fileNo = Integer.valueOf(numericPart) + 1;
                return filename.substring(0, underscoreSuffixIndex) + "_" + fileNo + filename.substring(dotSuffixIndex, filename.length());
            } catch (NumberFormatException nfe) {
                // not a numbered name, fall through and append "_1"
            }
        }

        // When there is no dot, dotSuffixIndex equals the length, so _1 goes at the end and the
        // empty extension adds nothing.
        return filename.substring(0, dotSuffixIndex) + "_1" + filename.substring(dotSuffixIndex, filename.length());
    }
}
