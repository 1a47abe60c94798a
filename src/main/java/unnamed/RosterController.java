/*
 * Wires the commands of the roster view to a ChatPresenter built from the routes and data handed
 * to the constructor. configureView casts the base-class view and viewModel, then registers one
 * handler per view event. Each handler asks the presenter whether it may run and, for navigation,
 * which RequestState to show, then passes that route to context.attachRequestState. Handlers
 * taking a ValueProvider check the type of its value first; depending on the handler, a wrong type
 * either disables the command or throws IllegalArgumentException. After binding, the presenter's
 * view mode is pushed to the view, and the lifecycle hooks are empty.
 */
package unnamed;

import app.groupchat.GroupChat;
import com.tellevel.astrachat.views.roster.RosterEventListener;
import presenter.ChatPresenter;

/**
 * Binds the commands of the roster view to a {@link ChatPresenter} and navigates to the routes it returns.
 */
public class RosterController extends ViewPresenter {

    private RequestState createGroupCommand;
    private RequestState leaveGroupCommand;
    private RequestState openChatAction;
    private RequestState inviteCommand;
    private RequestState newChatCommand;
    private RequestState destroyCommand;
    private RequestState imCommand;
    private RequestState removeMemberCommand;
    private RequestState exitCommand;
    private RequestState joinCommand;
    private RequestState addMemberCommand;
    private RequestState favoriteCommand;
    private RequestState retryCommand;
    private RequestState contactListCommand;
    private RequestState blockCommand;
    private RequestState unblockCommand;
    private RequestState selectContactAction;
    private RequestState selectGroupAction;
    private RequestState selectImAction;
    /**
     * The only final field; like the other arrays it is stored by reference and handed to the
     * presenter as is.
     */
    private final Account2[] contacts;
    private ViewHandler[] accounts;
    private ChatHistoryStore[] groups;
    private ChatSessionService[] members;
    private int sortOrder;
    private boolean showDetails;
    private String[] searchTerms;
    private RequestState deleteAction;
    private GroupChatRepository[] notifications;
    private RequestState addContactAction;
    private RequestState removeContactAction;
    private RequestState renameAction;
    private RequestState muteAction;
    private RequestState moreAction;

    /**
     * Stores each argument unchanged; createViewModel later forwards all of them to ChatPresenter
     * in this same order, so adding a route means changing both parameter lists together.
     */
    public RosterController(RequestState createGroupCommand, RequestState leaveGroupCommand, RequestState openChatAction, RequestState inviteCommand, RequestState newChatCommand, RequestState destroyCommand, RequestState imCommand, RequestState removeMemberCommand, RequestState exitCommand, RequestState joinCommand, RequestState addMemberCommand, RequestState favoriteCommand, RequestState retryCommand, RequestState contactListCommand, RequestState blockCommand, RequestState unblockCommand, RequestState selectContactAction, RequestState selectGroupAction, RequestState selectImAction, Account2[] contacts, ViewHandler[] accounts, ChatHistoryStore[] groups, ChatSessionService[] members, int sortOrder, boolean showDetails, String[] searchTerms, RequestState deleteAction, GroupChatRepository[] notifications, RequestState addContactAction, RequestState removeContactAction, RequestState renameAction, RequestState muteAction, RequestState moreAction ) {
        this.createGroupCommand = createGroupCommand;
        this.leaveGroupCommand = leaveGroupCommand;
        this.openChatAction = openChatAction;
        this.inviteCommand = inviteCommand;
        this.newChatCommand = newChatCommand;
        this.destroyCommand = destroyCommand;
        this.imCommand = imCommand;
        this.removeMemberCommand = removeMemberCommand;
        this.exitCommand = exitCommand;
        this.joinCommand = joinCommand;
        this.addMemberCommand = addMemberCommand;
        this.favoriteCommand = favoriteCommand;
        this.retryCommand = retryCommand;
        this.contactListCommand = contactListCommand;
        this.blockCommand = blockCommand;
        this.unblockCommand = unblockCommand;
        this.selectContactAction = selectContactAction;
        this.selectGroupAction = selectGroupAction;
        this.selectImAction = selectImAction;
        this.contacts = contacts;
        this.accounts = accounts;
        this.groups = groups;
        this.members = members;
        this.sortOrder = sortOrder;
        this.showDetails = showDetails;
        this.searchTerms = searchTerms;
        this.deleteAction = deleteAction;
        this.notifications = notifications;
        this.addContactAction = addContactAction;
        this.removeContactAction = removeContactAction;
        this.renameAction = renameAction;
        this.muteAction = muteAction;
        this.moreAction = moreAction;
    }

