package tasks;

public class TaskInterruptedException extends Exception {

    public TaskInterruptedException(String message) {
        super(message);
    }
}
