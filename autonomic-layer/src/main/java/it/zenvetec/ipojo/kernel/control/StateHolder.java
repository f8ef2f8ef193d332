package it.zenvetec.ipojo.kernel.control;

/**
 * Holds some Control state. This is a placeholder for rule processing "state of the control".
 */
public class StateHolder {

	private String state = "";

	public StateHolder() {
		super();

		// Every new holder starts in "State0", not the empty initial value.
		state = "State0";
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

}
