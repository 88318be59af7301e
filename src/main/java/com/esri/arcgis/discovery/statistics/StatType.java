/*
 * Selects which line format a statistics reader parses per record.
 */
package com.esri.arcgis.discovery.statistics;

public enum StatType {
  USAGE_STAT, INSTANCE_STAT, LIFECYCLE_STAT
}
