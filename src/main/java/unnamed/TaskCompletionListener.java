package unnamed;

/**
 * Single-method callback handed the completed PendingTask.
 */
public interface TaskCompletionListener {
    void onComplete(PendingTask task);
}
