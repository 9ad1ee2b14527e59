package com.norvatia.ml.statistics;

import com.norvatia.ml.wrapper.exception.MLException;

import java.io.Serializable;

/**
 * 
 * This class represents basic statistics like mean and variance etc. of any given data's array
 * To construct it's object initially array of data is required)
 * 
 */
public class BasicStatistics implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private int population;
	private double mean, variance;

	public BasicStatistics(double[] inputArray) throws MLException {
		// Validation of the input parameters
		if(inputArray == null) throw new MLException("inputArray cannot be null ! ", null);
		if(inputArray.length == 0) throw new MLException("inputArray is empty ! ", null);
		
		population = inputArray.length;
		
		// If only one value is present then Mean = value and Variance = 0
		if(population == 1) {
			mean = inputArray[0];
			variance = 0;
		}
		
		// Initializations
		mean = inputArray[0];
		variance = 0;
		double preMean = 0, preVar = 0;
		
		// Calculations
		for(int index = 1; index < population; index++) {
			preMean = mean;
			preVar = variance;
			mean = ( (mean * index) + inputArray[index]) / (index + 1);		
			// Running sample variance (divisor count-1), updated from the previous mean and the
			// new mean. For example, 2 then 4 gives mean 3 and variance (0 + (4-3)(4-2)) / 1 = 2.
			variance = ((( (index - 1) * preVar) + ((inputArray[index] - mean) * (inputArray[index] - preMean)))) / (index);
		}
	}
	
	public void updateStatistics(double currentValue) {
		// Calculations
		double preMean = mean;
		mean = ( (mean * population) + currentValue) / (population + 1);
		// Population is still the count before this value, so dividing by it gives the sample
		// variance (divisor count-1) over population+1 values.
		variance = ((( (population - 1) * variance) + ((currentValue - mean) * (currentValue - preMean)))) / (population);
		population++;
	}
	
	public double getMean() { return mean; }

	public double getVariance() { return variance; }
	
	public double getStandardDeviation() { return Math.sqrt(variance); }
	
	public boolean isZeroVariance() {
		// This is an exact comparison, so a variance from rounding that is only near zero returns
		// false.
		if(variance == 0) return true;
		return false;
	}
}
