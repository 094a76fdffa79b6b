/*
 * Builds a card view model for one incident from its IncidentMetadata, computing every field once
 * in init. The report count, optionally corrected by a TimeAdjuster, becomes a count description,
 * which is joined with a "time ago" description into the subtitle. A rich-text icon, when present,
 * can later be replaced through a callback that rebinds the card. When the adjuster marks the
 * timestamp as adjusted, both action buttons are removed.
 */
package com.google.android.libraries.navigation.internal.incidents

import android.content.Context
import android.content.res.Resources
import android.text.SpannableStringBuilder
import com.google.android.libraries.navigation.internal.binding.CurvularBinder
import com.google.android.libraries.navigation.internal.cards.ButtonViewModel
import com.google.android.libraries.navigation.internal.cards.CardViewModel
import com.google.android.libraries.navigation.internal.durationformat.DurationFormatter
import com.google.android.libraries.navigation.internal.durationformat.TextSeparator
import com.google.android.libraries.navigation.internal.metadata.IncidentMetadata
import com.google.android.libraries.navigation.internal.reports.TimeAdjuster
import com.google.android.libraries.navigation.internal.resources.ResourceManager
import com.google.android.libraries.navigation.internal.text.TextSpanner
import com.google.android.libraries.navigation.internal.time.Clock
import com.google.android.libraries.navigation.internal.ugc.R
import com.google.android.libraries.navigation.internal.values.DrawableViewPropertyValue
import com.google.android.libraries.navigation.internal.viewmodels.DismissButtonViewModel
import java.time.Duration
import java.time.Instant

class IncidentViewModel
internal constructor(
  private val resourceManager: ResourceManager,
  private val curvularBinder: CurvularBinder,
  private val clock: Clock,
  private val context: Context,
  private val adjuster: TimeAdjuster?,
  private val incidentMetadata: IncidentMetadata,
  primaryButton: ButtonViewModel?,
  secondaryButton: ButtonViewModel?,
  dismissButton: DismissButtonViewModel?,
  dismissible: Boolean,
) : CardViewModel {
  override val isDismissible: Boolean = dismissible

  // Stays null unless the metadata carries rich text.
  override var icon: DrawableViewPropertyValue? = null

  override var subtitle: CharSequence? = null

  override var secondaryButton: ButtonViewModel?

  override var primaryButton: ButtonViewModel?

  override var title: CharSequence
  // Starts as the location text and is cleared later when the count is positive.
  override var description: CharSequence?
  override var locationText: CharSequence?
  override val detail: CharSequence?
  override val isVisible: Boolean
    get() = true

  override var dismissButton: DismissButtonViewModel? = dismissButton

  init {
    this.primaryButton = primaryButton
    this.secondaryButton = secondaryButton
    // Falls back to the string form of the incident type when no title is given.
    this.title = incidentMetadata.title ?: incidentMetadata.type.toString()
    this.description = incidentMetadata.location?.text
    this.locationText = incidentMetadata.locationName
    this.detail = incidentMetadata.detail
    val timestamp = incidentMetadata.timestamp
    val richText = incidentMetadata.richText
    // An icon is built only when the flag is set and the text is non-null.
    if (incidentMetadata.isRichText && richText != null) {
      this.icon =
        TextSpanner.span(TextSpanner.parse(richText), resourceManager) { drawable ->
          // The callback replaces the icon and rebinds this view model.
          icon = TextSpanner.toIcon(drawable)
          // Rebinding pushes the replaced icon to the bound view.
          curvularBinder.bind(this)
        }
    }
    // A missing count is treated as zero.
    var count: Long = incidentMetadata.count ?: 0L
    if (adjuster != null) {
      count = adjuster.adjust(timestamp, count)
    }
    // The report count has to fit in an int.
    val countInt = count.toInt()
    // A round-trip check: a count of 3,000,000,000 becomes -1,294,967,296 as an Int, which does
    // not match, so it throws.
    if (count != countInt.toLong()) {
      throw ArithmeticException()
    }
    val countContentDescription: String
    // Counts above 10 are capped, so 25 reports use the "more than" string with 10. Counts from 0
    // to 10, and negative ones, go to the plural lookup.
    if (countInt > 10) {
      countContentDescription =
        context.getString(R.string.more_than_x_reports_content_description, 10)
    } else {
      val resources: Resources = context.getResources()
      countContentDescription =
        resources.getQuantityString(R.plurals.x_reports_content_description, countInt, countInt)
    }
    var timeAgoString: CharSequence = ""
    // The time-ago text is built only when bit 0 of the start's bitField0 is set; otherwise it
    // stays empty.
    if ((incidentMetadata.getStart().bitField0 and 1) != 0) {
      // If the start lies after now, the duration is negative and falls into the first branch.
      val timeAgo: Duration =
        Duration.between(
          Instant.ofEpochSecond(incidentMetadata.getStart().epochSeconds),
          clock.now(),
        )
      if (timeAgo < Duration.ofMinutes(1)) {
        timeAgoString = context.getString(R.string.recently_reported_content_description)
      } else if (timeAgo < Duration.ofHours(1)) {
        timeAgoString =
          context.getString(
            R.string.time_ago_content_description,
            DurationFormatter.formatDuration(context.getResources(), timeAgo, 5).toString(),
          )
      } else if (timeAgo < Duration.ofDays(8)) {
        // Truncated to whole units: 3h40m becomes 3h, and 2d5h becomes 2d.
        val otherTimeAgo =
          if (timeAgo < Duration.ofHours(24)) Duration.ofHours(timeAgo.toHours())
          else Duration.ofDays(timeAgo.toDays())
        timeAgoString =
          context.getString(
            R.string.time_ago_content_description,
            DurationFormatter.formatDuration(context.getResources(), otherTimeAgo, 7).toString(),
          )
      } else {
        // Reached at 8 days or more.
        timeAgoString =
          context.getString(R.string.reported_more_than_days_ago_content_description, 7L)
      }
    }
    // With a zero or negative count, the description keeps the location text and the subtitle
    // stays null.
    if (countInt > 0) {
      this.description = null
      if (timeAgoString.length == 0) {
        this.subtitle = countContentDescription
      } else {
        // Joins the count and time texts with a middle dot surrounded by spaces.
        val countAndTimeAgoBuilder = TextSeparator(" \u00b7 ")
        val builder = SpannableStringBuilder()
        for (part in arrayOf<CharSequence?>(countContentDescription, timeAgoString)) {
          if (part != null && part.length != 0) {
            // The separator is added only between non-empty parts, never before the first one.
            if (builder.length > 0) {
              builder.append(countAndTimeAgoBuilder.separator)
            }
            builder.append(part)
          }
        }
        // Converted to a plain String, so any spans in the parts are dropped.
        this.subtitle = builder.toString()
      }
    }
    if (adjuster != null && adjuster.isAdjusted(timestamp)) {
      // This overrides the buttons passed to the constructor.
      this.primaryButton = null
      this.secondaryButton = null
    }
  }
}
