package tasks;

public class TaskFailedException extends Exception {

    public TaskFailedException(Throwable cause) {
        super(cause);
    }
}
