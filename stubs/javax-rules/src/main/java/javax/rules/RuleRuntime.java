/* Stand-in for the JSR-94 rule engine API (no jar of it is served): only the members the project calls. */
package javax.rules;

import java.util.Map;

public interface RuleRuntime {
	int STATEFUL_SESSION_TYPE = 0;

	RuleSession createRuleSession(String uri, Map properties, int ruleSessionType) throws RuleException;
}
