/*
 * Keeps a sliding window of a numeric series for each model id, stored as a one-value-per-line
 * file at modelDirectory/modelId/modelId.csv and, when enabled, mirrored as a Redis list.
 * createModel writes the first data, updateModel appends points and trims to the window, and
 * runModel loads the history (Redis first, the file as fallback), appends query points, runs
 * detection and stores the trimmed window back. Detection pads the series into a column-major
 * matrix, may difference it, standardizes it and splits it with RPCA into low-rank, sparse and
 * error parts. Positions past the training prefix whose sparse part exceeds the threshold and
 * whose deviation passes a percentage filter become anomalies, reported as indices relative to the
 * first query point.
 */
package com.norvatia.ml.anomalydetection.rpca;

import com.norvatia.ml.cache.redis.RedisCache;
import com.norvatia.ml.cache.redis.RedisParameters;
import com.norvatia.ml.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;

import org.apache.commons.math3.stat.StatUtils;

/**
 * Each detection call replaces the anomaly maps, the matrices and the data field, so the getters
 * always describe the latest successful run on this instance.
 */
public class OutlierDetector {

    private static final Logger LOGGER = Logger.getLogger(OutlierDetector.class.getName());

    /**
     * The default low-rank penalty; the sparse default below is divided by the square root of the
     * larger matrix side, e.g. 1.4 / sqrt(max(3, 24)) is about 0.286.
     */
    private final double lPENALTY_DEFAULT_NO_DIFF = 1.0;
    private final double sPENALTY_DEFAULT_NO_DIFF = 1.4;

    /**
     * Both penalties start at zero and are set on the first detection only, because the reset runs
     * while spenalty is still 0.0; later calls on the same instance reuse that first value even if
     * the matrix shape changes.
     */
    private double lpenalty = 0.0; // Penalty for L
    private double spenalty = 0.0;// Penalty for S

    /**
     * Read on every call for the window, matrix rows, threshold, filters, differencing flags and
     * Redis settings.
     */
    private final RPCAParameters rpcaParameters;

    //Model
    private double[][] transformationMatrix;

    /**
     * Low-rank part after de-standardizing, so it is back in the units of the (possibly
     * differenced) series, with the mean added again.
     */
    private double[][] lowRankMatrix;

    /**
     * Sparse part multiplied by stdev only; its absolute values are compared against the
     * threshold.
     */
    private double[][] sparseMatrix;

    private double[][] errorMatrix;
    //Model

    //Outlier INFORMATION 
    private List<Integer> anomalies = null;  // Positions in the signal corresponding to outliers

    /**
     * Keyed by anomaly index relative to the end of the training prefix; each value holds
     * Expected, Actual, Difference and DeviationPercentage.
     */
    private Map<Integer, Map<String, Double>> explanation = null;

    /**
     * Subset of explanation where the actual value is below the expected one; it shares the same
     * inner maps.
     */
    private Map<Integer, Map<String, Double>> lowerAnomalies = null;  // Positions in the signal corresponding to outliers

    /**
     * Subset of explanation where the actual value is above the expected one.
     */
    private Map<Integer, Map<String, Double>> higherAnomalies = null;  // Positions in the signal corresponding to outliers

    /**
     * Set only by the List overload of detectOutlier, and left as it was when that call finds no
     * drop in the series.
     */
    private List<Double> previousDayPoints;

    //Outlier INFORMATION
    private double[] data;

    public double[][] getLowRankMatrix() {

        return lowRankMatrix;
    }

    public double[][] getSparseMatrix() {

        return sparseMatrix;
    }

    public double[][] getErrorMatrix() {

        return errorMatrix;
    }

    public double[][] getTransformationMatrix() {
        return transformationMatrix;
    }

    public List<Integer> getAnomalies() {

        return anomalies;
    }

    public Map<Integer, Map<String, Double>> getExplanation() {

        return explanation;
    }

    public Map<Integer, Map<String, Double>> getLowerAnomalies() {

        return lowerAnomalies;
    }

    public Map<Integer, Map<String, Double>> getHigherAnomalies() {

        return higherAnomalies;
    }

    public List<Double> getPreviousDayPoints() {

        return previousDayPoints;
    }

