/*
 * Serializable holder for a list of AppUsage entries.
 */
package it.lordato.bazar.core.sensing.model;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Entity containing a list of apps usage
 * 
 */
public class AppUsages implements Serializable {

	private static final long serialVersionUID = 2107593599456348335L;

	private List<AppUsage> usages;

	public AppUsages(List<AppUsage> usages) {
		// Copies the given list, so later changes to the caller's list don't reach this object; a
		// null argument throws NullPointerException.
		this.usages = new LinkedList<AppUsage>(usages);
	}

	public AppUsages() {
		this.usages = new LinkedList<AppUsage>();
	}

	public void setUsages(List<AppUsage> usages) {
		// Unlike the constructor, this keeps the caller's list itself, with no copy.
		this.usages = usages;
	}

	public List<AppUsage> getUsages() {
		return usages;
	}
}
