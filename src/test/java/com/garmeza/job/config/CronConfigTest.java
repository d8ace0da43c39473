/*
 * Checks discovery-mode validation two ways. A whole node started in its own process with a config
 * lacking the static IP list must exit with code 1 and log the reason. validate() called directly
 * must throw the mode's own message, or for default and multicast nothing.
 */
package com.garmeza.job.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmeza.job.TestCluster;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class CronConfigTest {

  @Test
  void startStopsWhenTheDiscoveryPropertyIsMissing() throws Exception {
    File log = new File("target/bad-config-node.log");
    // ENV picks the config file the child reads; port 8082 keeps it clear of the ports of the
    // cluster the other tests run.
    Process node = TestCluster.startNode(Map.of("ENV", "nodiscovery"), "8082", log);
    assertTrue(node.waitFor(60, TimeUnit.SECONDS));
    // The child must end by itself within 60 s, and with code 1.
    assertEquals(1, node.exitValue());
    assertTrue(TestCluster.log(log).contains("Please provide IPs to IgniteNodes in config file"));
  }

  @Test
  void eachModeNeedsItsOwnPropertyAndOtherWordsNone() {
    Map<String, String> messages = Map.of(
        "S3", "Please provide bucketName property in config file",
        "elb", "Please provide ELB_NAME property in config file",
        "alb", "Please provide TARGET_GRP_ARN property in config file",
        "static", "Please provide IPs to IgniteNodes in config file");
    messages.forEach((mode, message) -> {
      CronConfig config = new CronConfig();
      config.setAutoDiscovery(mode);
      // alb needs its target group ARN even when an ELB name is given.
      config.setElbName("alb".equals(mode) ? "balancer" : null);
      // An empty node list counts as missing in static mode.
      config.setIgniteNodes("");
      assertEquals(message, assertThrows(RuntimeException.class, config::validate).getMessage());
    });
    // These two modes need no property, so validate returns with everything else unset.
    for (String mode : new String[] {"default", "multicast"}) {
      CronConfig config = new CronConfig();
      config.setAutoDiscovery(mode);
      config.validate();
    }
  }
}
