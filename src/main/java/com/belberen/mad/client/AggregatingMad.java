/*
 * Marks Mad types whose gathered data can be reset with clear.
 */
package com.belberen.mad.client;

public interface AggregatingMad extends Mad {
	
	void clear();
	

}
