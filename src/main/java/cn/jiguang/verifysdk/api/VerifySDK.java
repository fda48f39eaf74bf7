/*
 * Singleton front end for operator-based number verification and one-tap login. init must succeed
 * first: it starts the core library, resets stored preferences when the app key changes and
 * obtains the CM, CU and CT helpers. getToken, verifyNumber and loginAuth then check the
 * environment, reject overlapping calls with a running flag, build a VerifySession with a delayed
 * timeout message and route the request to one operator helper, loading server configs through
 * ConfigFetcher. Results come back as session messages to wrapper listeners such as
 * TokenResultListener, and a successful token is kept with its operator in tokenMap so
 * verifyNumber can reuse it; environment failures are also reported through JCoreInterface.
 */
package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.verifysdk.SdkConfig;
import cn.jiguang.verifysdk.core.ApiUrls;
import cn.jiguang.verifysdk.core.ConfigFetcher;
import cn.jiguang.verifysdk.core.TokenResponse;
import cn.jiguang.verifysdk.core.VerifyConfigs;
import cn.jiguang.verifysdk.core.VerifyPreferences;
import cn.jiguang.verifysdk.core.VerifySession;
import cn.jiguang.verifysdk.utils.AppKeyUtil;
import cn.jiguang.verifysdk.utils.CommonUtils;
import cn.jiguang.verifysdk.utils.HttpClient;
import cn.jiguang.verifysdk.utils.JLog;
import cn.jiguang.verifysdk.utils.SdkInfo;
import cn.jiguang.verifysdk.login.CmAuthHelper;
import cn.jiguang.verifysdk.login.CtAuthHelper;
import cn.jiguang.verifysdk.login.CuAuthHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class VerifySDK {

    /**
     * Application context stored by init; it stays null until init gets past its null check, and
     * setCMDebug, callOperator, callLogin and cuGetToken use it to look up operator helpers.
     */
    private Context context;
    /**
     * Failure codes handed to the session: callOperator sends WHAT_CM_TOKEN_FAIL when no CM helper
     * is available, and cuGetToken sends WHAT_CU_TOKEN_FAIL when the CU helper or the config is
     * missing.
     */
    public static final int WHAT_CM_TOKEN_FAIL = 1;
    public static final int WHAT_CU_TOKEN_FAIL = 2;
    public static final int WHAT_CT_TOKEN_FAIL = 3;
    /**
     * Login result codes; callLogin sends CODE_LOGIN_FAILED for an unrecognised operator or a
     * missing CM or CU helper, and loginAuth gives it straight to the caller when an exception
     * escapes.
     */
    public static final int CODE_LOGIN_SUCCEED = 6000;
    public static final int CODE_LOGIN_FAILED = 6001;
    public static final int CODE_LOGIN_CANCLED = 6002;
    public static final int CODE_LOGIN_UI_ERROR = 6003;
    /**
     * Sent when the server config disables the requested type: 4031 for number verification, 4033
     * for login.
     */
    public static final int CODE_NOT_VERIFY_USER = 4031;
    public static final int CODE_NOT_LOGIN_USER = 4033;
    /**
     * Message what values for MainHandler: WHAT_CU_GET_TOKEN makes it call cuGetToken on the main
     * thread, and the two result values make it notify the session listener with arg1 as the code
     * and then report.
     */
    public static final int WHAT_CU_GET_TOKEN = 10;
    static final int GOT_RESULT = 11;
    static final int GOT_LOGIN_RESULT = 12;
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile VerifySDK instance;
    private static final String TAG = "JVerificationInterface";
    /**
     * Serializes the body of init; two callers that both pass the early init.get() check run the
     * setup one after the other, not interleaved.
     */
    private static final Object lock = new Object();
    /**
     * Becomes true only after all three operator helpers were obtained; any earlier return leaves
     * it false, so the next init call retries the whole setup.
     */
    private final AtomicBoolean init = new AtomicBoolean();
    /**
     * Timeout in milliseconds (30 s) for getToken and verifyNumber sessions; loginAuth schedules
     * LOGIN_TIME_OUT instead.
     */
    private final static long TIME_OUT = 30000; // 超时时间

    /**
     * CT helper captured by init; callOperator uses this field, while callLogin looks up
     * CtAuthHelper.getInstance again.
     */
    private CtAuthHelper ctAuthHelper;

    /**
     * Stored by setCMDebug; init itself applies SdkConfig.debug to the CM helper, not this field.
     */
    private boolean cmDebugMode = false;
    private boolean cmSucceed = false;
    private boolean cuSucceed = false;

    /**
     * Enables debug logging in the core library and stores the flag in SdkConfig.debug, which init
     * later passes to the CM helper, so it must be called before init to affect CM.
     */
    public static void setDebugMode(boolean enable) {
        JCoreInterface.setDebugMode(enable);
        SdkConfig.debug = enable;
    }

    /**
     * Handler on the main looper; MainHandler casts every msg.obj to VerifySession, so anything
     * posted here must carry one, as send2MainHandler does.
     */
    Handler mainHandler;

    /**
     * Private so instances come only from getInstance; the main looper always exists in an Android
     * app process, so construction works from any thread.
     */
    private VerifySDK() {
        mainHandler = new MainHandler(this, Looper.getMainLooper());
    }

    /**
     * The unsynchronized null check is the fast path, and the second check inside the lock stops
     * two racing threads from both constructing an instance.
     */
    public static VerifySDK getInstance() {
        if (instance == null) {
            synchronized (VerifySDK.class) {
                if (instance == null) {
                    instance = new VerifySDK();
                }
            }
        }
        return instance;
    }

    /**
     * Reaches the CM helper only once init has stored a context; before that the value is just
     * kept in cmDebugMode.
     */
    public void setCMDebug(boolean enable) {
        cmDebugMode = enable;
        if (context != null) {
            CmAuthHelper mCmAuthHelper = CmAuthHelper.getInstance(context);
            if (mCmAuthHelper != null) {
                mCmAuthHelper.setDebug(cmDebugMode);
            }
        }
    }

    /**
     * Returns true at once when a previous call completed. Otherwise it switches to the
     * application context, initializes the core library, checks the app key and then requires the
     * helpers in the order CM, CU, CT, returning false at the first one that is missing.
     */
    public boolean init(Context context) {
        if (init.get()) {
            return true;
        }
        if (context == null) {
            JLog.fatal(TAG, "init failed because context is null");
            return false;
        }

        JLog.info(TAG, "JVerificationInterface init...version:" + SdkInfo.sdkVersion + " ,buildId:" + (SdkInfo.buildIdPrefix + SdkInfo.buildIdSuffix));
        // The application context replaces the given one, so an Activity passed in is not held by
        // the singleton.
        context = context.getApplicationContext();
        this.context = context;
        synchronized (lock) {
            boolean result = JCoreInterface.init(context, true);
            if (!result) {
                JLog.fatal(TAG, "init failed, please check integration");
                return false;
            }

            // Runs before any helper is created, so preferences belonging to another app key are
            // cleared first.
            checkAppKeyChanged(context);
            CmAuthHelper mCmAuthHelper = CmAuthHelper.getInstance(context);
            // cmSucceed and cuSucceed stay as fields and are logged; only a non-null helper lets
            // setup continue.
            cmSucceed = mCmAuthHelper != null;
            if (!cmSucceed) {
                JLog.info(TAG, "init sdk failed: cm init failed");
                return false;
            } else {
                mCmAuthHelper.setDebug(SdkConfig.debug);
            }
            CuAuthHelper mCuAuthHelper = CuAuthHelper.getInstance(context);
            cuSucceed = mCuAuthHelper != null;
            if (!cuSucceed) {
                JLog.info(TAG, "init sdk failed: cu init failed");
                return false;
            }
            ctAuthHelper = CtAuthHelper.getInstance();
            boolean ctSucceed = ctAuthHelper != null;
            if (!ctSucceed) {
                JLog.info(TAG, "init sdk failed: ct init failed");
                return false;
            }
            JLog.info(TAG, "init sdk result: cm=" + cmSucceed + " cu=" + cuSucceed + " ct=" + ctSucceed);

            // The flag is set only here, after every helper check passed; register runs afterwards
            // and its outcome does not change the returned true.
            init.set(true);
            JLog.info(TAG, "init sdk done");
            JCoreInterface.register(context);
            return true;
        }
    }

    private void checkAppKeyChanged(Context context) {
        String lastAppkey = VerifyPreferences.getInstance().getLastAppKey(context);
        String nowAppkey = JCoreInterface.getAppKey();
        // Clears the stored preferences when the saved key is empty, is the literal string "null",
        // or differs from the current key ignoring case, and then saves the current key; a saved
        // "abc" against a current "ABC" keeps the preferences.
        if (AppKeyUtil.isEmpty(lastAppkey) || "null".equals(lastAppkey) || !lastAppkey.equalsIgnoreCase(nowAppkey)) {
            //appkey 缺失或更改，清除缓存
            JLog.info(TAG, "We found the appKey is changed, will re-register");
            VerifyPreferences.getInstance().clearPrefs(context);
            VerifyPreferences.getInstance().saveLastAppKey(context, nowAppkey);
        }
    }

    /**
     * Returns false only when mobile data is unusable or when the operator is known and the
     * network type is below its threshold; an unknown operator or a network type of 0 is let
     * through.
     */
    public boolean checkVerifyEnable(Context context) {
        boolean networkReachable = CommonUtils.isMobileNetworkEnabled(context);
        if (!networkReachable) {
            JLog.info(TAG, "mobile network is invalid");
            return false;
        }
        String netOperator = CommonUtils.getNetOperator(context);
        int netWorkType = CommonUtils.getNetworkType(context);
        boolean verifyEnable = false;
        if (netOperator == null) {
            return true;
        } else if (netWorkType == 0) {
            return true;
        }
        JLog.debug(TAG, "check netOperator is :" + netOperator + ",  network type :" + netWorkType);
        // Thresholds: CM needs type 2 or higher, CU 3 or higher, CT 4 or higher; CU on type 3
        // passes while CT on type 3 returns false. Any other operator string also returns false.
        if (netOperator.equals("CM") && netWorkType >= 2) {
            verifyEnable = true;
        } else if (netOperator.equals("CU") && netWorkType >= 3) {
            verifyEnable = true;
        } else if (netOperator.equals("CT") && netWorkType >= 4) {
            verifyEnable = true;
        }
        return verifyEnable;
    }

    public final static int CODE_VERIFY_CONSISTENT = 1000;            // 表示认证通过，手机号一致
    public final static int CODE_VERIFY_NOT_CONSISTENT = 1001;        // 表示认证不通过，手机号不一致


    public final static int CODE_GET_TOKEN_SUCCEED = 2000;          // 获取token成功
    public final static int CODE_GET_TOKEN_FAILED = 2001;           // 获取token失败
    public final static int CODE_INIT_FAILED = 2002;                // 初始化失败
    public final static int CODE_NO_NETWORK = 2003;                 // 网络不可达
    public final static int CODE_MISSING_UID = 2004;                // 缺少uid
    public final static int CODE_TIME_OUT = 2005;                   // 超时
    public final static int CODE_CONFIG_INVALID = 2006;             // 配置不合法
    public final static int CODE_VERIFY_EXCEPTION = 2007;           // 验证异常
    public final static int CODE_IS_GET_TOKEN_RUNNING = 2008;       // 获取token请求执行
    public final static int CODE_IS_VERIFY_RUNNING = 2009;          // 验证请求执行
    public final static int CODE_NO_READ_PHONE_PERMISSION = 2010;        //无READ_PHONE_STATE权限
    public final static int CODE_CONFIG_EXCEPTION = 2011;             // 获取配置出错
    public final static int CODE_GET_TOKEN_EXCEPTION = 2012;        // 获取token异常
    public final static int CODE_NET_EXCEPTION = 2013;              // 验证网络异常
    public final static int CODE_INTERNAL_ENCRYPT_ERROR = 2014;     // 加密失败
    public final static int CODE_NETWORK_NOT_SUPPORT_ERROR = 2016;     // 当前网络环境不支持
    public final static int CODE_IS_LOGIN_RUNNING = 6004;           // 登录授权请求执行


    public final static String VERIFY_TYPE_MOBILE = "verify_info";

    public final static String VERIFY_TYPE_LOGIN = "logintoken_info";

    /**
     * Set at the start of each public request to VERIFY_TYPE_MOBILE or VERIFY_TYPE_LOGIN and read
     * later by getServerConfig, the internal getToken and reportErrorInfo, so it reflects the most
     * recently started request.
     */
    private String currentVerifyType;

    /**
     * handler serves getToken and verifyNumber, loginHandler serves loginAuth; both are built on
     * the one shared handlerThread.
     */
    private Handler handler;
    private HandlerThread handlerThread;
    private Handler loginHandler;

    /**
     * Lazily creates the handler, starting a new VERIFY_HANDLE thread if none exists or the old
     * one has died. getLooper waits until the new thread's looper is ready; if it returns null,
     * the handler falls back to the main looper so the request can still be processed.
     */
    private Handler getHandler() {
        if (handler == null || handlerThread == null || !handlerThread.isAlive()) {
            if (handlerThread == null || !handlerThread.isAlive()) {
                handlerThread = new SafeHandlerThread("VERIFY_HANDLE");
                handlerThread.start();
            }
            Looper looper = handlerThread.getLooper();
            if (looper == null) {
                looper = Looper.getMainLooper();
            }
            handler = new TokenMessageHandler(looper);
        }
        return handler;
    }

    /**
     * Same lazy creation as getHandler but for the login handler; because the thread is shared, a
     * restart here replaces handlerThread for both handlers.
     */
    private Handler getLoginHandler() {
        if (loginHandler == null || handlerThread == null || !handlerThread.isAlive()) {
            if (handlerThread == null || !handlerThread.isAlive()) {
                handlerThread = new SafeHandlerThread("VERIFY_HANDLE");
                handlerThread.start();
            }
            Looper looper = handlerThread.getLooper();
            if (looper == null) {
                looper = Looper.getMainLooper();
            }
            loginHandler = new LoginMessageHandler(looper);
        }
        return loginHandler;
    }

    /**
     * Timeouts in milliseconds (15 s); loginAuth schedules its timeout message with
     * LOGIN_TIME_OUT.
     */
    public final static long PRE_LOGIN_TIME_OUT = 15000L;

    public final static long LOGIN_TIME_OUT = 15000L;

    /**
     * Runs the checks in the order init, network reachability, core uid, network type, stopping at
     * the first failure. Each failure calls the listener synchronously with a null operator and
     * reports the same code, so callers only need to return on false.
     */
    private boolean checkVerifyEnvironment(Context context, VerifyListener listener) {
        if (!init.get()) {
            listener.onResult(CODE_INIT_FAILED, "sdk init failed", null);
            reportInitError(context);
            return false;
        }

        if (!init(context)) {
            listener.onResult(CODE_INIT_FAILED, "sdk init failed", null);
            reportInitError(context);
            return false;
        }

        // 是否有网络
        if (!CommonUtils.isNetworkReachable(context)) {
            listener.onResult(CODE_NO_NETWORK, "network not reachable", null);
            reportNetworkError(context);
            return false;
        }

        // A uid of 0 means core registration has not completed; registration is triggered again,
        // but this request still fails with CODE_MISSING_UID and must be retried later.
        long uid = JCoreInterface.getUid();
        if (uid == 0) {
            JCoreInterface.register(context);
            JLog.info(TAG, "get uid failed");
            reportFailedUid(context);
            listener.onResult(CODE_MISSING_UID, "get uid failed", null);
            return false;
        }

        if (!checkVerifyEnable(context)) {
            listener.onResult(CODE_NETWORK_NOT_SUPPORT_ERROR, "network type not supported", null);
            reportErrorInfo(context, CODE_NETWORK_NOT_SUPPORT_ERROR, "network type not supported");
            return false;
        }

        return true;
    }


    /**
     * Entry point for a number-verification token; its result reaches the caller through a
     * TokenResultListener wrapped around the given listener.
     */
    public void getToken(final Context context, final VerifyListener listener) {

        try {

            currentVerifyType = VERIFY_TYPE_MOBILE;

            if (!checkVerifyEnvironment(context, listener)) {
                return;
            }

            // Only one getToken may be in flight; a second call gets CODE_IS_GET_TOKEN_RUNNING and
            // a report, without touching the running request.
            if (isGetTokenRunning) {
                listener.onResult(CODE_IS_GET_TOKEN_RUNNING, "Token requesting, please try again later", null);
                reportTokenRunningError(context);
                return;
            }

            Handler handler = getHandler();
            VerifySession req = new VerifySession(context, handler);
            // The flag goes up before the wrapper is built; from here on only TokenResultListener
            // or the catch block below clears it.
            isGetTokenRunning = true;
            final TokenResultListener tokenListener = new TokenResultListener(this, req, listener);
            req.setListener(tokenListener);
            // The start time is kept in whole seconds, so 1700000123456 ms becomes 1700000123.
            req.tokenResponse = new TokenResponse(System.currentTimeMillis() / 1000);
            // The timeout message is queued before any operator work starts, so the session
            // receives CODE_TIME_OUT after 30 s if nothing else arrives first.
            req.sendDelayedMessage(CODE_TIME_OUT, TIME_OUT);
            // Passing true lets a cached server config be used.
            getToken(true, req);
        } catch (Throwable e) {
            isGetTokenRunning = false;
            JLog.error(TAG, "getToken e：" + e);
            listener.onResult(CODE_GET_TOKEN_EXCEPTION, e.toString(), null);
        }
    }


    /**
     * Package-private so TokenResultListener can reset it when a result comes in.
     */
    boolean isGetTokenRunning = false;

    /**
     * TokenResultListener stores each successful token with its operator. verifyNumber reads the
     * operator back for that token. Nothing here removes entries.
     */
    Map<String, String> tokenMap = new HashMap<>();

    /**
     * Overlap guard for verifyNumber; set before the session starts and cleared in this class only
     * when an exception is caught.
     */
    boolean isVerifyRunning = false;

    /**
     * 验证手机号码
     *
     * @param context  context
     * @param token    getToken 获取的 token
     * @param phone    待验证的手机号
     * @param listener 回调
     */
    public void verifyNumber(final Context context, final String token, final String phone, final VerifyListener listener) {

        try {

            currentVerifyType = VERIFY_TYPE_MOBILE;

            if (!checkVerifyEnvironment(context, listener)) {
                return;
            }

            if (isVerifyRunning) {
                listener.onResult(CODE_IS_VERIFY_RUNNING, "verifying, please try again later", null);
                return;
            }

            Handler handler = getHandler();
            VerifySession req = new VerifySession(context, handler);

            isVerifyRunning = true;
            req.setListener(new TokenResultForwarder(this, phone, req, listener));
            req.tokenResponse = new TokenResponse();
            req.sendDelayedMessage(CODE_TIME_OUT, TIME_OUT);
            // A token that TokenResultListener stored earlier carries its operator, so the server
            // check runs at once; an empty or unknown token makes the session fetch a fresh token
            // first through the internal getToken.
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(tokenMap.get(token))) {
                realVerifyNumber(token, phone, tokenMap.get(token), req);
            } else {
                // Only the token path records a start time; the direct path keeps tokenResponse as
                // built by the no-argument constructor.
                req.tokenResponse.time = System.currentTimeMillis() / 1000;
                getToken(true, req);
            }
        } catch (Throwable e) {
            isVerifyRunning = false;
            JLog.error(TAG, "verifyNumber e：" + e);
            listener.onResult(CODE_VERIFY_EXCEPTION, e.toString(), null);

        }
    }

    /**
     * Shared token path for getToken and verifyNumber: load a usable config, confirm the current
     * type is enabled, let the session choose an operator from the detected one, then call that
     * operator. Failures are delivered as session messages, not return values.
     */
    void getToken(boolean cacheEnable, VerifySession session) {
        // getServerConfig has already sent a message on every failure path that needs one, so this
        // only stops.
        if (!getServerConfig(cacheEnable, session)) return;

        if (!session.config.isEnabled(currentVerifyType)) {
            session.message = "appkey is not support verify";
            session.sendMessage(CODE_NOT_VERIFY_USER);
            return;
        }

        String netOperator = CommonUtils.getNetOperator(session.context);
        JLog.debug(TAG, "android get net operator=" + netOperator);
        // The session decides which operator to try given the detected network operator, and
        // callOperator dispatches on that choice.
        String netOp = session.getNextOperator(netOperator);
        callOperator(session.config, netOp, session);
    }

    /**
     * Returns true only with session.config set to a config whose current type is not all invalid.
     * Every false path except a disabled type other than the two known ones sends exactly one
     * message. configFetched tells whether the config came from the network. The second fetch
     * happens only when the first fetched config is still all invalid.
     */
    private boolean getServerConfig(boolean cacheEnable, VerifySession session) {
        VerifyConfigs currConfig = null;
        // With cacheEnable false the cache is skipped, so a fetch always happens.
        if (cacheEnable) {
            currConfig = ConfigFetcher.getInstance().getConfig();
        }
        // With no cached config yet, fetchConfig runs; if it returns an error pair, its message
        // and code go to the session and the method returns false.
        if (currConfig == null || currConfig.isAllInvalid(currentVerifyType)) {
            Pair<Pair<Integer, String>, VerifyConfigs> result = ConfigFetcher.getInstance().fetchConfig(session.context);
            if (result.first != null) {
                session.message = result.first.second;
                session.sendMessage(result.first.first);
                return false;
            } else {
                currConfig = result.second;
                session.configFetched = true;
            }
        } else {
            // A cached config is accepted here; session.config is set now and again by the final
            // check.
            session.config = currConfig;
            session.configFetched = false;
        }

        if (currConfig != null){

            // A disabled type ends the request; for a type other than the two known ones no
            // message is sent.
            if (!currConfig.isEnabled(currentVerifyType) ){

                if (VERIFY_TYPE_MOBILE.equals(currentVerifyType)){
                    session.message = "appkey is not support verify";
                    session.sendMessage(CODE_NOT_VERIFY_USER);
                }else if (VERIFY_TYPE_LOGIN.equals(currentVerifyType)){
                    session.message = "appkey is not support login";
                    session.sendMessage(CODE_NOT_LOGIN_USER);
                }

                return false;
            }

            //fetch again ....
            if(currConfig.isAllInvalid(currentVerifyType)){

                // An error from this fetch ends the request like the first one; otherwise its
                // config replaces currConfig and is judged by the final check.
                Pair<Pair<Integer, String>, VerifyConfigs> result = ConfigFetcher.getInstance().fetchConfig(session.context);
                if (result.first != null) {
                    session.message = result.first.second;
                    session.sendMessage(result.first.first);
                    return false;
                } else {
                    currConfig = result.second;
                    session.configFetched = true;
                }
            }

        }
        // Final gate: a null config, or one still all invalid after the refetch, sends
        // CODE_CONFIG_INVALID (2006).
        if(currConfig != null && !currConfig.isAllInvalid(currentVerifyType)) {
            session.config = currConfig;
            return true;
        }else{
            session.sendMessage(CODE_CONFIG_INVALID);
            return false;
        }

    }


    /**
     * Dispatches the token request by operator code. CT and CM are called on the current thread,
     * CU is posted to the main looper and continues in cuGetToken, and any other code fails the
     * session with CODE_GET_TOKEN_FAILED.
     */
    final void callOperator(VerifyConfigs config, String netOp, VerifySession req) {
        if ("CT".equals(netOp)) {
            ctAuthHelper.getAccessCode(req.context, config.numVerify.ctccAppKey, config.numVerify.ctccSecret, req);
        } else if ("CM".equals(netOp)) {
            // Looked up with the context stored by init, not the session context; a null helper
            // fails the session with WHAT_CM_TOKEN_FAIL (1).
            CmAuthHelper mCmAuthHelper = CmAuthHelper.getInstance(context);
            if (mCmAuthHelper != null) {
                mCmAuthHelper.getAccessCode(config.numVerify.cmccAppId, config.numVerify.cmccAppKey, req);
            } else {
                req.sendMessage(WHAT_CM_TOKEN_FAIL);
            }
        } else if ("CU".equals(netOp)) {
            send2MainHandler(req, WHAT_CU_GET_TOKEN, 0);
        } else {
            req.sendMessage(CODE_GET_TOKEN_FAILED);
        }
    }

    /**
     * Login entry point. Unlike getToken it loads the config inline, dispatches on the raw network
     * operator without asking the session for a next operator, and uses the login handler with a
     * 15 s timeout.
     */
    public void loginAuth(final Context context, final VerifyListener listener) {

        try {

            currentVerifyType = VERIFY_TYPE_LOGIN;

            if (!checkVerifyEnvironment(context, listener)) {
                return;
            }


            // Rejects overlapping logins with CODE_IS_LOGIN_RUNNING; no error report is sent for
            // this case.
            if (isLoginRunning) {
                listener.onResult(CODE_IS_LOGIN_RUNNING, "authorization requesting, please try again later", null);
                return;
            }

            // Set before any session work so the catch block below can clear it; results go
            // through LoginResultListener.
            isLoginRunning = true;

            Handler handler = getLoginHandler();
            VerifySession req = new VerifySession(context, handler);
            req.setListener(new LoginResultListener(this, req, listener));
            req.tokenResponse = new TokenResponse(System.currentTimeMillis() / 1000);
            req.sendDelayedMessage(CODE_TIME_OUT, LOGIN_TIME_OUT);

            // Failures here were already sent as session messages, so the method only returns.
            if (!getServerConfig(true, req)) return;

            if (!req.config.isEnabled(currentVerifyType)) {
                req.message = "appkey is not support login";
                req.sendMessage(CODE_NOT_LOGIN_USER);
                return;
            }


            String netOperator = CommonUtils.getNetOperator(req.context);

            JLog.debug(TAG, "android get net operator=" + netOperator);

            callLogin(req.config, netOperator, req);


        } catch (Throwable e) {
            // Clears the guard so a failed attempt does not block later logins, and gives the
            // caller CODE_LOGIN_FAILED with the exception text.
            isLoginRunning = false;
            JLog.debug(TAG, "loginAuth error:" + e);
            listener.onResult(CODE_LOGIN_FAILED, e.toString(), null);
        }

    }

    /**
     * Overlap guard for loginAuth; in this class it is cleared only when loginAuth catches an
     * exception.
     */
    boolean isLoginRunning = false;

    /**
     * Sets the operator's logo and starts its authorization request with the signOnce credentials
     * from the server config.
     */
    private void callLogin(VerifyConfigs config, String netOp, VerifySession req) {
        JLog.debug(TAG, "callLogin  11 ,operator is :" + netOp);
        if ("CT".equals(netOp)) {
            CtAuthHelper mCtAuthHelper = CtAuthHelper.getInstance();
            if (mCtAuthHelper != null) {
                mCtAuthHelper.setLogo(logoNameCT);
                mCtAuthHelper.requestAccessCode(context, config.signOnce.ctccClientId, config.signOnce.ctccClientSecret, req);
            }
        } else if ("CM".equals(netOp)) {
            CmAuthHelper mCmAuthHelper = CmAuthHelper.getInstance(context);
            if (mCmAuthHelper != null) {
                // CM login needs READ_PHONE_STATE; without it the code is written into
                // tokenResponse and CODE_NO_READ_PHONE_PERMISSION (2010) is sent before the helper
                // is called.
                boolean noReadPhoneState = CommonUtils.hasNoReadPhoneStatePermission(req.context);
                if (noReadPhoneState) {  // 不存在 read permission
                    req.tokenResponse.code = CODE_NO_READ_PHONE_PERMISSION;
                    req.message = "don't have READ_PHONE_STATE permission";
                    req.sendMessage(CODE_NO_READ_PHONE_PERMISSION);
                    return;
                }
                JLog.debug(TAG, "callLogin ,operator is :" + netOp);
                mCmAuthHelper.setLogo(logoNameCM);
                mCmAuthHelper.requestAccessCode(config.signOnce.cmccAppid, config.signOnce.cmccAppkey, req);
            } else {
                req.sendMessage(CODE_LOGIN_FAILED);
            }
        } else if ("CU".equals(netOp)) {
            final CuAuthHelper mCuAuthHelper = CuAuthHelper.getInstance(context);
            if (mCuAuthHelper != null) {
                mCuAuthHelper.setLogo(logoNameCU);
                mCuAuthHelper.requestAccessCode(config.signOnce.cuccClientId, config.signOnce.cuccClientSecret, req);
            } else {
                req.sendMessage(CODE_LOGIN_FAILED);
            }
        } else {
            // Any other operator, including a null one from getNetOperator, fails with
            // CODE_LOGIN_FAILED.
            req.sendMessage(CODE_LOGIN_FAILED);
        }
    }

    /**
     * Per-operator logos, null until set; callLogin passes the current value to the helper on
     * every login, so a change applies from the next loginAuth.
     */
    private String logoNameCM;

    private String logoNameCU;

    private String logoNameCT;

    /**
     * Uses one logo for all three operators.
     */
    public void setLoginAuthLogo(String logo) {
        logoNameCT = logo;
        logoNameCU = logo;
        logoNameCM = logo;
    }

    public void setLoginAuthLogo(String logoNameCM, String logoNameCU, String logoNameCT) {
        this.logoNameCM = logoNameCM;
        this.logoNameCU = logoNameCU;
        this.logoNameCT = logoNameCT;
    }

    /**
     * Message.obtain reuses pooled messages; obj must be the session because MainHandler casts it
     * without a check.
     */
    private void send2MainHandler(VerifySession req, int what, int arg1) {
        Message msg = Message.obtain();
        msg.obj = req;
        msg.what = what;
        msg.arg1 = arg1;
        mainHandler.sendMessage(msg);
    }

    /**
     * Runs on the main thread through MainHandler for WHAT_CU_GET_TOKEN. A session without a
     * config or a missing CU helper ends with WHAT_CU_TOKEN_FAIL (2).
     */
    final void cuGetToken(VerifySession req) {
        VerifyConfigs config = req.config;
        if (config != null) {
            final CuAuthHelper mCuAuthHelper = CuAuthHelper.getInstance(context);
            if (mCuAuthHelper != null) {
                mCuAuthHelper.getAccessCode(config.numVerify.cuccId, config.numVerify.cuccSecret, req);
            } else {
                req.sendMessage(WHAT_CU_TOKEN_FAIL);
            }
        } else {
            req.sendMessage(WHAT_CU_TOKEN_FAIL);
        }
    }

    /**
     * Checks the phone against the token on the server and ends by sending exactly one code to the
     * session. The JSON body carries app key, phone, token, operator, platform "a" and the core
     * uid.
     */
    final void realVerifyNumber(String token, String phone, String netOp, VerifySession req) {

        String urlStr = ApiUrls.getVerifyUrl();
        boolean doReportAfterDestroy = false;

        int code;
        try {
            // The carrier is recorded on the session before the request, so it is set even when
            // the post fails.
            req.carrier = netOp;
            String appKey = JCoreInterface.getAppKey();
            JSONObject obj = new JSONObject();
            obj.put("appKey", appKey);
            obj.put("phone", phone);
            obj.put("token", token);
            obj.put("operator", netOp);
            obj.put("platform", "a");
            obj.put("uid", JCoreInterface.getUid());
            HttpClient client = new HttpClient(urlStr);
            JLog.debug(TAG, "start verify number, phone=" + phone + " at " + urlStr);

            Pair<Integer, String> resp = client.post(obj.toString(), appKey, doReportAfterDestroy);
            if (resp != null) {

                JLog.debug(TAG, "verify number, code=" + resp.first + " content=" + resp.second);
                code = resp.first;

                // Server codes 2998, 3001, 3003 and 3004 become CODE_NET_EXCEPTION (2013); any
                // other code, such as CODE_VERIFY_CONSISTENT (1000), goes to the session as
                // received.
                switch (code){
                    case 2998:
                    case 3001:
                    case 3003:
                    case 3004:
                        code = CODE_NET_EXCEPTION;
                        break;
                    default:
                }

                req.message = resp.second;
            } else {
                // A missing response is treated like a thrown exception, with
                // CODE_VERIFY_EXCEPTION (2007).
                code = CODE_VERIFY_EXCEPTION;
                req.message = "http error, can't get response";
            }
        } catch (Throwable e) {
            JLog.error(TAG, "phone validate e:" + e);
            code = CODE_VERIFY_EXCEPTION;
            req.message = e.toString();
        }
        req.sendMessage(code);
    }


    /**
     * These wrappers pair each error code with the same text the listener received.
     */
    private void reportFailedUid(Context context) {
        reportErrorInfo(context, CODE_MISSING_UID, "get uid failed");
    }

    private void reportInitError(Context context) {
        reportErrorInfo(context, CODE_INIT_FAILED, "sdk init failed");
    }

    private void reportNetworkError(Context context) {
        reportErrorInfo(context, CODE_NO_NETWORK, "network not reachable");
    }

    private void reportVerifyRunningError(Context context) {
        reportErrorInfo(context, CODE_IS_VERIFY_RUNNING, "verifying, please try again later");

    }

    private void reportTokenRunningError(Context context) {
        reportErrorInfo(context, CODE_IS_GET_TOKEN_RUNNING, "Token requesting, please try again later");
    }

    /**
     * Builds a payload with the code, message and a timestamp in seconds, lets the core add base
     * fields tagged with currentVerifyType, and sends it. Any failure is only logged, so reporting
     * never throws into a request path.
     */
    private void reportErrorInfo(Context context, int code ,String desc) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("code", code);
            obj.put("message", desc);
            obj.put("time", System.currentTimeMillis() / 1000);
            JSONObject reportObj = JCoreInterface.fillBaseReport(obj, currentVerifyType);
            JLog.debug(TAG, "report=" + reportObj.toString());
            JCoreInterface.report(context, reportObj, true);
        } catch (Throwable e) {
            JLog.warn(TAG, "reportErrorInfo error:" + e);
        }
    }
}
