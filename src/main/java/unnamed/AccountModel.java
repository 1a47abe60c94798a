package unnamed;

import app.image.Bitmap2;
import app.services.ImageUtilProvider;
import sasl.ContentType;

/**
 * Model of choosing the account's avatar (ContactPresenter): 0 idle, 1 a picture is being chosen.
 */
public class AccountModel extends WeakObservable {
    private final MutableAccount account;
    private int state;

    public AccountModel(MutableAccount account) {
        this.account = account;
    }

    public MutableAccount getAccount() {
        return account;
    }

    public int getState() {
        return state;
    }

    public void start() {
        state = 1;
        notifyObservers();
    }

    // the chosen picture becomes the account's avatar
    public void setAvatar(Bitmap2 avatar) {
        account.setAvatar(new BotAvatar(ImageUtilProvider.get().encodeImage(avatar), ContentType.IMAGE_PNG));
        state = 0;
        notifyObservers();
    }
}
