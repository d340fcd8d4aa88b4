package service;

import aa.k_2;
import aa.o_2;

import de.fraunhofer.fokus.android.telderio.spell.Feedback;

public abstract interface FeedbackService
{
    /**
     * The path "response" matches a protected pattern registered in ContentClient. Keep the two in
     * step.
     */
    @k_2("Content-Type: application/vnd.kwrn.v2+json")
    @o_2("response")
    public abstract s7.a_2 postResponse(@aa.a_2 Feedback paramFeedback);
}
