/*
 * Counter contract: change the count by one, or by a given amount.
 */
package com.belberen.mad.client;

public interface MadCounter extends Mad {
    void inc();
    void inc(int n);
    void dec();
    void dec(int n);
}
