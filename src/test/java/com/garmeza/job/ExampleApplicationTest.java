/*
 * Runs in order, each test leaning on the cluster state the earlier ones left: the REST API on two
 * ports, the job flags, and which node's Quartz holds the RefundJob schedule. Answers are read
 * through TestCluster.data, which fails on any status other than 200, or through call where a
 * refusal is expected. Metrics are counted from the StatsD lines TestCluster captures, cleared
 * just before each counted action. The last test kills the second node, so it must stay last.
 */
package com.garmeza.job;

import static com.garmeza.job.TestCluster.await;
import static com.garmeza.job.TestCluster.call;
import static com.garmeza.job.TestCluster.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmeza.common.app.AppContext;
import com.garmeza.job.example.RefundJob;
import com.garmeza.job.utils.AnnotationUtils;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.quartz.JobKey;
import org.quartz.Scheduler;

/** The jobs of the example, driven over HTTP on a cluster of two nodes. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExampleApplicationTest {
  /**
   * The refusal that both start and reschedule give for an unknown name: status 400 with a
   * JOB_NOT_FOUND error body.
   */
  private static final Map.Entry<Integer, String> NOT_FOUND = Map.entry(400,
      "{\"error\":{\"code\":\"JOB_NOT_FOUND\",\"message\":\"Job with name Nope does not exist\"}}");
  /**
   * Quartz cron with a seconds field first, so this fires every second.
   */
  private static final String EVERY_SECOND = "{\"schedule\":\"* * * * * ?\"}";

  @BeforeAll
  static void startCluster() throws Exception {
    TestCluster.start();
  }

  @Test
  @Order(1)
  void startsAndListsTheNodesAndTheFlags() throws Exception {
    // Both the child process started by TestCluster and the node in this JVM.
    assertEquals(2, ((JsonArray) data(8080, "GET", "/nodes", null)).size());
    assertEquals(new JsonObject().put("RefundJob", true), data(8080, "GET", "/jobs/status", null));
    // Quartz in this JVM is started even though the other node hosts the job.
    assertTrue(AppContext.getInstance(Scheduler.class).isStarted());
  }

  @Test
  @Order(2)
  void runsAJobNowAndListsItOnlyWhileItRuns() throws Exception {
    assertEquals(NOT_FOUND, call(8080, "POST", "/jobs/Nope/start", null));
    TestCluster.clearStatsd();
    // Answered at once while the run goes on afterwards, hence the waits that follow.
    assertEquals("Successful", data(8080, "POST", "/jobs/RefundJob/start", null));
    // The job shows in the running list within 5 s and leaves it within 10 s once done.
    await(5, () -> running().contains("RefundJob"));
    await(10, () -> running().isEmpty());
    // A successful run sends one metric line prefixed with the bare job name.
    assertEquals(1, TestCluster.statsd("RefundJob:", 1, 5).size());
  }

  @Test
  @Order(3)
  void reschedulesFromANodeThatDoesNotHostTheJob() throws Exception {
    assertEquals(NOT_FOUND, call(8080, "POST", "/jobs/Nope/reschedule", EVERY_SECOND));
    // Text that is not a cron expression is refused with 400 as well.
    assertEquals(400,
        call(8080, "POST", "/jobs/RefundJob/reschedule", "{\"schedule\":\"every day\"}").getKey());
    TestCluster.clearStatsd();
    // Sent to 8080 while the job sits in the second node's scheduler, so the new schedule has to
    // reach that node to make the job fire.
    assertEquals("Successful", data(8080, "POST", "/jobs/RefundJob/reschedule", EVERY_SECOND));
    // The top-of-minute schedule runs the job once a minute at most; every second runs it often.
    assertEquals(3, TestCluster.statsd("RefundJob:", 3, 15).size());
  }

  @Test
  @Order(4)
  void setsTheFlagsOfOneJobAndOfAll() throws Exception {
    // An unknown name is not refused here: the answer is 200, with a message keyed by that name.
    assertEquals(new JsonObject().put("Nope", "No handlers have been registered"),
        data(8080, "POST", "/jobs/Nope/status", "{\"status\":false}"));
    assertEquals(new JsonObject().put("RefundJob", "Successful"),
        data(8080, "POST", "/jobs/RefundJob/status", "{\"status\":false}"));
    // The RefundJob instance in this JVM sees the flag that the API set.
    assertFalse(AppContext.getInstance(RefundJob.class).getStatus());
    // No status field: the @NotNull Boolean stays null and the body is refused.
    assertEquals(400, call(8080, "POST", "/jobs/status", "{}").getKey());
    assertEquals(new JsonObject().put("RefundJob", "Successful"),
        data(8081, "POST", "/jobs/status", "{\"status\":true}"));
    assertTrue(AppContext.getInstance(RefundJob.class).getStatus());
  }

  @Test
  @Order(5)
  void anotherNodeTakesTheScheduleOverWhenItsHostStops() throws Exception {
    Scheduler scheduler = AppContext.getInstance(Scheduler.class);
    // Built from the first schedule found in the example package, which the earlier tests show to
    // be RefundJob.
    JobKey jobKey = AnnotationUtils.getJobSchedules("com.garmeza.job.example").get(0).getJobKey();
    assertTrue(TestCluster.log(TestCluster.SECOND_NODE_LOG).contains("Job:RefundJob scheduled"));
    // The second node logged scheduling the job, and this node's Quartz does not hold it yet.
    assertFalse(scheduler.checkExists(jobKey));
    // Kills the second JVM; this node's Quartz must then take the job within 40 s.
    TestCluster.secondNode.destroy();
    await(40, () -> scheduler.checkExists(jobKey));
    // Only this JVM's node is left.
    assertEquals(1, ((JsonArray) data(8080, "GET", "/nodes", null)).size());
  }

  @SuppressWarnings("unchecked")
  private static List<String> running() throws Exception {
    return ((JsonArray) data(8080, "GET", "/jobs/running", null)).getList();
  }
}
