/*
 * Hands the base application this package's name; main builds one instance and starts it, as the
 * tests also do.
 */
package com.garmeza.job.example;

import com.garmeza.job.AbstractCronApplication;

/** Example application that runs the jobs of this package across the cluster. */
public class ExampleCronApplication extends AbstractCronApplication {

  public ExampleCronApplication() {
    super("com.garmeza.job.example");
  }

  public static void main(String[] args) {
    new ExampleCronApplication().startApplication();
  }
}
