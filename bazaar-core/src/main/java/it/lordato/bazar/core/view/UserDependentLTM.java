/*
 * Both methods are empty, so registering this policy sets up no listener and observer
 * notifications change nothing.
 */
package it.lordato.bazar.core.view;

import it.lordato.bazar.core.FelixService;

import java.util.Observable;

import org.osgi.framework.ServiceReference;

public class UserDependentLTM extends LifeTimeManager{

	@Override
	public void registerLifeTimePolicy(FelixService fs, ServiceReference ref) {
	}	
	
	@Override
	public void update(Observable observable, Object data) {

	}

}
