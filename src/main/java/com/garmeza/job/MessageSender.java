/*
 * Quartz job that reads jobName, address and message from its job data and sends the message on
 * the Vert.x event bus. The send is a request with a one-second timeout, and the outcome is
 * logged.
 */
package com.garmeza.job;

import com.garmeza.common.app.AppContext;

import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.reactivex.core.Vertx;

import lombok.Data;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Job that sends the message on vertx event bus. */
@Data
public class MessageSender implements Job {
  private static final Logger log = LoggerFactory.getLogger(MessageSender.class);

  /** {@inheritDoc} */
  public void execute(JobExecutionContext context) {
    String jobName = context.getJobDetail().getJobDataMap().getString("jobName");
    String address = context.getJobDetail().getJobDataMap().getString("address");
    String message = context.getJobDetail().getJobDataMap().getString("message");

    // Quartz creates the job instance itself, so Vertx is fetched from AppContext on each run.
    Vertx vertx = AppContext.getInstance(Vertx.class);
    log.debug("Send message:{} on eventBus for job:{} at address:{}", message, jobName, address);
    vertx
        .eventBus()
        .rxRequest(address, message, new DeliveryOptions().setSendTimeout(1000))
        .subscribe(
            reply ->
                log.info(
                    "Successfully delivered message:{} on eventBus for job:{} at address:{}",
                    message,
                    jobName,
                    address),
            err -> {
              log.error("Error in sending message for job " + jobName, err);
              log.info(
                  "Failed to send message:{} on eventBus for job:{} at address:{}. Retrying ...",
                  message,
                  jobName,
                  address);
              // This is a single fire-and-forget resend that waits for no reply, so a second
              // failure is neither logged nor retried.
              vertx.eventBus().send(address, message);
            });
  }
}
