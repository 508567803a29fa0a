package com.google.android.play.core.review;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play in-app review (not served): requestReviewFlow hands out a ReviewInfo;
 * launchReviewFlow shows a plain review dialog and its Task completes when the user leaves it,
 * whether or not a review was given.
 */
public class ReviewManager {

    ReviewManager() {
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return Tasks.forResult(new ReviewInfo());
    }

    /**
     * reviewInfo is ignored here, while Play's own flow is launched from it.
     */
    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()))
                .setMessage("Rate this app")
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnDismissListener(d -> source.trySetResult(null));
        dialog.show();
        return source.getTask();
    }
}
