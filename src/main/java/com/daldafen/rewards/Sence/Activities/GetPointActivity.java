/*
 * Drives a points request through panels that share one layout: security code entry, waiting for
 * the server, pending approval, then success or failure. onInitVariables reads the launching
 * intent. It either takes a finished payload to show at once, or takes beacon, code, business and
 * point extras and registers a broadcast receiver. onSetupControls then binds the views and picks
 * the first panel. goToWaitingPage sends the code through CommManager; a successful reply stores
 * the ticket number and shows the pending panel, and later broadcasts carrying that ticket switch
 * to the success or failure panel.
 */
package com.daldafen.rewards.Sence.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daldafen.rewards.Helpers.ResolutionSet.ResolutionSet;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.daldafen.rewards.R;
import com.daldafen.rewards.Sence.Misc.Common;
import com.daldafen.rewards.Sence.Model.MPointPayload;
import com.daldafen.rewards.Sence.ServerAPI.CommManager;
import com.daldafen.rewards.Sence.Misc.Constants;
import com.daldafen.rewards.Sence.ServerAPI.ComServiceParam;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clicks from every panel go through the single onClick below, which tells the buttons apart by
 * comparing view identity.
 */
public class GetPointActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = GetPointActivity.class.getSimpleName();
	
	
	// Controls views
	private RelativeLayout rlWaitingPage = null, rlSecurityCodePage = null, rlSecurityCodeMainPage = null, rlPendingPage = null, rlSuccessPage = null, rlFailurePage = null;
	private ImageView ivStar = null;
	private Button btnCancel = null;
	private ImageButton ibBack = null;
	private EditText txtSecurityCode = null;
	private Button btnCodeConfirm = null;
	private TextView lblPendingMsg = null;
	private Button btnPendingReturn = null;
	private TextView lblThanksMsg = null;
	private Button btnSuccessReturn = null;
	private TextView lblFailureMsg = null;
	private Button btnFailureReturn = null;
	
	private AlphaAnimation animBtnFade = null;
	private RotateAnimation animStarRotate = null;
	/**
	 * Kept in fields, unlike the other delayed reveals, so gotoSuccessPage and gotoFailurePage can
	 * cancel the pending panel's button reveal if the outcome arrives first.
	 */
	private Handler handlerBtnReturnAnim = null;
	private Runnable runnableBtnReturnAnim = null;
	
	// Page ID
	private static final int PAGEID_NONE = 0;
	/**
	 * Each page method records one of these in iCurPage; only PAGEID_SUCCESS is read back, when
	 * onClick builds the result for the caller.
	 */
	private static final int PAGEID_SECURITYCODE = 256,
							 PAGEID_WAITING = 257,
							 PAGEID_PENDING = 258,
							 PAGEID_SUCCESS = 259,
							 PAGEID_FAILURE = 260;
	
	// Local data
	private boolean bExistBeacon = false;
	/**
	 * Set only in gotoSuccessPage, so it becomes true at the same time iCurPage becomes
	 * PAGEID_SUCCESS.
	 */
	private boolean bPointUpdated = false;
	private String sSecurityCode = null;
	private long businessID = 0;
	/**
	 * Ticket number from the server's successful reply; it stays null until then, so the broadcast
	 * receiver ignores every notification that arrives earlier.
	 */
	private String sTicketNo = null;
	private int ptotal = 0;

	private int iCurPage = PAGEID_NONE;
	
	// The flag for displaying point transaction info directly
	private boolean bDirectlyShowPayload = false;
	/**
	 * Set only when bDirectlyShowPayload is true; its type chooses between the success and failure
	 * panels in onSetupControls.
	 */
	private MPointPayload pointPayload = null;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate; the view fields are assigned only in
		// onSetupControls, so requestFocus below depends on that setup having run inside
		// super.onCreate.
		setContentView(R.layout.activity_getpoint);
		super.onCreate(savedInstanceState);
		txtSecurityCode.requestFocus();
	}
	
	@Override
	protected void onDestroy() {
		try {
			// The receiver is registered in onInitVariables only when no payload was passed, so
			// unregistering is limited to the same case; any exception is printed and swallowed so
			// super.onDestroy still runs.
			if (!bDirectlyShowPayload) unregisterReceiver(mHandleNotificationMessageReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		super.onDestroy();
	}
	
	

	@Override
	protected void onSetupControls() {
		rlSecurityCodePage = (RelativeLayout) findViewById(R.id.rlSecurityCodePage);
		rlSecurityCodeMainPage = (RelativeLayout) findViewById(R.id.rlSecurityCodeMainPage);
		rlWaitingPage = (RelativeLayout) findViewById(R.id.rlWaitServerPage);
		rlPendingPage = (RelativeLayout) findViewById(R.id.rlPendingPage);
		rlSuccessPage = (RelativeLayout) findViewById(R.id.rlThanksPage);
		rlFailurePage = (RelativeLayout) findViewById(R.id.rlFailurePage);
		
		ibBack = (ImageButton) findViewById(R.id.ibBack);
		ibBack.setOnClickListener(this);
		
		txtSecurityCode = (EditText) findViewById(R.id.txtSecurityCode);
		btnCodeConfirm = (Button) findViewById(R.id.btnCodeConfirm);
		btnCodeConfirm.setOnClickListener(this);

		ivStar = (ImageView) findViewById(R.id.ivStar);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		
		lblPendingMsg = (TextView) findViewById(R.id.lblPendingMsg);
		btnPendingReturn = (Button) findViewById(R.id.btnPendingReturn);
		btnPendingReturn.setOnClickListener(this);
		
		lblThanksMsg = (TextView) findViewById(R.id.lblMsg);
		btnSuccessReturn = (Button) findViewById(R.id.btnReturn);
		btnSuccessReturn.setOnClickListener(this);
		
		lblFailureMsg = (TextView) findViewById(R.id.lblFailureMsg);
		btnFailureReturn = (Button) findViewById(R.id.btnFailureReturn);
		btnFailureReturn.setOnClickListener(this);
		
		
		// Applies ResolutionSet to each panel's child views; for the security code panel only its
		// inner main page is passed.
		ResolutionSet._instance.iterateChild(rlSecurityCodeMainPage);
		ResolutionSet._instance.iterateChild(rlWaitingPage);
		ResolutionSet._instance.iterateChild(rlPendingPage);
		ResolutionSet._instance.iterateChild(rlSuccessPage);
		ResolutionSet._instance.iterateChild(rlFailurePage);
		
		
		// Start star animation
		if (animStarRotate != null) ivStar.startAnimation(animStarRotate);

		// Action for handling default keyboard's enter key event
		txtSecurityCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView textView, int actionId,
					KeyEvent keyEvent) {
				// The Done key acts like tapping the confirm button; returning false leaves the
				// editor's default action handling in place.
				if (actionId == EditorInfo.IME_ACTION_DONE) GetPointActivity.this.onClick(btnCodeConfirm);
				return false;
			}
			
		});
		
		
		
		// With a ready payload, only the accepted and cancelled types open a panel; any other type
		// leaves the panels as the layout defines them.
		if (bDirectlyShowPayload) {
			// Directly go to successful or failure page
			if (pointPayload.type.equals(Constants.PNMSGTYPE_REQUEST_ACCEPTED)) gotoSuccessPage(pointPayload);
			else if (pointPayload.type.equals(Constants.PNMSGTYPE_REQUEST_CANCELLED)) gotoFailurePage(pointPayload);
		} else {
			// When a beacon is present, code entry is skipped and the sSecurityCode taken from the
			// intent is sent as it is.
			if (bExistBeacon) {
				// Goto waiting page directly
				goToWaitingPage();
			} else {
				// Goto security code input page
				goToSecurityCodePage();
			}
		}
	}
	
	@Override
	protected void onInitVariables() {
		Intent intent = getIntent();
		if (intent.hasExtra(Constants.IP_POINTPAYLOAD)) {
			// Show earned points directly
			bDirectlyShowPayload = true;
			pointPayload = (MPointPayload) intent.getSerializableExtra(Constants.IP_POINTPAYLOAD);
		} else {
			bDirectlyShowPayload = false;
			
			// Missing extras fall back to false, null, 0 and 0 respectively.
			bExistBeacon = intent.getBooleanExtra(Constants.IP_BEACON_EXIST, false);
			sSecurityCode = intent.getStringExtra(Constants.IP_SCODE);
			businessID = intent.getLongExtra(Constants.IP_BID, 0);
			ptotal = intent.getIntExtra(Constants.IP_POINTS, 0);
			
			registerReceiver(mHandleNotificationMessageReceiver, new IntentFilter(Constants.PN_DISPLAY_MSGACTION));
		}

		// One full turn about the view's centre every 10000 ms, at constant speed, restarting
		// forever.
		animStarRotate = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animStarRotate.setDuration(10000);
		animStarRotate.setRepeatCount(Animation.INFINITE);
		animStarRotate.setRepeatMode(Animation.RESTART);
		animStarRotate.setInterpolator(new LinearInterpolator());
		
		// Fades a button in from transparent to opaque; fillAfter is off, so the view returns to
		// its normal alpha when the animation ends.
		animBtnFade = new AlphaAnimation(0.0f, 1.0f);
		animBtnFade.setDuration(Constants.BUTTON_FADE_ANIM_DURATION);
		animBtnFade.setFillEnabled(true);
		animBtnFade.setFillAfter(false);
	}
	
	

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(View view) {
		// These four buttons close the activity without setting any result.
		if (view == btnCancel || view == ibBack || view == btnPendingReturn || view == btnFailureReturn) {
			// Go back to previous activity
			finish();
		} else if (view == btnSuccessReturn) {
			// Return point updated flag to previous activity
			Intent intent = new Intent();
			// True only when the success panel is showing and bPointUpdated is set;
			// gotoSuccessPage sets both together.
			intent.putExtra(Constants.IP_RESULT, (iCurPage == PAGEID_SUCCESS && bPointUpdated));
			// The caller receives REQUESTCODE_GET_POINT as the result code, along with the
			// IP_RESULT flag.
			setResult(Constants.REQUESTCODE_GET_POINT, intent);
			finish();
		} else if (view == btnCodeConfirm) {
			Common.hideKeyboard(this);
			// Only a code of exactly SECURITY_CODE_LENGTH characters is accepted; shorter or
			// longer input keeps the user on this panel and shows an alert.
			if (txtSecurityCode.length() == Constants.SECURITY_CODE_LENGTH) {
				sSecurityCode = txtSecurityCode.getText().toString();
				// Go to waiting page
				goToWaitingPage();
			} else {
				// Show invalid security code alert
				Common.showAlert(this, getString(R.string.ERROR_ALERT_TITLE), getString(R.string.RADAR_USE_POINT_SECURITY_CODE_TEXT_HINT));
			}
		}
	}
	

	/*
	 ** Private Methods
	 */
	private void goToSecurityCodePage() {
		iCurPage = PAGEID_SECURITYCODE;
		
		// Clears earlier input, so after a rejected code the user types it again from scratch.
		txtSecurityCode.setText("");
		Common.showKeyboardForEditText(txtSecurityCode);

		rlSecurityCodePage.setVisibility(View.VISIBLE);
		rlSuccessPage.setVisibility(View.GONE);
		rlWaitingPage.setVisibility(View.GONE);
	}
	
	private void goToWaitingPage() {
		iCurPage = PAGEID_WAITING;
		
		rlSecurityCodePage.setVisibility(View.GONE);
		rlWaitingPage.setVisibility(View.VISIBLE);
		
		// Avoid Keyboard auto-popup in current activity
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Display button after 5 seconds
		btnCancel.clearAnimation();
		// This handler is not kept, so the btnCancel reveal cannot be removed later, unlike the
		// pending panel's reveal.
		Handler handler = new Handler();
		handler.postDelayed( new Runnable() {

			@Override
			public void run() {
				btnCancel.setVisibility(View.VISIBLE);
				btnCancel.startAnimation(animBtnFade);
			}
			
		}, Constants.BUTTON_FADE_ANIM_DELAY);
		
		// Send network request
		CommManager.getSencePoint(this, sSecurityCode, 0, businessID, getSencePointHandler);
	}

	private void goToPendingPage() {
		iCurPage = PAGEID_PENDING;
		
		// Display button after 5 seconds
		btnPendingReturn.clearAnimation();
		// Hidden first, so the button appears only when the delayed runnable fades it in.
		btnPendingReturn.setVisibility(View.INVISIBLE);
		handlerBtnReturnAnim = new Handler();
		runnableBtnReturnAnim = new Runnable() {

			@Override
			public void run() {
				btnPendingReturn.startAnimation(animBtnFade);
				btnPendingReturn.setVisibility(View.VISIBLE);
			}
			
		};
		handlerBtnReturnAnim.postDelayed( runnableBtnReturnAnim, Constants.BUTTON_FADE_ANIM_DELAY);
		
		
		// Display request submit info
		String sShortenedTicketNo = new StringBuilder(sTicketNo.substring(0, 3)).append(sTicketNo.substring(sTicketNo.length() - 3, sTicketNo.length())).toString();
		// sShortenedTicketNo keeps the first three and last three characters, so "AB12345XYZ"
		// gives "AB1XYZ"; the ticket needs at least three characters or substring throws.
		String sPendingMsg = String.format(getString(R.string.RADAR_MSG_REQ_SUBMITTED), sShortenedTicketNo);
		lblPendingMsg.setText(sPendingMsg);
		
		rlPendingPage.setVisibility(View.VISIBLE);
		rlWaitingPage.setVisibility(View.GONE);
	}

	private void gotoSuccessPage(MPointPayload payload) {
		iCurPage = PAGEID_SUCCESS;
		
		// Avoid Keyboard auto-popup in current activity
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// Cancels the pending panel's reveal if it has not run yet; the handler is still null when
		// the pending panel was never shown, as in the direct payload path.
		if (handlerBtnReturnAnim != null) handlerBtnReturnAnim.removeCallbacks(runnableBtnReturnAnim);
		
		// Display button after 5 seconds
		btnSuccessReturn.clearAnimation();
		btnSuccessReturn.setVisibility(View.INVISIBLE);
		Handler handler = new Handler();
		handler.postDelayed( new Runnable() {

			@Override
			public void run() {
				btnSuccessReturn.setVisibility(View.VISIBLE);
				btnSuccessReturn.startAnimation(animBtnFade);
			}
			
		}, Constants.BUTTON_FADE_ANIM_DELAY);
		
		bPointUpdated = true;
		// Same shortening as in goToPendingPage, applied to obj_id: "TK0099887" becomes "TK0887".
		String sShortenedTicketNo = new StringBuilder(payload.obj_id.substring(0, 3)).append(payload.obj_id.substring(payload.obj_id.length() - 3, payload.obj_id.length())).toString();
		// The used and earned values fill the message ahead of the shortened ticket.
		String sThanksDesc = String.format(getString(R.string.REQUEST_ACCEPTED), payload.used, payload.earned, sShortenedTicketNo);
		lblThanksMsg.setText(sThanksDesc);
		
		// Only the pending panel is hidden here; in the direct payload path no other panel had
		// been shown.
		rlPendingPage.setVisibility(View.GONE);
		rlSuccessPage.setVisibility(View.VISIBLE);
	}

	private void gotoFailurePage(MPointPayload payload) {
		iCurPage = PAGEID_FAILURE;
		
		// Avoid Keyboard auto-popup in current activity
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// Stops the pending panel's return button from fading in behind the failure panel.
		if (handlerBtnReturnAnim != null) handlerBtnReturnAnim.removeCallbacks(runnableBtnReturnAnim);
		
		// Display button after 5 seconds
		btnFailureReturn.clearAnimation();
		btnFailureReturn.setVisibility(View.INVISIBLE);
		Handler handler = new Handler();
		handler.postDelayed( new Runnable() {

			@Override
			public void run() {
				btnFailureReturn.startAnimation(animBtnFade);
				btnFailureReturn.setVisibility(View.VISIBLE);
			}
			
		}, Constants.BUTTON_FADE_ANIM_DELAY);
		
		String sShortenedTicketNo = new StringBuilder(payload.obj_id.substring(0, 3)).append(payload.obj_id.substring(payload.obj_id.length() - 3, payload.obj_id.length())).toString();
		// The failure text carries only the shortened ticket, built the same way as on the success
		// panel.
		String sFailureDesc = String.format(getString(R.string.REQUEST_CANCEL), sShortenedTicketNo);
		lblFailureMsg.setText(sFailureDesc);
		
		rlPendingPage.setVisibility(View.GONE);
		rlFailurePage.setVisibility(View.VISIBLE);
	}
	
	
	
	/*
	 ** Notifications and Event Receivers
	 */
	private final BroadcastReceiver mHandleNotificationMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Both branches act only when obj_id matches the stored ticket, so notifications for
			// other requests are dropped.
			MPointPayload payload = new MPointPayload(intent);
			if (payload.type.equals(Constants.PNMSGTYPE_REQUEST_ACCEPTED)) {
				// Request accepted
				if (sTicketNo != null && sTicketNo.equals(payload.obj_id)) {
					// Goto accept page
					gotoSuccessPage(payload);
				}
			} else if (payload.type.equals(Constants.PNMSGTYPE_REQUEST_CANCELLED)) {
				// Request cancelled
				if (sTicketNo != null && sTicketNo.equals(payload.obj_id)) {
					// Goto cancel page
					gotoFailurePage(payload);
				}
			}
		}
		
	};
	
	
	private AsyncHttpResponseHandler getSencePointHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String content) {
			super.onSuccess(content);
			
			try {
				JSONObject jsonObj = new JSONObject(content);
				// A missing status, ticket or code key makes getString throw JSONException, which
				// leads to the catch below.
				if (jsonObj.getString(ComServiceParam.SVCP_RET_STATUS).equals(ComServiceParam.SVC_RETSTATUS_SUCCESS)) {
					// Get point successful
					sTicketNo = jsonObj.getString(ComServiceParam.SVCP_RET_TICKET_NO);
					
					// Go to pending page
					goToPendingPage();
				} else {
					String sTitle = getString(R.string.ERROR_ALERT_TITLE);
					String sErrCode = jsonObj.getString(ComServiceParam.SVCP_RET_CODE);
					String sErrMsg = String.format(getString(R.string.ERROR_WITH_CODE), sErrCode);
					Common.showAlert(GetPointActivity.this, sTitle, sErrMsg);

					// Go back to previous page
					goToSecurityCodePage();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A malformed reply shows a general failure alert and returns to code entry so the
				// user can retry.
				Common.showAlert(GetPointActivity.this, getString(R.string.ERROR_ALERT_TITLE), getString(R.string.ERROR_GENERAL_REQ_FAILURE));
				goToSecurityCodePage();
			}
		}
		
		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			
			// A network failure closes the activity after a long toast, without setting a result.
			Toast.makeText(GetPointActivity.this, getString(R.string.RADAR_ERR_CONNECT_ABORT_TITLE), Toast.LENGTH_LONG).show();
			finish();
		}
	};
	
	
}
