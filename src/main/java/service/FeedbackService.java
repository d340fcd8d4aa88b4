package service;

import retrofit2.http.Headers;
import retrofit2.http.POST;

import de.fraunhofer.fokus.android.telderio.spell.Feedback;
import de.fraunhofer.fokus.android.telderio.spell.Response;

import io.reactivex.Completable;

import retrofit2.http.Body;
import retrofit2.http.Path;

public abstract interface FeedbackService
{
    /**
     * The path "response" matches a protected pattern registered in ContentClient. Keep the two in
     * step.
     */
    @Headers("Content-Type: application/vnd.kwrn.v2+json")
    @POST("response")
    public abstract Completable postResponse(@Body Feedback feedback);

    /**
     * The survey answers about an alert (spell/ui/ExtensionView), posted to the alert's response
     * path, which ContentClient lists among the protected paths it signs. Keep the two in step.
     */
    @Headers("Content-Type: application/vnd.kwrn.v2+json")
    @POST("incidents/{incident}/{alert}/response")
    public abstract Completable postResponse(@Path("incident") String incident, @Path("alert") String alert,
                                             @Body Response response);
}
