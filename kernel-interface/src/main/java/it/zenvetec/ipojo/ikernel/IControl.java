/*
 * Contract taking a monitored component and a rules file path, plus an execute call.
 */
package it.zenvetec.ipojo.ikernel;

public interface IControl {
	public void setMonitorComponent(Object component) throws Exception;
	public void executeControl() throws Exception;
	public void setRules(String filePath) throws Exception;
}
