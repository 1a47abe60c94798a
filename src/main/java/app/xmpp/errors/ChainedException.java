package app.xmpp.errors;

import parsing.LocationException;
import xml.ParseLocation;

/**
 * Encapsulates an exception with a location in the parse stream.
 */
public class ChainedException extends LocationException {
	
    public ChainedException(String message, ParseLocation location) {
        super(message, location);
    }
}
