/*
 * Shows two kinds of dialog: a Google Play Services error dialog wrapped in a fragment, and a list
 * for choosing between two payment options. Picking an option starts a transaction only while the
 * pro subscription is active; otherwise the subscription screen replaces the main container's
 * content instead.
 */
package midanix.ridemeter.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;

import com.google.android.gms.common.ErrorDialogFragment;
import com.google.android.gms.common.GoogleApiAvailability;

import midanix.ridemeter.MainActivity;
import midanix.ridemeter.R;
import midanix.ridemeter.pro.InAppPurchaseUtil;
import midanix.ridemeter.managesubscription.ManageSubscriptionFragment;

public class DialogUtils {

	public static void showErrorDialog(Activity activity, FragmentManager fm, int errorCode)
	{
		// Show the appropriate error dialog from Google Play Services.
		Dialog d = GoogleApiAvailability.getInstance().getErrorDialog(activity, errorCode, 1001);
		ErrorDialogFragment df = ErrorDialogFragment.newInstance(d);
		df.show(fm, "errordialog");
	}

	public static void showPaymentChoice(final MainActivity mainActivity, final float totalCost) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
		builder.setTitle(R.string.pick_payment_method)
				.setItems(new CharSequence[]{"Square", "PayPal Here"}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The subscription state is read when an option is tapped, not when the
						// dialog opens.
						if (InAppPurchaseUtil.Companion.getInstance().isMeterProEnabled().getValue()) {
							// which is the tapped item's index, so the first entry passes true and
							// the second passes false.
							mainActivity.startTransaction(totalCost, which == 0);
						} else {
							NavigationUtils.replaceFragment(mainActivity.getSupportFragmentManager(), R.id.activity_main_container, new ManageSubscriptionFragment(), true);
						}
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
