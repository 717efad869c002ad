package com.dormevex.netplay;

/**
 * This class is to notify abort of operation to the thread.
 */
public class AbortFlag {
	private boolean aborted;
	/**
	 * Sets flag.
	 */
	public void abort() {
		aborted = true;
	}
}
