/*
 * Builds the one-tap login screen in code and sets it as an Activity's content: a title bar, the
 * app or custom logo, the phone number, a provider line, a login button with a loading indicator,
 * and agreement text whose link span carries the agreement dialog. show creates the dialog first
 * and then calls the builders, which store loginButton and loadingView in fields; showLoading,
 * hideLoading and AgreementCheckListener use those fields, so they need a successful show. The
 * operator selects the agreement URL, the provider line and the agreement text.
 */
package cn.jiguang.verifysdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import cn.jiguang.verifysdk.R;
import cn.jiguang.verifysdk.utils.CommonUtils;
import cn.jiguang.verifysdk.utils.JLog;

public class LoginUiHelper {
    /**
     * The same listener is attached to both the title bar's back button and the login button;
     * those views carry the ids id_back_btn and id_login_btn, which the listener can use to tell
     * them apart.
     */
    private View.OnClickListener loginClickListener;
    private LoadingView loadingView;
    /**
     * Created in createMainLayout; it stays null until show has built the main layout.
     */
    RelativeLayout loginButton;
    private String phoneNumber;
    private OperatorType operator;
    /**
     * Created at the start of show and read by BackKeyListener; it is also passed into the
     * agreement link span.
     */
    AgreementDialog agreementDialog;
    /**
     * Drawable resource name for a custom logo; it is read during show, so setLogoName must be
     * called first.
     */
    private String logoName;

    public LoginUiHelper(OperatorType operator, String phoneNumber, View.OnClickListener listener) {
        this.phoneNumber = phoneNumber;
        this.operator = operator;
        this.loginClickListener = listener;
    }


    /**
     * Returns true once every view is added, or false if any step throws; views added before the
     * failure stay on screen, because the root is set as content first.
     */
    public boolean show(Activity mActivity) {
        RelativeLayout rl_content = new RelativeLayout(mActivity);
        rl_content.setLayoutParams(
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));
        rl_content.setBackgroundColor(Color.parseColor("#ffffff"));
        mActivity.setContentView(rl_content);

