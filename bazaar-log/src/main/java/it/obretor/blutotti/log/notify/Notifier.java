/*
 * Declares one operation that takes a LogEntry and returns a boolean.
 */
package it.obretor.blutotti.log.notify;

import it.obretor.blutotti.log.management.par.LogEntry;

public interface Notifier {

	public boolean notify(LogEntry logEntry);
	
}
