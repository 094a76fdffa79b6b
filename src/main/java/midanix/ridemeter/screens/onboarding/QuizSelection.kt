/*
 * Represents one onboarding quiz answer as a serializable sealed hierarchy, with each subclass
 * holding the payload for one kind of answer.
 */
package midanix.ridemeter.screens.onboarding

import kotlinx.serialization.Serializable

@Serializable
sealed class QuizSelection {
    @Serializable
    data class SingleSelect(val selectedValue: String?) : QuizSelection()

    /**
     * A Set holds each selected value at most once.
     */
    @Serializable
    data class MultipleSelect(val selectedValues: Set<String>) : QuizSelection()

    @Serializable
    data class TextInput(val text: String) : QuizSelection()

    @Serializable
    data class PermissionChoice(val choice: String?) : QuizSelection()
}
