/* Stand-in for the JSR-94 rule engine API (no jar of it is served): only the members the project calls. */
package javax.rules;

public class InvalidRuleSessionException extends RuleException {
	private static final long serialVersionUID = 1L;

	public InvalidRuleSessionException(String message) {
		super(message);
	}
}
