// Stand-in for the store review library (not the real one): written from the app's call sites only.
// Review flow info: a plain object with nothing in it.
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() {
    }
}
