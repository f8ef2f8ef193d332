/* Stand-in for the JSR-94 rule engine API (no jar of it is served): only the members the project calls. */
package javax.rules;

public class InvalidHandleException extends RuleException {
	private static final long serialVersionUID = 1L;

	public InvalidHandleException(String message) {
		super(message);
	}
}
