/*
 * Names the kinds of notification the store handles and converts between a text tag or an ordinal
 * number and the matching constant. Both lookups return null instead of throwing when nothing
 * matches.
 */
package com.cytavex.android.multistore.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public enum NotificationType {

    URL("url"),
    UPDATE("update"),
    NEW("new");

    private final String tag;

    /**
     * Filled once in the static block below, one entry per constant, keyed by its unique tag.
     */
    private static final Map<String, NotificationType> values = new LinkedHashMap<String, NotificationType>();

    static {
        for (NotificationType value : NotificationType.values()) {
            values.put(value.getTag(), value);
        }
    }

    NotificationType(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public static NotificationType getByTag(String tag) {
        // An unknown or null tag returns null.
        return values.get(tag);
    }

    /**
     * An ordinal outside 0 to 2 returns null instead of throwing the way values()[ordinal] would.
     */
    public static NotificationType getByOrdinal(int ordinal) {
        NotificationType notificationType = null;
        for (NotificationType value : NotificationType.values()) {
            if (value.ordinal() == ordinal) {
                notificationType = value;
                break;
            }
        }
        return notificationType;
    }
}
