package app.xmpp.errors;

import xml.XmlParseException;
import xml.ParseLocation;

/**
 * Encapsulates an exception with a location in the parse stream.
 */
public class ChainedException extends XmlParseException {
	
    /**
     * Carries the parse location of the failure along with the message.
     */
    public ChainedException(String message, ParseLocation location) {
        super(message, location);
    }
}
