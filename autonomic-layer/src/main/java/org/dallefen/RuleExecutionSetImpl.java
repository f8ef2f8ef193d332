/*
 * Holds a named, ordered list of rules that RuleAdministratorImpl builds and
 * StatefulRuleSessionImpl reads through the package-visible rules list.
 */
package org.dallefen;

import java.util.List;

import javax.rules.admin.RuleExecutionSet;

/**
 * The rules of one rule file, in file order.
 */
public class RuleExecutionSetImpl implements RuleExecutionSet {

	/** A rule: its conditions must all hold for its actions to run, in order. */
	static class Rule {
		final String name;
		final List<Clause> conditions;
		final List<Clause> actions;

		Rule(String name, List<Clause> conditions, List<Clause> actions) {
			this.name = name;
			this.conditions = conditions;
			this.actions = actions;
		}
	}

	private final String name;
	/**
	 * Package-visible so sessions can walk the rules directly. The list is kept as given, not
	 * copied.
	 */
	final List<Rule> rules;

	RuleExecutionSetImpl(String name, List<Rule> rules) {
		this.name = name;
		this.rules = rules;
	}

	public String getName() {
		return name;
	}
}
