/*
 * Presenter for a one-to-one chat screen. It builds an OneToOneChatViewModel from the
 * constructor's account, contact and request states, then configureView installs one command per
 * view action on the ChatViewListener2 view. Each command tests a condition in canRun or
 * canExecute, then either calls a model method or attaches a request state to the context for
 * navigation. The send, edit and reset commands share three edit-mode flags and call update() on
 * one another so the view re-reads their enabled state. Start and resume attach this presenter as
 * the view's listener; pause and stop dispose the model and detach it.
 */
package unnamed;

import util.ArgsBundle;

import java.io.File;
import util.StringUtils;
import java.util.HashMap;

public class OneToOneChatController extends ViewPresenter implements ChatViewListener {
    /**
     * Handed to the model through setRoute when the model is created.
     */
    protected RequestState initialMessage;
    private RequestState uploadMessage;
    private RequestState fileMessage;
    private RequestState cancelMessage;
    private RequestState retryMessage;
    private RequestState resendMessage;
    private RequestState stopMessage;
    private RequestState clearMessage;
    private RequestState pauseMessage;
    private RequestState copyMessage;

    private Account2 account;
    private Contact2 contact;
    private TaggedValue fileTransfer;

    /**
     * Assigned in configureView and null before it.
     */
    private ExecutableCommand resetAction;
    private ExecutableCommand editAction;
    protected ExecutableCommand sendAction;

    /**
     * Edit-mode flags shared by the edit and reset commands. editAction sets isEditing true and
     * sets canEdit and sendEnabled false; resetAction restores these starting values.
     */
    private boolean isEditing = false;
    private boolean canEdit = true;
    /**
     * Set only by setDraftText: true when the draft text is non-empty. It is part of the text
     * command's canRun.
     */
    private boolean hasText = false;
    private boolean sendEnabled = true;

    /**
     * Created by bindTextCommand; setDraftText calls update() on it.
     */
    private ParameterizedCommand textCommand;

    public OneToOneChatController(RequestState initialRoute,
                                  Account2 account,
                                  Contact2 contact,
                                  RequestState fileroute,
                                  TaggedValue fileTransfer,
                                  RequestState blockRoute,
                                  RequestState muteRoute,
                                  RequestState notifyRoute,
                                  RequestState manageRoute) {
        // The route parameters land in fields with different names: blockRoute becomes
        // stopMessage, muteRoute becomes clearMessage, notifyRoute becomes pauseMessage and
        // manageRoute becomes copyMessage. createViewModel then hands each one to a differently
        // named model setter.
        this.initialMessage = initialRoute;
        this.account = account;
        this.contact = contact;
        this.fileMessage = fileroute;
        this.clearMessage = muteRoute;
        this.pauseMessage = notifyRoute;
        this.copyMessage = manageRoute;
        this.stopMessage = blockRoute;
        this.fileTransfer = fileTransfer;
    }

    /**
     * Like the other route setters here, this reaches the model only if called before
     * createViewModel, which reads the field once when passing it to setRouteTwo.
     */
    public void setUploadMessage(RequestState uploadMessage) {
        this.uploadMessage = uploadMessage;
    }

    public void setCancelMessage(RequestState _cancelMessage) {
        cancelMessage = _cancelMessage;
    }

    public void setRetryMessage(RequestState _retryMessage) {
        retryMessage = _retryMessage;
    }

