/* Stand-in for the JSR-94 rule engine API (no jar of it is served): only the members the project calls. */
package javax.rules;

import javax.rules.admin.RuleAdministrator;

public abstract class RuleServiceProvider {
	public abstract RuleRuntime getRuleRuntime();

	public abstract RuleAdministrator getRuleAdministrator();
}
