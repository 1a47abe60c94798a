package util;

import java.util.Enumeration;
import java.util.Vector;

// Collects elements in the order of its comparator, once each
public class FileListBuilder {

    public static class LimitReachedException extends RuntimeException {
    }

    private final Comparator2 order;
    private final Vector elements = new Vector();

    public FileListBuilder(Comparator2 order) {
        this.order = order;
    }

    public void add(Object element) {
        int low = 0;
        int high = elements.size() - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            int rc = order.compare(elements.elementAt(mid), element);
            if (rc == 0) {
                return;
            }
            if (rc < 0) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        elements.insertElementAt(element, low);
    }

    public int size() {
        return elements.size();
    }

    public Enumeration build() {
        return elements.elements();
    }
}
