/*
 * Filters a weakly held Vector of strings down to those starting with the current prefix, reusing
 * the previous result when the prefix only grows. The source list and the last result are held
 * through weak references, so either may be collected and then yields null or a full rescan.
 */
package unnamed;

import util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Vector;

/**
 * supports function of filtering entries with given prefix
 */
public class PrefixFilter extends WeakObservable {

    private String prefix;

    private String lastPrefix;

    private WeakReference filteredRef;

    private WeakReference vectorRef;


    /**
     * Returns the source list, or null once it has been collected.
     */
    private Vector getCachedVector() {

        Vector result = null;
        if (vectorRef != null) {
            result = (Vector) vectorRef.get();
        }
        vectorRef = new WeakReference(result);
        return result;
    }


    public void setVector(Vector elements) {
        vectorRef = new WeakReference(elements);
    }


    /**
     * vector filtered with current prefix
     *
     * @return list of elements started with given prefix
     */
    public Vector getFilteredVector() {

        if (StringUtils.isEmpty(prefix)) {
            return getCachedVector();
        }

        Enumeration i = null;
        // Narrowing: after filtering with ab, the prefix abc scans only the ab matches, unless
        // that result was collected.
        if (!StringUtils.isEmpty(lastPrefix) && prefix.startsWith(lastPrefix)) {
            Vector r = ( Vector) filteredRef.get();
            if (r != null) {
                i = r.elements();
            }
        }
        if (i == null) {
            i = getCachedVector().elements();
        }
        Vector result = new Vector();
        while (i.hasMoreElements()) {
            String o = (String) i.nextElement();
            // Entries are lowercased but the prefix is not, so a prefix with capitals matches
            // nothing.
            if (o.toLowerCase().startsWith(prefix)) {
                result.addElement(o);
            }
        }
        lastPrefix = prefix;
        filteredRef = new WeakReference(result);
        return result;
    }
}
