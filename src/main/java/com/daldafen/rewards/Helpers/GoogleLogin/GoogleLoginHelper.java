package com.daldafen.rewards.Helpers.GoogleLogin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.daldafen.rewards.Sence.Activities.IntroActivity;
import com.daldafen.rewards.Sence.Misc.AppPreference;

import java.io.IOException;

/**
 * Runs Google sign-in through AccountManager. mContext is cast to IntroActivity and Activity, and
 * also to FragmentActivity when the picker is shown, so it must be all three.
 */
public class GoogleLoginHelper
{
    private static final String LOG_TAG = "GoogleLoginHelper";

    private static final String ACCOUNT_SELECTION_FRAGMENT = "AccountSelectionFragment";

    public static final String GOOGLE_ACCOUNTS = "Google Accounts";

    private AccountManager f_accountMgr;
    private Account f_selectedAccount;

    // Singleton
    private static GoogleLoginHelper _sharedInstance = null;

    private Context mContext = null;

    private boolean f_canRetry = true;

    /**
     * Only one instance exists. Each call replaces the stored context, so callbacks reach the last
     * caller's activity. f_selectedAccount and f_canRetry carry over between sign-ins.
     */
    public static GoogleLoginHelper getSharedInstance(Context ctx) {
        if (_sharedInstance == null) {
                _sharedInstance = new GoogleLoginHelper();
        }
        _sharedInstance.mContext = ctx;
        return _sharedInstance;
    }

    public void signOut()
    {
        if(f_accountMgr != null && f_selectedAccount != null)
        {
            // Invalidates the token the activity currently holds for the selected account's type.
            f_accountMgr.invalidateAuthToken(f_selectedAccount.type, ((IntroActivity)mContext).sGoogleToken);
        }
    }

