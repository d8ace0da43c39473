/*
 * Discovery settings bound from the cron config file, in which every field is optional. validate
 * checks that the one field needed by the chosen autoDiscovery mode is present, and throws a
 * RuntimeException if it is not.
 */
package com.garmeza.job.config;

import com.typesafe.config.Optional;

import lombok.Data;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Cron Config. */
@Data
public class CronConfig {
  private static final Logger log = LoggerFactory.getLogger(CronConfig.class);

  // Variables related to Service discovery
  private static final String DEFAULT_DISCOVERY = "default";
  /**
   * The default value "default" matches none of the modes handled in validate or IgniteConfig.
   */
  @Optional @NonNull private String autoDiscovery = DEFAULT_DISCOVERY;
  @Optional private String igniteNodes;
  @Optional private String elbName;
  @Optional private String targetGrpARN;
  @Optional private String awsAccessKey;
  @Optional private String awsSecretKey;
  @Optional private String bucketName;

  /** Validates the config files. */
  public void validate() {
    // The mode is lowercased first, so "ALB" and "alb" both require targetGrpARN, and an empty
    // string counts as missing.
    switch (StringUtils.lowerCase(autoDiscovery)) {
      case "s3":
        if (StringUtils.isEmpty(bucketName)) {
          log.error("Please provide bucketName property in config file");
          throw new RuntimeException("Please provide bucketName property in config file");
        }
        break;
      case "elb":
        if (StringUtils.isEmpty(elbName)) {
          log.error("Please provide elbName property in config file");
          throw new RuntimeException("Please provide ELB_NAME property in config file");
        }
        break;
      case "alb":
        if (StringUtils.isEmpty(targetGrpARN)) {
          log.error("Please provide targetGrpARN property in config file");
          throw new RuntimeException("Please provide TARGET_GRP_ARN property in config file");
        }
        break;
      case "static":
        if (StringUtils.isEmpty(igniteNodes)) {
          log.error("Please provide IPs to IgniteNodes in config file");
          throw new RuntimeException("Please provide IPs to IgniteNodes in config file");
        }
        break;
      // Any other mode passes with no checks; IgniteConfig then sets no discovery SPI, and Ignite
      // falls back to its own default.
      default:
        break;
    }
  }
}
