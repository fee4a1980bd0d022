package com.galdarix.library.net.http;

import java.io.IOException;

import okhttp3.Response;

/**
 * Implement of class {@link ResponseCallback} which parse
 * the response as a byte array.
 */
public abstract class ByteArrayCallback extends ResponseCallback<byte[]> {
  @Override
  public Object parseResponse(Response response) throws Exception {
    return parse(response);
  }

  /**
   * Parse response as a byte array.
   */
  public byte[] parse(Response response) throws IOException {
    return response.body().bytes();
  }
}
