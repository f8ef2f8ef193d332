/*
 * Keeps the facts added to a session in insertion order and fires every rule of the set against
 * them when executeRules is called. Conditions are read from the facts afresh on each run, and
 * actions are found by reflection on the facts. Which object handles an action therefore depends
 * on the order in which facts were added. Every public method locks the session, so the facts
 * cannot change during a run.
 */
package org.dallefen;

import it.zenvetec.ipojo.kernel.control.Sensor;
import it.zenvetec.ipojo.kernel.control.StateHolder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.rules.Handle;
import javax.rules.InvalidHandleException;
import javax.rules.InvalidRuleSessionException;
import javax.rules.StatefulRuleSession;

/**
 * A session of facts on which the rules of one rule execution set fire. A condition named "state"
 * holds when the StateHolder fact's state equals its value; one named "instance/reading" holds
 * when the Sensor fact of that instance reads its value. An action calls the public method of
 * its name on the first fact that has one taking as many String parameters as its comma-separated
 * args (setState sets the StateHolder's state, stopBundle stops a bundle through the bundle
 * manager, and so on).
 */
public class StatefulRuleSessionImpl implements StatefulRuleSession {

	private final RuleExecutionSetImpl rules;
	/**
	 * Insertion order decides which fact counts as first for state lookups, sensor lookups and
	 * actions. The same object can be added twice.
	 */
	private final List<Object> facts = new ArrayList<Object>();

	StatefulRuleSessionImpl(RuleExecutionSetImpl rules) {
		this.rules = rules;
	}

	public synchronized Handle addObject(Object object) {
		facts.add(object);
		// The handle is built from the object itself, so lookups and removal compare it with
		// handles built from the facts.
		return new HandleImpl(object);
	}

	/** A Sensor fact is also found by the handle of the sensor service it wraps. */
	private static boolean matches(Object fact, Handle handle) {
		return new HandleImpl(fact).equals(handle)
				|| (fact instanceof Sensor && new HandleImpl(((Sensor) fact).getSensor()).equals(handle));
	}

	public synchronized boolean containsObject(Handle handle) {
		for (Object fact : facts) {
			if (matches(fact, handle)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes every matching fact, including duplicates and a Sensor that wraps the handled
	 * service. It throws only when nothing matched.
	 */
	public synchronized void removeObject(Handle handle) throws InvalidHandleException {
		boolean removed = false;
		for (Iterator<Object> i = facts.iterator(); i.hasNext();) {
			if (matches(i.next(), handle)) {
				i.remove();
				removed = true;
			}
		}
		if (!removed) {
			throw new InvalidHandleException("No such fact in the session");
		}
	}

	public synchronized void executeRules() throws InvalidRuleSessionException {
		// Rules run in file order, and each one sees the changes made by earlier ones. A setState
		// in an earlier rule can make a later rule's state condition hold in the same run.
		for (RuleExecutionSetImpl.Rule rule : rules.rules) {
			if (holds(rule.conditions)) {
				for (Clause action : rule.actions) {
					perform(rule, action);
				}
			}
		}
	}

	/**
	 * Every condition must match, and an empty list holds. A name that is neither state nor has a
	 * slash after its first character leaves actual null, so it never holds, and neither does a
	 * condition with no matching fact. thermometer/temperature splits at its first slash, so the
	 * reading name may itself contain slashes.
	 */
	private boolean holds(List<Clause> conditions) {
		for (Clause condition : conditions) {
			// String.valueOf turns a null value into the text null, so comparing it with a null
			// actual fails instead of throwing.
			String expected = String.valueOf(condition.getValue());
			String name = condition.getName();
			String actual = null;
			if (name.equals("state")) {
				StateHolder state = (StateHolder) first(StateHolder.class);
				actual = state == null ? null : state.getState();
			} else if (name.indexOf('/') > 0) {
				Sensor sensor = sensor(name.substring(0, name.indexOf('/')));
				actual = sensor == null ? null : sensor.getSensor().getValue(name.substring(name.indexOf('/') + 1));
			}
			if (!expected.equals(actual)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the earliest fact of the type, so with two StateHolders only the first is read.
	 */
	private Object first(Class<?> type) {
		for (Object fact : facts) {
			if (type.isInstance(fact)) {
				return fact;
			}
		}
		return null;
	}

	/**
	 * Matches a Sensor by instance name, and the earliest one with that name wins.
	 */
	private Sensor sensor(String instanceName) {
		for (Object fact : facts) {
			if (fact instanceof Sensor && instanceName.equals(((Sensor) fact).getInstanceName())) {
				return (Sensor) fact;
			}
		}
		return null;
	}

	private void perform(RuleExecutionSetImpl.Rule rule, Clause action) throws InvalidRuleSessionException {
		String args = String.valueOf(action.getValue());
		// Args are split at commas, with the spaces around each comma dropped: "a, b" gives two
		// Strings. Spaces at the very start or end are kept. Empty args give no arguments, so a
		// method without parameters is looked for.
		Object[] values = args.isEmpty() ? new Object[0] : args.split("\\s*,\\s*");
		for (Object fact : facts) {
			// getMethods lists only public methods, inherited ones included. The first fact, then
			// the first method in getMethods order, whose name matches and that takes exactly that
			// many Strings is invoked, and the action ends there.
			for (Method method : fact.getClass().getMethods()) {
				if (method.getName().equals(action.getName()) && takesStrings(method, values.length)) {
					try {
						method.invoke(fact, values);
					} catch (IllegalAccessException e) {
						throw new InvalidRuleSessionException("Rule " + rule.name + ": " + e.getMessage());
					} catch (InvocationTargetException e) {
						// An exception thrown inside the invoked method is reported with its
						// cause's message.
						throw new InvalidRuleSessionException("Rule " + rule.name + ", " + action.getName() + ": "
								+ e.getCause().getMessage());
					}
					return;
				}
			}
		}
		// Reached only when no fact has a matching method. The exception ends executeRules, so the
		// rule's remaining actions and all later rules are skipped.
		throw new InvalidRuleSessionException("Rule " + rule.name + ": no fact can " + action.getName() + "(" + args + ")");
	}

	/**
	 * True only when the parameters are exactly count String types, so an Object or CharSequence
	 * parameter does not match.
	 */
	private static boolean takesStrings(Method method, int count) {
		Class<?>[] types = method.getParameterTypes();
		if (types.length != count) {
			return false;
		}
		for (Class<?> type : types) {
			if (type != String.class) {
				return false;
			}
		}
		return true;
	}
}
