// Stand-in for the store's billing SDK theme of its payment screens.
package theme;

public enum BillingTheme { Light, Dark }
