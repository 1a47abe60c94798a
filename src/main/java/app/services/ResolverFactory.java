package app.services;

import unnamed.ChatSession;
import unnamed.ConnectionManager;
import unnamed.Contact2;

public class ResolverFactory {

    public static Contact2 createResolver(ChatSession session) {
        if (session.isLocal()) {
            return ConnectionManager.getSession(session.getAccount()).getGroupChat(session.getPeer());
        } else {
            return ConnectionManager.getSettings(session.getAccount()).openSession(session.getPeer());
        }
    }

}
