/*
 * Command that hands its provider's String value to the view model's sendMedia, enabled only for a
 * non-null provider holding a String.
 */
package unnamed;

class DraftTextCommand extends ParameterizedCommand {
    final OneToOneChatController controller;
    final OneToOneChatViewModel model;

    DraftTextCommand(OneToOneChatController controller, OneToOneChatViewModel model) {
        this.controller = controller;
        this.model = model;
    }

    @Override
    public void run(ValueProvider provider) {
        // run does not re-check canRun before casting.
        String text = (String) provider.getValue();
        model.sendMedia(text);
    }

    @Override
    public boolean canRun(ValueProvider provider) {
        return provider != null && provider.getValue() instanceof String;
    }
}
