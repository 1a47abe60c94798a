package tasks;

public interface TaskCallback {

    void onProgress(int index, String message);

    void onComplete();
}
