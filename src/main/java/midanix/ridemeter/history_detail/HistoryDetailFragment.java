/*
 * Shows one recorded trip: a fare breakdown in a bottom sheet, the route on a map, and menu
 * actions to email a receipt or choose a payment option. newInstance stores the Trip as a
 * parcelable argument, onCreate reads it back into mTrip, and the price sheet, map callback, menu
 * handler and receipt dialog all read that field. onViewCreated binds the views through
 * ButterKnife, fills the price sheet at once, defers the bottom-sheet peek sizing to the first
 * pre-draw pass, and adds a map fragment whose ready callback draws the route. onDestroyView
 * releases the bindings made in onViewCreated.
 */
package midanix.ridemeter.history_detail;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.List;

import midanix.ridemeter.MainActivity;
import midanix.ridemeter.R;
import midanix.ridemeter.base_fragment.MeterBaseFragment;
import midanix.ridemeter.models.Fare;
import midanix.ridemeter.models.Loc;
import midanix.ridemeter.models.Trip;
import midanix.ridemeter.pro.InAppPurchaseUtil;
import midanix.ridemeter.managesubscription.ManageSubscriptionFragment;
import midanix.ridemeter.rest.PostReceipt;
import midanix.ridemeter.utils.CostUtils;
import midanix.ridemeter.utils.DialogUtils;
import midanix.ridemeter.utils.NavigationUtils;
import midanix.ridemeter.utils.SharedPreferencesUtils;
import midanix.ridemeter.common.util.TripExtensionsKt;
import midanix.ridemeter.common.util.Utils;

public class HistoryDetailFragment extends MeterBaseFragment {
    /**
     * Argument key shared by newInstance, which writes the trip, and onCreate, which reads it
     * back; both must use this same key.
     */
    private static final String KEY_RIDE = "ride_key";
    /**
     * Null until onCreate runs; after that, every cost figure, the map route and the receipt come
     * from this one trip.
     */
    private Trip mTrip;

    /**
     * These view fields are assigned by the binding in onViewCreated and set to null in
     * onDestroyView, so they can only be used between those two calls.
     */
    View mBottomSheet;

    TextView mTextViewFareTotal;

    TextView mTextViewTime;

    TextView mTextViewMinuteRate;

    TextView mTextViewDistance;

    TextView mTextViewDistanceRate;

    TextView mTextViewDistanceUnit;

    TextView mTextViewBaseFare;

    TextView mTextViewFees;

    TextView mTextViewTimeCost;

    TextView mTextViewDistanceCost;

    TextView mTextViewStatus;

    LinearLayout mLinearLayoutDistanceTime;

    Button mButtonSurgeMultiplier;
    private Unbinder mUnbinder;

