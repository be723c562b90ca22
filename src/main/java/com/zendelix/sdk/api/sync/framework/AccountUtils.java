package com.zendelix.sdk.api.sync.framework;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import androidx.annotation.NonNull;

import com.zendelix.hohetauern.R;

/**
 * The one device account the sync adapters run under (the framework needs an account; the
 * user's login is kept by the community API, not here).
 */
public final class AccountUtils {

    private AccountUtils() {
    }

    @NonNull
    public static Account createOrGetAccount(@NonNull Context context) {
        AccountManager accountManager = AccountManager.get(context);
        String accountType = context.getString(R.string.syncAccountType);
        Account[] accounts = accountManager.getAccountsByType(accountType);
        if (accounts.length > 0) {
            return accounts[0];
        }
        Account account = new Account(context.getString(R.string.app_name), accountType);
        accountManager.addAccountExplicitly(account, null, null);
        return account;
    }
}
