package unnamed;

import java.util.Vector;

/**
 * Base strategy/command implementation.
 */
public abstract class CommandBase implements Observable {
    public Vector listeners = new Vector();

    public void addObserver(Observer e) {
        // Intentionally empty; commands notify their listeners instead.
    }

    public CommandBase() {
    }

    /**
     * Notifies attached listeners that the command state
     * has been changed.
     */
    public void update() {
        // The count is read once, so listeners added during notification are only reached on the
        // next update.
        int count = listeners.size();
        for (int i = 0; i < count; i++) {
            // Each listener is isolated: a failure, including a listener that is not a
            // CommandListener, is logged and the rest are still notified.
            try {
                ((CommandListener) listeners.elementAt(i)).onCommandUpdated(this);
            } catch (Exception error) {
                Log2.error("Error notifying command listener in CommandBase#notifyListeners", error);
            }
        }
    }
}
