/*
 * Pops the top entry off the given controller's back stack.
 */
package midanix.ridemeter.screens

import androidx.navigation.NavHostController

internal suspend fun popMeterBackStack(
  navController: NavHostController,
) {
  navController.popBackStack()
}
