/*
 * Example cron job annotated for the example service. Its handle method logs once and returns a
 * Completable that emits nothing and completes after a fixed 4.5 second wait on the IO scheduler.
 */
package com.garmeza.job.example;

import com.garmeza.job.AbstractCronJob;
import com.garmeza.job.CronJob;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quartz cron expression (seconds first) that fires at the top of every minute.
 */
@CronJob(service = "example", schedule = "0 * * * * ?")
public class RefundJob extends AbstractCronJob {

  private static final Logger log = LoggerFactory.getLogger(RefundJob.class);

  @Override
  public Completable handle() {
    log.info("Business logic");
    long delay = 4500L;
    // The delay value is both the item emitted and the wait length. ignoreElement drops the item,
    // so callers only see completion or an error.
    return Single.just(delay)
        .observeOn(Schedulers.io())
        .delay(delay, TimeUnit.MILLISECONDS)
        .ignoreElement();
  }
}
