/* Stand-in for the JSR-94 rule engine API (no jar of it is served): only the members the project calls. */
package javax.rules;

import java.rmi.RemoteException;

public interface StatefulRuleSession extends RuleSession {
	Handle addObject(Object object) throws RemoteException, InvalidRuleSessionException;

	boolean containsObject(Handle handle) throws RemoteException, InvalidRuleSessionException;

	void removeObject(Handle handle) throws RemoteException, InvalidHandleException, InvalidRuleSessionException;

	void executeRules() throws RemoteException, InvalidRuleSessionException;
}
