/*
 * Chooses the next ad to show and makes sure its image bytes are loaded. requestAd serves leftover
 * candidates from the last response first. Once all are used, it asks the AdRequester for a new
 * response, which ChainStepListener passes to processResult. Each result reaches the caller
 * through a CountingResultCallback, which advances index on success. Image fetches run on a
 * background thread and finish in onImageFetched.
 */
package com.calbevik.ad;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AdChain {
  private Context context;
  /**
   * Position of the next candidate to deliver. Only a success moves it on, so after a failed image
   * load the same candidate is tried again on the next request.
   */
  int index;

  private static final String logTag = AdChain.class.getName();
  private AdRequester source;
	private ArrayList<AdData> candidates;
	
  AdChain(Context c, AdRequester src) {
    context = c;
    source = src;
    candidates = new ArrayList<AdData>();
    index = 0; 
  }
  
  void processResult(AdResult result, ResultCallback callback) {
    if(result.isSuccess()) {
      AdResponse response = (AdResponse) result.getData();
      // A fresh response replaces the old list and restarts delivery at its first entry.
      index = 0;
      candidates.clear();
      for (AdData ad : response.ads) {
        if (isAllowed(ad)) {
          candidates.add(ad);
        }
      }
      // If every ad was filtered out, the caller gets NO_FILL instead of an empty success.
      if (candidates.isEmpty()) {
        callback.onResult(AdResult.failure(AdListener.ErrorCode.NO_FILL));
      } else {
        loadImage(candidates.get(0), callback);
      }
    } else {
      callback.onResult(AdResult.failure(result.getErrorCode()));
    }
  }

  private void loadImage(AdData ad, ResultCallback callback) {
    // An ad whose bytes are already set succeeds at once, without a network call.
    if (ad.imageBytes != null) {
    	callback.onResult(AdResult.success(ad));
    } else {
      HttpFetcher.fetchAsync(context, ad.imageUrl, new ImageFetchCallback(this, ad, callback));
    }
  }

  /**
   * Called on the fetch thread. Only a failed fetch (no network or an I/O error) maps to
   * NETWORK_ERROR. A non-200 status or a missing type or body maps to INTERNAL_ERROR. Stored bytes
   * let a later loadImage of this ad skip the fetch.
   */
  final void onImageFetched(AdData ad, HttpResult result, ResultCallback callback) {
    if(!result.isSuccess()) {
      callback.onResult(AdResult.failure(AdListener.ErrorCode.NETWORK_ERROR));
    }
    else if(result.getStatusCode() != HttpStatus.SC_OK) {
      callback.onResult(AdResult.failure(AdListener.ErrorCode.INTERNAL_ERROR));
    }
    else {
      String contentType = result.getContentType();
      byte[] body = result.getBodyBytes();
      if(contentType == null || body == null) {
        callback.onResult(AdResult.failure(AdListener.ErrorCode.INTERNAL_ERROR));
      } else {
        ad.mimeType = contentType;
        ad.imageBytes = body;
        callback.onResult(AdResult.success(ad));
      }
    }
  }

  /**
   * A malformed restriction counts as disallowed, so only that ad is dropped and the rest of the
   * response survives.
   */
  private boolean isAllowed(AdData ad) {
    boolean allowed;
    if(ad.restriction == null) {
      allowed = true;
    }
    else {
      try {
        allowed = checkRestriction(ad.restriction);
      }
      catch(JSONException e) {
        Log.d(logTag, "checkRestriction failed.", e);
        allowed = false;
      }
    }
    return allowed;
  }

  /**
   * A string is a package name and passes when that package is installed. An object combines
   * nested restrictions under "v" with op n (negate exactly one), a (all) or o (any). For example,
   * op n over ["p"] passes only when p is absent. An empty a list passes, and an empty o list
   * fails.
   */
  private boolean checkRestriction(Object restriction) throws JSONException {
    boolean allowed = true;
    if(restriction instanceof String) {
      String packageName = restriction.toString();
      try {
        context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
      } catch(PackageManager.NameNotFoundException e) {
        allowed = false;
      }
    } else if(restriction instanceof JSONObject) {
      JSONObject json = (JSONObject)restriction;
      String op = json.getString("op");
      JSONArray paramArray = json.getJSONArray("v");
      if (op.equals("n")) {
        if(paramArray.length() != 1) {
          throw new JSONException("not operator should take exact one param");
        }
        allowed = !checkRestriction(paramArray.get(0));
      } else if (op.equals("a")) {
        for(int i=0; i<paramArray.length(); i++) {
          if(!checkRestriction(paramArray.get(i))) {
            allowed = false;
            break;
          }
        }
      } else if (op.equals("o")) {
        allowed = false;
        for(int i=0; i<paramArray.length(); i++) {
          if(checkRestriction(paramArray.get(i))) {
            allowed = true;
            break;
          }
        }
      } else {
        throw new JSONException("Unsupported format -- json op: " + op);
      }
    } else {
      throw new JSONException("checkRestriction should take String or JSONObject.");
    }
    return allowed;
  }

	public void requestAd(ResultCallback callback) {
// request loop:
//   if all candidated tried: request general data
// 	 process data, adding to candidates
  //   pick one candidate, load image data
		
		ResultCallback wrapper = new CountingResultCallback(this, callback);
		// Leftover candidates are served before a new response is requested.
		if (candidates.size() != index) {
			loadImage(candidates.get(index), wrapper);
		} else {
			source.fetchIdentifier(new ChainStepListener(this, wrapper));
		}
  }
}
