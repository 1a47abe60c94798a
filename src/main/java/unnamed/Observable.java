package unnamed;

/**
 * Declares a definition for a lean observer interface
 */
public interface Observable {
    /**
     * Adds an observer to the container.
     *
     * @param o
     */
    public void addObserver(Observer o);

    /**
     * Notifies all observers in the
     * collection
     */
    public void update();
}
