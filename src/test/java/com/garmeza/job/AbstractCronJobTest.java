/*
 * Calls execute() of two job subclasses directly on the running cluster and watches what it does
 * around handle(). The on/off flag is the Ignite atomic reference named after the class, set
 * before each call. FailingJob reads the status cache during handle to catch the RUNNING mark, and
 * the test then checks that the mark is gone and that one error metric was sent.
 */
package com.garmeza.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.garmeza.common.app.AppContext;

import io.reactivex.Completable;
import io.vertx.spi.cluster.ignite.IgniteClusterManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.ignite.Ignite;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What execute() does around handle(), on the running example's cluster. */
class AbstractCronJobTest {
  /**
   * Shared with the nested jobs, which record here what they saw; both tests write to it, so each
   * clears it first.
   */
  private static final List<String> seen = new ArrayList<>();
  private static Ignite ignite;

  @BeforeAll
  static void startCluster() throws Exception {
    TestCluster.start();
    // Taken from the same Guice context as the example running in this JVM, so the test reads that
    // node's own caches and flags.
    ignite = AppContext.getInstance(IgniteClusterManager.class).getIgniteInstance();
  }

  @Test
  void aDisabledJobSkipsHandle() {
    seen.clear();
    ignite.atomicReference("DisabledJob", false, true);
    new DisabledJob().execute();
    assertEquals(List.of(), seen);
  }

  @Test
  void anErringJobIsListedWhileItRunsAndSendsItsError() throws Exception {
    seen.clear();
    ignite.atomicReference("FailingJob", true, true);
    new FailingJob().execute();
    assertEquals(List.of("RUNNING"), seen);
    // The entry is gone after the failed run, so execute() removes it even when handle() errs.
    assertNull(ignite.cache(Constants.JOB_STATUS_CACHE).get("FailingJob"));
    // Waits up to 5 s for one StatsD line carrying the job's error prefix.
    assertEquals(1, TestCluster.statsd("FailingJob_error:", 1, 5).size());
  }

  static class DisabledJob extends AbstractCronJob {
    @Override
    public Completable handle() {
      seen.add("handle");
      return Completable.complete();
    }
  }

  static class FailingJob extends AbstractCronJob {
    @Override
    public Completable handle() {
      // Reads its own entry in the status cache from inside handle, which shows what execute() set
      // before calling it.
      seen.add(String.valueOf(ignite.cache(Constants.JOB_STATUS_CACHE).get("FailingJob")));
      return Completable.error(new IllegalStateException("failed"));
    }
  }
}
