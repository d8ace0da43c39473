/*
 * Starts a clustered Vert.x application that runs the cron jobs of one package. rxInitVertx loads
 * and validates CronConfig, turns it into an Ignite configuration, and starts clustered Vert.x
 * with the resulting IgniteClusterManager, which it keeps in a field. getGuiceModules hands that
 * same manager to ClusterModule, so it must run after rxInitVertx, because before then the field
 * is still null. Once the base class has deployed the cron and REST verticles, the jobs of the
 * package are scheduled.
 */
package com.garmeza.job;

import com.garmeza.common.app.AbstractApplication;
import com.garmeza.common.util.ConfigUtils;
import com.garmeza.common.util.SharedDataUtils;
import com.garmeza.job.config.ClusterModule;
import com.garmeza.job.config.CronConfig;
import com.garmeza.job.config.IgniteConfig;
import com.garmeza.job.utils.CronUtils;
import com.garmeza.job.verticle.AbstractCronVerticle;
import com.garmeza.job.verticle.CronRestVerticle;
import com.google.inject.Module;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.vertx.core.Verticle;
import io.vertx.core.VertxOptions;
import io.vertx.ext.dropwizard.DropwizardMetricsOptions;
import io.vertx.reactivex.core.Vertx;
import io.vertx.spi.cluster.ignite.IgniteClusterManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import lombok.Lombok;

import org.apache.ignite.configuration.IgniteConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Main application class that uses cron to customize cronApplication verticles(actor)
 * for particular periodic task which can be distributed across multiple JVM. It internally deploys
 * required verticles and schedules the jobs of the given package.
 */
public abstract class AbstractCronApplication extends AbstractApplication {
  private static final Logger log = LoggerFactory.getLogger(AbstractCronApplication.class);
  private final String packageName;
  /**
   * Set by rxStartVertxCluster and read by getGuiceModules; subclasses can reach the running
   * Ignite node through it.
   */
  protected IgniteClusterManager clusterManager;

  /** Creates the application.
   * @param packageName package name of the implemented jobs
   */
  public AbstractCronApplication(String packageName) {
    this.packageName = packageName;
  }

  /** Reads and validates the cron config and starts a clustered Vert.x instance. */
  protected Single<Vertx> rxInitVertx() {
    CronConfig cronConfig = ConfigUtils.fromConfigFile(Constants.CONFIG_PATH, CronConfig.class);
    cronConfig.validate();
    return rxStartVertxCluster(cronConfig);
  }

  private Single<Vertx> rxStartVertxCluster(CronConfig cronConfig) {
    VertxOptions options = new VertxOptions()
        .setEventLoopPoolSize(getEventLoopSize())
        .setPreferNativeTransport(true)
        .setMetricsOptions(new DropwizardMetricsOptions().setJmxEnabled(true));

    IgniteConfiguration cfg = IgniteConfig.createIgniteConfiguration(cronConfig);
    clusterManager = new IgniteClusterManager(cfg);
    options.setClusterManager(clusterManager);

    String ipAddress = null;
    try {
      ipAddress = InetAddress.getLocalHost().getHostAddress();
      log.info("Instance ip address:{}", ipAddress);
    } catch (UnknownHostException e) {
      // The exception is rethrown unchecked and synchronously, so a failed host lookup escapes
      // this method rather than arriving as an error of the returned Single.
      throw Lombok.sneakyThrow(e);
    }
    // The clustered event bus uses the resolved local address, so other cluster nodes contact this
    // node there.
    options.getEventBusOptions().setHost(ipAddress);

    // Once the clustered instance is up, packageName is handed to SharedDataUtils.getOrCreate
    // under the key "package".
    return Vertx.rxClusteredVertx(options).doOnSuccess(vertx -> SharedDataUtils.getOrCreate(vertx, "package", () -> packageName));
  }

  @Override
  protected List<Module> getGuiceModules() {
    return List.of(new ClusterModule(clusterManager));
  }

  @Override
  protected List<Verticle> getVerticles() {
    return List.of(new AbstractCronVerticle(packageName), new CronRestVerticle());
  }

  @Override
  protected Completable rxDeployVerticles() {
    // doOnComplete runs only when the base deployment completes, so a failed deployment leaves
    // every job unscheduled.
    return super.rxDeployVerticles().doOnComplete(() -> CronUtils.scheduleJobs(packageName));
  }
}
