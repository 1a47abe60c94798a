package unnamed;

public interface SettingsSaver {
    public void save(final String fileName, final Media.Avatar ava);
}
