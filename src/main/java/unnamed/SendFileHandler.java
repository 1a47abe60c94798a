/*
 * Command that appends a file transfer to a one-to-one chat view model, flagged true, once canRun
 * approves it; run re-checks canRun, so a direct call is guarded too.
 */
package unnamed;

class SendFileHandler extends ParameterizedCommand {
    final OneToOneChatController owner;
    final OneToOneChatViewModel chatController;

    SendFileHandler(OneToOneChatController owner, OneToOneChatViewModel chatController) {
        this.owner = owner;
        this.chatController = chatController;
    }

    @Override
    public void run(ValueProvider valueProvider) {
        if (!this.canRun(valueProvider)) {
            return;
        }
        FileTransfer transfer = (FileTransfer) valueProvider.getValue();
        this.chatController.appendEventFlagged(transfer, true);
    }

    @Override
    public boolean canRun(ValueProvider valueProvider) {
        // A value of the wrong type throws as a wiring error rather than merely disabling the
        // command.
        if (!(valueProvider.getValue() instanceof FileTransfer)) {
            throw new IllegalArgumentException("setSendFileWithJingleCommand, class" + this.getClass().getSimpleName());
        }

        FileTransfer transfer = (FileTransfer) valueProvider.getValue();
        // Runs only when the chat has subscriptions and hasMessageSince reports false for the
        // transfer's size.
        return this.chatController.hasSubscriptions() && !this.chatController.hasMessageSince(transfer.size);
    }
}