    @Override
    protected Observer createViewModel() {
        // The presenter receives the same 33 values in constructor order; the arguments are
        // positional, so two swapped RequestState parameters here would still compile and lead to
        // the wrong screen.
        ChatPresenter presenter = new ChatPresenter(createGroupCommand,leaveGroupCommand,openChatAction,inviteCommand,newChatCommand,destroyCommand,imCommand,removeMemberCommand,exitCommand,joinCommand,addMemberCommand,favoriteCommand,retryCommand,contactListCommand,blockCommand,unblockCommand,selectContactAction,selectGroupAction,selectImAction,contacts,accounts,groups,members,sortOrder,showDetails,searchTerms,deleteAction,notifications,addContactAction,removeContactAction,renameAction,muteAction,moreAction);
        // Observers are notified once on the new presenter before it is returned to the base
        // class.
        presenter.notifyObservers();
        return presenter;
    }

    @Override
    protected Class getViewClass() {
        return RosterEventListener.class;
    }

    @Override
    protected void configureView() {

        // Both casts match getViewClass and createViewModel; a view or model of any other type
        // fails here with ClassCastException.
        final RosterEventListener view = (RosterEventListener) this.view;
        final ChatPresenter model = (ChatPresenter) this.viewModel;


        // Each of the 25 bind calls below registers its handler on a different view event.
        bindContactAction(view, model);
        bindImSelect(view, model);
        bindBlockCommand(view, model);
        bindImCommand(view, model);
        bindMemberInvite(view, model);
        bindMemberDelete(view, model);
        bindMemberSelect(view, model);
        bindContactSelect(view, model);
        bindNewChatCommand(view, model);
        bindLeaveCommand(view, model);
        bindContactCommand(view, model);
        bindStartChatCommand(view, model);
        bindOpenListCommand(view, model);
        bindRemoveMemberCommand(view, model);
        bindFavoriteCommand(view, model);
        bindRemoveFavoriteCommand(view, model);
        bindImListCommand(view, model);
        bindRetryCommand(view, model);
        bindAddMembersCommand(view, model);
        bindJoinCommand(view, model);
        bindDestroyGroupChat(view, model);
        bindExitGroupChat(view, model);
        bindRetryCreateGroupChat(view, model);
        bindOpenHandler( view, model);
        bindSyncCommand(view, model);





        // Runs only after all handlers are registered, passing the presenter's current view mode
        // to the view.
        view.onIndexChanged(model.getViewMode());

    }

    private void bindSyncCommand(final RosterEventListener view, final ChatPresenter model) {

        // execute does not consult canExecute, so refreshRepository runs whenever this handler is
        // executed; isFeatureEnabled is left for the caller to check.
        view.onAltEvent5(new ExecutableCommand(){

            @Override
            public void execute() {
                model.refreshRepository();
            }

            @Override
            public boolean canExecute() {
                return model.isFeatureEnabled();
            }
        });
    }

    private void bindOpenHandler( final RosterEventListener view, final ChatPresenter model) {
        // Opens a group chat: canRun returns false, rather than throwing, for a value that is not
        // a GroupChat, then defers to isGroupChatAvailable.
        view.onEvent18(new ParameterizedCommand() {

            @Override
            public void run(ValueProvider model2) {
                if(!canRun(model2)){
                    return;
                }
                RequestState destination = model.getGroupChatView((GroupChat) model2.getValue());
                // The route is attached without a null check, so getGroupChatView is relied on to
                // return a route whenever isGroupChatAvailable is true.
                context.attachRequestState(destination);
            }

            @Override
            public boolean canRun(ValueProvider presentedModel) {

                if((presentedModel.getValue() instanceof GroupChat) == false){
                    return false;
                }

                return model.isGroupChatAvailable((GroupChat)presentedModel.getValue());
            }
        });
    }

