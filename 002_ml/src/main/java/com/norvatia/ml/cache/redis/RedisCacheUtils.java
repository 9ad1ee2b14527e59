/*
 * Static wrappers that each run one Redis command on a connection borrowed from
 * RedisConnectionPoolHandler for the given database and password. Each returns the connection to
 * the pool in a finally block. The pool must be initialised first or borrowing throws. The writers
 * and getListSize log a JedisConnectionException and rethrow it. getValue, getListItems, isExists
 * and getKeys log it and return their default of null or false, and other exceptions pass through
 * unlogged.
 */
package com.norvatia.ml.cache.redis;

import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class RedisCacheUtils {

  private static final Logger LOGGER = Logger.getLogger(RedisCacheUtils.class.getName());

  public static void setValue(String key, String value, int database, String password) throws Exception {
    Jedis jedis = RedisConnectionPoolHandler.getRedisConnection(database, password);
    try {
      jedis.set(key, value);
    } catch (JedisConnectionException e) {
      LOGGER.log(Level.SEVERE, e.getMessage(), e);
      throw e;
    } finally {
      RedisConnectionPoolHandler.returnRedis(jedis);
    }
  }
  
  /**
   * setnx writes only when the key is absent and its result is dropped, so a caller cannot tell
   * whether the value was stored.
   */
  public static void setNXValue(String key, String value, int database, String password) throws Exception {
	    Jedis jedis = RedisConnectionPoolHandler.getRedisConnection(database, password);
	    try {
	      jedis.setnx(key, value);
	    } catch (JedisConnectionException e) {
	      LOGGER.log(Level.SEVERE, e.getMessage(), e);
	      throw e;
	    } finally {
	      RedisConnectionPoolHandler.returnRedis(jedis);
	    }
	  }

  public static String getValue(String key, int database, String password) throws Exception {
    Jedis jedis = RedisConnectionPoolHandler.getRedisConnection(database, password);
    // Null means either a missing key or a logged connection failure; callers cannot tell the two
    // apart.
    String result = null;
    try {
      result = jedis.get(key);
    } catch (JedisConnectionException e) {
      LOGGER.log(Level.SEVERE, e.getMessage(), e);
    } finally {
      RedisConnectionPoolHandler.returnRedis(jedis);
    }
    return result;
  }

  public static void addListItems(String keyListName, String[] value, int database,
      String password) throws Exception {
    Jedis jedis = RedisConnectionPoolHandler.getRedisConnection(database, password);
    try {
      // Items are appended at the tail in array order, so list order follows the array.
      jedis.rpush(keyListName, value);
    } catch (JedisConnectionException e) {
      LOGGER.log(Level.SEVERE, e.getMessage(), e);
      throw e;
    } finally {
      RedisConnectionPoolHandler.returnRedis(jedis);
    }
  }

  public static void addListItem(String keyListName, String value, int database, String password)
      throws Exception {
    Jedis jedis = RedisConnectionPoolHandler.getRedisConnection(database, password);
    try {
      jedis.rpush(keyListName, new String[] {value});
    } catch (JedisConnectionException e) {
      LOGGER.log(Level.SEVERE, e.getMessage(), e);
      throw e;
    } finally {
      RedisConnectionPoolHandler.returnRedis(jedis);
    }
  }

  public static long getListSize(String keyListName, int database, String password)
      throws Exception {
    Jedis jedis = RedisConnectionPoolHandler.getRedisConnection(database, password);
    try {
      // The count is returned from inside try; the finally block still returns the connection
      // before the value reaches the caller.
      return jedis.llen(keyListName);
    } catch (JedisConnectionException e) {
      LOGGER.log(Level.SEVERE, e.getMessage(), e);
      throw e;
    } finally {
      RedisConnectionPoolHandler.returnRedis(jedis);
    }
  }

  public static List<String> getListItems(String keyListName, int database, String password)
      throws Exception {
    Jedis jedis = RedisConnectionPoolHandler.getRedisConnection(database, password);
    List<String> result = null;
    try {
      // Range 0 to -1 reads the whole list; a failure yields null, whereas a missing key yields an
      // empty list from Redis.
      result = jedis.lrange(keyListName, 0, -1);
    } catch (JedisConnectionException e) {
      LOGGER.log(Level.SEVERE, e.getMessage(), e);
    } finally {
      RedisConnectionPoolHandler.returnRedis(jedis);
    }
    return result;
  }

  public static boolean isExists(String key, int database, String password) throws Exception {
    Jedis jedis = RedisConnectionPoolHandler.getRedisConnection(database, password);
    // False covers both a missing key and a logged connection failure.
    boolean result = false;
    try {
      result = jedis.exists(key);
    } catch (JedisConnectionException e) {
      LOGGER.log(Level.SEVERE, e.getMessage(), e);
    } finally {
      RedisConnectionPoolHandler.returnRedis(jedis);
    }
    return result;
  }

  public static void setExpire(String key, long time, int database, String password)
      throws Exception {
    Jedis jedis = RedisConnectionPoolHandler.getRedisConnection(database, password);
    try {
      // Expiry is in seconds and the cast keeps only the low 32 bits: 4,294,967,356 (2^32 + 60)
      // becomes 60.
      jedis.expire(key, (int) time);
    } catch (JedisConnectionException e) {
      LOGGER.log(Level.SEVERE, e.getMessage(), e);
      throw e;
    } finally {
      RedisConnectionPoolHandler.returnRedis(jedis);
    }
  }

  public static void delete(String key, int database, String password) throws Exception {
    Jedis jedis = RedisConnectionPoolHandler.getRedisConnection(database, password);
    try {
      // del removes the key whatever its type; deleting a missing key is not an error.
      jedis.del(key);
    } catch (JedisConnectionException e) {
      LOGGER.log(Level.SEVERE, e.getMessage(), e);
      throw e;
    } finally {
      RedisConnectionPoolHandler.returnRedis(jedis);
    }
  }

  public static void delete(String key, String field, int database, String password)
      throws Exception {
    Jedis jedis = RedisConnectionPoolHandler.getRedisConnection(database, password);
    try {
      // Removes only the named field of a hash and leaves the rest of the hash in place.
      jedis.hdel(key, field);
    } catch (JedisConnectionException e) {
      LOGGER.log(Level.SEVERE, e.getMessage(), e);
      throw e;
    } finally {
      RedisConnectionPoolHandler.returnRedis(jedis);
    }
  }

  public static void trimList(String key, long start, long stop, int database, String password)
      throws Exception {
    Jedis jedis = RedisConnectionPoolHandler.getRedisConnection(database, password);
    try {
      // Keeps elements from start to stop inclusive and removes the rest; negative indexes count
      // from the tail, so 0 and -1 keep everything.
      jedis.ltrim(key, start, stop);
    } catch (JedisConnectionException e) {
      LOGGER.log(Level.SEVERE, e.getMessage(), e);
      throw e;
    } finally {
      RedisConnectionPoolHandler.returnRedis(jedis);
    }
  }

  public static Set<String> getKeys(String regex, int database, String password) throws Exception {
    Jedis jedis = RedisConnectionPoolHandler.getRedisConnection(database, password);
    Set<String> result = null;
    try {
      // KEYS matches a glob-style pattern such as user:* and scans the whole selected database in
      // one call.
      result = jedis.keys(regex);
    } catch (JedisConnectionException e) {
      LOGGER.log(Level.SEVERE, e.getMessage(), e);
    } finally {
      RedisConnectionPoolHandler.returnRedis(jedis);
    }
    return result;
  }

}
