/*
 * Guice module that binds the given IgniteClusterManager and a Quartz Scheduler as fixed
 * instances. The scheduler is created and started in the constructor, so it runs as soon as the
 * module exists, and any failure there is rethrown unchecked.
 */
package com.garmeza.job.config;

import com.google.inject.AbstractModule;

import io.vertx.spi.cluster.ignite.IgniteClusterManager;

import lombok.Lombok;

import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

@SuppressWarnings("all")
public class ClusterModule extends AbstractModule {
  private final IgniteClusterManager cm;
  private final Scheduler scheduler;

  public ClusterModule(IgniteClusterManager cm) {
    try {
      this.cm = cm;
      this.scheduler = new StdSchedulerFactory().getScheduler();
      this.scheduler.start();
    } catch (Exception e) {
      throw Lombok.sneakyThrow(e);
    }
  }

  @Override
  protected void configure() {
    bind(IgniteClusterManager.class).toInstance(cm);
    bind(Scheduler.class).toInstance(scheduler);
  }
}
