package com.norvatia.ml.sequencemining.markovchain;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * word histogram for storing word, its occurrence and probability.
 *
 */
public class WordHistogram implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
    * Word histogram object for storing all the histograms of keys and values.
    */
    private Map<String, Integer> wordHistogram = new LinkedHashMap<>();

    /**
    * Flag for checking whether the word histogram is sorted or not.
    */
    public boolean isSorted = true;

    /**
    * Variable for storing total occurrence of the words.
    */
    private int totalOccurence;


    /**
    * Method for getting the keyset.
    * @return
    */
    public Set<String> getKeySet() {
        return wordHistogram.keySet();
    }


    /**
     * Getter method fot total occurence.
     * @return
     */
    public int getTotalOccurence() {
        return totalOccurence;
    }


    /**
     * Setter method for total occurence.
     * @param totalOccurence
     */
    public void setTotalOccurence(int totalOccurence) {
        this.totalOccurence = totalOccurence;
    }


    /**
    * Method for updating the word in word histogram.
    * @param word
    */
    public void updateWord(String word) {
        
        // Any change may alter the ranking, so the next sort() reorders.
        isSorted = false;
        
        if (wordHistogram.containsKey(word)) {
            int count = wordHistogram.get(word);
            wordHistogram.put(word, count + 1);
        }
        else {
            wordHistogram.put(word, 1);
        }
        // This equals the sum of the counts unless setTotalOccurence seeded a different starting
        // total.
        totalOccurence++;
    }


    /**
    * Method for getting the next possible words from word histogram.
    * @return
    */
    public String[] nextPossibleWords() {
        
        sort();
        
        // Fewer than 10 entries are returned when fewer distinct words were seen.
        return wordHistogram.keySet()
                .stream()
                .limit(10)
                .toArray(String[]::new);
    }


    /**
     * methd for sorting word histogram.
     */
    public void sort() {

        if (!isSorted) {

            //sorting entry set based on occurrence count in descending order
            List<Map.Entry<String, Integer>> entrySet = new LinkedList<>(wordHistogram.entrySet());

            // Collections.sort is stable, so words with equal counts keep their earlier order.
            Collections.sort(entrySet, (Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) -> 
                o2.getValue().compareTo(o1.getValue())
            );

            // Now adding the sorted value to the empty Map
            wordHistogram.clear();
            // LinkedHashMap keeps insertion order, so iteration now follows descending count.
            for (Map.Entry<String, Integer> value : entrySet) {
                wordHistogram.put(value.getKey(), value.getValue());
            }

            isSorted = true;
        }
    }


    /**
    * Method for getting the probability of the alert in Markov Chain model.
    * @param word
    * @return
    */
    public double getProbability(String word) {

        if (wordHistogram.containsKey(word)) {
            // Example: counts B=3 and C=1 give a total of 4, so P(B) = 0.75. The cast avoids
            // integer division.
            return wordHistogram.get(word) / (double) totalOccurence;
        }
        // This sentinel is never a valid probability. Callers compare against it with ==.
        return -9999.0;
    }
}
