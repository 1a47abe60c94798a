package unnamed;

public abstract class TaskHolder
{
    protected transport.SendResult currentTask;
}
