package com.zaldanix.clusbsync.helpers;

import android.os.Handler;

import java.util.ArrayList;

/**
 * Helper class that runs a number of runnable threads at the same time
 */
public class ThreadRunner {
	public static final String TAG = "ThreadRunner";
	
	protected Handler m_cHandler = null;

	/**
	 * 0: All runnables to run when start() is called
	 */
	protected ArrayList<Runnable> m_arrayRunnables = new ArrayList<Runnable>();
	
	/**
	 * 0: All currently running threads
	 */
	protected ArrayList<Thread> m_arrayRunningThreads = new ArrayList<Thread>();

	/**
	 * 0: The class to notify of ThreadRunner events
	 */
	protected ThreadRunnerListener m_cThreadRunnerListener = null;
	
	
	public interface ThreadRunnerListener {
		public void onStartRunnable(ThreadRunner cThreadRunner, Runnable cRunnable);
		public void onEndRunnable(ThreadRunner cThreadRunner, Runnable cRunnable);
		public void onCompleted(ThreadRunner cThreadRunner);
	}
	
	
	/**
	 * Creates a ThreadRunner
	 */
	public ThreadRunner() {
	}
	
	/**
	 * Creates a ThreadRunner
	 * @param cHandler the handler to uses to post notifications to
	 */
	public ThreadRunner(Handler cHandler) {
		m_cHandler = cHandler;
	}
	
	/**
	 * Sets the listener to notify of ThreadRunner events
	 * @param cThreadRunnerListener the class to notify of events
	 */
	public void setThreadRunnerListener(ThreadRunnerListener cThreadRunnerListener) {
		m_cThreadRunnerListener = cThreadRunnerListener;
	}
	
	/**
	 * Adds a runnable to be started when start() is called
	 * @param cRunnable the runnable to add
	 */
	public void addRunnable(Runnable cRunnable) {
		m_arrayRunnables.add(cRunnable);
	}
	
	/**
	 * Starts executing all threads
	 */
	public void start() {
		// Threads are started while the lock is held, and a finished thread's removeRunningThread
		// waits for this lock. So completion can only be counted once every thread is in the list;
		// otherwise a fast first thread could find the list empty and report onCompleted early.
		synchronized (m_arrayRunningThreads) {
			for (Runnable cRunnable:m_arrayRunnables) {
				// m_arrayRunnables is never cleared, so each start() builds fresh threads for
				// every runnable added.
				m_arrayRunningThreads.add(createRunnableThread(cRunnable));
			}
			for (Thread cThread:m_arrayRunningThreads) {
				if (cThread.getState() == Thread.State.NEW) {
					cThread.start();
				}
			}
			
		}
	}
	
	/**
	 * @return whether the runnables have completed processing
	 */
	public boolean isComplete() {
		synchronized (m_arrayRunningThreads) {
			// This is true before start() and when no runnables were added.
			return m_arrayRunningThreads.size() == 0;
		}
	}
	
	/**
	 * Currently does nothing
	 */
	public void waitForCompletion() {
		
	}
	
	/**
	 * @param cRunnable The runnable to create and run as a thread
	 * @return A thread that will run the specified runnable and then remove itself from the
	 * running threads list
	 */
	protected Thread createRunnableThread(final Runnable cRunnable) {
		Thread cThread = new Thread() {
			@Override
			public void run() {
				// onStartRunnable and onEndRunnable run on the worker thread, not on the handler.
				if (m_cThreadRunnerListener != null) {
					m_cThreadRunnerListener.onStartRunnable(ThreadRunner.this, cRunnable);
				}
				try {
					if (cRunnable != null) {
						cRunnable.run();
					}
					if (m_cThreadRunnerListener != null) {
						m_cThreadRunnerListener.onEndRunnable(ThreadRunner.this, cRunnable);
					}
				} finally {
					removeRunningThread(this);
				}
			}
		};
		return cThread;
	}
	
	/**
	 * Removes the specified running thread from the running threads list and posts an event to the
	 * handler if one has been specified about this new state
	 * @param cThread The thread to remove
	 */
	protected void removeRunningThread(final Runnable cThread) {
		// This is decided under the lock, so only the thread that empties the list sees true. With
		// a handler, onCompleted is posted to it; without one, it runs on that worker thread.
		final boolean completed;
		synchronized (m_arrayRunningThreads) {
			m_arrayRunningThreads.remove(cThread);
			completed = m_arrayRunningThreads.size() == 0;
		}
		if (m_cHandler != null) {
			m_cHandler.post(new Runnable() {
				@Override
				public void run() {
					if (completed && m_cThreadRunnerListener != null) {
						m_cThreadRunnerListener.onCompleted(ThreadRunner.this);
					}
				}
			});
		}
		else if (completed) {
			if (m_cThreadRunnerListener != null) {
				m_cThreadRunnerListener.onCompleted(ThreadRunner.this);
			}
		}
	}
}
