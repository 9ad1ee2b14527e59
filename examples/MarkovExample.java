/*
 * Trains a model on three sequences into a temporary directory, with Redis off, then prints the
 * scores of a known and an unknown sequence and the steps that can follow login.
 */
import com.norvatia.ml.cache.redis.RedisParameters;
import com.norvatia.ml.sequencemining.markovchain.MarkovChain;
import com.norvatia.ml.sequencemining.markovchain.MarkovParameters;
import com.norvatia.ml.sequencemining.markovchain.MarkovParameters.QueryResultType;
import com.norvatia.ml.sequencemining.markovchain.QueryResult;

import java.nio.file.Files;
import java.util.List;

/**
 * Trains a Markov-chain model on a few event sequences, with Redis off, and prints what queries
 * return.
 */
public class MarkovExample {

    public static void main(String[] args) throws Exception {
        // login leads to browse in two of the three sequences and to search in one, and browse
        // leads to logout in two of three.
        List<String> training = List.of("login,browse,logout", "login,browse,buy,logout", "login,search,browse,logout");
        String modelDirectory = Files.createTempDirectory("markov").toString();

        MarkovChain chain = new MarkovChain(new MarkovParameters(new RedisParameters()));
        String modelId = chain.createModel(training, null, ",", modelDirectory);

        // login,browse,logout scores 2·log(2/3), and login,pay gets the unseen-transition score
        // because pay never appears.
        QueryResult scores = chain.runModel(modelId, modelDirectory, List.of("login,browse,logout", "login,pay"), null,
                ",", QueryResultType.DEFAULT, false, false);
        System.out.println("log-likelihoods: " + scores.getSequenceProbability() + ", threshold " + scores.getThreshold());

        // The list holds browse and search, the two events that follow login in training.
        QueryResult next = chain.runModel(modelId, modelDirectory, List.of("login"), null, ",",
                QueryResultType.NEXT_POSSIBLE_SEQUENCE, false, false);
        System.out.println("after login: " + next.getNextPossibleSequence().get("login"));
    }
}
