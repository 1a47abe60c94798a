package otr;

import java.io.IOException;

/**
 * Message that is filled from received text.
 */
public interface IncomingMessage {

	/**
	 * Fills this object from msg. QueryMessage ignores it.
	 */
	void receive(String msg) throws IOException;

}
