/*
 * Parsed ad reply: its shared metadata and size, plus the ads it holds.
 */
package com.calbevik.ad;

import java.util.List;

class AdResponse {
    FlaggedValue identifier;
    String adType;
    String token;
    List<AdData> ads;
    int width;
    int height;
}
