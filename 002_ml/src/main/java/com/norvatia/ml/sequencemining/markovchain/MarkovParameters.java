package com.norvatia.ml.sequencemining.markovchain;

import com.norvatia.ml.cache.redis.RedisParameters;

/**
 * Settings for training a MarkovChainModel. The default is a MANUAL threshold of -3.5.
 */
public class MarkovParameters {

    public enum QueryResultType {
        DEFAULT,
        CORRELATE_GROUP,
        NEXT_POSSIBLE_SEQUENCE,
        MOST_PROBABLE_CHAIN,
        EXPLAINER
    }

    public enum ThresholdType {
        MANUAL,
        AUTO_HIGH,
        AUTO_LOW
    }

    /* This parameter is used to specify the No of fields in a particular data point. */
    private int noOfFields = 0;

    /* This parameter is used to set the threshold manually. */
    private double manualThreshold = -3.5;

    /* This parameter is used to specify the threshold type. Default is manual. */
    private ThresholdType thresholdType = ThresholdType.MANUAL;

    /* This parameter is used to specify the Redis Parameters. */
    private RedisParameters redisParams = null;


    /**
     * Constructor
     * @param redisParams
     */
    public MarkovParameters(RedisParameters redisParams){
        this.redisParams = redisParams;
    }


    /**
     * Constructor to initialize model with custom values
     * @param thresholdType
     * @param noOfFields
     * @param manualThreshold
     * @param redisParams
     * @throws Exception
     */
    public MarkovParameters(ThresholdType thresholdType, int noOfFields, double manualThreshold, RedisParameters redisParams) throws Exception {

        // thresholdType must be assigned first, because setManualThreshold checks it.
        this.thresholdType = thresholdType;
        // noOfFields is validated and stored only for AUTO_LOW, and manualThreshold only for
        // MANUAL. For AUTO_HIGH both arguments are ignored.
        if (thresholdType == ThresholdType.AUTO_LOW) {
            setNoOfFields(noOfFields);
        }
        else if (thresholdType == ThresholdType.MANUAL) {
            setManualThreshold(manualThreshold);
        }
        this.redisParams = redisParams;
    }


    public int getNoOfFields() {
        return noOfFields;
    }


    /**
     * Method for setting the number of fields in a particular data point.
     *
     * @param noOfFields
     * @return
     * @throws Exception
     */
    public MarkovParameters setNoOfFields(int noOfFields) throws Exception {
        // Zero and negative counts are both rejected.
        if (noOfFields <= 0) {
            throw new Exception("No of fields cannot be less than or equal to zero!");
        }

        this.noOfFields = noOfFields;
        return this;
    }


    public double getManualThreshold() {
        return manualThreshold;
    }


    /**
     * Method for setting the threshold if threshold type is MANUAL.
     *
     * @param manualThreshold
     * @return
     * @throws Exception
     */
    public MarkovParameters setManualThreshold(double manualThreshold) throws Exception {
        // Only strictly negative values are accepted, for example the default -3.5.
        if (manualThreshold >= 0) {
            throw new Exception("Threshold for Markov Chain cannot be greater than or equal to zero!");
        }

        // Call setThresholdType(MANUAL) before this setter.
        if (thresholdType != ThresholdType.MANUAL) {
            throw new Exception("Manual threshold cannot be set when the Threshold type is AUTO!");
        }

        this.manualThreshold = manualThreshold;
        return this;
    }


    public ThresholdType getThresholdType() {
        return thresholdType;
    }


    /**
     * Method for setting the threshold type.
     *
     * @param thresholdType
     * @return
     */
    public MarkovParameters setThresholdType(ThresholdType thresholdType) {
        // Switching to AUTO_LOW here does not check noOfFields. A value of 0 is rejected later in
        // train.
        this.thresholdType = thresholdType;
        return this;
    }


    /**
     * Getter method for the Redis Parameters.
     *
     * @return
     */
    public RedisParameters getRedisParams() {
        return redisParams;
    }


    /**
     * Setter method for setting the Redis Parameters.
     *
     * @param redisParams
     * @return
     */
    public MarkovParameters setRedisParams(RedisParameters redisParams) {
        this.redisParams = redisParams;
        return this;
    }
}
