/*
 * Wraps composable content in a touch target that shrinks while pressed and tells a tap apart from
 * a long press and from a drag. A pointerInput gesture loop writes the shared isPressed state,
 * which drives an animated scale applied to the inner Box through graphicsLayer. A coroutine
 * launched on press fires the long-press callback after a timeout. On release, the click fires
 * only if the finger stayed inside the bounds, did not move, and no long press fired.
 */
package midanix.ridemeter.common.composable

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A wrapper that scales its content slightly when pressed
 *
 * @param modifier the modifier to apply to this layout
 * @param onClick called when the user clicks
 * @param onLongPress called when the user long presses
 * @param restingScale the scale of the content at rest
 * @param pressedScale the scale of the content when pressed
 * @param animationDurationMillis the duration of the animation
 * @param longPressTimeoutMillis how long the press must be held before it counts as a long press
 * @param content the content to be wrapped
 */
@Composable
fun BouncyTappable(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onLongPress: (() -> Unit)? = null,
    restingScale: Float = 1f,
    pressedScale: Float = 0.85f,
    animationDurationMillis: Int = 150,
    longPressTimeoutMillis: Long = 500L,
    content: @Composable () -> Unit,
) {
    // The gesture loop, the long-press coroutine and the scale animation all share this state, and
    // each reads it through value so each sees the latest setting.
    val isPressed = remember { mutableStateOf(false) }
    val haptics = LocalHapticFeedback.current
    val coroutineScope = rememberCoroutineScope()
    // onClick is not a pointerInput key, so this lets the running gesture block call the newest
    // onClick without restarting.
    val currentOnClick by rememberUpdatedState(onClick)

    // Each flip of isPressed retargets the tween from wherever the scale currently is, so quick
    // taps never jump.
    val scale by animateFloatAsState(
        targetValue = if (isPressed.value) pressedScale else restingScale,
        animationSpec = tween(durationMillis = animationDurationMillis),
        label = "bouncyTappableScale",
    )

    // The key is only onLongPress, so the gesture block restarts when that lambda changes and
    // keeps the other captured values until then; a tap reads the latest onClick.
    Box(
        modifier = modifier.pointerInput(onLongPress) {
            awaitEachGesture {
                val down = awaitFirstDown()
                isPressed.value = true
                var isValidPress = true
                var hasMoved = false
                var longPressJob: Job? = null
                // The coroutine sets isLongPressed and the loop reads it after release, so a long
                // press suppresses the click.
                var isLongPressed = false

                if (onLongPress != null) {
                    // The job runs in the composition scope while the gesture loop keeps awaiting
                    // events; moving, leaving the bounds or releasing cancels it.
                    longPressJob = coroutineScope.launch {
                        delay(longPressTimeoutMillis)
                        // The callback runs only if the press is still shown and inside the bounds
                        // when the timeout ends.
                        if (isPressed.value && isValidPress) {
                            isLongPressed = true
                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                            onLongPress()
                        }
                    }
                }

                val initialPosition = down.position
                var lastPosition = down.position
                var lastTime = down.uptimeMillis
                do {
                    val event = awaitPointerEvent()
                    var shouldBreak = false
                    event.changes.forEach { change ->
                        if (change.id == down.id) {
                            // Positions are in this Box's own pixel coordinates, so the bounds are
                            // 0 to size; a point exactly on an edge still counts as inside.
                            val isInside =
                                change.position.x >= 0 && change.position.x <= size.width &&
                                    change.position.y >= 0 && change.position.y <= size.height
                            
                            val totalDistance = (change.position - initialPosition).getDistance()
                            val distanceMoved = (change.position - lastPosition).getDistance()
                            val timeElapsed = change.uptimeMillis - lastTime
                            // Speed is in pixels per millisecond: for example, 12 px in 16 ms
                            // gives 0.75, which passes the 0.5 cutoff even though it is far below
                            // the 20 px distance limit.
                            val velocity = if (timeElapsed > 0) distanceMoved / timeElapsed else 0f

                            // hasMoved is never reset, so once it is set this gesture can no
                            // longer click, even if the finger comes back.
                            if (totalDistance > 20f || velocity > 0.5f) {
                                hasMoved = true
                                isPressed.value = false
                                longPressJob?.cancel()
                            }
                            lastPosition = change.position
                            lastTime = change.uptimeMillis

                            // This reacts only when the inside or outside status changes;
                            // re-entering restores the pressed look unless a long press has
                            // already fired.
                            if (isValidPress != isInside) {
                                isValidPress = isInside
                                if (!isValidPress) {
                                    isPressed.value = false
                                    longPressJob?.cancel()
                                } else if (!isLongPressed) {
                                    isPressed.value = true
                                }
                            }

                            // A release ends the loop only after this change has been fully
                            // checked.
                            if (!change.pressed) {
                                shouldBreak = true
                            }

                            // Consumes only while the press still looks like a tap, so drags stay
                            // unconsumed for a parent to handle.
                            if (!hasMoved && isValidPress && velocity < 0.5f) {
                                change.consume()
                            }
                        }
                    }
                    // This is the loop's only exit, so it runs until the tracked pointer lifts.
                    if (shouldBreak) break
                } while (true)

                // Cancels a pending long press when release comes before the timeout.
                longPressJob?.cancel()
                isPressed.value = false
                // A quick, still tap inside the bounds passes all three checks and clicks, using
                // the same haptic as a long press.
                if (isValidPress && !isLongPressed && !hasMoved) {
                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                    currentOnClick()
                }
            }
        },
        contentAlignment = Alignment.TopStart,
    ) {
        // graphicsLayer scales only when drawing, so layout size and the bounds used by isInside
        // stay unscaled.
        Box(modifier = Modifier.graphicsLayer {
            scaleX = scale
            scaleY = scale
        }, contentAlignment = Alignment.TopStart) {
            content()
        }
    }
}
