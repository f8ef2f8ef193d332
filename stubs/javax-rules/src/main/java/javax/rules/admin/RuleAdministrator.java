/* Stand-in for the JSR-94 rule engine API (no jar of it is served): only the members the project calls. */
package javax.rules.admin;

import java.util.Map;

import javax.rules.RuleException;

public interface RuleAdministrator {
	LocalRuleExecutionSetProvider getLocalRuleExecutionSetProvider(Map properties) throws RuleException;

	void registerRuleExecutionSet(String uri, RuleExecutionSet set, Map properties) throws RuleException;
}
