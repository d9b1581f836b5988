package com.calbevik.ad;

/**
 * A string value paired with a boolean flag, both fixed at construction with no setters.
 */
class FlaggedValue {
  private String value;
  private boolean flag;

  public FlaggedValue(String value, boolean flag) {
    this.value = value;
    this.flag = flag;
  }

  public String getValue() {
    return value;
  }
  
  public boolean getFlag() {
    return flag;
  }
}
