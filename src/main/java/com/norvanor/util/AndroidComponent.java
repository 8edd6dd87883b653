/*
 * Lists the Android component kinds this code tells apart, each with a fixed numeric id from 1 to
 * 15 and a flag for whether it is an activity kind. getAndroidComponentById turns a stored int
 * back into its constant, so a kind can be kept as a plain number and read back later.
 */
package com.norvanor.util;

public enum AndroidComponent {
    ACTIVITY(1, true),
    ACTIVITY_GROUP(2, true),
    APPLICATION(3, false),
    APP_WIDGET_PROVIDER(4, false),
    BROADCAST_RECEIVER(5, false),
    CONTENT_PROVIDER(6, false),
    EXPANDABLE_LIST_ACTIVITY(7, true),
    INTENT_SERVICE(8, false),
    LIST_ACTIVITY(9, true),
    PREFERENCE_ACTIVITY(10, true),
    RESULT_RECEIVER(11, false),
    SEARCH_RECENT_SUGGESTIONS_PROVIDER(12, false),
    SERVICE(13, false),
    TAB_ACTIVITY(14, true),
    DEVICE_ADMIN_RECEIVER(15, false);

    /**
     * True for exactly six constants: ACTIVITY, ACTIVITY_GROUP, EXPANDABLE_LIST_ACTIVITY,
     * LIST_ACTIVITY, PREFERENCE_ACTIVITY and TAB_ACTIVITY.
     */
    private final boolean activityComp;
    /**
     * Set by hand rather than taken from ordinal(), so reordering the constants leaves each id
     * unchanged; ACTIVITY has ordinal 0 but id 1.
     */
    private final int id;

    AndroidComponent(final int id, final boolean isActivityComp) {
        activityComp = isActivityComp;
        this.id = id;
    }

    public boolean isActivityComponent() {
        return activityComp;
    }

    public int getId() {
        return id;
    }

    /**
     * Maps an id back through a switch that repeats the constructor ids, so a new constant needs a
     * matching case here too; for example 7 gives EXPANDABLE_LIST_ACTIVITY, while 0, 16 or any
     * other id without a case gives null.
     */
    public static AndroidComponent getAndroidComponentById(final int id) {
        AndroidComponent component = null;

        switch (id) {
            case 1:
                component = ACTIVITY;
                break;
            case 2:
                component = ACTIVITY_GROUP;
                break;
            case 3:
                component = APPLICATION;
                break;
            case 4:
                component = APP_WIDGET_PROVIDER;
                break;
            case 5:
                component = BROADCAST_RECEIVER;
                break;
            case 6:
                component = CONTENT_PROVIDER;
                break;
            case 7:
                component = EXPANDABLE_LIST_ACTIVITY;
                break;
            case 8:
                component = INTENT_SERVICE;
                break;
            case 9:
                component = LIST_ACTIVITY;
                break;
            case 10:
                component = PREFERENCE_ACTIVITY;
                break;
            case 11:
                component = RESULT_RECEIVER;
                break;
            case 12:
                component = SEARCH_RECENT_SUGGESTIONS_PROVIDER;
                break;
            case 13:
                component = SERVICE;
                break;
            case 14:
                component = TAB_ACTIVITY;
                break;
            case 15:
                component = DEVICE_ADMIN_RECEIVER;
                break;
            default:
                break;
        }

        return component;
    }
}
