/*
 * Carries a single cron string that @NotNull marks as required when the body is validated.
 */
package com.garmeza.job.dto.request;

import javax.validation.constraints.NotNull;

import lombok.Data;

/** Request body that gives a job a new Quartz cron expression. */
@Data
public class ScheduleDto {
  @NotNull private String schedule;
}
