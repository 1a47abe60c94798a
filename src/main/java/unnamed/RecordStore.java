package unnamed;

import java.util.Enumeration;

public interface RecordStore {
    public void save(ChatHistory message);

    public ChatHistory load(String messageId);

    public Enumeration listKeys();
}
