/*
 * Mutable name and value pair in which the value may be any object.
 */
package org.dallefen;

public class Clause {
	private String name;
	private Object value;
	
	
	/**
	 * The no-argument constructor sets both fields to empty strings, not null.
	 */
	public Clause() {	
		name="";
		value="";
	}
	/**
	 * A single string serves as both the name and the value.
	 */
	public Clause(String clause) {	
		name= clause;
		value=clause;
	}
	
	public Clause(String name, Object value) {	
		this.name= name;
		this.value=value;
	}
	
	public final void setClause(String name, String value) {	
		this.name= name;
		this.value=value;
	}
	public final void setClause(String clause) {	
		name= clause;
		value=clause;
	}
	public final String getName() {
		return name;
	}
	public final Object getValue() {
		return value;
	}
	
	public final void setName(String clause) {
		name= clause;
	}
	public final void setValue(Object clause) {
		value=clause;
	}
	
}
