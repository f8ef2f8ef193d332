/* Stand-in for the JSR-94 rule engine API (no jar of it is served): only the members the project calls. */
package javax.rules.admin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.rules.RuleException;

public interface LocalRuleExecutionSetProvider {
	RuleExecutionSet createRuleExecutionSet(InputStream in, Map properties) throws RuleException, IOException;
}
