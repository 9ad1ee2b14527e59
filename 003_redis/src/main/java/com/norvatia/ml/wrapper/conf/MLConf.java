/*
 * Loads the library's settings once, when the class is first used, and hands them out as strings
 * or ints by ConfigProperty key.
 */
package com.norvatia.ml.wrapper.conf;

import com.norvatia.ml.wrapper.exception.MLException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The library's settings, read once from ml.properties on the classpath.
 */
public class MLConf {

	private static final Properties PROPERTIES = new Properties();

	static {
		try (InputStream in = MLConf.class.getResourceAsStream("/ml.properties")) {
			// A missing resource is not an error, and it leaves every setting unset.
			if (in != null) PROPERTIES.load(in);
		} catch (IOException e) {
			// This runs during class initialisation, so the wrapped exception reaches callers as
			// ExceptionInInitializerError.
			throw new UncheckedIOException(e);
		}
	}

	public static String getConfValue(ConfigProperty property) throws MLException {
		String value = PROPERTIES.getProperty(property.name());
		// Unlike the int getters, a missing key is reported as MLException naming the setting.
		if (value == null) throw new MLException("Setting " + property + " is missing", null);
		return value;
	}

	public static int getRedisMaxActiveConnection() { return getIntValue(ConfigProperty.REDIS_MAX_ACTIVE_CONNECTION); }

	public static int getRedisMaxIdleConnection() { return getIntValue(ConfigProperty.REDIS_MAX_IDLE_CONNECTION); }

	public static int getRedisMinIdleConnection() { return getIntValue(ConfigProperty.REDIS_MIN_IDLE_CONNECTION); }

	public static int getRedisTimeOut() { return getIntValue(ConfigProperty.REDIS_TIMEOUT); }

	private static int getIntValue(ConfigProperty property) {
		// A missing or non-numeric setting surfaces here as NumberFormatException from
		// Integer.parseInt.
		return Integer.parseInt(PROPERTIES.getProperty(property.name()));
	}
}
