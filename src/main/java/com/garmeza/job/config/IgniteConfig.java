/*
 * Builds the Ignite node configuration from CronConfig: a job-status cache, SLF4J logging and, for
 * the s3, elb, alb and static modes, a TCP discovery SPI whose IP finder locates the other nodes.
 * The mode is matched in lowercase, as in CronConfig.validate, which has already checked that the
 * field each finder reads is set. The three AWS finders share one credentials rule: static keys
 * when both are given, the instance profile otherwise.
 */
package com.garmeza.job.config;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.InstanceProfileCredentialsProvider;
import com.garmeza.job.Constants;

import java.util.Arrays;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;
import org.apache.ignite.cache.CacheAtomicityMode;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.logger.slf4j.Slf4jLogger;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.elb.TcpDiscoveryAlbIpFinder;
import org.apache.ignite.spi.discovery.tcp.ipfinder.elb.TcpDiscoveryElbIpFinder;
import org.apache.ignite.spi.discovery.tcp.ipfinder.s3.TcpDiscoveryS3IpFinder;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Config class used to configure and initialize Ignite cluster manager. */
@UtilityClass
public class IgniteConfig {

  private static final Logger log = LoggerFactory.getLogger(IgniteConfig.class);

  /**
   * Create an instance of IgniteConfiguration.
   *
   * @param config cronConfig object
   * @return IgniteConfiguration
   */
  public static IgniteConfiguration createIgniteConfiguration(CronConfig config) {
    // cache holding the status of running jobs
    CacheConfiguration cacheCfg = new CacheConfiguration();
    // AbstractCronJob opens a cache with this same name through getOrCreateCache, so that call
    // finds this ATOMIC configuration.
    cacheCfg.setName(Constants.JOB_STATUS_CACHE);
    cacheCfg.setAtomicityMode(CacheAtomicityMode.ATOMIC);

    IgniteConfiguration cfg = new IgniteConfiguration();
    cfg.setCacheConfiguration(cacheCfg);
    cfg.setGridLogger(new Slf4jLogger(LoggerFactory.getLogger("org.apache.ignite")));
    // Disable periodic metrics logging
    cfg.setMetricsLogFrequency(0);

    // One SPI is created on every call, but it is attached to the configuration only in the four
    // known modes.
    TcpDiscoverySpi spi = new TcpDiscoverySpi();

    switch (StringUtils.lowerCase(config.getAutoDiscovery())) {
      case "s3":
        spi.setIpFinder(getS3IpFinder(config));
        cfg.setDiscoverySpi(spi);
        break;

      case "elb":
        spi.setIpFinder(getElbIpFinder(config));
        cfg.setDiscoverySpi(spi);
        break;

      case "alb":
        spi.setIpFinder(getAlbIpFinder(config));
        cfg.setDiscoverySpi(spi);
        break;

      case "static":
        spi.setIpFinder(getStaticIpFinder(config));
        cfg.setDiscoverySpi(spi);
        break;

      // For an unknown or default mode no discovery SPI is set, so Ignite uses its own default
      // discovery.
      default:
        break;
    }

    return cfg;
  }

  /**
   * Finds nodes behind the classic load balancer named elbName, in the us-east-1 region.
   */
  private static TcpDiscoveryElbIpFinder getElbIpFinder(CronConfig cronConfig) {
    log.info("ELB name: {}", cronConfig.getElbName());
    TcpDiscoveryElbIpFinder ipFinder = new TcpDiscoveryElbIpFinder();
    ipFinder.setRegion("us-east-1");
    ipFinder.setLoadBalancerName(cronConfig.getElbName());
    ipFinder.setCredentialsProvider(getCredentialsProvider(cronConfig));
    return ipFinder;
  }

  private static TcpDiscoveryVmIpFinder getStaticIpFinder(CronConfig cronConfig) {
    log.info("Static IPs: {}", cronConfig.getIgniteNodes());
    TcpDiscoveryVmIpFinder ipFinder = new TcpDiscoveryVmIpFinder();
    // Splits on commas with no trimming, so "h1,h2" gives two addresses, and in "h1, h2" the
    // second keeps its leading space.
    ipFinder.setAddresses(Arrays.asList(cronConfig.getIgniteNodes().split(",")));
    return ipFinder;
  }

  private static TcpDiscoveryS3IpFinder getS3IpFinder(CronConfig cronConfig) {
    log.info("S3 Bucket name: {}", cronConfig.getBucketName());
    TcpDiscoveryS3IpFinder ipFinder = new TcpDiscoveryS3IpFinder();
    ipFinder.setBucketName(cronConfig.getBucketName());
    // S3 keys are grouped under a prefix built from environment variables, so nodes share
    // addresses only when those variables match.
    ipFinder.setKeyPrefix(getKeyPrefix());
    ipFinder.setAwsCredentialsProvider(getCredentialsProvider(cronConfig));
    return ipFinder;
  }

  /**
   * Finds nodes registered in the target group targetGrpARN, also in us-east-1.
   */
  private static TcpDiscoveryAlbIpFinder getAlbIpFinder(CronConfig cronConfig) {
    log.info("ELB name: {}", cronConfig.getElbName());
    TcpDiscoveryAlbIpFinder ipFinder = new TcpDiscoveryAlbIpFinder();
    ipFinder.setRegion("us-east-1");
    ipFinder.setTargetGrpARN(cronConfig.getTargetGrpARN());
    ipFinder.setCredentialsProvider(getCredentialsProvider(cronConfig));
    return ipFinder;
  }

  private static AWSCredentialsProvider getCredentialsProvider(CronConfig cronConfig) {
    // Static keys are used only when both are non-empty; a single key alone falls back to the
    // host's instance profile.
    if (!StringUtils.isEmpty(cronConfig.getAwsAccessKey())
        && !StringUtils.isEmpty(cronConfig.getAwsSecretKey())) {
      return new AWSStaticCredentialsProvider(
          new BasicAWSCredentials(cronConfig.getAwsAccessKey(), cronConfig.getAwsSecretKey()));
    } else {
      return new InstanceProfileCredentialsProvider(false);
    }
  }

  private static String getKeyPrefix() {
    // The prefix has six segments, each ending in a slash. Concatenation renders an unset variable
    // as the text null, so with only USER=svc set the prefix is svc/null/null/null/null/null/.
    return System.getenv("USER")
        + "/"
        + System.getenv("ENV")
        + "/"
        + System.getenv("TEAM_SUFFIX")
        + "/"
        + System.getenv("VPC_SUFFIX")
        + "/"
        + System.getenv("SERVICE_NAME")
        + "/"
        + System.getenv("VERSION")
        + "/";
  }
}
