/*
 * Keeps an exponentially weighted average and variance of per-period sums and flags sums more than
 * n standard deviations above the average. Raw values are summed over runs of equal period
 * numbers. Finished sums are folded into the average, while the still-open sum is carried in
 * aggregate and latestPeriod so later calls can keep adding to it. trainEMA seeds this state from
 * history, then either updateEMA overload streams new data.
 */
package com.norvatia.ml.anomalydetection.ema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.norvatia.ml.anomalydetection.ema.EMAParameters.Period;

public class ExponentialMovingAverage {

	private double expMovingAverage=0;
	/**
	 * -1 marks a variance never updated; the private updateEMA turns it into 0 before first use,
	 * and the single-value updateEMA reports nothing while it holds.
	 */
	private double expMovingVariance=-1;
	private double weight=0;
	private int n=0;
	private Period period = Period.INTERVAL;
	
	private int latestPeriod=0;
	private double aggregate=0.0;
	
	public ExponentialMovingAverage(int n, Period period) {
		this.n = n;
		// n = 9 gives weight 0.2, so each folded sum counts for a fifth of the new average.
		this.weight = 2.0/(n+1);
		this.period  = period;
	}
	
	/**
	 * Average and open sum both start at data with variance -1, the state the single-value
	 * updateEMA recognises while the first period is still filling.
	 */
	public ExponentialMovingAverage(int n, double data, Period period, int latestPeriod) {
		this.n = n;
		this.weight = 2.0/(n+1);
		this.expMovingAverage = data;
		this.period  = period;
		this.aggregate = data;
		this.latestPeriod = latestPeriod;
	}

	
	public ExponentialMovingAverage(int n, double expMovingAverage, double expMovingVariance, Period period, int latestPeriod, double aggregate) {
		this.n = n;
		this.weight = 2.0/(n+1);
		this.expMovingAverage = expMovingAverage;
		this.expMovingVariance = expMovingVariance;
		this.period  = period;
		this.latestPeriod = latestPeriod;
		this.aggregate = aggregate;
	}

	public double getExpMovingAverage() {
		return expMovingAverage;
	}

	public void setExpMovingAverage(double expMovingAverage) {
		this.expMovingAverage = expMovingAverage;
	}
	public void setExpMovingVariance(double expMovingVariance) {
		this.expMovingVariance = expMovingVariance;
	}

	public double getWeight() {
		return weight;
	}

	public double getExpMovingVariance() {
		return expMovingVariance;
	}

	public Period getPeriod() {
		return period;
	}

	public void setPeriod(Period period) {
		this.period = period;
	}
	
    public int getLatestPeriod() {
		return latestPeriod;
	}

	public void setLatestPeriod(int latestPeriod) {
		this.latestPeriod = latestPeriod;
	}

	public double getAggregate() {
		return aggregate;
	}

	public void setAggregate(double aggregate) {
		this.aggregate = aggregate;
	}

	/*
	 * Implement Exponential Moving Average and variance for 
	 * past data when its coming in an array form.
	 */
	public void trainEMA(double[] data, int[] periods) throws Exception {

		// The average starts from the first raw value rather than the first sum; an empty array
		// fails here.
		this.expMovingAverage = data[0];
		this.expMovingVariance = 0;
		
		List<Double> aggregates = aggregateData(data, periods);
		
		// the first and the last aggregates are left out of training; the last one is kept as the running aggregate
		
		for(int i=1; i< aggregates.size() -1 ; i++) {
			updateEMA(aggregates.get(i));
		}
		
		aggregate = aggregates.get(aggregates.size() -1) ;
    	latestPeriod = periods[periods.length-1];
	}

	public List<Double> aggregateData(double[] data, int[] periods) throws Exception {
		
		if(data.length != periods.length) {
			throw new Exception("Lengths of data and periods array are not equal!");
		}
    	
		List<Double> aggregates = new ArrayList<Double>();
		
    	double sum=0.0;
    	// One sum per period, in order; the last one is the period still running. The list is
    	// empty only when no values are given.
    	for(int i=0; i< data.length ; i++) {
			// Only adjacent equal periods merge: data 1,2,3,4 over periods 5,5,6,7 gives 3,3,4,
			// and periods 5,6,5 give three separate sums.
			if(i == 0 || periods[i] == periods[i-1]) {
				sum = sum+ data[i];
			} else {
				aggregates.add(sum);
				sum = data[i];
			}
    	}
    	if(data.length > 0) {
    		aggregates.add(sum);
    	}
    	
		return aggregates;
	}
	
