package encoding;

import util.Comparator2;

// Ascending order of Integer elements
public class IntegerListEncoder implements Comparator2 {

    public int compare(Object o1, Object o2) {
        int a = ((Integer) o1).intValue();
        int b = ((Integer) o2).intValue();
        return a < b ? -1 : (a == b ? 0 : 1);
    }
}
