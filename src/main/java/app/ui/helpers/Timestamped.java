/*
 * Lets an object report a single long timestamp through getTimestamp.
 */
package app.ui.helpers;

public interface Timestamped {
    long getTimestamp();
}