    /**
     * Account and contact must come together. With both, the model is initialized from the
     * account's profile; with neither, initialization is left to the contact-and-account command;
     * with only one, an IllegalArgumentException is thrown.
     */
    @Override
    protected Observer createViewModel() {
        final OneToOneChatViewModel model = new OneToOneChatViewModel();


        model.setObserver(this.fileTransfer);
        if (this.account != null && this.contact != null) {
            model.initialize(ConnectionManager.getProfile(this.account), this.account, this.contact);
        } else if (this.account != null || this.contact != null) {
            throw new IllegalArgumentException(
                    "OneToOneChatViewModel must be initialized with both, or neither account and model"
            );
        }

        // The ready flag comes from the global AppConfig save-on-change setting.
        model.setReady(AppConfig.getInstance().isSaveOnChange());
        // Each setter receives the field's value at this moment. Later calls to setUploadMessage,
        // setCancelMessage, setRetryMessage or setResendMessage do not change what the model
        // holds.
        model.setRouteDetails(pauseMessage);
        model.setRoute(initialMessage);
        model.setSendRoute(copyMessage);
        model.setRouteOut(clearMessage);
        model.setRouteTwo(uploadMessage);
        model.setRouteOne(fileMessage);
        model.setRouteThree(cancelMessage);
        model.setRouteFour(retryMessage);
        model.setRouteFive(stopMessage);
        model.setContactRoute(resendMessage);
        return model;
    }

    /**
     * Binding order matters. bindTextCommand runs first so textCommand exists for setDraftText.
     * The send, edit and reset actions are all assigned before any can execute, because each one's
     * execute calls update() on the others.
     */
    @Override
    protected void configureView() {

        //The model-bound view
        final ChatViewListener2 listener = ((ChatViewListener2) view);

        //The model
        //typecast into actual derived class
        final OneToOneChatViewModel model = ((OneToOneChatViewModel) viewModel);

        bindTextCommand(listener, model);

        bindSendAction(listener, model);

        bindPasteAction(listener, model);

        bindSendMedia(listener, model);

        bindEditAction2(listener, model);

        bindQuoteAction(listener, model);

        bindResetAction(listener, model);

        bindCopyCommand(listener);

        bindCopyText(listener, model);

        bindSendText(listener, model);

        bindAttachment(listener, model);

        bindStopAction(listener, model);

        bindPauseAction(listener, model);

        bindClearAction(listener, model);

        bindDeleteMessage(listener, model);

        bindContactAction(listener, model);

        bindEditAction(listener, model);

        bindReplyAction(listener, model);

        bindOpenContact(listener, model);

        bindRetryFile(listener, model);

        bindCancelFile(listener, model);

        bindResendFile(listener, model);

        bindDownloadFile(listener, model);

        bindDeleteFile(listener, model);

        bindUploadFile(listener, model);

        bindSendFileWithJingle(listener, model);

        bindFileSendResult(listener, model);

        bindDraftText(listener, model);

    }

    /**
     * The view's HTTP media-send slot gets a DraftTextCommand built from this controller and the
     * model.
     */
    private void bindDraftText(ChatViewListener2 listener, OneToOneChatViewModel model) {
        listener.setSendMediaWithHttpCommand(new DraftTextCommand(this, model));
    }

    /**
     * The HTTP file-send slot is served by a SendFileHandler built from this controller and the
     * model.
     */
    private void bindFileSendResult(ChatViewListener2 listener, OneToOneChatViewModel model) {
        listener.setSendFileWithHttpCommand(new SendFileHandler(this, model));
    }

    private void bindSendFileWithJingle(ChatViewListener2 listener, final OneToOneChatViewModel model) {
        listener.setSendFileWithJingleCommand(new ParameterizedCommand() {
            @Override
            public void run(ValueProvider provider) {
                // run returns quietly when canRun is false. canRun itself throws for a value that
                // is not a FileTransfer, so a wrong type surfaces as IllegalArgumentException
                // rather than being ignored.
                if (!canRun(provider)) {
                    return;
                }

                FileTransfer x = (FileTransfer) provider.getValue();
                model.appendEvent(x);
            }

            @Override
            public boolean canRun(ValueProvider provider) {
                if (!(provider.getValue() instanceof FileTransfer)) {
                    throw new IllegalArgumentException("setSendFileWithJingleCommand, class" + this.getClass().getSimpleName());
                }
                // Sending over Jingle needs the model online and the contact reachable.
                return model.isOnline() && model.isContactReachable();
            }
        });
    }

