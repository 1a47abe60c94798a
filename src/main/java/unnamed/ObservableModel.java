package unnamed;

/**
 * A serialisable model (Element2) whose observers are told when it changes.
 */
public abstract class ObservableModel extends Element2 {
    protected final WeakObservable observers = new WeakObservable();

    public void notifyObservers() {
        observers.notifyObservers();
    }
}
