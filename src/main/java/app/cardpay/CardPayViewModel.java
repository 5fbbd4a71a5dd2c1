/*
 * Joins CardPayActions and CardPayView into one view model type.
 */
package app.cardpay;

public interface CardPayViewModel extends CardPayActions, CardPayView {
}
