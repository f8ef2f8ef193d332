/*
 * Contract: print a message string, plus a separate no-argument reconfigure call.
 */
package it.zenvetec.ipojo.iclientprinter;

public interface IPrinterInterface {
	void print(String msg);
	void reconfigure();
}
