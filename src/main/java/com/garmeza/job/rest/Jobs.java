/*
 * REST endpoints under /jobs to read and toggle job status, reschedule a job, trigger it at once,
 * and list jobs currently running. Jobs are the CronJob-annotated classes found in the package
 * stored in Vert.x shared data, keyed by simple class name. Each job's status is a cluster-wide
 * Ignite atomic Boolean reference named after the job. Every lookup here passes create=false, so a
 * null reference means CronUtils.registerHandlers has not created it. Triggering goes over the
 * event bus, rescheduling goes through CronUtils to the job's cluster singleton service, and
 * running state is read from the job status cache.
 */
package com.garmeza.job.rest;

import com.garmeza.common.util.SharedDataUtils;
import com.garmeza.job.Constants;
import com.garmeza.job.CronJob;
import com.garmeza.job.dto.request.ScheduleDto;
import com.garmeza.job.dto.request.StatusDto;
import com.garmeza.job.utils.AnnotationUtils;
import com.garmeza.job.utils.CronUtils;
import com.garmeza.rest.exception.RestException;
import com.garmeza.rest.io.Error;
import com.garmeza.rest.io.Response;
import com.google.inject.Inject;

import io.vertx.core.json.JsonObject;
import io.vertx.reactivex.core.Vertx;
import io.vertx.spi.cluster.ignite.IgniteClusterManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.ignite.IgniteAtomicReference;
import org.apache.ignite.IgniteCache;
import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/jobs")
public class Jobs {

  private static final Logger log = LoggerFactory.getLogger(Jobs.class);
  private final IgniteClusterManager clusterManager;
  /**
   * Maps simple class name to annotated class. It is built once in the constructor and is only
   * read afterwards.
   */
  private final Map<String, Class<?>> classes;
  private final Vertx vertx;

  @Inject
  public Jobs(IgniteClusterManager clusterManager, Vertx vertx) {
    this.clusterManager = clusterManager;
    this.vertx = vertx;
    // The package name must already be in shared data under "package". The supplier only throws,
    // so if the key is absent, construction fails rather than storing a default.
    this.classes =
        AnnotationUtils.getAllClasses(
            SharedDataUtils.getOrCreate(
                vertx,
                "package",
                () -> {
                  throw new RuntimeException("Cannot find package name in shared data");
                }),
            CronJob.class);
  }

  @GET
  @Path("/status")
  @Produces(MediaType.APPLICATION_JSON)
  public Response<JsonObject> getAllJobsStatus() {
    // Values are the job's Boolean status, or a message string when no reference exists, so one
    // response can mix both types.
    JsonObject response = new JsonObject();
    classes.forEach(
        (jobName, clazz) -> {
          // Lookup only; a missing reference means no handler was registered for the job
          IgniteAtomicReference<Boolean> atomicReference =
              clusterManager.getIgniteInstance().atomicReference(jobName, true, false);
          if (atomicReference == null) {
            response.put(jobName, "No handlers have been registered");
          } else {
            response.put(jobName, atomicReference.get());
          }
        });
    return Response.successfulResponse(response);
  }

  @POST
  @Path("/status")
  @Produces(MediaType.APPLICATION_JSON)
  public Response<JsonObject> setAllJobsStatus(@Valid StatusDto statusDto) {
    // Applies the same status to every known job. Missing references are reported rather than
    // created, so the response shows which jobs were skipped.
    JsonObject response = new JsonObject();
    classes.forEach(
        (jobName, clazz) -> {
          IgniteAtomicReference<Boolean> atomicReference =
              clusterManager.getIgniteInstance().atomicReference(jobName, true, false);
          if (atomicReference == null) {
            response.put(jobName, "No handlers have been registered");
          } else {
            atomicReference.set(statusDto.getStatus());
            response.put(jobName, "Successful");
          }
        });
    return Response.successfulResponse(response);
  }

  @POST
  @Path("/{jobName}/status")
  @Produces(MediaType.APPLICATION_JSON)
  public Response<JsonObject> setJobsStatus(
      @PathParam("jobName") String jobName, @Valid StatusDto statusDto) {
    // Unlike the bulk endpoint, jobName is not checked against the discovered classes. Any name
    // with an existing atomic reference is updated, and every other name gets the not-registered
    // message.
    JsonObject response = new JsonObject();
    IgniteAtomicReference<Boolean> atomicReference =
        clusterManager.getIgniteInstance().atomicReference(jobName, true, false);
    if (atomicReference == null) {
      response.put(jobName, "No handlers have been registered");
    } else {
      atomicReference.set(statusDto.getStatus());
      response.put(jobName, "Successful");
    }
    return Response.successfulResponse(response);
  }

  @POST
  @Path("/{jobName}/reschedule")
  @Produces(MediaType.APPLICATION_JSON)
  public Response<String> reschedule(
      @PathParam("jobName") String jobName, @Valid ScheduleDto scheduleDto) {
    if (classes.containsKey(jobName)) {
      if (!CronExpression.isValidExpression(scheduleDto.getSchedule())) {
        throw new RestException(
            "Invalid schedule " + scheduleDto.getSchedule(),
            Error.of("INVALID_SCHEDULE", "Invalid schedule " + scheduleDto.getSchedule()),
            400);
      }
      CronUtils.rescheduleJob(jobName, scheduleDto.getSchedule());
      return Response.successfulResponse("Successful");
    }
    throw new RestException(
        "Job with name " + jobName + " does not exist",
        Error.of("JOB_NOT_FOUND", "Job with name " + jobName + " does not exist"),
        400);
  }

  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/{jobName}/start")
  public Response<String> startCron(@PathParam("jobName") final String jobName) {
    log.info("Request for starting cron job:{}", jobName);
    String message = "API call to start job:" + jobName;
    // send delivers to one consumer at that address. No reply handler is attached, so Successful
    // means the message was sent, not that the job ran or finished.
    if (classes.containsKey(jobName)) {
      String address = Constants.EVENTBUS_ADDRESS + jobName;
      log.debug(
          "Send message:{} on eventBus for job:{} at address:{}", message, jobName, address);
      vertx.eventBus().send(address, message);
    } else {
      throw new RestException(
          "Job with name " + jobName + " does not exist",
          Error.of("JOB_NOT_FOUND", "Job with name " + jobName + " does not exist"),
          400);
    }
    return Response.successfulResponse("Successful");
  }

  @GET
  @Path("/running")
  @Produces(MediaType.APPLICATION_JSON)
  public Response<List<String>> getRunningJobs() {
    // getOrCreateCache makes an empty cache if none exists, so a fresh cluster returns an empty
    // list. Only the presence of a non-null entry counts; its value is not inspected.
    IgniteCache<String, String> jobStatusCache =
        clusterManager.getIgniteInstance().getOrCreateCache(Constants.JOB_STATUS_CACHE);
    List<String> runningJobs = new ArrayList<>();
    classes.forEach(
        (jobName, clazz) -> {
          if (jobStatusCache.get(jobName) != null) {
            runningJobs.add(jobName);
          }
        });
    return Response.successfulResponse(runningJobs);
  }
}
