/*
 * Validation error on one protocol header that can report where in the parsed stream that header
 * appeared. The create factory picks a constructor depending on whether the header carries a
 * source location. getMessage uses that location when there is one and otherwise falls back to the
 * inherited message.
 */
package app.xmpp.errors;

import app.protocol.Header;
import app.protocol.ValidationException;
import xml.ParseLocation;

/**
 * Encapsulates a validation exception on a particular element, which
 * includes the location of that element in the protocol stream.
 */
public class LocatedException extends ValidationException {

    protected LocatedException(Header argument, String rule) {
        super(argument, rule);
    }

    protected LocatedException(Header argument, String rule, ParseLocation location) {
        super(argument, rule, location);
    }

    /**
     * The header's name serves as the rule text, and a header without a source location uses the
     * constructor that takes none.
     */
    public static LocatedException create(Header arg)
    {
        ParseLocation location = arg.getSource();
        return (location == null) ? new LocatedException(arg, arg.getName()) :
                    new LocatedException(arg, arg.getName(), location);
    }

    /** @see Throwable#getMessage() */
    public String getMessage()
    {
        // Without a location the inherited message is returned unchanged. Otherwise the result is
        // the header name, a newline, " at " and the location's toString.
        String locationStr = locationText();
        if (locationStr == null)
            return super.getMessage();
        
        String argStr = getArgument().getName();
        // The extra 20 chars of capacity cover the newline and " at ", and the builder grows if
        // more is needed.
        return new StringBuilder(argStr.length() + locationStr.length() + 20)
                    .append(argStr).append('\n')
                    .append(" at ").append(locationStr)
                    .toString();
    }

    /** @see Object#toString() */
    public String toString()
    {
        return getClass().getName() + ": " + getMessage();
    }

    /**
     * Returns null when no location is known, which sends getMessage to the inherited message;
     * subclasses can override this to format the location differently.
     */
    protected String locationText()
    {
        ParseLocation location = getLocation();
        return (location == null) ? null : location.toString();
    }
}
