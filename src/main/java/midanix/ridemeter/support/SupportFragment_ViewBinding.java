/*
 * Wires a support screen's views to its fragment: two display fields are assigned, and fourteen
 * clickable views each forward a tap to a no-argument handler on the fragment. The constructor
 * must run against the inflated layout before any click can arrive. Each clickable view is kept in
 * its own field so that unbind can detach its listener. unbind reverses all of this once, nulling
 * the fragment's two fields and every stored view.
 */
package midanix.ridemeter.support;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import midanix.ridemeter.R;

public class SupportFragment_ViewBinding implements Unbinder {
  /**
   * This is the fragment that receives the bindings; it is null once unbind has run, which is how
   * a repeated unbind is detected.
   */
  private SupportFragment target;

  /**
   * Each view field below keeps one clickable view so unbind can remove the listener set on it;
   * the listener captures the fragment, so leaving it attached keeps the fragment reachable from
   * the view.
   */
  private View viewAboutMeterPro;

  private View viewSelectCurrency;

  private View viewOpenConsole;

  private View viewCallAnUber;

  private View viewDeleteRideHistory;

  private View viewFacebook;

  private View viewTwitter;

  private View viewContactUs;

  private View viewWrongPrice;

  private View viewReportABug;

  private View viewRateMeter;

  private View viewAboutMeter;

  private View viewJoinBeta;

  private View viewPrivacyPolicy;

  public SupportFragment_ViewBinding(final SupportFragment target, View source) {
    this.target = target;

    // view is reused for each clickable lookup, and its value is copied into a dedicated field
    // before the listener is set.
    View view;
    // These two are looked up without a type cast; a missing id throws with the field name in the
    // message.
    target.mActiveSubscriptionTextView = Utils.findRequiredView(source, R.id.fragment_support_text_view_active_subscription, "field 'mActiveSubscriptionTextView'");
    target.mActiveSubscriptionDivider = Utils.findRequiredView(source, R.id.fragment_support_text_view_active_subscription_divider, "field 'mActiveSubscriptionDivider'");
    // The description string names the handler, so a missing id fails with a message pointing at
    // that method.
    view = Utils.findRequiredView(source, R.id.fragment_support_text_view_about_meter_pro, "method 'onAboutMeterPro'");
    viewAboutMeterPro = view;
    // DebouncingOnClickListener ignores taps that arrive before it re-enables itself on the main
    // thread, so a fast double tap invokes the handler once; doClick only forwards to the
    // fragment.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // target is the final constructor parameter captured here, so each listener refers to the
        // fragment until unbind removes it.
        target.onAboutMeterPro();
      }
    });
    view = Utils.findRequiredView(source, R.id.fragment_support_text_view_select_currency, "method 'onSelectCurrencyClicked'");
    viewSelectCurrency = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSelectCurrencyClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.fragment_support_text_view_open_console, "method 'onOpenConsoleClicked'");
    viewOpenConsole = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOpenConsoleClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.fragment_support_text_view_call_an_uber, "method 'onCallUberClicked'");
    viewCallAnUber = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCallUberClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.fragment_support_delete_ride_history, "method 'onDeleteRideHistory'");
    viewDeleteRideHistory = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeleteRideHistory();
      }
    });
    view = Utils.findRequiredView(source, R.id.fragment_support_text_view_facebook, "method 'onFacebookClicked'");
    viewFacebook = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFacebookClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.fragment_support_text_view_twitter, "method 'onTwitterClicked'");
    viewTwitter = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTwitterClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.fragment_support_text_view_contact_us, "method 'onContactUsClicked'");
    viewContactUs = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onContactUsClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.fragment_support_text_view_wrong_price, "method 'onWrongPriceClicked'");
    viewWrongPrice = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onWrongPriceClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.fragment_support_text_view_report_a_bug, "method 'onBugReportClicked'");
    viewReportABug = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBugReportClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.fragment_support_text_view_rate_meter, "method 'onRateMeterClicked'");
    viewRateMeter = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRateMeterClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.fragment_support_text_view_about_meter, "method 'onAboutClicked'");
    viewAboutMeter = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAboutClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.fragment_support_join_beta, "method 'onBetaClicked'");
    viewJoinBeta = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBetaClicked();
      }
    });
    // This is the last of the fourteen click bindings; a new one needs its own field above and a
    // matching listener clear in unbind.
    view = Utils.findRequiredView(source, R.id.fragment_support_text_view_privacy_policy, "method 'onPrivacyPolicyClicked'");
    viewPrivacyPolicy = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPrivacyPolicyClicked();
      }
    });
  }

  /**
   * unbind cannot be repeated: the null check on target makes a second call throw instead of
   * silently succeeding.
   */
  @Override
  public void unbind() {
    SupportFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the per-field resets means the guard above trips on any later call.
    this.target = null;

    // Only these two bindings live on the fragment; the clickable views are held by this object
    // instead.
    target.mActiveSubscriptionTextView = null;
    target.mActiveSubscriptionDivider = null;

    // Removing each listener drops the anonymous class that captured the fragment, and nulling the
    // field then leaves this binding holding no views.
    viewAboutMeterPro.setOnClickListener(null);
    viewAboutMeterPro = null;
    viewSelectCurrency.setOnClickListener(null);
    viewSelectCurrency = null;
    viewOpenConsole.setOnClickListener(null);
    viewOpenConsole = null;
    viewCallAnUber.setOnClickListener(null);
    viewCallAnUber = null;
    viewDeleteRideHistory.setOnClickListener(null);
    viewDeleteRideHistory = null;
    viewFacebook.setOnClickListener(null);
    viewFacebook = null;
    viewTwitter.setOnClickListener(null);
    viewTwitter = null;
    viewContactUs.setOnClickListener(null);
    viewContactUs = null;
    viewWrongPrice.setOnClickListener(null);
    viewWrongPrice = null;
    viewReportABug.setOnClickListener(null);
    viewReportABug = null;
    viewRateMeter.setOnClickListener(null);
    viewRateMeter = null;
    viewAboutMeter.setOnClickListener(null);
    viewAboutMeter = null;
    viewJoinBeta.setOnClickListener(null);
    viewJoinBeta = null;
    viewPrivacyPolicy.setOnClickListener(null);
    viewPrivacyPolicy = null;
  }
}
