package com.belberen.mad.client;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Holds the one process-wide MadFactory; it stays MadFactoryDisabled until init or setFactory
 * replaces it.
 */
public class MadMetrics {
    /**
     * Retrieve the MadFactory to be used to create mad instances
     * @return the currently set mad factory
     */
    public synchronized static MadFactory getFactory() {
        // Synchronized so a factory set on one thread is seen by getFactory on another.
        return _factory;
    }
    
    /**
     * Initialize MadMetrics using the given config, can be null to not modify
     * the factory
     * @param config the config to use, this will use the AnnotationConfig to 
     * create an application context and then retrieve the {@link MadFactory}
     * bean of that context
     */
    public static synchronized <T> void init(Class<T> config) {
        if (config != null) {
            // A new context is built on every call and used only to fetch the bean; it is not
            // kept.
            ApplicationContext context = new AnnotationConfigApplicationContext(
                    config);
            // getBean throws unless the context has exactly one MadFactory bean, and the current
            // factory is then left unchanged.
            _factory = context.getBean(MadFactory.class);
        }
    }
    
    /**
     * Initialize MadMetrics using the given context, can be null to not modify
     * the factory
     * @param context the application context where the {@link MadFactory} bean
     * will be loaded from.
     */
    public static synchronized <T> void init(ApplicationContext context) {
        // A null context leaves the current factory in place instead of clearing it.
        if (context != null) {
            _factory = context.getBean(MadFactory.class);
        }
    }
    
    public synchronized static void setFactory(MadFactory factory) {
        _factory = factory;
    }
    
    private static MadFactory _factory = new MadFactoryDisabled();
}
