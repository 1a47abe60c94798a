package unnamed;

/**
 * Which fields of the edit-profile screen are shown and editable.
 * A mode is 0 (hidden), 1 (shown) or 2 (shown and editable).
 */
public class FieldPolicy {
    private int nameMode;
    private int statusMode;
    private int avatarMode;
    private int phoneMode;
    private int emailMode;

    public void setNameMode(int mode) {
        this.nameMode = mode;
    }

    public void setStatusMode(int mode) {
        this.statusMode = mode;
    }

    public void setAvatarMode(int mode) {
        this.avatarMode = mode;
    }

    public void setPhoneMode(int mode) {
        this.phoneMode = mode;
    }

    public void setEmailMode(int mode) {
        this.emailMode = mode;
    }

    public boolean isAvatarVisible() {
        return avatarMode > 0;
    }

    public boolean isAvatarEditable() {
        return avatarMode > 1;
    }

    public boolean isNicknameVisible() {
        return nameMode > 0;
    }

    public boolean isNicknameEditable() {
        return nameMode > 1;
    }

    // the personal message is the text of the status
    public boolean isPersonalMessageVisible() {
        return statusMode > 0;
    }

    public boolean isPersonalMessageEditable() {
        return statusMode > 1;
    }

    public boolean isStatusVisible() {
        return statusMode > 0;
    }

    public boolean isStatusEditable() {
        return statusMode > 1;
    }

    public boolean isPhoneVisible() {
        return phoneMode > 0;
    }
}
