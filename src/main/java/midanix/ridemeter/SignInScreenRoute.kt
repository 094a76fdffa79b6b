/*
 * A serializable route class holding one Boolean, shouldNavigateBackAfterSignIn, which is fixed at
 * construction.
 */
package midanix.ridemeter

import kotlinx.serialization.Serializable

@Serializable class SignInScreenRoute(val shouldNavigateBackAfterSignIn: Boolean)
