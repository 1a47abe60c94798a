/*
 * Abstract base that implements MarkerInterface and adds no members of its own.
 */
package unnamed;

public abstract class AbstractSendTask implements MarkerInterface {
}
