/*
 * Registration screen collecting first name, last name, e-mail and password. Tapping Register, or
 * Done on the password field while the button is enabled, checks that all four fields are
 * non-empty and then opens a managed dialog asking for the password again. Only a matching entry
 * leads to registerUser, which disables the button and sends the data through CommManager with
 * registrationHandler. That handler re-enables the button and then shows either a success alert,
 * whose button opens IntroActivity and closes this screen, or an error alert.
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
import com.daldafen.rewards.Sence.ServerAPI.ComServiceParam;

import org.json.JSONException;
import org.json.JSONObject;

public class YTRegistrationActivity extends BaseActivity implements View.OnClickListener {

	// Constants

	private static final int PASSWORD_CONFIRM_DIALOG_ID	= 0x100;

	// UI Member Variables

	private RelativeLayout		rlParent			= null;
	private ImageButton			ibBack				= null;
	private EditText			txtFirstname		= null;
	private EditText			txtLastname			= null;
	private EditText			txtEmail			= null;
	private EditText			txtPassword			= null;
	private Button				btnRegister			= null;

	// AsyncHttpResponseHandler for Callbacks

	private AsyncHttpResponseHandler registrationHandler = new AsyncHttpResponseHandler() {

		// A success alert appears only when the status equals the success value. Otherwise the
		// server's own message is shown as it is. If the body won't parse or lacks the message
		// key, the JSONException is only printed and no alert appears.
		@Override
		public void onSuccess(String content) {
			super.onSuccess(content);
			// Re-enabled before parsing so the user can try again whatever the body holds.
			btnRegister.setEnabled(true);
			try {
				JSONObject response = new JSONObject(content);
				String status = response.getString(ComServiceParam.SVCP_RET_STATUS);
				if (status.equals(ComServiceParam.SVC_RETSTATUS_SUCCESS)) {
					String sTitle = getString(R.string.LOGON_MSG_REG_SUCCESS);
					String sMsg = getString(R.string.LOGON_TEXT_REG_SUCCESS);
					String sButton = getString(R.string.BACK_BUTTON);
					AlertDialog.Builder builder = new AlertDialog.Builder(YTRegistrationActivity.this);
					builder.setTitle(sTitle).setMessage(sMsg).setPositiveButton(sButton, new Dialog.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int i) {

							// Go back to intro screen

							Intent intent = new Intent(YTRegistrationActivity.this, IntroActivity.class);
							startActivity(intent);
							// Closes the registration screen so it is not left under the Intro
							// screen.
							finish();
						}
					} );
					AlertDialog alert = builder.create();
					alert.show();
				}
				else {
					String sTitle = getString(R.string.ERROR_ALERT_TITLE);
					String sMsg = response.getString(ComServiceParam.SVCP_RET_MESSAGE); 
					Common.showAlert(YTRegistrationActivity.this, sTitle, sMsg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Network or HTTP failure. A non-JSON body or a missing message key leaves sMsg null, and
		// the generic request-failure text is used.
		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			btnRegister.setEnabled(true);
			String sMsg = null, sTitle = getString(R.string.ERROR_ALERT_TITLE);
			try {
				JSONObject response = new JSONObject(content);
				sMsg = response.getString(ComServiceParam.SVCP_RET_MESSAGE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (sMsg == null)
				sMsg = getString(R.string.ERROR_GENERAL_REQ_FAILURE);
			Common.showAlert(YTRegistrationActivity.this, sTitle, sMsg);
		}

	};

	public void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so it is already in place for anything the base
		// class's onCreate looks up by id.
		setContentView(R.layout.activity_ytregistration);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		if (id == PASSWORD_CONFIRM_DIALOG_ID) {
			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_pwdconfirm, (ViewGroup)findViewById(R.id.root));
			final EditText txtConfirmPwd = (EditText)layout.findViewById(R.id.txtPwd);

			AlertDialog.Builder builder = new AlertDialog.Builder(YTRegistrationActivity.this);
			builder.setTitle(getString(R.string.LOGON_ALERT_CONFIRM_PWD));
			builder.setView(layout);

			builder.setNegativeButton(R.string.OK_BUTTON, new Dialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Compares against the main password field as it is when OK is pressed. equals
					// is exact and case-sensitive, so for example "abc" and "abc " do not match.
					String sPwd = txtPassword.getText().toString();
					String sConfirmPwd = txtConfirmPwd.getText().toString();
					// The dialog is removed before either branch, so the next Register tap starts
					// with an empty confirmation field.
					removeDialog(PASSWORD_CONFIRM_DIALOG_ID);
					if (sPwd.equals(sConfirmPwd))
						registerUser();
					else {
						String sTitle = getString(R.string.LOGON_ERR_REG_FAILURE);
						String sMsg = getString(R.string.LOGON_ERR_CONFIRM_PWD_NOT_MATCH);
						String sButton = getString(R.string.BACK_BUTTON);
						Common.showAlert(YTRegistrationActivity.this, sTitle, sMsg, sButton);
					}
				}

			} );

			builder.setPositiveButton(R.string.BACK_BUTTON, new Dialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Removing rather than only dismissing discards anything typed, so no
					// confirmation text carries over to the next attempt.
					removeDialog(PASSWORD_CONFIRM_DIALOG_ID);
				}

			} );

			dialog = builder.create();

			// Focus the confirmation field and show the soft keyboard

			txtConfirmPwd.selectAll();
			txtConfirmPwd.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// Focus and the keyboard are requested before the dialog is shown.
			// SOFT_INPUT_STATE_VISIBLE on its window makes the keyboard appear when it is
			// displayed.
			imm.showSoftInput(txtConfirmPwd, InputMethodManager.SHOW_IMPLICIT);
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		return dialog;
	}

	// Implement the virtual methods defined in abstract parent class

	@Override
	protected void onSetupControls() {

		// Get instances of UI controls

		rlParent		= (RelativeLayout)	findViewById(R.id.rlParent);
		ibBack			= (ImageButton)		findViewById(R.id.ibBack);
		txtFirstname	= (EditText)		findViewById(R.id.txtFirstname);
		txtLastname		= (EditText)		findViewById(R.id.txtLastname);
		txtEmail		= (EditText)		findViewById(R.id.txtEmail);
		txtPassword		= (EditText)		findViewById(R.id.txtPassword);
		btnRegister		= (Button)			findViewById(R.id.btnRegister);

		// Init properties of UI controls

		txtFirstname.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		txtLastname.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		txtEmail.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		txtPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
		btnRegister.setTypeface(Common.fntBebasNeue);

		// Link events of UI controls

		ibBack.setOnClickListener(this);
		btnRegister.setOnClickListener(this);

		// Link the default behavior for touching a screen

		rlParent.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Touching empty space drops focus from the focused field and hides the keyboard.
				// Returning false leaves the touch unconsumed.
				if (getCurrentFocus() instanceof EditText) {
					EditText focusEdit = (EditText)getCurrentFocus();
					focusEdit.clearFocus();
					Common.hideKeyboard(YTRegistrationActivity.this);
				}
				return false;
			}

		} );

		// Link to hard keyboard's "Enter" key

		txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_DONE && btnRegister.isEnabled()) {
					// Done goes through the same validation and confirmation path as tapping
					// Register, and not while a registration is being sent.
					onClick(btnRegister);
				}
				// Returning false lets the default Done handling run after the Register path.
				return false;
			}

		} );
	}

	@Override
	protected void onInitVariables() {

	}

	// Private methods

	private boolean validateFields() {
		// Checks only for emptiness in all four fields. Whitespace-only text passes, and a single
		// alert covers whichever fields are empty.
		boolean bResult = true;
		String sFirstname = txtFirstname.getText().toString();
		String sLastname = txtLastname.getText().toString();
		String sEmail = txtEmail.getText().toString();
		String sPassword = txtPassword.getText().toString();
		if (sFirstname.isEmpty() || sLastname.isEmpty() || sEmail.isEmpty() || sPassword.isEmpty()) {
			String sTitle = getString(R.string.ERROR_ALERT_TITLE);
			String sMsg = getString(R.string.LOGON_ERR_MANDATORY_FIELD);
			String sButton = getString(R.string.BACK_BUTTON);
			Common.showAlert(YTRegistrationActivity.this, sTitle, sMsg, sButton);
			bResult = false;
		}
		return bResult;
	}

	private void registerUser() {
		String sFirstname = txtFirstname.getText().toString();
		String sLastname = txtLastname.getText().toString();
		String sEmail = txtEmail.getText().toString();
		String sPassword = txtPassword.getText().toString();

		// Disabled before sending so a second tap or Done can't send twice. registrationHandler
		// re-enables it on both success and failure.
		btnRegister.setEnabled(false);
		// The name is the first and last name joined by one space, so "Ann" and "Lee" become "Ann
		// Lee". The second argument is always the fixed text NICKNAME.
		CommManager.register(this, sFirstname + " " + sLastname, "NICKNAME", sEmail, sPassword, registrationHandler);
	}

	// Implement the virtual method defined in implementing OnClickListener interface

	@Override
	public void onClick(View view) {
		// Back just finishes without setResult. Register opens the confirmation dialog only after
		// validateFields passes, and nothing is sent until the passwords match.
		if (view == ibBack) {
			// Close this screen
			finish();
		}
		else if (view == btnRegister) {
			// Process registration
			if (validateFields())
				showDialog(PASSWORD_CONFIRM_DIALOG_ID);
		}
	}
}
