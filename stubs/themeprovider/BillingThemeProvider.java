// Stand-in for the store's billing SDK theme callback (BillingHelper.ThemeProvider implements it).
package themeprovider;

import theme.BillingTheme;

public interface BillingThemeProvider {
    BillingTheme getTheme();
}
