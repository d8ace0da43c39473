/*
 * Checks that createIgniteConfiguration turns each discovery mode of a CronConfig into the
 * matching Ignite IP finder with the right settings. The finders keep those settings in private
 * fields without getters, so the field helper reads them by reflection, while finder builds the
 * configuration and asserts the finder's type.
 */
package com.garmeza.job.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.InstanceProfileCredentialsProvider;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;

import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.TcpDiscoveryIpFinder;
import org.apache.ignite.spi.discovery.tcp.ipfinder.elb.TcpDiscoveryAlbIpFinder;
import org.apache.ignite.spi.discovery.tcp.ipfinder.elb.TcpDiscoveryElbIpFinder;
import org.apache.ignite.spi.discovery.tcp.ipfinder.s3.TcpDiscoveryS3IpFinder;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;
import org.junit.jupiter.api.Test;

class IgniteConfigTest {

  @Test
  void buildsTheDiscoveryOfEachMode() throws Exception {
    // One config is reused through the test, so each mode also keeps the fields set for the modes
    // before it.
    CronConfig config = new CronConfig();
    config.setAutoDiscovery("static");
    // Comma-separated host:port pairs, each becoming one registered address in the same order.
    config.setIgniteNodes("10.0.0.1:47500,10.0.0.2:47501");
    TcpDiscoveryVmIpFinder vm = finder(config, TcpDiscoveryVmIpFinder.class);
    assertEquals(
        List.of(new InetSocketAddress("10.0.0.1", 47500), new InetSocketAddress("10.0.0.2", 47501)),
        List.copyOf(vm.getRegisteredAddresses()));

    // s3 in lower case still picks the S3 finder.
    config.setAutoDiscovery("s3");
    config.setBucketName("bucket");
    config.setAwsAccessKey("key");
    config.setAwsSecretKey("secret");
    TcpDiscoveryS3IpFinder s3 = finder(config, TcpDiscoveryS3IpFinder.class);
    assertEquals("bucket", field(s3, "bucketName"));
    // The key prefix joins six environment variables with a slash after each; an unset one appears
    // as the text null, on both sides of the check.
    assertEquals(System.getenv("USER") + "/" + System.getenv("ENV") + "/"
        + System.getenv("TEAM_SUFFIX") + "/" + System.getenv("VPC_SUFFIX") + "/"
        + System.getenv("SERVICE_NAME") + "/" + System.getenv("VERSION") + "/",
        field(s3, "keyPrefix"));
    // Access and secret keys are both given, so the credentials are static.
    assertEquals("key", ((AWSStaticCredentialsProvider) field(s3, "credProvider"))
        .getCredentials().getAWSAccessKeyId());

    // ELB in upper case still picks the ELB finder.
    config.setAutoDiscovery("ELB");
    config.setElbName("balancer");
    // Emptying the secret key switches to instance-profile credentials, with the access key still
    // set.
    config.setAwsSecretKey("");
    TcpDiscoveryElbIpFinder elb = finder(config, TcpDiscoveryElbIpFinder.class);
    assertEquals("balancer", field(elb, "loadBalancerName"));
    // No region was ever set on the config, so us-east-1 is the value expected.
    assertEquals("us-east-1", field(elb, "region"));
    assertInstanceOf(InstanceProfileCredentialsProvider.class, field(elb, "credsProvider"));

    config.setAutoDiscovery("alb");
    // elbName is still set from the ELB step; the ALB finder takes the target group ARN.
    config.setTargetGrpARN("arn:target");
    TcpDiscoveryAlbIpFinder alb = finder(config, TcpDiscoveryAlbIpFinder.class);
    assertEquals("arn:target", field(alb, "targetGrpARN"));
    assertEquals("us-east-1", field(alb, "region"));

    config.setAutoDiscovery("default");
    // No discovery SPI is set at all, which leaves Ignite's own default.
    assertNull(IgniteConfig.createIgniteConfiguration(config).getDiscoverySpi());
  }

  /**
   * Builds the whole Ignite configuration and fails unless its TCP discovery uses a finder of the
   * given type; a non-TCP SPI fails on the cast.
   */
  private static <T extends TcpDiscoveryIpFinder> T finder(CronConfig config, Class<T> type) {
    IgniteConfiguration cfg = IgniteConfig.createIgniteConfiguration(config);
    return assertInstanceOf(type, ((TcpDiscoverySpi) cfg.getDiscoverySpi()).getIpFinder());
  }

  /**
   * Reads a private field declared on the finder's own class; getDeclaredField does not search
   * superclasses, so a field held by a parent class throws NoSuchFieldException.
   */
  private static Object field(Object target, String name) throws Exception {
    Field field = target.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(target);
  }
}
