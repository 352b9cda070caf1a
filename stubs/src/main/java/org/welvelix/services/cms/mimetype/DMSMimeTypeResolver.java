package org.welvelix.services.cms.mimetype;

import java.net.URLConnection;

/**
 * Stands in for the platform's mime type resolver: hands on to the JDK's file name map.
 */
public class DMSMimeTypeResolver {
  public static DMSMimeTypeResolver getInstance() {
    return new DMSMimeTypeResolver();
  }

  public String getMimeType(String fileName) {
    String mimeType = URLConnection.getFileNameMap().getContentTypeFor(fileName);
    return mimeType == null ? "application/octet-stream" : mimeType;
  }
}
