/*
 * Wraps single Redis commands on strings, hashes, lists, sets, expiry, deletion and key lookup.
 * Each method borrows a connection from RedisConnectionPoolHandler, runs one Jedis command, and
 * hands the connection back in a finally block. A JedisConnectionException is logged and
 * swallowed, and the connection goes back marked broken. Any other runtime exception from the
 * command propagates after the connection is returned as healthy. Readers then keep their initial
 * null or false, so a caller cannot tell a missing key from a lost connection. MLException comes
 * only from the pool handler, when borrowing or returning fails.
 */
package com.norvatia.ml.wrapper.cache.redis;

import com.norvatia.ml.wrapper.exception.MLException;

import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class RedisCacheUtils {

	private static final Logger LOGGER = Logger.getLogger(RedisCacheUtils.class.getName());

	public static void setValue(String key, String value) throws MLException {
		// Borrowed outside the try, so when the pool is uninitialized or exhausted the MLException
		// leaves before any finally runs and nothing is handed back.
		Jedis jedis = RedisConnectionPoolHandler.getRedisConnection();
		boolean isBrokenResource = false;
		try {
			jedis.set(key, value);
		} catch (JedisConnectionException e) {
			// Only connection failures mark the resource broken; the error is not rethrown, so
			// setValue completes normally even when the write never reached Redis.
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			isBrokenResource = true;
		} finally {
			// Runs on success and failure alike; a broken connection goes through
			// returnBrokenRedis so the pool drops it instead of lending it again, and if handing
			// back throws, that MLException is what the caller sees.
			if (isBrokenResource) {
				RedisConnectionPoolHandler.returnBrokenRedis(jedis);
			} else {
				RedisConnectionPoolHandler.returnRedis(jedis);
			}
		}
	}

	public static void setNXValue(String key, String value) throws MLException {
		Jedis jedis = RedisConnectionPoolHandler.getRedisConnection();
		boolean isBrokenResource = false;
		try {
			// The SETNX reply is discarded, so the caller is not told whether the key already
			// existed and its value was kept.
			jedis.setnx(key, value);
		} catch (JedisConnectionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			isBrokenResource = true;
		} finally {
			if (isBrokenResource) {
				RedisConnectionPoolHandler.returnBrokenRedis(jedis);
			} else {
				RedisConnectionPoolHandler.returnRedis(jedis);
			}
		}
	}

	public static String getValue(String key) throws MLException {
		// Stays null both when the key is absent and when the connection fails.
		String value = null;
		Jedis jedis = RedisConnectionPoolHandler.getRedisConnection();
		boolean isBrokenResource = false;
		try {
			value = jedis.get(key);
		} catch (JedisConnectionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			isBrokenResource = true;
		} finally {
			if (isBrokenResource) {
				RedisConnectionPoolHandler.returnBrokenRedis(jedis);
			} else {
				RedisConnectionPoolHandler.returnRedis(jedis);
			}
		}
		return value;
	}

	public static void setHashValue(String key, String field, String value) throws MLException {
		Jedis jedis = RedisConnectionPoolHandler.getRedisConnection();
		boolean isBrokenResource = false;
		try {
			jedis.hset(key, field, value);
		} catch (JedisConnectionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			isBrokenResource = true;
		} finally {
			if (isBrokenResource) {
				RedisConnectionPoolHandler.returnBrokenRedis(jedis);
			} else {
				RedisConnectionPoolHandler.returnRedis(jedis);
			}
		}
	}

	public static void setHashNXValue(String key, String field, String value) throws MLException {
		Jedis jedis = RedisConnectionPoolHandler.getRedisConnection();
		boolean isBrokenResource = false;
		try {
			// Writes the field only if the hash lacks it; the reply saying whether it did is
			// dropped.
			jedis.hsetnx(key, field, value);
		} catch (JedisConnectionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			isBrokenResource = true;
		} finally {
			if (isBrokenResource) {
				RedisConnectionPoolHandler.returnBrokenRedis(jedis);
			} else {
				RedisConnectionPoolHandler.returnRedis(jedis);
			}
		}

	}

	public static String getHashValue(String key, String field) throws MLException {
		Jedis jedis = RedisConnectionPoolHandler.getRedisConnection();
		String value = null;
		boolean isBrokenResource = false;
		try {
			value = jedis.hget(key, field);
		} catch (JedisConnectionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			isBrokenResource = true;
		} finally {
			if (isBrokenResource) {
				RedisConnectionPoolHandler.returnBrokenRedis(jedis);
			} else {
				RedisConnectionPoolHandler.returnRedis(jedis);
			}
		}
		return value;
	}

	public static void addListItems(String keyListName, String[] value) throws MLException {
		Jedis jedis = RedisConnectionPoolHandler.getRedisConnection();
		boolean isBrokenResource = false;
		try {
			// RPUSH appends the array in order at the tail, so {"a","b"} leaves "b" as the last
			// element.
			jedis.rpush(keyListName, value);
		} catch (JedisConnectionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			isBrokenResource = true;
		} finally {
			if (isBrokenResource) {
				RedisConnectionPoolHandler.returnBrokenRedis(jedis);
			} else {
				RedisConnectionPoolHandler.returnRedis(jedis);
			}
		}
	}

	public static void addListItem(String keyListName, String value) throws MLException {
		Jedis jedis = RedisConnectionPoolHandler.getRedisConnection();
		boolean isBrokenResource = false;
		try {
			jedis.rpush(keyListName, value);
		} catch (JedisConnectionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			isBrokenResource = true;
		} finally {
			if (isBrokenResource) {
				RedisConnectionPoolHandler.returnBrokenRedis(jedis);
			} else {
				RedisConnectionPoolHandler.returnRedis(jedis);
			}
		}
	}

	public static List<String> getListItems(String keyListName) throws MLException {
		Jedis jedis = RedisConnectionPoolHandler.getRedisConnection();
		List<String> values = null;
		boolean isBrokenResource = false;
		try {
			// Indexes 0 to -1 span the whole list from first to last element; a missing key gives
			// an empty list, while a lost connection leaves null.
			values = jedis.lrange(keyListName, 0, -1);
		} catch (JedisConnectionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			isBrokenResource = true;
		} finally {
			if (isBrokenResource) {
				RedisConnectionPoolHandler.returnBrokenRedis(jedis);
			} else {
				RedisConnectionPoolHandler.returnRedis(jedis);
			}
		}
		return values;
	}

	public static void setExpireTime(String key, int seconds) throws MLException {
		Jedis jedis = RedisConnectionPoolHandler.getRedisConnection();
		boolean isBrokenResource = false;
		try {
			jedis.expire(key, seconds);
		} catch (JedisConnectionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			isBrokenResource = true;
		} finally {
			if (isBrokenResource) {
				RedisConnectionPoolHandler.returnBrokenRedis(jedis);
			} else {
				RedisConnectionPoolHandler.returnRedis(jedis);
			}
		}
	}

	public static boolean isHExists(String hKey, String field) throws MLException {
		Jedis jedis = RedisConnectionPoolHandler.getRedisConnection();
		boolean isBrokenResource = false;
		boolean available = false;
		try {
			// False both when the field is absent and when the connection fails, so false does not
			// prove absence.
			available = jedis.hexists(hKey, field);
		} catch (JedisConnectionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			isBrokenResource = true;
		} finally {
			if (isBrokenResource) {
				RedisConnectionPoolHandler.returnBrokenRedis(jedis);
			} else {
				RedisConnectionPoolHandler.returnRedis(jedis);
			}
		}
		return available;
	}

	public static void addItemToSet(String keySetName, String value) throws MLException {
		Jedis jedis = RedisConnectionPoolHandler.getRedisConnection();
		boolean isBrokenResource = false;
		try {
			// SADD ignores a member already present, so repeated calls store it once.
			jedis.sadd(keySetName, value);
		} catch (JedisConnectionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			isBrokenResource = true;
		} finally {
			if (isBrokenResource) {
				RedisConnectionPoolHandler.returnBrokenRedis(jedis);
			} else {
				RedisConnectionPoolHandler.returnRedis(jedis);
			}
		}
	}

	public static Set<String> getItemsFromSet(String keySetName) throws MLException {
		Jedis jedis = RedisConnectionPoolHandler.getRedisConnection();
		Set<String> values = null;
		boolean isBrokenResource = false;
		try {
			// SMEMBERS gives no order; null here means the connection failed.
			values = jedis.smembers(keySetName);
		} catch (JedisConnectionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			isBrokenResource = true;
		} finally {
			if (isBrokenResource) {
				RedisConnectionPoolHandler.returnBrokenRedis(jedis);
			} else {
				RedisConnectionPoolHandler.returnRedis(jedis);
			}
		}
		return values;
	}

	public static boolean isExists(String key) throws MLException {
		Jedis jedis = RedisConnectionPoolHandler.getRedisConnection();
		boolean isBrokenResource = false;
		boolean result= false;
		try {
			// Same false-on-failure rule as isHExists.
			result = jedis.exists(key);
		} catch (JedisConnectionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			isBrokenResource = true;
		} finally {
			if (isBrokenResource) {
				RedisConnectionPoolHandler.returnBrokenRedis(jedis);
			} else {
				RedisConnectionPoolHandler.returnRedis(jedis);
			}
		}
		return result;
	}


	public static void setExpire(String key, long time) throws MLException {
		Jedis jedis = RedisConnectionPoolHandler.getRedisConnection();
		boolean isBrokenResource = false;
		try {
			// The cast keeps only the low 32 bits, so 2147483648 seconds becomes -2147483648.
			jedis.expire(key, (int)time);
		} catch (JedisConnectionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			isBrokenResource = true;
		} finally {
			if(isBrokenResource) {
				RedisConnectionPoolHandler.returnBrokenRedis(jedis);
			} else {
				RedisConnectionPoolHandler.returnRedis(jedis);
			}
		}
	}

	public static void delete(String key) throws MLException {
		Jedis jedis = RedisConnectionPoolHandler.getRedisConnection();
		boolean isBrokenResource = false;
		try {
			// DEL on an absent key is not an error, and the count of removed keys is not reported.
			jedis.del(key);
		} catch (JedisConnectionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			isBrokenResource = true;
		} finally {
			if(isBrokenResource) {
				RedisConnectionPoolHandler.returnBrokenRedis(jedis);
			} else {
				RedisConnectionPoolHandler.returnRedis(jedis);
			}
		}
	}

	public static void delete(String key,String field) throws MLException {
		Jedis jedis = RedisConnectionPoolHandler.getRedisConnection();
		boolean isBrokenResource = false;
		try {
			// This overload removes one field from the hash at key, leaving the key and its other
			// fields.
			jedis.hdel(key,field);
		} catch (JedisConnectionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			isBrokenResource = true;
		} finally {
			if(isBrokenResource) {
				RedisConnectionPoolHandler.returnBrokenRedis(jedis);
			} else {
				RedisConnectionPoolHandler.returnRedis(jedis);
			}
		}
	}


	public static Set<String> getKeys(String regex) throws MLException {
		Jedis jedis = RedisConnectionPoolHandler.getRedisConnection();
		Set<String> result = null;
		boolean isBrokenResource = false;
		try {
			// Sent as the KEYS pattern, which Redis matches with glob syntax such as user:* across
			// the whole keyspace in one call.
			result = jedis.keys(regex);
		} catch (JedisConnectionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			isBrokenResource = true;
		} finally {
			if(isBrokenResource) {
				RedisConnectionPoolHandler.returnBrokenRedis(jedis);
			} else {
				RedisConnectionPoolHandler.returnRedis(jedis);
			}
		}
		return result;
	}

}
