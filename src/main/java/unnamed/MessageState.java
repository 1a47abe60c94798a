/*
 * Observable message whose setters change one field and notify observers only when the new value
 * differs from the old one. Several setters write fields whose names differ from their own:
 * setStatus writes flags, setFlags writes status, setRead writes encrypted and setEncrypted writes
 * notified.
 */
package unnamed;

import sasl.Jid;

public class MessageState extends Message {
    public MessageState(Message entry) {
        super(entry);
    }

    public void setEncryptedBody(String body) {
        // The comparison uses the raw input, but the stored value is the TextProvider's result; a
        // null body throws NullPointerException.
        if (!body.equals(this.body)) {
            try {
                this.body = ((TextProvider) ServiceContainer.resolve(TextProvider.class)).getText(body);
            } catch (IllegalAccessException e) {
                // If the provider cannot be resolved, the raw body is stored unchanged.
                this.body = body;
                e.printStackTrace();
            } catch (InstantiationException e) {
                this.body = body;
                e.printStackTrace();
            }
            // Notifies even when the converted text equals the old body.
            notifyObservers();
        }
    }

    /**
     * Null is rejected before the comparison, so the stored id can never be set to null here.
     */
    public void setMessagePacketId(String id) {
        if (id == null)
            throw new NullPointerException(getClass().getName() + ".setMessagePacketId");

        if (!id.equals(this.id)) {
            this.id = id;
            notifyObservers();
        }
    }

    public void setStatus(short status) {
        if (status != this.flags) {
            this.flags = status;
            notifyObservers();
        }
    }

    public void setFlags(int status) {
        if (status != this.status) {
            this.status = status;
            notifyObservers();
        }
    }

    /**
     * setSender, setRecipient and setThreadId need a non-null argument, because equals is called
     * on it.
     */
    public void setSender(Jid from) {
        if (!from.equals(this.from)) {
            this.from = from;
            notifyObservers();
        }
    }

    public void setRecipient(Jid to) {
        if (!to.equals(this.to)) {
            this.to = to;
            notifyObservers();
        }
    }

    public void setThreadId(String thread) {
        if (!thread.equals(this.thread)) {
            this.thread = thread;
            notifyObservers();
        }
    }

    public void generateId(long timestamp) {
        // Only sets expiry and, unlike the other setters, notifies no observers.
        this.expiry = timestamp;
    }

    public void setRead(boolean value) {
        if (this.encrypted != value) {
            this.encrypted = value;
            notifyObservers();
        }
    }

    public void setEncrypted(boolean r) {
        if (this.notified != r) {
            this.notified = r;
            notifyObservers();
        }
    }
}
