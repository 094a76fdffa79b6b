/*
 * Turns step guidance into spoken instruction objects. The constructor appends distance entries to
 * twelve lists held by the config, four each for the step, prepare and drop-pin families.
 * buildInstruction reads the first list of one family, chosen by the current unit system, to fill
 * the $IN_X_DISTANCE placeholder. getInstruction and getUpcomingInstructions both choose a segment
 * with pickBestStep and render it with buildInstruction. They share two caches, the last distance
 * used per step and the set of upcoming steps already listed, and clearCaches or reset empties
 * both.
 */
package com.google.android.libraries.navigation.internal.wv;

import android.app.Application;

import com.google.android.libraries.navigation.internal.aal.an;
import com.google.android.libraries.navigation.internal.aal.bq;
import com.google.android.libraries.navigation.internal.aap.j;
import com.google.android.libraries.navigation.internal.afz.bm$a;
import com.google.android.libraries.navigation.internal.afz.dn;
import com.google.android.libraries.navigation.internal.afz.m;
import com.google.android.libraries.navigation.internal.afz.n;
import com.google.android.libraries.navigation.internal.bk.ac;
import com.google.android.libraries.navigation.internal.bk.bn;
import com.google.android.libraries.navigation.internal.bk.bw;
import com.google.android.libraries.navigation.internal.bk.bz;
import com.google.android.libraries.navigation.internal.cw.y;
import com.google.android.libraries.navigation.internal.dt.f;
import com.google.android.libraries.navigation.internal.dt.h;
import com.google.android.libraries.navigation.internal.durationformat.v;

import j$.time.DesugarDuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Provides methods to format upcoming guidance actions in various manners.
 */
public class GuidanceTextFormatter {
  private static final j LOG = j.e("com.google.android.libraries.navigation.internal.wv.h");
  public final Application application;
  /**
   * Steps whose upcoming texts were already added; getUpcomingInstructions skips them until
   * clearCaches runs, so each is listed once.
   */
  private final Set<bw> announced;
  private final com.google.android.libraries.navigation.internal.ms.a clock;
  private final e config;
  /**
   * Last distance used per step. getUpcomingInstructions writes it only when it built a current
   * instruction, and getInstruction reads it to hold the distance steady.
   */
  private final HashMap<bw, Integer> distanceCache;
  /**
   * buildInstruction passes this through config.c.c, and the ordinal of the result picks the range
   * list that formats distances.
   */
  public bm$a unitSystem;

