/*
 * Spring MBean info assembler that exposes each non-static method as a JMX operation and no getter
 * or setter as an attribute, so beans show only operations.
 */
package com.belberen.mad.zabbix.jmx;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.springframework.jmx.export.assembler.AbstractConfigurableMBeanInfoAssembler;

public class HelperReflector extends AbstractConfigurableMBeanInfoAssembler {

    @Override
    protected boolean includeOperation(Method method, String beanKey) {
        if (Modifier.isStatic(method.getModifiers())) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returning false for reads and writes keeps properties off the MBean's attribute list.
     */
    @Override
    protected boolean includeReadAttribute(Method method, String beanKey) {
        return false;
    }

    @Override
    protected boolean includeWriteAttribute(Method method, String beanKey) {
        return false;
    }

}
