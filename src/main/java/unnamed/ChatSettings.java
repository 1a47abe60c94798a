package unnamed;

public interface ChatSettings {
    public void reset();

    public void setCount(int value);

    public void setTimestamp(long value);

    public void setName(String name);

    public void setEnabled(boolean value);

    public String getName();

    public long getTimestamp();

    public int getCount();

    public boolean isEnabled();

    public int getPriority();

    public boolean isActive();
}
