/*
 * Accepts one named string value and may fail with a protocol or wrapped exception.
 */
package net.jalvovia;

public interface KeyValueWriter {
    public void putValue(String name, String value) throws ProtocolException, WrappedException;
}
