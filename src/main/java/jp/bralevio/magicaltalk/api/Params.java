/*
 * Untyped HashMap of request parameters that renders itself as a URL query through Util.encParams,
 * as JSON through Gson, or as a multipart entity. Any File value switches APIRequest from form
 * fields to multipart, based on hasFile.
 */
package jp.bralevio.magicaltalk.api;

import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class Params extends HashMap {
	
	public Params() {
		super();
	}
	
	public Params(Map<String, ?> values) {
		this();
		this.putAll(values);
	}

	public boolean hasFile() {
		boolean hasFile = false;
		// Stops at the first File value; an empty map returns false.
		for(Object key : this.keySet()) {
			Object val = this.get(key);
			if(val instanceof File) {
				return true;
			}
		}
		return hasFile;
	}
	
	/**
	 * Builds a new Params without File values and leaves this one unchanged.
	 */
	public Params ignoreFileParams() {
		Params params = new Params();
		for(Object key : this.keySet()) {
			Object val = this.get(key);
			if( ! (val instanceof File)) {
				params.put(key, val);
			}
		}
		return params;
	}
	
	public HttpEntity toEntity() {
		ContentType type;
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		// The boundary is the current millisecond count wrapped in five underscores on each side.
		builder.setBoundary("_____"+Long.toString(System.currentTimeMillis())+"_____");
		builder.setCharset(Consts.UTF_8);
		type = ContentType.create("text/plain", "UTF-8");

		for(Object key : this.keySet()) {
			Object val = this.get(key);
			// Only File and String values become parts; numbers, nulls and other types are left
			// out of the multipart body.
			if(val instanceof File) {
				FileBody body = new FileBody((File)val);
				builder.addPart(key.toString(), body);
			} else if(val instanceof String) {
				StringBody body = new StringBody(val.toString(), type);
				builder.addPart(key.toString(), body);
			}
		}	
		return builder.build();
	}
	
	/**
	 * Round-trips through JSON, so map keys must match clazz's field names to be filled.
	 */
	public <T> T toSymbol(Class<T> clazz) {
		Gson gson = new Gson();
		return gson.fromJson(this.toJSON(), clazz);
	}
	
	public String toJSON() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
	
	public String toURI() {
		return Util.encParams(this);
	}
}
