// Stand-in for the maker's REST library, which can't be had: a refused request.
package com.garmeza.rest.exception;

import com.garmeza.rest.io.Error;

import lombok.Getter;

/** Answered by AbstractRestVerticle with httpStatus and {"error": error}. */
@Getter
public class RestException extends RuntimeException {
  private final Error error;
  private final int httpStatus;

  public RestException(String message, Error error, int httpStatus) {
    super(message);
    this.error = error;
    this.httpStatus = httpStatus;
  }
}
