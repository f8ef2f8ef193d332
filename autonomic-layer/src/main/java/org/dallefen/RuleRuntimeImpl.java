/*
 * Looks up a registered set by URI in the map shared with the administrator and opens a stateful
 * session on it.
 */
package org.dallefen;

import java.util.Map;

import javax.rules.RuleException;
import javax.rules.RuleRuntime;
import javax.rules.RuleSession;
import javax.rules.admin.RuleExecutionSet;

/**
 * Opens sessions on the rule execution sets registered with the provider.
 */
public class RuleRuntimeImpl implements RuleRuntime {

	private final Map<String, RuleExecutionSet> registered;

	RuleRuntimeImpl(Map<String, RuleExecutionSet> registered) {
		this.registered = registered;
	}

	/**
	 * Only the lookup runs under the map's lock. A missing set or any session type other than
	 * STATEFUL_SESSION_TYPE throws RuleException. A set of another class makes the cast throw
	 * ClassCastException.
	 */
	public RuleSession createRuleSession(String uri, Map properties, int ruleSessionType) throws RuleException {
		RuleExecutionSet set;
		synchronized (registered) {
			set = registered.get(uri);
		}
		if (set == null) {
			throw new RuleException("No rule execution set registered under " + uri);
		}
		if (ruleSessionType != STATEFUL_SESSION_TYPE) {
			throw new RuleException("Only stateful sessions are offered");
		}
		return new StatefulRuleSessionImpl((RuleExecutionSetImpl) set);
	}
}
