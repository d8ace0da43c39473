/*
 * Static helpers that connect annotated jobs to the Ignite cluster and the Vert.x event bus.
 * scheduleJobs deploys one cluster-singleton SchedulerService per job, named after the job.
 * rescheduleJob reaches that service by the same name through a proxy. registerHandlers creates
 * each job's status reference and an event bus consumer that runs the job when a message arrives.
 * The cluster manager is resolved from AppContext when the class initialises, so AppContext must
 * be able to supply it before any method here is first called.
 */
package com.garmeza.job.utils;

import com.garmeza.common.app.AppContext;
import com.garmeza.job.AbstractCronJob;
import com.garmeza.job.Constants;
import com.garmeza.job.CronJob;
import com.garmeza.job.scheduler.CronSchedule;
import com.garmeza.job.scheduler.ICronSchedule;
import com.garmeza.job.scheduler.SchedulerService;

import io.vertx.reactivex.core.Vertx;
import io.vertx.spi.cluster.ignite.IgniteClusterManager;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CronUtils {

  private static final Logger log = LoggerFactory.getLogger(CronUtils.class);
  /**
   * Resolved during class initialisation; if AppContext cannot supply it then, every later use of
   * this class fails.
   */
  private static final IgniteClusterManager clusterManager =
      AppContext.getInstance(IgniteClusterManager.class);

  public static void scheduleJobs(String packageName) {
    var schedules = AnnotationUtils.getJobSchedules(packageName);
    for (CronSchedule cronSchedule : schedules) {
      // The service name equals the job name, which is the key rescheduleJob uses to find the
      // proxy.
      clusterManager
          .getIgniteInstance()
          .services()
          .deployClusterSingleton(cronSchedule.getJobName(), new SchedulerService(cronSchedule));
    }
    log.info("All jobs scheduled");
  }

  @SneakyThrows
  public static void rescheduleJob(String jobName, String newSchedule) {
    // The proxy reaches the singleton on whichever node hosts it, so any node can reschedule.
    ICronSchedule jobSchedulerService =
        clusterManager
            .getIgniteInstance()
            .services()
            .serviceProxy(jobName, ICronSchedule.class, false);
    // The call runs on the node hosting the singleton. SchedulerException from there is rethrown
    // unchecked through @SneakyThrows.
    jobSchedulerService.reschedule(newSchedule);
  }

  public static void registerHandlers(String packageName, Vertx vertx, Boolean initialStatus) {
    var jobs = AnnotationUtils.getAllClasses(packageName, CronJob.class);
    jobs.forEach(
        (jobName, clazz) -> {
          // The cast fails with ClassCastException if an annotated class does not extend
          // AbstractCronJob.
          AbstractCronJob process = (AbstractCronJob) AppContext.getInstance(clazz);
          // create=true makes the reference exist for the Jobs status endpoints. If it already
          // exists, Ignite returns it with its current value, so initialStatus only applies the
          // first time.
          clusterManager
              .getIgniteInstance()
              .atomicReference(jobName, initialStatus, true);
          vertx
              .eventBus()
              .consumer(
                  Constants.EVENTBUS_ADDRESS + jobName,
                  message -> {
                    log.info("Message:{} arrived for class:{}", message.body(), jobName);
                    // The reply is sent before execute, so the sender is not kept waiting on the
                    // job itself.
                    message.reply("Successfully received message");
                    process.execute();
                  });
        });
    log.info("All handlers registered");
  }

  public static void registerHandlers(String packageName, Vertx vertx) {
    // Jobs start enabled unless a caller passes another initial status.
    registerHandlers(packageName, vertx, true);
  }

  private CronUtils() {
    throw new UnsupportedOperationException(
        "This is a utility class and cannot be instantiated");
  }
}