  public GuidanceTextFormatter(Application application, e config,
      com.google.android.libraries.navigation.internal.ms.a clock) {
    this.distanceCache = new HashMap<>();
    this.announced = new HashSet<>();
    this.application = application;
    this.config = config;
    this.clock = clock;

    // Step ranges: each entry applies below its threshold.
    c[] stepDistanceRange = {config.d, config.e, config.f, config.g};
    // These arrays run parallel to stepDistanceRange: index i of each belongs to list i.
    int[] stepAction = {f.m, f.c, f.h, f.r};
    int[] simpleStepAction = {f.l, f.b, f.g, f.q};
    int[] mergeAction = {h.A, h.q, h.v, h.M};

    // Entries are appended with a rising second argument that ends at Integer.MAX_VALUE.
    // buildInstruction scans a list in this order and stops at its first match, so the append
    // order decides the wording.
    for (int i = 0; i < 4; i++) {
      stepDistanceRange[i].add(new a(config, 95, stepAction[i], 50));
      stepDistanceRange[i].add(new a(config, 145, stepAction[i], 100));
      stepDistanceRange[i].add(new a(config, 190, stepAction[i], 150));
      stepDistanceRange[i].add(new a(config, 280, stepAction[i], 200));
      stepDistanceRange[i].add(new a(config, 370, stepAction[i], 300));
      stepDistanceRange[i].add(new a(config, 460, stepAction[i], 400));
      stepDistanceRange[i].add(new a(config, 550, stepAction[i], 500));
      stepDistanceRange[i].add(new a(config, 750, stepAction[i], 600));
      stepDistanceRange[i].add(new a(config, 950, stepAction[i], 800));
      stepDistanceRange[i].add(new d(config, 1300, simpleStepAction[i], 1000.0F));
      stepDistanceRange[i].add(new a(config, 1850, mergeAction[i], null));
      stepDistanceRange[i].add(new d(config, Integer.MAX_VALUE, simpleStepAction[i], 1000.0F));
    }

    // Prepare ranges.
    c[] prepareDistanceRange = {config.h, config.i, config.j_2, config.k};
    int[] prepareAction = {f.k, f.a, f.f, f.p};
    int[] simplePrepareAction = {f.n, f.d, f.i, f.s};
    int[] prepareFreewayExit = {h.z, h.p, h.u, h.L};
    int[] prepareFreewaySplit = {h.y, h.o, h.t, h.K};
    int[] prepareRoundabout = {h.C, h.s, h.x, h.O};
    int[] prepareFork = {h.B, h.r, h.w, h.N};

    // Same layout as the step lists: the plain prepare action for short ranges, then the freeway
    // exit, split, roundabout and fork texts, with the two-argument d entry between roundabout and
    // fork.
    for (int i = 0; i < 4; i++) {
      prepareDistanceRange[i].add(new a(config, 28.956001F, prepareAction[i], 50));
      prepareDistanceRange[i].add(new a(config, 44.196F, prepareAction[i], 100));
      prepareDistanceRange[i].add(new a(config, 57.912003F, prepareAction[i], 150));
      prepareDistanceRange[i].add(new a(config, 85.344F, prepareAction[i], 200));
      prepareDistanceRange[i].add(new a(config, 112.776F, prepareAction[i], 300));
      prepareDistanceRange[i].add(new a(config, 140.20801F, prepareAction[i], 400));
      prepareDistanceRange[i].add(new a(config, 167.64F, prepareAction[i], 500));
      prepareDistanceRange[i].add(new a(config, 225.552F, prepareAction[i], 600));
      prepareDistanceRange[i].add(new a(config, 289.56F, prepareAction[i], 800));
      prepareDistanceRange[i].add(new a(config, 396.24F, prepareAction[i], 1000));
      prepareDistanceRange[i].add(new a(config, 724.2048F, prepareFreewayExit[i], null));
      prepareDistanceRange[i].add(new a(config, 1126.5408F, prepareFreewaySplit[i], null));
      prepareDistanceRange[i].add(new a(config, 1528.8768F, prepareRoundabout[i], null));
      prepareDistanceRange[i].add(new d(config, simplePrepareAction[i]));
      prepareDistanceRange[i].add(new a(config, 2896.819F, prepareFork[i], null));
      prepareDistanceRange[i].add(new d(config, Integer.MAX_VALUE, simplePrepareAction[i],
              1609.344F));
    }

    // Drop pin ranges.
    c[] dropPinDistanceRange = {config.l, config.m, config.n, config.o};
    int[] dropPinAction = {f.o, f.e, f.j, f.t};
    // Only the five short entries use drop-pin actions; the longer entries reuse the prepare
    // arrays.
    for (int i = 0; i < 4; i++) {
      dropPinDistanceRange[i].add(new a(config, 86.868004F, dropPinAction[i], 50));
      dropPinDistanceRange[i].add(new a(config, 132.58801F, dropPinAction[i], 100));
      dropPinDistanceRange[i].add(new a(config, 173.73601F, dropPinAction[i], 150));
      dropPinDistanceRange[i].add(new a(config, 256.032F, dropPinAction[i], 200));
      dropPinDistanceRange[i].add(new a(config, 338.328F, dropPinAction[i], 300));
      dropPinDistanceRange[i].add(new a(config, 724.2048F, prepareFreewayExit[i], null));
      dropPinDistanceRange[i].add(new a(config, 1126.5408F, prepareFreewaySplit[i], null));
      dropPinDistanceRange[i].add(new a(config, 1528.8768F, prepareRoundabout[i], null));
      dropPinDistanceRange[i].add(new d(config, simplePrepareAction[i]));
      dropPinDistanceRange[i].add(new a(config, 2896.819F, prepareFork[i], null));
      dropPinDistanceRange[i].add(new d(config, Integer.MAX_VALUE, simplePrepareAction[i],
              1609.344F));
    }
  }

  /**
   * Extracts the {@link bn} from the wrappers around it.
   */
  public static bn extractStep(bq stepHolder) {
    // A null holder yields null, and so does an empty Optional from ba().
    if (stepHolder == null) {
      return null;
    }
    Optional stepGuidance = (Optional) stepHolder.ba();

    return (bn) stepGuidance.orElse(null);
  }

