package com.norvatia.ml.cache.redis;

/**
 * Redis settings of a model. Redis is off until it is enabled; a null password sends no AUTH.
 * Each setter returns this so calls can be chained.
 */
public class RedisParameters {

    private boolean enableRedis = false;
    private int redisDatabase;
    private String redisPassword;

    public boolean isEnableRedis() {
        return enableRedis;
    }

    public RedisParameters setEnableRedis(boolean enableRedis) {
        this.enableRedis = enableRedis;
        return this;
    }

    public int getRedisDatabase() {
        return redisDatabase;
    }

    public RedisParameters setRedisDatabase(int redisDatabase) {
        this.redisDatabase = redisDatabase;
        return this;
    }

    public String getRedisPassword() {
        return redisPassword;
    }

    public RedisParameters setRedisPassword(String redisPassword) {
        this.redisPassword = redisPassword;
        return this;
    }
}
