package unnamed;

public interface CancellationToken {
    boolean isCancelled();
}
