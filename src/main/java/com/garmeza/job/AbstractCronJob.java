/*
 * Base class for cron jobs. execute runs the subclass's handle only when a cluster-wide flag for
 * the job is set, marks the job RUNNING in a shared Ignite cache while it runs, and reports timing
 * and failures through a StatsD client. Job state is keyed by the simple class name, so two job
 * classes with the same simple name share one flag and one cache entry. The fields are filled from
 * AppContext at construction, so a subclass can be built only after the cluster manager and Vertx
 * are registered there.
 */
package com.garmeza.job;

import com.garmeza.common.app.AppContext;
import com.garmeza.common.util.SharedDataUtils;
import com.timgroup.statsd.Event;
import com.timgroup.statsd.NonBlockingStatsDClient;

import io.reactivex.Completable;
import io.vertx.reactivex.core.Vertx;
import io.vertx.spi.cluster.ignite.IgniteClusterManager;

import org.apache.ignite.IgniteAtomicReference;
import org.apache.ignite.IgniteCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCronJob implements ICronJob {
  private static final Logger log = LoggerFactory.getLogger(AbstractCronJob.class);

  @SuppressWarnings("unchecked")
  private final IgniteClusterManager clusterManager = AppContext.getInstance(IgniteClusterManager.class);
  private final IgniteCache<String, String> jobStatusCache = clusterManager.getIgniteInstance()
      .getOrCreateCache(Constants.JOB_STATUS_CACHE);

  private final NonBlockingStatsDClient d11DDClient = SharedDataUtils.getInstance(AppContext.getInstance(Vertx.class), NonBlockingStatsDClient.class);

  public abstract Completable handle();

  @Override
  public void execute() {
    String jobName = this.getClass().getSimpleName();
    long startTime = System.currentTimeMillis();

    if (!getStatus()) {
      log.info("Job:{} is currently disabled", jobName);
    } else {
      jobStatusCache.put(jobName, "RUNNING");
      // doFinally removes the entry on completion, error or disposal. subscribe returns at once,
      // so execute can return before handle finishes.
      this.handle()
          .doFinally(() -> jobStatusCache.remove(jobName))
          .subscribe(() -> {
                long timeTaken = System.currentTimeMillis() - startTime;
                log.info("Job:{} completed without errors in time:{}ms", jobName, timeTaken);
                d11DDClient.recordExecutionTime(jobName, timeTaken);
              }
              , err -> {
                long timeTaken = System.currentTimeMillis() - startTime;

                String tag = jobName + "_ERROR";
                Event event = Event.builder()
                    .withTitle("Exception in " + jobName)
                    .withText(err.toString())
                    .withAlertType(Event.AlertType.ERROR)
                    .withAggregationKey(tag)
                    .build();

                d11DDClient.recordEvent(event, tag);
                // Failure time goes to its own series: for a job named SyncJob, the event tag is
                // SyncJob_ERROR and the metric is SyncJob_error.
                d11DDClient.recordExecutionTime(jobName + "_error", timeTaken);

                log.error(String.format("Job:%s completed with errors in time:%sms", jobName, timeTaken), err);
              }
          );
    }
  }

  @Override
  public boolean getStatus() {
    // The final false makes this call only look the reference up and not create it, so the initial
    // value false is not applied here.
    IgniteAtomicReference<Boolean> ref = clusterManager.getIgniteInstance().atomicReference(getClass().getSimpleName(), false, false);
    return ref.get();
  }
}
