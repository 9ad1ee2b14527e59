/*
 * Serializable snapshot of moving-average state, kept in three groups (monthly, daily and
 * interval) plus one last timestamp. Each group holds arrays of the same four quantities that
 * ExponentialMovingAverage keeps per instance and takes in its six-argument constructor: average,
 * variance, open aggregate and latest period. Setters store the caller's array reference and
 * getters hand back that same reference. Changing an element through either side therefore changes
 * the model.
 */
package com.norvatia.ml.anomalydetection.ema;

import java.io.Serializable;

public class EMAModel implements Serializable {

	/**
	 * Java serialization compares this id when reading a stored object, so saved models load only
	 * while it stays the same.
	 */
	private static final long serialVersionUID = 1L;
	private double[] monthlyEMA;
	private double[] monthlyVariance;
	private double[] monthlyAggregate;
	/**
	 * Period numbers pair with the aggregates: ExponentialMovingAverage adds an incoming value to
	 * its open aggregate only when that value's period equals the latest period.
	 */
	private int[] monthlyLatestPeriod;
	
	private double[] dailyEMA;
	private double[] dailyVariance;
	private double[] dailyAggregate;
	private int[] dailyLatestPeriod;
	
	private double[] intervalEMA;
	private double[] intervalVariance;
	private double[] intervalAggregate;
	private int[] intervalLatestPeriod;

	/**
	 * One timestamp is shared by all three groups rather than kept per period kind.
	 */
	private long lastTimestamp;
	
	public double[] getMonthlyEMA() {
		return monthlyEMA;
	}
	public void setMonthlyEMA(double[] monthlyEMA) {
		this.monthlyEMA = monthlyEMA;
	}
	public double[] getMonthlyVariance() {
		return monthlyVariance;
	}
	public void setMonthlyVariance(double[] monthlyVariance) {
		this.monthlyVariance = monthlyVariance;
	}
	public double[] getMonthlyAggregate() {
		return monthlyAggregate;
	}
	public void setMonthlyAggregate(double[] monthlyAggregate) {
		this.monthlyAggregate = monthlyAggregate;
	}
	public int[] getMonthlyLatestPeriod() {
		return monthlyLatestPeriod;
	}
	public void setMonthlyLatestPeriod(int[] monthlyLatestPeriod) {
		this.monthlyLatestPeriod = monthlyLatestPeriod;
	}
	public double[] getDailyEMA() {
		return dailyEMA;
	}
	public void setDailyEMA(double[] dailyEMA) {
		this.dailyEMA = dailyEMA;
	}
	public double[] getDailyVariance() {
		return dailyVariance;
	}
	public void setDailyVariance(double[] dailyVariance) {
		this.dailyVariance = dailyVariance;
	}
	public double[] getDailyAggregate() {
		return dailyAggregate;
	}
	public void setDailyAggregate(double[] dailyAggregate) {
		this.dailyAggregate = dailyAggregate;
	}
	public int[] getDailyLatestPeriod() {
		return dailyLatestPeriod;
	}
	public void setDailyLatestPeriod(int[] dailyLatestPeriod) {
		this.dailyLatestPeriod = dailyLatestPeriod;
	}
	public double[] getIntervalEMA() {
		return intervalEMA;
	}
	public void setIntervalEMA(double[] intervalEMA) {
		this.intervalEMA = intervalEMA;
	}
	public double[] getIntervalVariance() {
		return intervalVariance;
	}
	public void setIntervalVariance(double[] intervalVariance) {
		this.intervalVariance = intervalVariance;
	}
	public double[] getIntervalAggregate() {
		return intervalAggregate;
	}
	public void setIntervalAggregate(double[] intervalAggregate) {
		this.intervalAggregate = intervalAggregate;
	}
	public int[] getIntervalLatestPeriod() {
		return intervalLatestPeriod;
	}
	public void setIntervalLatestPeriod(int[] intervalLatestPeriod) {
		this.intervalLatestPeriod = intervalLatestPeriod;
	}
	
	public long getLastTimestamp() {
		return lastTimestamp;
	}
	
	public void setLastTimestamp(long lastTimestamp) {
		this.lastTimestamp = lastTimestamp;
	}

}
