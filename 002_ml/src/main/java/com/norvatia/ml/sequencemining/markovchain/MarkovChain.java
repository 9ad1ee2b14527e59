/*
 * Drives the train, update and query phases of a MarkovChainModel stored as markovModel.ser under
 * modelDirectoryPath/modelId, with an optional Redis copy keyed by the model id and that tag.
 * createModel trains a new model, saves it to disk and tries Redis. updateModel and runModel load
 * the model from Redis when they can and from disk otherwise, change or query it, and store it
 * back. Redis failures are logged and answered with disk reads or writes instead of being thrown.
 * The MarkovParameters given to the constructor supply both the training settings and the Redis
 * switch and credentials.
 */
package com.norvatia.ml.sequencemining.markovchain;

import com.norvatia.ml.cache.redis.RedisCache;
import com.norvatia.ml.cache.redis.RedisParameters;
import com.norvatia.ml.utils.Utils;

import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements three functions as part of the lifecycle/phases
 * of the model namely createModel(), updateModel() and runModel().
 */
public class MarkovChain {

	private static final Logger LOGGER = Logger.getLogger(MarkovChain.class.getName());
	private MarkovParameters parameters;

	/**
	 * A null parameters object is rejected here, so the other methods call getRedisParams without
	 * checking for null.
	 */
	public MarkovChain(MarkovParameters parameters) throws Exception {
		if (parameters == null) {
			throw new Exception("Markov Parameters not specified!");
		}
		this.parameters = parameters;
	}

