/*
 * Exception for XML failures that can carry a ParseLocation and a cause stored in its own field.
 */
package xml;

public class XmlParseException extends Exception {
    protected ParseLocation location ;
    protected Throwable cause;

    public XmlParseException() {
        super();
    }
    public XmlParseException(String message) {
        super(message);
    }
    public XmlParseException(Throwable cause) {
        this.cause = cause ;
    }

    public XmlParseException(String message, Throwable cause) {
        super(message);
        this.cause = cause ;
    }

    public XmlParseException(String message, ParseLocation location) {
        super("ParseError at [row,col]:[" + location.getLineNumber() +
				"," + location.getColumnNumber() + "]\n" +
				"Message: " + message);

        this.location = location ;
    }

	/**
	 * Null unless the location constructor was used.
	 */
	public ParseLocation getLocation() {
		return location ;
	}

}
