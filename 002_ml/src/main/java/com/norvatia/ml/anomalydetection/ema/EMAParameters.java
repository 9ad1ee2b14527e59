/*
 * Holds the configuration for EMA anomaly detection. Each setter stores its value and returns the
 * same instance, so calls can be chained. The Period enum names the granularity an
 * ExponentialMovingAverage works at and reports under PERIODTYPE in its anomaly maps.
 */
package com.norvatia.ml.anomalydetection.ema;

import com.norvatia.ml.cache.redis.RedisParameters;

import java.time.ZoneId;

public class EMAParameters {

    public enum Period {
        INTERVAL, DAILY, MONTHLY
    };

    private int noOfPoints;
    private int aggregationInterval;
    private String timestampPattern;
    private ZoneId zoneId;
    /**
     * Stays null unless setRedisParams is called, so readers must allow for a configuration
     * without Redis settings.
     */
    private RedisParameters redisParams = null;
    
    public int getNoOfPoints() {
        return noOfPoints;
    }

    public EMAParameters setNoOfPoints(int noOfPoints) {
        this.noOfPoints = noOfPoints;
        return this;
    }

    public int getAggregationInterval() {
        return aggregationInterval;
    }

    public EMAParameters setAggregationInterval(int aggregationInterval) {
        this.aggregationInterval = aggregationInterval;
        return this;
    }

    public String getTimestampPattern() {
        return timestampPattern;
    }

    public EMAParameters setTimestampPattern(String timestampPattern) {
        this.timestampPattern = timestampPattern;
        return this;
    }

    public ZoneId getZoneId() {
        return zoneId;
    }

    public EMAParameters setZoneId(ZoneId zoneId) {
        this.zoneId = zoneId;
        return this;
    }

	public RedisParameters getRedisParams() {
		return redisParams;
	}

	public EMAParameters setRedisParams(RedisParameters redisParams) {
		this.redisParams = redisParams;
		return this;
	}
    
}
