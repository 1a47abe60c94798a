package app.xmpp;

/**
 * The description of a Jingle file-transfer content (the offered file).
 */
public class Description {

    // error condition answering a bytestream block that was not expected
    public static final String ERROR_TYPE = "unexpected-request";
}
