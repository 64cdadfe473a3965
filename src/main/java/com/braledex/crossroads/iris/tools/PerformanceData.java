/*
 * Mutable holder for one log record's timestamp and elapsed-time columns, filled field by field by
 * ParsePerformanceData.
 */
package com.braledex.crossroads.iris.tools;

public class PerformanceData
{
  public String tstm;
  public int elapsed_total;
  public int elapsed_request_transformation;
  public int elapsed_response_transformation;
  public int elapsed_transformation;
  public int elapsed_web;
  public int elapsed_host;
  public int elapsed_absolute;
}
