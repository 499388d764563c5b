/*
 * Base for reader tasks that run on a worker thread. The constructor takes the listener, session,
 * config and state processor from the CommManager. run() calls prepare(), then performTask(), then
 * cleanup(), then asks the TaskManager to post to the main thread, and finally runs on this same
 * thread whatever Runnable performTask() returned. cancel() and waitFor() share lock, so a waiting
 * task wakes early when cancelled.
 */
package app.audio.task;

import android.os.Handler;
import android.os.Looper;

import app.audio.encode.CardSessionHandler;
import app.audio.encode.ConnectionState;
import app.audio.encode.StateProcessor;
import app.comm.CommControl;
import app.comm.CommManager;
import app.comm.Logger;
import app.tlv.AudioConfig;
import app.tlv.TransactionListener;

import java.util.List;

public abstract class BaseTask implements Runnable, CardSessionHandler.ReadCallback, CardSessionHandler.ReadListener {

	public final CommManager request;

	public final TaskManager taskManager;
	public final StateProcessor processor;
	public final String taskName;

	public TransactionListener callback = null;
	public CardSessionHandler session = null;
	public AudioConfig config = null;

	public volatile boolean cancelled = false;
	public final Object lock = new Object();

    public ConnectionState lastResult;

	public BaseTask(TaskManager taskManager, CommControl request) {
		// The CommControl must be a CommManager or this cast throws; a null request leaves
		// callback, session, config and processor null.
		this.request = (CommManager) request;
		if (this.request != null) {
			this.callback = this.request.listener;
			this.session = this.request.commHandler;
			this.config = this.request.config;
		}
		if (this.session != null) {
			this.processor = this.session.processor;
		} else {
			this.processor = null;
		}
		this.taskManager = taskManager;
		this.taskName = getTaskType().name() + "Task";
	}

	public abstract Runnable performTask();
	public abstract TaskManager.TaskKind getTaskType();

	@Override
	public void run() {
		Logger.logInfo(this.taskName, "started");
        
		// A false prepare() ends the task with no cleanup and no main-thread post; the base
		// version always returns true.
		if (this.prepare() == false) {
			return;
		}
		Runnable postAction = this.performTask();
		this.cleanup();

		this.taskManager.postToMainThread();
		Logger.logInfo(this.taskName, "stopped");
		if (postAction != null){
			postAction.run();
		}
	}

	@Override
	public boolean onResponse(List<byte[]> data) {
		return true;
	}

	@Override
	public void onCancel() {}

    public void postToMain(Runnable runnable) {
    	Handler uiThread = new Handler(Looper.getMainLooper());
    	uiThread.post(runnable);
    }

	/**
	 * Returns true only if notified before the timeout: 0.4 s becomes 400 ms, a cancel() after 100
	 * ms gives true, and a full wait gives false.
	 */
	public boolean waitFor(double timeoutSeconds) {
		long start = System.currentTimeMillis();
		long timeoutMillis = (long) (timeoutSeconds * 1000);
		try {
			synchronized (this.lock) {
				this.lock.wait(timeoutMillis);
			}
		} catch (InterruptedException e) {
		}
		long elapsed = System.currentTimeMillis() - start;
		return elapsed < timeoutMillis;
	}

	public void cancel() {
		this.cancelled = true;
		if (this.session != null) {
			this.session.stop();
		}
		synchronized (this.lock) {
			this.lock.notify();
		}
	}

	public void cleanup() {
		if (this.session != null) {
			this.session.close();
		}
		Logger.logInfo(taskName, "taskCleanup ok.");
	}

	/**
	 * Moves the processor's state into lastResult and clears it, so later reads see only states
	 * set during this run.
	 */
	public boolean prepare() {
		if (this.processor != null) {
			this.lastResult = this.processor.getState();
			this.processor.setState(null);
		}
		return true;
	}

	public void fetchResult() {
		if (this.processor != null) {
			this.lastResult = this.processor.getState();
			this.processor.setState(null);
		}
	}

}
