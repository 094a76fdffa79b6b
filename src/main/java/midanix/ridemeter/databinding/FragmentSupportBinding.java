/*
 * Holds typed references to the views of the fragment_support layout, so callers can reach them
 * without looking each one up again. A caller gets an instance through inflate, which builds the
 * layout and hands its root to bind, or by calling bind directly on a tree that is already
 * inflated. bind looks up each required id under the root in a fixed order. Only when every id is
 * found does it pass the root and all the children to the private constructor. The first id that
 * is not found stops the process with a NullPointerException naming that id, and the finished
 * instance keeps the views in final fields and exposes the root through getRoot.
 */
package midanix.ridemeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBindings;

import midanix.ridemeter.R;

/**
 * Every field is final and is set once by the constructor, so a binding keeps pointing at the tree
 * it was bound to for its whole lifetime.
 */
public final class FragmentSupportBinding {
  /**
   * Kept private, so callers reach the root only through getRoot, which returns it typed as a
   * ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public view field is non-null once bind returns, because bind throws before construction
   * if any of these ids is absent from the tree.
   */
  @NonNull
  public final TextView fragmentSupportDeleteRideHistory;

  @NonNull
  public final TextView fragmentSupportJoinBeta;

  /**
   * Typed as CardView, so bind needs the view under fragment_support_sign_in_card_view to be a
   * CardView; a view of any other class fails with a ClassCastException at the lookup instead of
   * the missing-view exception.
   */
  @NonNull
  public final CardView fragmentSupportSignInCardView;

  @NonNull
  public final TextView fragmentSupportTextEmail;

  @NonNull
  public final TextView fragmentSupportTextViewAboutMeter;

  @NonNull
  public final TextView fragmentSupportTextViewAboutMeterPro;

  @NonNull
  public final TextView fragmentSupportTextViewActiveSubscription;

  /**
   * The divider fields are typed as plain View, so any view class under their ids is accepted and
   * only their presence is checked.
   */
  @NonNull
  public final View fragmentSupportTextViewActiveSubscriptionDivider;

  @NonNull
  public final TextView fragmentSupportTextViewCallAnUber;

  @NonNull
  public final TextView fragmentSupportTextViewContactUs;

  @NonNull
  public final TextView fragmentSupportTextViewDiscord;

  @NonNull
  public final TextView fragmentSupportTextViewImproveMeterPerformance;

  @NonNull
  public final View fragmentSupportTextViewImproveMeterPerformanceDivider;

  @NonNull
  public final TextView fragmentSupportTextViewMeterProTokens;

  @NonNull
  public final View fragmentSupportTextViewMeterProTokensDivider;

  @NonNull
  public final TextView fragmentSupportTextViewMyProfile;

  @NonNull
  public final TextView fragmentSupportTextViewNavigationSettings;

  @NonNull
  public final TextView fragmentSupportTextViewOpenConsole;

  @NonNull
  public final TextView fragmentSupportTextViewPrivacyPolicy;

  @NonNull
  public final TextView fragmentSupportTextViewRateMeter;

  @NonNull
  public final TextView fragmentSupportTextViewReportABug;

  @NonNull
  public final TextView fragmentSupportTextViewSelectCurrency;

  @NonNull
  public final TextView fragmentSupportTextViewSignIn;

  @NonNull
  public final TextView fragmentSupportTextViewSurge;

  @NonNull
  public final TextView fragmentSupportTextViewWhatsapp;

  @NonNull
  public final TextView fragmentSupportTextViewWrongPrice;

