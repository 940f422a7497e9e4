/*
 * Checks that the shared BlockList instance counts hits per key. The first hit on a fresh key must
 * return 1 and each later hit one more, and eleven hits without detail must leave the key
 * unblocked.
 */
package com.velronia.util;

import com.velronia.sradef.auth.LogLevel;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class CounterTest extends TestCase {

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
    }

    /**
     * BlockList is a singleton, so the key must not have been hit earlier in the same JVM, or the
     * first assertion sees a count above 1.
     */
    public void checkIncrement() {
        String key = StringDecoder.decode("");
        // isBlocked is checked after every hit, so the key must stay unblocked at each count from
        // 1 through 11, not only at the end.
        assertEquals(1, BlockList.getInstance().recordHitWithoutDetail(key, LogLevel.DEFAULT));
        assertFalse(BlockList.getInstance().isBlocked(key));
        assertEquals(2, BlockList.getInstance().recordHitWithoutDetail(key, LogLevel.DEFAULT));
        assertFalse(BlockList.getInstance().isBlocked(key));
        assertEquals(3, BlockList.getInstance().recordHitWithoutDetail(key, LogLevel.DEFAULT));
        assertFalse(BlockList.getInstance().isBlocked(key));
        assertEquals(4, BlockList.getInstance().recordHitWithoutDetail(key, LogLevel.DEFAULT));
        assertFalse(BlockList.getInstance().isBlocked(key));
        assertEquals(5, BlockList.getInstance().recordHitWithoutDetail(key, LogLevel.DEFAULT));
        assertFalse(BlockList.getInstance().isBlocked(key));
        assertEquals(6, BlockList.getInstance().recordHitWithoutDetail(key, LogLevel.DEFAULT));
        assertFalse(BlockList.getInstance().isBlocked(key));
        assertEquals(7, BlockList.getInstance().recordHitWithoutDetail(key, LogLevel.DEFAULT));
        assertFalse(BlockList.getInstance().isBlocked(key));
        assertEquals(8, BlockList.getInstance().recordHitWithoutDetail(key, LogLevel.DEFAULT));
        assertFalse(BlockList.getInstance().isBlocked(key));
        assertEquals(9, BlockList.getInstance().recordHitWithoutDetail(key, LogLevel.DEFAULT));
        assertFalse(BlockList.getInstance().isBlocked(key));
        assertEquals(10, BlockList.getInstance().recordHitWithoutDetail(key, LogLevel.DEFAULT));
        assertFalse(BlockList.getInstance().isBlocked(key));
        assertEquals(11, BlockList.getInstance().recordHitWithoutDetail(key, LogLevel.DEFAULT));
        assertFalse(BlockList.getInstance().isBlocked(key));
    }
}
