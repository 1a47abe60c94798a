/*
 * Presenter for the group chat editing screen. It hands its constructor arguments unchanged to a
 * ChatSession view model and binds eleven commands onto an EditGroupChatView. Each command asks
 * the session whether it may act, then either navigates by attaching a session-supplied
 * RequestState to the context or calls a session method directly. Navigation commands read their
 * routes back from the session, not from this presenter's fields. The toggle and cancel edit
 * commands alternate on the session's busy flag.
 */
package unnamed;

import com.tellevel.astrachat.views.groupChat.EditGroupChatView;
import app.groupchat.ChatSession;
import app.groupchat.GroupChat;
import app.groupchat.GroupChatParticipant;
import java.util.HashSet;
import java.util.LinkedList;

public class GroupChatController
	extends ViewPresenter
{
	private RequestState rootScreen;
	private Account2 session;
	private ChatSessionService chatService;
	private GroupChatRepository repository;
	private LinkedList<Contact2> contacts;
	private GroupChat groupChat;
	private String nickname;
	private String groupSubject;
	private int maxContacts;
	private RequestState contactListRoute;
	private HashSet<Contact2> previousContacts;
	/**
	 * These routes are stored only to be passed into the ChatSession in createViewModel.
	 */
	private RequestState addRoute, changeRoute, removeRoute, leaveRoute;

	public GroupChatController(RequestState rootScreen, Account2 session,
		ChatSessionService chatService, GroupChatRepository repository, int maxContacts,
		LinkedList<Contact2> contacts, GroupChat groupChat, String nickname,
		String groupSubject, RequestState contactListRoute,
		HashSet<Contact2> previousContacts, RequestState addRoute, RequestState changeRoute,
		RequestState removeRoute, RequestState leaveRoute)
	{
		this.rootScreen = rootScreen;
		this.session = session;
		this.chatService = chatService;
		this.repository = repository;
		this.contacts = contacts;
		this.groupChat = groupChat;
		this.nickname = nickname;
		this.groupSubject = groupSubject;
		this.maxContacts = maxContacts;
		this.contactListRoute = contactListRoute;
		this.previousContacts = previousContacts;
		this.addRoute = addRoute;
		this.changeRoute = changeRoute;
		this.removeRoute = removeRoute;
		this.leaveRoute = leaveRoute;
	}

	@Override
	protected Observer createViewModel()
	{
		return new ChatSession(rootScreen, session, chatService, repository, contacts,
			maxContacts, groupChat, nickname, groupSubject, contactListRoute,
			previousContacts, addRoute, changeRoute, removeRoute, leaveRoute);
	}

	@Override
	protected Class getViewClass()
	{
		return EditGroupChatView.class;
	}

	@Override
	protected void configureView()
	{
		// Casts both view and view model to the concrete types this presenter supplies through
		// getViewClass and createViewModel.
		EditGroupChatView editView = (EditGroupChatView) view;
		ChatSession chatSession = (ChatSession) viewModel;

		bindToggleEditCommand(editView, chatSession);
		bindCancelEditCommand(editView, chatSession);
		bindRenameCommand(editView, chatSession);
		bindAddParticipantCommand(editView, chatSession);
		bindSaveCommand(editView, chatSession);
		bindLeaveCommand(editView, chatSession);
		bindInviteCommand(editView, chatSession);
		bindEditContactCommand(editView, chatSession);
		bindCallContactCommand(editView, chatSession);
		bindContactSelectedCommand(editView, chatSession);
		bindParticipantSelectedCommand(editView, chatSession);
	}

	/**
	 * Builds the command the view knows as grant-admin. For a GroupChatParticipant value, it
	 * stores the participant under the option "groupchat participant" on the session's leave route
	 * and navigates there. Any other value, or a missing leave route, makes canRun false and run a
	 * no-op.
	 */
	private void bindParticipantSelectedCommand(EditGroupChatView editView,
		ChatSession chatSession)
	{
		ParameterizedCommand grantAdminCommand = new ParameterizedCommand()
		{
			@Override
			public void run(ValueProvider valueProvider)
			{
				if (!canRun(valueProvider))
					return;

				RequestState state = chatSession.getLeaveRoute();
				GroupChatParticipant participant = (GroupChatParticipant) valueProvider.getValue();
				state.getOptions().put("groupchat participant", participant);
				context.attachRequestState(state);
			}

			@Override
			public boolean canRun(ValueProvider valueProvider)
			{
				return valueProvider.getValue() instanceof GroupChatParticipant &&
					chatSession.getLeaveRoute() != null;
			}
		};
		editView.setGrantAdminCommand(grantAdminCommand);
	}

	/**
	 * Builds the view's unblock-contact command. A Contact value is put under the "contact" option
	 * of the session's remove route before navigating to it. Without a Contact or a remove route,
	 * nothing happens.
	 */
	private void bindContactSelectedCommand(final EditGroupChatView editView,
		final ChatSession chatSession)
	{
		ParameterizedCommand unblockContactCommand = new ParameterizedCommand()
		{
			@Override
			public void run(ValueProvider valueProvider)
			{
				if (!canRun(valueProvider))
					return;

				RequestState state = chatSession.getRemoveRoute();
				Contact contact = (Contact) valueProvider.getValue();
				state.getOptions().put("contact", contact);
				context.attachRequestState(state);
			}

			@Override
			public boolean canRun(ValueProvider valueProvider)
			{
				return valueProvider.getValue() instanceof Contact &&
					chatSession.getRemoveRoute() != null;
			}
		};
		editView.setUnblockContactCommand(unblockContactCommand);
	}

	private void bindCallContactCommand(EditGroupChatView editView,
		final ChatSession chatSession)
	{
		ParameterizedCommand callContact = new ParameterizedCommand()
		{
			@Override
			public void run(ValueProvider valueProvider)
			{
				if (!canRun(valueProvider))
					return;

				RequestState state = chatSession.prepareChangeContact(
					(Contact2) valueProvider.getValue());
				context.attachRequestState(state);
			}

			@Override
			public boolean canRun(ValueProvider valueProvider)
			{
				if (!(valueProvider.getValue() instanceof Contact2))
					throw new IllegalArgumentException("Wrong model :: setCallContactCommand");

				return chatSession.canChat((Contact2) valueProvider.getValue());
			}
		};
		editView.setCallContactCommand(callContact);
	}

	/**
	 * Uses the same throwing guard. Permission comes from canAddContact and the target route from
	 * prepareAddContact, and the command is set as the view's chat-contact command.
	 */
	private void bindEditContactCommand(final EditGroupChatView editView,
		final ChatSession chatSession)
	{
		ParameterizedCommand editContact = new ParameterizedCommand()
		{
			@Override
			public void run(ValueProvider valueProvider)
			{
				if (!canRun(valueProvider))
					return;

				RequestState state = chatSession.prepareAddContact((Contact2) valueProvider.getValue());
				context.attachRequestState(state);
			}

			@Override
			public boolean canRun(ValueProvider valueProvider)
			{
				if (!(valueProvider.getValue() instanceof Contact2))
					throw new IllegalArgumentException("wrong model :: setEditContactCommand");

				return chatSession.canAddContact((Contact2) valueProvider.getValue());
			}
		};
		editView.setChatContactCommand(editContact);
	}

	/**
	 * Takes a String identifier; any other value throws. The String is forwarded to inviteJid only
	 * while the session reports itself visible, and no navigation follows.
	 */
	private void bindInviteCommand(EditGroupChatView editView, final ChatSession chatSession)
	{
		ParameterizedCommand invite = new ParameterizedCommand()
		{
			@Override
			public void run(ValueProvider valueProvider)
			{
				if (!canRun(valueProvider))
					return;

				String jid = (String) valueProvider.getValue();
				chatSession.inviteJid(jid);
			}

			@Override
			public boolean canRun(ValueProvider valueProvider)
			{
				if (!(valueProvider.getValue() instanceof String))
					throw new IllegalArgumentException("wrong model :: setInviteOthersClientCommand");

				return chatSession.isVisible();
			}
		};
		editView.setInviteOtherClient(invite);
	}

	/**
	 * Registered as the add-new-participant command. execute calls restorePreviousContacts
	 * directly, and the hasPreviousContacts check lives only in canExecute.
	 */
	private void bindSaveCommand(EditGroupChatView editView, final ChatSession chatSession)
	{
		ExecutableCommand addParticipantsCommand = new ExecutableCommand()
		{
			@Override
			public void execute()
			{
				chatSession.restorePreviousContacts();
			}

			@Override
			public boolean canExecute()
			{
				return chatSession.hasPreviousContacts();
			}
		};
		editView.setAddNewGroupChatParticipantCommand(addParticipantsCommand);
	}

	/**
	 * Opens the session's contact list route, and only when hasContactListRoute is true.
	 */
	private void bindAddParticipantCommand(EditGroupChatView editView,
		final ChatSession chatSession)
	{
		ExecutableCommand addParticipantCommand = new ExecutableCommand()
		{
			@Override
			public void execute()
			{
				if (!canExecute())
					return;
				RequestState state = chatSession.openContactList();
				context.attachRequestState(state);
			}

			@Override
			public boolean canExecute()
			{
				return chatSession.hasContactListRoute();
			}
		};
		editView.setSelectContactCommand(addParticipantCommand);
	}

	/**
	 * Back navigation: attaches the session's route back when the session has one.
	 */
	private void bindLeaveCommand(EditGroupChatView editView, final ChatSession chatSession)
	{
		ExecutableCommand backCommand = new ExecutableCommand()
		{
			@Override
			public void execute()
			{
				if (!canExecute())
					return;
				RequestState state = chatSession.getRouteBack();
				context.attachRequestState(state);
			}

			@Override
			public boolean canExecute()
			{
				return chatSession.hasRouteBack();
			}
		};
		editView.setBackCommand(backCommand);
	}

	/**
	 * Enters edit mode by marking the session busy. It is allowed only while not busy, the
	 * opposite of the cancel command below.
	 */
	private void bindToggleEditCommand(EditGroupChatView editView, final ChatSession chatSession)
	{
		ExecutableCommand changeNameCommand = new ExecutableCommand()
		{
			@Override
			public void execute()
			{
				chatSession.setBusy(true);
			}

			@Override
			public boolean canExecute()
			{
				return !chatSession.isBusy();
			}
		};
		editView.setEnableEditGroupChatNameCommand(changeNameCommand);
	}

	/**
	 * Applies a new nickname only when isBusyWithOtherNickname accepts it. A non-String value
	 * throws IllegalArgumentException from canRun, and therefore from run.
	 */
	private void bindRenameCommand(EditGroupChatView editView, final ChatSession chatSession)
	{
		ParameterizedCommand editGroupChatNameCommand = new ParameterizedCommand()
		{
			@Override
			public void run(ValueProvider valueProvider)
			{
				if (!canRun(valueProvider))
					return;

				chatSession.setNickname((String) valueProvider.getValue());
			}

			@Override
			public boolean canRun(ValueProvider valueProvider)
			{
				if (!(valueProvider.getValue() instanceof String))
					throw new IllegalArgumentException(
						"wrong model type :: setEditGroupChatNameCommand");

				String newNickname = (String) valueProvider.getValue();
				return chatSession.isBusyWithOtherNickname(newNickname);
			}
		};
		editView.setEditGroupChatNameCommand(editGroupChatNameCommand);
	}

	/**
	 * Leaves edit mode by clearing busy before calling join. It is offered only while busy, so it
	 * pairs with the toggle command.
	 */
	private void bindCancelEditCommand(EditGroupChatView editView, final ChatSession chatSession)
	{
		ExecutableCommand revertNameCommand = new ExecutableCommand()
		{
			@Override
			public void execute()
			{
				chatSession.setBusy(false);
				chatSession.join();
			}

			@Override
			public boolean canExecute()
			{
				return chatSession.isBusy();
			}
		};
		editView.setChangeGroupChatNameCommand(revertNameCommand);
	}

	/**
	 * Nothing happens on pause, resume, start or stop.
	 */
	@Override
	protected void onPause()
	{
	}

	@Override
	protected void onResume()
	{
	}

	@Override
	protected void onStart()
	{
	}

	@Override
	protected void onStop()
	{
	}
}
