package com.norvatia.ml.sequencemining.markovchain;

import com.norvatia.ml.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.math3.stat.StatUtils;

/**
 * Markov Chain model
 *
 */
public class MarkovChainModel implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(MarkovChainModel.class.getName());

    /**
     * Markov model for storing the sequence pattern
     */
    private final Map<String, WordHistogram> markovModel;

    /**
     * Model used for storing the unseen patterns. This map is emptied after updating the model
     */
    private Map<String, WordHistogram> tempModel;

    /**
     * No of training sequences.
     */
    private double size = 0;

    /**
     * No of variables.
     */
    private int noOfFields = 0;

    /**
     * Mean of logarithm probability of training sequences (forming Markov Chain Model).
     */
    private double mean = 0;

    /**
     * Variance of logarithm probability of training sequences (forming Markov Chain Model).
     */
    private double variance = 0;

    /**
     * Threshold of Markov model for detecting anomalies.
     */
    private double threshold;

    /**
     * Threshold type of Markov Chain. It may be MANUAL, AUTO_HIGH or AUTO_LOW
     */
    private MarkovParameters.ThresholdType thresholdType;


    /**
     * Constructor
     */
    public MarkovChainModel() {
        // markovModel is final and only ever grows, while tempModel can be cleared or recreated.
        this.markovModel = new HashMap<>();
        this.tempModel = new HashMap<>();
        LOGGER.log(Level.INFO, "Markov Chain object initalized");
    }


    /**
     * Get Markov Chain threshold.
     *
     * @return
     */
    public double getThreshold() {
        return threshold;
    }


    /**
     * Get current Markov model
     *
     * @return
     */
    public Map<String, WordHistogram> getMarkovModel() {
        return markovModel;
    }



    /**
     * Method for creating the initial Markov model
     *
     * @param trainSequences
     * @param delimiter
     */
    public void addTrainSequences(List<String> trainSequences, String delimiter) {

        // The delimiter goes to String.split, so it is read as a regular expression. Each line is
        // trimmed first.
        trainSequences.stream().forEach((singleLine) -> {
            String words[] = singleLine.trim().split(delimiter);
            // A sequence of n words gives n-1 transitions. A one-word line gives the bound -1, so
            // it adds nothing.
            for (int i = 0; i <= words.length - 2; i++) {
                String currWord = words[i];
                String nextWord = words[i + 1];
                // The first time a word is seen, it gets a histogram that already counts its
                // successor once.
                if (markovModel.containsKey(currWord)) {
                    WordHistogram wordHist = markovModel.get(currWord);
                    wordHist.updateWord(nextWord);
                }
                else {
                    WordHistogram wordHist = new WordHistogram();
                    wordHist.updateWord(nextWord);
                    markovModel.put(words[i], wordHist);
                }
            }
        });
    }


    /**
     * Method for updating the Markov Model.
     *
     * @param trainSequences
     * @param delimiter
     */
    public void updateModel(List<String> trainSequences, String delimiter) {

        // Collects every word that started a transition in this batch, in first-seen order.
        Set<String> addedWords = new LinkedHashSet<>();

        trainSequences.stream().forEach((seq) -> {
            updateModel(seq, delimiter, addedWords);
        });

        // Unseen patterns gathered in tempModel by lnSequenceProbability are dropped here. They
        // are not copied into markovModel.
        if (tempModel != null) {
            tempModel.clear();
        }
        else {
            tempModel = new HashMap<>();
        }

        /* update threshold of Markov Model */
        if (thresholdType != MarkovParameters.ThresholdType.MANUAL) {
            List<Double> probabilities = getSequenceProbabilities(trainSequences, delimiter);
            updateThreshold(probabilities);
        }
    }


    /**
     * Method for updating the Markov Model.
     *
     * @param trainSequences
     * @param delimiter
     * @param addedWords
     */
    public void updateModel(String trainSequences, String delimiter, Set<String> addedWords) {

        // Trimmed as in addTrainSequences, so the same words are learned.
        String words[] = trainSequences.trim().split(delimiter);
        for (int i = 0; i <= words.length - 2; i++) {
            String currWord = words[i];
            addedWords.add(currWord);

            String nextWord = words[i + 1];
            if (markovModel.containsKey(currWord)) {
                WordHistogram wordHist = markovModel.get(currWord);
                wordHist.updateWord(nextWord);
            }
            else {
                WordHistogram wordHist = new WordHistogram();
                wordHist.updateWord(nextWord);
                markovModel.put(words[i], wordHist);
            }
        }
    }


    /**
     * Method for training the Markov model.
     *
     * @param trainList
     * @param trainingFilePath
     * @param delimiter
     * @param parameters
     * @throws java.lang.Exception
     */
    public void train(List<String> trainList, String trainingFilePath, String delimiter, MarkovParameters parameters)
            throws Exception {

        // The file is read only when no list is given.
        if (trainList == null) {
            if (trainingFilePath == null) {
                throw new Exception("Both trainList and trainingFilePath are null!!");
            }
            trainList = Utils.convertFileToList(trainingFilePath);
        }

        addTrainSequences(trainList, delimiter);
        // Every line counts toward size, including one-word lines that added no transition.
        size = trainList.size();
        LOGGER.log(Level.INFO, "No of unique keys : {0}", markovModel.keySet().size());
        LOGGER.log(Level.INFO, "No of training sequences : {0}", trainList.size());

        // Kept so that updateModel knows whether to recompute the threshold.
        thresholdType = parameters.getThresholdType();

        if (thresholdType == MarkovParameters.ThresholdType.MANUAL) {
            threshold = parameters.getManualThreshold();
            LOGGER.log(Level.INFO, "Manual Threshold : {0}", threshold);
        }
        else {
            // A one-word sequence scores 0, because no log term is added.
            List<Double> probabilities = getSequenceProbabilities(trainList, delimiter);
            double[] probabilitiesArray = probabilities
                    .stream()
                    .mapToDouble(x -> x)
                    .toArray();

            mean = StatUtils.mean(probabilitiesArray);
            // StatUtils.variance with a supplied mean gives the bias-corrected (n-1) sample
            // variance. A single value gives 0.
            variance = StatUtils.variance(probabilitiesArray, mean);

            /* if threshold type is auto low, this calculates threshold as mean - variance * noOfFields */
            if (thresholdType == MarkovParameters.ThresholdType.AUTO_LOW){
                noOfFields = parameters.getNoOfFields();
                
                // MarkovParameters can still hold 0 when AUTO_LOW is chosen through
                // setThresholdType, so it is checked again here.
                if (noOfFields == 0){
                    throw new Exception("No of Fields cannot be zero when threshold type is AUTO_LOW!");
                }
                // Example: mean -2, variance 0.5 and 3 fields give -2 - 1.5 = -3.5.
                threshold = mean - ( variance * noOfFields );
            }
            else{
                // Example: mean -2 and variance 1 give -2 - 1 - 0.5 = -3.5.
                threshold = mean - variance - 0.5;
            }
                    
            // The threshold is never left above -3.5. For example, a computed -1.2 becomes -3.5.
            if (threshold > -3.5) {
                threshold = -3.5;
            }
            LOGGER.log(Level.INFO, "Mean : {0}", mean);
            LOGGER.log(Level.INFO, "Variance : {0}", variance);
            LOGGER.log(Level.INFO, "Threshold : {0}", threshold);
        }
    }


    /**
     * Method for getting the coorelation index of current and nextword
     *
     * @param currentWord
     * @param nextWord
     * @return
     */
    public double getCorelationIndex(String currentWord, String nextWord) {
        // The same -9999 sentinel that WordHistogram returns for an unknown next word. A caller
        // cannot tell which word was unknown.
        double val = -9999;
        WordHistogram wordHistogram = null;
        if (markovModel.containsKey(currentWord)) {
            wordHistogram = markovModel.get(currentWord);
            val = wordHistogram.getProbability(nextWord);
        }
        return val;
    }


    /**
     * Method for grouping the correlated events in input
     *
     * @param inputList
     * @param delimiter
     * @return
     */
    public QueryResult getGroups(List<String> inputList, String delimiter) {
        
        Map<String, List<CorrelatedGroups>> correlatedGroups = new HashMap<>();
        
        inputList.stream().forEach((sequence) -> {
            
            String[] events = sequence.split(delimiter);
            // This local minimum transition probability hides the threshold field.
            double threshold = 0.01;

            /* eventGroups holds the groups of correlated events of this sequence. */
            List<CorrelatedGroups> eventGroups = new ArrayList<>();
            // String.split always returns at least one element, so events[0] exists even for an
            // empty sequence.
            CorrelatedGroups group = new CorrelatedGroups(events[0]);
            eventGroups.add(group);
            
            for (int i = 1; i < events.length; i++) {
                String currEvent = events[i];
                
                Double tmpCorelatedIndex = 0.0;
                Double corelatedIndex = 0.0;

                // The event joins the group whose latest alert has the highest transition
                // probability to it above 0.01. The strict comparison keeps the earlier group on
                // ties.
                for (CorrelatedGroups groupElement : eventGroups) {
                    WordHistogram latestHistogram = markovModel.get(groupElement.getLatestAlert());
                    // A group whose latest alert was never trained cannot attract any event.
                    if (latestHistogram == null) {
                        // latest alert of this group was never seen in training
                        continue;
                    }
                    corelatedIndex = latestHistogram.getProbability(currEvent);

                    if (corelatedIndex != null) {
                        if (tmpCorelatedIndex < corelatedIndex) {
                            if (corelatedIndex > threshold) {
                                tmpCorelatedIndex = corelatedIndex;
                                group = groupElement;
                            }
                        }
                    }
                }
                // tmpCorelatedIndex stays 0 unless some group passed the threshold. In that case
                // group already points at the winner.
                if (tmpCorelatedIndex > 0.0) {
                    group.addAlert(currEvent);
                }
                else {
                    group = new CorrelatedGroups(currEvent);
                    eventGroups.add(group);
                }
            }
            // Keyed by the sequence text, so a repeated input sequence overwrites its earlier
            // entry.
            correlatedGroups.put(sequence, eventGroups);
        });
        QueryResult queryResult = new QueryResult();
        queryResult.setQueryResultType(MarkovParameters.QueryResultType.CORRELATE_GROUP);
        queryResult.setCorrelatedGroups(correlatedGroups);
        return queryResult;
    }


    /**
     * Method for getting the log probability of sequence
     *
     * @param inputList
     * @param delimiter
     * @param updateUnseenPatterns
     * @return
     */
    public QueryResult lnSequenceProbability(List<String> inputList, String delimiter, boolean updateUnseenPatterns) {
        QueryResult queryResult = new QueryResult();
        queryResult.setQueryResultType(MarkovParameters.QueryResultType.DEFAULT);
        Map<String, Double> sequenceProbability = new HashMap<>();

        // The score is the sum of natural logs of transition probabilities, so it is at most 0.
        // Example: 0.5 and 0.25 give -0.693 + -1.386 = -2.079.
        inputList.stream().forEach((sequence) -> {
            String[] sequenceWords = sequence.split(delimiter);
            double probability = 0; // initilizing probability as 0

            for (int i = 0; i <= sequenceWords.length - 2; i++) {
                WordHistogram wordHistogram = markovModel.get(sequenceWords[i]);

                // New pattern found 
                if (wordHistogram == null) {
                    // if updateUnseenPatterns is not true, make the probability -9999
                    if (!updateUnseenPatterns) {
                        // Scoring stops at the first unknown word, and the whole sequence gets the
                        // sentinel.
                        probability = -9999;
                        break;
                    }
                    else {
                        WordHistogram tempWordHistogram = null;

                        if (tempModel != null) {
                            tempWordHistogram = tempModel.get(sequenceWords[i]);
                        }
                        else {
                            tempModel = new HashMap<>();
                        }

                        if (tempWordHistogram == null) {
                            // if temp word histogram does not contain this key, add it to temp word histogram
                            tempWordHistogram = new WordHistogram();
                            // The new temp histogram counts this successor once. Later occurrences
                            // of this word are looked up in tempModel.
                            tempWordHistogram.updateWord(sequenceWords[i + 1]);
                            tempModel.put(sequenceWords[i], tempWordHistogram);
                            // Tells the caller that tempModel changed during this query.
                            queryResult.setUpdated(true);
                            probability = -9999;
                            break;
                        }
                        else {
                            // if temp word histogram does contain this key, calculate eventProbability
                            double eventProbability = tempWordHistogram.getProbability(sequenceWords[i + 1]);

                            // An exact comparison with the sentinel, which is never a real
                            // probability.
                            if (eventProbability == -9999) {
                                // new event occurred for this key, so update temp word histogram
                                tempWordHistogram.updateWord(sequenceWords[i + 1]);
                                queryResult.setUpdated(true);
                                probability = -9999;
                                break;
                            }
                            else {
                                // known event occurred, so increment the probability by ln(eventProbability)
                                probability += Math.log(eventProbability);
                            }
                        }
                    }
                }
                else {
                    // words found in the wordHistogram object 
                    double eventProbability = wordHistogram.getProbability(sequenceWords[i + 1]);

                    // new event found 
                    if (eventProbability == -9999) {
                        if (!updateUnseenPatterns) {
                            // if updateUnseenPatterns is not true, make the probability -9999
                            probability = -9999;
                            break;
                        }
                        else {
                            WordHistogram tempWordHistogram = null;

                            if (tempModel != null) {
                                tempWordHistogram = tempModel.get(sequenceWords[i]);
                            }
                            else {
                                tempModel = new HashMap<>();
                            }

                            if (tempWordHistogram == null) {
                                // if temp word histogram does not contain this key, add it to temp word histogram
                                tempWordHistogram = new WordHistogram();
                                // The total is seeded with the trained count, so probabilities
                                // here are relative to trained plus new occurrences. Example: 9
                                // trained and 1 new gives 1/10.
                                tempWordHistogram.setTotalOccurence(wordHistogram.getTotalOccurence());
                                tempWordHistogram.updateWord(sequenceWords[i + 1]);
                                tempModel.put(sequenceWords[i], tempWordHistogram);
                                queryResult.setUpdated(true);
                                probability = -9999;
                                break;
                            }
                            else {
                                
                                // if temp word histogram does contain this key, calculate eventProbability
                                eventProbability = tempWordHistogram.getProbability(sequenceWords[i + 1]);
                                tempWordHistogram.updateWord(sequenceWords[i + 1]);
                                queryResult.setUpdated(true);

                                if (eventProbability == -9999) {
                                    // event was not yet seen for this key
                                    probability = -9999;
                                    break;
                                }
                                else {
                                    probability += Math.log(eventProbability);
                                }
                            }
                        }
                    }
                    else {
                        // known event occurred,so increment the probability by ln(eventProbability)
                        probability += Math.log(eventProbability);
                    }
                }
            }
            // A repeated input sequence overwrites its earlier score.
            sequenceProbability.put(sequence, probability);
        });
        
        queryResult.setSequenceProbability(sequenceProbability);
        return queryResult;
    }


    /**
     * Method for getting the next possible alerts
     *
     * @param inputList
     * @return
     */
    public QueryResult getProbableSequence(List<String> inputList) {

        Map<String, List<String>> nextPossibleSequence = new HashMap<>();
        
        inputList.stream().forEach((sequence) -> {
            // Each input item is a single word, not a delimited sequence.
            WordHistogram wordHistogram = markovModel.get(sequence);
            
            if (wordHistogram == null) {
                LOGGER.log(Level.WARNING, "current word not yet seen");
                nextPossibleSequence.put(sequence, new ArrayList<>());
            }
            else {
                // At most 10 successors, most frequent first.
                nextPossibleSequence.put(sequence, Arrays.asList(wordHistogram.nextPossibleWords()));
            }
        });

        QueryResult queryResult = new QueryResult();
        queryResult.setQueryResultType(MarkovParameters.QueryResultType.NEXT_POSSIBLE_SEQUENCE);
        queryResult.setNextPossibleSequence(nextPossibleSequence);
        return queryResult;
    }


    /**
     * Method for predicting the next 10 alerts
     *
     * @param inputList
     * @return
     */
    public QueryResult getProbableChain(List<String> inputList) {

        Map<String, List<String>> nextPossibleSequence = new HashMap<>();

        inputList.stream().forEach((sequence) -> {
            WordHistogram wordHistogram = markovModel.get(sequence);

            if (wordHistogram == null) {
                LOGGER.log(Level.WARNING, sequence + " not yet seen");
                nextPossibleSequence.put(sequence, new ArrayList<>());
            }
            else {
                String[] nextPossibleWords = wordHistogram.nextPossibleWords();
                List<String> list = new ArrayList<>();

                // Follows the most frequent successor greedily for at most 10 steps. A cycle such
                // as A→B→A repeats words.
                for (int i = 0; i < 10; i++) {
                    // Every histogram in markovModel was created with one updateWord call, so
                    // index 0 exists.
                    list.add(nextPossibleWords[0]);
                    // The chain ends early when the predicted word has no outgoing transitions.
                    wordHistogram = markovModel.get(nextPossibleWords[0]);
                    if (wordHistogram == null) {
                        break;
                    }
                    nextPossibleWords = wordHistogram.nextPossibleWords();
                }
                nextPossibleSequence.put(sequence, list);
            }
        });

        QueryResult queryResult = new QueryResult();
        queryResult.setQueryResultType(MarkovParameters.QueryResultType.MOST_PROBABLE_CHAIN);
        queryResult.setMostProbableChain(nextPossibleSequence);
        return queryResult;
    }


    /**
     * Method for updating the Markov Chain threshold using Welford's algorithm.
     *
     * @param probabilities
     */
    private void updateThreshold(List<Double> probabilities) {

        // Incremental update of the training mean and sample variance, starting from the values
        // fixed by train.
        double currentSize = size;
        double currentMean = 0;

        for (int i = 0; i < probabilities.size(); i++) {
            double newPoint = probabilities.get(i);
            currentSize += 1;

            // Uses the old size and mean. Both are overwritten only at the end of the iteration,
            // so this order matters. Example: size 2, mean -2 and point -4 give (-4 - 4)/3 ≈
            // -2.667.
            currentMean = mean * size + newPoint;
            currentMean = currentMean / currentSize;
            // s²ₙ = ((n-2)·s²ₙ₋₁ + (x - newMean)(x - oldMean)) / (n-1). mean still holds the old
            // value here.
            variance = variance * (currentSize - 2) + (newPoint - currentMean) * (newPoint - mean);
            variance = variance / (currentSize - 1);

            mean = currentMean;
            size = currentSize;
        }
        
        // Reached only for AUTO_HIGH or AUTO_LOW, because updateModel skips MANUAL. noOfFields is
        // the value stored by train.
        if (thresholdType == MarkovParameters.ThresholdType.AUTO_HIGH) {
            threshold = mean - variance - 0.5;
        }
        else
            threshold = mean - (variance * noOfFields);
        
        // Same -3.5 cap as in train.
        if (threshold > -3.5) {
            threshold = -3.5;
        }
            LOGGER.log(Level.INFO, "Updating threshold of Markov Chain : {0}", threshold);
    }


    /**
     * Method for getting the log probablility of sequence
     *
     * @param inputList
     * @param delimiter
     * @return
     */
    private List<Double> getSequenceProbabilities(List<String> inputList, String delimiter) {
        // Same scoring as lnSequenceProbability, but unseen patterns are never recorded. Lines are
        // trimmed as in training, so they score against the words that were learned.
        List<Double> probabilities = new ArrayList<>();

        inputList.stream().forEach((sequence) -> {
            String sequenceWords[] = sequence.trim().split(delimiter);
            double probability = 0;

            for (int i = 0; i <= sequenceWords.length - 2; i++) {
                WordHistogram wordHistogram = markovModel.get(sequenceWords[i]);

                if (wordHistogram == null) {
                    probability = -9999;
                    break;
                }
                double eventProbability = wordHistogram.getProbability(sequenceWords[i + 1]);

                if (eventProbability == -9999) {
                    probability = -9999;
                    break;
                }
                probability += Math.log(eventProbability);
            }
            probabilities.add(probability);
        });
        return probabilities;
    }
}
