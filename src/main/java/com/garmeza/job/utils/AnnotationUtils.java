/*
 * Finds classes carrying a given annotation, using one Reflections scanner shared by all calls,
 * and returns them keyed by simple class name. getJobSchedules builds on that, turning each
 * CronJob class into a CronSchedule that holds its name, service, event bus address, message and
 * cron expression. The scanner is created by the first call and reused afterwards, so a package
 * name passed on any later call has no effect on what is scanned.
 */
package com.garmeza.job.utils;

import com.garmeza.job.Constants;
import com.garmeza.job.CronJob;
import com.garmeza.job.scheduler.CronSchedule;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AnnotationUtils {

  private static final Logger log = LoggerFactory.getLogger(AnnotationUtils.class);
  /**
   * Set once under the class lock in setRef and never replaced.
   */
  private static Reflections ref;

  public static List<CronSchedule> getJobSchedules(String packageName) {
    ArrayList<CronSchedule> jobSchedules = new ArrayList<>();
    getAllClasses(packageName, CronJob.class)
        .forEach(
            (jobName, clazz) -> {
              try {
                CronJob cronJobAnnotation = clazz.getAnnotation(CronJob.class);
                // Classes without the annotation present are skipped silently.
                if (cronJobAnnotation != null) {
                  CronSchedule schedule =
                      new CronSchedule(
                          jobName,
                          cronJobAnnotation.service(),
                          Constants.EVENTBUS_ADDRESS + jobName,
                          cronJobAnnotation.message(),
                          cronJobAnnotation.schedule());
                  jobSchedules.add(schedule);
                }
              } catch (Exception e) {
                log.error("Failed to initiate job:{}", jobName);
              }
            });
    return jobSchedules;
  }

  private static synchronized void setRef(String packageName) {
    if (ref == null) {
      ref = new Reflections(packageName);
    }
  }

  public static Map<String, Class<?>> getAllClasses(
      String packageName, Class<? extends Annotation> annotation) {
    setRef(packageName);
    var classes = ref.getTypesAnnotatedWith(annotation);
    // toMap throws IllegalStateException on a duplicate key. Two annotated classes named RefundJob
    // in different packages would make this call fail.
    return Arrays.stream(classes.toArray(new Class<?>[0]))
        .collect(Collectors.toMap(Class::getSimpleName, x -> x));
  }

  private AnnotationUtils() {
    throw new UnsupportedOperationException(
        "This is a utility class and cannot be instantiated");
  }
}
