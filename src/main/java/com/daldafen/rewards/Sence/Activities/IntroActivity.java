/*
 * Runs the entry screen: a three-page swipeable intro with drifting clouds and page dots, sign-in
 * by own credentials, Facebook or Google, and links to the terms and policy screens. Setup binds
 * the views and the Facebook callback, then the first global layout pass hands the measured size
 * to ResolutionSet and runs initVariables, which may log in straight away from stored preferences.
 * Each sign-in route fills the credential fields and loginType, then logIn sends the matching
 * request, whose reply goes to loginHandler. On a successful reply the handler may first ask for
 * an email address, and goToMainActivity then stores the credentials and login state and replaces
 * this screen with the main one. The login buttons are disabled while a sign-in is pending and
 * re-enabled on cancel, error or reply.
 */
package com.daldafen.rewards.Sence.Activities;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.daldafen.rewards.Helpers.GoogleLogin.AccountSelectionDialogFragment;
import com.daldafen.rewards.Helpers.GoogleLogin.GoogleLoginHelper;
import com.daldafen.rewards.Helpers.ResolutionSet.ResolutionSet;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.daldafen.rewards.R;
import com.daldafen.rewards.Sence.Misc.AppPreference;
import com.daldafen.rewards.Sence.Misc.Common;
import com.daldafen.rewards.Sence.Model.AppCacheManager;
import com.daldafen.rewards.Sence.ServerAPI.APIClient;
import com.daldafen.rewards.Sence.ServerAPI.CommManager;
import com.daldafen.rewards.Widgets.HorizontalPager;
import com.daldafen.rewards.Sence.Misc.Constants;
import com.daldafen.rewards.Sence.ServerAPI.ComServiceParam;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the three links and two login buttons, and as the listener
 * for the Google account picker.
 */
public class IntroActivity extends BaseFragmentActivity implements AccountSelectionDialogFragment.OnAccountSelectionListener, View.OnClickListener {
    private static final String TAG = "IntroActivity";

    private RelativeLayout rlParent = null;

    private HorizontalPager horizontalPager = null;

    private ImageView ivIndicator1 = null;
    private ImageView ivIndicator2 = null;
    private ImageView ivIndicator3 = null;

    private ImageButton ibFBLogin = null;
    private ImageButton ibGPLogin = null;
    private TextView lblSignin = null;
    private TextView lblTermsOfServices = null;
    private TextView lblPrivacyPolicy = null;
    private CheckBox marketOptOut = null;

    /**
     * Set once the first global layout pass has run, so sizing and initVariables are not repeated
     * on later layout passes.
     */
    private boolean bInitialized = false;

    /**
     * Chooses which credential set logIn sends and goToMainActivity stores; it stays 0 until a
     * sign-in route or the stored preferences set it.
     */
    private int loginType = 0;
    private String sYtUserId = null;
    private String sYtPassword = null;
    private String sFBToken = null;
    private String sGoogleAccountName = null;
    public String sGoogleToken = null;

    /**
     * Receives the Facebook login activity result from onActivityResult and passes it to the
     * callback registered in onSetupControls.
     */
    CallbackManager callbackManager;

