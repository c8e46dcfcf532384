/*
 * Lists five levels, each with a one-letter code returned by toString, a color int and a numeric
 * rank. Log filters by comparing ranks, so INFO (1) ranks below DEBUG (2).
 */
package fenrelia.logger;

public enum LogLevel {
    VERBOSE ('V', 0xFF000000, 0),
    INFO    ('I', 0xFF226CBB, 1),
    DEBUG   ('D', 0xFF39BB3A, 2),
    WARN    ('W', 0xFFBBBA39, 3),
    ERROR   ('E', 0xFFFF6B68, 4);

    private final int mColor;
    private final int mValue;
    private final char mLevel;

    LogLevel(char level, int color, int value) {
        mColor = color;
        mValue = value;
        mLevel = level;
    }
    public int getColor() {
        return mColor;
    }
    public int getValue() {
        return mValue;
    }
    @Override
    public String toString() {
        return String.valueOf(mLevel);
    }

}