	public Map<Integer, Map<String, String>> updateEMA(double[] data, int[] periods) throws Exception {
		
    	Map<Integer, Map<String, String>> anomalies = null;
		List<Double> aggregates = aggregateData(data, periods);
	    
    	// The carried sum is added when the batch continues the open period: open period 7 with
    	// sum 5, then data 2,3 over periods 7,8, gives sums 7 and 3.
    	if(periods[0] == latestPeriod) {
    		aggregates.set(0, aggregates.get(0) + aggregate);
    	}
    	
        for(int i=0; i< aggregates.size() -1; i++){
        	
        	double dataPoint = aggregates.get(i);
        	// Threshold is n standard deviations above the moving average
	        double threshold = expMovingAverage + n * Math.sqrt(expMovingVariance);
	        // Each sum is judged against the state before it is folded in; while variance is -1
	        // the square root is NaN and no sum is flagged.
	        if ( dataPoint > threshold ) {
	            Map<String, String> anomaly = new HashMap<String, String>();
	            anomaly.put("THRESHOLD", String.valueOf(threshold));
	            anomaly.put("ACTUAL", String.valueOf(dataPoint));
	            anomaly.put("PERIODTYPE", period.toString());
	            
	            if(anomalies==null) {
	            	anomalies = new HashMap<Integer,Map<String,String>>();
	            }
	            anomalies.put(i, anomaly);
	        }
        
	        // update exponential moving avg with every aggregate
	        updateEMA(dataPoint);
	        
        }

    	// The last sum is neither checked nor folded; it becomes the open aggregate for the next
    	// call.
    	aggregate = aggregates.get(aggregates.size() -1) ;
    	latestPeriod = periods[periods.length-1];
    	
        return anomalies;
	}
	
	public Map<String, String> updateEMA(double data, int period) {
		Map<String, String> anomaly = null;
		double threshold = expMovingAverage + n * Math.sqrt(expMovingVariance);
		double value = data;
		
		// Zero means no period yet, so the first call adopts the incoming one.
		if(this.latestPeriod == 0) {
			this.latestPeriod = period;
		}
		if(period == this.latestPeriod) {
			value = value + this.aggregate;
			if(this.expMovingAverage == this.aggregate && this.expMovingVariance == -1) {
				this.expMovingAverage = this.expMovingAverage + data;
			}
			this.aggregate = this.aggregate + data;
		} else {
			// A new period closes the old one by folding its full sum, and only the new raw value
			// is tested, against the threshold taken before that fold.
			updateEMA(this.aggregate);
			this.aggregate = data;
			this.latestPeriod = period;
		}
		
		if(this.expMovingVariance != -1 && value > threshold) {
			// Relative excess over the threshold, capped at 1: threshold 100 with value 150 gives
			// 0.5, while 100.5 gives 0.005 and is not reported.
			double score = Math.abs((threshold - value) / threshold);
			if(score > 1) {
				score = 1;
			}
			if(score > 0.00999) {
				anomaly = new HashMap<String, String>();
				anomaly.put("THRESHOLD", String.valueOf(threshold));
		        anomaly.put("ACTUAL", String.valueOf(value));
		        anomaly.put("SCORE", String.valueOf(score));
	            anomaly.put("PERIODTYPE", this.period.toString());
			}
		}
		
		return anomaly;
	}
	
	
    /**
     * Update exponential moving average and variance
     *
     * @param data
     */
    private void updateEMA(double data) {

    	this.expMovingAverage = weight * data + (1 - weight) * this.expMovingAverage;
    	if(expMovingVariance == -1) {
    		expMovingVariance = 0;
    	}
    	// Uses the deviation from the already updated average: average 10, variance 0, weight 0.2
    	// and data 20 give average 12 and variance 0.8 × 0.2 × 64 = 10.24.
    	this.expMovingVariance = (1-weight)*(expMovingVariance + weight * Math.pow(data-this.expMovingAverage,2));
    	
    }
	
}
