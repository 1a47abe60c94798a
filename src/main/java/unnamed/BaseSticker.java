package unnamed;

public abstract class BaseSticker implements Sticker {

    private final String id;

    public BaseSticker(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return id;
    }
}
