package com.calbevik.ad;

/**
 * Outcome of one ad step. A failure has an error code and null data; a success has data and a null
 * code. AdChain casts the data to AdResponse or AdData.
 */
class AdResult {
  private boolean success;
  private AdListener.ErrorCode errorCode;
  private Object data;
  
  public AdResult(boolean success, AdListener.ErrorCode errorCode, Object data) {
    this.success = success;
    this.errorCode = errorCode;
    this.data = data;
  }
  
  public static AdResult failure(AdListener.ErrorCode errorCode) {
    return new AdResult(false, errorCode, null);
  }

  public static AdResult success(Object data) {
    return new AdResult(true, null, data);
  }

  public boolean isSuccess() {
    return success;
  }
  
  public AdListener.ErrorCode getErrorCode() {
    return errorCode;
  }

  public Object getData() {
    return data;
  }
}
