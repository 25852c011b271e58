/*
 * Drives the point-use screen as a series of panels inside one layout. The user enters an amount,
 * may enter a security code, then waits while the request goes to the server, and finally sees a
 * pending, success or failure panel. onInitVariables reads the available total, business id,
 * beacon flag and any security code from the launching intent and registers a broadcast receiver;
 * onSetupControls binds the views and fills in the amount panel. The HTTP handler stores the
 * ticket number from a successful reply, and the receiver matches later messages against that
 * ticket to move to the success or failure panel. iCurPage and bPointUpdated together decide the
 * result handed back to the caller.
 */
package com.daldafen.rewards.Sence.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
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
import android.view.inputmethod.InputMethodManager;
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

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class UsePointActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Panel identifiers kept in iCurPage; only PAGEID_SUCCESS is ever compared, when the activity
	 * result is built.
	 */
	private static final int PAGEID_NONE = 0;
	private static final int PAGEID_POINTS = 256;
	private static final int PAGEID_SECURITYCODE = 257;
	private static final int PAGEID_WAITING = 258;
	private static final int PAGEID_PENDING = 259;
	private static final int PAGEID_SUCCESS = 260;
	private static final int PAGEID_FAILURE = 261;

	private RelativeLayout rlParent = null;
	private RelativeLayout rlInputPage = null;
	private RelativeLayout rlInputPageMain = null;
	private RelativeLayout rlSecurityCodePage = null;
	private RelativeLayout rlWaitingPage = null;
	private RelativeLayout rlPendingPage = null;
	private RelativeLayout rlSuccessPage = null;
	private RelativeLayout rlFailurePage = null;
	private ImageButton ibBack = null;
	private EditText txtPoints = null;
	private TextView lblUsePointDesc = null;
	private Button btnConfirm = null;
	private TextView lblTitle = null;
	private EditText txtSecurityCode = null;
	private Button btnCodeConfirm = null;
	
	private ImageView ivStar = null;
	private Button btnCancel = null;

	private TextView lblPendingMsg = null;
	private Button btnPendingReturn = null;
	
	private TextView lblThanksMsg = null;
	private Button btnSuccessReturn = null;
	private TextView lblFailureMsg = null;
	private Button btnFailureReturn = null;

	/**
	 * Shared fade-in, run on each cancel or return button after BUTTON_FADE_ANIM_DELAY.
	 */
	private AlphaAnimation animBtnFade = null;
	private RotateAnimation animStarRotate = null;
	/**
	 * Kept as fields, unlike the other delayed fades, so the success and failure panels can cancel
	 * the pending panel's queued fade of its return button.
	 */
	private Handler handlerBtnReturnAnim = null;
	private Runnable runnableBtnReturnAnim = null;
	
	/**
	 * When true the security-code panel is skipped and the code from the intent is sent directly.
	 */
	private boolean bExistBeacon = false;
	private boolean bPointUpdated = false;
	/**
	 * Starts as the intent's code and is replaced by whatever the user types on the security-code
	 * panel.
	 */
	private String sSecurityCode = null;
	private long businessID = 0;
	/**
	 * Ticket from the server's reply; it stays null until a successful reply, so the receiver
	 * ignores every message that arrives before then.
	 */
	private String sTicketNo = null;
	/**
	 * Points available, from the intent; it is the upper bound for the amount the user may enter.
	 */
	private int ptotal = 0;
	
	private int iCurPage = PAGEID_NONE;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set before onSetupControls can find the panels with findViewById.
		setContentView(R.layout.activity_usepoint);
		
		super.onCreate(savedInstanceState);		
	}
	
    @Override
    public void onDestroy() {
    	// unregisterReceiver throws IllegalArgumentException if the receiver is not registered, so
    	// a failure here is only logged and super.onDestroy still runs.
    	try {
			unregisterReceiver(mHandleNotificationMessageReceiver);				
		} catch (Exception e) {
			e.printStackTrace();
		}
    	super.onDestroy();
    }
	
	@Override
	protected void onSetupControls() {
		rlParent = (RelativeLayout)findViewById(R.id.rlParent);
		rlInputPage = (RelativeLayout)findViewById(R.id.rlInputPage);		
		rlInputPageMain = (RelativeLayout)findViewById(R.id.rlInputPageMain);		
		rlSecurityCodePage = (RelativeLayout)findViewById(R.id.rlSecurityCodePage);
		rlWaitingPage = (RelativeLayout)findViewById(R.id.rlWaitServerPage);
		rlPendingPage = (RelativeLayout)findViewById(R.id.rlPendingPage);
		rlSuccessPage = (RelativeLayout)findViewById(R.id.rlThanksPage);
		rlFailurePage = (RelativeLayout)findViewById(R.id.rlFailurePage);
		
		ibBack = (ImageButton)findViewById(R.id.ibBack);
		ibBack.setOnClickListener(this);
		txtPoints = (EditText)findViewById(R.id.txtPoints);
		lblUsePointDesc = (TextView)findViewById(R.id.lblDesc);
		btnConfirm = (Button)findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(this);
		
		lblTitle = (TextView)findViewById(R.id.lblTitle);
		txtSecurityCode = (EditText)findViewById(R.id.txtSecurityCode);
		btnCodeConfirm = (Button)findViewById(R.id.btnCodeConfirm);
		btnCodeConfirm.setOnClickListener(this);
		
		ivStar = (ImageView)findViewById(R.id.ivStar);
		btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		
		lblPendingMsg = (TextView)findViewById(R.id.lblPendingMsg);
		btnPendingReturn = (Button)findViewById(R.id.btnPendingReturn);
		btnPendingReturn.setOnClickListener(this);
		
		lblThanksMsg = (TextView)findViewById(R.id.lblMsg);
		btnSuccessReturn = (Button)findViewById(R.id.btnReturn);
		btnSuccessReturn.setOnClickListener(this);
		
		lblFailureMsg = (TextView)findViewById(R.id.lblFailureMsg);
		btnFailureReturn = (Button)findViewById(R.id.btnFailureReturn);
		btnFailureReturn.setOnClickListener(this);
		
		// update Resolution Rect
		ResolutionSet._instance.iterateChild(rlInputPageMain);
		ResolutionSet._instance.iterateChild(rlSecurityCodePage);
		ResolutionSet._instance.iterateChild(rlWaitingPage);
		ResolutionSet._instance.iterateChild(rlPendingPage);
		ResolutionSet._instance.iterateChild(rlSuccessPage);
		ResolutionSet._instance.iterateChild(rlFailurePage);
		
		// animStarRotate is built in onInitVariables, so that method must have run before this
		// one.
		ivStar.startAnimation(animStarRotate);
		
		txtPoints.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Pressing Done on the keyboard acts like tapping the matching confirm button;
				// returning false keeps the editor's default Done handling.
				if (actionId==EditorInfo.IME_ACTION_DONE){
					onClick(btnConfirm);
				}
				return false;
			}
		});
		
		txtSecurityCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId==EditorInfo.IME_ACTION_DONE){
					onClick(btnCodeConfirm);
				}
				return false;
			}
		});
		
		goToPointsPage();
	}

	@Override
	protected void onInitVariables() {
		Intent intent = getIntent();
		// Missing extras default to false, null, 0 and 0; with ptotal at 0 any positive amount
		// fails the range check.
		bExistBeacon = intent.getBooleanExtra(Constants.IP_BEACON_EXIST, false);
		sSecurityCode = intent.getStringExtra(Constants.IP_SCODE);
		businessID = intent.getLongExtra(Constants.IP_BID, 0);
		ptotal = intent.getIntExtra(Constants.IP_POINTS, 0);
		// One full turn about the view's centre every 10 seconds, repeated forever at a constant
		// speed.
		animStarRotate = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animStarRotate.setDuration(10000);
		animStarRotate.setRepeatCount(Animation.INFINITE);
		animStarRotate.setRepeatMode(Animation.RESTART);
		animStarRotate.setInterpolator(new LinearInterpolator());		
		// Fades from transparent to opaque; because fillAfter is false, the view returns to its
		// normal drawn state once the fade ends.
		animBtnFade = new AlphaAnimation(0f, 1f);
		animBtnFade.setDuration(Constants.BUTTON_FADE_ANIM_DURATION);
		animBtnFade.setFillEnabled(true);
		animBtnFade.setFillAfter(false);
		// From API 33 the receiver can be registered as not exported, which limits it to
		// broadcasts from this app or the system.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mHandleNotificationMessageReceiver, new IntentFilter(Constants.PN_DISPLAY_MSGACTION), Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(mHandleNotificationMessageReceiver, new IntentFilter(Constants.PN_DISPLAY_MSGACTION));
		}
	}

	@Override
    protected void onStart() {
        super.onStart();
    }

	@Override
	public void onClick(View v) {
		// Cancel, back and the pending and failure return buttons close the screen without setting
		// a result.
		if (v == btnCancel || v == ibBack || v == btnPendingReturn || v==btnFailureReturn ) {
			finish();
		}
		else if (v == btnSuccessReturn) {
			Intent i = new Intent();
			// IP_RESULT is true only when the success panel is showing and a completed use was
			// recorded; 257 is the result code the caller receives.
			i.putExtra(Constants.IP_RESULT, iCurPage == PAGEID_SUCCESS && bPointUpdated);
			setResult(257, i);
			finish();
		}
		else if (v == btnConfirm) {
			// An empty field leaves npoint at 0, so it passes the range check and is sent as 0.
			// Any non-empty text that fails to parse becomes Integer.MAX_VALUE, not only text with
			// too many digits, and so it triggers the range alert.
			int npoint = 0;
			try {
				npoint = Integer.parseInt(txtPoints.getText().toString());
			} catch (Exception e) {
				e.printStackTrace();
				// Digits past int's range are more points than anyone holds.
				if (!txtPoints.getText().toString().equals(""))
					npoint = Integer.MAX_VALUE;
			}
			if (npoint > ptotal) {
				// For example, with ptotal 1234567 and 2000000 entered, the alert quotes the total
				// as 1,234,567 in an English locale.
				DecimalFormat dfWithNoPoint = new DecimalFormat("#,###,###");
				String sErrMsg = String.format(getString(R.string.RADAR_USE_POINT_ERR_MSG_RANGE), dfWithNoPoint.format(ptotal));
				Common.showAlert(this, getString(R.string.ERROR_ALERT_TITLE), sErrMsg);
			} 
			else {
				// With a beacon the code has already come from the intent, so the request is sent
				// at once.
				if (bExistBeacon) {
					goToWaitingPage();
				}
				else {
					goToSecurityCodePage();
				}
			}			
		}
		else if (v == btnCodeConfirm) {
			Common.hideKeyboard(this);
			
			// Only a code of exactly SECURITY_CODE_LENGTH characters is accepted; otherwise the
			// hint text is shown as the error and the panel stays open.
			if (txtSecurityCode.length() == Constants.SECURITY_CODE_LENGTH) {
				sSecurityCode = txtSecurityCode.getText().toString();
				goToWaitingPage();
			}
			else {
				Common.showAlert(this, getString(R.string.ERROR_ALERT_TITLE), getString(R.string.RADAR_USE_POINT_SECURITY_CODE_TEXT_HINT));
			}
		}
	}
	
	//Methods
	private void goToPointsPage() {
		// Only records the panel and fills in the description; it changes no visibility, so the
		// amount panel appears as the layout defines it.
		iCurPage = PAGEID_POINTS;
		DecimalFormat dfWithNoPoint = new DecimalFormat("#,###,###");
		String str = String.format(getString(R.string.RADAR_USE_POINT_TEXT_HINT), dfWithNoPoint.format(ptotal));
		
		lblUsePointDesc.setText(str);
	}

	private void goToSecurityCodePage() {
		// Also the landing point when the server rejects a request, so it clears the code field
		// and hides the waiting and success panels that may be showing.
		iCurPage = PAGEID_SECURITYCODE;
		lblTitle.setText(getString(R.string.RADAR_LABEL_INPUT_SECURITY_CODE));
		txtSecurityCode.setText("");
		rlSecurityCodePage.setVisibility(View.VISIBLE);
		rlInputPageMain.setVisibility(View.GONE);
		rlSuccessPage.setVisibility(View.GONE);
		rlWaitingPage.setVisibility(View.GONE);
		
		rlInputPage.setVisibility(View.VISIBLE);
		
		Common.showKeyboardForEditText(txtSecurityCode);
	}

	private void goToWaitingPage() {
		iCurPage = PAGEID_WAITING;
		
		//hide Keyboard
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txtPoints.getWindowToken(), 0);
		
		rlInputPage.setVisibility(View.GONE);
		rlWaitingPage.setVisibility(View.VISIBLE);
		
		// Cancel appears only after BUTTON_FADE_ANIM_DELAY; this handler is local, so its queued
		// fade cannot be cancelled later.
		btnCancel.clearAnimation();
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				btnCancel.setVisibility(View.VISIBLE);
				btnCancel.startAnimation(animBtnFade);
			}
		}, Constants.BUTTON_FADE_ANIM_DELAY);
		

		// An empty amount is sent as 0 points; non-empty text already parsed in onClick. The reply
		// is handled by getSencePointHandler.
		if (txtPoints.getText().toString().equals("")) {
			CommManager.getSencePoint(this, sSecurityCode, 0, businessID, getSencePointHandler);
		}
		else {
			int pointsToUse = Integer.parseInt(txtPoints.getText().toString());
			CommManager.getSencePoint(this, sSecurityCode, pointsToUse, businessID, getSencePointHandler);
		}
		
	}

	private void goToPendingPage() {
		iCurPage = PAGEID_PENDING;
		// The return button stays hidden and fades in after the delay; the runnable is kept so
		// gotoSuccessPage or gotoFailurePage can drop it if the outcome arrives first.
		btnPendingReturn.clearAnimation();
		btnPendingReturn.setVisibility(View.INVISIBLE);
		handlerBtnReturnAnim = new Handler();
		runnableBtnReturnAnim = new Runnable() {
			public void run() {
				btnPendingReturn.startAnimation(animBtnFade);
				btnPendingReturn.setVisibility(View.VISIBLE);
			}
		};
		handlerBtnReturnAnim.postDelayed(runnableBtnReturnAnim, Constants.BUTTON_FADE_ANIM_DELAY);
		
		// Shows the first three and last three characters of the ticket, so "ABCDEFGH" becomes
		// "ABCFGH"; the ticket needs at least three characters.
		String sShortenedTicketNo = new StringBuilder(sTicketNo.substring(0, 3)).append(sTicketNo.substring(sTicketNo.length() - 3, sTicketNo.length())).toString();
		String sPendingMsg = String.format(getString(R.string.RADAR_MSG_REQ_SUBMITTED), sShortenedTicketNo);
		lblPendingMsg.setText(sPendingMsg);
		
		rlPendingPage.setVisibility(View.VISIBLE);
		rlWaitingPage.setVisibility(View.GONE);
	}

	private void gotoSuccessPage(MPointPayload mPointPayload) {
		iCurPage = PAGEID_SUCCESS;
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Cancels the pending panel's queued fade so it cannot run after the panel has been
		// replaced.
		if (handlerBtnReturnAnim != null) {
			handlerBtnReturnAnim.removeCallbacks(runnableBtnReturnAnim);
		}
		btnSuccessReturn.clearAnimation();
		btnSuccessReturn.setVisibility(View.INVISIBLE);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				btnSuccessReturn.setVisibility(View.VISIBLE);
				btnSuccessReturn.startAnimation(animBtnFade);
			}
		}, Constants.BUTTON_FADE_ANIM_DELAY);		
		// Read by the success return button to report a completed use to the caller.
		bPointUpdated = true;	//Point Updated!
		
		// Uses the same first-three plus last-three shortening, applied to the ticket in the
		// message; used and earned fill the message ahead of it.
		String sShortenedTicketNo = new StringBuilder(mPointPayload.obj_id.substring(0, 3)).append(mPointPayload.obj_id.substring(mPointPayload.obj_id.length() - 3, mPointPayload.obj_id.length())).toString();
		String sThanksDesc = String.format(getString(R.string.REQUEST_ACCEPTED), mPointPayload.used, mPointPayload.earned, sShortenedTicketNo);
		
		lblThanksMsg.setText(sThanksDesc);
		
		rlPendingPage.setVisibility(View.GONE);
		rlSuccessPage.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Follows the same steps as gotoSuccessPage but never sets bPointUpdated.
	 */
	private void gotoFailurePage(MPointPayload mPointPayload) {
		iCurPage = PAGEID_FAILURE;
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		if (handlerBtnReturnAnim != null) {
			handlerBtnReturnAnim.removeCallbacks(runnableBtnReturnAnim);
		}
		btnFailureReturn.clearAnimation();
		btnFailureReturn.setVisibility(View.INVISIBLE);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				btnFailureReturn.startAnimation(animBtnFade);
				btnFailureReturn.setVisibility(View.VISIBLE);
			}
		}, Constants.BUTTON_FADE_ANIM_DELAY);		
		
		String sShortenedTicketNo = new StringBuilder(mPointPayload.obj_id.substring(0, 3)).append(mPointPayload.obj_id.substring(mPointPayload.obj_id.length() - 3, mPointPayload.obj_id.length())).toString();
		String sFailureDesc = String.format(getString(R.string.REQUEST_CANCEL), sShortenedTicketNo);
		
		lblFailureMsg.setText(sFailureDesc);
		
		rlPendingPage.setVisibility(View.GONE);
		rlFailurePage.setVisibility(View.VISIBLE);
	}

	
	////// Receiver /////////////////////////////////////	
	private final BroadcastReceiver mHandleNotificationMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Messages for a different ticket, or that arrive before a ticket is known, are
			// ignored; other message types match neither branch.
			MPointPayload mPointPayload = new MPointPayload(intent);
			// "RA": request accepted, "RC": request cancelled
			if (Constants.PNMSGTYPE_REQUEST_ACCEPTED.equals(mPointPayload.type)) {
				if (sTicketNo != null && sTicketNo.equals(mPointPayload.obj_id)) {
					gotoSuccessPage(mPointPayload);
				}
			} 
			else if (Constants.PNMSGTYPE_REQUEST_CANCELLED.equals(mPointPayload.type)) {
				if (sTicketNo != null && sTicketNo.equals(mPointPayload.obj_id)) {
					gotoFailurePage(mPointPayload);
				}
			}			
		}
	};        

	
	//----------------------------------------------------------------------------------
	////// HTTP Response //////////////////////
	//----------------------------------------------------------------------------------
	private AsyncHttpResponseHandler getSencePointHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(String content) {
			super.onSuccess(content);

			try {
				JSONObject jsonObj = new JSONObject(content);
				// On success the ticket is stored and the screen waits on the pending panel for a
				// broadcast with the outcome. A non-success status shows the server's error code
				// and sends the user back to the security-code panel.
				if (jsonObj.getString(ComServiceParam.SVCP_RET_STATUS).equals(ComServiceParam.SVC_RETSTATUS_SUCCESS)) {
					sTicketNo = jsonObj.getString(ComServiceParam.SVCP_RET_TICKET_NO);
					goToPendingPage();
				} 
				else {
					String sTitle = getString(R.string.ERROR_ALERT_TITLE);
					String sErrCode = jsonObj.getString(ComServiceParam.SVCP_RET_CODE);
					String sErrMsg = String.format(getString(R.string.ERROR_WITH_CODE), sErrCode);
					Common.showAlert(UsePointActivity.this, sTitle, sErrMsg);
					goToSecurityCodePage();
				}
			} catch (JSONException e) {
				// A reply that cannot be parsed or lacks a field is handled like a rejected
				// request.
				e.printStackTrace();
				Common.showAlert(UsePointActivity.this, getString(R.string.ERROR_ALERT_TITLE), getString(R.string.ERROR_GENERAL_REQ_FAILURE));
				goToSecurityCodePage();
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			// A transport failure shows a toast and closes the screen without setting a result.
			Toast.makeText(UsePointActivity.this, getString(R.string.RADAR_ERR_CONNECT_ABORT_TITLE), Toast.LENGTH_LONG).show();
			finish();
		}
	};	
	
	
}
