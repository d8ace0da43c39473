/*
 * Builds the two-node cluster the integration tests share and gives them helpers to drive it.
 * start() runs once per JVM: it opens the StatsD listener, launches the second node's process,
 * waits for that node's log to say all jobs are scheduled, and only then runs the example's main
 * here. The listener thread and statsd() share one queue of packets; call and data wrap the JDK
 * HTTP client, and await and log let tests poll for a state.
 */
package com.garmeza.job;

import com.garmeza.job.example.ExampleCronApplication;

import io.vertx.core.json.JsonObject;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The example started once per test JVM as its main starts it (REST on 8080), after a second node
 * started in its own process the way the README starts it (REST on 8081), so that the second node
 * hosts the job singletons. A UDP socket on localhost:8125 takes what both send to StatsD.
 */
public final class TestCluster {
  public static final File SECOND_NODE_LOG = new File("target/second-node.log");
  /**
   * Filled by the listener with one string per datagram; one datagram can hold several
   * newline-separated lines, which statsd() splits.
   */
  private static final BlockingQueue<String> statsd = new LinkedBlockingQueue<>();
  private static final HttpClient http = HttpClient.newHttpClient();
  public static Process secondNode;
  /**
   * Guarded by the synchronized start, so several test classes in one JVM share one cluster.
   */
  private static boolean started;

  public static synchronized void start() throws Exception {
    if (started) {
      return;
    }
    started = true;
    // Bound before either node starts, so metrics sent during startup are already caught.
    DatagramSocket socket = new DatagramSocket(8125, InetAddress.getLoopbackAddress());
    Thread listener = new Thread(() -> {
      // One buffer reused for every packet; each string is copied out before the next receive
      // overwrites it.
      byte[] buffer = new byte[8192];
      while (true) {
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
          socket.receive(packet);
        } catch (Exception e) {
          // The listener ends on any receive error.
          return;
        }
        // Decodes only the received length: a 20-byte ASCII packet gives a 20-character string,
        // not 8192 characters.
        statsd.add(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8));
      }
    });
    // Daemon, so the endless loop does not keep the test JVM alive.
    listener.setDaemon(true);
    listener.start();
    secondNode = startNode(Map.of(), "8081", SECOND_NODE_LOG);
    // Kills the child process when the test JVM exits, also after failed tests.
    Runtime.getRuntime().addShutdownHook(new Thread(secondNode::destroy));
    // The second node must finish scheduling first so that it, not this JVM, holds the job
    // singletons; 60 s leave room for its cluster start.
    await(60, () -> log(SECOND_NODE_LOG).contains("All jobs scheduled"));
    // Runs in this JVM, so AppContext here belongs to this node.
    ExampleCronApplication.main(new String[0]);
  }

  /** Starts the example in a JVM of its own, with this JVM's flags and class path. */
  public static Process startNode(Map<String, String> env, String port, File log)
      throws Exception {
    List<String> command = new ArrayList<>();
    // The same java binary as this JVM when known, else java from the PATH.
    command.add(ProcessHandle.current().info().command().orElse("java"));
    // Copies this JVM's flags so the child runs under the same options.
    command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
    // rest.port moves the child's REST server off 8080 while the class path stays that of this
    // JVM.
    command.addAll(List.of("-Drest.port=" + port, "-cp", System.getProperty("java.class.path"),
        ExampleCronApplication.class.getName()));
    // Standard output and error both go to the one file that log() reads.
    ProcessBuilder builder =
        new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log);
    // Extra variables such as ENV are added on top of this JVM's environment.
    builder.environment().putAll(env);
    return builder.start();
  }

  public static String log(File file) {
    try {
      return Files.readString(file.toPath());
    } catch (Exception e) {
      // A file not yet written reads as empty, so await() keeps polling instead of failing.
      return "";
    }
  }

  /** Sends a request to the REST API on the port, and gives the status and the body. */
  public static Map.Entry<Integer, String> call(int port, String method, String path, String body)
      throws Exception {
    // The same JSON Content-Type header is sent even when there is no body.
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
        .header("Content-Type", "application/json")
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
            : HttpRequest.BodyPublishers.ofString(body))
        .build();
    HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
    return Map.entry(response.statusCode(), response.body());
  }

  /** Gives the data of a successful answer. */
  public static Object data(int port, String method, String path, String body) throws Exception {
    Map.Entry<Integer, String> answer = call(port, method, path, body);
    // Any status but 200 fails the test with the status and body in the message.
    if (answer.getKey() != 200) {
      throw new AssertionError(answer);
    }
    // Unwraps the data field, so the caller gets a JsonObject, JsonArray, String or other JSON
    // value.
    return new JsonObject(answer.getValue()).getValue("data");
  }

  /** Gives the StatsD lines that start with prefix, taken within the seconds or until count. */
  public static List<String> statsd(String prefix, int count, int seconds) throws Exception {
    List<String> lines = new ArrayList<>();
    long end = System.currentTimeMillis() + seconds * 1000L;
    // Stops at the first of count lines or the deadline, so callers check the size: statsd(prefix,
    // 3, 15) returns as soon as three match and may return fewer after 15 s. All matches in one
    // packet are added, so the size can also pass count.
    while (lines.size() < count && System.currentTimeMillis() < end) {
      // Polls in 100 ms steps so the deadline is checked often; packets with no matching line are
      // still taken off the queue.
      String packet = statsd.poll(100, TimeUnit.MILLISECONDS);
      if (packet != null) {
        packet.lines().filter(line -> line.startsWith(prefix)).forEach(lines::add);
      }
    }
    return lines;
  }

  public static void clearStatsd() {
    // Drops packets left from earlier steps so the next count starts fresh.
    statsd.clear();
  }

  /** Waits until the condition holds, and fails after the seconds. */
  public static void await(int seconds, Condition condition) throws Exception {
    long end = System.currentTimeMillis() + seconds * 1000L;
    // Checks before the first sleep, so a condition that already holds returns at once; the
    // deadline can be overrun by one 200 ms sleep plus one check.
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("not reached in " + seconds + " s");
      }
      Thread.sleep(200);
    }
  }

  /**
   * Like a boolean supplier but allowed to throw, so HTTP and Quartz calls can serve as
   * conditions.
   */
  public interface Condition {
    boolean holds() throws Exception;
  }

  private TestCluster() {}
}
