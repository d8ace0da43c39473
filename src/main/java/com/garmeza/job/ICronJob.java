package com.garmeza.job;

/** CronJob interface, used for all cronjob implementations. */
public interface ICronJob {
  /** used for implementing the job that will run periodically. */
  void execute();

  /**
   * Get the status of the job.
   *
   * @return is active or not.
   */
  boolean getStatus();
}
