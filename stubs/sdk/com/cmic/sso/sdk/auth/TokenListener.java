/*
 * Stand-in for the CM operator's login library (com.cmic.sso.sdk.auth), which cannot be had.
 * It asks the stand-in server instead of the operator's gateway.
 */
package com.cmic.sso.sdk.auth;

import org.json.JSONObject;

/**
 * Receives the answer of getToken or loginAuth, exactly once per call.
 */
public interface TokenListener {

    void onResult(JSONObject json);
}
