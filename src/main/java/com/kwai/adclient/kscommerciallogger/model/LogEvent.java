/*
 * An immutable event record: six final fields set once by the constructor and read through
 * getters. toString renders them as the text that, per CommercialLoggerTest, reaches the sink
 * after the tag.
 */
package com.kwai.adclient.kscommerciallogger.model;

import org.json.JSONObject;

/**
 * One event for CommercialLogger.
 */
public final class LogEvent {

    /**
     * value is the lowercase text that toString prints; Category exposes it as a field, while
     * Level exposes it through getValue().
     */
    public enum Category {
        BUSINESS("business"),
        SYSTEM("system");

        public final String value;

        Category(String value) {
            this.value = value;
        }
    }

    public enum Level {
        INFO("info"),
        ERROR("error");

        private final String value;

        Level(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private final String tag;
    private final Category category;
    private final Level level;
    private final String eventId;
    private final JSONObject message;
    private final JSONObject extraParam;

    /**
     * The JSON objects are stored as given, so changing them later changes the event too; any
     * argument may be null.
     */
    public LogEvent(String tag, Category category, Level level, String eventId, JSONObject message, JSONObject extraParam) {
        this.tag = tag;
        this.category = category;
        this.level = level;
        this.eventId = eventId;
        this.message = message;
        this.extraParam = extraParam;
    }

    public String getTag() {
        return tag;
    }

    public Category getCategory() {
        return category;
    }

    public Level getLevel() {
        return level;
    }

    public String getEventId() {
        return eventId;
    }

    public JSONObject getMessage() {
        return message;
    }

    public JSONObject getExtraParam() {
        return extraParam;
    }

    @Override
    public String toString() {
        // The tag is left out, and a null category or level prints null, e.g. category=system,
        // level=error, eventId=e7, message={"k":"v"}, extraParam=null.
        return "category=" + (category == null ? null : category.value)
                + ", level=" + (level == null ? null : level.getValue())
                + ", eventId=" + eventId
                + ", message=" + message
                + ", extraParam=" + extraParam;
    }
}
