// Stand-in for the store review library (not the real one): written from the app's call sites only.
// Review manager: both flows complete at once and show nothing.
package com.google.android.play.core.review;

import android.app.Activity;
import com.google.android.gms.tasks.Task;

public interface ReviewManager {
    /** A completed task whose result is a ReviewInfo. */
    Task<ReviewInfo> requestReviewFlow();

    /** A completed task with no result; shows nothing. */
    Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo);
}
