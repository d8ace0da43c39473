// Stand-in for the maker's common application library, which can't be had: the application's
// Guice context.
package com.garmeza.common.app;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import io.vertx.reactivex.core.Vertx;

import java.util.ArrayList;
import java.util.List;

/** Gives the instances of the Guice injector made once at start. */
public final class AppContext {
  private static Injector injector;

  /** Makes the injector from the application's modules plus the running Vert.x. */
  static synchronized void initialize(List<Module> modules, Vertx vertx) {
    List<Module> all = new ArrayList<>(modules);
    all.add(binder -> binder.bind(Vertx.class).toInstance(vertx));
    injector = Guice.createInjector(all);
  }

  public static <T> T getInstance(Class<T> clazz) {
    return injector.getInstance(clazz);
  }

  private AppContext() {}
}
