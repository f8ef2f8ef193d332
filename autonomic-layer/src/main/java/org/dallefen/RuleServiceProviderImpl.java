/*
 * Hands out a fresh runtime and administrator on each request, all bound to one map of registered
 * sets. A set registered through any administrator is therefore visible to every runtime of the
 * same provider.
 */
package org.dallefen;

import java.util.HashMap;
import java.util.Map;

import javax.rules.RuleServiceProvider;
import javax.rules.RuleServiceProviderManager;
import javax.rules.RuleRuntime;
import javax.rules.admin.RuleAdministrator;
import javax.rules.admin.RuleExecutionSet;

/**
 * Entry point of the rule engine: it registers itself under "org.dallefen" when its class is
 * loaded, and keeps the rule execution sets that its administrator registers for its runtime.
 */
public class RuleServiceProviderImpl extends RuleServiceProvider {

	public static final String URI = "org.dallefen";

	static {
		// Runs once, when the class is initialised, so callers must load this class, for example
		// with Class.forName, before asking RuleServiceProviderManager for URI.
		RuleServiceProviderManager.registerRuleServiceProvider(URI, new RuleServiceProviderImpl());
	}

	/**
	 * One map per provider instance. The instance registered in the static block is the one whose
	 * map its callers share.
	 */
	private final Map<String, RuleExecutionSet> registered = new HashMap<String, RuleExecutionSet>();

	@Override
	public RuleRuntime getRuleRuntime() {
		return new RuleRuntimeImpl(registered);
	}

	@Override
	public RuleAdministrator getRuleAdministrator() {
		return new RuleAdministratorImpl(registered);
	}
}
