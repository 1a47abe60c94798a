/*
 * Joins InputSource and OutputSource, so one object can be read, written and committed.
 */
package net.jalvovia;

public interface StreamResource extends InputSource, OutputSource  {
}
