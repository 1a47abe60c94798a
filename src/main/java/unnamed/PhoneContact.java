/*
 * Pairs a non-null phone number, fixed once built, with a verified flag that can change later.
 */
package unnamed;

public class PhoneContact {
    private String phone;

    private boolean verified;

    public PhoneContact() {
        // The no-arg form delegates with a fixed number and verified set to false.
        this("+0000000000", false);
    }

    public PhoneContact(String phone, boolean verified) {
        // A null phone fails at once with the class name in the message.
        if (phone == null)
            throw new NullPointerException(this.getClass().getName() + ".ctor - phone");

        this.phone = phone;
        this.verified = verified;
    }

    public boolean isVerified() {
        return verified;
    }

    public String getPhone() {
        return phone;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }


}
