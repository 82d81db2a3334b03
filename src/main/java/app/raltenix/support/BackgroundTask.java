/*
 * Runs doInBackground on a new single-thread executor for each execute call and delivers the
 * callbacks on the main thread. onPreExecute runs on the thread that calls execute. execute then
 * submits the work and a second job that waits on its Future, and the single thread runs the two
 * in order. That second job posts onPostExecute with the result, or onCancelled. Cancellation is a
 * flag, checked before the result is fetched and before progress is posted.
 */
package app.raltenix.support;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BackgroundTask<Params, Progress, Result> {
    public static enum TaskStatus {
        FINISHED,
        PENDING,
        RUNNING;
    }

    public static final Executor defaultExecutor = null;

    private Future<Result> future;
    private ExecutorService executor = null;
    /**
     * Bound to the main looper, so every posted callback runs on the UI thread whatever thread
     * calls execute.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Result result;
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private TaskStatus status = TaskStatus.PENDING;

    protected abstract Result doInBackground(Params... params) ;

    protected void onPreExecute() {
        // Intentionally empty
    }


    protected void onPostExecute(Result result) {
        // Intentionally empty
    }

    protected void onProgressUpdate(Progress... values) {
        // Intentionally empty
    }

    protected void onCancelled() {
        // Intentionally empty
    }

    // Waits for the background work and posts its outcome to the main thread
    private void handleResult() {
        // finishWork sits behind the work on the same single thread, so the call to future.get()
        // here normally returns at once. If cancel ran first, the result is dropped and only
        // onCancelled is posted, and an exception thrown by doInBackground arrives as
        // ExecutionException, which also posts onCancelled.
        try {
            if (! isCancelled()) {
                result = future.get();
                mainHandler.post(this::deliverResult);
            } else
                mainHandler.post(this::onCancelled);
            status = TaskStatus.FINISHED;

        } catch (InterruptedException | ExecutionException e) {
            Log.e("ASYNC-TASK", "Exception while trying to get result " + e.getMessage());
            mainHandler.post(this::onCancelled);
            status = TaskStatus.FINISHED;
        }
    }

    private Result invokeWork(Params[] params) {
        return doInBackground(params);
    }

    private void finishWork() {
        handleResult();
    }

    private void deliverResult() {
        onPostExecute(result);
    }

    private void deliverProgress(final Progress[] values) {
        onProgressUpdate(values);
    }

    /**
     * The flag is set first, so handleResult and publishProgress see it even if the work was never
     * submitted; mayInterruptIfRunning decides whether a running doInBackground is interrupted.
     */
    public final void cancel(final boolean mayInterruptIfRunning) {
        cancelled.set(true);

        if (future != null) {
            future.cancel(mayInterruptIfRunning);
        }
    }

    public final Future<?> execute(final Params... params) {
        status = TaskStatus.RUNNING;
        onPreExecute();
        try {
            executor = Executors.newSingleThreadExecutor();
            Callable<Result> callable = () -> invokeWork(params);
            future = executor.submit(callable);
            executor.submit(() -> finishWork());
            return future;
        }
        finally {
            if (executor != null)
                executor.shutdown();
        }
    }

    public final Future<?> executeOnExecutor(final Executor e, final Params... params) {
        return execute(params);
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * Values are posted, not delivered at once; a cancel made after this call does not recall
     * values already posted.
     */
    public final void publishProgress(final Progress... values) {
        if (! isCancelled()) {
            mainHandler.post(() -> deliverProgress(values));
        }
    }
}
