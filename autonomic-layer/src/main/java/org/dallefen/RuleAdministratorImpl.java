/*
 * Parses an XML rule file into a RuleExecutionSetImpl and stores sets under a URI in a map shared
 * with the provider's runtimes. A caller gets this object as the local provider, builds a set with
 * createRuleExecutionSet, then registers it so RuleRuntimeImpl can open sessions on it. Both this
 * class and the runtime lock on the map itself.
 */
package org.dallefen;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.rules.RuleException;
import javax.rules.admin.LocalRuleExecutionSetProvider;
import javax.rules.admin.RuleAdministrator;
import javax.rules.admin.RuleExecutionSet;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads rule files and registers the rule execution sets. A rule file is
 * <pre>
 * &lt;rules name="..."&gt;
 *   &lt;rule name="..."&gt;
 *     &lt;condition name="state" value="State0"/&gt;                  the control's state is State0
 *     &lt;condition name="thermometer/temperature" value="hot"/&gt;  that sensor reads hot
 *     &lt;action name="stopBundle" args="some.bundle"/&gt;           called on the first fact that has it
 *     &lt;action name="setState" args="Cooling"/&gt;
 *   &lt;/rule&gt;
 * &lt;/rules&gt;
 * </pre>
 */
public class RuleAdministratorImpl implements RuleAdministrator, LocalRuleExecutionSetProvider {

	/**
	 * Owned by RuleServiceProviderImpl and shared with every runtime it hands out.
	 */
	private final Map<String, RuleExecutionSet> registered;

	RuleAdministratorImpl(Map<String, RuleExecutionSet> registered) {
		this.registered = registered;
	}

	/**
	 * The administrator is its own local provider, and properties are ignored.
	 */
	public LocalRuleExecutionSetProvider getLocalRuleExecutionSetProvider(Map properties) {
		return this;
	}

	/**
	 * A second set under the same URI replaces the first, and properties are ignored.
	 */
	public void registerRuleExecutionSet(String uri, RuleExecutionSet set, Map properties) {
		synchronized (registered) {
			registered.put(uri, set);
		}
	}

	public RuleExecutionSet createRuleExecutionSet(InputStream in, Map properties) throws RuleException, IOException {
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Entity references stay as reference nodes in the tree instead of being replaced by
			// their text.
			factory.setExpandEntityReferences(false);
			document = factory.newDocumentBuilder().parse(in);
		} catch (org.xml.sax.SAXException e) {
			throw new RuleException("Not a rule file: " + e.getMessage());
		} catch (javax.xml.parsers.ParserConfigurationException e) {
			throw new RuleException(e.getMessage());
		}
		Element root = document.getDocumentElement();
		// The root must be rules with a non-empty name, which becomes the set's name.
		if (!root.getTagName().equals("rules") || root.getAttribute("name").isEmpty()) {
			throw new RuleException("A rule file is a <rules name=\"...\"> element");
		}
		List<RuleExecutionSetImpl.Rule> rules = new ArrayList<RuleExecutionSetImpl.Rule>();
		// getElementsByTagName searches all descendants, so rule elements nested anywhere under
		// the root count, in document order.
		NodeList ruleElements = root.getElementsByTagName("rule");
		for (int i = 0; i < ruleElements.getLength(); i++) {
			Element rule = (Element) ruleElements.item(i);
			// A missing name attribute gives an empty string. Conditions read their value
			// attribute and actions their args attribute.
			rules.add(new RuleExecutionSetImpl.Rule(rule.getAttribute("name"), clauses(rule, "condition", "value"),
					clauses(rule, "action", "args")));
		}
		return new RuleExecutionSetImpl(root.getAttribute("name"), rules);
	}

	/**
	 * Turns every descendant with the tag into a Clause of its name and the given attribute, in
	 * document order. A missing attribute becomes an empty string.
	 */
	private static List<Clause> clauses(Element rule, String tag, String valueAttribute) {
		List<Clause> clauses = new ArrayList<Clause>();
		NodeList elements = rule.getElementsByTagName(tag);
		for (int i = 0; i < elements.getLength(); i++) {
			Element e = (Element) elements.item(i);
			clauses.add(new Clause(e.getAttribute("name"), e.getAttribute(valueAttribute)));
		}
		return clauses;
	}
}
