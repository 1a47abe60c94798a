/*
 * Immutable pairing of a registered object with its lifetime policy code, rejecting any code
 * outside 0 to 2 at construction.
 */
package unnamed;

class Registration {
    public final Object target;
    public final int lifetimePolicy;

    public Registration(Object target, int lifetimePolicy) {
        if (lifetimePolicy >= 0 && lifetimePolicy <= 2) {
            this.target = target;
            this.lifetimePolicy = lifetimePolicy;
        } else {
            throw new IllegalArgumentException(lifetimePolicy + " is not a valid LifeTimePolicy for Container.");
        }
    }
}
