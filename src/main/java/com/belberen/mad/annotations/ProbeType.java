package com.belberen.mad.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * When annotating a class - this annotation
 * describes the probe type the probe will
 * be reporting under.
 * 
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ProbeType {
	
	/**
	 * Type the probe reports under, readable at runtime by reflection.
	 */
	String value();

}
