// Stand-in for the maker's REST library, which can't be had: serves JAX-RS resources with
// RESTEasy's Vert.x adapter.
package com.garmeza.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garmeza.common.app.AppContext;
import com.garmeza.rest.exception.RestException;

import io.reactivex.Completable;
import io.vertx.core.json.jackson.DatabindCodec;
import io.vertx.reactivex.core.AbstractVerticle;

import java.util.Map;

import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.ExceptionMapper;

import org.jboss.resteasy.plugins.server.vertx.VertxRequestHandler;
import org.jboss.resteasy.plugins.server.vertx.VertxResteasyDeployment;
import org.reflections.Reflections;

/**
 * Serves the @Path classes of a package, taken from AppContext, on the port of the system property
 * rest.port (8080 when unset).
 */
public abstract class AbstractRestVerticle extends AbstractVerticle {
  private final String packageName;

  protected AbstractRestVerticle(String packageName) {
    this.packageName = packageName;
  }

  @Override
  public Completable rxStart() {
    VertxResteasyDeployment deployment = new VertxResteasyDeployment();
    deployment.getProviders().add(new VertxJsonMapper());
    deployment.getProviders().add(new RestExceptionMapper());
    new Reflections(packageName).getTypesAnnotatedWith(Path.class)
        .forEach(resource -> deployment.getResources().add(AppContext.getInstance(resource)));
    deployment.start();
    VertxRequestHandler handler = new VertxRequestHandler(vertx.getDelegate(), deployment);
    return vertx.createHttpServer()
        .requestHandler(request -> handler.handle(request.getDelegate()))
        .rxListen(Integer.getInteger("rest.port", 8080))
        .ignoreElement();
  }

  /** Vert.x's own mapper, which writes JsonObject and JsonArray as plain JSON. */
  private static final class VertxJsonMapper implements ContextResolver<ObjectMapper> {
    @Override
    public ObjectMapper getContext(Class<?> type) {
      return DatabindCodec.mapper();
    }
  }

  private static final class RestExceptionMapper implements ExceptionMapper<RestException> {
    @Override
    public Response toResponse(RestException exception) {
      return Response.status(exception.getHttpStatus())
          .type(MediaType.APPLICATION_JSON)
          .entity(Map.of("error", exception.getError()))
          .build();
    }
  }
}
