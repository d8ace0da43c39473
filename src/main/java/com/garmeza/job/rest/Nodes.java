/*
 * Exposes GET /nodes, returning the cluster manager's list of node identifiers wrapped in a
 * successful response.
 */
package com.garmeza.job.rest;

import com.garmeza.rest.io.Response;
import com.google.inject.Inject;

import io.vertx.spi.cluster.ignite.IgniteClusterManager;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/nodes")
public class Nodes {

  private static final Logger log = LoggerFactory.getLogger(Nodes.class);
  /**
   * Filled by field injection, so it stays null if an instance is built outside the injector.
   */
  @Inject private IgniteClusterManager clusterManager;

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response<List<String>> getNodes() {
    return Response.successfulResponse(clusterManager.getNodes());
  }
}
