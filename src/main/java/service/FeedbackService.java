package service;

import retrofit2.http.Headers;
import retrofit2.http.POST;

import de.fraunhofer.fokus.android.telderio.spell.Feedback;

import io.reactivex.Completable;

import retrofit2.http.Body;

public abstract interface FeedbackService
{
    /**
     * The path "response" matches a protected pattern registered in ContentClient. Keep the two in
     * step.
     */
    @Headers("Content-Type: application/vnd.kwrn.v2+json")
    @POST("response")
    public abstract Completable postResponse(@Body Feedback paramFeedback);
}