    private void bindUploadFile(ChatViewListener2 listener, final OneToOneChatViewModel model) {
        listener.setUploadFileCommand(new ParameterizedCommand() {
            @Override
            public void run(ValueProvider provider) {
                // A valid FileTransferModel in state 3, 4 or 0 goes to model.rejectSubscription;
                // any other state is ignored.
                if (!canRun(provider)) {
                    return;
                }
                FileTransferModel message = (FileTransferModel) provider.getValue();

                model.rejectSubscription(message);
            }

            @Override
            public boolean canRun(ValueProvider provider) {
                Object v = provider.getValue();
                if (v instanceof FileTransferModel) {
                    FileTransferModel message = (FileTransferModel) v;
                    // An invalid message throws instead of merely disabling the command.
                    if (!message.isValid()) {
                        throw new IllegalArgumentException("only sender can upload file");
                    }


                    // Example: state 4 gives true and state 5 gives false. A value of another type
                    // gives false without the validity check.
                    return (message.getState() == 3 ||
                            message.getState() == 4 ||
                            message.getState() == 0);

                }

                return false;
            }
        });
    }

    private void bindDownloadFile(ChatViewListener2 listener, final OneToOneChatViewModel model) {
        listener.setDownloadFileCommand(new ParameterizedCommand() {
            @Override
            public void run(ValueProvider provider) {
                if (!canRun(provider)) {
                    return;
                }

                FileTransferModel m = (FileTransferModel) provider.getValue();

                // Download goes through approveSubscription on the model.
                model.approveSubscription(m);
            }

            @Override
            public boolean canRun(ValueProvider provider) {
                Object v = provider.getValue();
                if (v instanceof FileTransferModel) {
                    FileTransferModel m = (FileTransferModel) v;
                    return (m.getState() == 5 || // ready, failed or cancelled: the states the screen offers a download in
                            m.getState() == 8 || m.getState() == 9);
                }
                return false;
            }
        });
    }

    private void bindDeleteFile(ChatViewListener2 listener, final OneToOneChatViewModel model) {
        listener.setCancelHttpUploadCommand(new ParameterizedCommand() {
            @Override
            public void run(ValueProvider provider) {
                if (!canRun(provider)) {
                    return;
                }

                FileTransferModel m = (FileTransferModel) provider.getValue();
                model.requestSubscription(m);
            }

            @Override
            public boolean canRun(ValueProvider provider) {
                Object v = provider.getValue();
                if (v instanceof FileTransferModel) {
                    FileTransferModel message = (FileTransferModel) v;
                    // Enabled only for an invalid message that has a contact, the reverse of the
                    // upload command, which throws on invalid messages.
                    return !message.isValid() && message.getContact() != null;
                }
                return false;
            }
        });
    }

    private void bindRetryFile(ChatViewListener2 listener, final OneToOneChatViewModel model) {
        listener.setAcceptJingleFileTransferCommand(new ParameterizedCommand() {
            @Override
            public void run(ValueProvider provider) {
                // run does not re-check canRun, so the caller must do so; a value of another type
                // throws ClassCastException here.
                FileTransferModel model1 = (FileTransferModel) provider.getValue();
                model.subscribe(model1);
            }

            @Override
            public boolean canRun(ValueProvider provider) {
                return provider.getValue() instanceof FileTransferModel;
            }
        });
    }

    private void bindResendFile(ChatViewListener2 listener, final OneToOneChatViewModel model) {
        listener.setRejectJingleFileTransferCommand(new ParameterizedCommand() {
            @Override
            public void run(ValueProvider provider) {
                // As in the retry command, the cast relies on canRun having been checked by the
                // caller.
                FileTransferModel model1 = (FileTransferModel) provider.getValue();
                model.unsubscribeItem(model1);
            }

            @Override
            public boolean canRun(ValueProvider provider) {
                return provider.getValue() instanceof FileTransferModel;
            }
        });
    }

