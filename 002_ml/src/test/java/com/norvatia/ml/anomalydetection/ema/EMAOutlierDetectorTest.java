/*
 * Tests EMAOutlierDetector on four weeks of hourly training lines that follow a daily sine cycle.
 * A model built from a file or a list flags a far value but not a usual one, and an update raises
 * the per-hour average and threshold. With Redis enabled, a run works from the cached model alone.
 * The tests also check how ExponentialMovingAverage aggregates values per period across batches.
 */
package com.norvatia.ml.anomalydetection.ema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.anomalydetection.ema.EMAParameters.Period;
import com.norvatia.ml.cache.redis.RedisCacheUtils;
import com.norvatia.ml.cache.redis.RedisConnectionPoolHandler;
import com.norvatia.ml.cache.redis.RedisParameters;
import com.norvatia.ml.utils.Utils;

import java.io.File;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EMAOutlierDetectorTest {

    /**
     * Kept apart from database 3 of the RPCA tests, so the keys of the two tests do not meet.
     */
    private static final int DATABASE = 4;
    private static final long HOUR = 3600_000L;
    /**
     * Midnight UTC on the first of January 2024, the first training hour.
     */
    private static final long START = LocalDateTime.of(2024, 1, 1, 0, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
    /** The first hour after four weeks of training. */
    private static final long NEXT = START + 24 * 28 * HOUR;

    @TempDir
    Path dir;

    @BeforeAll
    static void startPool() {
        // Opens the shared pool once for every test of the class; closePool releases it after the
        // last one.
        RedisConnectionPoolHandler.init("localhost", 6379, 8, 8, 0);
    }

    @AfterAll
    static void closePool() {
        RedisConnectionPoolHandler.closePool();
    }

    /** Four weeks of hourly "epochMillis,value" lines around a daily cycle. */
    private static List<String> training() {
        // A fixed seed makes the noise the same on each run.
        Random random = new Random(1);
        List<String> lines = new ArrayList<>();
        for (int hour = 0; hour < 24 * 28; hour++) {
            // Values run from 90 to just under 111, peaking near 110 at 06:00 each day.
            lines.add((START + hour * HOUR) + "," + (100 + 10 * Math.sin(2 * Math.PI * hour / 24) + random.nextDouble()));
        }
        return lines;
    }

    private static EMAOutlierDetector detector(RedisParameters redis) throws Exception {
        return new EMAOutlierDetector(new EMAParameters().setNoOfPoints(3).setAggregationInterval(60)
                .setZoneId(ZoneId.of("UTC")).setRedisParams(redis));
    }

    @Test
    void flagsASpikeButNotAUsualPoint() throws Exception {
        EMAOutlierDetector detector = detector(new RedisParameters());
        String trainingFile = dir + File.separator + "training.csv";
        Utils.writeListAsFile(trainingFile, training());
        String modelId = detector.createModel(trainingFile, ",", dir.toString());

        // 100.5 lies inside the training band, so no anomaly map is returned.
        assertNull(detector.runModel(NEXT + ",100.5", ",", dir.toString(), modelId, false));

        // The result is keyed by 1 and holds strings; the threshold of the interval check stays
        // near the band, below 110.
        Map<Integer, Map<String, String>> anomalies = detector.runModel((NEXT + HOUR) + ",1000", ",", dir.toString(),
                modelId, false);
        Map<String, String> interval = anomalies.get(1);
        assertEquals("1000.0", interval.get("ACTUAL"));
        assertEquals("INTERVAL", interval.get("PERIODTYPE"));
        assertTrue(Double.parseDouble(interval.get("THRESHOLD")) < 110);

        // Only the line with 5000 is flagged, so the list holds one map; 104 is close to the 105
        // of the cycle at 02:00.
        List<Map<Integer, Map<String, String>>> outliers = detector.runModel(
                List.of((NEXT + 2 * HOUR) + ",104", (NEXT + 5 * HOUR) + ",5000"), ",", dir.toString(), modelId, false);
        assertEquals(1, outliers.size());
        assertEquals("5000.0", outliers.get(0).get(1).get("ACTUAL"));
    }

    @Test
    void updateMovesTheThreshold() throws Exception {
        EMAOutlierDetector detector = detector(new RedisParameters());
        String modelId = detector.createModel(training(), ",", dir.toString());
        // Slot 6 is the 06:00 hour that the updates land on, and 3 multiplies the standard
        // deviation, so an average of 110 with variance 4 would give 116.
        Map<String, Double> before = detector.getThreshold(modelId, dir.toString(), Period.INTERVAL, 6, 3);
        assertEquals(before.get("AVERAGE") + 3 * Math.sqrt(before.get("VARIANCE")), before.get("THRESHOLD"), 1e-9);

        List<String> update = new ArrayList<>();
        for (int day = 0; day < 3; day++) {
            // Three days of 300 at 06:00, where the training data held about 110.
            update.add((NEXT + (24 * day + 6) * HOUR) + ",300");
        }
        detector.updateModel(update, ",", dir.toString(), modelId);
        Map<String, Double> after = detector.getThreshold(modelId, dir.toString(), Period.INTERVAL, 6, 3);
        assertTrue(after.get("AVERAGE") > before.get("AVERAGE") + 50);
        assertTrue(after.get("THRESHOLD") > before.get("THRESHOLD"));
    }

    @Test
    void batchAggregatesHoldEveryValueOfEachPeriod() throws Exception {
        ExponentialMovingAverage ema = new ExponentialMovingAverage(3, Period.INTERVAL);
        // Values are summed per period id: 1 + 2 = 3 for period 1 and 3 + 4 = 7 for period 2.
        assertEquals(List.of(3.0, 7.0), ema.aggregateData(new double[] {1, 2, 3, 4}, new int[] {1, 1, 2, 2}));
        // A batch within one period is the running aggregate, which the next batch continues.
        assertNull(ema.updateEMA(new double[] {1, 2}, new int[] {5, 5}));
        // This batch adds 4 to period 5, whose total 1 + 2 + 4 = 7 then goes into the average, and
        // it opens period 6 with 6.
        assertNull(ema.updateEMA(new double[] {4, 6}, new int[] {5, 6}));
        assertEquals(7, ema.getExpMovingAverage() / ema.getWeight(), 1e-9);
        assertEquals(6, ema.getAggregate());
    }

    @Test
    void keepsTheModelInRedis() throws Exception {
        EMAOutlierDetector detector = detector(new RedisParameters().setEnableRedis(true).setRedisDatabase(DATABASE));
        String modelId = detector.createModel(training(), ",", dir.toString());
        assertTrue(RedisCacheUtils.isExists(modelId + "#EMAModel.ser", DATABASE, null));

        // With the disk copy gone, the run can only have read the model from Redis.
        new File(dir + File.separator + modelId + File.separator + "EMAModel.ser").delete();
        Map<Integer, Map<String, String>> anomalies = detector.runModel((NEXT + HOUR) + ",1000", ",", dir.toString(),
                modelId, true);
        assertNotNull(anomalies.get(1));
        // The DAILY threshold for slot 0 is also answered with the disk copy gone.
        assertNotNull(detector.getThreshold(modelId, dir.toString(), Period.DAILY, 0, 3).get("THRESHOLD"));
    }
}
