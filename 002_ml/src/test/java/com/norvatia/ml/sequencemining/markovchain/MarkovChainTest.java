/*
 * Trains Markov-chain models on four event sequences and checks the scores, groups, next steps and
 * chains that runModel returns. Every model file goes into a per-test temporary directory. A Redis
 * pool on database 5 is opened once for the class and closed after it, and most runs pass redisUp
 * false so they read the model from disk. In the training data, login leads to browse 3 times out
 * of 4 and to search once, and browse leads to logout 3 times out of 4, so most expected numbers
 * are logs of 0.75 and 0.25.
 */
package com.norvatia.ml.sequencemining.markovchain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.cache.redis.RedisConnectionPoolHandler;
import com.norvatia.ml.cache.redis.RedisParameters;
import com.norvatia.ml.sequencemining.markovchain.MarkovParameters.QueryResultType;
import com.norvatia.ml.sequencemining.markovchain.MarkovParameters.ThresholdType;
import com.norvatia.ml.utils.Utils;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MarkovChainTest {

    private static final int DATABASE = 5;
    private static final List<String> TRAINING = List.of("login,browse,logout", "login,browse,buy,logout",
            "login,browse,logout", "login,search,browse,logout");

    @TempDir
    Path dir;

    @BeforeAll
    static void startPool() {
        RedisConnectionPoolHandler.init("localhost", 6379, 8, 8, 0);
    }

    @AfterAll
    static void closePool() {
        RedisConnectionPoolHandler.closePool();
    }

    /**
     * Fixes the query delimiter to a comma and passes null where runModel takes its argument after
     * the query list. The model is always read from the test's temporary directory.
     */
    private QueryResult run(MarkovChain chain, String modelId, QueryResultType type, boolean updateUnseen,
            boolean redisUp, String... queries) throws Exception {
        return chain.runModel(modelId, dir.toString(), List.of(queries), null, ",", type, updateUnseen, redisUp);
    }

    @Test
    void answersEachQueryType() throws Exception {
        MarkovChain chain = new MarkovChain(new MarkovParameters(new RedisParameters()));
        String trainingFile = dir + File.separator + "training.txt";
        Utils.writeListAsFile(trainingFile, TRAINING);
        // Given a file path instead of a list, createModel reads the training sequences from that
        // file.
        String modelId = chain.createModel(null, trainingFile, ",", dir.toString());

        QueryResult scores = run(chain, modelId, QueryResultType.DEFAULT, false, false, "login,browse,logout",
                "login,pay");
        // login to browse and browse to logout each have probability 3/4, so the score is the sum
        // of two logs of 0.75.
        assertEquals(2 * Math.log(0.75), scores.getSequenceProbability().get("login,browse,logout"), 1e-12);
        // pay never appears in training, so its transition is unseen and scores the fixed -9999.0.
        assertEquals(-9999.0, scores.getSequenceProbability().get("login,pay"));
        // -3.5 is the threshold that comes back with default parameters.
        assertEquals(-3.5, scores.getThreshold());

        List<CorrelatedGroups> groups = run(chain, modelId, QueryResultType.CORRELATE_GROUP, false, false,
                "login,browse,search").getCorrelatedGroups().get("login,browse,search");
        // Training never has browse followed by search, so the query splits into two groups,
        // ending at browse and at search.
        assertEquals(2, groups.size());
        assertEquals("browse", groups.get(0).getLatestAlert());
        assertEquals("search", groups.get(1).getLatestAlert());

        QueryResult next = run(chain, modelId, QueryResultType.NEXT_POSSIBLE_SEQUENCE, false, false, "login", "pay");
        // browse (3 of 4) comes before search (1 of 4), so next steps are ordered by how often
        // they follow login.
        assertEquals(List.of("browse", "search"), next.getNextPossibleSequence().get("login"));
        // A state never seen in training has no next steps, and the result is an empty list rather
        // than null.
        assertEquals(List.of(), next.getNextPossibleSequence().get("pay"));

        QueryResult chainResult = run(chain, modelId, QueryResultType.MOST_PROBABLE_CHAIN, false, false, "search");
        // search leads only to browse, and browse leads most often to logout; nothing follows
        // logout, so the chain stops there.
        assertEquals(List.of("browse", "logout"), chainResult.getMostProbableChain().get("search"));
    }

    @Test
    void recordsAndSavesUnseenPatterns() throws Exception {
        MarkovChain chain = new MarkovChain(new MarkovParameters(new RedisParameters()));
        String modelId = chain.createModel(TRAINING, null, ",", dir.toString());

        // The first run scores before the unseen pattern is recorded, so it still gets -9999.0 but
        // reports that the model was updated.
        QueryResult first = run(chain, modelId, QueryResultType.DEFAULT, true, false, "login,pay");
        assertTrue(first.isUpdated());
        assertEquals(-9999.0, first.getSequenceProbability().get("login,pay"));
        // The saved model remembers login -> pay as 1 of 5 transitions.
        QueryResult second = run(chain, modelId, QueryResultType.DEFAULT, true, false, "login,pay");
        assertEquals(Math.log(0.2), second.getSequenceProbability().get("login,pay"), 1e-12);
    }

    @Test
    void updateChangesProbabilitiesAndAutoThresholds() throws Exception {
        // AUTO_LOW with 10 derives the threshold from training scores as the mean minus 10 times
        // their variance.
        MarkovChain chain = new MarkovChain(new MarkovParameters(ThresholdType.AUTO_LOW, 10, 0, new RedisParameters()));
        String modelId = chain.createModel(TRAINING, null, ",", dir.toString());
        QueryResult before = run(chain, modelId, QueryResultType.DEFAULT, false, false, "login,search");
        assertEquals(Math.log(0.25), before.getSequenceProbability().get("login,search"), 1e-12);
        // Training scores are -0.575 and -1.674 twice each: mean -1.125, sample variance 0.402.
        double common = 2 * Math.log(0.75);
        double low = Math.log(0.75) + Math.log(0.25);
        double mean = (common + low) / 2;
        // Each score lies (common - low)/2 from the mean, so the four squared deviations add up to
        // (common - low)^2, divided by n - 1 = 3.
        double variance = Math.pow(common - low, 2) / 3;
        assertEquals(mean - 10 * variance, before.getThreshold(), 1e-9);

        chain.updateModel(List.of("login,search,browse,logout", "login,search,browse,logout"), null, ",",
                dir.toString(), modelId, true);
        QueryResult after = run(chain, modelId, QueryResultType.DEFAULT, false, false, "login,search");
        // Two more login to search transitions make login lead to search 3 times out of 6, which
        // gives 0.5.
        assertEquals(Math.log(0.5), after.getSequenceProbability().get("login,search"), 1e-12);
        // The new sequences add training scores, so the derived threshold moves as well.
        assertTrue(after.getThreshold() != before.getThreshold());

        MarkovChain high = new MarkovChain(new MarkovParameters(ThresholdType.AUTO_HIGH, 0, 0, new RedisParameters()));
        String highId = high.createModel(TRAINING, null, ",", dir.toString());
        // AUTO_HIGH with zeros gives the same -3.5 as the default threshold.
        assertEquals(-3.5, run(high, highId, QueryResultType.DEFAULT, false, false, "login").getThreshold());
    }

    @Test
    void linesWithSurroundingWhitespaceTrainAndUpdateLikeTrimmedOnes() throws Exception {
        MarkovChain chain = new MarkovChain(new MarkovParameters(ThresholdType.AUTO_LOW, 10, 0, new RedisParameters()));
        String trimmedId = chain.createModel(TRAINING, null, ",", dir.toString());
        // A leading space and a trailing carriage return on each line must not change what the
        // model learns.
        String paddedId = chain.createModel(TRAINING.stream().map(line -> " " + line + "\r").toList(), null, ",",
                dir.toString());
        chain.updateModel(List.of("login,search,browse,logout"), null, ",", dir.toString(), trimmedId, true);
        chain.updateModel(List.of(" login,search,browse,logout\r"), null, ",", dir.toString(), paddedId, true);

        QueryResult trimmed = run(chain, trimmedId, QueryResultType.DEFAULT, false, false, "login,search,browse,logout");
        QueryResult padded = run(chain, paddedId, QueryResultType.DEFAULT, false, false, "login,search,browse,logout");
        assertEquals(trimmed.getThreshold(), padded.getThreshold(), 1e-12);
        assertEquals(trimmed.getSequenceProbability(), padded.getSequenceProbability());
    }

    @Test
    void autoLowNeedsAFieldCount() throws Exception {
        // AUTO_LOW with a count of 0 is refused in the constructor.
        assertThrows(Exception.class, () -> new MarkovParameters(ThresholdType.AUTO_LOW, 0, 0, new RedisParameters()));
        MarkovParameters parameters = new MarkovParameters(new RedisParameters()).setThresholdType(ThresholdType.AUTO_LOW);
        // Setting AUTO_LOW through the setter is accepted, but createModel then fails because no
        // count was given.
        assertThrows(Exception.class, () -> new MarkovChain(parameters).createModel(TRAINING, null, ",", dir.toString()));
        // A manual threshold is refused on parameters that keep the default threshold type.
        assertThrows(Exception.class, () -> new MarkovParameters(new RedisParameters()).setManualThreshold(1));
    }

    @Test
    void keepsTheModelInRedis() throws Exception {
        MarkovChain chain = new MarkovChain(new MarkovParameters(
                new RedisParameters().setEnableRedis(true).setRedisDatabase(DATABASE)));
        String modelId = chain.createModel(TRAINING, null, ",", dir.toString());

        // Without updateFile only the Redis copy gets the update.
        chain.updateModel(List.of("login,search", "login,search"), null, ",", dir.toString(), modelId, false);
        // With redisUp true the model comes from Redis, where login to search is now 3 of 6.
        assertEquals(Math.log(0.5), run(chain, modelId, QueryResultType.DEFAULT, false, true, "login,search")
                .getSequenceProbability().get("login,search"), 1e-12);
        // The disk copy was left untouched, so it still gives 1 of 4.
        assertEquals(Math.log(0.25), run(chain, modelId, QueryResultType.DEFAULT, false, false, "login,search")
                .getSequenceProbability().get("login,search"), 1e-12);

        // When Redis refuses the push, the update is kept on disk.
        MarkovChain refused = new MarkovChain(new MarkovParameters(
                new RedisParameters().setEnableRedis(true).setRedisDatabase(DATABASE).setRedisPassword("wrong")));
        modelId = refused.createModel(TRAINING, null, ",", dir.toString());
        refused.updateModel(List.of("login,search", "login,search"), null, ",", dir.toString(), modelId, false);
        // Even though the refused chain made and updated this model, the disk read by the other
        // chain shows the update.
        assertEquals(Math.log(0.5), run(chain, modelId, QueryResultType.DEFAULT, false, false, "login,search")
                .getSequenceProbability().get("login,search"), 1e-12);
    }
}
