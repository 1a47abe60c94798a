package unnamed;

import unnamed.Address;

public abstract interface StatusListener {
    public abstract void onUpdate(Address address);

    public abstract void onReset();
}
