package com.galdarix.library.net.http;

import java.io.IOException;

import okhttp3.Response;

/**
 * Implement of class {@link ResponseCallback} which parse the response as a
 * string.
 */
public abstract class StringCallback2 extends ResponseCallback {
  @Override
  public Object parseResponse(Response response) throws Exception {
    return parse(response);
  }

  /**
   * Parse response as a string.
   */
  public String parse(Response response) throws IOException {
    return response.body().string();
  }

}