        String url = "";
        if (operator == OperatorType.OPERATOR_CU) {
            url = "https://opencloud.wostore.cn/authz/resource/html/disclaimer.html?fromsdk=true";
        } else if (operator == OperatorType.OPERATOR_CT) {
            url = "https://e.189.cn/sdk/agreement/detail.do?hidetop=true";
        }
        // The dialog must exist before createAgreementLayout runs, because its reference is
        // captured in the link span; creating it later would leave the span holding null.
        agreementDialog = new AgreementDialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar, url);
        agreementDialog.setOnKeyListener(new BackKeyListener(this));

        try {
            RelativeLayout controlTitlebar = createTitleBar(mActivity, "登录", loginClickListener);
            rl_content.addView(controlTitlebar);
            // 页面主Layout
            RelativeLayout rlMainLayout = new RelativeLayout(mActivity);
            LayoutParams mainLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            // Places the main area under the title bar through the id that createTitleBar assigns.
            mainLayoutParams.addRule(RelativeLayout.BELOW, R.id.rl_titlebar);
            rlMainLayout.setLayoutParams(mainLayoutParams);
            rl_content.addView(rlMainLayout);
            // LOGO
            ImageView logoView = createLogoView(mActivity);
            // The logo goes on the root rather than the main area, so its 100dp top margin counts
            // from the root's top: it spans 100 to 180dp, while the login block starts 190dp below
            // the 49dp title bar, at 239dp.
            rl_content.addView(logoView);
            // 一键登录
            rlMainLayout.addView(createMainLayout(mActivity));
            //底部运营商服务协议
            RelativeLayout.LayoutParams agreementParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            agreementParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            agreementParams.setMargins(dpToPx(mActivity, 52), 0, dpToPx(mActivity, 52), dpToPx(mActivity, 50));

            LinearLayout agreementLayout = createAgreementLayout(mActivity);
            agreementLayout.setLayoutParams(agreementParams);
            rlMainLayout.addView(agreementLayout);
            return true;
        } catch (Throwable e) {
            JLog.fatal("LoginUIHelper", "UI资源加载异常 :" + e.getMessage());
            return false;
        }

    }


    /**
     * Shared by the login screen and AgreementDialog. The bar is 49dp tall here, but
     * AgreementDialog passes its own 50dp LinearLayout params to addView, which replace these. A
     * null listener leaves the back button without a click handler. The id rl_titlebar lets
     * sibling views be placed below the bar.
     */
    public static RelativeLayout createTitleBar(Context context, String title,
            View.OnClickListener backClickListener) {
        RelativeLayout rl_titlebar = new RelativeLayout(context);
        LayoutParams titlebarParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LoginUiHelper.dpToPx(context, 49));
        titlebarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        rl_titlebar.setLayoutParams(titlebarParams);
        // 返回按钮
        ImageButton backbtn = new ImageButton(context);
        LayoutParams backBtnParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        backBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        backBtnParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        backBtnParams.setMargins(LoginUiHelper.dpToPx(context, 12), 0, 0, 0);
        backbtn.setLayoutParams(backBtnParams);
        if (backClickListener != null) {
            backbtn.setOnClickListener(backClickListener);
        }
        backbtn.setId(R.id.id_back_btn);
        backbtn.setBackgroundColor(Color.TRANSPARENT);

        TextView titleTv = new TextView(context);
        LayoutParams titleTvParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        titleTvParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        titleTv.setLayoutParams(titleTvParams);
        titleTv.setTextColor(Color.WHITE);
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        rl_titlebar.addView(backbtn);
        rl_titlebar.addView(titleTv);
        rl_titlebar.setId(R.id.rl_titlebar);
        rl_titlebar.setBackgroundColor(0xff0086D0);

        titleTv.setText(title);
        titleTv.setTextColor(Color.WHITE);

        int drawable = CommonUtils.getDrawableId(context, "umcsdk_return_bg");
        backbtn.setImageResource(drawable);
        return rl_titlebar;
    }

    /**
     * 显示logo
     */
    private ImageView createLogoView(Context mActivity) {

        // Starts from the app icon and replaces it with the drawable named by logoName when that
        // name is set and the lookup succeeds; a failed lookup only logs and keeps the icon.
        ImageView logoIv = new ImageView(mActivity);
        RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(
                LoginUiHelper.dpToPx(mActivity, 80), LoginUiHelper.dpToPx(mActivity, 80));
        logoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        logoParams.setMargins(0, dpToPx(mActivity, 100), 0, 0);
        logoParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);// 水平居中
        logoIv.setLayoutParams(logoParams);
        logoIv.setId(R.id.id_logo_tv);
        logoIv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Drawable defaultLogo = CommonUtils.getAppIcon(mActivity);
        if (!TextUtils.isEmpty(logoName)) {
            try {
                int logoId = CommonUtils.getDrawableId(mActivity, logoName);
                defaultLogo = mActivity.getResources().getDrawable(logoId);
            } catch (Throwable e) {
                JLog.debug("LoginUIHelper", "logo Image :" + logoName + " not found, error is:" + e);
            }
        }
        // With neither a custom logo nor an app icon it throws, and show catches this and returns
        // false.
        if (defaultLogo != null) {
            logoIv.setImageDrawable(defaultLogo);
            return logoIv;
        } else {
            throw new Resources.NotFoundException("app icon resource not found ");
        }


    }


    /**
     * 主要逻辑按钮 手机号显示，认证服务提供方，一键登录按钮
     */

    private RelativeLayout createMainLayout(Context mActivity) {

        // The three rows are chained with BELOW rules on id_username_tv and id_servername_tv, so
        // changing either id breaks the stacking.
        RelativeLayout loginLayout = new RelativeLayout(mActivity);
        loginLayout.setId(R.id.id_login_view);
        RelativeLayout.LayoutParams loginLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        loginLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        // The 190dp offset counts from the top of the main area, which already starts under the
        // title bar.
        loginLayoutParams.setMargins(0, dpToPx(mActivity, 190), 0, 0);
        loginLayout.setLayoutParams(loginLayoutParams);
        //手机号码
        TextView mPhoneTextView = new TextView(mActivity);
        RelativeLayout.LayoutParams mPhoneTextViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mPhoneTextViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mPhoneTextView.setGravity(Gravity.CENTER);
        mPhoneTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mPhoneTextView.setText(phoneNumber);
        mPhoneTextView.setId(R.id.id_username_tv);
        mPhoneTextView.setTextColor(0xff0086D0);
        loginLayout.addView(mPhoneTextView, mPhoneTextViewParams);
        // 服务提供商
        TextView serverNameTextView = new TextView(mActivity);
        RelativeLayout.LayoutParams serverNameParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        serverNameParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        serverNameParams.addRule(RelativeLayout.BELOW, R.id.id_username_tv);
        serverNameParams.setMargins(0, dpToPx(mActivity, 15), 0, 0);
        serverNameTextView.setLayoutParams(serverNameParams);
        serverNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        serverNameTextView.setTextColor(0xff666666);
        serverNameTextView.setId(R.id.id_servername_tv);
        // With a null operator the provider line stays empty.
        if (operator == OperatorType.OPERATOR_CU) {
            serverNameTextView.setText("认证服务由联通沃科技提供");
        } else if (operator == OperatorType.OPERATOR_CT) {
            serverNameTextView.setText("天翼账号提供认证服务");
        }
        loginLayout.addView(serverNameTextView);
        //一键登录
        loginButton = new RelativeLayout(mActivity);
        LayoutParams buttonParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LoginUiHelper.dpToPx(mActivity, 36));
        buttonParams
                .setMargins(dpToPx(mActivity, 46), dpToPx(mActivity, 15), dpToPx(mActivity, 46), 0);
        buttonParams.addRule(RelativeLayout.BELOW, R.id.id_servername_tv);
        loginButton.setLayoutParams(buttonParams);
        loginButton.setId(R.id.id_login_btn);

        LayoutParams buttonTextParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        buttonTextParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView loginTv = new TextView(mActivity);
        loginTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        loginTv.setLayoutParams(buttonTextParams);
        loginTv.setText("本机号码一键登录");
        loginTv.setTextColor(Color.WHITE);
        loginButton.addView(loginTv);

        // Hidden until showLoading is called; it sits at the right end inside the button, 12dp
        // from the edge.
        loadingView = new LoadingView(this, mActivity);
        int loadingId = CommonUtils.getDrawableId(mActivity, "umcsdk_load_dot_white");
        loadingView.setBackgroundResource(loadingId);
        loadingView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        loadingParams.addRule(RelativeLayout.CENTER_VERTICAL);
        loadingParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        loadingParams.rightMargin = LoginUiHelper.dpToPx(mActivity, 12);
        loginButton.addView(loadingView, loadingParams);

        int buttonBgResId = CommonUtils.getDrawableId(mActivity, "umcsdk_login_btn_bg");
        loginButton.setBackgroundResource(buttonBgResId);
        loginLayout.addView(loginButton);

        if (loginClickListener != null) {
            loginButton.setOnClickListener(loginClickListener);
        }

        return loginLayout;
    }


    /**
     * 协议条款
     */

    private LinearLayout createAgreementLayout(Context mActivity) {

        // Lays out a hidden checkbox beside the agreement text, where the link span covers the
        // bracketed agreement title and the second line names the app.
        LinearLayout declareLayout = new LinearLayout(mActivity);
        declareLayout.setOrientation(LinearLayout.HORIZONTAL);
        declareLayout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);

        CheckBox mCheckBox = new CheckBox(mActivity);
        // Checked before the listener is attached, so this initial state fires no callback; the
        // box is then hidden with GONE, so it cannot be toggled on this screen.
        mCheckBox.setChecked(true);
        mCheckBox.setOnCheckedChangeListener(new AgreementCheckListener(this, mActivity, mCheckBox));
        mCheckBox.setVisibility(View.GONE);
        LinearLayout.LayoutParams checkBoxParams = new LinearLayout.LayoutParams(
                LoginUiHelper.dpToPx(mActivity, 9), LoginUiHelper.dpToPx(mActivity, 9));
        checkBoxParams.setMargins(0, dpToPx(mActivity, 9), 0, 0);
        mCheckBox.setLayoutParams(checkBoxParams);
        declareLayout.addView(mCheckBox);

        TextView declareTextView = new TextView(mActivity);
        declareTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        LinearLayout.LayoutParams declareParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        declareParams.setMargins(dpToPx(mActivity, 5), 0, 0,
                dpToPx(mActivity, 5));
        declareTextView.setLayoutParams(declareParams);
        declareLayout.addView(declareTextView);

        declareTextView.setTextColor(0xff666666);
        String appName = "本应用";
        // If the label lookup throws, the default app name above is kept.
        try {
            appName = mActivity.getPackageManager().getApplicationLabel(
                    mActivity.getPackageManager()
                            .getApplicationInfo(mActivity.getPackageName(), 0)).toString();
        } catch (Throwable e) {
        }
        int linkBeginIndex = 0;
        int linkEndIndex = 0;
        String agreementText = "";
        // Indices are UTF-16 positions in agreementText: for CT, 《 is at 5 and 》 at 17, so the
        // end-exclusive range 5..18 covers the whole bracketed title; for CU, 》 is at 16, giving
        // 5..17. With a null operator both stay 0 and the text is empty.
        if (operator == OperatorType.OPERATOR_CT) {
            agreementText = "登录即同意《天翼账号服务与隐私协议》";
            linkBeginIndex = 5;
            linkEndIndex = 18;
        } else if (operator == OperatorType.OPERATOR_CU) {
            agreementText = "登录即同意《联通统一认证服务条款》";
            linkBeginIndex = 5;
            linkEndIndex = 17;
        }

        // The span stops at 》, before the newline, so the second line and the app name stay plain
        // text.
        String declareText =
                agreementText + "\n并授权" + appName + "获取本机号码";
        declareTextView.setText(
                createLinkText(declareText, linkBeginIndex, linkEndIndex,
                        agreementDialog));
        declareTextView.setLineSpacing(8, 1);
        // A transparent highlight color hides the highlight otherwise drawn over the link when
        // tapped.
        declareTextView
                .setHighlightColor(mActivity.getResources().getColor(android.R.color.transparent));
        // LinkMovementMethod delivers taps to any ClickableSpan in the text; without it the link
        // gets no clicks.
        declareTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // An empty ColorDrawable replaces the default box image, so the background set next is the
        // only visible mark.
        mCheckBox.setButtonDrawable(new ColorDrawable());
        int checkImageId = CommonUtils.getDrawableId(mActivity, "umcsdk_check_image");
        mCheckBox.setBackgroundResource(checkImageId);
        return declareLayout;
    }

    /**
     * Must follow a successful show, because both views are created there; making the button
     * unclickable ignores repeat taps while loading.
     */
    public void showLoading() {
        loadingView.show();
        loginButton.setClickable(false);
    }

    /**
     * 停止 loading动画
     */
    public void hideLoading() {
        // Undoes showLoading and, like it, needs the views built by show.
        loadingView.hide();
        loginButton.setClickable(true);
    }

    /**
     * Attaches one AgreementSpan holding the dialog over [beginIndex, endIndex);
     * SPAN_EXCLUSIVE_INCLUSIVE makes text inserted at the end join the span. Equal indices give an
     * empty span, and indices outside msg make setSpan throw.
     */
    public static SpannableString createLinkText(String msg, int beginIndex, int endIndex,
            AgreementDialog dialog) {
        SpannableString spannableString = new SpannableString(msg);
        AgreementSpan clickableSpan = new AgreementSpan(dialog);
        spannableString.setSpan(clickableSpan, beginIndex, endIndex, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return spannableString;
    }


    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 9dp at density 1.5 gives 13.5 +
     * 0.5 = 14px, and 50dp at density 3 gives 150px. If reading the density throws, the dp value
     * is used unchanged as pixels.
     */
    public static int dpToPx(Context context, float dp) {
        int result = 0;
        try {
            float density = context.getResources().getDisplayMetrics().density;
            result = (int) (dp * density + 0.5f);
        } catch (Exception ignored) {
            result = (int) (dp);
        }
        return result;
    }

    /**
     * Takes effect only for a later show call, since createLogoView reads the name while building
     * the screen.
     */
    public void setLogoName(String logoName) {
        this.logoName = logoName;
    }

}
