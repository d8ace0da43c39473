/*
 * A boxed Boolean, so an absent status stays null and fails @NotNull.
 */
package com.garmeza.job.dto.request;

import javax.validation.constraints.NotNull;

import lombok.Data;

/** Request body that enables or disables jobs. */
@Data
public class StatusDto {
  @NotNull private Boolean status;
}
