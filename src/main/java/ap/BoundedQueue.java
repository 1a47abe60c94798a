package ap;

import java.util.LinkedList;

// FIFO queue that keeps at most its capacity of elements, dropping the oldest
public class BoundedQueue {

    private final int capacity;
    private final LinkedList elements = new LinkedList();

    public BoundedQueue(int capacity) {
        this.capacity = capacity;
    }

    public synchronized void add(Object element) {
        if (elements.size() >= capacity) {
            elements.removeFirst();
        }
        elements.addLast(element);
    }

    // the oldest element, removed; null when empty
    public synchronized Object poll() {
        return elements.isEmpty() ? null : elements.removeFirst();
    }

    public synchronized int size() {
        return elements.size();
    }

    public synchronized void clear() {
        elements.clear();
    }
}
