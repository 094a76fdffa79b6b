package midanix.ridemeter.network_interceptors

import java.io.IOException

// RequiresAuth is used to mark our network calls that expect a user to be logged in.
// This exception will be thrown if the user isn't logged in.
class AuthenticationException(message: String) : IOException(message)
