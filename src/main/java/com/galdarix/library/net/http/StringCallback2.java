package com.galdarix.library.net.http;

import com.galdarix.library.b.ae;

import java.io.IOException;

/**
 * Implement of class {@link ResponseCallback} which parse the response as a
 * string.
 */
public abstract class StringCallback2 extends ResponseCallback {
  @Override
  public Object parseResponse(ae response) throws Exception {
    return parse(response);
  }

  /**
   * Parse response as a string.
   */
  public String parse(ae response) throws IOException {
    return response.h().g();
  }

}
