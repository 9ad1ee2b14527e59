/*
 * Tests the RPCA OutlierDetector end to end. A model keeps its history as dir/modelId/modelId.csv
 * and, with Redis enabled, as the list modelId#.csv. Creation takes an array, a list or a file,
 * and runs take a list, a file or a single value. Runs report anomalous query indexes with actual
 * and expected values and append the query to the history. Updates and runs keep at most the
 * window in both stores. Further tests cover differencing, detectOutlier on a list or file, and a
 * failed detection that stores nothing.
 */
package com.norvatia.ml.anomalydetection.rpca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.cache.redis.RedisCacheUtils;
import com.norvatia.ml.cache.redis.RedisConnectionPoolHandler;
import com.norvatia.ml.cache.redis.RedisParameters;
import com.norvatia.ml.utils.Utils;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OutlierDetectorTest {

    /**
     * Database index of these Redis tests, apart from database 4 of the EMA tests.
     */
    private static final int DATABASE = 3;

    @TempDir
    Path dir;

    @BeforeAll
    static void startPool() {
        // Opens the shared pool once for the class; closePool releases it after the last test.
        RedisConnectionPoolHandler.init("localhost", 6379, 8, 8, 0);
    }

    @AfterAll
    static void closePool() {
        RedisConnectionPoolHandler.closePool();
    }

    /** A week of hourly values 50 + 30 sin(2 pi hour / 24) with small noise. */
    private static double[] week() {
        Random random = new Random(1);
        // 168 hours, seven days of 24.
        double[] data = new double[168];
        for (int hour = 0; hour < data.length; hour++) {
            // Values run from about 20 to 80, with noise in [-0.5, 0.5).
            data[hour] = 50 + 30 * Math.sin(2 * Math.PI * hour / 24) + random.nextDouble() - 0.5;
        }
        return data;
    }

    private static List<Double> queryWithSpike() {
        // 168 is a multiple of 24, so the query continues the cycle at hour 0, where it runs about
        // 50, 57.8, 65 and 71.2. Only 200 at index 2 stands far off.
        return new ArrayList<>(List.of(50.0, 58.0, 200.0, 71.0));
    }

    private static RPCAParameters parameters(RedisParameters redis) {
        // A window of 1000 is above every history here, so nothing is trimmed unless a test lowers
        // it.
        return new RPCAParameters().setWindow(1000).setnRows(24).setThreshold(1).setFilterBelow(0.1).setRedisParams(redis);
    }

    private List<Double> stored(String modelId) throws Exception {
        return Utils.convertFileToDoubleList(dir + File.separator + modelId + File.separator + modelId + ".csv");
    }

    private static double mean(double[][] matrix) {
        return Arrays.stream(matrix).flatMapToDouble(Arrays::stream).average().getAsDouble();
    }

    @Test
    void createsFromArrayListAndFileAndReportsTheSpike() throws Exception {
        OutlierDetector detector = new OutlierDetector(parameters(new RedisParameters()));
        double[] week = week();
        String fromArray = detector.createModel(dir.toString(), week);
        String fromList = detector.createModel(dir.toString(), Arrays.stream(week).boxed().toList());
        String fromFile = detector.createModel(dir.toString(),
                dir + File.separator + fromArray + File.separator + fromArray + ".csv", ",");
        // The array, list and file forms store the same 168 values.
        assertEquals(168, stored(fromArray).size());
        assertEquals(stored(fromArray), stored(fromList));
        assertEquals(stored(fromArray), stored(fromFile));

        detector.runModel(fromList, dir.toString(), queryWithSpike(), false);
        // Only index 2 is anomalous, and 200 lies above its expectation, so it appears among the
        // higher anomalies and none appear among the lower.
        assertEquals(List.of(2), detector.getAnomalies());
        Map<String, Double> explanation = detector.getExplanation().get(2);
        assertEquals(200.0, explanation.get("Actual"));
        assertTrue(explanation.get("Expected") < 150);
        assertEquals(detector.getExplanation(), detector.getHigherAnomalies());
        assertTrue(detector.getLowerAnomalies().isEmpty());
        // 168 history values plus 4 query values make 172, which 24 rows hold in 8 columns, since
        // 7 * 24 = 168 is too few.
        assertEquals(24, detector.getLowRankMatrix().length);
        assertEquals(8, detector.getSparseMatrix()[0].length);
        // The run appended the four query values to the stored history.
        assertEquals(172, stored(fromList).size());
    }

    @Test
    void runsTheQueryFromAFile() throws Exception {
        OutlierDetector detector = new OutlierDetector(parameters(new RedisParameters()));
        String modelId = detector.createModel(dir.toString(), week());
        String queryFile = dir + File.separator + "query.csv";
        Utils.writeListAsFile(queryWithSpike(), queryFile);
        detector.runModel(modelId, dir.toString(), queryFile, ",", false);
        assertEquals(List.of(2), detector.getAnomalies());
    }

    @Test
    void singleValueRunsRespectCheckAndIncrementLastValue() throws Exception {
        List<Double> train = new ArrayList<>(Arrays.stream(week()).boxed().toList());
        // The training list ends with 12.5, the value that the single-value runs compare with.
        train.add(12.5);

        OutlierDetector plain = new OutlierDetector(parameters(new RedisParameters()).setCheckLastValue(true));
        String modelId = plain.createModel(dir.toString(), train);
        // A repeat of the last value stores nothing.
        plain.runModel(modelId, dir.toString(), 12.5, false);
        assertEquals(train, stored(modelId));
        // Otherwise the last point keeps only its integer part and the query is appended.
        plain.runModel(modelId, dir.toString(), 3.7, false);
        List<Double> history = stored(modelId);
        assertEquals(170, history.size());
        assertEquals(List.of(12.0, 3.7), history.subList(168, 170));

        OutlierDetector increment = new OutlierDetector(parameters(new RedisParameters()).setIncrementLastValue(true));
        modelId = increment.createModel(dir.toString(), train);
        // The same fractional part merges into the last point, another one is appended.
        increment.runModel(modelId, dir.toString(), 3.5, false);
        // 3.5 shares the .5 of 12.5, so the last point becomes 12.5 + 3.5 = 15.5 and the count
        // stays 169.
        assertEquals(169, stored(modelId).size());
        assertEquals(15.5, stored(modelId).get(168));
        // 2.25 has a different fractional part from 15.5, so it becomes point 170.
        increment.runModel(modelId, dir.toString(), 2.25, false);
        assertEquals(List.of(15.5, 2.25), stored(modelId).subList(168, 170));
    }

    @Test
    void updateKeepsAtMostTheWindowInFileAndRedis() throws Exception {
        OutlierDetector onDisk = new OutlierDetector(parameters(new RedisParameters()).setWindow(10));
        String modelId = onDisk.createModel(dir.toString(), new double[] {1, 2, 3, 4, 5, 6, 7, 8});
        onDisk.updateModel(modelId, dir.toString(), new double[] {9, 10, 11, 12});
        // Eight stored plus four new values make 12, and a window of 10 drops the two oldest, 1
        // and 2.
        assertEquals(List.of(3.0, 4.0, 5.0, 6.0, 7.0, 8.0, 9.0, 10.0, 11.0, 12.0), stored(modelId));
        onDisk.updateModel(modelId, dir.toString(), List.of(13.0));
        // Appending 13 drops 3 and leaves 13 last, at index 9.
        assertEquals(13.0, stored(modelId).get(9));

        RedisParameters redis = new RedisParameters().setEnableRedis(true).setRedisDatabase(DATABASE);
        OutlierDetector cached = new OutlierDetector(parameters(redis).setWindow(10));
        modelId = cached.createModel(dir.toString(), List.of(1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0, 8.0));
        String updateFile = dir + File.separator + "update.csv";
        Utils.writeListAsFile(List.of(9.0, 10.0, 11.0, 12.0), updateFile);
        cached.updateModel(modelId, dir.toString(), updateFile, ",");
        List<String> expected = List.of("3.0", "4.0", "5.0", "6.0", "7.0", "8.0", "9.0", "10.0", "11.0", "12.0");
        // The Redis list holds the same ten values as text, and the file matches it.
        assertEquals(expected, RedisCacheUtils.getListItems(modelId + "#.csv", DATABASE, null));
        assertEquals(expected.stream().map(Double::valueOf).toList(), stored(modelId));
    }

    @Test
    void runReadsTheHistoryFromRedisAndTrimsItToTheWindow() throws Exception {
        RedisParameters redis = new RedisParameters().setEnableRedis(true).setRedisDatabase(DATABASE);
        OutlierDetector detector = new OutlierDetector(parameters(redis).setWindow(170));
        String modelId = detector.createModel(dir.toString(), week());
        String key = modelId + "#.csv";
        // Creation with Redis enabled fills the list with all 168 values.
        assertEquals(168, RedisCacheUtils.getListSize(key, DATABASE, null));

        new File(dir + File.separator + modelId + File.separator + modelId + ".csv").delete();
        detector.runModel(modelId, dir.toString(), queryWithSpike(), true);
        assertEquals(List.of(2), detector.getAnomalies());
        List<String> history = RedisCacheUtils.getListItems(key, DATABASE, null);
        // 168 plus 4 query values make 172, trimmed to the window of 170, so the last query value
        // 71 ends the list.
        assertEquals(170, history.size());
        assertEquals("71.0", history.get(169));
    }

    @Test
    void differencingFollowsForceDiffAndTheAdfTest() throws Exception {
        OutlierDetector forced = new OutlierDetector(parameters(new RedisParameters()).setForceDiff(true));
        String modelId = forced.createModel(dir.toString(), week());
        forced.runModel(modelId, dir.toString(), queryWithSpike(), false);
        assertTrue(forced.getAnomalies().contains(2));
        // The model fits differences, so the expectation is built on the previous raw value 58.
        assertEquals(58.0, forced.getExplanation().get(2).get("Expected"), 10.0);
        // Differences of a daily cycle average about 0, so the low-rank part does too.
        assertEquals(0.0, mean(forced.getLowRankMatrix()), 1.0);

        OutlierDetector stationary = new OutlierDetector(parameters(new RedisParameters()).setDoADFT(true));
        stationary.detectOutlier(week(), 168);
        // For the week's steady cycle the ADF test rejects a unit root, so the raw level stays and
        // the low-rank mean sits near the data's level.
        assertEquals(45.0, mean(stationary.getLowRankMatrix()), 5.0);

        Random random = new Random(3);
        // A random walk from 100 with standard normal steps, 192 values or eight days.
        double[] walk = new double[192];
        walk[0] = 100;
        for (int i = 1; i < walk.length; i++) {
            walk[i] = walk[i - 1] + random.nextGaussian();
        }
        OutlierDetector trending = new OutlierDetector(parameters(new RedisParameters()).setDoADFT(true));
        trending.detectOutlier(walk, 192);
        // The ADF test cannot reject a unit root in the walk, so the walk is differenced and the
        // low-rank mean falls near 0.
        assertEquals(0.0, mean(trending.getLowRankMatrix()), 1.0);
    }

    @Test
    void detectOutlierOnAListOrFileSetsThePreviousRun() throws Exception {
        OutlierDetector detector = new OutlierDetector(parameters(new RedisParameters()).setnRows(0));
        detector.detectOutlier(List.of(1.0, 2.0, 3.0, 1.0, 2.0, 0.0, 5.0), 0);
        assertEquals(List.of(1.0, 2.0), detector.getPreviousDayPoints());
        // getData holds all seven values of the list.
        assertEquals(7, detector.getData().length);

        String file = dir + File.separator + "signal.csv";
        Utils.writeListAsFile(List.of(4.0, 1.0, 2.0), file);
        detector.detectOutlier(file, 0);
        assertEquals(List.of(4.0), detector.getPreviousDayPoints());
        // A missing file makes detectOutlier throw.
        assertThrows(Exception.class, () -> detector.detectOutlier(dir + File.separator + "missing.csv", 0));
    }

    @Test
    void aFailedDetectionIsThrownAndNothingIsStored() throws Exception {
        // Too few points for the ADF regression.
        OutlierDetector detector = new OutlierDetector(parameters(new RedisParameters()).setnRows(0).setDoADFT(true));
        String modelId = detector.createModel(dir.toString(), new double[] {40});
        // The detection fails and its exception reaches the caller.
        assertThrows(Exception.class, () -> detector.runModel(modelId, dir.toString(), queryWithSpike(), false));
        // The history still holds only 40, so the query was not appended.
        assertEquals(List.of(40.0), stored(modelId));
    }
}
