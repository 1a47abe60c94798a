package unnamed;

/**
 * A serialisable model (Element2) whose observers are told when it changes.
 */
public abstract class ObservableModel extends Element2 {
    private final WeakObservable observers = new WeakObservable();

    public void attach(Observable observer) {
        observers.attach(observer);
    }

    public void removeObserver(Observable observer) {
        observers.removeObserver(observer);
    }

    public void notifyObservers() {
        observers.notifyObservers();
    }
}
