/*
 * Passes a GoogleToken unchanged to the API's verification call and returns its Retrofit response
 * unchecked.
 */
package midanix.ridemeter.auth

import midanix.ridemeter.api.ApiService
import retrofit2.Response

class SignInRepository(private val signInService: ApiService) {

    suspend fun googleSignIn(googleToken: GoogleToken): Response<ApiService.SignInResponse> = signInService.verifyGoogleToken(token = googleToken)
}
