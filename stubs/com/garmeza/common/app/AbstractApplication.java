// Stand-in for the maker's common application library, which can't be had: the start of a
// Vert.x application.
package com.garmeza.common.app;

import com.garmeza.common.util.SharedDataUtils;
import com.google.inject.Module;
import com.timgroup.statsd.NonBlockingStatsDClient;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.vertx.core.Verticle;
import io.vertx.core.VertxOptions;
import io.vertx.reactivex.core.Vertx;

import java.util.List;

/** Starts Vert.x, then the Guice context, then the application's verticles. */
public abstract class AbstractApplication {
  protected Vertx vertx;

  protected abstract Single<Vertx> rxInitVertx();

  /** The Guice modules of the application; read once Vert.x has started. */
  protected abstract List<Module> getGuiceModules();

  /** The verticles of the application, deployed in this order; read once Vert.x has started. */
  protected abstract List<Verticle> getVerticles();

  protected int getEventLoopSize() {
    return VertxOptions.DEFAULT_EVENT_LOOP_POOL_SIZE;
  }

  protected Completable rxDeployVerticles() {
    return Observable.fromIterable(getVerticles())
        .concatMapCompletable(verticle -> vertx.rxDeployVerticle(verticle).ignoreElement());
  }

  /** Starts the application, and throws when any step fails. */
  public void startApplication() {
    vertx = rxInitVertx().blockingGet();
    SharedDataUtils.getOrCreate(vertx, NonBlockingStatsDClient.class.getName(),
        () -> new NonBlockingStatsDClient("", "localhost", 8125));
    AppContext.initialize(getGuiceModules(), vertx);
    rxDeployVerticles().blockingAwait();
  }
}
