/*
 * Turns timestamps paired with values into an evenly spaced series, one point per interval, for
 * forecasting. Each constructor gathers the optional calendar settings (a zone, days to skip and a
 * daily hours window) and then calls refine. In one pass, refine fills null values, merges points
 * that arrive sooner than the interval and inserts points into gaps longer than it. The cleaned
 * times, the values and a 1-based position index end up in arrays that the getters return; the
 * calendar settings are read only when a zone is given.
 */
package com.norvatia.ml.timeseries.utils;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;
import java.util.stream.IntStream;

public class RefineTimeSeries {
	
	/**
	 * dummyTime holds 1.0, 2.0, 3.0 and so on, one entry per kept point, parallel to time and
	 * series.
	 */
	private double[] dummyTime = null, series = null;
	private long[] time = null;
	
	private HashSet<DayOfWeek> holidays = null;
	/**
	 * Window start and end as minutes after midnight, both ends inclusive.
	 */
	private int[] businessHours = null;
	private ZoneId zoneId = null;
	
	public RefineTimeSeries(ArrayList<Long> time, ArrayList<Double> series, long interval, String holidays, ZoneId zoneId, String businessHours) throws MLException {
		this.zoneId = zoneId;
		// Without a zone, holidays and business hours stay null and every missing instant is
		// filled.
		if(zoneId != null) {
			// Filling holidays
			if(holidays != null) {
				this.holidays = new HashSet<>();
				// Names must be full day names such as "saturday,sunday"; case is ignored, but a
				// space after a comma makes DayOfWeek.valueOf fail.
				String[] days = holidays.split(",");
				IntStream.range(0, days.length).forEach(n -> {
					this.holidays.add(DayOfWeek.valueOf(days[n].toUpperCase()));
				});
			}
			
			// Filling Businesshours
			if(businessHours != null) {
				String[] hours = businessHours.split("-");
				this.businessHours = new int[2];
				for(int i = 0; i < 2; i++) {
					// Each side is HHMM, so "0930-1800" gives 570 and 1080.
					int hour = Integer.parseInt(hours[i].substring(0, 2));
					int minutes = Integer.parseInt(hours[i].substring(2, 4));					
					this.businessHours[i] = ((hour *60) + (minutes));
				}
			}
		}
		
		// refine edits the passed lists in place, so the caller's lists change too.
		this.refine(time, series, interval);
	}
	
	public RefineTimeSeries(ArrayList<Long> time, ArrayList<Double> series, long interval, HashSet<DayOfWeek> holidays, ZoneId zoneId, int[] businessHours) throws MLException {
		this.zoneId = zoneId;
		if(zoneId != null) {
			this.holidays = holidays;
			this.businessHours = businessHours;
		}
		
		this.refine(time, series, interval);
	}
	
	public RefineTimeSeries(ArrayList<Long> time, ArrayList<Double> series, long interval) throws MLException {
		this.refine(time, series, interval);
	}
	
	public RefineTimeSeries(ArrayList<String> timeseries) throws MLException {
		int instants = timeseries.size();
		long currentInterval = 0;
		String[] eachDataPoint = null;
		ArrayList<Long> time = new ArrayList<>();
		ArrayList<Double> series = new ArrayList<>();
		HashMap<Long, Integer> intervals = new HashMap<>();
		
		for(int eachInstant = 0; eachInstant < instants; eachInstant++) {
			eachDataPoint = timeseries.get(eachInstant).split(",");
			// Each entry must be "epochMillis,value".
			if(eachDataPoint.length != 2) throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, " Invalid Format ! ", null);
			
			time.add(Long.parseLong(eachDataPoint[0]));
			series.add(Double.parseDouble(eachDataPoint[1]));

			if(eachInstant != 0) {
				currentInterval = time.get(eachInstant) - time.get(eachInstant-1);
				if(intervals.containsKey(currentInterval)) intervals.put(currentInterval, intervals.get(currentInterval) +1);
				else intervals.put(currentInterval, 1);
			}
		}
		
