/*
 * Classifies Android accounts by their type and name. An account counts as incognito or signed-out
 * only if it has the maps type.
 */
package com.google.android.libraries.navigation.internal.gm

import android.accounts.Account

private const val GOOGLE_ACCOUNT_TYPE = "com.google"

private const val MAPS_ACCOUNT_TYPE = "com.google.android.apps.maps"

private const val SIGNED_OUT_USER_NAME = "signedout@"

private const val INCOGNITO_USER_PREFIX = "incognito@"

object AccountTypes {

    /**
     * A null account gives a null type, so the comparison returns false.
     */
    @JvmStatic
    fun isGoogleAccount(account: Account?): Boolean = account?.type == GOOGLE_ACCOUNT_TYPE

    @JvmStatic
    fun isIncognitoAccount(account: Account?): Boolean =
        account != null &&
            account.type == MAPS_ACCOUNT_TYPE &&
            account.name.startsWith(INCOGNITO_USER_PREFIX)

    @JvmStatic
    fun isSignedOutAccount(account: Account?): Boolean =
        account != null &&
            account.type == MAPS_ACCOUNT_TYPE &&
            account.name == SIGNED_OUT_USER_NAME
}
