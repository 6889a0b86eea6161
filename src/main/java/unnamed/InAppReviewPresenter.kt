/*
 * Requests a review flow from Play's review manager and launches it on the same activity only when
 * the request succeeds.
 */
package unnamed

import android.app.Activity
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory

/**
 * Asks Google Play for its in-app review card; when Play can't show one, nothing is shown.
 */
class InAppReviewPresenter(private val activity: Activity) {
    private val manager: ReviewManager = ReviewManagerFactory.create(activity)

    fun requestReview() {
        // launchReviewFlow needs the ReviewInfo this request returns, so it runs inside the
        // completion callback.
        manager.requestReviewFlow().addOnCompleteListener { request ->
            if (request.isSuccessful) manager.launchReviewFlow(activity, request.result)
        }
    }
}
