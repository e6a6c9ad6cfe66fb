/*
 * Checked exception raised when an insert conflicts with existing data; the service keeps the
 * underlying integrity violation as its cause.
 */
package com.evlalor.petfriend.business;

public class DuplicateKeyException extends Exception {
	public DuplicateKeyException() {
	}

	public DuplicateKeyException(String message) {
		super(message);
	}

	public DuplicateKeyException(Throwable cause) {
		super(cause);
	}

	public DuplicateKeyException(String message, Throwable cause) {
		super(message, cause);
	}
}