    private void bindCancelFile(ChatViewListener2 listener, final OneToOneChatViewModel model) {
        listener.setCancelJingleFileTransferCommand(new ParameterizedCommand() {
            @Override
            public void run(ValueProvider provider) {
                // As in the retry command, the cast relies on canRun having been checked by the
                // caller.
                FileTransferModel message = (FileTransferModel) provider.getValue();

                model.unsubscribe(message);
            }

            @Override
            public boolean canRun(ValueProvider provider) {
                return provider.getValue() instanceof FileTransferModel;
            }
        });
    }

    private void bindOpenContact(ChatViewListener2 listener, final OneToOneChatViewModel model) {
        listener.setChatWithParticipantCommand(new ParameterizedCommand() {
            @Override
            public void run(ValueProvider provider) {
                // canRun accepts only GroupChatParticipant values, and run does not re-check it.
                // The value goes to prepareContactRoute and the returned route is attached to the
                // context.
                RequestState routeThree = model.prepareContactRoute((Contact2) provider.getValue());
                context.attachRequestState(routeThree);
            }

            @Override
            public boolean canRun(ValueProvider provider) {
                return provider.getValue() instanceof app.groupchat.GroupChatParticipant;
            }
        });
    }

    private void bindTextCommand(ChatViewListener2 listener, final OneToOneChatViewModel model) {
        textCommand = new ParameterizedCommand() {
            @Override
            public void run(ValueProvider provider) {
                // A null provider, or a value that is null or not a String, throws
                // NullPointerException rather than being ignored.
                if (provider == null) {
                    throw new NullPointerException(
                            "attempt to pass a Null modelBoundObject into sendCommand in OneToOneChatViewController"
                    );
                }

                Object val = provider.getValue();
                if (val == null || !(val instanceof String)) {
                    throw new NullPointerException(
                            "attempt to pass invalid data into sendCommand in OneToOneChatViewController: " + val
                    );
                }

                // An empty string is accepted and does nothing.
                String text = (String) val;
                if (!StringUtils.isEmpty(text)) {
                    model.findMessage(text);
                }
            }

            @Override
            public boolean canRun(ValueProvider provider) {
                // canRun has a side effect: it records the value as the draft through
                // setDraftText, which recomputes hasText and calls update() on this same command.
                // Only then is the result taken from hasText and an open session. A non-String
                // value throws ClassCastException here.
                OneToOneChatController.this.setDraftText((String) provider.getValue());
                return hasText && model.isSessionOpen();
            }
        };
        listener.setSendCommand(textCommand);
    }

    private void bindSendAction(ChatViewListener2 listener, final OneToOneChatViewModel model) {
        // Bound as the view's back command. It navigates to the model's route and is disabled
        // while editing, because editAction clears sendEnabled.
        sendAction = new ExecutableCommand() {
            @Override
            public void execute() {
                context.attachRequestState(model.getRoute());
            }

            @Override
            public boolean canExecute() {
                return sendEnabled;
            }
        };
        listener.setBackCommand(sendAction);
    }

    private void bindPasteAction(ChatViewListener2 listener, final OneToOneChatViewModel model) {
        listener.setEndChatCommand(new ExecutableCommand() {
            @Override
            public void execute() {
                // With a contact, the contact-alert route is opened first with a fresh bundle. The
                // flag is read right after attachRequestState returns, so only a value set during
                // that call counts. True refreshes the model and stays; otherwise, or with no
                // contact, the model's route is attached.
                Contact2 current = model.getContact();
                if (current != null) {
                    ArgsBundle args = new ArgsBundle();
                    context.attachRequestState(new RequestState(
                            Routes.routeChat,
                            RouteIds.contactAlertRoute,
                            args.put("contact", current)));
                    // the opened route may set "alert" in the shared bundle
                    if (args.getBoolean("alert", false)) {
                        model.refresh();
                        return;
                    }
                }
                context.attachRequestState(model.getRoute());
            }

            @Override
            public boolean canExecute() {
                return true;
            }
        });
    }

