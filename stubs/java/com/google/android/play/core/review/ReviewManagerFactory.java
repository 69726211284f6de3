// Stand-in for the store review library (not the real one): written from the app's call sites only.
// Creates the stand-in review manager, which completes at once and shows nothing.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import n5.e_2;

public final class ReviewManagerFactory {
    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new ReviewManager() {
            @Override
            public e_2 requestReviewFlow() {
                return new e_2(new ReviewInfo());
            }

            @Override
            public e_2 launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                return new e_2(null);
            }
        };
    }
}
