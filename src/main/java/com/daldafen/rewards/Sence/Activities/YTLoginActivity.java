/*
 * Login screen that collects an e-mail and password and hands them back to the activity that
 * started it as a result. It does not sign in itself. Tapping Login checks that both fields are
 * non-empty, puts them as extras on a result Intent and finishes. The forgot-password link opens a
 * managed dialog whose OK button passes the typed address to processForgotPwd, which sends it
 * through CommManager with forgotPwdHandler. The link stays disabled until the dialog is cancelled
 * or closed with Back, the address proves empty, or the request returns.
 */
package com.daldafen.rewards.Sence.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.daldafen.rewards.R;
import com.daldafen.rewards.Sence.Misc.Common;
import com.daldafen.rewards.Sence.ServerAPI.CommManager;
import com.daldafen.rewards.Sence.Misc.Constants;
import com.daldafen.rewards.Sence.ServerAPI.ComServiceParam;

import org.json.JSONException;
import org.json.JSONObject;

public class YTLoginActivity extends BaseActivity implements View.OnClickListener {

	// Constants

	private static final int FORGOT_PWD_DIALOG_ID	= 0x100;

	// UI Member Variables

	private RelativeLayout		rlParent			= null;
	private RelativeLayout		rlMain				= null;
	private ImageButton			ibBack				= null;
	private EditText			txtEmail			= null;
	private EditText			txtPassword			= null;
	private TextView			lblRegisterHere		= null;
	private TextView			lblForgotPwd		= null;
	private Button				btnLogin			= null;

	// AsyncHttpResponseHandler for Callbacks

	private AsyncHttpResponseHandler forgotPwdHandler = new AsyncHttpResponseHandler() {

		// Called when the request completes. The body must be JSON whose status field equals the
		// success value to get the success alert. Any other status shows the fixed failure text. A
		// body that won't parse only prints a stack trace, and no alert appears.
		@Override
		public void onSuccess(String content) {
			super.onSuccess(content);
			// Re-enabled before parsing so the link works again even when the JSON below fails to
			// parse.
			lblForgotPwd.setEnabled(true);
			try {
				JSONObject response = new JSONObject(content);
				String status = response.getString(ComServiceParam.SVCP_RET_STATUS);
				if (status.equals(ComServiceParam.SVC_RETSTATUS_SUCCESS)) {
					String sTitle = getString(R.string.LOGON_LABEL_FORGET_PWD);
					String sMsg = getString(R.string.LOGON_TEXT_FORGETPWD_SUCCESS);
					String sButton = getString(R.string.BACK_BUTTON);
					AlertDialog.Builder builder = new AlertDialog.Builder(YTLoginActivity.this);
					builder.setTitle(sTitle).setMessage(sMsg).setPositiveButton(sButton, new Dialog.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int i) {

							// Go back to intro screen

							Intent intent = new Intent(YTLoginActivity.this, IntroActivity.class);
							startActivity(intent);
							// Closes the login screen so it is not left under the newly started
							// Intro screen.
							finish();
						}
					} );
					AlertDialog alert = builder.create();
					alert.show();
				}
				else {
					String sTitle = getString(R.string.ERROR_ALERT_TITLE);
					String sMsg = getString(R.string.LOGON_TEXT_FORGETPWD_FAILURE);
					Common.showAlert(YTLoginActivity.this, sTitle, sMsg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Network or HTTP failure. If content is not JSON or lacks the message key, sMsg stays
		// null and the generic request-failure text is shown instead.
		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			lblForgotPwd.setEnabled(true);
			String sMsg = null, sTitle = getString(R.string.ERROR_ALERT_TITLE);
			try {
				JSONObject response = new JSONObject(content);
				sMsg = response.getString(ComServiceParam.SVCP_RET_MESSAGE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (sMsg == null)
			    sMsg = getString(R.string.ERROR_GENERAL_REQ_FAILURE);
			Common.showAlert(YTLoginActivity.this, sTitle, sMsg);
		}

	};

	public void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so it is already in place for anything the base
		// class's onCreate looks up by id.
		setContentView(R.layout.activity_ytlogin);
		super.onCreate(savedInstanceState);
	}

	// Implement related virtual methods

	@Override
	protected void onSetupControls() {

		// Get instances of UI controls

		rlParent		= (RelativeLayout)	findViewById(R.id.rlParent);
		rlMain			= (RelativeLayout)	findViewById(R.id.rlMain);
		ibBack			= (ImageButton)		findViewById(R.id.ibBack);
		txtEmail		= (EditText)		findViewById(R.id.txtEmail);
		txtPassword		= (EditText)		findViewById(R.id.txtPassword);
		lblRegisterHere	= (TextView)		findViewById(R.id.lblRegisterHere);
		lblForgotPwd	= (TextView)		findViewById(R.id.lblForgotPwd);
		btnLogin		= (Button)			findViewById(R.id.btnLogin);

		// Init properties of UI controls

		txtEmail.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		txtPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
		btnLogin.setTypeface(Common.fntBebasNeue);

		// Link events of UI controls

		ibBack.setOnClickListener(this);
		lblRegisterHere.setOnClickListener(this);
		lblForgotPwd.setOnClickListener(this);
		btnLogin.setOnClickListener(this);

		// Link the default behavior for touching a screen

		rlMain.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Touching empty space in the main layout drops focus from whichever field holds
				// it and hides the keyboard. Returning false leaves the touch unconsumed, so
				// normal handling continues.
				if (getCurrentFocus() instanceof EditText) {
					EditText focusEdit = (EditText)getCurrentFocus();
					focusEdit.clearFocus();
					Common.hideKeyboard(YTLoginActivity.this);
				}
				return false;
			}

		} );

