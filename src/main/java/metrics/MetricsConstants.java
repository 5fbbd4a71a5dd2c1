/*
 * Holds one shared constant, the number of minutes in a day.
 */
package metrics;

public abstract class MetricsConstants {
    public static final Integer MINUTES_PER_DAY = 1440;
}