    private void bindRetryCreateGroupChat(final RosterEventListener view, final ChatPresenter model) {
        // Retries a pending group without navigating; it only asks the presenter to update the
        // chat's state when isGroupPending holds.
        view.onEvent17(new ParameterizedCommand() {

            @Override
            public void run(ValueProvider model2) {

                if(!canRun(model2)){
                    return;
                }

                model.updateChatState((GroupChat) model2.getValue());
            }

            @Override
            public boolean canRun(ValueProvider presentedModel) {

                // A non-GroupChat value throws IllegalArgumentException here, so both run and a
                // direct canRun call fail loudly instead of returning false.
                if((presentedModel.getValue() instanceof GroupChat) == false){
                    throw new IllegalArgumentException("RosterViewController :: setRetryCreateGroupChatCommand :: wrong model");
                }

                return model.isGroupPending((GroupChat)presentedModel.getValue());
            }
        });
    }

    private void bindExitGroupChat(final RosterEventListener view, final ChatPresenter model) {
        // Resolves the leave route for an active group; a null route from getGroupLeaveView leaves
        // the current screen in place.
        view.onEvent16(new ParameterizedCommand() {

            @Override
            public void run(ValueProvider model2) {
                if(!canRun(model2)){
                    return;
                }
                GroupChat group = (GroupChat) model2.getValue();
                RequestState destination = model.getGroupLeaveView(group);
                if(destination != null){
                    context.attachRequestState(destination);
                }
            }

            @Override
            public boolean canRun(ValueProvider presentedModel) {
                if((presentedModel.getValue() instanceof GroupChat) == false){
                    throw new IllegalArgumentException("RosterViewController :: setExitGroupchatCommand :: wrong model");
                }

                return model.isGroupActive((GroupChat) presentedModel.getValue());
            }
        });
    }

    private void bindDestroyGroupChat(final RosterEventListener view, final ChatPresenter model) {
        // Bound to onEvent15 and gated by hasGroupFlag; it navigates to the route from
        // getGroupInviteView when that route is not null.
        view.onEvent15(new ParameterizedCommand() {

            @Override
            public void run(ValueProvider model2) {
                if(!canRun(model2)){
                    return;
                }

                RequestState destination = model.getGroupInviteView((GroupChat) model2.getValue());
                if(destination != null){
                    context.attachRequestState(destination);
                }
            }

            @Override
            public boolean canRun(ValueProvider presentedModel) {
                if((presentedModel.getValue() instanceof GroupChat) == false){
                    throw new IllegalArgumentException("RosterViewController :: setDestroyGroupchatCommand :: wrong model");
                }
                
                return model.hasGroupFlag((GroupChat) presentedModel.getValue());
            }
        });
    }

    private void bindJoinCommand(final RosterEventListener view, final ChatPresenter model) {
        // canRun returns false for a non-GroupChat value, so run returns quietly on it instead of
        // throwing.
        view.onEvent14(new ParameterizedCommand() {

            @Override
            public void run(ValueProvider model2) {
                if(!canRun(model2)){
                    return;
                }
                // the returned route only gates navigation; the configured route is shown
                RequestState destination = model.getGroupContactView((GroupChat) model2.getValue());
                if(destination != null){
                    context.attachRequestState(addContactAction);
                }
            }

            @Override
            public boolean canRun(ValueProvider presentedModel) {
                if((presentedModel.getValue() instanceof GroupChat) == false){
                    return false;
                }

                return model.isGroupOpen((GroupChat)presentedModel.getValue());
            }
        });
    }

    private void bindAddMembersCommand(final RosterEventListener view, final ChatPresenter model) {
        // Takes no argument and shows the presenter's primary account view whenever
        // hasPrimaryAccountView is true, with no null check on that route.
        view.onAltEvent7(new ExecutableCommand() {
            @Override
            public void execute() {
                if(!canExecute()){
                    return;
                }
                RequestState destination = model.getPrimaryAccountView();
                context.attachRequestState(destination);
            }

            @Override
            public boolean canExecute() {
                return model.hasPrimaryAccountView();
            }

        });
    }

    private void bindRetryCommand(final RosterEventListener view, final ChatPresenter model) {
        // canExecute checks hasAccountView while execute tests getAccountsView, so both must hold
        // before selectImAction is shown.
        view.onAltEvent6(new ExecutableCommand() {
            @Override
            public void execute() {

                if(!canExecute()){
                    return;
                }

                // the returned route only gates navigation; the configured route is shown
                if(model.getAccountsView() != null){
                    context.attachRequestState(selectImAction);
                }

            }

            @Override
            public boolean canExecute() {
                return model.hasAccountView();
            }

        });
    }

