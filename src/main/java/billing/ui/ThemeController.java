/*
 * Maps the optional theme settings to a palette variant and reports whether the feature is on. It
 * reads the cached config entry from a config object that is fetched once, in the constructor.
 */
package billing.ui;

import cache.CacheHolder;
import config.AppConfig;
import entry.CacheEntry;
import ie.k_2;
import mode.ThemeMode;
import palette.ThemeVariant;
import pay.PayModule;
import provider.ThemeProvider;
import settings.ThemeSettings;

public final class ThemeController implements ThemeProvider {
    public final ThemeSettings settings;
    public final AppConfig dataStore;

    public ThemeController(ThemeSettings themeSettings) {
        this.settings = themeSettings;
        k_2 holder = PayModule.instanceHolder;
        // The config is read from the component at construction, so a later change to what the
        // component returns goes unseen.
        this.dataStore = PayModule.PayModuleComponent.getComponent().getConfig();
    }

    @Override
    public final boolean isSupported() {
        return true;
    }

    @Override
    public final ThemeVariant getTheme() {
        ThemeSettings themeSettings = this.settings;
        // Null settings or a null mode both give a null theme.
        ThemeMode mode = themeSettings != null ? themeSettings.getMode() : null;
        if (mode == null) {
            return null;
        }
        switch (mode) {
            case Light:
                return ThemeVariant.LIGHT;
            case Dark:
                // Dark mode maps to NIGHT_BLUE, not to a variant named dark.
                return ThemeVariant.NIGHT_BLUE;
            default:
                return null;
        }
    }

    @Override
    public final boolean isEnabled() {
        // The entry is read under the holder's lock, and the lock is released before its flag is
        // checked. A null entry counts as disabled.
        CacheHolder cacheHolder = this.dataStore.cache;
        CacheEntry cacheEntry;
        synchronized (cacheHolder) {
            cacheEntry = cacheHolder.entry;
        }
        return cacheEntry != null && cacheEntry.enabled;
    }
}