  /**
   * Picks the step that best fits the distance or, when a slope handler is given, its score.
   * Returns the step and that score.
   */
  private static an pickBestStep(long trackingErrorMm, bw stepGuidance, y slopeHandler,
      int distanceMeters) {
    double lastStepSlope = 0.0;
    bz bestStep = null;
    int bestStepLength = 0;

    // Without a handler the returned score is always 1.0, and segments for which e() is true are
    // ignored.
    if (slopeHandler == null) {
      // Without a slope handler, pick by distance.
      lastStepSlope = 1.0;
      for (bz step : (List<bz>) stepGuidance.c()) {
        if (step.e()) {
          continue;
        }

        int distanceStart = step.b();
        int distanceEnd = step.a();

        // A formatted step that starts at zero is taken at once.
        if (distanceStart == 0 && step.f()) {
          bestStep = step;
          break;
        } else if (distanceMeters < distanceStart || distanceMeters > distanceEnd) {
          continue;
        }

        // The longest matching segment wins, and a tie keeps the earlier one. Because the best
        // length starts at 0, a zero-length segment is never chosen. Example: at 120, segments
        // 50..200 and 100..150 both match and 50..200 (length 150) wins. If none matches, the step
        // is null.
        int stepLength = distanceEnd - distanceStart;
        if (stepLength > bestStepLength) {
          bestStep = step;
          bestStepLength = stepLength;
        }
      }
    } else {
      List<bz> segments = stepGuidance.c();
      int segmentCount = segments.size();
      // The handler gets this offset minus a() and minus b() as its two bounds.
      int segmentOffset = stepGuidance.a().m;

      for (int i = 0; i < segmentCount; i++) {
        bz step = segments.get(i);
        double stepSlope =
            slopeHandler.b(trackingErrorMm, segmentOffset - step.a(), segmentOffset - step.b());

        // A score of 0.98 or more ends the search at once, even for a segment with e() true.
        if (stepSlope >= 0.98) {
          bestStep = step;
          lastStepSlope = stepSlope;
          break;
        }

        // Otherwise the highest score strictly above the best so far wins. The best starts at 0.0,
        // so if no score is positive the result is a null step with score 0.0.
        if (!step.e() && stepSlope > lastStepSlope) {
          bestStep = step;
          lastStepSlope = stepSlope;
        }
      }
    }

    return new an(bestStep, lastStepSlope);
  }

  @Deprecated
  private final String formatRelativeTime(int seconds, int resource) {
    // Adds the seconds to the clock's current epoch second and puts that moment, formatted by v.b,
    // into the string resource.
    long timeOfEvent = seconds + this.clock.f().getEpochSecond();
    return this.application.getString(resource,
        new Object[] {v.b(this.application, timeOfEvent)});
  }

  final com.google.android.libraries.navigation.internal.ww.d buildInstruction(bw stepGuidance,
      bz step, double slope, int distanceMeters, int index) {
    // A null step, as pickBestStep returns when nothing matched, gives no instruction.
    if (step == null) {
      return null;
    }

    bn spokenText = extractStep(step.c());
    if (spokenText != null) {
      String text = spokenText.a;
      boolean isFormatted = false;
      if (step.f()) {
        // Fill in the distance placeholder from the ranges of the current units.
        bm$a units = this.config.c.c(this.unitSystem);
        int ordinal = units.ordinal();
        List ranges;
        // Ordinal 1 uses the first prepare list, 2 the first drop-pin list, and any other value
        // the first step list; the other three lists of each family are not read here.
        if (ordinal == 1) {
          ranges = this.config.h;
        } else if (ordinal == 2) {
          ranges = this.config.l;
        } else {
          ranges = this.config.d;
        }
        String distance = "";
        boolean found = false;
        int size = ranges.size();
        // Takes the first entry whose b exceeds distanceMeters, so the list order set by the
        // constructor decides which entry formats the distance.
        for (int r = 0; r < size; r++) {
          b range = (b) ranges.get(r);
          if (distanceMeters < range.b) {
            distance = range.a(distanceMeters);
            found = true;
            break;
          }
        }
        // When no entry matched, the failure is logged and the placeholder becomes an empty
        // string.
        if (!found) {
          ((com.google.android.libraries.navigation.internal.aap.h) e.a.d(com.google.android.libraries.navigation.internal.nv.a.a)
              .G(2007)).r("Cannot format distance: %s", distanceMeters);
          distance = "";
        }
        text = spokenText.a.replace("$IN_X_DISTANCE", distance);
        // True only if the placeholder was present. A substituted text then gets null in place of
        // spokenText.c, and a text without the placeholder keeps spokenText.c.
        isFormatted = !spokenText.a.equals(text);
      }

      com.google.android.libraries.navigation.internal.ww.a source =
          new com.google.android.libraries.navigation.internal.ww.a(text, step, slope, index);

      com.google.android.libraries.navigation.internal.ww.d formattedInstruction =
          com.google.android.libraries.navigation.internal.ww.d.b(stepGuidance, text,
              ac.b(spokenText.b),
              isFormatted ? null : spokenText.c);

      // Attaches the text, segment, score and index to the result.
      formattedInstruction.f = source;

      return formattedInstruction;
    }

    // Reached when the segment has no spoken text; this is logged and null is returned.
    com.google.android.libraries.navigation.internal.b.b.d(com.google.android.libraries.navigation.internal.nv.a.a,
        "StepGuidanceWithDistance.SpokenText was null, this should never happen", '\u07d9', LOG);

    return null;
  }

