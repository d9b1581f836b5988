package com.calbevik.ad;

import java.io.UnsupportedEncodingException;

/**
 * Outcome of one fetch. Only the url-only constructor gives a failed result; the others report
 * success, even for a non-200 status with no body. A body is kept as text or as bytes, and each
 * getter converts from the other form through UTF-8. Both getters return null when no body is
 * stored.
 */
class HttpResult {
  private String url;
  private boolean success;
  
  private int statusCode;
  private String contentType;
  private byte[] bodyBytes;
  private String bodyText;
  
  HttpResult(String url) {
    this.url = url;
    this.success = false;
  }
  
  HttpResult(String url, int statusCode) {
    this(url, statusCode, null, null, null);
  }

  HttpResult(String url, int statusCode, String contentType, String body) {
    this(url, statusCode, contentType, null, body);
  }  

  HttpResult(String url, int statusCode, String contentType, byte[] body) {
    this(url, statusCode, contentType, body, null);
  }  
  
  /**
   * Each public constructor passes at most one body form; the other is null.
   */
  private HttpResult(String url, int statusCode, String contentType, byte[] bodyBytes,
      String bodyText) {
    this.url = url;
    this.success = true;
    this.statusCode = statusCode;
    this.contentType = contentType;
    this.bodyBytes = bodyBytes;
    this.bodyText = bodyText;
  }

  public boolean isSuccess() {
    return success;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public String getContentType() {
    return contentType;
  }

  /**
   * Stored text wins; otherwise the bytes are decoded as UTF-8, and null stays the fallback if the
   * catch is reached.
   */
  public String getBodyText() {
    String ret = null;
    if(bodyText != null) {
      ret = bodyText;
    }
    else if(bodyBytes != null) {
      try {
        ret = new String(bodyBytes, "UTF-8");
      } catch(UnsupportedEncodingException e) {}
    }
    return ret;
  }

  public byte[] getBodyBytes() {
    byte[] ret = null;
    if(bodyBytes != null) {
      ret = bodyBytes;
    }
    else if(bodyText != null) {
      try {
        ret = bodyText.getBytes("UTF-8");
      } catch(UnsupportedEncodingException e) {}
    }
    return ret;
  }
}
