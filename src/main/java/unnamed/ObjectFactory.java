/*
 * Single-method factory whose create call supplies an object on demand.
 */
package unnamed;

public interface ObjectFactory {
    Object create();
}
