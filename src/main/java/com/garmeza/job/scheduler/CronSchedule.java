/*
 * Holds one job's name, service, address, message and cron text, and derives its Quartz keys from
 * them: both keys take the service as group and the job name plus a suffix from Constants as name.
 * Only the cron text can change after construction, through its setter.
 */
package com.garmeza.job.scheduler;

import com.garmeza.job.Constants;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import org.quartz.JobKey;
import org.quartz.TriggerKey;

/** Schedule of one job. It travels inside its SchedulerService, so it serializes. */
@Getter
@AllArgsConstructor
public class CronSchedule implements Serializable {
  private final String jobName;
  private final String service;
  private final String address;
  private final String message;
  @Setter private String schedule;

  public JobKey getJobKey() {
    return JobKey.jobKey(jobName + Constants.JOB_SUFFIX, service);
  }

  public TriggerKey getTriggerKey() {
    return TriggerKey.triggerKey(jobName + Constants.TRIGGER_SUFFIX, service);
  }
}
