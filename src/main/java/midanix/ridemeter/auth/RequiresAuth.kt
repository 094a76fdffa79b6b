/*
 * Declares an empty class with no state or members.
 */
package midanix.ridemeter.auth

class RequiresAuth
