/*
 * Stateless Marker implementation with only a no-argument constructor.
 */
package unnamed;

public class DefaultModelMarker implements Marker
{
    public DefaultModelMarker()
    {
    }
}
