package midanix.ridemeter.screens.onboarding

// Input types for onboarding quiz questions
enum class QuizInputType {
    SELECT_ONE,
    SELECT_MULTIPLE,
    TEXT
}