    private void bindImListCommand(final RosterEventListener view, final ChatPresenter model) {
        // Expects a Contact2; canRun throws IllegalArgumentException for anything else and
        // otherwise returns isContactAccountValid.
        view.onEvent12(new ParameterizedCommand() {

            @Override
            public void run(ValueProvider model2) {
                if(!canRun(model2)){
                    return;
                }
                RequestState destination = model.getContactInfoView((Contact2) model2.getValue());
                // Attached without a null check, unlike most routes in this class.
                context.attachRequestState(destination);
            }

            @Override
            public boolean canRun(ValueProvider presentedModel) {
                if(!(presentedModel.getValue() instanceof Contact2)){
                    throw new IllegalArgumentException("model of wrong type");
                }

                return model.isContactAccountValid((Contact2) presentedModel.getValue());
            }
        });
    }

    private void bindContactCommand(final RosterEventListener view, final ChatPresenter model) {
        // run does not call canRun, so a value that is not an Account2 fails at the cast with
        // ClassCastException, and hasAccount is not checked before the lookup. canRun casts
        // without an instanceof test, so it throws the same exception on such a value.
        view.onEvent6(new ParameterizedCommand() {

            @Override
            public void run(ValueProvider model2) {
                RequestState destination = model.getAccountMsisdnView((Account2) model2.getValue());
                if(destination != null){
                    context.attachRequestState(destination);
                }
            }

            @Override
            public boolean canRun(ValueProvider presentedModel) {
                return model.hasAccount((Account2) presentedModel.getValue());
            }

        });
    }

    private void bindLeaveCommand(final RosterEventListener view, final ChatPresenter model) {
        // execute does not check isChatAvailable; a null route from getChatListView simply does
        // nothing.
        view.onAltEvent2(new ExecutableCommand() {
            @Override
            public void execute() {
                RequestState destination = model.getChatListView();
                if(destination != null){
                    context.attachRequestState(destination);
                }
            }

            @Override
            public boolean canExecute() {
                return model.isChatAvailable();
            }

        });
    }

    private void bindNewChatCommand(final RosterEventListener view, final ChatPresenter model) {
        // canExecute returns getFirstRoute directly, so that method yields the boolean enabled
        // state; execute navigates to the route from startNewChat without checking it.
        view.onAltEvent(new ExecutableCommand() {
            @Override
            public void execute() {
                RequestState destination = model.startNewChat();
                if(destination != null){
                    context.attachRequestState(destination);
                }
            }

            @Override
            public boolean canExecute() {
                return model.getFirstRoute();
            }

        });
    }

    private void bindContactSelect(final RosterEventListener view, final ChatPresenter model) {
        // canRun is a plain instanceof test, false for null or any non-Account2 value, and run
        // returns early in that case.
        view.onEvent5(new ParameterizedCommand() {

            @Override
            public void run(ValueProvider model2) {

                if(!canRun(model2)){
                    return;
                }

                Account2 account = (Account2) model2.getValue();
                RequestState destination = model.getAccountOnlyView(account);
                if(destination != null){
                    context.attachRequestState(destination);
                }
            }

            @Override
            public boolean canRun(ValueProvider presentedModel) {
                return presentedModel.getValue() instanceof Account2;
            }

        });
    }

    private void bindMemberSelect(final RosterEventListener view, final ChatPresenter model) {
        // canRun returns false for a non-Contact value, but run turns that false into an
        // IllegalArgumentException, so invoking run with a wrong type throws while canRun alone
        // does not.
        view.onEvent8(new ParameterizedCommand() {

            @Override
            public void run(ValueProvider model2) {
                if(!canRun(model2)){
                    throw new IllegalArgumentException("model of wrong type.");
                }
                
                Contact contact = (Contact) model2.getValue();
                // The account given to the presenter is read from the contact itself, as in the
                // other Contact handlers.
                RequestState destination = model.getAccountContactRemoveView(contact.getAccount(), contact);
                if(destination != null){
                    context.attachRequestState(destination);
                }
            }

            @Override
            public boolean canRun(ValueProvider presentedModel) {
                if((presentedModel.getValue() instanceof Contact) == false){
                    return false;
                }
                
                return true;
            }
        });
    }

