/*
 * Each execute submits one runnable to a shared cached thread pool. That runnable computes
 * doInBackground and posts the result to a Handler on the main looper. The posted step marks the
 * task FINISHED and calls onPostExecute unless cancel has set mCancelled. Status and flag are
 * volatile because the worker and main threads both touch them.
 */
package com.ixsano;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs doInBackground on a worker thread, several tasks at once, then hands its result to
 * onPostExecute on the main thread. execute returns the task itself. The status reads FINISHED
 * once onPostExecute is called, so a task's own onPostExecute can tell that it is done.
 */
public abstract class UserTask<Params, Progress, Result> {

	public enum Status { PENDING, RUNNING, FINISHED }

	private static final ExecutorService sExecutor = Executors.newCachedThreadPool();
	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	private volatile Status mStatus = Status.PENDING;
	private volatile boolean mCancelled = false;
	private Future<?> mFuture = null;

	public abstract Result doInBackground(Params... params);

	public void onPostExecute(Result result) {
	}

	public final Status getStatus() {
		return mStatus;
	}

	public final UserTask<Params, Progress, Result> execute(final Params... params) {
		// A second execute throws, so a task object serves one run only.
		if (mStatus != Status.PENDING) throw new IllegalStateException("A task runs only once");
		mStatus = Status.RUNNING;
		mFuture = sExecutor.submit(new Runnable() {
			public void run() {
				final Result result = doInBackground(params);
				sHandler.post(new Runnable() {
					public void run() {
						mStatus = Status.FINISHED;
						// A cancelled task still becomes FINISHED but skips onPostExecute.
						if (!mCancelled) onPostExecute(result);
					}
				});
			}
		});
		return this;
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		mCancelled = true;
		// Returns false before execute, since mFuture is still null, though mCancelled is set
		// either way.
		return mFuture != null && mFuture.cancel(mayInterruptIfRunning);
	}
}