  /**
   * Private, so only bind can create a binding, which means every argument was found in the tree
   * before it is stored. Arguments are matched by position, and because most of them share the
   * TextView type, a swapped pair would still compile and would silently bind the wrong views.
   */
  private FragmentSupportBinding(@NonNull ScrollView rootView,
      @NonNull TextView fragmentSupportDeleteRideHistory, @NonNull TextView fragmentSupportJoinBeta,
      @NonNull CardView fragmentSupportSignInCardView, @NonNull TextView fragmentSupportTextEmail,
      @NonNull TextView fragmentSupportTextViewAboutMeter,
      @NonNull TextView fragmentSupportTextViewAboutMeterPro,
      @NonNull TextView fragmentSupportTextViewActiveSubscription,
      @NonNull View fragmentSupportTextViewActiveSubscriptionDivider,
      @NonNull TextView fragmentSupportTextViewCallAnUber,
      @NonNull TextView fragmentSupportTextViewContactUs,
      @NonNull TextView fragmentSupportTextViewDiscord,
      @NonNull TextView fragmentSupportTextViewImproveMeterPerformance,
      @NonNull View fragmentSupportTextViewImproveMeterPerformanceDivider,
      @NonNull TextView fragmentSupportTextViewMeterProTokens,
      @NonNull View fragmentSupportTextViewMeterProTokensDivider,
      @NonNull TextView fragmentSupportTextViewMyProfile,
      @NonNull TextView fragmentSupportTextViewNavigationSettings,
      @NonNull TextView fragmentSupportTextViewOpenConsole,
      @NonNull TextView fragmentSupportTextViewPrivacyPolicy,
      @NonNull TextView fragmentSupportTextViewRateMeter,
      @NonNull TextView fragmentSupportTextViewReportABug,
      @NonNull TextView fragmentSupportTextViewSelectCurrency,
      @NonNull TextView fragmentSupportTextViewSignIn, @NonNull TextView fragmentSupportTextViewSurge,
      @NonNull TextView fragmentSupportTextViewWhatsapp,
      @NonNull TextView fragmentSupportTextViewWrongPrice) {
    // Nothing is checked here; the non-null guarantee on every field comes entirely from bind.
    this.rootView = rootView;
    this.fragmentSupportDeleteRideHistory = fragmentSupportDeleteRideHistory;
    this.fragmentSupportJoinBeta = fragmentSupportJoinBeta;
    this.fragmentSupportSignInCardView = fragmentSupportSignInCardView;
    this.fragmentSupportTextEmail = fragmentSupportTextEmail;
    this.fragmentSupportTextViewAboutMeter = fragmentSupportTextViewAboutMeter;
    this.fragmentSupportTextViewAboutMeterPro = fragmentSupportTextViewAboutMeterPro;
    this.fragmentSupportTextViewActiveSubscription = fragmentSupportTextViewActiveSubscription;
    this.fragmentSupportTextViewActiveSubscriptionDivider = fragmentSupportTextViewActiveSubscriptionDivider;
    this.fragmentSupportTextViewCallAnUber = fragmentSupportTextViewCallAnUber;
    this.fragmentSupportTextViewContactUs = fragmentSupportTextViewContactUs;
    this.fragmentSupportTextViewDiscord = fragmentSupportTextViewDiscord;
    this.fragmentSupportTextViewImproveMeterPerformance = fragmentSupportTextViewImproveMeterPerformance;
    this.fragmentSupportTextViewImproveMeterPerformanceDivider = fragmentSupportTextViewImproveMeterPerformanceDivider;
    this.fragmentSupportTextViewMeterProTokens = fragmentSupportTextViewMeterProTokens;
    this.fragmentSupportTextViewMeterProTokensDivider = fragmentSupportTextViewMeterProTokensDivider;
    this.fragmentSupportTextViewMyProfile = fragmentSupportTextViewMyProfile;
    this.fragmentSupportTextViewNavigationSettings = fragmentSupportTextViewNavigationSettings;
    this.fragmentSupportTextViewOpenConsole = fragmentSupportTextViewOpenConsole;
    this.fragmentSupportTextViewPrivacyPolicy = fragmentSupportTextViewPrivacyPolicy;
    this.fragmentSupportTextViewRateMeter = fragmentSupportTextViewRateMeter;
    this.fragmentSupportTextViewReportABug = fragmentSupportTextViewReportABug;
    this.fragmentSupportTextViewSelectCurrency = fragmentSupportTextViewSelectCurrency;
    this.fragmentSupportTextViewSignIn = fragmentSupportTextViewSignIn;
    this.fragmentSupportTextViewSurge = fragmentSupportTextViewSurge;
    this.fragmentSupportTextViewWhatsapp = fragmentSupportTextViewWhatsapp;
    this.fragmentSupportTextViewWrongPrice = fragmentSupportTextViewWrongPrice;
  }

