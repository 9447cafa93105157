/*
 * Counts up from 1 with an atomic increment, so concurrent callers get distinct codes until the
 * int wraps around.
 */
package com.mivorio.dev614087.app992844;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one, so that no two PendingIntents of
 * the app are taken for one.
 */
public class PendingIds {

    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
