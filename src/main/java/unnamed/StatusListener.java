package unnamed;

import sasl.Jid;

public abstract interface StatusListener {
    public abstract void onUpdate(Jid address);

    public abstract void onReset();
}
