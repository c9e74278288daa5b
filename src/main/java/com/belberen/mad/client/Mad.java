package com.belberen.mad.client;

/**
 * 
 * The Mad client interface -
 * a top-level marker interface that every
 * Mad instance implements.
 * 
 */
public interface Mad {
	
}
