/*
 * Ignite service that owns one CronSchedule and turns it into a Quartz job and trigger. When
 * Ignite runs execute, it schedules a MessageSender job carrying the job name, event bus address
 * and message as job data, fired by the cron expression. reschedule stores the new expression in
 * the shared CronSchedule, then swaps the trigger under the same trigger key. cancel removes the
 * job by its job key. The Quartz Scheduler is fetched from AppContext on each call. @SneakyThrows
 * rethrows SchedulerException unchecked.
 */
package com.garmeza.job.scheduler;

import com.garmeza.common.app.AppContext;
import com.garmeza.job.MessageSender;

import lombok.SneakyThrows;

import org.apache.ignite.services.Service;
import org.apache.ignite.services.ServiceContext;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchedulerService implements Service, ICronSchedule {

  private static final Logger log = LoggerFactory.getLogger(SchedulerService.class);
  private final CronSchedule cronSchedule;

  @Override
  @SneakyThrows
  public void cancel(ServiceContext ctx) {
    // Quartz deleteJob also removes the job's triggers, so nothing keeps firing after the service
    // is cancelled.
    AppContext.getInstance(Scheduler.class).deleteJob(cronSchedule.getJobKey());
  }

  @Override
  public void init(ServiceContext ctx) {}

  @Override
  public void execute(ServiceContext ctx) {
    // Scheduling happens here rather than in init, so it only occurs on the node where Ignite
    // actually runs the service.
    schedule();
  }

  private Trigger createTrigger() {
    return TriggerBuilder.newTrigger()
        .withIdentity(cronSchedule.getTriggerKey())
        .withSchedule(CronScheduleBuilder.cronSchedule(cronSchedule.getSchedule()))
        .build();
  }

  private JobDetail createJobDetail() {
    return JobBuilder.newJob(MessageSender.class)
        .withIdentity(cronSchedule.getJobKey())
        .usingJobData("jobName", cronSchedule.getJobName())
        .usingJobData("address", cronSchedule.getAddress())
        .usingJobData("message", cronSchedule.getMessage())
        .build();
  }

  @Override
  @SneakyThrows
  public void schedule() {
    AppContext.getInstance(Scheduler.class)
        .scheduleJob(createJobDetail(), createTrigger());
    log.info(
        "Job:{} scheduled with schedule:{}",
        cronSchedule.getJobName(),
        cronSchedule.getSchedule());
  }

  @Override
  @SneakyThrows
  public void reschedule(String newSchedule) {
    // The schedule must be set first because createTrigger reads it from cronSchedule. The
    // expression is not validated here; the REST layer checks it before calling.
    cronSchedule.setSchedule(newSchedule);
    AppContext.getInstance(Scheduler.class)
        .rescheduleJob(cronSchedule.getTriggerKey(), createTrigger());
  }

  public SchedulerService(CronSchedule cronSchedule) {
    this.cronSchedule = cronSchedule;
  }

  public CronSchedule getCronSchedule() {
    return cronSchedule;
  }
}
