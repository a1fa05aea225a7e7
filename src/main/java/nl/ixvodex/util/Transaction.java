/*
 * Tracks one commit: commit succeeds once and only before close. Closing leaves the committed flag
 * as it was and may be repeated.
 */
package nl.ixvodex.util;

public class Transaction {
	private boolean closed = false;
	private boolean committed = false;

	public void commit() {
		if (closed) throw new IllegalStateException("Transaction is closed");
		if (committed) throw new IllegalStateException("Already committed");
		committed = true;
	}

	public boolean isCommitted() {
		return committed;
	}

	public void close() {
		closed = true;
	}
}
