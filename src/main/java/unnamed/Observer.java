package unnamed;

/**
 * IObserver interface, maintains common callback for
 * state observers, events, etc.
 */

public interface Observer {
    /**
     * Event callback for updated state container
     *
     * @param container
     */
    public void onChanged(Observable container);
}
