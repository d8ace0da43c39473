package com.garmeza.job;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** CronJob annotation, used for all cronjob implementations */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface CronJob {

  /**
   * Service name for cron job.
   * @return String
   */
  String service() default "dream11";

  /**
   * Message for the cron job.
   * @return String
   */
  String message() default "Message to run the cronjob";

  /**
   * Cron expression format of the schedule.
   * @return String
   */
  String schedule();
}
