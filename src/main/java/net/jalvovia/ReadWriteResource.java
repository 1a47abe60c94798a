/*
 * Stream resource adding nothing beyond StreamResource.
 */
package net.jalvovia;

public interface ReadWriteResource extends StreamResource  {
}
