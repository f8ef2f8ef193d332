/*
 * Wraps an object as a rule-engine handle whose equality and hash come from the wrapped object.
 */
package org.dallefen;

import it.zenvetec.ipojo.kernel.control.Sensor;

import javax.rules.Handle;

public class HandleImpl implements Handle {
	private Object object;
	 
	public HandleImpl (Object object){
		 this.object= object;
	 }
	 
	public final Object getObject() {
		 // Sensor instances are exposed by their string form rather than as themselves.
		 if(object instanceof Sensor)
			 return object.toString();
		return object;
	 }
	
	public final void setObject(Object object) {
		 this.object= object;
	 }
	 
	public final boolean equals(Object object) {
		if (!(object instanceof HandleImpl))
			return false;
		// Compares the raw wrapped objects, not what getObject returns, and a null wrapped object
		// throws here.
		return this.object.equals(((HandleImpl)object).object);
	}
	 
	public final int hashCode() {
		return object.hashCode();
	}
	 
}
