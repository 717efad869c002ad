package com.dormevex.netplay;

/**
 * This class is to notify abort of operation to the thread.
 */
public class AbortFlag {
	private volatile boolean aborted;
	/**
	 * Sets flag.
	 */
	public void abort() {
		aborted = true;
	}

	/**
	 * @return true once abort has been called
	 */
	public boolean isAborted() {
		return aborted;
	}
}
