/*
 * Wraps this app's account in the Android AccountManager as a lazily created singleton. The
 * private constructor looks the account up once and copies its name and password into the public
 * fields. getInstance returns that snapshot until store replaces it. store adds or updates the
 * account, keeps only the email in shared preferences and rebuilds an existing snapshot. logout
 * removes the account and clears the snapshot's fields.
 */
package cz.torlelix.jobless.model;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import cz.torlelix.jobless.R;

public class UserAccount {
    private static UserAccount mInstance = null;
    private boolean mExists = false;
    private Context mContext;
    private Account mAccount;

    public String email;
    public String password;

    private UserAccount(Context context) {
        Account foundAccount = null;
        AccountManager manager = AccountManager.get(context);
        Account[] accounts = manager.getAccounts();
        // If several accounts have this type, the last one listed wins.
        for (Account account : accounts) {
            if (account.type.equals(Constants.ACCOUNT_TYPE)) {
                foundAccount = account;
            }
        }

        if (foundAccount != null) {
            email = foundAccount.name;
            password = manager.getPassword(foundAccount);
            mExists = true;
            mAccount = foundAccount;
        }

        // The application context is kept, so the singleton does not hold on to the caller, such
        // as an activity.
        mContext = context.getApplicationContext();
    }

    public boolean isExists() {
        return mExists;
    }

    @Override
    public String toString() {
        return "{ email: " + email + ", }";
    }

    public void logout() {
        AccountManager manager = AccountManager.get(mContext);
        // Removal is requested with no callback or handler, and the fields are cleared straight
        // away without waiting for it.
        manager.removeAccount(mAccount, null, null);
        mExists = false;
        email = null;
        password = null;
    }

    public static UserAccount getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new UserAccount(context);
        }

        return mInstance;
    }

    public static void store(Context context, String email, String password) {
        AccountManager manager = AccountManager.get(context);
        Account account = new Account(email, Constants.ACCOUNT_TYPE);
        Bundle data = new Bundle();
        // addAccountExplicitly returns false when the account already exists, and then only its
        // password is updated.
        if (!manager.addAccountExplicitly(account, password, data)) {
            manager.setPassword(account, password);
        }

        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("email", email);
        editor.remove("password");
        editor.apply();

        // A snapshot that was never created is left for getInstance to build later from the
        // account just stored.
        if (mInstance != null) {
            mInstance = new UserAccount(context);
        }
    }
}