		// Link to hard keyboard's "Enter" key

		txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// Done on the password field acts exactly like a Login tap, validation included.
				// Returning false lets the default Done handling run as well.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					onClick(btnLogin);
				}
				return false;
			}

		} );

		// Keep the soft keyboard hidden when the screen opens

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

	}

	@Override
	protected void onInitVariables() {

	}

	// Implement the virtual method defined in implementing OnClickListener interface

	@Override
	public void onClick(View view) {
		if (view == ibBack) {
			// Back and Login both return result code REQUESTCODE_YTLOGIN_CREDENTIAL. Only
			// Login attaches an Intent, so the caller can tell them apart only by whether the data
			// is null.
			setResult(Constants.REQUESTCODE_YTLOGIN_CREDENTIAL);
			finish();
		}
		else if (view == lblRegisterHere) {
			// Go to registration screen
			Intent intent = new Intent(YTLoginActivity.this, YTRegistrationActivity.class);
			// Registration replaces this screen. Because finish() runs without setResult, the
			// caller gets the default cancelled result with null data.
			startActivity(intent);
			finish();
		}
		else if (view == lblForgotPwd) {
			// Show Forgot Password dialog
			lblForgotPwd.setEnabled(false);
			// The link stays disabled while the dialog is up, so repeated taps can't stack dialogs
			// or requests.
			showDialog(FORGOT_PWD_DIALOG_ID);
		}
		else if (view == btnLogin) {
			// Only valid input produces the credential Intent. On invalid input validateFields has
			// already shown an alert, and the screen stays open.
			if (validateFields()) {
				Intent intent = new Intent();
				intent.putExtra(Constants.IP_YTUSERID, txtEmail.getText().toString());
				intent.putExtra(Constants.IP_YTPASSWORD, txtPassword.getText().toString());
				setResult(Constants.REQUESTCODE_YTLOGIN_CREDENTIAL, intent);
				finish();
			}
		}
	}

	// Private methods

	private boolean validateFields() {
		// Checks only for emptiness. Whitespace-only text passes, and the e-mail format is not
		// tested. One alert covers both fields.
		boolean bResult = true;
		String sEmail = txtEmail.getText().toString();
		String sPassword = txtPassword.getText().toString();
		if (sEmail.isEmpty() || sPassword.isEmpty()) {
			String sTitle = getString(R.string.ERROR_ALERT_TITLE);
			String sMsg = getString(R.string.LOGON_ERR_MANDATORY_FIELD);
			String sButton = getString(R.string.BACK_BUTTON);
			Common.showAlert(YTLoginActivity.this, sTitle, sMsg, sButton);
			bResult = false;
		}
		return bResult;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The managed-dialog mechanism calls this the first time showDialog is used for an id, and
		// again only after removeDialog drops the cached instance. Any other id returns null.
		AlertDialog dialog = null;
		if (id == FORGOT_PWD_DIALOG_ID) {
			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_forgotpwd, (ViewGroup)findViewById(R.id.root));
			// This local txtEmail is the dialog's own field and shadows the activity's login field
			// of the same name. The OK listener reads this one.
			final EditText txtEmail = (EditText)layout.findViewById(R.id.txtEmail);

			AlertDialog.Builder builder = new AlertDialog.Builder(YTLoginActivity.this);
			builder.setTitle(getString(R.string.LOGON_ALERT_REG_EMAIL));
			builder.setView(layout);

			builder.setNegativeButton(R.string.OK_BUTTON, new Dialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					String email = txtEmail.getText().toString();
					Common.hideKeyboard(YTLoginActivity.this);
					processForgotPwd(email);
				}

			} );

			builder.setPositiveButton(R.string.BACK_BUTTON, new Dialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// removeDialog discards the cached dialog, so the next showDialog builds a
					// fresh one with an empty field.
					removeDialog(FORGOT_PWD_DIALOG_ID);
					Common.hideKeyboard(YTLoginActivity.this);
					lblForgotPwd.setEnabled(true);
				}

			} );

			// Back key or a touch outside closes it as Back does.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// A cancel does not remove the dialog, so the next open reuses it with the
					// text last typed.
					lblForgotPwd.setEnabled(true);
				}

			} );

			dialog = builder.create();

			// Focus the e-mail field and show the soft keyboard

			txtEmail.selectAll();
			txtEmail.requestFocus();
			// Focus and the keyboard are requested before the dialog is shown.
			// SOFT_INPUT_STATE_VISIBLE on its window makes the keyboard appear once it is
			// displayed.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.showSoftInput(txtEmail, InputMethodManager.SHOW_IMPLICIT);
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		return dialog;
	}

	/**
	 * An empty address gets an alert and the link is re-enabled, leaving the cached dialog in
	 * place. Otherwise the dialog is discarded and the address is sent, and the link stays
	 * disabled until forgotPwdHandler reports back.
	 */
	private void processForgotPwd(String email) {
		if (email == null || email.isEmpty()) {
			String sTitle = getString(R.string.ERROR_ALERT_TITLE);
			String sMsg = getString(R.string.LOGON_ERR_MANDATORY_FIELD);
			String sButton = getString(R.string.BACK_BUTTON);
			Common.showAlert(YTLoginActivity.this, sTitle, sMsg, sButton);
			lblForgotPwd.setEnabled(true);
		}
		else {
			removeDialog(FORGOT_PWD_DIALOG_ID);
			CommManager.forgotPwd(YTLoginActivity.this, email, forgotPwdHandler);
		}
	}
}
