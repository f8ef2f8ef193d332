/*
 * Contract that invokes a method by name with an argument array and returns an Object.
 */
package it.zenvetec.ipojo.ikernel;

public interface IEJBWrapper {
	public Object invoke(String methodName, Object[] args) throws Exception;
}
