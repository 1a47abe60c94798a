package util;

public interface Comparator2 {
    int compare(Object o1, Object o2);
}
