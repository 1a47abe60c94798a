/*
 * Static, process-wide registry that maps an interface's name to one fixed instance or to a
 * factory. resolve returns that instance or the result of the factory's create(). Registering the
 * same interface again replaces the earlier entry. Both register methods check that the class
 * object is an interface, and instance registration also checks that the object implements it.
 */
package unnamed;

import java.util.Hashtable;

public class ServiceContainer {
    /**
     * Hashtable is synchronized, so single puts and gets are atomic; keys are fully qualified
     * interface names.
     */
    private static Hashtable registry = new Hashtable();

    public static void registerInstance(Class intrface, Object clazz) {
        if (intrface == null) {
            throw new IllegalArgumentException("intrface is required");
        } else if (clazz == null) {
            throw new IllegalArgumentException("clazz is required");
        } else if (!intrface.isInterface()) {
            throw new IllegalArgumentException("intrface must be an interface");
        } else if (!intrface.isInstance(clazz)) {
            throw new IllegalArgumentException(clazz.getClass().getName() + " does not implement " + intrface.getName());
        } else {
            // Policy 0 makes resolve return this exact object on every call.
            registry.put(intrface.getName(), new Registration(clazz, 0));
        }
    }

    public static void registerFactory(Class intrface, ObjectFactory implementation) {
        if (intrface == null) {
            throw new IllegalArgumentException("intrface is required");
        } else if (implementation == null) {
            throw new IllegalArgumentException("implementation is required");
        } else if (!intrface.isInterface()) {
            throw new IllegalArgumentException("intrface must be an interface");
        } else {
            // Policy 2 makes resolve call create() on each request; unlike instances, the
            // factory's output is not checked against the interface.
            registry.put(intrface.getName(), new Registration(implementation, 2));
        }
    }

    public static Object resolve(Class intrface) throws IllegalAccessException, InstantiationException {
        Registration reg = (Registration) registry.get(intrface.getName());
        // An unregistered interface throws IllegalArgumentException rather than returning null.
        if (reg == null) {
            throw new IllegalArgumentException(intrface.getName() + " is not registered");
        } else if (reg.lifetimePolicy == 0) {
            return reg.target;
        } else if (reg.lifetimePolicy == 1) {
            // Policy 1 expects the target to be a Class and builds an instance through its
            // no-argument constructor, which is where the declared checked exceptions come from.
            return ((Class) reg.target).newInstance();
        } else {
            return reg.lifetimePolicy == 2 ? ((ObjectFactory) reg.target).create() : null;
        }
    }
}
