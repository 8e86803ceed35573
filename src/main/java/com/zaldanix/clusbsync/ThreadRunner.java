/*
 * Runs each added Runnable on its own new thread and reports progress through
 * ThreadRunnerListener. Callers add runnables, then call start(), which builds one thread per
 * runnable and keeps it in m_arrayRunningThreads. Each thread calls onStartRunnable, runs its
 * runnable, calls onEndRunnable and then removes itself from the list. The removal that empties
 * the list triggers onCompleted, which is posted to the Handler when one was given and otherwise
 * called on the finishing worker thread.
 */
package com.zaldanix.clusbsync;

import android.os.Handler;

import java.util.ArrayList;

public class ThreadRunner 
{   public static final String TAG = "ThreadRunner";
    public static interface ThreadRunnerListener
    {
        void onStartRunnable(ThreadRunner threadRunner, Runnable runnable);
        void onEndRunnable(ThreadRunner threadRunner, Runnable runnable);
        void onCompleted(ThreadRunner threadRunner);
    }

	/**
	 * When set, onCompleted is delivered through this Handler instead of on a worker thread.
	 */
	protected Handler                m_cHandler = null;
	protected ArrayList<Runnable>             m_arrayRunnables = new ArrayList<Runnable>();
	protected ArrayList<Thread>               m_arrayRunningThreads = new ArrayList<Thread>();
	
	protected ThreadRunnerListener   m_cThreadRunnerListener = null;
	
	public ThreadRunner()
	{
		
	}
	
	public ThreadRunner(Handler in_handler)
	{
		m_cHandler = in_handler;
	}
	
	public void setThreadRunnerListener(ThreadRunnerListener in_listener)
	{
		m_cThreadRunnerListener = in_listener;
	}
	
	public void addRunnable(Runnable in_runnable)
	{
		m_arrayRunnables.add(in_runnable);
	}
	
	public void start()
	{
		// All threads are added before any thread starts, and this happens under the lock, so a
		// fast thread cannot empty the list and report completion while others are still being
		// added.
		synchronized (m_arrayRunningThreads)
        {
			for (Runnable runnable : m_arrayRunnables)
				m_arrayRunningThreads.add(createRunnableThread(runnable));
					
			for (Thread thread : m_arrayRunningThreads)
				thread.start();
        }
	}
	
	public boolean isComplete()
	{
		synchronized (m_arrayRunningThreads)
        {
	        // Also true before start() or when no runnables were added.
	        if (m_arrayRunningThreads.size()==0)
	        	return true;
	        else
	        	return false;
        }
	}
	
	/**
	 * Currently does nothing and returns immediately
	 */
	public void waitForCompletion() {
		
	}
	
	/**
	 * Creates a thread that runs in_runnable and notifies the listener before and after
	 * 
	 * @param in_runnable
	 */
	protected Thread createRunnableThread(final Runnable in_runnable)
	{
		return new Thread() {
		    public void run() {
		    	if (m_cThreadRunnerListener!=null)
		    		m_cThreadRunnerListener.onStartRunnable(ThreadRunner.this, in_runnable);
		    	
		    	// A null runnable is skipped, but it still gets its start and end callbacks.
		    	if (in_runnable != null)
		    		in_runnable.run();
		    	
		    	if (m_cThreadRunnerListener!=null)
		    		m_cThreadRunnerListener.onEndRunnable(ThreadRunner.this, in_runnable);
		    	
		        // Passes the Thread object itself, since that is what the list holds.
		        removeRunningThread(this);
		    }
		};
	}
	
	/**
	 * Removes the specified thread from the list of threads that are still running
	 * @param in_runnable
	 */
	protected void removeRunningThread(Runnable in_runnable)
	{
		// Completion is decided under the lock, and the listener is notified outside it, so
		// listener code does not hold up other threads' removals.
		boolean complete = false;
		
		synchronized (m_arrayRunningThreads)
        {
	        m_arrayRunningThreads.remove(in_runnable);
	        if (m_arrayRunningThreads.size()==0)
	        	complete = true;
        }
		
		if (m_cHandler != null)
		{
			final boolean completed = complete;
			// A Runnable is posted for every removal, but it only calls onCompleted when that
			// removal emptied the list.
			m_cHandler.post(new Runnable() {
				@Override
                public void run() {
					if (completed)
						if (m_cThreadRunnerListener!=null)
				    		m_cThreadRunnerListener.onCompleted(ThreadRunner.this);
                }
			});
		}
		else
		{
			if (complete)
				if (m_cThreadRunnerListener!=null)
		    		m_cThreadRunnerListener.onCompleted(ThreadRunner.this);
	    }
	}
}
