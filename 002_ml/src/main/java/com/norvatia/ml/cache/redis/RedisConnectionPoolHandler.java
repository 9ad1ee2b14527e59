package com.norvatia.ml.cache.redis;

import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Holds one static pool shared by all callers. init must run before getRedisConnection.
 */
public class RedisConnectionPoolHandler {

	private static final Logger LOGGER = Logger.getLogger(RedisConnectionPoolHandler.class.getName());
	
	private static JedisPool jedisPool;
	
	/**
	 * This method is used to initialize Redis connection pool
	 */
	public static void init(String host, int port, int maxActiveConn, int maxIdleConn, int minIdleConn) {
		JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
		jedisPoolConfig.setMaxTotal(maxActiveConn);
		jedisPoolConfig.setMaxIdle(maxIdleConn);
		jedisPoolConfig.setMinIdle(minIdleConn);
		// A borrow waits at most 100 ms when every connection is in use, then fails and surfaces
		// as "Failed to connect with Redis".
		jedisPoolConfig.setMaxWaitMillis(100l);
		jedisPool = new JedisPool(jedisPoolConfig, host, port);
		LOGGER.log(Level.INFO,"JedisPool has been initialized successfully.");
	}
	
	/**
	 * This method is used to get Redis connection. Need to initialize the Redis pool before using this method. 
	 */
	public static synchronized Jedis getRedisConnection(int database, String password) throws Exception {
		if(jedisPool == null) {
			throw new Exception("Redis connection pool is not initialized. Initialize it and get the connection.", null);
		}
		Jedis redisConnection = null;
		try {
			redisConnection = jedisPool.getResource();
			// No AUTH is sent when password is null.
			if(password != null ) {
				redisConnection.auth(password);
			}
			// The selected database belongs to this connection, so every borrow selects it again.
			redisConnection.select(database); 
		} catch (Exception ex) {
			// A connection whose AUTH or SELECT failed goes back to the pool.
			returnRedis(redisConnection);
			throw new Exception("Failed to connect with Redis", ex);
		}
		return redisConnection;
	}

	/**
	 * This method is used to return the Redis connection to the connection pool.
	 */
	public static void returnRedis(Jedis redis) throws Exception {
		try {
			if(redis != null)
				redis.close();
		} catch (Exception e) {
			throw new Exception("Exception returning redis connection", e);
		}
	}
	
	/**
	 * This method is used to ClosePool
	 */
	public static void closePool(){
		if(jedisPool != null){
			jedisPool.close();
		}
	}

}
