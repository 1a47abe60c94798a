package unnamed;

import java.util.ArrayList;

public class ServerSettings {
    private String host;

    private String username;

    private ArrayList<String> aliases;

    public String getHost() {
        return this.host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public ArrayList<String> getAliases() {
        return this.aliases;
    }

    public void setAliases(ArrayList<String> aliases) {
        this.aliases = aliases;
    }
}
