/*
 * Holds one mutable public string that a method can fill for its caller.
 */
package com.lorlebex.antiviruslite.util;

public class ValueHolder {
	
	public String value;

}
