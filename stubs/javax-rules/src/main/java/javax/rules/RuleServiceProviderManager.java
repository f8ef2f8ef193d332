/* Stand-in for the JSR-94 rule engine API (no jar of it is served): only the members the project calls. */
package javax.rules;

import java.util.HashMap;
import java.util.Map;

/** Registry of rule service providers by URI; a provider registers itself when its class loads. */
public class RuleServiceProviderManager {
	private static final Map<String, RuleServiceProvider> providers = new HashMap<String, RuleServiceProvider>();

	/**
	 * Stores the given instance; the JSR-94 class takes the provider's Class and instantiates it.
	 */
	public static synchronized void registerRuleServiceProvider(String uri, RuleServiceProvider provider) {
		providers.put(uri, provider);
	}

	public static synchronized RuleServiceProvider getRuleServiceProvider(String uri) throws RuleException {
		RuleServiceProvider provider = providers.get(uri);
		if (provider == null) {
			throw new RuleException("No rule service provider registered under " + uri);
		}
		return provider;
	}
}
