/*
 * Contract with a single method that prints a message string.
 */
package it.zenvetec.ipojo.iprinter;

public interface IPrinter {
	public void print(String message);
}
