/*
 * The four states an Application can hold; new Applications start as RUNNING.
 */
package it.lordato.bazar.core;

/**
 * The enum represents the state of an installed and running application which
 * can be added to the catalogue.
 * 
 */
public enum ApplicationState {
	RUNNING, AVAILABLE, INSTALLED, IDLE
}
