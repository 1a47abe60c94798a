package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import app.xmpp.Packet;

public class CustomStatus extends Element2 {
    private Packet.Availability availability;
    private String message;
    private String displayText;
    private boolean hidden;

    public CustomStatus() {
        this.availability = Packet.Availability.ONLINE;
        this.message = "";
        this.hidden = false;
        updateDisplayText();
    }

    public CustomStatus(Packet.Availability availability, String message, boolean hidden) {
        this.availability = availability;
        this.message = message;
        this.hidden = hidden;
        updateDisplayText();
    }

    private void updateDisplayText() {
        this.displayText = (this.availability.toString() + "-" + this.message.toLowerCase());
    }

    public Packet.Availability getAvailability() {
        return this.availability;
    }

    public String getMessage() {
        return this.message;
    }

    private Packet.Availability parseAvailability(byte dbValue, short version) {
        switch (dbValue) {
            case 1:
                return Packet.Availability.CHAT;
            case 2:
                return Packet.Availability.AWAY;
            case 3:
                return Packet.Availability.ONLINE;
            case 4:
                return Packet.Availability.XA;
            case 5:
                return Packet.Availability.DND;
        }

        Log2.error("Unkown availability value found in custom status store: " + dbValue);
        return Packet.Availability.CHAT;
    }

    private byte encodeAvailability(Packet.Availability value) {
        if (value == Packet.Availability.CHAT)
            return 1;
        if (value == Packet.Availability.AWAY)
            return 2;
        if (value == Packet.Availability.ONLINE)
            return 3;
        if (value == Packet.Availability.XA)
            return 4;
        if (value == Packet.Availability.DND) {
            return 5;
        }
        Log2.error("Unkown availability found when saving custom status: " + value.toString());
        return 0;
    }

    @Override
    protected void readPayload(DataInputStream input, short version) throws IOException {
        this.availability = parseAvailability(input.readByte(), version);
        this.message = input.readUTF();
        updateDisplayText();

        if (version < 604) {
            return;
        }
        this.hidden = input.readBoolean();
    }

    @Override
    public void writeTo(DataOutputStream output) throws IOException {
        super.writeTo(output);

        output.writeByte(encodeAvailability(this.availability));
        output.writeUTF(this.message);
        output.writeBoolean(this.hidden);
    }

    @Override
    public String toString() {
        return this.displayText;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof CustomStatus)) {
            return false;
        }

        CustomStatus s = (CustomStatus) o;

        return (this.availability.equals(s.availability)) && (this.message.equals(s.message)) && (this.hidden == s.hidden);
    }

    @Override
    public int hashCode() {
        int hash = 17;
        hash = 31 * hash + this.availability.hashCode();
        hash = 31 * hash + (this.hidden ? 1 : 0);
        hash = 31 * hash + this.message.hashCode();
        return hash;
    }

    public boolean isHidden() {
        return this.hidden;
    }
}
