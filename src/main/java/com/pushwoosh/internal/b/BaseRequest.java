/*
 * Base for requests that collect a common parameter map and let subclasses add to it. It keeps the
 * raw JSON response text and, once processed, reports either an exception or success to an
 * optional listener.
 */
package com.pushwoosh.internal.b;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRequest
{
  String rawResponse = "";
  private Exception exception = null;
  private RequestListener listener = null;

  public Exception getException()
  {
    return this.exception;
  }

  public abstract String getMethod();

  protected void buildParams(Context context, Map<String, Object> params)
  {
  }

  public final Map<String, Object> getParams(Context context)
  {
    Map<String, Object> params = new HashMap<>();
    params.put("application", com.pushwoosh.internal.utils.h.e(context));
    params.put("hwid", com.pushwoosh.internal.utils.b.a(context));
    params.put("v", "4.9.1");
    if (com.pushwoosh.internal.utils.b.a())
      params.put("device_type", 9);
    else
      params.put("device_type", 3);
    String userId = com.pushwoosh.internal.utils.h.j(context);
    // userId is sent only when it is non-empty.
    if (!TextUtils.isEmpty(userId))
      params.put("userId", userId);
    // The hook runs last, so a subclass can add keys or replace any common one.
    buildParams(context, params);
    return params;
  }

  public String getRawResponse()
  {
    return this.rawResponse;
  }

  public void parseResponse(JSONObject response)
      throws JSONException
  {
    // A null response leaves the previous raw text unchanged, which is initially empty.
    if (response != null)
      this.rawResponse = response.toString();
  }

  public void setException(Exception exception)
  {
    this.exception = exception;
  }

  public void setListener(RequestListener listener)
  {
    this.listener = listener;
  }

  public void setProcessed()
  {
    if (this.listener != null)
    {
      // A stored exception takes precedence: onError is called and onProcessed is not, and without
      // a listener nothing happens at all.
      if (getException() != null)
      {
        this.listener.onError(getException());
        return;
      }
      this.listener.onProcessed(this);
    }
  }
}
