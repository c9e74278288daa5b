package com.belberen.mad.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * When annotating a class - this annotation
 * describes the interval (in seconds) that
 * a class implementing <code>PollingProbe</code>
 * will be executed.
 * 
 */

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface PollingInterval {
	
	/**
	 * Seconds between runs. RUNTIME retention keeps the value readable by reflection.
	 */
	int value();

}
