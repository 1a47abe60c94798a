package util;

// One HTTP header line
public class HeaderEntry {

    public String name;

    public String value;

    public HeaderEntry(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
