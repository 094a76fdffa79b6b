package midanix.ridemeter.screens.signin

import midanix.ridemeter.screens.base.BaseViewEffect

/**
 * Sealed, so a when over these effects needs no else branch.
 */
sealed class SignInViewEffects : BaseViewEffect() {
    // The View should start the Google sign-in intent.
    data object LaunchGoogleSignInIntent : SignInViewEffects()
}
