/*
 * Declares one method whose implementers return an array of strings.
 */
package com.norrevan.android.model;

public interface SPModel {
	
	public String[] replaceKeyFromPropertyName();
}
