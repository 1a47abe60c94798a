package unnamed;

import util.ArgsBundle;

/**
 * A route controller: makes the Route for one of its route ids.
 */
public interface ScreenFactory {
    public Route create(DisplayName label, ArgsBundle options);
}
