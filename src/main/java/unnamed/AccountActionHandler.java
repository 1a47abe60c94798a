package unnamed;

import app.groupchat.GroupChat;
import util.ArgsBundle;

public class AccountActionHandler extends BaseRouteController {
    @Override
    public Route create(DisplayName event, ArgsBundle args) {
        if (event == RouteIds.chatRoute) {
            RequestState rosterMsg;
            RequestState deleteMsg;
            RequestState exitMsg;
            RequestState editMsg;
            RequestState resendMsg;
            RequestState retryMsg;
            OneToOneChatController chatCtlr;
            TaggedValue file = (TaggedValue) args.get("file", null);
            Contact2 contact = (Contact2) args.get("contact", null);
            Account2 account = (Account2) args.get("account", null);
            RequestState msg = new RequestState(Routes.routeGroupChat, RouteIds.newGroupChatRoute, new ArgsBundle());
            RequestState routeBack = (RequestState) args.get("routeBack", new RequestState(Routes.routeRoster, RouteIds.indexRoute, null));

            RequestState newMsgBack = new RequestState(Routes.routeCall, RouteIds.callRoute, new ArgsBundle());
            RequestState reportMsg = new RequestState(Routes.routeContact, RouteIds.blockContactRoute, new ArgsBundle());

            rosterMsg = new RequestState(Routes.routeContact, RouteIds.updateContactRoute, new ArgsBundle());
            deleteMsg = new RequestState(Routes.routeContact, RouteIds.removeContactRoute, new ArgsBundle());

            deleteMsg.getOptions().put("routeBack", routeBack);
            reportMsg.getOptions().put("routeBack", routeBack);
            chatCtlr = new OneToOneChatController(routeBack, account, contact, rosterMsg, file, deleteMsg, reportMsg, newMsgBack, msg);
            boolean isGroup = contact instanceof GroupChat;

            // Group chats get their own extra actions
            if (isGroup) {
                editMsg = new RequestState(Routes.routeGroupChat, RouteIds.editGroupChatRoute, new ArgsBundle());
                exitMsg = new RequestState(Routes.routeGroupChat, RouteIds.exitRoute, new ArgsBundle());
                retryMsg = new RequestState(Routes.routeGroupChat, RouteIds.deleteRoute, new ArgsBundle());
                resendMsg = new RequestState(Routes.routeChat, RouteIds.chatRoute, new ArgsBundle());
                resendMsg.getOptions().put("account", account);
                chatCtlr.setUploadMessage(editMsg);
                chatCtlr.setCancelMessage(exitMsg);
                chatCtlr.setRetryMessage(retryMsg);
                chatCtlr.setResendMessage(resendMsg);
            }

            return chatCtlr;
        }
        if (event == RouteIds.endChatRoute) {
            Contact2 contact = (Contact2) args.get("contact", null);
            ConnectionManager.getProfile(contact.getAccount()).closeChat(contact.getJid());
        } else if (event == RouteIds.markReadRoute) {
            Contact2 contact = (Contact) args.get("contact", null);
            ConnectionManager.getProfile(contact.getAccount()).clearHistory(contact.getJid());
        } else if (event == RouteIds.markReadAllRoute) {
            Account2[] accounts = (Account2[]) args.get("account", null);
            for (Account2 account: accounts) {
                ConnectionManager.getProfile(account).closeAllChats();
            }
        }
        return null;
    }
}