    private void bindSendMedia(ChatViewListener2 listener, final OneToOneChatViewModel model) {
        listener.setVoiceMessageCommand(new ParameterizedCommand() {
            @Override
            public void run(ValueProvider provider) {
                if (!canRun(provider))
                    return;
                // The map must hold "file" as a File, "duration" as a Long and "message" as a
                // String. A missing key gives null and a wrong type throws ClassCastException.
                HashMap<String, Object> params = ((HashMap<String, Object>) provider.getValue());
                File fileObj = (File) params.get("file");
                Long duration = (Long) params.get("duration");
                String subject = (String) params.get("message");
                model.sendFile(fileObj, duration, subject);
            }

            @Override
            public boolean canRun(ValueProvider provider) {
                return provider.getValue() != null && provider.getValue() instanceof HashMap;
            }
        });
    }

    private void bindEditAction(ChatViewListener2 listener, final OneToOneChatViewModel model) {
        listener.setInviteOthersCommand(new ExecutableCommand() {
            @Override
            public void execute() {
                // Guarded again in execute, so a direct call while model.canSend() is false does
                // nothing.
                if (!canExecute()) return;

                RequestState routeThree = model.openContactRoute();
                context.attachRequestState(routeThree);
            }

            @Override
            public boolean canExecute() {
                return model.canSend();
            }
        });
    }

    private void bindContactAction(ChatViewListener2 listener, final OneToOneChatViewModel model) {
        listener.setCallCommand(new ParameterizedCommand() {
            @Override
            public void run(ValueProvider provider) {
                if (!canRun(provider)) return;

                RequestState route = model.buildRouteForContact(((Contact2) provider.getValue()));
                context.attachRequestState(route);
            }

            @Override
            public boolean canRun(ValueProvider provider) {
                // The value is cast to Contact2, so a value of another type throws
                // ClassCastException instead of returning false.
                return model.isCallable((Contact2) provider.getValue());
            }
        });
    }

    private void bindDeleteMessage(ChatViewListener2 listener, final OneToOneChatViewModel model) {
        listener.setBurnTimeCommand(new ParameterizedCommand() {
            @Override
            public void run(ValueProvider provider) {
                if (!canRun(provider)) return;

                // A Long value goes to markRead, and only while the session is open.
                model.markRead(((Long) provider.getValue()));
            }

            @Override
            public boolean canRun(ValueProvider provider) {
                return provider.getValue() instanceof Long && model.isSessionOpen();
            }
        });
    }

    private void bindAttachment(ChatViewListener2 listener, final OneToOneChatViewModel model) {
        listener.setContactAndAccountCommand(new ParameterizedCommand() {
            @Override
            public void run(ValueProvider provider) {
                if (!canRun(provider)) return;

                Contact2 c = ((Contact2) provider.getValue());
                // Re-initializes the model for the given contact from the contact's own account
                // and that account's profile. This also covers a model that createViewModel left
                // uninitialized.
                model.initialize(ConnectionManager.getProfile(c.getAccount()), c.getAccount(), c);
            }

            @Override
            public boolean canRun(ValueProvider provider) {
                // A null value throws NullPointerException here; a contact without an account
                // disables the command.
                return ((Contact2) provider.getValue()).getAccount() != null;
            }
        });
    }

