// Stand-in for the maker's common application library, which can't be had: values kept in the
// local shared data of a Vert.x instance.
package com.garmeza.common.util;

import io.vertx.core.shareddata.LocalMap;
import io.vertx.core.shareddata.Shareable;
import io.vertx.reactivex.core.Vertx;

import java.util.function.Supplier;

/** One value per name in a Vert.x instance's local shared data. */
public final class SharedDataUtils {

  /** Gives the value kept under name, made by supplier the first time only. */
  @SuppressWarnings("unchecked")
  public static <T> T getOrCreate(Vertx vertx, String name, Supplier<T> supplier) {
    return (T) map(vertx).computeIfAbsent(name, key -> new Holder(supplier.get())).value;
  }

  /** Gives the value kept under the class's name, or null. */
  public static <T> T getInstance(Vertx vertx, Class<T> clazz) {
    Holder holder = map(vertx).get(clazz.getName());
    return holder == null ? null : clazz.cast(holder.value);
  }

  private static LocalMap<String, Holder> map(Vertx vertx) {
    return vertx.getDelegate().sharedData().getLocalMap(SharedDataUtils.class.getName());
  }

  /** Local shared data keeps only Shareable values; this one is shared, not copied. */
  private static final class Holder implements Shareable {
    private final Object value;

    private Holder(Object value) {
      this.value = value;
    }
  }

  private SharedDataUtils() {}
}
