package com.calbevik.ad;

/**
 * Fields of one ad, plus the image bytes and MIME type filled in once fetched.
 */
class AdData {
  public AdResponse response;
  public int index;
  public String title;
  public String impressionUrl;
  public String clickUrl;
  public String imageUrl;
  public Object restriction;
  public String mimeType;
  public byte[] imageBytes;
}
