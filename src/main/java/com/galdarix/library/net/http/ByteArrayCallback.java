package com.galdarix.library.net.http;

import com.galdarix.library.b.ae;

import java.io.IOException;

/**
 * Implement of class {@link ResponseCallback} which parse
 * the response as a byte array.
 */
public abstract class ByteArrayCallback extends ResponseCallback<byte[]> {
  @Override
  public Object parseResponse(ae response) throws Exception {
    return parse(response);
  }

  /**
   * Parse response as a byte array.
   */
  public byte[] parse(ae response) throws IOException {
    return response.h().e();
  }
}
