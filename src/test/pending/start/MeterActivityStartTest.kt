package midanix.ridemeter.start

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import midanix.ridemeter.screens.MeterActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1: a new user launches the app and lands on sign-in, without the bottom tabs. */
@RunWith(RobolectricTestRunner::class)
class MeterActivityStartTest {
  @get:Rule
  val rule = createAndroidComposeRule<MeterActivity>()

  @Test
  fun newUserLandsOnSignInWithoutTabs() {
    rule.waitUntil(10_000) {
      rule.onAllNodesWithTagExists("sign_in_screen")
    }
    rule.onNodeWithTag("sign_in_screen").assertIsDisplayed()
    rule.onNodeWithTag("tab_start").assertDoesNotExist()
  }

  private fun androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, *>.onAllNodesWithTagExists(tag: String) =
    onAllNodes(androidx.compose.ui.test.hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
}
