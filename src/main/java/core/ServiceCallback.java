/*
 * Each float view option comes in its own call: colors, font and countdown value as text, the
 * others as numbers, the time offset as a long.
 */
package core;

/**
 * The options that the float view service accepts, one setter each.
 */
public interface ServiceCallback {
    void setFontSize(int fontSize);

    void setBgColor(String bgColor);

    void setFontColor(String fontColor);

    void setFontName(String fontName);

    void setMsColor(String msColor);

    void setTimeDownValue(String value);

    void setVoice(int value);

    void setTimeOffset(long value);

    void setWuchaDuration(int value);

    void setTimeDown(int value);

    void setShowMs(int value);
}
