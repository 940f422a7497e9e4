/*
 * Test task holding a back-reference to its test and its submit time.
 */
package com.velronia.commons.util;

class ThreadRunnerTestTask extends ThreadInfo2 {
    final ThreadRunnerTest test; 
    ThreadRunnerTestTask(ThreadRunnerTest test) {
        super();
        this.test = test;
    }
    
    long startTime;
}