		// Zero gaps come from repeated timestamps and must not be chosen as the interval.
		intervals.remove(0L);
		TreeMap<Integer,Long> recurrentIntervals = new TreeMap<>();
		// Keyed by count, so the largest key gives the most frequent gap; with equal counts the
		// gap put last wins. With fewer than two distinct timestamps the map is empty and lastKey
		// throws NoSuchElementException.
		for(Long eachInterval : intervals.keySet()) recurrentIntervals.put(intervals.get(eachInterval), eachInterval);
		this.refine(time, series, recurrentIntervals.get(recurrentIntervals.lastKey()));
	}
	
	private void refine(ArrayList<Long> time, ArrayList<Double> series, long interval) throws MLException {
		int instants = time.size();
		int fills = 0, nullReplacements = 0;
		int manipulations = 0;
		long currentInterval = interval;
		double filledFraction = 0, fillWith = 0;
		
		ArrayList<Double> dummyTime = new ArrayList<>();
		/**
		 * 1. Should handle null values in series
		 * 2. Should get rid of values if the interval is less than desired interval
		 * 3. Should fill to maintain same interval if the interval is greater than desired interval
		 */		
		dummyTime.add(1.0);
		// instants tracks the current list size as points are removed or inserted; the first point
		// is kept as is.
		for(int eachInstant = 1; eachInstant < instants; eachInstant++) {
			// Condition for handling null values in series
			if(series.get(eachInstant) == null) {
				// A null becomes the mean of the previous value and the next non-null value; a
				// trailing run of nulls copies the previous value.
				if(eachInstant == (instants - 1)) series.set(eachInstant, series.get(instants-2));
				else {
					manipulations = 1;					
					while( (eachInstant + manipulations) < instants && series.get(eachInstant + manipulations) == null) manipulations++;
					if( (eachInstant + manipulations) == instants) series.set(eachInstant, series.get(eachInstant-1));
					else series.set(eachInstant, (series.get(eachInstant-1) + series.get(eachInstant + manipulations)) / 2.0);
				}
				nullReplacements++;
			}
			currentInterval = time.get(eachInstant) - time.get(eachInstant - 1);
			
			// Condition for Duplicate Instants (i.e., If currentInterval < interval)
			if(currentInterval < interval) {				
				manipulations = 0;
				fillWith = 0;
				// Moving a crowding last point one interval forward keeps the final step at
				// exactly the interval.
				if(eachInstant == (instants-1)) time.set(eachInstant, (time.get(eachInstant-1) + interval));
				// Points at this position are removed and their values summed until the next point
				// is at least one interval after the kept predecessor, or is the last point. The
				// survivor then holds the mean of all of them.
				while( (eachInstant + 1) < time.size() && (time.get(eachInstant) - time.get(eachInstant - 1)) < interval) {
					manipulations++;
					time.remove(eachInstant);
					fillWith += series.get(eachInstant);
					series.remove(eachInstant);
				}
				series.set(eachInstant, (fillWith + series.get(eachInstant)) / (manipulations + 1));						
				instants -= manipulations;
			} 
			// Condition for Missing Instants (i.e., If currentInterval > interval)
			else if(currentInterval > interval) {
				// The gap is rounded to whole intervals: with interval 60 and gap 185, round(3.08)
				// - 1 = 2 points, at +60 and +120.
				manipulations = ((int) Math.round(currentInterval * 1.0 / interval)) - 1;
				boolean fillInstant;
				int noOfFills = 0;
				
				for(int i = 0; i < manipulations; i++) {
					fillInstant = true;
					long currentTime = time.get(eachInstant-1) + ((i+1) * interval);
					
					if(zoneId != null) {
						LocalDateTime date = LocalDateTime.ofInstant(Instant.ofEpochMilli(currentTime), zoneId);
						if(holidays != null) {
							DayOfWeek day = date.getDayOfWeek();
							if(holidays.contains(day)) fillInstant = false;
						}
						
						// Instants on holidays or outside business hours are not filled
						if(fillInstant && businessHours != null) {
							int hour = date.getHour();
							int minute = date.getMinute();
							int t = (hour * 60) + minute;
							// Instants outside business hours are skipped, so that part of the gap
							// stays in the output.
							if(t < businessHours[0] || t > businessHours[1]) fillInstant = false;
						}						
					}
					
					if(fillInstant) {
						time.add(eachInstant + noOfFills, currentTime);
						// Each fill averages the point before it and the next original point, so
						// between 10 and 20 two fills give 15, then 17.5.
						series.add(eachInstant + noOfFills, (series.get(eachInstant + noOfFills-1) + series.get(eachInstant + noOfFills)) / 2.0);
						dummyTime.add(dummyTime.get(dummyTime.size()-1) + 1.0);
						noOfFills++;
					}
				}
				
				fills += noOfFills;
				// Steps past the inserted points, so the next pass measures from the original
				// point.
				eachInstant += noOfFills;
				instants += noOfFills;
			}
			
			dummyTime.add(dummyTime.get(dummyTime.size()-1) + 1.0);
			// The share is checked after every step: 3 fills plus 2 null replacements among 10
			// points (0.5) stop the run, even if later points are complete.
			filledFraction = (fills + nullReplacements) * 1.0 / instants;
			if(filledFraction > 0.4) throw new MLException(StatusCode.BAD_REQUEST, " Too many values missing to fill and hence inappropriate to forecast ! ", null);
		}
		
		// If series and time are same length then there is no ambiguity
		if(dummyTime.size() != time.size() || dummyTime.size() != series.size()) throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, " Ambiguity while refining given time series ! ", null);
		this.time = time.stream().mapToLong(Long::longValue).toArray();
		this.dummyTime = dummyTime.stream().mapToDouble(Double::doubleValue).toArray();
		this.series = series.stream().mapToDouble(Double::doubleValue).toArray();
	}
	
	public long[] getTime() { return time; }

	public double[] getDummyTime() { return dummyTime; }

	public double[] getSeries() { return series; }

}
