/*
 * Checks that BasicStatistics gives the mean, the variance over n - 1 and its square root for an
 * array, updates them when updateStatistics adds one value, reports zero variance for a single
 * value or equal values, and throws MLException on null or empty input.
 */
package com.norvatia.ml.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.exception.MLException;

import org.junit.jupiter.api.Test;

class BasicStatisticsTest {

	@Test
	void computesSampleStatisticsAndUpdatesThem() throws MLException {
		BasicStatistics stats = new BasicStatistics(new double[] {2, 4, 4, 4, 5, 5, 7, 9});
		assertEquals(5.0, stats.getMean(), 1e-12);
		// Squared deviations from 5 are 9, 1, 1, 1, 0, 0, 4 and 16, which sum to 32 over n - 1 =
		// 7.
		assertEquals(32.0 / 7, stats.getVariance(), 1e-12);
		assertEquals(Math.sqrt(32.0 / 7), stats.getStandardDeviation(), 1e-12);
		assertFalse(stats.isZeroVariance());

		// Adding the mean 5 keeps the mean at 5 and the sum at 32, now over 9 - 1 = 8.
		stats.updateStatistics(5);
		assertEquals(5.0, stats.getMean(), 1e-12);
		assertEquals(32.0 / 8, stats.getVariance(), 1e-12);
	}

	@Test
	void singleAndConstantValuesHaveZeroVariance() throws MLException {
		BasicStatistics single = new BasicStatistics(new double[] {7});
		assertEquals(7.0, single.getMean());
		assertTrue(single.isZeroVariance());
		// Adding 9 to 7 gives mean 8 and squared deviations 1 + 1 = 2 over 2 - 1 = 1.
		single.updateStatistics(9);
		assertEquals(8.0, single.getMean(), 1e-12);
		assertEquals(2.0, single.getVariance(), 1e-12);

		assertTrue(new BasicStatistics(new double[] {3, 3, 3}).isZeroVariance());
	}

	@Test
	void refusesNullAndEmptyInput() {
		assertThrows(MLException.class, () -> new BasicStatistics(null));
		assertThrows(MLException.class, () -> new BasicStatistics(new double[0]));
	}
}
