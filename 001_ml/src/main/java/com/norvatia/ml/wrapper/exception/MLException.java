package com.norvatia.ml.wrapper.exception;

/**
 * Exception of the ML library. It keeps a status code, when one is given, for the caller to read.
 */
public class MLException extends Exception {

	private static final long serialVersionUID = 1L;

	private final StatusCode statusCode;

	public MLException(String message, Throwable cause) {
		this(null, message, cause);
	}

	public MLException(StatusCode statusCode, String message, Throwable cause) {
		super(message, cause);
		this.statusCode = statusCode;
	}

	public StatusCode getStatusCode() { return statusCode; }
}