    /**
     * The unpadded series of the last detection, training points followed by query points.
     */
    public double[] getData() {
        return data;
    }

    /**
     *
     * Constructor to initialize the RPCA parameters.
     *
     * @param rpcaParameters parameters required for the algorithm.
     * @throws Exception throws Exception
     */
    public OutlierDetector(RPCAParameters rpcaParameters) throws Exception {
        // Failing here keeps every later call from reading a null parameter object.
        if (rpcaParameters == null) {
            throw new Exception("RpcaParameters cannot be null. Specify the necessary parameters.");
        }
        this.rpcaParameters = rpcaParameters;
    }

    // Create a model 
    public String createModel(String modelDirectoryPath, double[] trainPoints) throws Exception {
        // All three overloads pass exactly one data source and leave the others null.
        return createModel(modelDirectoryPath, trainPoints, null, null, null);
    }

    public String createModel(String modelDirectoryPath, List<Double> trainList) throws Exception {
        return createModel(modelDirectoryPath, null, trainList, null, null);
    }

    public String createModel(String modelDirectoryPath, String trainingFilePath, String delimiter) throws Exception {
        return createModel(modelDirectoryPath, null, null, trainingFilePath, delimiter);
    }

    public String createModel(String modelDirectoryPath, double[] trainPoints, List<Double> trainList, String trainingFilePath, String delimiter) throws Exception {

        // The helper creates a fresh directory and returns its name, which becomes the model id
        // and also the base name of the data file.
        String modelId = Utils.createModelDirectory(modelDirectoryPath);
        String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + modelId + ".csv";
        writeTrainingDataToFile(modelId, modelPath, trainingFilePath, trainPoints, trainList, delimiter);
        return modelId;
    }