    private void bindSendText(ChatViewListener2 listener, final OneToOneChatViewModel model) {
        listener.setShareCommand(new ParameterizedCommand() {
            @Override
            public void run(ValueProvider provider) {
                if (provider == null) {
                    throw new NullPointerException(
                            "attempt to pass a Null modelBoundObject into sendCommand in OneToOneChatViewController"
                    );
                }

                Object val = provider.getValue();

                // Any non-String value, including null, becomes an empty message rather than an
                // error; only a null provider throws.
                String message = (val != null && val instanceof String) ? (String) val : "";

                // pause() runs before the edit-chat route is attached with the message and the
                // model's current account and contact.
                pause();
                context.attachRequestState(new RequestState(
                                Routes.routeChat,
                                RouteIds.editChatRoute,
                                new ArgsBundle().put("message", message)
                                        .put("account", model.getAccount())
                                        .put("contact", model.getContact())
                        )
                );
            }

            @Override
            public boolean canRun(ValueProvider provider) {
                return true;
            }
        });
    }

    private void bindCopyText(ChatViewListener2 listener, final OneToOneChatViewModel model) {
        listener.setAttachCommand(new ParameterizedCommand() {
            @Override
            public void run(ValueProvider provider) {
                // The DisplayNameView's name becomes the model's status message. canRun enables
                // this only while that name is non-null, and the copy command always stores at
                // least "", so it stays enabled after a copy.
                String text = getClipboard().getDisplayName();
                model.setStatusMessage(text);
            }

            @Override
            public boolean canRun(ValueProvider provider) {
                return getClipboard().getDisplayName() != null;
            }
        });
    }

    /**
     * Resolved on every call rather than cached. The two reflection exceptions are printed and
     * rethrown as Error, which handlers catching Exception do not stop.
     */
    private DisplayNameView getClipboard() {
        try {
            return (DisplayNameView) ServiceContainer.
                    resolve(DisplayNameView.class);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new Error("IClipboard not registered in IOC");
        } catch (InstantiationException e) {
            e.printStackTrace();
            throw new Error("IClipboard not  instance");
        }
    }

    private void bindCopyCommand(ChatViewListener2 listener) {

        listener.setMenuCommand(new ParameterizedCommand() {
            @Override
            public void run(ValueProvider provider) {

                if (provider == null) {
                    throw new NullPointerException(
                            "modelBoundObject null in OneToOneChatViewController's copy command."
                    );
                }

                // The value must be a ChatMessageModel. A null body is stored as "", so the stored
                // name is never null after a copy.
                String text = ((ChatMessageModel) provider.getValue()).getEntry().getBodyText();
                if (text == null) text = "";
                getClipboard().setDisplayName(text);
            }

            @Override
            public boolean canRun(ValueProvider provider) {
                return true;
            }
        });
    }

    private void bindResetAction(ChatViewListener2 listener, final OneToOneChatViewModel model) {
        resetAction = new ExecutableCommand() {

            @Override
            public void execute() {
                // Flags are restored before the update() calls so each command re-reads the new
                // state: reset turns off, while send and edit can turn back on.
                model.setFocused(false);

                sendEnabled = true;
                isEditing = false;
                canEdit = true;
                update();
                sendAction.update();
                editAction.update();
            }

            @Override
            public boolean canExecute() {
                // Enabled only while in edit mode.
                return isEditing;
            }
        };
        listener.setRefreshCommand(resetAction);
    }

    private void bindQuoteAction(ChatViewListener2 listener, final OneToOneChatViewModel model) {
        listener.setSearchCommand(new ParameterizedCommand() {
            @Override
            public void run(ValueProvider provider) {
                // The first name in the NameList becomes the status message; an empty names array
                // throws ArrayIndexOutOfBoundsException.
                NameList names = ((NameList) provider.getValue());
                model.setStatusMessage(names.getNames()[0]);
            }

            @Override
            public boolean canRun(ValueProvider provider) {
                // Enabled whenever the model reports muted, the same condition the edit command
                // needs.
                return model.isMuted();
            }
        });
    }