  public final com.google.android.libraries.navigation.internal.ww.d buildSpokenText(int index,
      List<n> textBlocks, int offsetSeconds, String streetName) {
    // Blocks are joined with single spaces. A space is added only once the text so far is
    // non-empty, so a leading empty block adds none.
    StringBuilder text = new StringBuilder();
    for (n tbb : textBlocks) {
      if (!text.toString().isEmpty()) {
        text.append(" ");
      }

      int type = m.a(tbb.d);
      // A type of 0 falls back to m.a.
      if (type == 0) {
        type = m.a;
      }
      // With offsetSeconds of -1, blocks of type m.b and m.d keep their literal text c. With a
      // null streetName, the m.c block keeps its literal text too.
      if (type == m.b && offsetSeconds != -1) {
        text.append(formatRelativeTime(offsetSeconds, h.E));
      } else if (type == m.d && offsetSeconds != -1) {
        text.append(formatRelativeTime(offsetSeconds, h.F));
      } else if (type == m.c && streetName != null) {
        text.append(streetName);
      } else {
        text.append(tbb.c);
      }
    }
    // The result has kind OTHER and carries the given index.
    return new com.google.android.libraries.navigation.internal.ww.d(
        com.google.android.libraries.navigation.internal.ww.c.OTHER, null, text.toString(), null,
        null, index);
  }

  public final com.google.android.libraries.navigation.internal.ww.d getInstruction(
      bw stepGuidance, long trackingErrorMm, int distanceMeters, y slopeHandler, int index) {
    // Keep the cached distance while the new one stays close to it.
    Integer lastDistance = distanceCache.get(stepGuidance);
    if (lastDistance != null) {
      float distanceDelta = (float) (distanceMeters - lastDistance);
      // The band runs from 20% below to 40% above the cached value. With 500 cached, 420 (delta
      // -80) and 690 (+190) both become 500, while 710 (+210) and 390 (-110) pass through. This
      // method never updates the cache itself.
      float thresholdLow = -(lastDistance * 1f) * 0.2f;
      float thresholdHigh = lastDistance * 1f * 0.4f;
      if (distanceDelta >= thresholdLow && distanceDelta <= thresholdHigh) {
        distanceMeters = lastDistance;
      }
    }

    an chosenStep = pickBestStep(trackingErrorMm, stepGuidance, slopeHandler, distanceMeters);

    return buildInstruction(stepGuidance, (bz) chosenStep.a,
        (Double) chosenStep.b, distanceMeters, index);
  }

  /**
   * Returns the instruction for the current step followed by those of the upcoming steps.
   */
  public final List<com.google.android.libraries.navigation.internal.ww.d> getUpcomingInstructions(
      bw currentStep, y slopeHandler,
      long trackingErrorMm, int distanceMeters) {
    // Skipped, already listed steps still count, so one call examines at most ten steps after the
    // current one.
    final int allowedFutureGuidanceCount = 10;
    List<com.google.android.libraries.navigation.internal.ww.d> nextGuidances = new ArrayList<>();

    an bestStep =
        pickBestStep(trackingErrorMm, currentStep, slopeHandler, distanceMeters);

    com.google.android.libraries.navigation.internal.ww.d instruction =
        buildInstruction(currentStep, (bz) bestStep.a, (Double) bestStep.b, distanceMeters, 0);
    // The distance is cached only when a current instruction was produced; getInstruction later
    // reads it.
    if (instruction != null) {
      distanceCache.put(currentStep, distanceMeters);
      nextGuidances.add(instruction);
    }

    g next = new g(currentStep);
    next.next(); // Skip current.

    for (int count = 0; count < allowedFutureGuidanceCount && next.hasNext(); count++) {
      bw step = next.next();
      if (announced.contains(step)) {
        continue;
      }

      if (step.a == dn.PREPARE) {
        DesugarDuration.toSeconds(step.a().n);
        DesugarDuration.toSeconds(step.c);
      }

      boolean added = false;
      // Each segment with d() true and spoken text adds one entry, so one step can add several.
      // These texts are used as written, without $IN_X_DISTANCE substitution.
      for (bz segmentGuidance : (List<bz>) step.c()) {
        bn spokenText = extractStep(segmentGuidance.c());

        if (segmentGuidance.d() && spokenText != null) {
          String text = spokenText.a;

          nextGuidances.add(
              com.google.android.libraries.navigation.internal.ww.d.b(step, text,
                  ac.b(spokenText.b),
                  spokenText.c));
          added = true;
          segmentGuidance.a();
        }
      }

      // A step that added nothing is not marked and is examined again on the next call.
      if (added) {
        announced.add(step);
      }
    }

    return nextGuidances;
  }

  /**
   * After this, the next getUpcomingInstructions lists upcoming steps again, and getInstruction no
   * longer holds old distances.
   */
  public final synchronized void reset() {
    clearCaches();
  }

  public final void clearCaches() {
    distanceCache.clear();
    announced.clear();
  }
}