  @NonNull
  public ScrollView getRoot() {
    // Returns the same object that was passed to bind, already cast to ScrollView, so it is the
    // view to place on screen or hand back as the host's content.
    return rootView;
  }

  @NonNull
  public static FragmentSupportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when the caller asked to attach. LayoutInflater still
    // uses parent to build the root's layout params, but it returns the layout's own root rather
    // than the parent, and bind needs that root.
    View root = inflater.inflate(R.layout.fragment_support, parent, false);
    // Adding the view by hand gives the placement that inflating with attach would give. Passing
    // attachToParent true with a null parent calls addView on null and throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind checks the freshly inflated tree, so a layout file that lacks any required id fails
    // here, at inflation time.
    return bind(root);
  }

  @NonNull
  public static FragmentSupportBinding bind(@NonNull View rootView) {
    // Any missing required view breaks out to the exception below with its id.
    int id;
    // id is reassigned before every lookup so that, when a break leaves this labeled block, it
    // still holds the id that failed. For example, if fragment_support_join_beta is absent, id
    // equals R.id.fragment_support_join_beta at the break, and the message names that entry.
    missingId: {
      // findChildViewById searches only the children of rootView, so a match on rootView's own id
      // is not used. Lookups run from top to bottom and the first absent id wins: if both
      // delete_ride_history and wrong_price are missing, only delete_ride_history is reported.
      id = R.id.fragment_support_delete_ride_history;
      TextView fragmentSupportDeleteRideHistory = ViewBindings.findChildViewById(rootView, id);
      // Null means no view with this id exists below the root; a view that is present but hidden
      // or gone is still found.
      if (fragmentSupportDeleteRideHistory == null) {
        break missingId;
      }

      id = R.id.fragment_support_join_beta;
      TextView fragmentSupportJoinBeta = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSupportJoinBeta == null) {
        break missingId;
      }

      id = R.id.fragment_support_sign_in_card_view;
      CardView fragmentSupportSignInCardView = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSupportSignInCardView == null) {
        break missingId;
      }

      id = R.id.fragment_support_text_email;
      TextView fragmentSupportTextEmail = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSupportTextEmail == null) {
        break missingId;
      }

      id = R.id.fragment_support_text_view_about_meter;
      TextView fragmentSupportTextViewAboutMeter = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSupportTextViewAboutMeter == null) {
        break missingId;
      }

      id = R.id.fragment_support_text_view_about_meter_pro;
      TextView fragmentSupportTextViewAboutMeterPro = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSupportTextViewAboutMeterPro == null) {
        break missingId;
      }

      id = R.id.fragment_support_text_view_active_subscription;
      TextView fragmentSupportTextViewActiveSubscription = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSupportTextViewActiveSubscription == null) {
        break missingId;
      }

      id = R.id.fragment_support_text_view_active_subscription_divider;
      // Plain View type, so this step tests only that the divider exists, not its class.
      View fragmentSupportTextViewActiveSubscriptionDivider = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSupportTextViewActiveSubscriptionDivider == null) {
        break missingId;
      }

      id = R.id.fragment_support_text_view_call_an_uber;
      TextView fragmentSupportTextViewCallAnUber = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSupportTextViewCallAnUber == null) {
        break missingId;
      }

      id = R.id.fragment_support_text_view_contact_us;
      TextView fragmentSupportTextViewContactUs = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSupportTextViewContactUs == null) {
        break missingId;
      }

      id = R.id.fragment_support_text_view_discord;
      TextView fragmentSupportTextViewDiscord = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSupportTextViewDiscord == null) {
        break missingId;
      }

      id = R.id.fragment_support_text_view_improve_meter_performance;
      TextView fragmentSupportTextViewImproveMeterPerformance = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSupportTextViewImproveMeterPerformance == null) {
        break missingId;
      }

      id = R.id.fragment_support_text_view_improve_meter_performance_divider;
      View fragmentSupportTextViewImproveMeterPerformanceDivider = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSupportTextViewImproveMeterPerformanceDivider == null) {
        break missingId;
      }

      id = R.id.fragment_support_text_view_meter_pro_tokens;
      TextView fragmentSupportTextViewMeterProTokens = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSupportTextViewMeterProTokens == null) {
        break missingId;
      }

      id = R.id.fragment_support_text_view_meter_pro_tokens_divider;
      View fragmentSupportTextViewMeterProTokensDivider = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSupportTextViewMeterProTokensDivider == null) {
        break missingId;
      }

      id = R.id.fragment_support_text_view_my_profile;
      TextView fragmentSupportTextViewMyProfile = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSupportTextViewMyProfile == null) {
        break missingId;
      }

      id = R.id.fragment_support_text_view_navigation_settings;
      TextView fragmentSupportTextViewNavigationSettings = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSupportTextViewNavigationSettings == null) {
        break missingId;
      }

      id = R.id.fragment_support_text_view_open_console;
      TextView fragmentSupportTextViewOpenConsole = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSupportTextViewOpenConsole == null) {
        break missingId;
      }

      id = R.id.fragment_support_text_view_privacy_policy;
      TextView fragmentSupportTextViewPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSupportTextViewPrivacyPolicy == null) {
        break missingId;
      }

      id = R.id.fragment_support_text_view_rate_meter;
      TextView fragmentSupportTextViewRateMeter = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSupportTextViewRateMeter == null) {
        break missingId;
      }

      id = R.id.fragment_support_text_view_report_a_bug;
      TextView fragmentSupportTextViewReportABug = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSupportTextViewReportABug == null) {
        break missingId;
      }

      id = R.id.fragment_support_text_view_select_currency;
      TextView fragmentSupportTextViewSelectCurrency = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSupportTextViewSelectCurrency == null) {
        break missingId;
      }

      id = R.id.fragment_support_text_view_sign_in;
      TextView fragmentSupportTextViewSignIn = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSupportTextViewSignIn == null) {
        break missingId;
      }

      id = R.id.fragment_support_text_view_surge;
      TextView fragmentSupportTextViewSurge = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSupportTextViewSurge == null) {
        break missingId;
      }

      id = R.id.fragment_support_text_view_whatsapp;
      TextView fragmentSupportTextViewWhatsapp = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSupportTextViewWhatsapp == null) {
        break missingId;
      }

      id = R.id.fragment_support_text_view_wrong_price;
      TextView fragmentSupportTextViewWrongPrice = ViewBindings.findChildViewById(rootView, id);
      if (fragmentSupportTextViewWrongPrice == null) {
        break missingId;
      }

      // The cast needs the root itself to be a ScrollView; a root of another class throws a
      // ClassCastException here, even after every lookup has succeeded. The argument order must
      // match the constructor's parameters one for one.
      return new FragmentSupportBinding((ScrollView) rootView, fragmentSupportDeleteRideHistory,
          fragmentSupportJoinBeta, fragmentSupportSignInCardView, fragmentSupportTextEmail,
          fragmentSupportTextViewAboutMeter, fragmentSupportTextViewAboutMeterPro,
          fragmentSupportTextViewActiveSubscription, fragmentSupportTextViewActiveSubscriptionDivider,
          fragmentSupportTextViewCallAnUber, fragmentSupportTextViewContactUs,
          fragmentSupportTextViewDiscord, fragmentSupportTextViewImproveMeterPerformance,
          fragmentSupportTextViewImproveMeterPerformanceDivider, fragmentSupportTextViewMeterProTokens,
          fragmentSupportTextViewMeterProTokensDivider, fragmentSupportTextViewMyProfile,
          fragmentSupportTextViewNavigationSettings, fragmentSupportTextViewOpenConsole,
          fragmentSupportTextViewPrivacyPolicy, fragmentSupportTextViewRateMeter,
          fragmentSupportTextViewReportABug, fragmentSupportTextViewSelectCurrency,
          fragmentSupportTextViewSignIn, fragmentSupportTextViewSurge, fragmentSupportTextViewWhatsapp,
          fragmentSupportTextViewWrongPrice);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full resource
    // name, in the form package:type/entry, so the message identifies which layout entry was
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means a caller never receives a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
