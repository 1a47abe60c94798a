/*
 * Presents a contact-selection screen on a send-message view. Callers fill its fields through the
 * setters, createViewModel copies them into a new ContactSelectionModel, and configureView binds
 * the view's send and back commands to that model. The setters must run before createViewModel,
 * since a field replaced later is not passed on.
 */
package unnamed;

import com.tellevel.astrachat.views.contact.SendMessageView;

import java.util.Vector;

public class ContactScreen extends ViewPresenter {
    private RequestState selectHandler;
    private RequestState longPressHandler;
    private ChatSessionService[] items;
    private TaggedValue sorter;
    private String[] labels;
    private int mode;
    private GroupChatRepository[] groups;
    private Account2[] accounts;

    /**
     * The lifecycle hooks are empty, so the screen does no work on start, stop, resume or pause.
     */
    @Override protected void onStart() {
    }

    @Override protected void onStop() {
    }

    @Override protected void onResume() {
    }

    @Override protected void onPause() {
    }

    public void setSelectHandler(final RequestState selectHandler) {
        this.selectHandler = selectHandler;
    }

    public void setLongPressHandler(final RequestState longPressHandler) {
        this.longPressHandler = longPressHandler;
    }

    public void setItems(final ChatSessionService[] items) {
        this.items = items;
    }

    @Override protected Observer createViewModel() {
        final ContactSelectionModel viewModel = new ContactSelectionModel();
        // Model setters do not follow the field names: selectHandler becomes the cancel message,
        // longPressHandler the send message, mode the maximum contact count, items the files,
        // groups the attachments, sorter the account and labels the file names.
        viewModel.setCancelMessage(selectHandler);
        viewModel.setSendMessage(longPressHandler);
        viewModel.setMaxContacts(mode);
        // Each new model starts with an empty contact list.
        viewModel.setContactList(new Vector<Contact2>());
        viewModel.setFiles(items);
        viewModel.setAttachments(groups);
        viewModel.setAccounts(accounts);
        viewModel.setAccount(sorter);
        viewModel.setFileNames(labels);
        return viewModel;
    }

    @Override protected Class getViewClass() {
        return SendMessageView.class;
    }

    @Override protected void configureView() {
        // Both casts throw ClassCastException unless view is a SendMessageView and viewModel is a
        // ContactSelectionModel.
        final SendMessageView view = (SendMessageView)this.view;
        final ContactSelectionModel viewModel = (ContactSelectionModel)this.viewModel;
        bindLongPress(view, viewModel);
        bindSelect(view, viewModel);
    }

    private void bindSelect(final SendMessageView view, final ContactSelectionModel viewModel) {
        view.setSendInvitationCommand(new ExecutableCommand() {
            @Override public void execute() {
                // execute re-checks canExecute, so a send while the model is not ready does
                // nothing.
                if (canExecute())
                    context.attachRequestState(viewModel.buildSendMessage());
            }

            @Override public boolean canExecute() {
                return viewModel.isReadyToSend();
            }
        });
    }

    private void bindLongPress(final SendMessageView view, final ContactSelectionModel viewModel) {
        view.setBackCommand(new ExecutableCommand() {
            // Unlike the send command, execute attaches the cancel message without consulting
            // canExecute.
            @Override public void execute() {
                context.attachRequestState(viewModel.getCancelMessage());
            }

            @Override public boolean canExecute() {
                return viewModel.getFirstRoute();
            }
        });
    }

    public void setSorter(final TaggedValue sorter) {
        this.sorter = sorter;
    }

    public void setLabels(final String[] labels) {
        this.labels = labels;
    }

    public void setMode(final int mode) {
        this.mode = mode;
    }

    public void setGroups(final GroupChatRepository[] groups) {
        this.groups = groups;
    }

    public void setAccounts(final Account2[] accounts) {
        this.accounts = accounts;
    }
}
