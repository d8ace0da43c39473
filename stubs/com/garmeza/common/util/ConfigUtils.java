// Stand-in for the maker's common application library, which can't be had: config files.
package com.garmeza.common.util;

import com.typesafe.config.ConfigBeanFactory;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigParseOptions;

/** Reads the config file of the environment named by ENV ("default" when unset). */
public final class ConfigUtils {

  /** Fills the %s of pathFormat with the environment, reads that resource and binds it to type. */
  public static <T> T fromConfigFile(String pathFormat, Class<T> type) {
    String path = String.format(pathFormat, System.getenv().getOrDefault("ENV", "default"));
    return ConfigBeanFactory.create(
        ConfigFactory.parseResources(path, ConfigParseOptions.defaults().setAllowMissing(false))
            .resolve(),
        type);
  }

  private ConfigUtils() {}
}
