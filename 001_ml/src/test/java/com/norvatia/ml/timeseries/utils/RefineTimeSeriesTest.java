/*
 * Checks how RefineTimeSeries puts timestamped values on a fixed interval grid. Nulls and gaps are
 * filled, and points closer than one interval are merged. When a zone is given, holidays and hours
 * outside business hours are skipped, and the text form infers the interval. Failures come as
 * MLException with a status code.
 */
package com.norvatia.ml.timeseries.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class RefineTimeSeriesTest {

	private static final long HOUR = 3600_000L;

	private static ArrayList<Long> times(long... t) {
		ArrayList<Long> list = new ArrayList<>();
		for (long each : t) list.add(each);
		return list;
	}

	private static ArrayList<Double> values(Double... v) {
		return new ArrayList<>(Arrays.asList(v));
	}

	private static long utc(int day, int hour) {
		// January 2024: the 5th is a Friday and the 8th a Monday.
		return LocalDateTime.of(2024, 1, day, hour, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
	}

	@Test
	void fillsNullsMergesClosePointsAndFillsGaps() throws MLException {
		RefineTimeSeries refined = new RefineTimeSeries(
				times(0, 10, 20, 25, 30, 40, 50, 60, 90, 100, 110, 120),
				values(1.0, null, 3.0, 4.0, 5.0, 6.0, 7.0, 8.0, 11.0, 12.0, 13.0, 14.0), 10);

		assertArrayEquals(new long[] {0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120}, refined.getTime());
		// 25 is closer than 10 to 20, so it merges into 30 as (4 + 5) / 2 = 4.5. Each filled point
		// is the mean of the value before it and the next known value: 10 gets (1 + 3) / 2 = 2, 70
		// gets (8 + 11) / 2 = 9.5 and 80 gets (9.5 + 11) / 2 = 10.25.
		assertArrayEquals(new double[] {1, 2, 3, 4.5, 6, 7, 8, 9.5, 10.25, 11, 12, 13, 14}, refined.getSeries(), 1e-12);
		// Grid points are numbered from 1, one per interval, after the merge and the fill.
		assertArrayEquals(new double[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13}, refined.getDummyTime(), 1e-12);
	}

	@Test
	void lastPointTooCloseMovesOneIntervalAfterItsPredecessor() throws MLException {
		// The last point 25 has no later point to merge into, so it is expected at 20 + 10 = 30
		// with its own value 4.
		RefineTimeSeries refined = new RefineTimeSeries(times(0, 10, 20, 25), values(1.0, 2.0, 3.0, 4.0), 10);
		assertArrayEquals(new long[] {0, 10, 20, 30}, refined.getTime());
		assertArrayEquals(new double[] {1, 2, 3, 4}, refined.getSeries(), 1e-12);
	}

	@Test
	void eachTooClosePointMergesIntoTheNextPointOnTheGrid() throws MLException {
		// 12 merges into 20 as (3 + 4) / 2 = 3.5, and 25 merges into 30 as (5 + 6) / 2 = 5.5.
		RefineTimeSeries refined = new RefineTimeSeries(times(0, 10, 12, 20, 25, 30), values(1.0, 2.0, 3.0, 4.0, 5.0, 6.0), 10);
		assertArrayEquals(new long[] {0, 10, 20, 30}, refined.getTime());
		assertArrayEquals(new double[] {1, 2, 3.5, 5.5}, refined.getSeries(), 1e-12);
	}

	@Test
	void skipsHolidaysAndHoursOutsideBusinessHoursInBothForms() throws MLException {
		ArrayList<Long> time = times(utc(5, 15), utc(5, 16), utc(5, 17), utc(8, 10), utc(8, 11), utc(8, 12), utc(8, 13),
				utc(8, 14));
		ArrayList<Double> series = values(1.0, 2.0, 3.0, 5.0, 6.0, 7.0, 8.0, 9.0);
		// Friday 17:00 is kept, and the weekend and Monday before 09:00 are skipped. Only Monday
		// 09:00 is filled, with (3 + 5) / 2 = 4.
		long[] expectedTime = {utc(5, 15), utc(5, 16), utc(5, 17), utc(8, 9), utc(8, 10), utc(8, 11), utc(8, 12),
				utc(8, 13), utc(8, 14)};
		double[] expectedSeries = {1, 2, 3, 4, 5, 6, 7, 8, 9};

		RefineTimeSeries fromText = new RefineTimeSeries(new ArrayList<>(time), new ArrayList<>(series), HOUR,
				"Saturday,Sunday", ZoneId.of("UTC"), "0900-1700");
		assertArrayEquals(expectedTime, fromText.getTime());
		assertArrayEquals(expectedSeries, fromText.getSeries(), 1e-12);

		// The same rules as a set of days and minutes of the day: 540 is 09:00 and 1020 is 17:00.
		RefineTimeSeries fromSets = new RefineTimeSeries(new ArrayList<>(time), new ArrayList<>(series), HOUR,
				new HashSet<>(EnumSet.of(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY)), ZoneId.of("UTC"), new int[] {540, 1020});
		assertArrayEquals(expectedTime, fromSets.getTime());
		assertArrayEquals(expectedSeries, fromSets.getSeries(), 1e-12);

		// Without a zone the holidays and business hours are not used, so the weekend gap is filled
		// and too many values are missing.
		MLException noZone = assertThrows(MLException.class, () -> new RefineTimeSeries(new ArrayList<>(time),
				new ArrayList<>(series), HOUR, "Saturday,Sunday", null, "0900-1700"));
		assertEquals(StatusCode.BAD_REQUEST, noZone.getStatusCode());
	}

	@Test
	void textFormInfersTheMostFrequentInterval() throws MLException {
		// Gaps of 10, 10, 20 and 10 make 10 the interval, and the one missing point at 30 gets (3
		// + 5) / 2 = 4.
		RefineTimeSeries refined = new RefineTimeSeries(new ArrayList<>(List.of("0,1", "10,2", "20,3", "40,5", "50,6")));
		assertArrayEquals(new long[] {0, 10, 20, 30, 40, 50}, refined.getTime());
		assertArrayEquals(new double[] {1, 2, 3, 4, 5, 6}, refined.getSeries(), 1e-12);
	}

	@Test
	void malformedLineIsAnInternalError() {
		// The second line has no value after a comma, which is reported as INTERNAL_SERVER_ERROR,
		// not BAD_REQUEST.
		MLException e = assertThrows(MLException.class,
				() -> new RefineTimeSeries(new ArrayList<>(List.of("0,1", "10"))));
		assertEquals(StatusCode.INTERNAL_SERVER_ERROR, e.getStatusCode());
	}

	@Test
	void tooManyMissingValuesIsABadRequest() {
		// From 10 to 50 the grid misses 20, 30 and 40, three of its seven points.
		MLException e = assertThrows(MLException.class,
				() -> new RefineTimeSeries(times(0, 10, 50, 60), values(1.0, 2.0, 6.0, 7.0), 10));
		assertEquals(StatusCode.BAD_REQUEST, e.getStatusCode());
	}
}
