package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared executors. The background executor runs stream loading and network look-ups off the main
 * thread, one task at a time.
 */
public class AppExecutors {
    private static AppExecutors instance;

    /**
     * One thread, so tasks run in the order they were submitted. A task that blocks holds up every
     * task after it.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    public static synchronized AppExecutors getInstance() {
        if (instance == null)
            instance = new AppExecutors();
        return instance;
    }

    public ExecutorService getBackgroundExecutor() {
        return backgroundExecutor;
    }
}