    private void bindMemberDelete(final RosterEventListener view, final ChatPresenter model) {
        // Same Contact type check as the previous handler, but here run simply returns when canRun
        // is false; the edit route is resolved from the contact and its own account.
        view.onEvent7(new ParameterizedCommand() {

            @Override
            public void run(ValueProvider model2) {

                if(!canRun(model2)){
                    return;
                }

                Contact contact = (Contact) model2.getValue();
                RequestState destination = model.getAccountContactEditView(contact.getAccount(), contact);
                if(destination != null){
                    context.attachRequestState(destination);
                }
            }

            @Override
            public boolean canRun(ValueProvider presentedModel) {
                if((presentedModel.getValue() instanceof Contact) == false){
                    return false;
                }

                return true;
            }

        });
    }

    private void bindMemberInvite(final RosterEventListener view, final ChatPresenter model) {
        // canRun throws for non-Contact values and then allows only contacts for which isNotBot
        // holds.
        view.onEvent4(new ParameterizedCommand() {

            @Override
            public void run(ValueProvider model2) {
                if(!canRun(model2)){
                    return;
                }

                Contact contact = (Contact) model2.getValue();
                RequestState destination = model.getAccountContactView(contact.getAccount(), contact);
                if(destination != null){
                    context.attachRequestState(destination);
                }
            }

            @Override
            public boolean canRun(ValueProvider presentedModel) {
                if((presentedModel.getValue() instanceof Contact) == false){
                    throw new IllegalArgumentException("model of wrong type.");
                }

                Contact contact = (Contact) presentedModel.getValue();
                return model.isNotBot(contact);
            }
        });
    }

    private void bindImCommand(final RosterEventListener view, final ChatPresenter model) {
        // A Contact2 is required; canRun throws otherwise and then defers to isContactValid before
        // run asks for the detail route.
        view.onEvent2(new ParameterizedCommand() {

            @Override
            public void run(ValueProvider model2) {
                if(!canRun(model2)){
                    return;
                }
                RequestState destination = model.getContactDetailView((Contact2) model2.getValue());
                if(destination != null){
                    context.attachRequestState(destination);
                }
            }

            @Override
            public boolean canRun(ValueProvider presentedModel) {
                if((presentedModel.getValue() instanceof Contact2) == false){
                    throw new IllegalArgumentException("model of wrong type.");
                }

                return model.isContactValid((Contact2) presentedModel.getValue());
            }

        });
    }

    private void bindImSelect(final RosterEventListener view, final ChatPresenter model) {
        // Bound to the plain onEvent; a Contact2 is required, and hasContactAccount decides
        // whether the contact's route is looked up.
        view.onEvent(new ParameterizedCommand() {

            @Override
            public void run(ValueProvider model2) {
                if(!canRun(model2)){
                    return;
                }

                Contact2 presentedModel = (Contact2) model2.getValue();
                RequestState destination = model.getContactView(presentedModel);
                if(destination != null){
                    context.attachRequestState(destination);
                }
            }

            @Override
            public boolean canRun(ValueProvider presentedModel) {
                if((presentedModel.getValue() instanceof Contact2) == false){
                    throw new IllegalArgumentException("model of wrong type.");
                }

                Contact2 presentedModel2 = (Contact2) presentedModel.getValue();
                return model.hasContactAccount(presentedModel2);
            }
        });
    }

    private void bindBlockCommand(final RosterEventListener view, final ChatPresenter model) {
        // getIncomingCallView takes the contact first and its account second, the reverse of the
        // getAccountContact calls elsewhere in this class.
        view.onEvent13(new ParameterizedCommand() {

            @Override
            public void run(ValueProvider model2) {
                if(!canRun(model2)){
                    return;
                }

                Contact contact = (Contact) model2.getValue();
                RequestState destination = model.getIncomingCallView(contact, contact.getAccount());
                if(destination != null){
                    context.attachRequestState(destination);
                }
            }

            @Override
            public boolean canRun(ValueProvider presentedModel) {
                // isContactVisible gates the route; a non-Contact value throws
                // IllegalArgumentException.
                if((presentedModel.getValue() instanceof Contact) == false){
                    throw new IllegalArgumentException("model of wrong type");
                }

                Contact contact = (Contact) presentedModel.getValue();
                return model.isContactVisible(contact);
            }

        });
    }

