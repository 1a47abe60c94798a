/*
 * Stream resource that also reports its length as a long.
 */
package net.jalvovia;

public interface Resource extends StreamResource {
    long getLength();
}
