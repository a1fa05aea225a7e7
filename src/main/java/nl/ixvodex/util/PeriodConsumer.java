/*
 * Callback contract for objects that receive a Period through one setter.
 */
package nl.ixvodex.util;

public interface PeriodConsumer
{
    public void setPeriod(Period period);
}
