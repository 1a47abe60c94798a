/*
 * Callback that receives a single integer value whenever it changes.
 */
package unnamed;

public interface IntListener {
    void onValueChanged(int value);
}
