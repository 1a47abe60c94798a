/*
 * IOException subtype for protocol-level failures, with no message of its own.
 */
package net.jalvovia;

import java.io.IOException;

public class ProtocolException extends IOException {
}
