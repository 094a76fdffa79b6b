/*
 * Sends a trip to the receipt endpoint with the device's language, currency code and time zone ID
 * plus the given email and min-fare flag. The work runs on a new thread that reads these locale
 * values, builds the request and enqueues it. The HTTP call itself then runs asynchronously
 * through Retrofit. A non-2xx response or a network failure posts PostReceiptFailed and logs an
 * analytics event. A successful response posts nothing.
 */
package midanix.ridemeter.rest;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.TimeZone;

import midanix.ridemeter.events.BusProvider;
import midanix.ridemeter.events.PostReceiptFailed;
import midanix.ridemeter.models.Trip;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class PostReceipt {
  private static final String API_URL = "https://api.farecheck.example";

  private static Retrofit restAdapter = new Retrofit.Builder()
      .baseUrl(API_URL)
      .addConverterFactory(GsonConverterFactory.create())
      .build();

  interface ReceiptService {

    /**
     * The trip is serialized by Gson as the JSON body, and every other argument goes out as a
     * query parameter.
     */
    @POST("/sendreciept")
    Call<ReceiptResponse> postRawJson(@Body Trip trip, @Query("locale") String locale,
                                   @Query("currency") String currency, @Query("email") String email,
                                   @Query("useMinFare") boolean receiptCheck,
                                   @Query("timeZone") String timeZone);
  }

  private class ReceiptResponse {
  }


  /**
   * Returns right after starting the thread, and callers learn of a failure only through the
   * PostReceiptFailed event.
   */
  public static void postReceipt(final Trip trip, final String email, final boolean useMinFare) {
    Thread thread = new Thread(new Runnable(){
      @Override
      public void run(){
        ReceiptService taskService = restAdapter.create(ReceiptService.class);

        // Language code only, such as "en", without the country part.
        String locale = Locale.getDefault().getLanguage();
        // Currency code of the default locale's currency format, for example "USD" under an en-US
        // locale.
        String currency = NumberFormat.getCurrencyInstance().getCurrency().getCurrencyCode();

        // Time zone ID such as "Europe/Paris", taken from the device default.
        taskService.postRawJson(trip, locale, currency, email, useMinFare, TimeZone.getDefault().getID())
            .enqueue(new Callback<ReceiptResponse>() {
              @Override
              public void onResponse(Call<ReceiptResponse> call, Response<ReceiptResponse> response) {
                // A 2xx response needs no action; only a failure is reported to subscribers.
                if (!response.isSuccessful()) {
                  BusProvider.getInstance().post(new PostReceiptFailed());

                  Answers.getInstance().logCustom(new CustomEvent("api fail").putCustomAttribute("type", "receipt"));
                }
              }

              @Override
              public void onFailure(Call<ReceiptResponse> call, Throwable throwable) {
                Answers.getInstance().logCustom(new CustomEvent("retrofit").putCustomAttribute("throwable", throwable.getMessage()));
                BusProvider.getInstance().post(new PostReceiptFailed());
              }
            });

      }
    });

    thread.start();
  }
}
