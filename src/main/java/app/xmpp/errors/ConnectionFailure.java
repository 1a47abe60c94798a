/*
 * Abstract subtype of AbstractRequest that declares no members of its own.
 */
package app.xmpp.errors;

import app.api.AbstractRequest;

public abstract class ConnectionFailure extends AbstractRequest {
}
