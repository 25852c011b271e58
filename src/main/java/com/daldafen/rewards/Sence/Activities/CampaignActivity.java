package com.daldafen.rewards.Sence.Activities;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.daldafen.rewards.Helpers.ImageHelper.ImageHelper;
import com.daldafen.rewards.Helpers.ResolutionSet.ResolutionSet;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.webimageloader.ImageLoader;
import com.webimageloader.Request;
import com.webimageloader.ext.ImageLoaderApplication;
import com.daldafen.rewards.R;
import com.daldafen.rewards.Sence.Misc.AppPreference;
import com.daldafen.rewards.Sence.Misc.Common;
import com.daldafen.rewards.Sence.ServerAPI.APIClient;
import com.daldafen.rewards.Sence.ServerAPI.CommManager;
import com.daldafen.rewards.Sence.Misc.Constants;
import com.daldafen.rewards.Sence.ServerAPI.ComServiceParam;

import java.util.Arrays;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener itself only for the overlay's cancel button; back and refresh use
 * their own listener fields.
 */
public class CampaignActivity extends BaseActivity implements OnClickListener
{
    private static final String TAG = "CampaignActivity";

    private RelativeLayout rlWaitingPage = null;
    private ImageView ivStar = null;
    private Button btnCancel = null;

    private AlphaAnimation animBtnFade = null;
    private RotateAnimation animStarRotate = null;

    private ImageButton ibBack = null;
    private WebView campaignDetails = null;
    private String businessRef = null;
    private String campaignRef = null;
    private String campaignBusinessName = null;
    private int campaignPoint = 0;
    private String campaignPhoto = null;

    /**
     * Token from the last successful Facebook login; it goes to the server through fbAddAccess
     * before any share or claim request.
     */
    private String sFBToken = null;
    /**
     * Receives the Facebook login activity result through onActivityResult and hands it to the
     * callback registered in onCreate.
     */
    CallbackManager callbackManager;
    RelativeLayout rlSuccessMsg = null;

    /**
     * Each flag is set when its link is tapped and cleared when that flow ends. While a flag is
     * set, further taps on the same link are ignored. addAccessHandler reads both flags to decide
     * which request to send next.
     */
    private boolean isSharing = false;
    private boolean isClaiming = false;

