// Stand-in for the store's review SDK handle of a requested review flow.
package ru.rustore.sdk.review.model;

public final class ReviewInfo {
}
