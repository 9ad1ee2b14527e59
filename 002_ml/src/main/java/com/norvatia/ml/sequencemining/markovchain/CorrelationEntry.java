/*
 * Maps words to scores for one keyword as a LinkedHashMap, whose iteration order sort() can
 * rearrange.
 */
package com.norvatia.ml.sequencemining.markovchain;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CorrelationEntry extends LinkedHashMap<String, Double> {
	private static final long serialVersionUID = 1L;
	
	String keyWord;
	
	private boolean isSorted = false;
	
	public CorrelationEntry(String keyWord) {
		this.keyWord = keyWord;
	}
	
	/**
	 * Copies, clears and reinserts the entries so that they iterate by descending value, e.g.
	 * {a=0.2, b=0.7} then iterates as b, a. isSorted is never cleared, so entries put after the
	 * first call keep insertion order and later calls do nothing.
	 */
	public void sort() {
		if(!isSorted) {
			List<Map.Entry<String, Double>> entrySet = new LinkedList<>(entrySet());
			Collections.sort(entrySet, (o1, o2) -> o2.getValue().compareTo(o1.getValue()));
			this.clear();
			for (Map.Entry<String, Double> value : entrySet) {
				this.put(value.getKey(), value.getValue());
			}
			isSorted = true;
		}
	}

}
