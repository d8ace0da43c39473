/*
 * Shared string constants. Lombok's @UtilityClass makes each field static, and CONFIG_PATH is a
 * pattern with one %s placeholder.
 */
package com.garmeza.job;

import lombok.experimental.UtilityClass;

@UtilityClass
public class Constants {
  public final String JOB_STATUS_CACHE = "cron-job-status";
  public final String EVENTBUS_ADDRESS = "address_";
  public final String CONFIG_PATH = "config/cron/connection-%s.conf";
  public final String TRIGGER_SUFFIX = "-triggers";
  public final String JOB_SUFFIX = "-jobs";
}
