/*
 * Carries the state of one verification or login request between the SDK, its handlers and its
 * listeners. That state is the context, carrier, current message, config, the TokenResponse being
 * built and a done flag. Messages it posts use the session itself as obj, which lets handlers find
 * the session and remove its pending messages. After markDone, further sends are refused and only
 * logged. It also reports the TokenResponse under one of two event names and picks the next
 * operator to try.
 */
package cn.jiguang.verifysdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.verifysdk.api.VerifyListener;
import cn.jiguang.verifysdk.api.VerifySDK;
import cn.jiguang.verifysdk.utils.JLog;

import org.json.JSONObject;

public class VerifySession {

    public final Context context;
    private final Handler handler;
    public String carrier;
    public String message;
    public VerifyConfigs config;
    public boolean configFetched = false;
    private VerifyListener listener;
    public TokenResponse tokenResponse;
    /**
     * Set by markDone and never cleared here; both send methods check it.
     */
    public boolean done = false;

    public VerifySession(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public void setListener(VerifyListener listener) {
        this.listener = listener;
    }

    /**
     * tokenResponse must be non-null because the log line reads it. For the token and login
     * failure codes, the listener receives the message followed by a colon and the bracketed
     * per-operator records.
     */
    public void notifyListener(int code) {
        JLog.info("JVerificationInterface", "code=" + code + " msg=" + message + " detail=" + tokenResponse.toLogString());
        if (listener != null) {
            if (code == VerifySDK.CODE_GET_TOKEN_FAILED || code == VerifySDK.CODE_LOGIN_FAILED) {
                listener.onResult(code, message + ":" + tokenResponse.toLogString(), carrier);
            } else {
                listener.onResult(code, message, carrier);
            }
        }
    }

    public void markDone() {
        done = true;
    }

    /**
     * Posts this session as obj so that removeMessages(what, session) can cancel the message
     * later; after markDone nothing is sent.
     */
    public void sendDelayedMessage(int what, long delayMillis) {
        if (!done) {
            Message msg = Message.obtain();
            msg.what = what;
            msg.obj = this;
            handler.sendMessageDelayed(msg, delayMillis);
        }else{
            JLog.warn("JVerificationInterface", "alreadyDone，" + " what=" + what + " token=" + tokenResponse.toJson());
        }
    }

    /**
     * Removes only messages of this kind whose obj is this session, leaving other sessions'
     * messages on a shared handler.
     */
    public void cancelMessages(int what) {
        if (handler != null) {
            handler.removeMessages(what, this);
        }
    }

    public void sendMessage(int what) {
        if (!done) {
            Message msg = Message.obtain();
            msg.what = what;
            msg.obj = this;
            handler.sendMessage(msg);
        }else{
            JLog.warn("JVerificationInterface", "alreadyDone，" + " what=" + what + " token=" + tokenResponse.toJson());
        }
    }

    /**
     * Reports only a stamped record (time above 0). On success the record keeps its own message;
     * on any other code the session message is copied in. The record is swapped for an unstamped
     * one before sending, so a second call reports nothing until a new stamped TokenResponse is
     * set.
     */
    public void reportVerify() {
        if (tokenResponse != null && tokenResponse.time > 0) {
            if (tokenResponse.code != VerifySDK.CODE_GET_TOKEN_SUCCEED) {
                tokenResponse.message = message;
            }
            JSONObject content = tokenResponse.toJson();
            tokenResponse = new TokenResponse();
            JSONObject json = JCoreInterface.fillBaseReport(content, "verify_info");
            JLog.debug("JVerificationInterface", "report=" + json.toString());
            JCoreInterface.report(context, json, true);
        }
    }

    /**
     * Same steps as reportVerify, except the success code is CODE_LOGIN_SUCCEED and the event name
     * is logintoken_info.
     */
    public void reportLoginToken() {
        if (tokenResponse != null && tokenResponse.time > 0) {
            if (tokenResponse.code != VerifySDK.CODE_LOGIN_SUCCEED){
                tokenResponse.message = message;
            }
            JSONObject content = tokenResponse.toJson();
            tokenResponse = new TokenResponse();
            JSONObject json = JCoreInterface.fillBaseReport(content, "logintoken_info");
            JLog.debug("JVerificationInterface", "report=" + json.toString());
            JCoreInterface.report(context, json, true);
        }
    }

    /**
     * Returns the given operator if it has no result yet, else the first of CT, CM, CU without
     * one, else null. For example, when CT already has a result, asking for CT returns CM if CM
     * has none. An unknown operator goes straight to the fallback order.
     */
    public String getNextOperator(String operator) {
        String nextCarrier = null;

        if ("CT".equals(operator)) {
            if (tokenResponse.ctResult == null) {
                return "CT";
            }
        } else if ("CM".equals(operator)) {
            if (tokenResponse.cmResult == null) {
                return "CM";
            }
        } else if ("CU".equals(operator)) {
            if (tokenResponse.cuResult == null) {
                return "CU";
            }
        }

        if (tokenResponse.ctResult == null) {
            nextCarrier = "CT";
        } else if (tokenResponse.cmResult == null) {
            nextCarrier = "CM";
        } else if (tokenResponse.cuResult == null) {
            nextCarrier = "CU";
        }
        return nextCarrier;

    }

}
