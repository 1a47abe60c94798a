/*
 * A single no-argument action to run.
 */
package unnamed;

public interface Callback
{
    public void execute();
}
