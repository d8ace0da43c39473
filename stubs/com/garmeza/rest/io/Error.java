// Stand-in for the maker's REST library, which can't be had: the error of a refused request.
package com.garmeza.rest.io;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** Error code and message, written as JSON. */
@Getter
@RequiredArgsConstructor(staticName = "of")
public class Error {
  private final String code;
  private final String message;
}
