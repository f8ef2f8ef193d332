/*
 * Pass-through filter that returns each object unchanged and keeps no state to reset.
 */
package org.dallefen;

import javax.rules.ObjectFilter;

public class ObjectFilterImpl implements ObjectFilter{
	
	ObjectFilterImpl(){
		
	}
	
	@Override
	public Object filter(Object object) {
		return object;
	}

	@Override
	public void reset() {
	}

}
