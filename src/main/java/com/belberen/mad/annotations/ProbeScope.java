package com.belberen.mad.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * When annotating a class - this annotation
 * describes the probe scope the probe will
 * be reporting under. That is used typically
 * as an additional unique discriminator when
 * multiple probes of the same probe type exist
 * under a certain group.
 * 
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ProbeScope {
	
	/**
	 * Optional discriminator. Scope-filtered lookups and removals skip metrics that carry no
	 * scope.
	 */
	String value();

}
