/*
 * Chooses and loads an incident marker icon when constructed, taking one of two paths depending on
 * the severity wrapper's kind. In both paths this object is passed as the load listener, so a
 * later onIconLoaded replaces icon and is forwarded to the listener set through setIconListener.
 * The listener is a single slot, and a callback that arrives before it is set only updates icon.
 */
package com.google.android.libraries.navigation.internal.incidentmarker

import com.google.android.libraries.navigation.internal.drawable.Dimension
import com.google.android.libraries.navigation.internal.drawable.DrawableIcon
import com.google.android.libraries.navigation.internal.drawable.DrawableIcons
import com.google.android.libraries.navigation.internal.iconload.IconListener
import com.google.android.libraries.navigation.internal.icontemplate.IconTemplates
import com.google.android.libraries.navigation.internal.iconurl.IconUrl
import com.google.android.libraries.navigation.internal.iconurl.SimpleIconUrl

/** Supplies an icon for an incident marker. */
internal class IncidentMarkerIcon(
    private val reportUtil: ReportIncidentUtil,
    private val iconUrl: IconUrl,
    private val severityWrapper: SeverityWrapper
) : IconListener {
    /**
     * Holds the one outside listener; setting a new one replaces the previous one.
     */
    private var iconListener: IconListener? = null

    @JvmField
    var icon: DrawableIcon = DrawableIcons.empty()

    init {
        val loadedIcon: DrawableIcon? =
            when (severityWrapper) {
                is ValueSeverity ->
                    reportUtil.loadIcon(
                        iconUrl,
                        severityWrapper.value,
                        /* iconLoadListener= */ this
                    )
                is ProtoSeverity -> {
                    val upperSeverity = severityWrapper.severity
                    val height: Dimension = reportUtil.getIconHeight(upperSeverity)
                    val width: Dimension = reportUtil.getIconWidth(upperSeverity)
                    // This path requires a SimpleIconUrl; any other IconUrl type throws
                    // ClassCastException here.
                    val simpleUrl = iconUrl as SimpleIconUrl

                    // The same height and width are used both to scale the immediately returned
                    // template and, through ScaledIconListener, to scale a later loaded icon.
                    IconTemplates.load(
                        simpleUrl.url,
                        simpleUrl.params,
                        reportUtil.iconLoader,
                        ScaledIconListener(this, height, width)
                    )?.let { iconTemplate ->
                        ReportIncidentUtil.scaleIcon(iconTemplate, height, width)
                    }
                }
            }
        // Falls back to the empty icon when nothing could be loaded.
        icon = loadedIcon ?: DrawableIcons.empty()
    }

    override fun onIconLoaded(icon: DrawableIcon) {
        this.icon = icon
        iconListener?.onIconLoaded(icon)
    }

    fun setIconListener(iconListener: IconListener) {
        this.iconListener = iconListener
    }
}