    public void writeTrainingDataToFile(String modelId, String path, String trainingFilePath, double[] trainPoints, List<Double> trainList, String delimiter) throws Exception {
        // Source precedence is a non-empty array, then a list, then a file path; the data file is
        // written before Redis is touched, so the model exists even when Redis fails.
        if (Utils.hasValue(trainPoints)) {
            Utils.writeArrayToFile(trainPoints, path);
        } else if (trainList != null) {
            Utils.writeListAsFile(trainList, path);
        } else if (trainingFilePath != null) {
            Utils.copyFile(trainingFilePath, path);
        } else {
            throw new Exception("No training data.");
        }

        // Store the training data in Redis
        RedisParameters redisParams = rpcaParameters.getRedisParams();

        // The Redis copy follows the same source precedence as the file write above.
        if (redisParams.isEnableRedis()) {
            String[] listData = null;
            if (Utils.hasValue(trainPoints)) {
                listData = Utils.convertDoubleArrayToString(trainPoints);
            } else if (trainList != null) {
                listData = Utils.convertDoubleListToString(trainList);
            } else if (trainingFilePath != null) {
                // A training file is parsed again here because only its copy, not its values, was
                // needed for the file step.
                trainList = Utils.convertFileToDoubleList(trainingFilePath);
                listData = Utils.convertDoubleListToString(trainList);
            }
            String filename = Paths.get(path).getFileName().toString();
            // The tag is the file name with the first match of the model id removed, e.g. id m1
            // and file m1.csv give the tag .csv; id and tag together name the Redis list.
            String modelTag = filename.replaceFirst(modelId, "");

            try {

                // A Redis failure is only logged; callers still get the model id.
                RedisCache.addListItems(modelId, modelTag, listData, redisParams.getRedisDatabase(), redisParams.getRedisPassword());
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "{0}#{1} key could not be updated in Redis.", new Object[]{modelId, modelTag});
            }
        }
    }

    //update model
    public void updateModel(String modelId, String modelDirectoryPath, double[] updatePoints) throws Exception {

        updateModel(modelId, modelDirectoryPath, updatePoints, null, null, null);
    }

    public void updateModel(String modelId, String modelDirectoryPath, List<Double> updateList) throws Exception {

        updateModel(modelId, modelDirectoryPath, null, updateList, null, null);
    }

    public void updateModel(String modelId, String modelDirectoryPath, String updateFilePath, String delimiter) throws Exception {

        updateModel(modelId, modelDirectoryPath, null, null, updateFilePath, delimiter);

    }

    public void updateModel(String modelId, String modelDirectoryPath, double[] updatePoints, List<Double> updateList, String updateFilePath, String delimiter) throws Exception {

        String dataPath = modelDirectoryPath + File.separator + modelId + File.separator + modelId + ".csv";

        updateDataFile(dataPath, updatePoints, updateList, updateFilePath, delimiter, modelId);
    }

    public void updateDataFile(String dataPath, double[] updatePoints, List<Double> updateList, String updateFilePath, String delimiter, String modelId) throws Exception {
        List<Double> data;

        // Update precedence is a non-empty array, then a file, then the given list; with none of
        // them the call fails before any storage is touched.
        if (Utils.hasValue(updatePoints)) {
            updateList = DoubleStream.of(updatePoints).boxed().collect(Collectors.toList());

        } else if (updateFilePath != null) {
            updateList = Utils.convertFileToDoubleList(updateFilePath);
        } else if (!Utils.hasValue(updateList)) {
            throw new Exception("No data to update the model.");
        }

        RedisParameters redisParams = rpcaParameters.getRedisParams();

        boolean keyNotFound = false;
        boolean redisEnabled = redisParams.isEnableRedis();
        int window = rpcaParameters.getWindow();

        String filename = Paths.get(dataPath).getFileName().toString();
        String modelTag = filename.replaceFirst(modelId, "");
        // Redis is appended to only when the list already has entries; an empty or missing list,
        // or any Redis error, sets keyNotFound so the file path below rebuilds the window.
        if (redisEnabled) {
            String[] listData = Utils.convertDoubleListToString(updateList);

            try {
                if (RedisCache.getListSize(modelId, modelTag, redisParams.getRedisDatabase(), redisParams.getRedisPassword()) == 0) {
                    keyNotFound = true;
                    LOGGER.log(Level.INFO, "{0}#{1} key could not be found in Redis.", new Object[]{modelId, modelTag});
                } else {

                    RedisCache.addListItems(modelId, modelTag, listData, redisParams.getRedisDatabase(), redisParams.getRedisPassword());
                    long length = RedisCache.getListSize(modelId, modelTag, redisParams.getRedisDatabase(), redisParams.getRedisPassword());
                    // The range passed covers the last window entries, e.g. length 105 and window
                    // 100 give 5 to 104.
                    if (length > window) {
                        RedisCache.trimList(modelId, modelTag, length - window, length - 1, redisParams.getRedisDatabase(), redisParams.getRedisPassword());
                    }
                    // The file is rewritten from the Redis list so both stores hold the same
                    // window.
                    Utils.writeListAsFile(dataPath, RedisCache.getList(modelId, modelTag, redisParams.getRedisDatabase(), redisParams.getRedisPassword()));
                }

            } catch (Exception e) {
                LOGGER.log(Level.INFO, "{0}#{1} key could not be updated in Redis.", new Object[]{modelId, modelTag});
                keyNotFound = true;
            }

        }

        // Fallback path: the file history plus the update points, cut to the newest window values
        // before being written to the file and, if enabled, to Redis.
        if (keyNotFound || !redisEnabled) {
            data = Utils.convertFileToDoubleList(dataPath);
            data.addAll(updateList);
            if (data.size() <= window) {
                Utils.writeListAsFile(data, dataPath);
                if (redisEnabled) {
                    String[] listData = Utils.convertDoubleListToString(data);
                    try {
                        // Replaces the Redis list with the file contents, so a list that the
                        // Redis path above already appended to is not appended to twice.
                        RedisCache.clearAndAddItems(modelId, modelTag, listData, redisParams.getRedisDatabase(), redisParams.getRedisPassword());
                    } catch (Exception e) {
                        LOGGER.log(Level.INFO, "{0}#{1} key could not be updated in Redis.", new Object[]{modelId, modelTag});
                    }
                }
            } else {

                // With window 100 and 105 values this keeps positions 5 to 104, the newest 100.
                List<Double> newData = data.subList(data.size() - window, data.size());
                Utils.writeListAsFile(newData, dataPath);
                if (redisEnabled) {
                    String[] listData = Utils.convertDoubleListToString(newData);
                    try {
                        RedisCache.clearAndAddItems(modelId, modelTag, listData, redisParams.getRedisDatabase(), redisParams.getRedisPassword());
                    } catch (Exception e) {
                        LOGGER.log(Level.INFO, "{0}#{1} key could not be updated in Redis.", new Object[]{modelId, modelTag});
                    }
                }
            }

        }

    }

    public void runModel(String modelId, String modelDirectoryPath, double queryValue, boolean redisUp) throws Exception {
        // Single-value queries go through the overload that reads the history and merges the value
        // with the last training point.
        runModel(modelId, modelDirectoryPath, queryValue, null, redisUp);
    }

    public void runModel(String modelId, String modelDirectoryPath, List<Double> queryList, boolean redisUp) throws Exception {
        runModel(modelId, modelDirectoryPath, queryList, null, null, redisUp);
    }

    public void runModel(String modelId, String modelDirectoryPath, String queryFilePath, String delimiter, boolean redisUp) throws Exception {
        runModel(modelId, modelDirectoryPath, null, queryFilePath, delimiter, redisUp);
    }

    public void runModel(String modelId, String modelDirectoryPath, List<Double> queryList, String queryFilePath, String delimiter, boolean redisUp) throws Exception {

        String dataPath = modelDirectoryPath + File.separator + modelId + File.separator + modelId + ".csv";

        runModel(dataPath, queryList, queryFilePath, delimiter, modelId, redisUp);
    }

    /**
     * Runs detection for a list of query points and then stores history plus queries, trimmed to
     * the window.
     */
    public void runModel(String dataPath, List<Double> queryList, String queryFilePath, String delimiter, String modelId, boolean redisUp) throws Exception {

        int window = rpcaParameters.getWindow();
        boolean keyNotFound = false;
        List<Double> data = null;
        // A non-empty query list wins; otherwise the query file is read, and with neither the call
        // fails before any storage is read.
        if (!Utils.hasValue(queryList)) {
            if (queryFilePath != null) {
                queryList = Utils.convertFileToDoubleList(queryFilePath);
            } else {
                throw new Exception("Both querySequences and queryFilePath are null!!");
            }
        }
        String filename = Paths.get(dataPath).getFileName().toString();
        String modelTag = filename.replaceFirst(modelId, "");
        RedisParameters redisParams = rpcaParameters.getRedisParams();
        // Redis is read only when it is both enabled in the parameters and reported up by the
        // caller; an empty list or any Redis error falls back to the file.
        if (redisParams.isEnableRedis() && redisUp) {
            try {
                List<String> modelData = RedisCache.getList(modelId, modelTag, redisParams.getRedisDatabase(), redisParams.getRedisPassword());
                if (modelData == null || modelData.size() == 0) {
                    keyNotFound = true;
                    LOGGER.log(Level.INFO, "{0}#{1} key not found in Redis. Reading data from file", new Object[]{modelId, modelTag});
                } else {
                    data = Utils.convertStringListToDouble(modelData);
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "{0}#{1} key not found in Redis. Reading data from file", new Object[]{modelId, modelTag});
                keyNotFound = true;
            }
        }

        if (keyNotFound || !redisParams.isEnableRedis() || !redisUp) {
            data = Utils.convertFileToDoubleList(dataPath);
            // Reset so that from here on the flag only records whether the Redis write-back
            // failed.
            keyNotFound = false;
        }
        // Counted before the queries are appended, so anomaly index 0 is the first query point.
        int trainingDataSize = data.size();
        data.addAll(queryList);
        // A detection failure propagates here, so nothing is written back for this call.
        detectOutlier(data, trainingDataSize);

        if (redisParams.isEnableRedis() && redisUp) {
            try {
                String[] listData = Utils.convertDoubleListToString(data);
                // The whole list is replaced before trimming, so Redis ends with the same values
                // the detection saw, cut to the window.
                RedisCache.clearAndAddItems(modelId, modelTag, listData, redisParams.getRedisDatabase(), redisParams.getRedisPassword());
                long length = RedisCache.getListSize(modelId, modelTag, redisParams.getRedisDatabase(), redisParams.getRedisPassword());
                if (length > window) {
                    RedisCache.trimList(modelId, modelTag, length - window, length - 1, redisParams.getRedisDatabase(), redisParams.getRedisPassword());
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "{0}#{1} key could not be updated in Redis.", new Object[]{modelId, modelTag});
                keyNotFound = true;
            }
        }

        // The file is written only when Redis was not used or its write-back failed; after a
        // successful Redis write the file keeps its older contents.
        if (keyNotFound || !redisParams.isEnableRedis() || !redisUp) {
            if (data.size() <= window) {
                Utils.writeListAsFile(data, dataPath);
            } else {
                List<Double> newData = data.subList(data.size() - window, data.size());
                Utils.writeListAsFile(newData, dataPath);
            }
        }

    }

    public void runModel(String modelId, String modelDirectoryPath, double queryValue, String delimiter, boolean redisUp) throws Exception {

        String dataPath = modelDirectoryPath + File.separator + modelId + File.separator + modelId + ".csv";

        runModel(dataPath, queryValue, delimiter, modelId, redisUp);
    }

    /**
     * Handles one query value, which is merged with the last stored point in one of two ways
     * depending on the parameters.
     */
    public void runModel(String dataPath, double queryValue, String delimiter, String modelId, boolean redisUp) throws Exception {

        String filename = Paths.get(dataPath).getFileName().toString();
        String modelTag = filename.replaceFirst(modelId, "");
        int window = rpcaParameters.getWindow();
        boolean keyNotFound = false;
        RedisParameters redisParams = rpcaParameters.getRedisParams();
        boolean redisEnabled = redisParams.isEnableRedis();

        List<Double> data = null;

        if (redisEnabled && redisUp) {
            try {
                List<String> modelData = RedisCache.getList(modelId, modelTag, redisParams.getRedisDatabase(), redisParams.getRedisPassword());
                if (modelData == null || modelData.size() == 0) {
                    keyNotFound = true;
                    LOGGER.log(Level.INFO, "{0}#{1} key not found in Redis. Reading data from file", new Object[]{modelId, modelTag});
                } else {
                    data = Utils.convertStringListToDouble(modelData);
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "{0}#{1} key not found in Redis. Reading data from file", new Object[]{modelId, modelTag});
                keyNotFound = true;
            }
        }

        if (keyNotFound || !redisEnabled || !redisUp) {
            data = Utils.convertFileToDoubleList(dataPath);
            keyNotFound = false;
        }

        int trainingDataSize = data.size();
        boolean checkLastValue = rpcaParameters.isCheckLastValue();
        boolean incrementLastValue = rpcaParameters.isIncrementLastValue();

        // With no history the query is simply appended and all of it counts as query data.
        if (trainingDataSize != 0) {

            Double lastTrainPoint = data.get(trainingDataSize - 1);
            // Double.toString gives forms such as 12.5, so element 0 is the integer part and
            // element 1 the fractional digits.
            String[] lastValueArray = lastTrainPoint.toString().split("\\.");
            String[] queryValueArray = String.valueOf(queryValue).split("\\.");

            // When the fractional digits match, the last point is replaced by the sum of both
            // integer parts with that fraction, e.g. last 12.5 and query 3.5 give 15.5; the prefix
            // shrinks by one so the merged point is scored as the query.
            if (incrementLastValue) {
                if (lastValueArray[1].equals(queryValueArray[1])) { //Same fractional part
                    data.remove(trainingDataSize - 1);
                    int last = Integer.parseInt(lastValueArray[0]);
                    int query = Integer.parseInt(queryValueArray[0]);
                    String lastValue = (last + query) + "." + queryValueArray[1];
                    data.add(Double.parseDouble(lastValue));
                    trainingDataSize--;
                } else {
                    // Different fractional digits leave the last point alone and append the query
                    // as a new point.
                    data.add(queryValue);
                }

            } else {

                // An identical repeated value ends the call without detection or storage, so the
                // getters keep the previous results.
                if (checkLastValue && lastTrainPoint.equals(queryValue)) {
                    return;
                }
                // remove last element of training data and add last point after training concatenated with query point
                data.remove(trainingDataSize - 1);
                // E.g. last 12.7 and query 3.2 leave the series ending 12.0, 3.0; the prefix size
                // is unchanged, so 3.0 is query index 0.
                data.add(Double.parseDouble(lastValueArray[0]));
                data.add(Double.parseDouble(queryValueArray[0]));

            }
        } else {
            data.add(queryValue);
        }
        detectOutlier(data, trainingDataSize);
        // The integer-only query point is swapped back for the full query value before storage,
        // while the truncated last training point stays truncated in the stored history.
        if (!incrementLastValue) {
            data.remove(data.size() - 1);
            data.add(queryValue);
        }

        if (redisEnabled && redisUp) {
            try {
                String[] listData = Utils.convertDoubleListToString(data);
                RedisCache.clearAndAddItems(modelId, modelTag, listData, redisParams.getRedisDatabase(), redisParams.getRedisPassword());
                long length = RedisCache.getListSize(modelId, modelTag, redisParams.getRedisDatabase(), redisParams.getRedisPassword());
                if (length > window) {
                    RedisCache.trimList(modelId, modelTag, length - window, length - 1, redisParams.getRedisDatabase(), redisParams.getRedisPassword());
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "{0}#{1} key could not be updated in Redis.", new Object[]{modelId, modelTag});
                keyNotFound = true;
            }
        }

        // As in the list variant, the file is updated only when Redis was not used or its
        // write-back failed.
        if (keyNotFound || !redisEnabled || !redisUp) {
            if (data.size() <= window) {
                Utils.writeListAsFile(data, dataPath);
            } else {
                List<Double> newData = data.subList(data.size() - window, data.size());
                Utils.writeListAsFile(newData, dataPath);
            }
        }
    }

    /**
     * Function to create a 2D matrix from 1D array.
     *
     * @param x Input array
     * @param rows Rows of the output matrix
     * @param cols Columns of the output matrix
     * @return input2DArray Output Matrix
     */
    public double[][] VectorToMatrix(double[] x, int rows, int cols) {
        // Cells are filled column by column: value n goes to row n % rows and column n / rows,
        // e.g. rows 3 and n 7 give row 1, column 2. Cells past x.length stay 0, and x must not be
        // longer than rows * cols.
        double[][] input2DArray = new double[rows][cols];

        for (int n = 0; n < x.length; n++) {
            int i = (n % rows);
            int j = n / rows;

            input2DArray[i][j] = x[n];
        }
        return input2DArray;
    }

    public void detectOutlier(String inputFile, int trainingDataSize) throws Exception {
        // Expects one number per line. Any read, parse or detection failure is thrown to the
        // caller.
        try (BufferedReader input = new BufferedReader(new FileReader(inputFile))) {
            String line;
            ArrayList<Double> data = new ArrayList<>();
            while ((line = input.readLine()) != null) {

                // Blank or non-numeric lines raise NumberFormatException, which is wrapped below.
                data.add(Double.parseDouble(line));
            }

            detectOutlier(data, trainingDataSize);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Detects outliers and collects the points of the last complete
     * non-decreasing run before the most recent one.
     *
     * @param data Input Signal
     * @param trainingDataSize number of leading points that are training data
     */
    public void detectOutlier(List<Double> data, int trainingDataSize) throws Exception {

        // Detection on the array runs first, so a detection failure leaves previousDayPoints
        // untouched.
        double[] inputArray = data.stream().mapToDouble(Double::doubleValue).toArray();
        detectOutlier(inputArray, trainingDataSize);
        int size = data.size();
        int fromIndex = -1;
        int toIndex = -1;

        // Scans backward for the last drop; toIndex becomes the first index of the final
        // non-decreasing run.
        for (int i = size - 1; i > 0; i--) {

            if (data.get(i - 1) > data.get(i)) {
                toIndex = i;
                break;
            }
        }

        if (toIndex > 1) {
            // A second backward scan finds the drop before that run, e.g. [1,2,3,1,2,4,0,5] gives
            // toIndex 6 and fromIndex 3, so the collected points are 1, 2 and 4.
            for (int i = toIndex - 1; i > 0; i--) {

                if (data.get(i - 1) > data.get(i)) {
                    fromIndex = i;
                    break;
                }

            }
            // No earlier drop means the previous run started at the first point.
            if (fromIndex == -1) {
                fromIndex = 0;
            }

            previousDayPoints = new ArrayList<>(data.subList(fromIndex, toIndex));
        } else if (toIndex == 1) {
            previousDayPoints = new ArrayList<>();
            previousDayPoints.add(data.get(0));
        }
    }

    /**
     * Function to detect outliers
     *
     * @param data Input Signal
     */
    public void detectOutlier(double[] data, int trainingDataSize) throws Exception {

        // Keeps the unpadded series for getData; padding is applied to a separate array.
        this.data = data;

        try {

            int nRows = rpcaParameters.getnRows();
            // Zero rows means one column holding the whole series; an empty series then divides by
            // zero, and the failure is rethrown as a wrapped Exception.
            if (nRows == 0) {
                nRows = data.length;
            }

            int size = data.length;
            // nCols is the ceiling of size / nRows, e.g. 50 values with 24 rows give 3 columns and
            // 72 cells, 22 of them zero padding.
            int nCols = (size / nRows);
            if (size % (nRows) != 0) {
                nCols = nCols + 1;
            }

            double[] inputArray = new double[nRows * nCols];

            // Adding padding to align the array along given dimensions
            int inputArraySize = inputArray.length;
            for (int n = 0; n < inputArraySize; n++) {
                if (n < size) {
                    inputArray[n] = data[n];
                } else {
                    inputArray[n] = 0.0;
                }
            }

            // The working copy is transformed, while inputArray keeps the raw padded values needed
            // for actual values and for undoing differencing.
            double[] inputArrayTransformed = new double[inputArraySize];
            System.arraycopy(inputArray, 0, inputArrayTransformed, 0, inputArraySize);

            if (spenalty == 0.0) {
                lpenalty = lPENALTY_DEFAULT_NO_DIFF;
                spenalty = sPENALTY_DEFAULT_NO_DIFF / Math.sqrt(Math.max(nCols, nRows));
            }

            boolean doADFT = rpcaParameters.isDoADFT();
            boolean forceDiff = rpcaParameters.isForceDiff();
            double threshold = rpcaParameters.getThreshold();

            AugmentedDickeyFuller dickeyFullerTest
                    = new AugmentedDickeyFuller(inputArray);
            // forceDiff takes precedence and skips the test; with only doADFT, differencing is
            // used only when the test says the series needs it.
            if (forceDiff) {
                dickeyFullerTest.computeDiff();
                inputArrayTransformed = dickeyFullerTest.getZeroPaddedDiff();

            } else if (doADFT) {
                dickeyFullerTest.AugmentedDickeyFullerTest();

                if (dickeyFullerTest.isNeedsDiff()) {
                    inputArrayTransformed = dickeyFullerTest.getZeroPaddedDiff();
                }
            }

            // Mean and sample variance include the zero padding and, if chosen, the differenced
            // values; if every value equals the mean, stdev is 0 and each standardized value
            // becomes NaN.
            double mean = StatUtils.mean(inputArrayTransformed);

            // Calculate standard deviation
            double stdev = Math.sqrt(StatUtils.variance(inputArrayTransformed, mean));

            int inputArrayTransformedSize = inputArrayTransformed.length;
            // Normalize data
            for (int n = 0; n < inputArrayTransformedSize; n++) {

                inputArrayTransformed[n] = (inputArrayTransformed[n] - mean) / stdev;
            }

            double[][] input2DArray = VectorToMatrix(inputArrayTransformed, nRows, nCols);

            // The decomposition works on the standardized matrix, so its three outputs are in
            // standard units until rescaled below.
            RPCA rSVD = new RPCA(input2DArray, lpenalty, spenalty);
            double[][] outputE = rSVD.getErrorMatrix().getData();
            double[][] outputS = rSVD.getSparseMatrix().getData();
            double[][] outputL = rSVD.getLowRankMatrix().getData();

            // Convert back to the non-standardized version in ouput
            for (int i = 0; i < nRows; i++) {
                for (int j = 0; j < nCols; j++) {
                    outputL[i][j] = (outputL[i][j] * stdev) + mean;
                    outputS[i][j] = (outputS[i][j] * stdev);
                    outputE[i][j] = (outputE[i][j] * stdev);
                }
            }

            anomalies = new ArrayList<>();
            explanation = new LinkedHashMap<>();
            lowerAnomalies = new LinkedHashMap<>();
            higherAnomalies = new LinkedHashMap<>();
            List<Integer> falsePositives = new ArrayList<>();

            double expectedValue = 0.0;
            int previousIndex = -1;
            double filterBelow = rpcaParameters.getFilterBelow();

            // Columns outer and rows inner visit cells in series order, matching the fill in
            // VectorToMatrix, so anomalies are added with increasing index, which the
            // consecutive-index check below depends on.
            for (int i = 0; i < nCols; i++) {
                for (int j = 0; j < nRows; j++) {
                    if (Math.abs(outputS[j][i]) > threshold) {
                        int position = i * nRows + j;

                        int anomalyIndex = position - trainingDataSize;
                        // Padding cells (position at or past size) and training points are never
                        // reported.
                        if (position < size && position >= trainingDataSize) {

                            Map<String, Double> predictions = new LinkedHashMap<>();

                            // The prediction is low-rank plus error; when the series was
                            // differenced, the previous raw value is added to turn a predicted
                            // change back into a level, and position 0 uses its own value.
                            expectedValue = outputL[j][i] + outputE[j][i];
                            if (doADFT == false) {
                                if (forceDiff == true) {
                                    if (position == 0) {
                                        expectedValue += inputArray[position];
                                    } else {
                                        expectedValue += inputArray[position - 1];
                                    }
                                }
                            } else {
                                if (dickeyFullerTest.isNeedsDiff() == true || forceDiff == true) {
                                    if (position == 0) {
                                        expectedValue += inputArray[position];
                                    } else {
                                        expectedValue += inputArray[position - 1];
                                    }
                                }
                            }
                            double actualValue = inputArray[position];

                            // The deviation is relative to the expected value, e.g. expected 100
                            // and actual 130 give 30, which passes a filterBelow of 0.2; an
                            // expected value of 0 gives infinity or NaN, and NaN never passes.
                            double deviationPercentage = Math.abs((expectedValue - actualValue) / expectedValue) * 100.0;
                            if (deviationPercentage > (filterBelow * 100.0)) {

                                anomalies.add(anomalyIndex);
                                predictions.put("Expected", expectedValue);
                                predictions.put("Actual", actualValue);
                                predictions.put("Difference", Math.abs(expectedValue - actualValue));
                                predictions.put("DeviationPercentage", deviationPercentage);
                                explanation.put(anomalyIndex, predictions);
                                if (actualValue > expectedValue) {
                                    higherAnomalies.put(anomalyIndex, predictions);
                                } else if (actualValue < expectedValue) {
                                    lowerAnomalies.put(anomalyIndex, predictions);
                                }
                            }

                            // This check runs for every point over the threshold, even one the
                            // deviation filter dropped.
                            previousIndex = anomalyIndex - 1;

                            // For consecutive flagged indices only the newest is kept as a false
                            // positive, e.g. a run 5, 6, 7 marks 6 and then replaces it with 7, so
                            // 5 and 6 stay anomalies; a pair 5, 6 drops 6.
                            if (anomalies.contains(previousIndex)) {
                                if (falsePositives.contains(previousIndex)) {
                                    // The Integer cast makes List.remove delete by value, not by
                                    // position.
                                    falsePositives.remove((Integer) previousIndex);
                                }
                                falsePositives.add(anomalyIndex);
                            }
                        }

                    }

                }
            }

            if (Utils.hasValue(falsePositives)) {
                for (Integer falsePositive : falsePositives) {
                    // falsePositive is an Integer, so this also removes by value; an index never
                    // added is simply not found.
                    anomalies.remove(falsePositive);
                    explanation.remove(falsePositive);
                    if (higherAnomalies.containsKey(falsePositive)) {
                        higherAnomalies.remove(falsePositive);
                    }
                    if (lowerAnomalies.containsKey(falsePositive)) {
                        lowerAnomalies.remove(falsePositive);
                    }
                }
            }

            //Model
            this.transformationMatrix = input2DArray;
            // The model matrices are replaced only after a complete run.
            this.errorMatrix = outputE;
            this.lowRankMatrix = outputL;
            this.sparseMatrix = outputS;
            //Model
        } catch (Exception e) {
            // Any failure is thrown to the caller, so runModel stores nothing for this call.
            throw new Exception(e);
        }

    }

}
