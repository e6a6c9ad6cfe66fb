/*
 * Checked exception raised when an operation finds no matching data, such as a delete that affects
 * no rows; constructors mirror Exception's.
 */
package com.evlalor.petfriend.business;

public class DataNotFoundException extends Exception {
	public DataNotFoundException() {
	}

	public DataNotFoundException(String message) {
		super(message);
	}

	public DataNotFoundException(Throwable cause) {
		super(cause);
	}

	public DataNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