    /**
     * The trip travels in the arguments bundle, so a fragment the framework recreates (for example
     * after rotation) still finds it in onCreate.
     */
    @NonNull
    public static HistoryDetailFragment newInstance(Trip trip) {
        final Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_RIDE, trip);
        final HistoryDetailFragment historyDetailFragment = new HistoryDetailFragment();
        historyDetailFragment.setArguments(bundle);
        return historyDetailFragment;
    }

    /**
     * The surge text from Utils.format2Decimals is placed into the surge_button_label format
     * string, then the button is invalidated so it redraws with the new label.
     */
    private void setSurgeButtonLabel(final float surge) {
        //Set button surge multiplier
        final String format2Decimals = Utils.format2Decimals(surge);
        final String label = String.format(getString(R.string.surge_button_label), format2Decimals);
        mButtonSurgeMultiplier.setText(label);
        mButtonSurgeMultiplier.invalidate();
    }


    /**
     * Grows the current peek height by the heights of the fare total and the distance/time row, so
     * the collapsed sheet also shows those rows; e.g. peek 100 px, total 60 px and row 80 px give
     * 240 px. The heights read 0 before layout, which is why this runs from a pre-draw listener,
     * and each call adds again, so it must run only once per view.
     */
    private void setUpBottomSheet() {
        final BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(mBottomSheet);
        bottomSheetBehavior.setPeekHeight(bottomSheetBehavior.getPeekHeight() + mTextViewFareTotal.getHeight());
        bottomSheetBehavior.setPeekHeight(bottomSheetBehavior.getPeekHeight() + mLinearLayoutDistanceTime.getHeight());
    }

    /**
     * Fills the rate lines from the trip's Fare, then the derived distance, elapsed time, time
     * cost and distance cost. The total is not the sum of the lines shown: it comes from
     * CostUtils.getCost together with the user's minimum-fare setting.
     */
    private void setUpPriceSheet() {
        final Fare fareInfo = mTrip.getFareInfo();

        mTextViewMinuteRate.setText(Utils.formatCurrency(fareInfo.getMinuteRate(), getActivity()));
        mTextViewDistanceRate.setText(Utils.formatCurrency(fareInfo.getDistanceRate(), getActivity()));
        // The Fare's metric flag picks the unit label, and the same flag drives the meter
        // conversion a few lines below, so the label and the number stay in step.
        mTextViewDistanceUnit.setText(getString(fareInfo.getMetric() ? R.string.metric_unit : R.string.emperial_unit));
        mTextViewBaseFare.setText(Utils.formatCurrency(fareInfo.getBase(), getActivity()));
        mTextViewFees.setText(Utils.formatCurrency(fareInfo.getSafeRideFee(), getActivity()));

        final float distance = CostUtils.metersToMilesOrKiloMeters(mTrip.getMeters(), fareInfo.getMetric());
        final float timeCost = CostUtils.getTimeCost(fareInfo, mTrip.getStartDate(), mTrip.getEndDate());
        final float distanceCost = CostUtils.getDistanceCost(fareInfo, mTrip.getMeters());
        // onOptionsItemSelected makes this same call for the payment amount, so the shown total
        // and the charged total agree while the minimum-fare setting is unchanged.
        final float totalCost = CostUtils.getCost(mTrip, SharedPreferencesUtils.getMinimumFareEnabled(getActivity())).getTotalCost();

        mTextViewDistance.setText(Utils.format1Decimals(distance));
        mTextViewTime.setText(Utils.formatSeconds(CostUtils.getSeconds(mTrip.getStartDate(), mTrip.getEndDate())));

        mTextViewDistanceCost.setText(Utils.formatCurrency(distanceCost, getActivity()));
        mTextViewTimeCost.setText(Utils.formatCurrency(timeCost, getActivity()));

        mTextViewFareTotal.setText(Utils.formatCurrency(totalCost, getActivity()));
        setSurgeButtonLabel(fareInfo.getSurge());
    }

    @Override
    public String getTagString() {
        return "history_detail_fragment_tag";
    }

    @Override
    public String getToolBarTitle() {
        return getString(R.string.history_detail);
    }

    @Override
    public boolean isDisplayHomeAsUpEnabled() {
        return true;
    }

    /**
     * getArguments() is null unless the fragment came from newInstance (or had arguments set some
     * other way), so building it with the bare constructor would fail here.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTrip = getArguments().getParcelable(KEY_RIDE);
    }

    /**
     * The receipt and credit-card items inflated here are handled in onOptionsItemSelected.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_history_detail_menu, menu);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history_detail, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding after the view is destroyed drops the references to the old views; a second
        // call with no new bind in between throws, because the binding clears its target.
        mUnbinder.unbind();
    }

    /**
     * Receipt opens the email dialog. Credit card recomputes the total just as the price sheet
     * does and passes it to the payment chooser, which needs the host to be MainActivity. Any
     * other item falls through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.fragment_history_detail_receipt) {
                showEmailDialog();
                return true;

        } else if (item.getItemId() == R.id.fragment_history_detail_credit_card) {
                final boolean isMinimumFareEnabled = SharedPreferencesUtils.getMinimumFareEnabled(getActivity());
                DialogUtils.showPaymentChoice((MainActivity) getActivity(), CostUtils.getCost(mTrip, isMinimumFareEnabled).getTotalCost());
                return true;

        } else {
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mUnbinder = ButterKnife.bind(this, view);
        // The listener fires just before the first draw, when the bound views already have
        // measured heights, so the peek height can be computed from them.
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                setUpBottomSheet();
                // The listener removes itself, so the peek height is increased only once;
                // returning true lets that frame draw.
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
        // The text is set before the first layout, so the heights read later in the pre-draw pass
        // already account for the filled-in values.
        setUpPriceSheet();

        // A new map fragment is added to this fragment's own map container each time the view is
        // created; the map loads asynchronously.
        final SupportMapFragment mapFragment = new SupportMapFragment();
        getFragmentManager().beginTransaction().add(R.id.fragment_history_detail_map_container, mapFragment, "map_frag").commit();
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                final Activity activity = getActivity();
                // The callback may arrive after the fragment has been detached, and then
                // getActivity() is null; drawing is skipped in that case.
                if (activity == null) {
                    return;
                }
                final MainActivity mainActivity = (MainActivity) activity;
                // The my-location layer is turned on only when MainActivity reports location
                // permissions.
                if (mainActivity.hasLocationPermissions()) {
                    googleMap.setMyLocationEnabled(true);
                }
                final List<Loc> locations = TripExtensionsKt.getLocations(mTrip);
                // A trip with no recorded points leaves the map with no markers and no camera
                // move.
                if (locations == null || locations.isEmpty()) {
                    return;
                }

                final int polyColor = ContextCompat.getColor(getActivity(), R.color.polyline_blue);

                final PolylineOptions rectOptions = new PolylineOptions();
                rectOptions.geodesic(true);
                rectOptions.color(polyColor);


                final LatLngBounds.Builder latLngBuilder = new LatLngBounds.Builder();

                // Each point goes both into the polyline and into the bounds, so the camera fit
                // covers the whole route.
                for (Loc loc : locations) {
                    final LatLng latLng = new LatLng(loc.getLat(), loc.getLon());
                    rectOptions.add(latLng);
                    latLngBuilder.include(latLng);
                }

                // The first and last points become the start and destination markers; a trip with
                // a single point puts both markers on the same spot.
                final Loc firstLoc = locations.get(0);
                final LatLng start = new LatLng(firstLoc.getLat(), firstLoc.getLon());

                final Loc lastLoc = locations.get(locations.size() - 1);
                final LatLng end = new LatLng(lastLoc.getLat(), lastLoc.getLon());

                final MarkerOptions markerOptionsStart = new MarkerOptions();
                markerOptionsStart.title("Start Location");
                markerOptionsStart.position(start);
                markerOptionsStart.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_orig_asset));
                googleMap.addMarker(markerOptionsStart);
                final MarkerOptions markerOptionsEnd = new MarkerOptions();
                markerOptionsEnd.title("Destination");
                markerOptionsEnd.position(end);
                markerOptionsEnd.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_destination));
                googleMap.addMarker(markerOptionsEnd);

                // 52 dp converted to pixels and used as padding around the bounds; e.g. at density
                // 2.0 this is 104 px after the int cast.
                final float bottom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52f, getResources().getDisplayMetrics());
                googleMap.addPolyline(rectOptions);
                // newLatLngBounds throws IllegalStateException if the map has not been laid out
                // yet; the route stays drawn, and the failure is logged to Answers together with
                // the number of points.
                try {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBuilder.build(), (int) bottom));
                } catch (IllegalStateException e) {
                    Answers.getInstance().logCustom(new CustomEvent("hist detail animate camera").putCustomAttribute("loc_size", locations.size()));
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Asks for an email address. Send posts the receipt for mTrip only when Meter Pro is enabled;
     * otherwise it opens the subscription screen in the main container and the typed address is
     * not used.
     */
    private void showEmailDialog() {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.alert_dialog_edit_text, null, false);
        final EditText editText = (EditText) view.findViewById(R.id.alert_dialog_edit_text);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.send_receipt);
        builder.setMessage(R.string.enter_email);
        builder.setView(view);
        builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (InAppPurchaseUtil.Companion.getInstance().isMeterProEnabled().getValue()) {
                    final String email = editText.getText().toString();
                    PostReceipt.postReceipt(mTrip, email, SharedPreferencesUtils.getMinimumFareEnabled(getActivity()));
                } else {
                    NavigationUtils.replaceFragment(requireActivity().getSupportFragmentManager(), R.id.activity_main_container, new ManageSubscriptionFragment(), true);
                }
            }
        });
        // A null listener means Cancel only dismisses the dialog.
        builder.setNegativeButton(R.string.cancel, null);
        final AlertDialog alertDialog = builder.create();
        // Set before show() so the keyboard opens together with the dialog, ready for typing the
        // address.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        alertDialog.show();
    }
}
