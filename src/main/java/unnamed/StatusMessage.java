/*
 * Immutable pair of a name and a message text, used as a connection status.
 */
package unnamed;

/**
 * Status message.
 */
public class StatusMessage {
    private String name;
    private String message;

    public StatusMessage(String name, String message) {
        this.name = name;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // For example, ("away", "brb") becomes "away: brb".
        return name + ": " + message;
    }
}
