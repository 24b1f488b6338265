/*
 * Stand-in for the push service SDK's request listener (Pushwoosh), which no registry here serves.
 */
package com.pushwoosh.internal.b;

public interface RequestListener {

    void onError(Exception exception);

    void onProcessed(BaseRequest request);
}
