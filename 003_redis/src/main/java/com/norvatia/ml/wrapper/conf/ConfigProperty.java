package com.norvatia.ml.wrapper.conf;

/**
 * Keys of the settings in ml.properties.
 */
public enum ConfigProperty {
	SENTINEL_IPS,
	SENTINEL_PORTS,
	REDIS_MAX_ACTIVE_CONNECTION,
	REDIS_MAX_IDLE_CONNECTION,
	REDIS_MIN_IDLE_CONNECTION,
	REDIS_TIMEOUT
}
