/*
 * Wraps the learn-more callback in a new lambda that forwards each call to it.
 */
package midanix.ridemeter.managesubscription

internal fun learnMoreAction(onLearnMoreClicked: () -> Unit): () -> Unit = {
    onLearnMoreClicked()
}
