package midanix.ridemeter.rest;

import midanix.ridemeter.models.Trip;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Posts a trip as JSON to the new-trips endpoint on a shared static Retrofit adapter. Both
 * callbacks are empty, so the outcome is never reported.
 */
public class PostTrip {
  private static final String API_URL = "https://api.farecheck.example";

  private static Retrofit restAdapter = new Retrofit.Builder()
      .baseUrl(API_URL)
      .addConverterFactory(GsonConverterFactory.create())
      .build();

  interface TripService {

    @POST("/trips/new")
    Call<TripResponse> postRawJson(@Body Trip trip);
  }

  private class TripResponse {
  }


  /**
   * Enqueues the request and returns at once, without a retry and without anything to wait on.
   */
  public static void postTrip(final Trip trip) {
    TripService taskService = restAdapter.create(TripService.class);
    taskService.postRawJson(trip)
        .enqueue(new Callback<TripResponse>() {
          @Override
          public void onResponse(Call<TripResponse> call, Response<TripResponse> response) {
          }

          @Override
          public void onFailure(Call<TripResponse> call, Throwable throwable) {
          }
        });
  }
}
