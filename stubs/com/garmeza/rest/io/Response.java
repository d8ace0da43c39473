// Stand-in for the maker's REST library, which can't be had: the body of an answer.
package com.garmeza.rest.io;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** Answer body, written as JSON: {"data": ...}. */
@Getter
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class Response<T> {
  private final T data;

  public static <T> Response<T> successfulResponse(T data) {
    return new Response<>(data);
  }
}
