/*
 * Builds a CallController from the chat, connection, request state and participant list given to
 * the constructor, then wires each call action of a CallView to a command that forwards to that
 * controller. createViewModel must run before configureView, because configureView passes on the
 * model field that createViewModel fills, together with the inherited view field. The end-call and
 * terminate commands pass the controller's current RequestState to the inherited context through
 * attachRequestState. The other commands each call one controller method, and the lifecycle hooks
 * do nothing.
 */
package unnamed;

import java.util.List;

public class CallFlowPresenter extends ViewPresenter {

    /**
     * Set only in createViewModel and null until then, so every command bound in configureView
     * depends on that call having happened first.
     */
    private CallController model;
    private Contact2 account;
    private Account2 address;
    private RequestState target;
    private List<sasl.Jid> contacts;
    /**
     * Owner flag from the constructor; it becomes the controller's final active state.
     */
    private boolean enabled;

    public CallFlowPresenter(Contact2 account, Account2 address, RequestState target, List<sasl.Jid> contacts, boolean isOwner) {
        this.account = account;
        this.address = address;
        this.target = target;
        this.contacts = contacts;
        this.enabled = isOwner;
    }

    @Override
    protected Observer createViewModel() {
        CallController controller = new CallController();
        this.model = controller;
        // The controller is marked active before its inputs are handed over, and the later
        // setActive(enabled) replaces that, so it ends up active only when isOwner was true.
        controller.setActive(true);
        // The call manager comes from ConnectionManager's preferences for the same Account2 that
        // is set as the connection two lines later.
        controller.setCallManager(ConnectionManager.getPreferences(this.address));
        controller.setChat(this.account);
        controller.setConnection(this.address);
        controller.setResponse(this.target);
        controller.setParticipants(contacts);
        controller.setActive(enabled);
        return controller;
    }

    @Override
    protected Class getViewClass() {
        return CallView.class;
    }

    @Override
    protected void configureView() {
        // The cast assumes the inherited view was built from the class that getViewClass returns.
        CallView callView = (CallView) view;
        bindPrimaryAction(callView, model);
        bindResetAction(callView, model);
        bindConfirmAction(callView, model);
        bindCloseAction(callView, model);
        bindRefreshAction(callView, model);
        bindPreviousAction(callView, model);
        bindNextAction(callView, model);
        bindStopAction(callView, model);
        bindSendAction(callView, model);
    }

    private void bindPrimaryAction(CallView callView, final CallController controller) {
        callView.setCallCommand(new ExecutableCommand() {
            @Override
            public void execute() {
                // Starting a call is skipped whenever getFirstRoute reports true.
                if (!canExecute()) {
                    return;
                }
                controller.startCall();
            }

            @Override
            public boolean canExecute() {
                return !controller.getFirstRoute();
            }
        });
    }

    private void bindResetAction(CallView callView, final CallController controller) {
        // The accept-call command calls confirmCall with no guard, and its canExecute always
        // reports true.
        callView.setAcceptCallCommand(new ExecutableCommand() {
            @Override
            public void execute() {
                controller.confirmCall();
            }

            @Override
            public boolean canExecute() {
                return true;
            }
        });
    }

    private void bindSendAction(CallView callView, final CallController controller) {
        // The terminate command does nothing unless the controller has a response; otherwise it
        // passes that RequestState to the context.
        callView.setTerminateCommand(new ExecutableCommand() {
            @Override
            public void execute() {
                if (!canExecute()) {
                    return;
                }

                RequestState requestState = controller.getResponse();
                CallFlowPresenter.this.context.attachRequestState(requestState);
            }

            @Override
            public boolean canExecute() {
                return controller.hasResponse();
            }
        });
    }

    private void bindStopAction(CallView callView, final CallController controller) {
        // The disable-speaker command runs prepareCallInfo, and its guard always passes.
        callView.setDisableSpeakerCommand(new ExecutableCommand() {
            @Override
            public void execute() {
                if (!canExecute()) {
                    return;
                }

                controller.prepareCallInfo();
            }

            @Override
            public boolean canExecute() {
                return true;
            }
        });
    }

    private void bindNextAction(CallView callView, final CallController controller) {
        // The speaker command runs beginCallInfo, and its guard always passes.
        callView.setSpeakerCommand(new ExecutableCommand() {
            @Override
            public void execute() {
                if (!canExecute()) {
                    return;
                }

                controller.beginCallInfo();
            }

            @Override
            public boolean canExecute() {
                return true;
            }
        });
    }

    private void bindPreviousAction(CallView callView, final CallController controller) {
        // The unmute command runs finishCallInfo, and its guard always passes.
        callView.setUnMutedCommand(new ExecutableCommand() {
            @Override
            public void execute() {
                if (!canExecute()) {
                    return;
                }

                controller.finishCallInfo();
            }

            @Override
            public boolean canExecute() {
                return true;
            }
        });
    }

    private void bindRefreshAction(CallView callView, final CallController controller) {
        // The mute command runs endCallInfo, and its guard always passes.
        callView.setMuteCommand(new ExecutableCommand() {
            @Override
            public void execute() {
                if (!canExecute()) {
                    return;
                }
                controller.endCallInfo();
            }

            @Override
            public boolean canExecute() {
                return true;
            }
        });
    }

    private void bindCloseAction(CallView callView, final CallController controller) {
        // The reject-call command calls rejectCall with no guard.
        callView.setRejectCallCommand(new ExecutableCommand() {
            @Override
            public void execute() {
                controller.rejectCall();
            }

            @Override
            public boolean canExecute() {
                return true;
            }
        });
    }

    private void bindConfirmAction(CallView callView, final CallController controller) {
        callView.setEndCallCommand(new ExecutableCommand() {
            @Override
            public void execute() {
                // hangUp runs first and the response is read only afterwards, so the context
                // receives the RequestState as it stands after hanging up; when hasResponse is
                // false, neither step happens.
                if (canExecute()) {
                    controller.hangUp();

                    RequestState requestState = controller.getResponse();
                    CallFlowPresenter.this.context.attachRequestState(requestState);
                }
            }

            @Override
            public boolean canExecute() {
                return controller.hasResponse();
            }
        });
    }

    /**
     * The start, stop, resume and pause hooks are left empty, so no work is tied to the lifecycle.
     */
    @Override
    protected void onStart() {

    }

    @Override
    protected void onStop() {

    }

    @Override
    protected void onResume() {

    }

    @Override
    protected void onPause() {

    }
}