	/**
	 * Returns the id of the newly created model directory, which the caller passes to updateModel
	 * and runModel.
	 */
	public String createModel(List<String> trainSequences, String trainingDataPath, String delimiter,
			String modelDirectoryPath) throws Exception {
		if (parameters == null) {
			throw new Exception("Cannot train model because Markov Parameters are null!");
		}
		LOGGER.log(Level.INFO, "MarkovChain Training started");
		MarkovChainModel markovChainModel = new MarkovChainModel();
		markovChainModel.train(trainSequences, trainingDataPath, delimiter, parameters);

		// Generating model Id and saving to disk
		String modelId = Utils.createModelDirectory(modelDirectoryPath);
		// With modelDirectoryPath "/models" and id "m1" the file lands at
		// /models/m1/markovModel.ser, the same path the other two methods rebuild.
		String modelPath = modelDirectoryPath + File.separator + modelId;
		String modelTag = "markovModel.ser";

		// The disk write comes first and always happens, so a failed Redis push below still leaves
		// a loadable model, and the id is returned anyway.
		Utils.writeObjectIntoDisk(markovChainModel, modelPath + File.separator + modelTag);
		RedisParameters redisParams = parameters.getRedisParams();
		if (redisParams.isEnableRedis()) {
			try {
				RedisCache.pushModel(modelId, modelTag, markovChainModel, redisParams.getRedisDatabase(),
						redisParams.getRedisPassword());
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "{0}#{1} key could not be updated in Redis.", new Object[] { modelId, modelTag });
			}
		}
		LOGGER.log(Level.INFO, "MarkovChain training successfully completed");
		return modelId;

	}

	/**
	 * Reads from Redis first and falls back to disk when the key is missing or the read fails.
	 * When Redis is enabled and updateFile is false, the update is only pushed to Redis, or written
	 * to disk when that push fails.
	 */
	public void updateModel(List<String> updateSequences, String updateFilePath, String delimiter,
			String modelDirectoryPath, String modelId, boolean updateFile) throws Exception {
		LOGGER.log(Level.FINE, "MarkovChain Update started");
		String modelTag = "markovModel.ser";
		String modelObjectPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;
		RedisParameters redisParams = parameters.getRedisParams();
		boolean redisEnabled = redisParams.isEnableRedis();
		// Set when Redis returns null or throws, either of which sends the read to disk.
		boolean keyNotFound = false;
		MarkovChainModel markovChainModel = null;

		if (redisEnabled) {
			try {
				markovChainModel = (MarkovChainModel) RedisCache.getModel(modelId, modelTag,
						redisParams.getRedisDatabase(), redisParams.getRedisPassword());
				if (markovChainModel == null) {
					LOGGER.log(Level.INFO, "{0}#{1} key was not found in Redis.",
							new Object[] { modelId, modelTag });
					keyNotFound = true;
				}
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "{0}#{1} key was not found in Redis.", new Object[] { modelId, modelTag });
				keyNotFound = true;
			}
		}
		// Trying to retrieve model from Disk
		if (keyNotFound || !redisEnabled) {
			markovChainModel = (MarkovChainModel) Utils.readObjectFromDisk(modelObjectPath);
			keyNotFound = false;
		}

		// An explicit list wins. The file is read only when the list is null, and having neither
		// is an error.
		if (updateSequences == null) {
			if (updateFilePath == null) {
				throw new Exception("Both updateSequences and updateFilePath are null!!");
			}
			updateSequences = Utils.convertFileToList(updateFilePath);
		}
		markovChainModel.updateModel(updateSequences, delimiter);

		// The model goes to disk when Redis is off or the caller asked for a file write.
		if (!redisEnabled || updateFile) {
			// updating in Disk
			Utils.writeObjectIntoDisk(markovChainModel, modelObjectPath);
		}

		if (redisEnabled) {
			// Pushing updated model to redis
			try {
				RedisCache.pushModel(modelId, modelTag, markovChainModel, redisParams.getRedisDatabase(),
						redisParams.getRedisPassword());
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "{0}#{1} key could not be updated in Redis.", new Object[] { modelId, modelTag });
				// With updateFile true the disk copy was already written above, so only the
				// Redis-only case needs this fallback write.
				if (!updateFile) {
					Utils.writeObjectIntoDisk(markovChainModel, modelObjectPath);
				}
			}
		}
		LOGGER.log(Level.FINE, "MarkovChain update successfully completed");
	}

	/**
	 * redisUp lets the caller skip Redis for this call even when it is enabled. The model is then
	 * read from disk, and any change made by the query is written to disk.
	 */
	public QueryResult runModel(String modelId, String modelDirectoryPath, List<String> querySequences,
			String queryFilePath, String delimiter, MarkovParameters.QueryResultType queryResultType,
			boolean updateUnseenPatterns, boolean redisUp) throws Exception {
		String modelTag = "markovModel.ser";
		String modelObjectPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;
		RedisParameters redisParams = parameters.getRedisParams();

		boolean redisEnabled = redisParams.isEnableRedis();
		boolean keyNotFound = false;
		MarkovChainModel markovChainModel = null;

		if (redisEnabled && redisUp) {
			try {
				markovChainModel = (MarkovChainModel) RedisCache.getModel(modelId, modelTag,
						redisParams.getRedisDatabase(), redisParams.getRedisPassword());
				if (markovChainModel == null) {
					LOGGER.log(Level.INFO, "{0}#{1} key was not found in Redis.",
							new Object[] { modelId, modelTag });
					keyNotFound = true;
				}
			} catch (Exception e) {
				// Handle if redis key could not be accessed
				LOGGER.log(Level.INFO, "Exception while accessing {0}#{1} key in Redis.",
						new Object[] { modelId, modelTag });
				keyNotFound = true;
			}
		}
		// Trying to retrieve model from Disk
		if (keyNotFound || !redisEnabled || !redisUp) {
			// Reads model file
			markovChainModel = (MarkovChainModel) Utils.readObjectFromDisk(modelObjectPath);
			// A model read from disk after a Redis miss is pushed back, so the next call can find
			// it in Redis.
			if (redisEnabled && redisUp) {
				try {
					RedisCache.pushModel(modelId, modelTag, markovChainModel, redisParams.getRedisDatabase(),
							redisParams.getRedisPassword());
				} catch (Exception e) {
					LOGGER.log(Level.INFO, "{0}#{1} key could not be updated in Redis.",
							new Object[] { modelId, modelTag });
					keyNotFound = true;
				}
			}
			// Cleared so that a failed repopulation does not by itself cause a disk write later;
			// only a failed push after the query does.
			keyNotFound = false;
		}

		if (querySequences == null) {
			if (queryFilePath == null) {
				throw new Exception("Both querySequences and queryFilePath are null!!");
			}
			querySequences = Utils.convertFileToList(queryFilePath);
		}

		QueryResult queryResult = null;

		// Only the DEFAULT type can change the model. Scoring receives updateUnseenPatterns, and
		// the model is stored only if the result reports that it was updated.
		if (queryResultType == MarkovParameters.QueryResultType.DEFAULT) {

			queryResult = markovChainModel.lnSequenceProbability(querySequences, delimiter, updateUnseenPatterns);
			LOGGER.log(Level.FINE, "MarkovChain threshold = {0}", markovChainModel.getThreshold());
			queryResult.setThreshold(markovChainModel.getThreshold());
			if (queryResult.isUpdated()) {
				// push to redis here
				if (redisEnabled && redisUp) {
					try {
						RedisCache.pushModel(modelId, modelTag, markovChainModel, redisParams.getRedisDatabase(),
								redisParams.getRedisPassword());
					} catch (Exception e) {

						LOGGER.log(Level.INFO, "{0}#{1} key could not be updated in Redis.",
								new Object[] { modelId, modelTag });
						keyNotFound = true;
					}
				}
				// updating in Disk
				if (keyNotFound || !redisEnabled || !redisUp) {
					Utils.writeObjectIntoDisk(markovChainModel, modelObjectPath);
				}

			}

		} else if (queryResultType == MarkovParameters.QueryResultType.CORRELATE_GROUP) {
			queryResult = markovChainModel.getGroups(querySequences, delimiter);

		} else if (queryResultType == MarkovParameters.QueryResultType.NEXT_POSSIBLE_SEQUENCE) {
			queryResult = markovChainModel.getProbableSequence(querySequences);

		} else if (queryResultType == MarkovParameters.QueryResultType.MOST_PROBABLE_CHAIN) {
			queryResult = markovChainModel.getProbableChain(querySequences);
		}
		return queryResult;
	}

}
