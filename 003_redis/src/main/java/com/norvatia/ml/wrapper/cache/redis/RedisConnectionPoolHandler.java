/*
 * Holds one process-wide JedisSentinelPool that finds the Redis master through configured
 * sentinels, and lends and takes back its connections. Pool sizes, the borrow timeout and the
 * sentinel addresses are fixed when the class loads. reinit must run before getRedisConnection,
 * which throws MLException while no pool exists. Each borrowed connection is wrapped for
 * instrumentation and must go back through returnRedis or returnBrokenRedis.
 */
package com.norvatia.ml.wrapper.cache.redis;

import com.norvatia.ml.wrapper.conf.ConfigProperty;
import com.norvatia.ml.wrapper.conf.MLConf;
import com.norvatia.ml.wrapper.exception.MLException;
import com.zoho.redis.instrument.WrappedJedis;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisSentinelPool;

public class RedisConnectionPoolHandler {

	private static final Logger LOGGER = Logger.getLogger(RedisConnectionPoolHandler.class.getName());
	
	private static int redisPoolName = 0;
	private static int maxActiveConn = MLConf.getRedisMaxActiveConnection();
	private static int maxIdleConn = MLConf.getRedisMaxIdleConnection();
	private static int minIdleConn = MLConf.getRedisMinIdleConnection();
	private static int redisReadTimeOut = MLConf.getRedisTimeOut();
	private static final String MASTER_NAME = "srpcaRedis";
	private static final Set<String> SENTINALS = new HashSet<>();
	
	private static JedisSentinelPool sentinelPool;
	// Pairs each configured sentinel IP with the port at the same index as "ip:port".
	static {
		try {
			// Both lists are comma-separated; a port list shorter than the IP list makes the
			// lambda index past its end and class loading fails.
			String []ip = MLConf.getConfValue(ConfigProperty.SENTINEL_IPS).split(",");
			String []ports = MLConf.getConfValue(ConfigProperty.SENTINEL_PORTS).split(",");
			IntStream.range(0, ip.length).forEach(sentinalIndex -> SENTINALS.add(ip[sentinalIndex]+":"+ports[sentinalIndex]));
		}catch (MLException e) {
			// The set stays empty if a value cannot be read, yet the class still loads.
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	// Wraps the pooled connection so calls against the given master host are instrumented.
	private static Jedis instrumentJedis(Jedis jedis, String ip) {
		WrappedJedis wrappedJedis = new WrappedJedis("");
		wrappedJedis.setWrappedJedis(jedis, ip);
		return wrappedJedis;
	}

	
	public static void reinit() {
		JedisPoolConfig jedisConfig = new JedisPoolConfig();
		jedisConfig.setMaxTotal(maxActiveConn);
		// Borrowing waits up to this many milliseconds when all maxActiveConn connections are lent
		// out.
		jedisConfig.setMaxWaitMillis(redisReadTimeOut);
		jedisConfig.setMaxIdle(maxIdleConn);
		jedisConfig.setMinIdle(minIdleConn);
		// A pool from an earlier call is closed once the new one is in place.
		JedisSentinelPool previousPool = sentinelPool;
		sentinelPool = new JedisSentinelPool(MASTER_NAME, SENTINALS,jedisConfig);
		if (previousPool != null) {
			previousPool.destroy();
		}
		LOGGER.log(Level.INFO, "JedisPool has been initialized successfully....  PoolName : {0}", redisPoolName);
	}

	public static synchronized Jedis getRedisConnection() throws MLException {
		if (sentinelPool == null) {
			throw new MLException("Redis connection pool is not initialized. Initialize it and get the connection.", null);
		}

		Jedis jedis = null;
		try {
			jedis = sentinelPool.getResource();
			// The host is read after borrowing, so it names the master the sentinels report at
			// that moment.
			jedis = instrumentJedis(jedis,sentinelPool.getCurrentHostMaster().getHost());

		} catch (Exception ex) {
			// Any failure, including a timeout waiting for a free connection, surfaces as
			// MLException.
			throw new MLException("Failed to connect with Redis", ex);
		}
		return jedis;
	}

	
	public static void returnBrokenRedis(Jedis jedis) throws MLException{
		try {
			// null is ignored; an unbuilt pool fails inside the try and surfaces as MLException.
			if (jedis != null) {
				sentinelPool.returnBrokenResource(jedis);
				LOGGER.log(Level.INFO, "Successfully returned the broken resource to pool");
			}
		} catch (Exception ex) {
			throw new MLException("cannot return broken jedis", ex);
		}
	}
	

	public static void returnRedis(Jedis jedis) throws MLException {
		try {
			if (jedis != null) {
				sentinelPool.returnResource(jedis);
			}
		} catch (Exception ex) {
			throw new MLException("Exception returning redis connection", ex);
		}
	}
}
