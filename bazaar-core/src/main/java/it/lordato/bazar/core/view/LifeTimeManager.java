package it.lordato.bazar.core.view;

import it.lordato.bazar.core.FelixService;

import java.util.Observer;

import org.osgi.framework.ServiceReference;

/**
 * The life time manager of an application.
 * This class define the interface for life time manager. The life time manager
 * associated with the application regulate the life cycle of the bundle that contains
 * the application.
 *
 */
public abstract class LifeTimeManager implements Observer {

    /**
     * Register the life time policy to the framew.
     * @param fs service to the framework.
     * @param ref Service reference
     */
    public abstract void registerLifeTimePolicy(FelixService fs,ServiceReference ref);
}
