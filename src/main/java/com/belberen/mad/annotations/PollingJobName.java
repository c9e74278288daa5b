package com.belberen.mad.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * When annotating a class - this annotation
 * describes the polling job name that will
 * be executed by the Polling Scheduler.
 * 
 */

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface PollingJobName {
	
	/**
	 * Names the polling job. A duplicate name among scheduled jobs makes scheduling fail.
	 */
	String value();

}