    /**
     * The layout is set before super.onCreate, so it is already in place when the superclass's
     * onCreate runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_intro);
        super.onCreate(savedInstanceState);
    }

    /**
     * Binds all views and listeners; everything that needs the measured screen size waits for the
     * global layout callback below.
     */
    @Override
    protected void onSetupControls() {
        rlParent = (RelativeLayout) findViewById(R.id.rlParent);

        ViewTreeObserver observer = rlParent.getViewTreeObserver();
        // The listener is never removed and fires on every layout pass, so bInitialized makes its
        // body run only once.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!bInitialized) {
                    Rect r = new Rect();
                    // The parent's visible rectangle in its own coordinates gives the usable size
                    // handed to ResolutionSet.
                    rlParent.getLocalVisibleRect(r);

                    ResolutionSet._instance.setResolution(r.width(), r.height());
                    // Set before the child views are processed, so any later layout pass,
                    // including one caused by that processing, skips this block.
                    bInitialized = true;
                    ResolutionSet._instance.iterateChild(findViewById(R.id.rlParent));

                    // Runs after sizing; it may start an automatic login from stored preferences,
                    // which relies on the login buttons bound further down in this method.
                    initVariables();
                }
            }
        });

        LayoutInflater li = LayoutInflater.from(this);
        // The three pages are inflated without a parent and added to the pager below in order,
        // becoming screens 0, 1 and 2.
        View rlIntro1 = li.inflate(R.layout.include_intro1, null);
        View rlIntro2 = li.inflate(R.layout.include_intro2, null);
        View rlIntro3 = li.inflate(R.layout.include_intro3, null);

        // Each first cloud drifts 50 px up and left over 5 s, then back, forever; cloud2Animation
        // mirrors this down and right. One instance of each is shared by the clouds on all three
        // pages, so they move in step.
        TranslateAnimation cloud1Animation = new TranslateAnimation(0, -50, 0, -50);
        cloud1Animation.setDuration(5000);
        cloud1Animation.setRepeatCount(Animation.INFINITE);
        cloud1Animation.setRepeatMode(Animation.REVERSE);

        TranslateAnimation cloud2Animation = new TranslateAnimation(0, 50, 0, 50);
        cloud2Animation.setDuration(5000);
        cloud2Animation.setRepeatCount(Animation.INFINITE);
        cloud2Animation.setRepeatMode(Animation.REVERSE);

        marketOptOut = (CheckBox)findViewById(R.id.checkBoxMarketOptOut);
        marketOptOut.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The stored flag is "Y" when the user opts out of marketing and "N" otherwise.
                if(isChecked) {
                    AppPreference.storeOptOutMarketing(IntroActivity.this, "Y");
                } else {
                    AppPreference.storeOptOutMarketing(IntroActivity.this, "N");
                }
            }
        });

        // If the box is already unchecked, setChecked(false) does not fire the listener, so the
        // default "N" is stored explicitly; each setup of this screen resets the opt-out.
        marketOptOut.setChecked(false);
        AppPreference.storeOptOutMarketing(IntroActivity.this, "N");

        horizontalPager = (HorizontalPager)findViewById(R.id.horizontalPager);

        ImageView ivCloud1 = (ImageView)rlIntro1.findViewById(R.id.ivCloud1);
        ImageView ivCloud2 = (ImageView)rlIntro1.findViewById(R.id.ivCloud2);
        ivCloud1.startAnimation(cloud1Animation);
        ivCloud2.startAnimation(cloud2Animation);
        horizontalPager.addView(rlIntro1);

        ivCloud1 = (ImageView)rlIntro2.findViewById(R.id.ivCloud1);
        ivCloud2 = (ImageView)rlIntro2.findViewById(R.id.ivCloud2);
        ivCloud1.startAnimation(cloud1Animation);
        ivCloud2.startAnimation(cloud2Animation);
        horizontalPager.addView(rlIntro2);

        ivCloud1 = (ImageView)rlIntro3.findViewById(R.id.ivCloud1);
        ivCloud2 = (ImageView)rlIntro3.findViewById(R.id.ivCloud2);
        ivCloud1.startAnimation(cloud1Animation);
        ivCloud2.startAnimation(cloud2Animation);

        horizontalPager.addView(rlIntro3);

        ivIndicator1 = (ImageView)findViewById(R.id.ivIndicator1);
        ivIndicator2 = (ImageView)findViewById(R.id.ivIndicator2);
        ivIndicator3 = (ImageView)findViewById(R.id.ivIndicator3);

        horizontalPager.setOnScreenSwitchListener(new HorizontalPager.OnScreenSwitchListener() {
            @Override
            public void onScreenSwitched(int screen) {
                // Marks the dot of the page now shown; a screen index outside 0 to 2 leaves the
                // dots unchanged.
                if (screen == 0) {
                    ivIndicator1.setImageResource(R.drawable.indicator_sel);
                    ivIndicator2.setImageResource(R.drawable.indicator_unsel);
                    ivIndicator3.setImageResource(R.drawable.indicator_unsel);
                } else if (screen == 1) {
                    ivIndicator1.setImageResource(R.drawable.indicator_unsel);
                    ivIndicator2.setImageResource(R.drawable.indicator_sel);
                    ivIndicator3.setImageResource(R.drawable.indicator_unsel);
                } else if (screen == 2) {
                    ivIndicator1.setImageResource(R.drawable.indicator_unsel);
                    ivIndicator2.setImageResource(R.drawable.indicator_unsel);
                    ivIndicator3.setImageResource(R.drawable.indicator_sel);
                }
            }
        });

        lblSignin = (TextView)findViewById(R.id.lblSigninBtn);
        lblTermsOfServices = (TextView)findViewById(R.id.lblTermsBtn);
        lblPrivacyPolicy = (TextView)findViewById(R.id.lblPolicyBtn);
        ibFBLogin = (ImageButton)findViewById(R.id.btnFacebook);
        ibGPLogin = (ImageButton)findViewById(R.id.btnGoogle);

        lblSignin.setOnClickListener(this);
        lblTermsOfServices.setOnClickListener(this);
        lblPrivacyPolicy.setOnClickListener(this);
        ibFBLogin.setOnClickListener(this);
        ibGPLogin.setOnClickListener(this);


        // The SDK is initialized before the CallbackManager and LoginManager are used.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Only a result carrying an access token starts the server login;
                        // loginType was already set to Facebook when the button was tapped.
                        if(loginResult.getAccessToken() != null) {
                            Log.i(TAG, "LoginManager FacebookCallback onSuccess called!");

                            sFBToken = loginResult.getAccessToken().getToken();
                            logIn();
                        }
                    }

                    @Override
                    public void onCancel() {
                        Log.i(TAG, "LoginManager FacebookCallback onCancel");
                        // Re-enables the buttons disabled when the Facebook login was started.
                        enableLoginButtons(true);
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Log.i(TAG, "LoginManager FacebookCallback onError");
                        e.printStackTrace();
                        enableLoginButtons(true);
                    }

                });

    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result whose result code equals the credential request constant carries the id and
        // password entered on the sign-in screen.
        if ( resultCode == Constants.REQUESTCODE_YTLOGIN_CREDENTIAL ) {
            boolean bFailedToLogin = true;
            if (data != null) {
                String sUserId = null;
                String sPassword = null;
                if (data.hasExtra(Constants.IP_YTUSERID))
                    sUserId = data.getStringExtra(Constants.IP_YTUSERID);

                if (data.hasExtra(Constants.IP_YTPASSWORD))
                    sPassword = data.getStringExtra(Constants.IP_YTPASSWORD);

                // Both extras must be present and non-empty; anything else leaves bFailedToLogin
                // true and only re-enables the buttons.
                if ((sUserId != null)&&(sPassword != null)) {
                    if ((sUserId.isEmpty() == false)&&(sPassword.isEmpty() == false)) {
                        bFailedToLogin = false;

                        loginType = Constants.LOGIN_TYPE_DALDAFEN;
                        sYtUserId = sUserId;
                        sYtPassword = sPassword;
                        logIn();
                    } else
                        Log.d(TAG, "userid or password is empty");
                } else
                    Log.d(TAG, "userid or password is null");
            }

            if (bFailedToLogin) {
                enableLoginButtons(true);
            }
        } else {
            // Every other result is forwarded to the Facebook CallbackManager, which dispatches it
            // to the callback registered in onSetupControls.
            if ( callbackManager != null ) {
                // Enabled first: a sign-in callback that starts the server login disables them again.
                enableLoginButtons(true);
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onAccountSelected(Account a_account) {
        // Passes the picked account to the shared Google sign-in helper; the buttons disabled when
        // the Google button was tapped stay disabled here.
        GoogleLoginHelper.getSharedInstance(this).signInWithAccount(a_account);
    }

    @Override
    public void onCancelSelection() {
        // Undoes the disable done when the Google button was tapped, so the user can choose
        // another route.
        enableLoginButtons(true);
    }

    @Override
    public void onClick(View view) {

        if (view == lblTermsOfServices) {

            Intent intent = new Intent(this, TermsOfUseActivity.class);
            startActivity(intent);

        } else if (view == lblPrivacyPolicy) {

            Intent intent = new Intent(this, PolicyActivity.class);
            startActivity(intent);

        } else if (view == lblSignin) {
            // The credentials come back through onActivityResult; the buttons are not disabled for
            // this route.
            Intent intent = new Intent(this, YTLoginActivity.class);
            startActivityForResult(intent, Constants.REQUESTCODE_YTLOGIN_CREDENTIAL);

        } else if (view == ibFBLogin) {
            loginType = Constants.LOGIN_TYPE_FACEBOOK;
            // A token still cached by the Facebook SDK is reused without showing the Facebook
            // login; otherwise the buttons stay disabled until the callback reports success,
            // cancel or error.
            if ( AccessToken.getCurrentAccessToken() == null  ) {
                enableLoginButtons(false);
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_friends", "email", "user_birthday", "user_likes", "user_photos", "user_posts"));
            } else {
                sFBToken = AccessToken.getCurrentAccessToken().getToken();
                logIn();
            }

        } else if (view == ibGPLogin) {
            // Disabled before signIn so the user cannot start a second route while the Google
            // sign-in is pending.
            enableLoginButtons(false);
            GoogleLoginHelper.getSharedInstance(this).signIn();
        }
    }

    /**
     * Order matters: the client details for API calls are set first, and readPreference comes last
     * because it may call logIn.
     */
    private void initVariables() {
        initClientAPIParams();
        Common.LoadFonts(this);
        verifyBluetooth();
        AppCacheManager.setContext(this);
        readPreference();
    }

    private void initClientAPIParams() {
        // Stored in APIClient's static fields, so they outlast this screen; the language is the
        // default locale's string form, such as en_US.
        APIClient.CLIENT_OS_NAME = "android";
        APIClient.CLIENT_OS_VER = Build.VERSION.RELEASE.toString();
        APIClient.CLIENT_APP_NAME = getString(R.string.app_name);
        APIClient.CLIENT_APP_VER = getString(R.string.app_version_name);
        APIClient.CLIENT_APP_LANG = Locale.getDefault().toString();
    }

    private void verifyBluetooth() {
        // Support is assumed and the flag is cleared only when checkAvailability throws a
        // RuntimeException.
        Common.bSupportBLE = true;
        try {
            IBeaconManager.getInstanceForApplication(this).checkAvailability();
        } catch (RuntimeException e) {
            Common.bSupportBLE = false;
        }
    }

    private void readPreference() {
        AppPreference.readPreference(this);
        // With a stored login, all saved credentials are restored and logIn dispatches on the
        // stored type, so only the matching set is sent.
        if ( AppPreference.isLogged() ) {
            loginType = AppPreference.loginType();
            sYtUserId = AppPreference.ytUserID();
            sYtPassword = AppPreference.ytPassword();
            sFBToken = AppPreference.fbToken();
            sGoogleToken = AppPreference.googleAccessToken();
            sGoogleAccountName = AppPreference.googleAccountName();

            logIn();
        }
    }

    /**
     * Toggles the three links and the two login buttons together; disabled views receive no
     * clicks, so a second sign-in cannot start while one is pending.
     */
    public void enableLoginButtons(boolean flag) {
        lblSignin.setEnabled(flag);
        lblTermsOfServices.setEnabled(flag);
        lblPrivacyPolicy.setEnabled(flag);
        ibFBLogin.setEnabled(flag);
        ibGPLogin.setEnabled(flag);
    }

    /**
     * Only records the Google account and token and switches the type; logIn must be called
     * afterwards to send them.
     */
    public void setGoogleToken(String accountName, String token) {
        loginType = Constants.LOGIN_TYPE_GOOGLE;
        sGoogleAccountName = accountName;
        sGoogleToken = token;
    }

    /**
     * Disables the buttons first; when loginType matches none of the three types, no request is
     * sent and the buttons stay disabled.
     */
    public void logIn() {
        enableLoginButtons(false);
        if ( loginType == Constants.LOGIN_TYPE_DALDAFEN ) {
            CommManager.ytlogin(this, sYtUserId, sYtPassword, loginHandler);
        } else if ( loginType == Constants.LOGIN_TYPE_FACEBOOK ) {
            CommManager.fblogin(this, sFBToken, loginHandler);
        } else if ( loginType == Constants.LOGIN_TYPE_GOOGLE ) {
            CommManager.gplogin(this, sGoogleToken, loginHandler);
        }
    }

    /**
     * Saves only the credentials of the active type, then the logged-in flag with that type, which
     * readPreference uses on the next start; finish removes this screen so Back does not return to
     * it.
     */
    private void goToMainActivity() {
        if ( loginType == Constants.LOGIN_TYPE_DALDAFEN ) {
            AppPreference.storeYTCredential(this, sYtUserId, sYtPassword);
        } else if ( loginType == Constants.LOGIN_TYPE_FACEBOOK ) {
            AppPreference.storeFacebookToken(this, sFBToken);
        } else if ( loginType == Constants.LOGIN_TYPE_GOOGLE ) {
            AppPreference.storeGoogleAccountNameAndToken(this, sGoogleAccountName, sGoogleToken);
        }

        AppPreference.storeLoginState(IntroActivity.this, true, loginType);

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);

        finish();
    }

    /**
     * Shared by all three login requests sent from logIn.
     */
    private AsyncHttpResponseHandler loginHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String content) {
            super.onSuccess(content);
            // The buttons are re-enabled before parsing, so they are usable again after an error
            // alert or the email dialog.
            enableLoginButtons(true);

            try {
                JSONObject jsonObj = new JSONObject(content);
                // A missing key makes getString throw JSONException, caught at the end, which only
                // logs and leaves the user on this screen.
                if( jsonObj.getString(ComServiceParam.SVCP_RET_STATUS).equals(ComServiceParam.SVC_RETSTATUS_SUCCESS) ) {
                    String isNoBday = "";
                    isNoBday = PreferenceManager.getDefaultSharedPreferences(IntroActivity.this).getString("NO_BIRTHDAY", "");


                    // The server's birthday flag is read only while nothing is cached; once a
                    // non-empty value is stored, the flag in later replies is not read.
                    if (isNoBday.equalsIgnoreCase("")) {
                        isNoBday = jsonObj.getString(ComServiceParam.SVCP_RET_NOBIRTHDAY);
                        // save the value in the shared pref for caching
                        PreferenceManager.getDefaultSharedPreferences(IntroActivity.this).edit()
                                .putString("NO_BIRTHDAY", isNoBday)
                                .commit();
                    }
                    // check for email if login is via facebook or google
                    if ( (loginType == Constants.LOGIN_TYPE_FACEBOOK || loginType == Constants.LOGIN_TYPE_GOOGLE)  && jsonObj.getString(ComServiceParam.SVCP_RET_NOMAIL).equalsIgnoreCase("Y"))
                    {
                        // Back only dismisses the dialog and leaves the user on this screen; OK
                        // validates the text and sends it.
                        String sMsg = getString(R.string.LOGON_TEXT_NOEMAIL);
                        AlertDialog.Builder builder = new AlertDialog.Builder(IntroActivity.this);
                        final EditText input = new EditText(IntroActivity.this);
                        builder.setView(input);

                        builder.setTitle("").setMessage(sMsg)
                                .setNegativeButton(getString(R.string.BACK_BUTTON), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton(getString(R.string.OK_BUTTON), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        String email = input.getText().toString();
                                        // An empty or malformed address, such as "name@" with no
                                        // domain, shows a format error instead of sending a
                                        // request.
                                        if (!TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches())
                                        {
                                            AsyncHttpResponseHandler updateEmailHandler = new AsyncHttpResponseHandler() {
                                                @Override
                                                public void onSuccess(String content) {
                                                    super.onSuccess(content);
                                                    try {
                                                        JSONObject jsonObj = new JSONObject(content);
                                                        // Only a success status moves on to the main screen;
                                                        // any other status shows the generic failure alert.
                                                        if ( jsonObj.getString(ComServiceParam.SVCP_RET_STATUS).equals(ComServiceParam.SVC_RETSTATUS_SUCCESS) ) {
                                                            goToMainActivity();
                                                        }
                                                        else
                                                        {
                                                            emailUpdateFailure();
                                                        }
                                                    } catch (JSONException e) {
                                                        // An unparsable reply is only logged; no alert is
                                                        // shown and the user stays on this screen.
                                                        e.printStackTrace();
                                                    }
                                                }

                                                @Override
                                                public void onFailure(Throwable error, String content) {
                                                    super.onFailure(error, content);
                                                    emailUpdateFailure();
                                                }
                                            };
                                            CommManager.updateEmail(IntroActivity.this, email, updateEmailHandler);

                                        }
                                        else
                                        {
                                            String sTitle = getString(R.string.ERROR_ALERT_TITLE);
                                            String sMsg = getString(R.string.NO_EMAIL_FORMAT_ERR_MSG);
                                            Common.showAlert(IntroActivity.this, sTitle, sMsg);
                                        }

                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        goToMainActivity();
                    }
                } else {
                    // A non-success status shows the server's own message text.
                    String sTitle = getString(R.string.ERROR_ALERT_TITLE);
                    String sMsg = jsonObj.getString(ComServiceParam.SVCP_RET_MESSAGE);
                    Common.showAlert(IntroActivity.this, sTitle, sMsg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            // The body is tried as JSON for a server message; when it is not JSON or lacks the
            // key, sMsg stays null and the generic text is used.
            String sMsg = null;
            String sTitle = getString(R.string.ERROR_ALERT_TITLE);
            try {
                sMsg = new JSONObject(content).getString(ComServiceParam.SVCP_RET_MESSAGE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if ( sMsg == null ) {
                sMsg = getString(R.string.ERROR_GENERAL_REQ_FAILURE);
            }

            Common.showAlert(IntroActivity.this, sTitle, sMsg);
            enableLoginButtons(true);
        }
    };

    /**
     * Shows the generic failure alert; the user stays on this screen, where the buttons were
     * already re-enabled, and can log in again.
     */
    private void emailUpdateFailure() {
        String sTitle = getString(R.string.ERROR_ALERT_TITLE);
        String sMsg = getString(R.string.ERROR_GENERAL_REQ_FAILURE);
        Common.showAlert(IntroActivity.this, sTitle, sMsg);

    }
}
