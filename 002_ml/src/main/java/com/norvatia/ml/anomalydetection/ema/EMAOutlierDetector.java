package com.norvatia.ml.anomalydetection.ema;

import com.norvatia.ml.anomalydetection.ema.EMAParameters.Period;
import com.norvatia.ml.cache.redis.RedisCache;
import com.norvatia.ml.cache.redis.RedisParameters;
import com.norvatia.ml.utils.Utils;

import java.io.File;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class representing the Exponential Moving Average (EMA) based outlier
 * detector. This outlier detector is meant for handling seasonality in data.
 * The outlier detector takes data and calculate the interval, daily and monthly
 * EMA, variance and thresholds. Using these thresholds it keeps track of
 * anomalies in data.
 * 
 * @see EMAParameters
 * @see ExponentialMovingAverage
 */
public class EMAOutlierDetector {

	private static final Logger LOGGER = Logger.getLogger(EMAOutlierDetector.class.getName());

	/**
	 * EMA parameters
	 */
	private EMAParameters parameters;

	/**
	 * Map of anomalies
	 */
	private Map<Integer, Map<String, String>> anomalies;

	/**
	 * Constructor - Initializes the EMA parameters and settings
	 * 
	 * @param parameters an object of type {@link EMAParameters}.
	 * @throws Exception If parameters are not specified
	 */
	public EMAOutlierDetector(EMAParameters parameters) throws Exception {

		// Every other method reads fields of parameters without a null check, so a null is refused
		// here.
		if (parameters == null) {
			throw new Exception("Parameters for EMA are not specified");
		}
		this.parameters = parameters;
	}

	/**
	 * This method is used to get the EMA parameters.
	 * 
	 * @return The EMA parameters as an object of type {@link EMAParameters}.
	 */
	public EMAParameters getParameters() {
		return this.parameters;
	}

	/**
	 * This method is used to get the map of anomalies.
	 * 
	 * @return The map of anomalies.
	 */
	public Map<Integer, Map<String, String>> getAnomalies() {
		return this.anomalies;
	}

	/**
	 * This method is used to create a model using a training file.
	 * 
	 * @param trainingFilePath   A string containing the path of the training data
	 *                           file.
	 * @param delimiter          A string specifying the delimiter.
	 * @param modelDirectoryPath A string specifying the path of the model
	 *                           directory.
	 * @return The model id of the saved model.
	 * @throws Exception if the model creation or storing fails.
	 */
	public String createModel(String trainingFilePath, String delimiter, String modelDirectoryPath) throws Exception {
		return createModel(Utils.convertFileToList(trainingFilePath), delimiter, modelDirectoryPath);
	}

	/**
	 * This method is used to create a model using a list of training points.
	 * 
	 * @param trainingPoints     A list containing the training points.
	 * @param delimiter          A string specifying the delimiter.
	 * @param modelDirectoryPath A string specifying the path of the model
	 *                           directory.
	 * @return The model id of the saved model.
	 * @throws Exception if the model creation or storing fails.
	 */
	public String createModel(List<String> trainingPoints, String delimiter, String modelDirectoryPath)
			throws Exception {

		String modelId = Utils.createModelDirectory(modelDirectoryPath);
		String fileName = "EMAModel.ser";
		String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + fileName;

		int aggregationInterval = parameters.getAggregationInterval();
		String timestampPattern = parameters.getTimestampPattern();
		int noOfPoints = parameters.getNoOfPoints();
		ZoneId zoneId = parameters.getZoneId();
		RedisParameters redisParams = parameters.getRedisParams();

		EMAModel model = processTimestamps(trainingPoints, delimiter, aggregationInterval, noOfPoints, timestampPattern,
				zoneId);

		if (model == null) {
			throw new Exception("Model creation failed. EMA Model is null!");
		}

		// The last line of the list becomes the model's last timestamp, whatever order the lines
		// are in. An empty list throws IndexOutOfBoundsException here.
		String[] values = trainingPoints.get(trainingPoints.size() - 1).split(delimiter);
		if (timestampPattern == null) {
			// Without a pattern the first field is epoch milliseconds and is stored as is.
			model.setLastTimestamp(Long.parseLong(values[0]));
		} else {
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern(timestampPattern);
			LocalDateTime date = LocalDateTime.parse(values[0], formatter);
			// With a pattern the time is resolved in zoneId and kept to whole seconds, then scaled
			// to milliseconds.
			model.setLastTimestamp(date.atZone(zoneId).toEpochSecond() * 1000);
		}

		// The disk copy is written before Redis. A failed Redis push is only logged, and the model
		// id is still returned.
		Utils.writeObjectIntoDisk(model, modelPath);

		if (redisParams.isEnableRedis()) {
			try {
				RedisCache.pushModel(modelId, fileName, model, redisParams.getRedisDatabase(),
						redisParams.getRedisPassword());
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "{0}#{1} key could not be updated in Redis.", new Object[] { modelId, fileName });
			}
		}

