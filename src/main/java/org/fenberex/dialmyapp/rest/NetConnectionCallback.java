package org.fenberex.dialmyapp.rest;

/**
 * Result of an asynchronous request, called on a network thread: onSuccess for any response
 * (the body is null unless the status was 2xx and the parser accepted it), onFailure when no
 * response came.
 */
public interface NetConnectionCallback {
    /**
     * Also called for 4xx and 5xx responses; check getCode() before using the body.
     */
    void onSuccess(NetResponseData data);

    void onFailure(Exception e);
}
