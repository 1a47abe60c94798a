package unnamed;

public abstract interface ResultHandler {
    public abstract void handle(BackgroundPresenter presenter);
}
