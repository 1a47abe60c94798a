// Stand-in for simplecropimage's Util (the library is not served by Maven Central): only the called member.
package eu.janmuller.android.simplecropimage;

import java.io.Closeable;

public class Util {

    public static void closeSilently(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (Throwable t) {
            // ignore
        }
    }
}
