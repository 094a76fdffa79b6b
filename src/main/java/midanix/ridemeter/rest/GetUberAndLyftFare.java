/*
 * Fetches Uber and Lyft fare info for a location and sends it to subscribers as a FareInfoEvent on
 * the event bus. A successful response is posted and then saved in shared preferences. A non-2xx
 * status or a network failure is logged to analytics, and onFail then posts the values saved by
 * the last successful response. Subscribers therefore get one event per call whether or not the
 * request succeeds. All calls share a single static Retrofit adapter.
 */
package midanix.ridemeter.rest;

import android.content.Context;
import android.location.Location;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import midanix.ridemeter.R;
import midanix.ridemeter.events.BusProvider;
import midanix.ridemeter.events.FareInfoEvent;
import midanix.ridemeter.models.RideService;
import midanix.ridemeter.utils.SharedPreferencesUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class GetUberAndLyftFare {
  private static final String API_URL = "https://api.farecheck.example";

  /**
   * Built once when the class loads and reused for every request, using Gson to map JSON bodies.
   */
  private static Retrofit restAdapter = new Retrofit.Builder()
      .baseUrl(API_URL)
      .addConverterFactory(GsonConverterFactory.create())
      .build();

  interface CityInfoService {

    /**
     * Sends the coordinates as lat and lon query parameters on the prices path.
     */
    @GET("/prices")
    Call<CityInfoResponse> getInfo(@Query("lat") double latitude, @Query("lon") double longitude);
  }

  /**
   * Gson fills these two fields from the JSON keys named lyft and uber.
   */
  private class CityInfoResponse {
    RideService lyft;
    RideService uber;
  }

  private static Retrofit getCityInfoAdapter() {
      return restAdapter;
  }

  /**
   * Returns at once; the request runs asynchronously and its result arrives in one of the two
   * callbacks below.
   */
  public static void grabLyftAndUberCity(Location location, final Context context) {
    getCityInfoAdapter().create(CityInfoService.class)
        .getInfo(location.getLatitude(), location.getLongitude())
        .enqueue(new Callback<CityInfoResponse>() {
          @Override
          public void onResponse(Call<CityInfoResponse> call, Response<CityInfoResponse> response) {
            if (response.isSuccessful()) {
              // The event is posted before caching, with uber as the first argument and lyft as
              // the second.
              BusProvider.getInstance().post(new FareInfoEvent(response.body().uber, response.body().lyft));

              // Cache the response for future reference
              SharedPreferencesUtils.saveGsonObject(context, R.string.shared_preferences_uber_service_cache_key, response.body().uber);
              SharedPreferencesUtils.saveGsonObject(context, R.string.shared_preferences_lyft_service_cache_key, response.body().lyft);
            } else {
              // A non-2xx status is logged and, like onFailure, falls back to the cached fares.
              Answers.getInstance().logCustom(new CustomEvent("api fail").putCustomAttribute("type", "prices"));
              onFail(context);
            }
          }

          @Override
          public void onFailure(Call<CityInfoResponse> call, Throwable throwable) {
            // Logs the throwable's message as a custom analytics attribute before falling back.
            Answers.getInstance().logCustom(new CustomEvent("retrofit").putCustomAttribute("throwable", throwable.getMessage()));
            onFail(context);
          }
        });
  }

  /**
   * Reads the two cache keys written in onResponse, so the event carries whatever fares the last
   * successful response stored.
   */
  private static void onFail(Context context) {
    // Check the cache to see if we have fare info
    RideService uberService = SharedPreferencesUtils.retreiveGsonObject(context, R.string.shared_preferences_uber_service_cache_key, RideService.class);
    RideService lyftService = SharedPreferencesUtils.retreiveGsonObject(context, R.string.shared_preferences_lyft_service_cache_key, RideService.class);
    BusProvider.getInstance().post(new FareInfoEvent(uberService, lyftService));
  }
}
