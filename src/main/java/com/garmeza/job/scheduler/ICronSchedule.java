/*
 * Contract for scheduling a job and replacing its cron expression, called through Ignite service
 * proxies.
 */
package com.garmeza.job.scheduler;

import org.quartz.SchedulerException;

public interface ICronSchedule {

  void schedule() throws SchedulerException;

  void reschedule(String newSchedule) throws SchedulerException;
}
