/*
 * Single-method callback through which a caller receives a long time value.
 */
package nl.ixvodex.util;

public interface TimeConsumer {
  void setTime(long time);
}
