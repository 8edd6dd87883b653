package com.norvanor.sample;

import java.util.ArrayList;
import java.util.List;

/** What the sample demo's components saw, for the tests to read. */
public final class Events {

    public static final List<String> LOG = new ArrayList<String>();

    private Events() {
    }

    public static synchronized void add(String event) {
        LOG.add(event);
    }
}
