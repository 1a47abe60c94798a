package unnamed;

public abstract interface AccountEventListener extends MarkerInterface, AccountListener {
}
