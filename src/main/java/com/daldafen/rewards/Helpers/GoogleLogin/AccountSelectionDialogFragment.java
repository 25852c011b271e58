/*
 * Shows a dialog that lists Google accounts and reports the user's pick or cancellation to the
 * host activity. newInstance copies the given arguments and stores each account's name next to the
 * account array. onCreateDialog reads both arrays back, so a list position maps straight to its
 * account. onAttach must run before any click or cancel, because it sets the callback those
 * handlers use.
 */
package com.daldafen.rewards.Helpers.GoogleLogin;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class AccountSelectionDialogFragment extends DialogFragment
{
	protected OnAccountSelectionListener f_callback;
	private Account[] f_accounts;
	private String[] f_accountNames;
	
	
	public static AccountSelectionDialogFragment newInstance(Bundle a_args)
	{
		AccountSelectionDialogFragment f = new AccountSelectionDialogFragment();
		// Copying the bundle keeps the caller's bundle free of the added names array.
		Bundle args = new Bundle(a_args);
		
		// The arguments must hold an account array under this key, or reading its length fails.
		Account[] accounts = (Account [])args.getParcelableArray(GoogleLoginHelper.GOOGLE_ACCOUNTS);
		String[] accountNames = new String[accounts.length];
		for(int i=0; i<accounts.length; i++)
			accountNames[i] = accounts[i].name;
		args.putStringArray("Google Account Names", accountNames);
		
		f.setArguments(args);
		return f;
	}
	
	
	public interface OnAccountSelectionListener
	{
		public void onAccountSelected(Account a_account);
		public void onCancelSelection();
	}
	
	
	@Override
	public void onAttach(Activity a_activity)
	{
		super.onAttach(a_activity);
		// A host activity that lacks the listener fails here at attach time, not later at the
		// first click.
		if(!(a_activity instanceof OnAccountSelectionListener))
			throw new ClassCastException(a_activity.toString() + " must implement OnAccountSelectionListener");
		
		f_callback = (OnAccountSelectionListener)a_activity;
	}
	
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the Builder class for convenient dialog construction
        f_accounts = (Account [])getArguments().getParcelableArray(GoogleLoginHelper.GOOGLE_ACCOUNTS);
        f_accountNames = getArguments().getStringArray("Google Account Names");
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select Google account")
               .setItems(f_accountNames, new DialogInterface.OnClickListener()
			   			{
			   				public void onClick(DialogInterface dialog, int which)
			   				{
			                    // The 'which' argument contains the index position
			                    // of the selected item
			   					Account account = f_accounts[which];
			   					// The names were built in the same order as f_accounts, so tapping
			   					// the second name passes f_accounts[1].
			   					f_callback.onAccountSelected(account);
			   				}
			   			});
        // Create the AlertDialog object and return it
        return builder.create();
    }
	

	@Override
	public void onCancel(DialogInterface a_dialog)
	{
		super.onCancel(a_dialog);
		// Reports a dismissal without a choice, so the host can react to it.
		f_callback.onCancelSelection();
	}

	
}
