/*
 * Holds the detector settings behind chained setters; numbers start at 0, flags at false and
 * redisParams at null until they are set.
 */
package com.norvatia.ml.anomalydetection.rpca;

import com.norvatia.ml.cache.redis.RedisParameters;

/**
 * Fluent settings holder for the RPCA outlier detector. Each setter returns this so calls can be
 * chained.
 */
public class RPCAParameters {

    /**
     * Most history values kept; with 10, eight stored values plus four new ones leave the last
     * ten.
     */
    private int window;
    /**
     * Rows the series is folded into; with 24, a week plus a four-value query gives a 24-row
     * low-rank matrix.
     */
    private int nRows;
    /**
     * Runs the Augmented Dickey-Fuller test to decide whether the series is differenced.
     */
    private boolean doADFT;
    /**
     * Differences the series whatever the test would say.
     */
    private boolean forceDiff;
    /**
     * A single-value query equal to the last stored value is then not stored.
     */
    private boolean checkLastValue;
    /**
     * A single-value query whose fractional part matches the last point's is added to that point.
     */
    private boolean incrementLastValue;
    private double threshold;
    private double filterBelow;
    private RedisParameters redisParams = null;

    public int getWindow() {
        return window;
    }

    public RPCAParameters setWindow(int window) {
        this.window = window;
        return this;
    }

    public int getnRows() {
        return nRows;
    }

    public RPCAParameters setnRows(int nRows) {
        this.nRows = nRows;
        return this;
    }

    public boolean isDoADFT() {
        return doADFT;
    }

    public RPCAParameters setDoADFT(boolean doADFT) {
        this.doADFT = doADFT;
        return this;
    }

    public boolean isForceDiff() {
        return forceDiff;
    }

    public RPCAParameters setForceDiff(boolean forceDiff) {
        this.forceDiff = forceDiff;
        return this;
    }

    public boolean isCheckLastValue() {
        return checkLastValue;
    }

    public RPCAParameters setCheckLastValue(boolean checkLastValue) {
        this.checkLastValue = checkLastValue;
        return this;
    }

    public boolean isIncrementLastValue() {
        return incrementLastValue;
    }

    public RPCAParameters setIncrementLastValue(boolean incrementLastValue) {
        this.incrementLastValue = incrementLastValue;
        return this;
    }

    public double getThreshold() {
        return threshold;
    }

    public RPCAParameters setThreshold(double threshold) {
        this.threshold = threshold;
        return this;
    }

    public double getFilterBelow() {
        return filterBelow;
    }

    public RPCAParameters setFilterBelow(double filterBelow) {
        this.filterBelow = filterBelow;
        return this;
    }

    public RedisParameters getRedisParams() {
        return redisParams;
    }

    public RPCAParameters setRedisParams(RedisParameters redisParams) {
        this.redisParams = redisParams;
        return this;
    }
}