    public void signIn()
    {
        // read the account name from the app prefs
        String accountName = AppPreference.googleAccountName();

        // get a list of the google accounts configured on this device
        f_accountMgr = AccountManager.get(mContext);
        final Account[] accounts = f_accountMgr.getAccountsByType("com.google");

        // equalsIgnoreCase returns false for a null saved name, so a missing preference leads to
        // the confirmation dialog.
        if(accounts.length == 1 && accounts[0].name.equalsIgnoreCase(accountName))
        {
            // if user has one google account on this device and its the default account
            // use it for logging in directly
            signInWithAccount(accounts[0]);
        }
        else if(accounts.length == 1)
        {
            // if user has one google account on this device but its not the default account
            // ask user if he wants to use this account for logging in
            final Account account = accounts[0];

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage("Sign into Sence with " + account.name + "?")
                    .setCancelable(true)
                    .setPositiveButton("Sign In", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    signInWithAccount(account);
                                }
                            }
                    )
                    .setNegativeButton("Add Another Account", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    addAccount();
                                }
                            }
                    );
            final AlertDialog alert = builder.create();
            alert.show();
            // Backing out of the dialog re-enables the login buttons. No sign-in is started then.
            alert.setOnCancelListener(new DialogInterface.OnCancelListener()
            {

                @Override
                public void onCancel(DialogInterface dialog)
                {
                    ((IntroActivity)mContext).enableLoginButtons(true);
                }
            });
        }
        else if(accounts.length > 1)
        {
            // user has multiple accounts on this device
            if(accountName != null && !accountName.isEmpty())
            {
                // user has aready selected an account before, use it for sign in directly
                signInWithAccountName(accountName);
            }
            else
            {
                // ask user to select an account for signing in
                selectAccount(accounts);
            }
        }
        else
        {
            // user has not configured a google account on this device
            addAccount();
        }
    }


    /**
     * Does nothing for a null or empty name. With exactly one account, that account is used
     * whatever its name. Otherwise the first case-insensitive match is used, and with no match
     * the user picks the account.
     */
    protected void signInWithAccountName(String a_accountName)
    {
        if(a_accountName != null && !a_accountName.isEmpty())
        {
            final Account[] accounts = f_accountMgr.getAccountsByType("com.google");
            if(accounts.length == 1)
                signInWithAccount(accounts[0]);
            else
            {
                // i is declared outside the loop, so after the break it still indexes the matching
                // account.
                int i;
                boolean isFound = false;
                for(i=0; i<accounts.length; i++)
                    if(a_accountName.equalsIgnoreCase(accounts[i].name))
                    {
                        isFound = true;
                        break;
                    }
                if(isFound)
                    signInWithAccount(accounts[i]);
                else
                    selectAccount(accounts);
            }
        }
    }


    /**
     * Remembers the account, so an AuthenticatorException can request the token for it once more.
     */
    public void signInWithAccount(Account a_account)
    {
        // Get an auth token
        f_selectedAccount = a_account;
        f_accountMgr.getAuthToken(
                a_account,                      //Account
                "oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email http://www.google.com/m8/feeds/",                  //Auth scope
                null,                           //Authenticator-specific options
                (Activity)mContext,                           //Your activity
                new GetAuthTokenCallback(),     //Callback called when a token is successfully acquired
                new Handler(new Handler.Callback()
                {
                    @Override
                    public boolean handleMessage(Message msg)
                    {
                        // Callback called if an error occurs
                        Log.d(LOG_TAG, "on error: " + msg.what);
                        ((IntroActivity)mContext).enableLoginButtons(true);
                        return false;
                    }
                })
        );
    }

    /**
     * The picker reports its choice to the hosting activity as listener, not to this helper.
     */
    protected void selectAccount(Account[] a_accounts)
    {
        // ask the user to select the account to use from
        // among all google accounts configured on this device
        Bundle args = new Bundle();
        args.putParcelableArray(GOOGLE_ACCOUNTS, a_accounts);
        DialogFragment f = AccountSelectionDialogFragment.newInstance(args);
        f.show(((FragmentActivity)mContext).getSupportFragmentManager(), ACCOUNT_SELECTION_FRAGMENT);
    }

    /**
     * After an account is added, signs in with the returned name. Any failure re-enables the login
     * buttons.
     */
    protected void addAccount()
    {
        // Add activity to device-Settings -> Accounts for user to login to google account
        // or to create one if he doesn't have one
        f_accountMgr.addAccount(
                "com.google",
                "oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email http://www.google.com/m8/feeds/",
                null, null, (Activity)mContext,
                new AccountManagerCallback<Bundle>()
                {

                    @Override
                    public void run(AccountManagerFuture<Bundle> future)
                    {
                        try
                        {
                            Bundle bnd1 = future.getResult();
                            String accountName = bnd1.getString(AccountManager.KEY_ACCOUNT_NAME);
                            signInWithAccountName(accountName);
                            // Returning here skips re-enabling the buttons on success.
                            return;
                        }
                        catch (OperationCanceledException e)
                        {
                            e.printStackTrace();
                        }
                        catch (AuthenticatorException e)
                        {
                            e.printStackTrace();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }

                        ((IntroActivity)mContext).enableLoginButtons(true);
                    }
                }, new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                // Callback called if an error occurs
                Log.d(LOG_TAG, "on error: " + msg.what);
                ((IntroActivity)mContext).enableLoginButtons(true);
                return false;
            }
        }));
    }

    /**
     * Handles the result of getAuthToken. Every failure path re-enables the activity's login
     * buttons.
     */
    private class GetAuthTokenCallback implements AccountManagerCallback<Bundle>
    {
        public void run(AccountManagerFuture<Bundle> result)
        {
            Bundle bundle;
            try
            {
                bundle = result.getResult();
                String sAccountName = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                String sToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);

                // A KEY_INTENT in the result means the user must act before a token is issued.
                // That activity is started instead of logging in.
                Intent intent = (Intent) bundle.get(AccountManager.KEY_INTENT);
                if (intent != null)
                    mContext.startActivity(intent);
                else
                {
                    // The token is a named value in the bundle. The name of the value
                    // is stored in the constant AccountManager.KEY_AUTHTOKEN.
                    ((IntroActivity)mContext).setGoogleToken(sAccountName, sToken);
                    ((IntroActivity)mContext).logIn();
                }
            }
            catch (OperationCanceledException e)
            {
                e.printStackTrace();
                ((IntroActivity)mContext).enableLoginButtons(true);
            }
            catch (AuthenticatorException e)
            {
                // Retries only once. f_canRetry is cleared and never set back in this class, so
                // later sign-ins on the shared instance get no retry. The buttons are re-enabled
                // even while the retry runs.
                if(f_canRetry && f_selectedAccount != null)
                {
                    f_accountMgr.invalidateAuthToken("com.google", ((IntroActivity)mContext).sGoogleToken);
                    f_canRetry = false;
                    signInWithAccount(f_selectedAccount);
                }
                e.printStackTrace();
                ((IntroActivity)mContext).enableLoginButtons(true);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                ((IntroActivity)mContext).enableLoginButtons(true);
            }

        }
    }
}
