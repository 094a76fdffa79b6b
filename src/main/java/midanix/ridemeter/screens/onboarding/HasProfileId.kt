/*
 * True only when the profile exists and its id is non-null.
 */
package midanix.ridemeter.screens.onboarding

import midanix.ridemeter.models.Profile

suspend fun hasProfileId(profile: Profile?): Boolean = profile?.id != null