		return modelId;
	}

	/**
	 * This method is used to run a model using a list of query points.
	 * 
	 * @param queryPoints        A list containing the query points.
	 * @param delimiter          A string specifying the delimiter.
	 * @param modelDirectoryPath A string specifying the path of the model
	 *                           directory.
	 * @param modelId            A string specifying the model id.
	 * @param redisUp            A boolean representing whether need to access
	 *                           Redis or not.
	 * @return A list of anomalies.
	 * @throws Exception if the reading or updating of model fails.
	 */
	public List<Map<Integer, Map<String, String>>> runModel(List<String> queryPoints, String delimiter,
			String modelDirectoryPath, String modelId, boolean redisUp) throws Exception {

		String fileName = "EMAModel.ser";
		String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + fileName;

		int aggregationInterval = parameters.getAggregationInterval();
		String timestampPattern = parameters.getTimestampPattern();
		int noOfPoints = parameters.getNoOfPoints();
		ZoneId zoneId = parameters.getZoneId();
		RedisParameters redisParams = parameters.getRedisParams();

		boolean redisEnabled = redisParams.isEnableRedis();
		boolean keyNotFound = false;

		EMAModel model = null;

		if (redisEnabled && redisUp) {
			try {
				model = (EMAModel) RedisCache.getModel(modelId, fileName, redisParams.getRedisDatabase(),
						redisParams.getRedisPassword());
				if (model == null) {
					LOGGER.log(Level.INFO, "{0}#{1} key was not found in Redis.", new Object[] { modelId, fileName });
					keyNotFound = true;
				}
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "{0}#{1} key was not found in Redis.", new Object[] { modelId, fileName });
				keyNotFound = true;
			}
		}

		// The disk copy is read when Redis is off, not requested through redisUp, missing the key,
		// or failing. keyNotFound is then cleared, so below it only marks a failed push.
		if (keyNotFound || !redisEnabled || !redisUp) {
			model = (EMAModel) Utils.readObjectFromDisk(modelPath);
			keyNotFound = false;
		}

		long lastTimestamp = model.getLastTimestamp();

		List<Map<Integer, Map<String, String>>> outliers = new ArrayList<>();

		for (int i = 0; i < queryPoints.size(); i++) {

			String[] values = queryPoints.get(i).split(delimiter);
			LocalDateTime data = getDate(values[0], timestampPattern, zoneId);
			long dataTimestamp = data.atZone(zoneId).toEpochSecond() * 1000;

			// The step is in milliseconds, so 15 minutes gives 15 * 60 * 1000 = 900000.
			long aggregationStep = aggregationInterval * 60 * 1000;

			// The first slot expected after the stored last timestamp.
			lastTimestamp += aggregationStep;

			// Each missing step is fed as a 0.0 value, so the averages decay across gaps. For
			// example, last 10:00 with a 15-minute step and a point at 10:45 feeds zeros at 10:15
			// and 10:30, then the real value at 10:45. A point at or before last + step gets no
			// fill.
			while (lastTimestamp < dataTimestamp) {
				processTimestamp(LocalDateTime.ofInstant(Instant.ofEpochMilli(lastTimestamp), zoneId), 0.0,
						aggregationInterval, noOfPoints, model);
				lastTimestamp += aggregationStep;
			}

			// Anomalies from the filled zero points are discarded. Only the real point's result is
			// returned.
			Map<Integer, Map<String, String>> anomalies = processTimestamp(data, Double.parseDouble(values[1]),
					aggregationInterval, noOfPoints, model);
			if (anomalies != null) {
				outliers.add(anomalies);
			}
			// The next gap is measured from this point, not from the last filled slot.
			lastTimestamp = dataTimestamp;
		}
		model.setLastTimestamp(lastTimestamp);

		if (redisEnabled && redisUp) {
			try {
				RedisCache.pushModel(modelId, fileName, model, redisParams.getRedisDatabase(),
						redisParams.getRedisPassword());
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "{0}#{1} key could not be updated in Redis.", new Object[] { modelId, fileName });
				keyNotFound = true;
			}
		}

		// The disk file is written only when Redis is not in use or the push failed. After a
		// successful push the disk copy keeps the older state.
		if (keyNotFound || !redisEnabled || !redisUp) {
			Utils.writeObjectIntoDisk(model, modelPath);
		}
		return outliers;

	}

	/**
	 * This method is used to run a model using a single query point.
	 * 
	 * @param queryPoint         A string containing the query point.
	 * @param delimiter          A string specifying the delimiter.
	 * @param modelDirectoryPath A string specifying the path of the model
	 *                           directory.
	 * @param modelId            A string specifying the model id.
	 * @param redisUp            A boolean representing whether need to access
	 *                           Redis or not.
	 * @return A map of anomalies, or null if there are none.
	 * @throws Exception if the reading or updating of model fails.
	 */
	public Map<Integer, Map<String, String>> runModel(String queryPoint, String delimiter, String modelDirectoryPath,
			String modelId, boolean redisUp) throws Exception {

		String fileName = "EMAModel.ser";
		String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + fileName;
		int aggregationInterval = parameters.getAggregationInterval();
		String timestampPattern = parameters.getTimestampPattern();
		int noOfPoints = parameters.getNoOfPoints();
		ZoneId zoneId = parameters.getZoneId();
		RedisParameters redisParams = parameters.getRedisParams();

		boolean redisEnabled = redisParams.isEnableRedis();
		boolean keyNotFound = false;

		EMAModel model = null;

		if (redisEnabled && redisUp) {
			try {
				model = (EMAModel) RedisCache.getModel(modelId, fileName, redisParams.getRedisDatabase(),
						redisParams.getRedisPassword());
				if (model == null) {
					LOGGER.log(Level.INFO, "{0}#{1} key was not found in Redis.", new Object[] { modelId, fileName });
					keyNotFound = true;
				}
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "{0}#{1} key was not found in Redis.", new Object[] { modelId, fileName });
				keyNotFound = true;
			}
		}

		if (keyNotFound || !redisEnabled || !redisUp) {
			model = (EMAModel) Utils.readObjectFromDisk(modelPath);
			keyNotFound = false;
		}

		long lastTimestamp = model.getLastTimestamp();

		String[] values = queryPoint.split(delimiter);
		LocalDateTime data = getDate(values[0], timestampPattern, zoneId);
		long dataTimestamp = data.atZone(zoneId).toEpochSecond() * 1000;

		long aggregationStep = aggregationInterval * 60 * 1000;

		// The same gap filling as the list variant, for one point.
		lastTimestamp += aggregationStep;

		while (lastTimestamp < dataTimestamp) {
			processTimestamp(LocalDateTime.ofInstant(Instant.ofEpochMilli(lastTimestamp), zoneId), 0.0,
					aggregationInterval, noOfPoints, model);
			lastTimestamp += aggregationStep;

		}

		Map<Integer, Map<String, String>> anomalies = processTimestamp(data, Double.parseDouble(values[1]),
				aggregationInterval, noOfPoints, model);

		// The point's own time is stored even when it is earlier than the previous last timestamp,
		// so the stored time can move back.
		model.setLastTimestamp(dataTimestamp);

		if (redisEnabled && redisUp) {
			try {
				RedisCache.pushModel(modelId, fileName, model, redisParams.getRedisDatabase(),
						redisParams.getRedisPassword());
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "{0}#{1} key could not be updated in Redis.", new Object[] { modelId, fileName });
				keyNotFound = true;
			}
		}

		if (keyNotFound || !redisEnabled || !redisUp) {
			Utils.writeObjectIntoDisk(model, modelPath);
		}
		return anomalies;
	}

	/**
	 * This method is used to update a model using a list of update points.
	 * 
	 * @param updatePoints       A list containing the update points.
	 * @param delimiter          A string specifying the delimiter.
	 * @param modelDirectoryPath A string specifying the path of the model
	 *                           directory.
	 * @param modelId            A string specifying the model id.
	 * @throws Exception if the reading or updating of model fails.
	 */
	public void updateModel(List<String> updatePoints, String delimiter, String modelDirectoryPath, String modelId)
			throws Exception {

		String fileName = "EMAModel.ser";
		String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + fileName;
		int aggregationInterval = parameters.getAggregationInterval();
		String timestampPattern = parameters.getTimestampPattern();
		int noOfPoints = parameters.getNoOfPoints();
		ZoneId zoneId = parameters.getZoneId();
		RedisParameters redisParams = parameters.getRedisParams();

		boolean redisEnabled = redisParams.isEnableRedis();
		boolean keyNotFound = false;
		EMAModel model = null;

		// Model updates ignore redisUp and go to Redis whenever it is enabled.
		if (redisEnabled) {
			try {
				model = (EMAModel) RedisCache.getModel(modelId, fileName, redisParams.getRedisDatabase(),
						redisParams.getRedisPassword());
				if (model == null) {
					LOGGER.log(Level.INFO, "{0}#{1} key was not found in Redis.", new Object[] { modelId, fileName });
					keyNotFound = true;
				}
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "{0}#{1} key was not found in Redis.", new Object[] { modelId, fileName });
				keyNotFound = true;
			}
		}

		if (keyNotFound || !redisEnabled) {
			model = (EMAModel) Utils.readObjectFromDisk(modelPath);
			keyNotFound = false;
		}

		long lastTimestamp = model.getLastTimestamp();

		for (String point : updatePoints) {

			String[] values = point.split(delimiter);
			LocalDateTime data = getDate(values[0], timestampPattern, zoneId);
			long dataTimestamp = data.atZone(zoneId).toEpochSecond() * 1000;

			long aggregationStep = aggregationInterval * 60 * 1000;

			lastTimestamp += aggregationStep;

			while (lastTimestamp < dataTimestamp) {
				processTimestamp(LocalDateTime.ofInstant(Instant.ofEpochMilli(lastTimestamp), zoneId), 0.0,
						aggregationInterval, noOfPoints, model);
				lastTimestamp += aggregationStep;
			}

			processTimestamp(data, Double.parseDouble(values[1]), aggregationInterval, noOfPoints, model);
			lastTimestamp = dataTimestamp;
		}

		model.setLastTimestamp(lastTimestamp);

		// Unlike runModel, the disk copy is always written before the Redis push.
		Utils.writeObjectIntoDisk(model, modelPath);

		if (redisEnabled) {
			try {
				RedisCache.pushModel(modelId, fileName, model, redisParams.getRedisDatabase(),
						redisParams.getRedisPassword());
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "{0}#{1} key could not be updated in Redis.", new Object[] { modelId, fileName });
				keyNotFound = true;
			}
		}
	}

	/**
	 * Private method which processes the input data. This method takes the data
	 * points and generates the monthly, daily and interval seasonal thresholds.
	 * These thresholds are then stored in a model.
	 * 
	 * @param points              A list containing the data points in string
	 *                            format.
	 * @param delimiter           A string specifying the delimiter used in the data
	 *                            points.
	 * @param aggregationInterval The aggregation interval considered in the
	 *                            algorithm
	 * @param noOfPoints          An integer specifying the number of previous
	 *                            points to consider for calculation.
	 * @param timestampPattern    A string containing the timestamp pattern.
	 * @param zoneId              An object of type {@link ZoneId}.
	 * @return an object of type {@link EMAModel}.
	 * @throws Exception if any of the sub methods fail.
	 */
	private static EMAModel processTimestamps(List<String> points, String delimiter, int aggregationInterval,
			int noOfPoints, String timestampPattern, ZoneId zoneId) throws Exception {

		EMAModel model = new EMAModel();
		double[] monthlyEMA = new double[12];
		double[] monthlyVariance = new double[12];
		double[] monthlyAggregate = new double[12];
		int[] monthlyLatestPeriod = new int[12];
		ExponentialMovingAverage[] monthlyEM = new ExponentialMovingAverage[12];

		double[] dailyEMA = new double[35];
		double[] dailyVariance = new double[35];
		double[] dailyAggregate = new double[35];
		int[] dailyLatestPeriod = new int[35];
		ExponentialMovingAverage[] dailyEM = new ExponentialMovingAverage[35];

		// Number of interval slots in a day. For example, a 15-minute aggregation gives 1440 / 15
		// = 96 slots, indexed 0..95.
		int noOfInterval = (24 * 60) / aggregationInterval;
		double[] intervalEMA = new double[noOfInterval];
		double[] intervalVariance = new double[noOfInterval];
		double[] intervalAggregate = new double[noOfInterval];
		int[] intervalLatestPeriod = new int[noOfInterval];
		ExponentialMovingAverage[] intervalEM = new ExponentialMovingAverage[noOfInterval];

		if (points == null) {
			throw new Exception("DataList is null!!");
		}
		if (aggregationInterval <= 0) {
			throw new Exception("Aggregation Interval must be > 0");
		}

		DateTimeFormatter formatter = null;
		if (timestampPattern != null)
			formatter = DateTimeFormatter.ofPattern(timestampPattern);

		LocalDateTime date = null;
		int year = -1;
		int month = -1;
		int day = -1;
		int hour = -1;
		int minute = -1;

		int dayIndex = -1;
		DayOfWeek dayOfWeek = null;
		long lastTimestamp = 0;
		// Computed in int arithmetic and then widened to long.
		long aggregationStep = aggregationInterval * 60 * 1000;

		for (int i = 0; i < points.size(); i++) {

			// Each point is "timestamp<delimiter>value". values[0] is the time and values[1] is
			// the numeric value.
			String[] values = points.get(i).split(delimiter);
			long currentTimestamp;
			if (formatter != null) {
				date = LocalDateTime.parse(values[0], formatter);
				currentTimestamp = date.atZone(zoneId).toEpochSecond() * 1000;
			} else {
				date = LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(values[0])), zoneId);
				currentTimestamp = Long.parseLong(values[0]);
			}
			// The first point seeds lastTimestamp, so no zeros are filled before it.
			if (i == 0) {
				lastTimestamp = currentTimestamp;
			}

			// Training fills gaps with 0.0 in the same way as runModel, so trained and live
			// averages decay alike. This includes the month, weekday-slot and interval keys of
			// each missing step.
			while (lastTimestamp < currentTimestamp) {
				LocalDateTime currentDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(lastTimestamp), zoneId);
				day = currentDate.getDayOfMonth() - 1;
				hour = currentDate.getHour();
				minute = currentDate.getMinute();
				month = currentDate.getMonthValue() - 1;
				dayOfWeek = currentDate.getDayOfWeek();
				year = currentDate.getYear();

				// The first visit to a slot creates its average seeded with the value. Later
				// visits update it. The period argument is the next coarser calendar unit: year
				// for months, month (1-12) for days, day of month (1-31) for intervals.
				if (monthlyEM[month] == null) {
					monthlyEM[month] = new ExponentialMovingAverage(noOfPoints, 0.0, Period.MONTHLY, year);
				} else {
					monthlyEM[month].updateEMA(0.0, year);
				}

				// The daily slot combines week-of-month and weekday. day / 7 gives 0..4 (days 1-7,
				// 8-14, ... 29-31), times 7, plus weekday 0..6 (Monday = 0), so the index falls in
				// 0..34, hence 35 slots. For example, Wednesday the 15th gives (14 / 7) * 7 + 3 -
				// 1 = 16.
				dayIndex = ((day / 7) * 7) + dayOfWeek.getValue() - 1;
				if (dailyEM[dayIndex] == null) {
					dailyEM[dayIndex] = new ExponentialMovingAverage(noOfPoints, 0.0, Period.DAILY, (month + 1));
				} else {
					dailyEM[dayIndex].updateEMA(0.0, (month + 1));
				}

				// Minute of day divided by the aggregation interval. For example, 23:45 with 15
				// minutes gives 1425 / 15 = 95.
				int interval = (hour * 60 + minute) / aggregationInterval;
				if (intervalEM[interval] == null) {
					// Interval averages use twice the window of the monthly and daily ones.
					intervalEM[interval] = new ExponentialMovingAverage(2 * noOfPoints, 0.0, Period.INTERVAL,
							(day + 1));
				} else {
					intervalEM[interval].updateEMA(0.0, (day + 1));
				}
				lastTimestamp += aggregationStep;
			}

			day = date.getDayOfMonth() - 1;
			hour = date.getHour();
			minute = date.getMinute();
			month = date.getMonthValue() - 1;
			dayOfWeek = date.getDayOfWeek();
			year = date.getYear();

			if (monthlyEM[month] == null) {
				monthlyEM[month] = new ExponentialMovingAverage(noOfPoints, Double.parseDouble(values[1]), Period.MONTHLY, year);
			} else {
				monthlyEM[month].updateEMA(Double.parseDouble(values[1]), year);
			}

			// The same 0..34 week-of-month and weekday index as in the gap loop.
			dayIndex = ((day / 7) * 7) + dayOfWeek.getValue() - 1;

			if (dailyEM[dayIndex] == null) {
				dailyEM[dayIndex] = new ExponentialMovingAverage(noOfPoints, Double.parseDouble(values[1]), Period.DAILY, (month + 1));
			} else {
				dailyEM[dayIndex].updateEMA(Double.parseDouble(values[1]), (month + 1));
			}

			int interval = (hour * 60 + minute) / aggregationInterval;
			if (intervalEM[interval] == null) {
				intervalEM[interval] = new ExponentialMovingAverage(2 * noOfPoints, Double.parseDouble(values[1]), Period.INTERVAL,
						(day + 1));
			} else {
				intervalEM[interval].updateEMA(Double.parseDouble(values[1]), (day + 1));
			}
			// The next expected slot. Any later point fills the gap up to it with zeros.
			lastTimestamp = currentTimestamp + aggregationStep;
		}

		for (int i = 0; i < monthlyEM.length; i++) {
			if (monthlyEM[i] != null) {
				monthlyEMA[i] = monthlyEM[i].getExpMovingAverage();
				monthlyVariance[i] = monthlyEM[i].getExpMovingVariance();
				monthlyAggregate[i] = monthlyEM[i].getAggregate();
				monthlyLatestPeriod[i] = monthlyEM[i].getLatestPeriod();
			} else {
				// Variance -1.0 marks a month with no training data. Daily and interval slots use
				// the same marker.
				monthlyEMA[i] = 0.0;
				monthlyVariance[i] = -1.0;
			}
		}

		for (int i = 0; i < dailyEM.length; i++) {
			if (dailyEM[i] != null) {
				dailyEMA[i] = dailyEM[i].getExpMovingAverage();
				dailyVariance[i] = dailyEM[i].getExpMovingVariance();
				dailyAggregate[i] = dailyEM[i].getAggregate();
				dailyLatestPeriod[i] = dailyEM[i].getLatestPeriod();
			} else {
				dailyEMA[i] = 0.0;
				dailyVariance[i] = -1.0;
			}
		}

		for (int i = 0; i < intervalEM.length; i++) {
			if (intervalEM[i] != null) {
				intervalEMA[i] = intervalEM[i].getExpMovingAverage();
				intervalVariance[i] = intervalEM[i].getExpMovingVariance();
				intervalAggregate[i] = intervalEM[i].getAggregate();
				intervalLatestPeriod[i] = intervalEM[i].getLatestPeriod();
			} else {
				intervalEMA[i] = 0.0;
				intervalVariance[i] = -1.0;
			}
		}

		model.setMonthlyEMA(monthlyEMA);
		model.setMonthlyVariance(monthlyVariance);
		model.setMonthlyAggregate(monthlyAggregate);
		model.setMonthlyLatestPeriod(monthlyLatestPeriod);

		model.setDailyEMA(dailyEMA);
		model.setDailyVariance(dailyVariance);
		model.setDailyAggregate(dailyAggregate);
		model.setDailyLatestPeriod(dailyLatestPeriod);

		model.setIntervalEMA(intervalEMA);
		model.setIntervalVariance(intervalVariance);
		model.setIntervalAggregate(intervalAggregate);
		model.setIntervalLatestPeriod(intervalLatestPeriod);
		return model;
	}

	/**
	 * Private method which processes a single data point. This method updates the
	 * monthly, daily and interval EMA, variance, aggregate and latest period
	 * stored in the model and reports any anomalies found.
	 * 
	 * @param point               The localDateTime corresponding to the data
	 *                            point.
	 * @param value               The value of the data point.
	 * @param aggregationInterval The aggregation interval considered in the
	 *                            algorithm
	 * @param noOfPoints          An integer specifying the number of previous
	 *                            points to consider for calculation.
	 * @param model               An object of type {@link EMAModel}.
	 * @return A map of anomalies, or null if there are none.
	 * @throws Exception if input data points are corrupt.
	 */
	private static Map<Integer, Map<String, String>> processTimestamp(LocalDateTime point, double value,
			int aggregationInterval, int noOfPoints, EMAModel model) throws Exception {

		// The arrays updated below are the ones these getters return. No setter is called
		// afterwards.
		double[] monthlyEMA = model.getMonthlyEMA();
		double[] monthlyVariance = model.getMonthlyVariance();
		double[] monthlyAggregate = model.getMonthlyAggregate();
		int[] monthlyLatestPeriod = model.getMonthlyLatestPeriod();

		double[] dailyEMA = model.getDailyEMA();
		double[] dailyVariance = model.getDailyVariance();
		double[] dailyAggregate = model.getDailyAggregate();
		int[] dailyLatestPeriod = model.getDailyLatestPeriod();

		double[] intervalEMA = model.getIntervalEMA();
		double[] intervalVariance = model.getIntervalVariance();
		double[] intervalAggregate = model.getIntervalAggregate();
		int[] intervalLatestPeriod = model.getIntervalLatestPeriod();

		if (point == null) {
			throw new Exception("DataList is null!!");
		}
		if (aggregationInterval <= 0) {
			throw new Exception("Aggregation Interval must be > 0");
		}

		int day = point.getDayOfMonth() - 1;
		int hour = point.getHour();
		int minute = point.getMinute();
		int month = point.getMonthValue() - 1;
		DayOfWeek dayOfWeek = point.getDayOfWeek();

		/*
		 * Monthly EMA, Variance, Aggregate and Latest Period
		 */
		ExponentialMovingAverage monthlyEM = new ExponentialMovingAverage(noOfPoints, monthlyEMA[month],
				monthlyVariance[month], Period.MONTHLY, monthlyLatestPeriod[month], monthlyAggregate[month]);

		// Monthly averages are keyed by year, daily averages by month (1-12) and interval averages
		// by day of month (1-31), matching the keys used in training.
		Map<String, String> monthlyAnomaly = monthlyEM.updateEMA(value, point.getYear());

		/*
		 * Daily EMA, Variance, Aggregate and Latest Period
		 */
		int dayIndex = ((day / 7) * 7) + dayOfWeek.getValue() - 1;
		ExponentialMovingAverage dailyEM = new ExponentialMovingAverage(noOfPoints, dailyEMA[dayIndex],
				dailyVariance[dayIndex], Period.DAILY, dailyLatestPeriod[dayIndex], dailyAggregate[dayIndex]);

		Map<String, String> dailyAnomaly = dailyEM.updateEMA(value, (month + 1));

		/*
		 * Interval EMA, Variance, Aggregate and Latest Period
		 */
		int interval = (hour * 60 + minute) / aggregationInterval;
		// As in training, the interval average uses a window of 2 * noOfPoints.
		ExponentialMovingAverage intervalEM = new ExponentialMovingAverage(2 * noOfPoints, intervalEMA[interval],
				intervalVariance[interval], Period.INTERVAL, intervalLatestPeriod[interval],
				intervalAggregate[interval]);

		Map<String, String> intervalAnomaly = intervalEM.updateEMA(value, (day + 1));

		// Results are written back into the model's arrays, so the caller must persist the model
		// afterwards.
		monthlyEMA[month] = monthlyEM.getExpMovingAverage();
		monthlyVariance[month] = monthlyEM.getExpMovingVariance();
		monthlyAggregate[month] = monthlyEM.getAggregate();
		monthlyLatestPeriod[month] = monthlyEM.getLatestPeriod();

		dailyEMA[dayIndex] = dailyEM.getExpMovingAverage();
		dailyVariance[dayIndex] = dailyEM.getExpMovingVariance();
		dailyAggregate[dayIndex] = dailyEM.getAggregate();
		dailyLatestPeriod[dayIndex] = dailyEM.getLatestPeriod();

		intervalEMA[interval] = intervalEM.getExpMovingAverage();
		intervalVariance[interval] = intervalEM.getExpMovingVariance();
		intervalAggregate[interval] = intervalEM.getAggregate();
		intervalLatestPeriod[interval] = intervalEM.getLatestPeriod();

		Map<Integer, Map<String, String>> anomalies = null;

		// Keys are 1 for interval, 2 for daily and 3 for monthly. An entry is null for a level
		// without an anomaly, and the whole map is null when no level flags one.
		if (monthlyAnomaly != null || dailyAnomaly != null || intervalAnomaly != null) {
			anomalies = new HashMap<>();
			anomalies.put(1, intervalAnomaly);
			anomalies.put(2, dailyAnomaly);
			anomalies.put(3, monthlyAnomaly);
		}
		return anomalies;
	}

	/**
	 * This method is used to get the threshold for a given period.
	 * 
	 * @param modelId            A string specifying the model id.
	 * @param modelDirectoryPath A string specifying the path of the model
	 *                           directory.
	 * @param periodType         A {@link Period} representing whether to get the
	 *                           threshold for a particular interval, day or month.
	 * @param period             An integer specifying which interval, day or month
	 *                           to get the threshold for.
	 * @param n                  An integer specifying the number of standard
	 *                           deviations to consider for threshold.
	 * @return A map containing the average, the variance and the threshold.
	 * @throws Exception if getting the model fails or parameters are specified
	 *                   incorrectly.
	 */
	public Map<String, Double> getThreshold(String modelId, String modelDirectoryPath, Period periodType, int period,
			int n) throws Exception {

		String fileName = "EMAModel.ser";
		String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + fileName;
		RedisParameters redisParams = parameters.getRedisParams();

		boolean redisEnabled = redisParams.isEnableRedis();
		boolean keyNotFound = false;
		EMAModel model = null;

		if (redisEnabled) {
			try {
				model = (EMAModel) RedisCache.getModel(modelId, fileName, redisParams.getRedisDatabase(),
						redisParams.getRedisPassword());
				if (model == null) {
					LOGGER.log(Level.INFO, "{0}#{1} key was not found in Redis.", new Object[] { modelId, fileName });
					keyNotFound = true;
				}
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "{0}#{1} key was not found in Redis.", new Object[] { modelId, fileName });
				keyNotFound = true;
			}
		}

		// On a Redis miss the disk copy is read and pushed back, so later reads can hit Redis.
		if (keyNotFound || !redisEnabled) {
			model = (EMAModel) Utils.readObjectFromDisk(modelPath);
			if (redisEnabled) {
				try {
					RedisCache.pushModel(modelId, fileName, model, redisParams.getRedisDatabase(),
							redisParams.getRedisPassword());
				} catch (Exception e) {
					LOGGER.log(Level.INFO, "{0}#{1} key could not be updated in Redis.",
							new Object[] { modelId, fileName });
					keyNotFound = true;
				}
			}
		}

		double average = 0.0;
		double variance = 0.0;
		// period is an array index: 0..11 for months, 0..34 for the week-of-month and weekday
		// slots, and 0 to slots-1 for intervals. Any other value throws
		// ArrayIndexOutOfBoundsException. Every period type other than MONTHLY and DAILY reads the
		// interval arrays.
		if (periodType == Period.MONTHLY) {
			average = model.getMonthlyEMA()[period];
			variance = model.getMonthlyVariance()[period];
		} else if (periodType == Period.DAILY) {
			average = model.getDailyEMA()[period];
			variance = model.getDailyVariance()[period];
		} else {
			average = model.getIntervalEMA()[period];
			variance = model.getIntervalVariance()[period];
		}

		Map<String, Double> map = new HashMap<>();
		map.put("AVERAGE", average);
		map.put("VARIANCE", variance);
		// The threshold is n standard deviations above the average. For example, average 100,
		// variance 25 and n = 3 give 100 + 3 * 5 = 115. A slot never trained has variance -1.0,
		// which makes the threshold NaN.
		map.put("THRESHOLD", (average + n * Math.sqrt(variance)));
		return map;
	}

	/**
	 * Private method which retrieves the date corresponding to a given data point
	 * 
	 * @param point            The data point.
	 * @param timestampPattern A string containing the timestamp pattern.
	 * @param zoneId           An object of type {@link ZoneId}.
	 * @return an object of type {@link LocalDateTime} containing the day, month,
	 *         year, hour and minutes.
	 * @throws Exception if data point not set or in a corrupted format.
	 */
	private static LocalDateTime getDate(String point, String timestampPattern, ZoneId zoneId) throws Exception {

		if (point == null) {
			throw new Exception("Data point is null!!");
		}
		DateTimeFormatter formatter = null;
		if (timestampPattern != null) {
			formatter = DateTimeFormatter.ofPattern(timestampPattern);
		}
		LocalDateTime date = null;
		if (formatter != null) {
			date = LocalDateTime.parse(point, formatter);
		} else {
			// Without a pattern the field is read as epoch milliseconds and converted to local
			// time in zoneId.
			date = LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(point)), zoneId);
		}
		return date;
	}
}
