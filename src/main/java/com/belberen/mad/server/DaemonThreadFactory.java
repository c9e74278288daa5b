/*
 * Creates daemon threads, naming each from a fixed prefix and a counter that every call of this
 * factory shares.
 */
package com.belberen.mad.server;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads named after the pool: "name-1", "name-2", ...
 */
public class DaemonThreadFactory implements ThreadFactory {
    public DaemonThreadFactory(String name) {
        _name = name;
    }
    
    @Override
    public Thread newThread(Runnable r) {
        // The counter starts at zero and is incremented before use, so the first thread's name
        // ends in "-1".
        Thread thread = new Thread(r, _name + "-" + _count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
    
    private final String _name;
    private final AtomicInteger _count = new AtomicInteger();
}
