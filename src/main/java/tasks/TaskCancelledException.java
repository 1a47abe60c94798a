package tasks;

public class TaskCancelledException extends Exception {

    public TaskCancelledException() {
        super("task cancelled");
    }
}
