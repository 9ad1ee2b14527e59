package com.norvatia.ml.wrapper.exception;

/**
 * Status codes that an MLException carries to its caller.
 */
public enum StatusCode {
	BAD_REQUEST,
	INTERNAL_SERVER_ERROR
}
