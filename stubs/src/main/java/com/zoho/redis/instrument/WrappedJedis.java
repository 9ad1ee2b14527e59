package com.zoho.redis.instrument;

import redis.clients.jedis.Jedis;

/**
 * Stand-in for the outside Redis instrumentation class of this name, which can't be had here. It
 * measures nothing: every command goes over the connection it wraps, and it answers equals and
 * hashCode as that connection, so that the pool which lent the connection takes it back.
 */
public class WrappedJedis extends Jedis {

	private Jedis jedis;

	public WrappedJedis(String host) {
		super(host);
	}

	public void setWrappedJedis(Jedis jedis, String masterHost) {
		this.jedis = jedis;
		this.client = jedis.getClient();
	}

	@Override
	public boolean equals(Object other) {
		return jedis.equals(other);
	}

	@Override
	public int hashCode() {
		return jedis.hashCode();
	}
}