    private void bindContactAction(final RosterEventListener view, final ChatPresenter model) {
        // run repeats the type test of canRun itself and throws IllegalArgumentException on a
        // mismatch, while canRun just returns false for the same value.
        view.onEvent3(new ParameterizedCommand() {

            @Override
            public void run(ValueProvider model2) {
                if((model2.getValue() instanceof Account2) == false){
                    throw new IllegalArgumentException("model of wrong type.");
                }

                Account2 account = (Account2) model2.getValue();
                RequestState destination = model.getAccountView(account);
                if(destination != null){
                    context.attachRequestState(destination);
                }
            }

            @Override
            public boolean canRun(ValueProvider presentedModel) {
                return presentedModel.getValue() instanceof Account2;
            }
        });
    }

    private void bindStartChatCommand(final RosterEventListener view, final ChatPresenter model) {
        // Navigates to the presenter's blocked view when one is returned; canExecute reports
        // hasBlockedView, but execute does not consult it.
        view.onAltEvent3(new ExecutableCommand() {
            @Override
            public void execute() {
                RequestState destination = model.getBlockedView();
                if(destination != null){
                    context.attachRequestState(destination);
                }
            }

            @Override
            public boolean canExecute() {
                return model.hasBlockedView();
            }

        });
    }


    private void bindOpenListCommand(final RosterEventListener view, final ChatPresenter model) {
        // execute navigates only when hasRouteBackView is true and attaches the result of
        // getRouteBackView without a null check.
        view.onAltEvent4(new ExecutableCommand() {
            @Override
            public void execute() {

                if(canExecute()){
                    context.attachRequestState(model.getRouteBackView());
                }
            }

            @Override
            public boolean canExecute() {
                return model.hasRouteBackView();
            }

        });
    }

    private void bindRemoveMemberCommand(final RosterEventListener view, final ChatPresenter model) {
        // canRun throws for a non-Contact value, then asks canSendToContact with the contact's
        // account and the contact; run resolves the alternative route with the same pair.
        view.onEvent9(new ParameterizedCommand() {

            @Override
            public void run(ValueProvider model2) {
                if(!canRun(model2)){
                    return;
                }

                Contact contact = (Contact) model2.getValue();
                RequestState destination = model.getAccountContactAltView(contact.getAccount(), contact);
                if(destination != null) {
                    context.attachRequestState(destination);
                }
            }

            @Override
            public boolean canRun(ValueProvider presentedModel) {
                if((presentedModel.getValue() instanceof Contact) == false){
                    throw new IllegalArgumentException("model of wrong type.");
                }

                Contact contact = (Contact) presentedModel.getValue();
                return model.canSendToContact(contact.getAccount(), contact);
            }

        });
    }

    private void bindFavoriteCommand(final RosterEventListener view, final ChatPresenter model) {
        // canRun either throws IllegalArgumentException or returns true, so the type check is the
        // only gate of this command.
        view.onEvent10(new ParameterizedCommand() {

            @Override
            public void run(ValueProvider model2) {
                if(!canRun(model2)){
                    return;
                }

                Contact contact = (Contact) model2.getValue();
                RequestState destination = model.getAccountContactSecondView(contact.getAccount(), contact);
                if(destination != null) {
                    context.attachRequestState(destination);
                }
            }

            @Override
            public boolean canRun(ValueProvider presentedModel) {
                if((presentedModel.getValue() instanceof Contact) == false){
                    throw new IllegalArgumentException("model of wrong type.");
                }
                
                return true;
            }
        });
    }

    private void bindRemoveFavoriteCommand(final RosterEventListener view, final ChatPresenter model) {
        // Mirrors the handler on onEvent10 but resolves getAccountContactThirdView; again the type
        // check is the only gate.
        view.onEvent11(new ParameterizedCommand() {

            @Override
            public void run(ValueProvider model2) {
                if(!canRun(model2)){
                    return;
                }

                Contact contact = (Contact) model2.getValue();
                RequestState destination = model.getAccountContactThirdView(contact.getAccount(), contact);
                if(destination != null) {
                    context.attachRequestState(destination);
                }
            }

            @Override
            public boolean canRun(ValueProvider presentedModel) {
                if((presentedModel.getValue() instanceof Contact) == false){
                    throw new IllegalArgumentException("model of wrong type.");
                }
                
                return true;
            }

        });
    }

    /**
     * The four lifecycle hooks are empty; all wiring happens in createViewModel and configureView.
     */
    @Override
    protected void onResume(){
        
    }

    @Override
    protected void onStart() {
        
    }

    @Override
    protected void onPause() {
        
    }

    @Override
    protected void onStop() {
        
    }
}
