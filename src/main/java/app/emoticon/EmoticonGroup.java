package app.emoticon;

public class EmoticonGroup {

    public final int resourceId;
    private final EmoticonEntry[] entries;

    public EmoticonGroup(int resourceId, EmoticonEntry[] entries) {
        this.resourceId = resourceId;
        this.entries = entries;
    }

    public EmoticonEntry[] getEntries() {
        return entries;
    }
}