    private void bindEditAction2(ChatViewListener2 listener, final OneToOneChatViewModel model) {

        editAction = new ExecutableCommand() {
            @Override
            public void execute() {
                model.setFocused(true);

                // while editing, the send and edit buttons are disabled and reset is enabled
                sendEnabled = false;
                isEditing = true;
                canEdit = false;
                // update() makes the view re-read each command: this one turns off because canEdit
                // is now false, reset turns on and send turns off.
                update();
                resetAction.update();

                sendAction.update();
            }

            @Override
            public boolean canExecute() {
                // canEdit makes this command one-shot until resetAction sets it back to true.
                return model.isMuted() && canEdit;
            }
        };
        listener.setCloseCommand(editAction);
    }

    private void bindStopAction(ChatViewListener2 listener, final OneToOneChatViewModel model) {
        // This and the next three contact commands share one pattern. They check their condition
        // again in execute, then attach a route that the model builds or holds.
        listener.setUpdateContactCommand(new ExecutableCommand() {
            @Override
            public void execute() {
                if (!canExecute()) {
                    return;
                }

                RequestState stopRequest = model.buildRouteOne();
                context.attachRequestState(stopRequest);
            }

            @Override
            public boolean canExecute() {
                return model.hasContact();
            }
        });
    }

    private void bindPauseAction(ChatViewListener2 listener, final OneToOneChatViewModel model) {
        listener.setDeleteContactCommand(new ExecutableCommand() {
            @Override
            public void execute() {
                if (!canExecute()) {
                    return;
                }
                RequestState pauseRequest = model.buildRouteFour();
                context.attachRequestState(pauseRequest);
            }

            @Override
            public boolean canExecute() {
                return model.hasContactKey();
            }
        });
    }

    private void bindClearAction(ChatViewListener2 listener, final OneToOneChatViewModel model) {
        listener.setBlockContactCommand(new ExecutableCommand() {
            @Override
            public void execute() {
                if (!canExecute()) return;

                RequestState routeThree = model.getRouteOut();
                context.attachRequestState(routeThree);
            }

            @Override
            public boolean canExecute() {
                return model.hasRouteOut();
            }
        });
    }

    private void bindReplyAction(ChatViewListener2 listener, final OneToOneChatViewModel model) {
        listener.setExitGroupChatCommand(new ExecutableCommand() {
            @Override
            public void execute() {
                if (!canExecute()) return;

                RequestState routeThree = model.getRouteThree();
                context.attachRequestState(routeThree);
            }

            @Override
            public boolean canExecute() {
                return model.isGroup();
            }
        });
    }

    /**
     * The view casts in configureView and in the lifecycle methods rely on the view being this
     * type.
     */
    @Override
    protected Class getViewClass() {
        return ChatViewListener2.class;
    }

    /**
     * onStart and onResume attach this presenter as the view's listener; onPause and onStop
     * dispose the model and detach it.
     */
    @Override
    protected void onStart() {
        ((ChatViewListener2) view).setListener(this);
    }

    @Override
    protected void onStop() {
        ((OneToOneChatViewModel) viewModel).dispose();
        // Only onStop checks for a missing view.
        if (view != null) {
            ((ChatViewListener2) view).setListener((ChatViewListener) null);
        }
    }

    /**
     * Detaches without a null check, so a view must be present when this runs.
     */
    @Override
    protected void onPause() {
        ((OneToOneChatViewModel) viewModel).dispose();
        ((ChatViewListener2) view).setListener((ChatViewListener) null);
    }

    @Override
    protected void onResume() {
        ((ChatViewListener2) view).setListener(this);
    }

    /**
     * Called from the send command's canRun and from outside. It needs textCommand, so it throws
     * NullPointerException if called before configureView binds it.
     */
    public void setDraftText(String text) {
        this.hasText = !StringUtils.isEmpty(text);
        this.textCommand.update();
    }

    /**
     * Reaches the model's setContactRoute only if set before createViewModel runs.
     */
    public void setResendMessage(RequestState resendMessage) {
        this.resendMessage = resendMessage;
    }
}
