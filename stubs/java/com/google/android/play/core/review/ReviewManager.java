// Stand-in for the store review library (not the real one): written from the app's call sites only.
// Review manager: both flows complete at once and show nothing.
package com.google.android.play.core.review;

import android.app.Activity;
import n5.e_2;

public interface ReviewManager {
    /** A completed task whose result is a ReviewInfo. */
    e_2 requestReviewFlow();

    /** A completed task with no result; shows nothing. */
    e_2 launchReviewFlow(Activity activity, ReviewInfo reviewInfo);
}
