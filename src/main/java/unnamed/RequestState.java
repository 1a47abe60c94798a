package unnamed;

import util.ArgsBundle;

/**
 * A pair of config/arguments.
 */
public class RequestState {
    private NamedClass config;
    private DisplayName label;
    private ArgsBundle options;

    /**
     * Builds a new request state.
     *
     * @param config A named class configuration for request
     * @param label  The given name of the request state menu entry
     * @param opts   A collection of args for configuring the request state screen
     */
    public RequestState(NamedClass config, DisplayName label, ArgsBundle opts) {
        this.config = config;
        this.label = label;
        // A null opts is replaced with an empty bundle, so getOptions() never returns null. config
        // and label are stored as given and may be null.
        this.options = opts == null ? new ArgsBundle() : opts;
    }

    /**
     * @return The configuration for this request state
     */
    public NamedClass getConfig() {
        return config;
    }

    public DisplayName getLabel() {
        return label;
    }

    public ArgsBundle getOptions() {
        return options;
    }
}
