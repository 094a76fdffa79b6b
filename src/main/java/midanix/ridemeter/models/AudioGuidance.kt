/*
 * Three audio guidance modes, each paired with a fixed integer value.
 */
package midanix.ridemeter.models

enum class AudioGuidance(val value: Int) {
    SILENT(0),
    VOICE_ALERTS_ONLY(2),
    VOICE_ALERTS_AND_GUIDANCE(4)
}
