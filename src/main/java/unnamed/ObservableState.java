package unnamed;

/**
 * Interface implemented by the system in order to observe
 * state changes. Used by the various presentation tier
 * systems for responding to state changes (commands, etc).
 */
public interface ObservableState extends Observable {

    /**
     * Updates the observable state container
     * with the specified state argument.
     */
    public void setValue(Object o);


    /**
     * Registers an implementation of observer
     * with the state
     */
    public void registerObserver(Observer o);

    /**
     * Removes the state from the object's backing
     * referential slot.
     */
    public void clear();

    /**
     * @return A reference to the backing state
     */
    public Object getState();

    /**
     * Updates existing observers with the
     * current state
     */
    public void refresh();
}
