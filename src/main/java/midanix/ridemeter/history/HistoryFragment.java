/*
 * Shows saved trips in a pull-to-refresh list, and lets the user open a trip's detail or delete
 * the whole history. Trips are read from SQLite on a background thread by loader id 3.
 * onLoadFinished caches them in mTrips, and updateList pushes them into the adapter and stops the
 * spinner. mTrips survives view recreation, so a new view reuses the last load unless a preference
 * flag asks for a reload.
 */
package midanix.ridemeter.history;

import android.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import android.content.Context;
import android.content.DialogInterface;
import androidx.loader.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import midanix.ridemeter.R;
import midanix.ridemeter.base_fragment.MeterBaseFragment;
import midanix.ridemeter.events.BusProvider;
import midanix.ridemeter.history_detail.HistoryDetailFragment;
import midanix.ridemeter.item_decorators.SimpleDividerItemDecoration;
import midanix.ridemeter.models.Trip;
import midanix.ridemeter.select_currency.CurrencyRepository;
import midanix.ridemeter.sql.SqliteUtils;
import midanix.ridemeter.sql.TripDbHelper;
import midanix.ridemeter.utils.MigrateDb;
import midanix.ridemeter.utils.NavigationUtils;
import midanix.ridemeter.utils.SharedPreferencesUtils;

public class HistoryFragment extends MeterBaseFragment implements HistoryAdapter.Delegate, LoaderManager.LoaderCallbacks<List<Trip>> {

    /**
     * Static nested, so it keeps no implicit reference to a HistoryFragment.
     */
    public static class GetTrips extends AsyncTaskLoader<List<Trip>> {

        public GetTrips(Context context) {
            super(context);
        }

        /**
         * Runs off the main thread. It returns a new list in cursor order, which is empty when the
         * query yields no rows.
         */
        @Override
        public List<Trip> loadInBackground() {
            TripDbHelper tripDbHelper = new TripDbHelper(getContext());
            SQLiteDatabase db = tripDbHelper.getReadableDatabase();
            Cursor cursor = MigrateDb.getInstance().getTrips(getContext(), db);
            List<Trip> trips = new ArrayList<>();
            while (cursor.moveToNext()) {
                Trip trip = SqliteUtils.readTrip(cursor);
                trips.add(trip);
            }

            // Every row is already copied into Trip objects, so the list stays usable after the
            // cursor and database close.
            cursor.close();
            tripDbHelper.close();
            db.close();
            return trips;
        }
    }

    /**
     * Nothing in this class assigns these fields; they are only used after the ButterKnife.bind
     * call in onViewCreated.
     */
    RecyclerView mRecyclerView;
    SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Holds the last loaded trips; null until the first load finishes.
     */
    private List<Trip> mTrips;
    private Unbinder mUnbinder;
    private HistoryAdapter mAdapter;

    @Override
    public String getTagString() {
        return "history_fragment_tag";
    }

    @Override
    public String getToolBarTitle() {
        return getString(R.string.history);
    }

    @Override
    public boolean isHasOptionsMenu() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The currency code goes in as a string taken at creation, and getValue() must be non-null
        // here.
        mAdapter = new HistoryAdapter(CurrencyRepository.Companion.getInstance(requireActivity().getApplication()).getCurrency().getValue().getCurrencyCode(), this);
        // GetTrips does not override onStartLoading, so it loads only when forceLoad is called.
        getLoaderManager().initLoader(3, null, this).forceLoad();
    }

    @Override
    public Loader<List<Trip>> onCreateLoader(int id, Bundle args) {
        return new GetTrips(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_history_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recycler_view_with_refresh, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mUnbinder.unbind();
    }

    @Override
    public void onHistoryItemClicked(Trip trip) {
        HistoryDetailFragment historyDetailFragment = HistoryDetailFragment.newInstance(trip);
        NavigationUtils.replaceFragment(requireActivity().getSupportFragmentManager(), R.id.activity_main_container, historyDetailFragment, true);
    }

    // This list has no selection and its trips have no checkout link, so these do nothing.
    @Override
    public void onHistoryItemLongClicked(Trip trip) {
    }

    @Override
    public void onQRCodeClicked(Trip trip) {
    }

    @Override
    public void onLoadFinished(Loader<List<Trip>> loader, List<Trip> data) {
        mTrips = data;
        updateList();
    }

    @Override
    public void onLoaderReset(Loader<List<Trip>> loader) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.fragment_delete_history) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.delete)
                    .setMessage(R.string.delete_ride_history_message)
                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The rows are deleted and the saved history-list preference is
                            // blanked first. Only then does the reload run, so the empty result
                            // replaces the list on screen.
                            SqliteUtils.deleteHistory(getActivity());
                            SharedPreferences prefs = SharedPreferencesUtils.getPrefs(getActivity());
                            String historyListKey = HistoryFragment.this.getString(R.string.history_list);
                            prefs.edit().putString(historyListKey, "").apply();
                            updateHistory();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The event bus is registered only while the fragment is resumed; this call pairs with
        // register in onResume.
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        mUnbinder = ButterKnife.bind(this, v);

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        mSwipeRefreshLayout.setRefreshing(true);
                        updateHistory();
                    }
                }
        );

        boolean forceUpdate = SharedPreferencesUtils.shouldUpdateHistory(getActivity());
        //reuse the trips loaded before unless none exist yet or a history update was requested,
        //in which case reload them through the loader
        if (mTrips == null || forceUpdate) {
            updateHistory();
            // The flag is cleared right after the reload is requested, so the next view reuses
            // mTrips.
            SharedPreferencesUtils.updateHistory(getActivity(), false);
        } else {
            updateList();
        }
    }

    private void updateHistory() {
        // Reuses loader id 3 if the manager still holds it, and creates it otherwise. The forced
        // load then delivers its result through onLoadFinished.
        Loader loader = getLoaderManager().getLoader(3);
        if (loader == null) {
            loader = getLoaderManager().initLoader(3, null, this);
        }
        loader.forceLoad();
    }

    private void updateList() {
        // Passes an empty set as the second argument, redraws the whole list, and stops the
        // refresh spinner even when none was running.
        mAdapter.setData(mTrips, Collections.<Trip>emptySet());
        mAdapter.notifyDataSetChanged();
        mSwipeRefreshLayout.setRefreshing(false);
    }
}
