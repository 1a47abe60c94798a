package unnamed;

/**
 * Interface for present tier object registries
 * (the "presentation" layer's IoC emulation
 * mechanism on Android)
 */
public interface ServiceRegistry {
    /**
     * Add a new object to the presenter collection
     *
     * @param key   The ID of the object to save
     * @param value The value of the object
     */
    public void put(ObservableState key, Object value);

    /**
     * Acquire the objected associated with
     * the specified key
     *
     * @param key The ID of the objects
     */
    public Object get(ObservableState key);

    /**
     * Replaces an existing service with the specified.
     *
     * @param key        The key of the existing service
     * @param newService The service object to overwrite using
     */
    public void replace(ObservableState key, Object newService);

    /**
     * Removes existing state managed by the service registry.
     *
     * @param key The state to dispose of
     */
    public void remove(ObservableState key);

    /**
     * Looks up the state registered for the given class.
     */
    public ObservableState lookup(Class clazz) throws LookupException;
}
