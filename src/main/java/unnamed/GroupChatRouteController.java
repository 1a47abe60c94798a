/*
 * Builds the controller for each group chat route, reading its inputs from an ArgsBundle and
 * getting the account's session and settings objects from ConnectionManager. Route names are
 * compared by identity against RouteIds constants, so only those exact instances match. Some
 * routes open a screen. Delete, exit and grant-admin act on the store at once and return null, as
 * does any unknown route.
 */
package unnamed;

import app.groupchat.EditableParticipant;
import app.groupchat.GroupChat;
import app.groupchat.GroupChatParticipant;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Vector;
import util.ArgsBundle;

public class GroupChatRouteController extends BaseRouteController {

    @Override
    public Route create(DisplayName routeName, ArgsBundle options){
        // Needs an "account" option, because this branch dereferences it to pick a host.
        if(routeName == RouteIds.newGroupChatRoute){
            Account2 account = (Account2)options.get("account",(Object)null);
            RequestState backRoute = (RequestState)options.get("routeBack",new RequestState(Routes.routeRoster,RouteIds.indexRoute,null));
            RequestState selectRoute = new RequestState(Routes.routeGroupChat,RouteIds.selectContactRoute,new ArgsBundle());
            MucRoomManager roomManager = ConnectionManager.getSession(account);
            ContactsManager contactManager = ConnectionManager.getSettings(account);
            String groupChatName = (String) options.get("group name",(Object)"");
            String groupChatHost;
            // Host order: an explicit "group server" option, then the account's first extra, then
            // "conference." plus the account's effective host, for example
            // "conference.example.org" for example.org.
            if(options.contains("group server")){
                 groupChatHost = (String) options.get("group server",(Object)"");
            }else if(account.getExtras().size() > 0){
                groupChatHost = (String)account.getExtras().get(0);
             }else {
                groupChatHost = "conference."+account.getEffectiveHost();
            }
            LinkedList<Contact2> contacts = (LinkedList<Contact2>) options.get("contact list",new LinkedList<Contact2>());
            HashSet<Contact2> tempSelected = (HashSet<Contact2>)options.get("selected contact list", new HashSet<Contact2>());
            // Selected contacts are merged into the list taken from options, which changes that
            // list in place.
            contacts.addAll(tempSelected);
            CreateGroupChatController controller = new CreateGroupChatController(account,backRoute,selectRoute,roomManager,contactManager,groupChatName,groupChatHost,contacts);
            return controller;

        }else if(routeName == RouteIds.selectContactRoute){
            Account2 account = (Account2)options.get("account",(Object)null);
            // Unlike the other screens, this route has no default back route.
            RequestState backRoute = (RequestState)options.get("routeBack",(Object)null);
            LinkedList<Contact2> contacts = (LinkedList<Contact2>)options.get("contact list",new LinkedList<Contact2>());
            ContactsManager rosterManager = ConnectionManager.getSettings(account);
            // Stays empty, so the selection view model gets an empty server array.
            Vector<String> servers = new Vector<>();
            // Without "max contacts" the cap is Integer.MAX_VALUE, which in effect means no limit.
            int maxContacts = options.getInt("max contacts",Integer.MAX_VALUE);
            // The selection's next route is the contact block route, bound to the same account.
            RequestState nextRoute = new RequestState(Routes.routeContact,RouteIds.blockContactRoute,new ArgsBundle());
            nextRoute.getOptions().put("account",account);
            GroupChatTask groupChatController = new GroupChatTask(account,backRoute,rosterManager,contacts,maxContacts,nextRoute);
            groupChatController.setServers(servers.toArray(new String[servers.size()]));
             return groupChatController;
        }else if (routeName == RouteIds.deleteRoute){
            Account2 account = (Account2)options.get("account",(Object)null);
            Contact2 groupChat = (Contact2)options.get("contact",(Object)null);
            GroupChatRepository manager = ConnectionManager.getSession(account);
            // Deletion runs immediately; without a "contact" option, getJid is called on null.
            manager.deleteGroupChat(groupChat.getJid());
            return null;
        }else if (routeName == RouteIds.exitRoute){
            Account2 account = (Account2)options.get("account",(Object)null);
            Contact2 groupChat = (Contact2)options.get("contact",(Object)null);
            GroupChatRepository manager = ConnectionManager.getSession(account);
            // Leaving runs immediately and opens no screen.
            manager.leaveGroupChat(groupChat.getJid());
            return null;
        }else if (routeName == RouteIds.editGroupChatRoute){
                    GroupChat groupChat = (GroupChat) options.get("contact",(Object)null);
                    RequestState backRoute = (RequestState)options.get("routeBack",(Object)null);
                    // Falls back to the roster index when no back route was passed.
                    if(backRoute == null){
                        backRoute = new RequestState(Routes.routeRoster,RouteIds.indexRoute,null);
                    }
                    RequestState selectRoute = new RequestState(Routes.routeGroupChat, RouteIds.selectContactRoute, null);
                    RequestState nextRoute = new RequestState(Routes.routeChat,RouteIds.chatRoute,new ArgsBundle());
                    nextRoute.getOptions().put("account",groupChat.getAccount());
                    RequestState callRoute = new RequestState(Routes.routeCall,RouteIds.callRoute, new ArgsBundle());
                    ContactsManager rosterStore =  ConnectionManager.getSettings(groupChat.getAccount());
                    GroupChatRepository chatStore= ConnectionManager.getSession(groupChat.getAccount());
                    String name = groupChat.getDisplayName();
                    String host = groupChat.getJid().getDomain();
                    // Current members of the chat, read from the session store.
                    LinkedList<Contact2> presences = chatStore.getContacts(groupChat.getJid());

                    HashSet<Contact2> contacts = (HashSet)options.get("selected contact list",new HashSet());
                    HashSet<Contact2> participants = new HashSet<>(contacts.size());
                    // Each selected contact becomes a participant of this chat, with its account
                    // set and the contact kept as delegate.
                    for(Contact2 c :contacts){
                        EditableParticipant p = new EditableParticipant(groupChat.getJid(), c.getJid());
                        p.setAccount(groupChat.getAccount());
                        p.setDelegate(c);
                        participants.add(p.toParticipant());
                    }
                    RequestState view = new RequestState(Routes.routeContact,RouteIds.blockContactRoute,new ArgsBundle());
                    view.getOptions().put("account",groupChat.getAccount());
                    // The grant-admin route carries the group chat so that its branch can find it.
                    RequestState grantRoute = new RequestState(Routes.routeGroupChat, RouteIds.grantAdminRoute,new ArgsBundle().put("groupchat",groupChat));
                    GroupChatController controller = new GroupChatController(backRoute,groupChat.getAccount(),rosterStore,chatStore,groupChat.getFlags(),presences,groupChat,name,host,selectRoute,participants,nextRoute,callRoute,view,grantRoute);
                    return controller;

        }else if(routeName == RouteIds.rejoinGroupChatRoute){

            // Requires "groupchat"; the store is chosen by the chat's account, not by the
            // "account" option.
            GroupChat groupChat = (GroupChat)options.get("groupchat",(Object)null);
            Account2 account = (Account2)options.get("account",(Object)null);

            RequestState backRoute = (RequestState)options.get("routeBack",new RequestState(Routes.routeRoster,RouteIds.indexRoute,null));
            GroupChatRepository mucStore = ConnectionManager.getSession(groupChat.getAccount());
            // The chat is saved before the chat screen is built.
            mucStore.saveGroupChat(groupChat);
            RequestState updateRoute = new RequestState(Routes.routeContact,RouteIds.updateContactRoute, new ArgsBundle());
            RequestState callRoute = new RequestState(Routes.routeCall,RouteIds.callRoute, new ArgsBundle());
            RequestState viewRoute = new RequestState(Routes.routeContact,RouteIds.blockContactRoute,new ArgsBundle());
            viewRoute.getOptions().put("account",account);
            RequestState removeRoute = new RequestState(Routes.routeContact,RouteIds.removeContactRoute, new ArgsBundle());

            OneToOneChatController controller = new OneToOneChatController(backRoute,groupChat.getAccount(),groupChat,updateRoute,null,viewRoute,callRoute,null,removeRoute);
            RequestState selectRoute = new RequestState(Routes.routeGroupChat,RouteIds.editGroupChatRoute, new ArgsBundle());
            RequestState exitRoute = new RequestState(Routes.routeGroupChat,RouteIds.exitRoute, new ArgsBundle());
            RequestState deleteRoute = new RequestState(Routes.routeGroupChat,RouteIds.deleteRoute, new ArgsBundle());
            RequestState rejoinRoute = new RequestState(Routes.routeChat,RouteIds.chatRoute,new ArgsBundle().put("account",account));
            // The edit, exit, delete and chat routes reach the controller through its upload,
            // cancel, retry and resend message setters.
            controller.setUploadMessage(selectRoute);
            controller.setCancelMessage(exitRoute);
            controller.setRetryMessage(deleteRoute);
            controller.setResendMessage(rejoinRoute);

            return controller;

        }else if(routeName == RouteIds.grantAdminRoute){
            GroupChat groupChat  = (GroupChat)options.get("groupchat",(Object)null);
            MucRoomManager rosterStore = ConnectionManager.getSession(groupChat.getAccount());
            // The "groupchat participant" option holds the participant to update.
            GroupChatParticipant participant = (GroupChatParticipant)options.get("groupchat participant",(Object)null);
            // Applies the participant change, then falls through to return null.
            rosterStore.updateParticipant(groupChat,participant);
        }
    return null;
    }

}
