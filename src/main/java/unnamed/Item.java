package unnamed;

import app.image.Bitmap2;
import sasl.ContentType;

/**
 * Model of the edit-profile screen: edits the nickname, personal message, status and avatar of an account.
 */
public class Item extends WeakObservable {
    private final FieldPolicy policy;
    private final MutableAccount account;
    private final RequestState saveRoute;
    private final boolean setup;
    private CustomStatus status;

    public Item(FieldPolicy policy, MutableAccount account, RequestState saveRoute, boolean setup) {
        this.policy = policy;
        this.account = account;
        this.saveRoute = saveRoute;
        this.setup = setup;
        this.status = new CustomStatus(account.getStatusType(), account.getStatusMessage(), false);
    }

    public FieldPolicy getFieldPolicy() {
        return policy;
    }

    public boolean isSetup() {
        return setup;
    }

    public String getUsername() {
        return account.getUsername();
    }

    public String getNickname() {
        return account.getDisplayName();
    }

    public void setNickname(String nickname) {
        account.setNickname(nickname);
        notifyObservers();
    }

    public String getPersonalMessage() {
        return account.getStatusMessage();
    }

    public void setPersonalMessage(String message) {
        account.setStatusMessage(message);
        notifyObservers();
    }

    public ItemList getStatuses() {
        return AppConfig.getInstance().getStatusList();
    }

    public CustomStatus getStatus() {
        return status;
    }

    public void setStatus(CustomStatus status) {
        this.status = status;
        account.setAvailability(status.getAvailability());
        notifyObservers();
    }

    public Bitmap2 getAvatar() {
        return account.getKeyStore().decodeImage();
    }

    public void setAvatar(byte[] data) {
        account.setAvatar(new BotAvatar(data, ContentType.IMAGE_PNG));
        notifyObservers();
    }

    // saving needs a nickname of two characters at least
    public boolean isAvailable() {
        String nickname = getNickname();
        return nickname != null && nickname.length() >= 2;
    }

    public RequestState getRoute() {
        saveRoute.getOptions().put("account", account);
        return saveRoute;
    }
}
