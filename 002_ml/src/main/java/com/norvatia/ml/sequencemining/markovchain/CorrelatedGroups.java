/*
 * Keeps an ordered list of alert strings that starts with the constructor's alert, so
 * getLatestAlert, which returns the last one added, never reads an empty list.
 */
package com.norvatia.ml.sequencemining.markovchain;

import java.util.LinkedList;
import java.util.List;

public class CorrelatedGroups {
	private List<String> group = new LinkedList<>();
	
	public CorrelatedGroups(String alert) {
		group.add(alert);
	}
	
	public void addAlert(String alert) {
		group.add(alert);
	}
	
	public String getLatestAlert() {
		return group.get(group.size()-1);
	}
}
