package unnamed;

class ConditionalAction extends ExecutableCommand {
    final EditProfileViewController owner;
    final Item item;

    ConditionalAction(EditProfileViewController owner, Item item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void execute() {
        if (!canExecute()) {
            return;
        }

        owner.context.attachRequestState(item.getRoute());
    }

    @Override
    public boolean canExecute() {
        return item.isAvailable();
    }
}
