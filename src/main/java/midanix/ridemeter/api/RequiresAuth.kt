package midanix.ridemeter.api

/**
 * Request tag marking requests that require authentication.
 * The AuthInterceptor rejects tagged requests with a 401 response
 * when no valid session is available.
 */
class RequiresAuth
