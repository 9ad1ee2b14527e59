package com.norvatia.ml.sequencemining.markovchain;

import java.util.List;
import java.util.Map;

/**
 * Markov Chain query result.
 *
 */
public class QueryResult {

    /**
    * Type of the query like default, correlation group, next possible sequence or most probable chain.
    */
    private MarkovParameters.QueryResultType queryResultType;

    /**
    * Threshold of Markov Chain.
    */
    private double threshold;


    /**
    * Calculated log likelihood of the sequence.
    */
    private Map<String, Double> sequenceProbability;

    /**
    * Correlation groups for the query result.
    */
    private Map<String, List<CorrelatedGroups>> correlatedGroups;

    /**
    * Next probable sequence for the new alerts passed for prediction.
    */
    private Map<String, List<String>> nextPossibleSequence;

    /**
    * Most probable chain for the new alerts passed for prediction.
    */
    private Map<String, List<String>> mostProbableChain;

    /**
    * true if the model is updated with the unseen rules.
    */
    private boolean updated;

    

    /**
    * Getter method for queryResultType
    * @return
    */
    public MarkovParameters.QueryResultType getQueryResultType() {
        // Tells which map is filled. MarkovChainModel sets only the matching map, and the others
        // stay null.
        return queryResultType;
    }


    /**
    * Setter method for query result type.
    * @param queryResultType
    */
    public void setQueryResultType(MarkovParameters.QueryResultType queryResultType) {
        this.queryResultType = queryResultType;
    }


    /**
     * Setter method for threshold.
     * @param threshold
     */
    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }


    /**
     * Getter method for threshold in query result.
     * @return
     */
    public double getThreshold() {
        // Defaults to 0.0 unless set.
        return threshold;
    }


    /**
     * Getter method for calculated log likelihood of the sequence.
     * @return
     */
    public Map<String, Double> getSequenceProbability() {
        // Keys are input sequences. Values are natural-log sums (at most 0), or -9999 when a word
        // or transition was unseen.
        return sequenceProbability;
    }


    /**
     * Setter method for calculated log likelihood of the sequence.
     * @param sequenceProbability
     */
    public void setSequenceProbability(Map<String, Double> sequenceProbability) {
        this.sequenceProbability = sequenceProbability;
    }


    /**
     * Getter method for correlation groups for the query result.
     * @return
     */
    public Map<String, List<CorrelatedGroups>> getCorrelatedGroups() {
        // Keys are input sequences. Groups are in creation order, and the first one starts with
        // the first event.
        return correlatedGroups;
    }


    /**
     * Setter method for correlation groups for the query result.
     * @param correlatedGroups
     */
    public void setCorrelatedGroups(Map<String, List<CorrelatedGroups>> correlatedGroups) {
        this.correlatedGroups = correlatedGroups;
    }


    /**
     * Getter method for next probable sequence for the new alerts passed for prediction.
     * @return
     */
    public Map<String, List<String>> getNextPossibleSequence() {
        // Keys are single input words. Each list holds up to 10 successors, most frequent first,
        // and is empty for an unseen word.
        return nextPossibleSequence;
    }


    /**
     * Setter method for next probable sequence for the new alerts passed for prediction.
     * @param nextPossibleSequence
     */
    public void setNextPossibleSequence(Map<String, List<String>> nextPossibleSequence) {
        this.nextPossibleSequence = nextPossibleSequence;
    }


    /**
     * Getter method for most probable chain for the new alerts passed for prediction.
     * @return
     */
    public Map<String, List<String>> getMostProbableChain() {
        // Keys are single input words. Each chain has at most 10 words and is empty for an unseen
        // word.
        return mostProbableChain;
    }


    /**
     * Setter method for most probable chain for the new alerts passed for prediction.
     * @param mostProbableChain
     */
    public void setMostProbableChain(Map<String, List<String>> mostProbableChain) {
        this.mostProbableChain = mostProbableChain;
    }


    /**
     * Getter method for checking whether the model is updated with the unseen or not..
     * @return
     */
    public boolean isUpdated() {
        // True only when lnSequenceProbability recorded an unseen pattern in the model's temporary
        // buffer.
        return updated;
    }


    /**
     * Setter method for checking whether the model is updated with the unseen or not..
     * @param updated
     */
    public void setUpdated(boolean updated) {
        this.updated = updated;
    }
}