    /**
     * Loader taken from the application in onInitVariables; it is used only for the success
     * panel's banner.
     */
    private ImageLoader imageLoader = null;
    private Button ibRefresh = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_campaign);
        super.onCreate(savedInstanceState);

        // The SDK is initialised before the CallbackManager and LoginManager below are used.
        FacebookSdk.sdkInitialize(getApplicationContext());
        this.callbackManager = CallbackManager.Factory.create();

        //LoginManager callback setup
        LoginManager manager = LoginManager.getInstance();
        // Share and claim both go through this one login callback; which flow it serves is known
        // only from the isSharing and isClaiming flags.
        manager.registerCallback(this.callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {

                if (loginResult.getAccessToken() != null) {
                    Log.i(TAG, "LoginManager FacebookCallback onSuccess called! Access Token:: " + loginResult.getAccessToken());
                    sFBToken = loginResult.getAccessToken().getToken();

                    // The token is registered with the server first; addAccessHandler then
                    // continues with the share or claim request.
                    CommManager.fbAddAccess(CampaignActivity.this, sFBToken, addAccessHandler);
                }
            }

            @Override
            public void onCancel() {
                Log.i(TAG, "LoginManager FacebookCallback onCancel");
                // A cancelled login ends whichever flow started it, so both flags are cleared and
                // the next tap is accepted again.
                rlWaitingPage.setVisibility(View.GONE);
                isSharing = false;
                isClaiming = false;
            }

            @Override
            public void onError(FacebookException e) {
                Log.i(TAG, "LoginManager FacebookCallback onError");
                e.printStackTrace();
                // Claim is checked first; any other case, including a sharing flow, gets the share
                // error.
                if (isClaiming)
                    claimFailure(getString(R.string.CAMPAIGN_CLAIM_ERROR));
                else
                    shareFailure(getString(R.string.CAMPAIGN_SHARE_ERROR));
            }
        });
    }

    @Override
    protected void onSetupControls()
    {
        ibBack = (ImageButton)findViewById(R.id.cibBack);
        ibBack.setOnClickListener(ibBackOnClickListener);

        ibRefresh = (Button)findViewById(R.id.ibRefresh);
        ibRefresh.setOnClickListener(ibRefreshClickListener);

        rlWaitingPage = (RelativeLayout)findViewById(R.id.rlWaitServerPage);
        ivStar = (ImageView)findViewById(R.id.ivStar);
        btnCancel = (Button)findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);

        // Setup campaignDetails
        campaignDetails = (WebView)findViewById(R.id.campaignWebView);

        // Initial scale 1 together with overview mode and a wide viewport lets the page lay out at
        // full width and then be zoomed out to fit the screen.
        campaignDetails.setInitialScale(1);
        // JavaScript is needed for the showMessage, showLogo and showPhoto calls made after the
        // default template loads.
        campaignDetails.getSettings().setJavaScriptEnabled(true);
        campaignDetails.getSettings().setLoadWithOverviewMode(true);
        campaignDetails.getSettings().setUseWideViewPort(true);
        campaignDetails.getSettings().setAllowFileAccess(false);
        campaignDetails.getSettings().setAllowContentAccess(false);
        campaignDetails.getSettings().setSupportZoom(true);
        campaignDetails.getSettings().setBuiltInZoomControls(true);
        campaignDetails.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        campaignDetails.getSettings().setDomStorageEnabled(true);
        campaignDetails.getSettings().setDatabaseEnabled(true);
        // No cache, so every load and every refresh fetches the campaign page again.
        campaignDetails.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        campaignDetails.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        campaignDetails.setScrollbarFadingEnabled(false);
        campaignDetails.setWebChromeClient(new WebChromeClient());

        Intent intent = getIntent();

        businessRef = intent.getStringExtra(Constants.IP_CAMPAIGN_BID);
        campaignRef = intent.getStringExtra(Constants.IP_CAMPAIGN_ID);
        campaignBusinessName = intent.getStringExtra(Constants.IP_CAMPAIGN_BNAME);
        // The point extra must be a decimal integer string, for example "15" becomes 15; parseInt
        // throws on a missing or non-numeric value.
        campaignPoint = Integer.parseInt(intent.getStringExtra(Constants.IP_CAMPAIGN_POINT));
        campaignPhoto = intent.getStringExtra(Constants.IP_CAMPAIGN_PHOTO);
        String template = intent.getStringExtra(Constants.IP_CAMPAIGN_TPL);
        final String message = intent.getStringExtra(Constants.IP_CAMPAIGN_MSG);
        final String logo = intent.getStringExtra(Constants.IP_CAMPAIGN_LOGO);
        // The photo extra is read twice: into campaignPhoto for the success banner and into photo
        // for the template call.
        final String photo = intent.getStringExtra(Constants.IP_CAMPAIGN_PHOTO);

        rlSuccessMsg = (RelativeLayout) findViewById(R.id.rlSuccessMsg);
        ResolutionSet._instance.iterateChild(rlSuccessMsg);
        ResolutionSet._instance.iterateChild(rlWaitingPage);

        // The rotation exists only if onInitVariables has already run; otherwise the star does not
        // spin here.
        if (animStarRotate != null) {
            ivStar.startAnimation(animStarRotate);
        }

        // An empty or absent template selects the default page, whose content is pushed in by
        // onPageFinished.
        if (template == null || template.equals(""))
        {
            // Use the built-in template and send some dynamic html contents to update.
            campaignDetails.loadUrl("http://www.campaigns.example/campaign/template_default.html?fromApp=and");
        }
        else
        {
            // Use the template from backend.
            APIClient client = APIClient.getSharedInstance();
            // Each cookie from the API client's HTTP session is copied into the WebView cookie
            // store under its own domain, so the backend template is requested with the same
            // session.
            List<Cookie> cookies = client.getCookie();
            CookieSyncManager.createInstance(this);

            for (int i=0; i<cookies.size(); i++)
            {
                Cookie cookie = cookies.get(i);
                String cookieLine = cookie.getName() + "=" + cookie.getValue();
				CookieManager.getInstance().setCookie(cookie.getDomain(), cookieLine);
				CookieSyncManager.getInstance().sync();
            }
            campaignDetails.loadUrl(template + "?fromApp=and");

        }

        campaignDetails.setWebViewClient(new WebViewClient()
        {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning true tells the WebView the URL was handled here and must not be
                // loaded; only unmatched URLs set false and load normally.
                boolean bResult = true;

                if (url.equals("campaign://share"))
                {
                    // While a share is in progress, repeated taps are swallowed without starting
                    // another login.
                    if (!isSharing)
                    {
                        isSharing = true;
                        showWaitingPage();
                        shareCampaign();
                    }
                }
                else if (url.equals("campaign://claim"))
                {
                    if (!isClaiming)
                    {
                        // Claiming uses the same Facebook login as sharing; after login,
                        // addAccessHandler sends the claim request.
                        isClaiming = true;
                        showWaitingPage();
                        LoginManager manager = LoginManager.getInstance();
                        manager.logInWithPublishPermissions(CampaignActivity.this, Arrays.asList("publish_actions"));
                    }
                }
                else if (url.equals("campaign://copy") ||
                         url.equals("campaign://share") ||
                         url.equals("campaign://claim"))
                {
                    // The deep link ends with the campaign ref followed by the signed-in session
                    // email; for example, ref 42 puts 42 just before the email.
                    String email = AppPreference.getSessionEmail(CampaignActivity.this);

                    //Build campaign deep-link
                    String campaignInformation = "http://www.campaigns.example/#/campaign/" + campaignRef + "/" + email;

                    //Set deep-link to clipboard
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                    {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(campaignInformation);
                    }
                    else
                    {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Copy Campaign Link", campaignInformation);
                        clipboard.setPrimaryClip(clip);
                    }
                }
                else if (url.equals("campaign://exit"))
                {
                    // The exit link closes the activity; no result is set on this path.
                    finish();
                }
                else
                {
                    bResult = false;
                }

                return bResult;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Only the default template gets these calls. The finished URL must match that
                // address exactly, ignoring case, so a backend template never receives them.
                if(url.equalsIgnoreCase("http://www.campaigns.example/campaign/template_default.html?fromApp=and")){
                    // Values are passed as quoted JavaScript string literals
                    view.loadUrl("javascript:showMessage("+ JSONObject.quote(message) + ")");
                    view.loadUrl("javascript:showLogo("+ JSONObject.quote(logo) + ")");
                    view.loadUrl("javascript:showPhoto("+ JSONObject.quote(photo) + ")");
                }
            }
        });
    }

    @Override
    protected void onInitVariables()
    {
        imageLoader = ImageLoaderApplication.getLoader(this);

        // Rotates from 0 to 359 degrees about the centre of the star.
        animStarRotate = new RotateAnimation(0.0f, 359.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animStarRotate.setDuration(10000);                // Use 10 second as duration.
        animStarRotate.setRepeatCount(Animation.INFINITE);     // Repeat forever
        animStarRotate.setRepeatMode(Animation.RESTART);        // Start from beginning
        animStarRotate.setInterpolator(new LinearInterpolator()); // constant spinning

        // Fades the cancel button in from transparent to opaque; with fillAfter false the button
        // returns to its own alpha when the fade ends.
        animBtnFade = new AlphaAnimation(0.0f, 1.0f);
        animBtnFade.setDuration(Constants.BUTTON_FADE_ANIM_DURATION);
        animBtnFade.setFillEnabled(true);
        animBtnFade.setFillAfter(false);
    }



    private void showWaitingPage()
    {
        // Shows the overlay at once, but the cancel button appears only after the delay; any fade
        // still attached from an earlier call is cleared first.
        rlWaitingPage.setVisibility(View.VISIBLE);
        btnCancel.clearAnimation();
        // The Handler binds to the calling thread's looper, which is the UI thread for the WebView
        // callback that calls this, so the delayed run may touch views.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run()
            {
                btnCancel.setVisibility(View.VISIBLE);
                btnCancel.startAnimation(animBtnFade);
            }
        }, Constants.BUTTON_FADE_ANIM_DELAY);
    }
    @Override
    public void onClick(View view) {
        // Hiding the overlay does not clear isSharing or isClaiming, so a request already sent
        // still completes and its handler still runs.
        if (view == btnCancel) {
            rlWaitingPage.setVisibility(View.GONE);
        }
    }

    // Click listeners
    private OnClickListener ibBackOnClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            finish();
        }
    };

    private OnClickListener ibRefreshClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Reloads whatever page the WebView currently shows, with caching off.
            campaignDetails.reload();
        }
    };


    /**
     * Ends a claim: hides the overlay, shows an alert with the given message and clears isClaiming
     * so another claim can start.
     */
    private void claimFailure(String sMsg)
    {
        String sTitle = getString(R.string.ERROR_ALERT_TITLE);
        rlWaitingPage.setVisibility(View.GONE);
        Common.showAlert(CampaignActivity.this, sTitle, sMsg);
        isClaiming = false;
    }

    // Server callback handlers
    private AsyncHttpResponseHandler claimHandler = new AsyncHttpResponseHandler()
    {
        // Parses the claim reply. A success status with a business ref returns data to the caller
        // and closes; any other status shows the server's message.
        @Override
        public void onSuccess(String content)
        {
            super.onSuccess(content);
            JSONObject jsonObj = null;
            try
            {
                jsonObj = new JSONObject(content);
                String result = jsonObj.getString(ComServiceParam.SVCP_RET_STATUS);

                if (result.equals(ComServiceParam.SVC_RETSTATUS_SUCCESS))
                {
                    // With no business ref no result is set and the activity stays open;
                    // isClaiming is still cleared below.
                    if (businessRef != null)
                    {
                        rlWaitingPage.setVisibility(View.GONE);

                        //Get the type and point of this Campaign.
                        Intent srcIntent = getIntent();
                        String type = srcIntent.getStringExtra(Constants.IP_CAMPAIGN_TYPE);
                        String pts = srcIntent.getStringExtra(Constants.IP_CAMPAIGN_POINT);
                        boolean isType3Point0 = false;

                        // Example: type "3" with points "0" sends back point "0" and type "3"; any
                        // other pair, such as type "1" with points "25", sends campaignPoint as
                        // text, "25", and no type.
                        if (type.equals("3") && pts.equals("0"))
                        {
                            isType3Point0 = true;
                        }

                        if (isType3Point0)
                        {
                            Intent intent = new Intent();
                            intent.putExtra(Constants.IP_CAMPAIGN_BID, businessRef);
                            intent.putExtra(Constants.IP_CAMPAIGN_BNAME, campaignBusinessName);
                            intent.putExtra(Constants.IP_CAMPAIGN_POINT, "0");
                            intent.putExtra(Constants.IP_CAMPAIGN_TYPE, "3");

                            // The caller receives REQUESTCODE_OPEN_CAMPAIGN as the result code
                            // along with these extras.
                            CampaignActivity.this.setResult(Constants.REQUESTCODE_OPEN_CAMPAIGN, intent);
                            finish();
                        }
                        else
                        {
                            Intent intent = new Intent();
                            intent.putExtra(Constants.IP_CAMPAIGN_BID, businessRef);
                            intent.putExtra(Constants.IP_CAMPAIGN_BNAME, campaignBusinessName);
                            intent.putExtra(Constants.IP_CAMPAIGN_POINT, "" + campaignPoint);

                            CampaignActivity.this.setResult(Constants.REQUESTCODE_OPEN_CAMPAIGN, intent);
                            finish();
                        }
                    }
                    isClaiming = false;
                }
                else
                {
                    rlWaitingPage.setVisibility(View.GONE);
                    // A non-success reply must carry a message field; if it is missing, getString
                    // throws and the catch shows the generic claim error.
                    String sMsg = jsonObj.getString(ComServiceParam.SVCP_RET_MESSAGE);
                    claimFailure(sMsg);
                }

            }
            catch (JSONException e)
            {
                e.printStackTrace();
                rlWaitingPage.setVisibility(View.GONE);
                claimFailure(getString(R.string.CAMPAIGN_CLAIM_ERROR));
            }
        }

        // A network or HTTP failure ends the claim with the generic error, without reading the
        // body.
        @Override
        public void onFailure(Throwable error, String content)
        {
            super.onFailure(error, content);

            rlWaitingPage.setVisibility(View.GONE);
            claimFailure(getString(R.string.CAMPAIGN_CLAIM_ERROR));
        }
    };

    private AsyncHttpResponseHandler addAccessHandler = new AsyncHttpResponseHandler()
    {
        // Reply to registering the Facebook token. Whatever it says, a claim goes on with the
        // claim request; a share goes on only on a success status.
        @Override
        public void onSuccess(String content)
        {
            super.onSuccess(content);

            JSONObject jsonObj;

            try
            {
                jsonObj = new JSONObject(content);
                String sStatus = jsonObj.getString(ComServiceParam.SVCP_RET_STATUS);
                if (sStatus.equals(ComServiceParam.SVC_RETSTATUS_SUCCESS))
                {
                    // Sharing is checked before claiming, so if both flags were set the share
                    // request wins.
                    if (isSharing)
                    {
                        CommManager.fbShareCampaign(CampaignActivity.this, campaignRef, fbShareHandler);
                    }
                    else if (isClaiming)
                    {
                        CommManager.claimCampaign(CampaignActivity.this, campaignRef, claimHandler);
                    }
                }
                else
                {
                    if (isSharing)
                    {
                        String sMsg = jsonObj.getString(ComServiceParam.SVCP_RET_MESSAGE);
                        shareFailure(sMsg);
                    }
                    else if (isClaiming)
                    {
                        CommManager.claimCampaign(CampaignActivity.this, campaignRef, claimHandler);
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                if (isSharing)
                {
                    shareFailure(getString(R.string.CAMPAIGN_SHARE_ERROR));
                }
                else if (isClaiming)
                {
                    CommManager.claimCampaign(CampaignActivity.this, campaignRef, claimHandler);
                }
            }
        }

        // The failure body is read for a server message; if it is not JSON the message stays null.
        @Override
        public void onFailure(Throwable error, String content)
        {
            super.onFailure(error, content);
            String sMsg = null;
            try {
                JSONObject responseMsg = new JSONObject(content);
                sMsg = responseMsg.getString(ComServiceParam.SVCP_RET_MESSAGE);
            }
            catch (JSONException e){
                e.printStackTrace();
            }
            if (isSharing)
            {
                shareFailure(sMsg);
            }
            else if (isClaiming)
            {
                CommManager.claimCampaign(CampaignActivity.this, campaignRef, claimHandler);
            }
        }
    };


    private AsyncHttpResponseHandler fbShareHandler = new AsyncHttpResponseHandler()
    {
        // A share success hides the overlay, opens the success panel and clears isSharing.
        @Override
        public void onSuccess(String content)
        {
            super.onSuccess(content);

            JSONObject jsonObj;
            try
            {
                jsonObj = new JSONObject(content);
                String result = jsonObj.getString(ComServiceParam.SVCP_RET_STATUS);
                if (result.equals(ComServiceParam.SVC_RETSTATUS_SUCCESS))
                {
                    rlWaitingPage.setVisibility(View.GONE);
                    showSuccessMessage(jsonObj);
                    isSharing = false;
                }
                else
                {
                    rlWaitingPage.setVisibility(View.GONE);
                    // As with claims, a missing message field throws and ends in the generic share
                    // error below.
                    String sMsg = jsonObj.getString(ComServiceParam.SVCP_RET_MESSAGE);
                    shareFailure(sMsg);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                rlWaitingPage.setVisibility(View.GONE);
                shareFailure(getString(R.string.CAMPAIGN_SHARE_ERROR));
            }
        }

        @Override
        public void onFailure(Throwable error, String content)
        {
            super.onFailure(error, content);

            final String sAlertTitle = getString(R.string.ERROR_ALERT_TITLE);
            String sMsg = null;

            try {
                JSONObject responseMsg = new JSONObject(content);
                sMsg = responseMsg.getString(ComServiceParam.SVCP_RET_MESSAGE);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Falls back to the general request-failure text when the body had no readable
            // message.
            if (sMsg == null) {
                sMsg = getString(R.string.ERROR_GENERAL_REQ_FAILURE);
            }
            rlWaitingPage.setVisibility(View.GONE);
            shareFailure(sMsg);

        }
    };

    /**
     * Starts the Facebook login for sharing; the callback registered in onCreate continues the
     * flow once login finishes.
     */
    private void shareCampaign()
    {
        List<String> fbPublicPermission = Arrays.asList("publish_actions");
        LoginManager manager = LoginManager.getInstance();
        manager.logInWithPublishPermissions(CampaignActivity.this, fbPublicPermission);
    }

    /**
     * Ends a share: hides the overlay, alerts with the given message and clears isSharing so a new
     * share tap is accepted.
     */
    private void shareFailure(String sMsg)
    {
        String sTitle = getString(R.string.ERROR_ALERT_TITLE);
        rlWaitingPage.setVisibility(View.GONE);
        Common.showAlert(CampaignActivity.this, sTitle, sMsg);
        isSharing = false;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Forwarding to the CallbackManager delivers the login result; without it none of the
        // LoginManager callbacks would fire.
        super.onActivityResult(requestCode, resultCode, data);
        if (callbackManager != null)
        {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Fills and shows the success panel. The banner loads campaignPhoto, and the background is a
     * cropped copy of a bundled image with rounded corners.
     */
    public void showSuccessMessage(JSONObject mCard)
    {
        ImageView ivBack = (ImageView) rlSuccessMsg.findViewById(R.id.ivBack);

        ImageView ivPromptMsgBanner = (ImageView) rlSuccessMsg.findViewById(R.id.ivPromptMsgBanner);

        Button btnPromptMsgBack = (Button) rlSuccessMsg.findViewById(R.id.btnPromptMsgBack);

        // Reset image of reward banner before starting to load image.
        ivPromptMsgBanner.setImageResource( R.drawable.default_business_banner );

        // The listener sets the bitmap only on success; on error the default banner set above
        // stays.
        Bitmap loaded = imageLoader.load(ivPromptMsgBanner,
                new Request(campaignPhoto),
                new ImageLoader.Listener<ImageView>()
                {
                    @Override
                    public void onSuccess(ImageView v, Bitmap b) {
                        // Called when the image load has been successfully completed.
                        v.setImageBitmap(b);
                    }

                    @Override
                    public void onError(ImageView v, Throwable t) {
                        // This would be called if the image loading failed.
                    }
                },
                null);
        // A bitmap the loader already holds comes back at once, without the listener.
        if (loaded != null)
            ivPromptMsgBanner.setImageBitmap(loaded);

        Bitmap bmpBack = BitmapFactory.decodeResource(this.getResources(), R.drawable.bg_opaque);
        // The size arguments are 410 times ResolutionSet.fYpro and 410 times ResolutionSet.fXpro,
        // cut to whole numbers; for example, factors 1.5 and 2.0 give 615 and 820.
        bmpBack = ImageHelper.scaleCenterCrop(bmpBack, (int) (410 * ResolutionSet.fYpro), (int) (410 * ResolutionSet.fXpro));
        bmpBack = ImageHelper.getRoundedCornerBitmap(bmpBack, 20);
        ivBack.setImageBitmap(bmpBack);

        // The back button only hides the panel; the activity stays on the campaign page.
        btnPromptMsgBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                rlSuccessMsg.setVisibility(View.GONE);
            }
        });

        // The panel becomes visible only after its images and listener are set.
        rlSuccessMsg.setVisibility(View.VISIBLE);
    }

}
