package app.emoticon;

public class EmoticonEntry {

    public final int resourceId;
    public final String[] patterns;

    public EmoticonEntry(int resourceId, String[] patterns) {
        this.resourceId = resourceId;
        this.patterns = patterns;
    }
}
