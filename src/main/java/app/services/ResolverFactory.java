package app.services;

import unnamed.ChatSession;
import unnamed.ConnectionManager;
import unnamed.Contact2;

public class ResolverFactory {

    public static Contact2 createResolver(ChatSession session) {
        if (session.isLocal()) {
            return ConnectionManager.getLocalResolver(session.getAccount()).resolve(session.getPeer());
        } else {
            return ConnectionManager.getRemoteResolver(session.getAccount()).lookup(session.getPeer());
        }
    }

}
