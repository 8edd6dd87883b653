/*
 * Recent-suggestions provider that sets its authority and query-only mode in the constructor,
 * before any other call can reach it.
 */
package com.norvanor.sample;

import com.norvanor.IASSearchRecentSuggestionsProvider;

public class SampleSuggestions extends IASSearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "com.norvanor.sample.suggestions";

    public SampleSuggestions() {
        setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES);
    }
}
