package midanix.ridemeter.fleet

import midanix.ridemeter.models.Profile

/**
 * distanceString is private, so only user and subtitle are readable.
 */
class UserRow2(
  val user: Profile,
  // driving, (home 5 mi away) etc,
  val subtitle: String,
  private val distanceString: String?,
)
