package com.tormerix.exception;

/** A binder asked of ServiceManager before it was initialised, or on a system that can't serve it. */
public class AidlServiceException extends Exception {

	public AidlServiceException(String message) {
		super(message);
	}
}
