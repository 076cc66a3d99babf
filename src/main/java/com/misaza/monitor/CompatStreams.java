package com.misaza.monitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class CompatStreams {

  static byte[] readAll(InputStream input) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] data = new byte[8192];
    int read;
    while ((read = input.read(data)) != -1) {
      output.write(data, 0, read);
    }
    return output.toByteArray();
  }

  private CompatStreams() {}
}
