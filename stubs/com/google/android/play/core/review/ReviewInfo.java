package com.google.android.play.core.review;

/**
 * Stand-in for Play in-app review (not served): the ticket of one review flow, made by
 * ReviewManager.requestReviewFlow.
 */
public class ReviewInfo {

    ReviewInfo() {
    }
}
