/*
 * Creates fragments from a map of Class keys to Provider values. instantiate resolves the class
 * name, uses the matching provider when there is one, and otherwise falls back to
 * FragmentFactory's default reflective creation.
 */
package welritec.ui.di;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;

import java.util.Map;

import javax.inject.Provider;

import kotlin.jvm.internal.Intrinsics;

@SuppressWarnings("rawtypes")
public final class MapFragmentFactory extends FragmentFactory {
    private final Map creators;

    public MapFragmentFactory(Map creators) {
        super();
        Intrinsics.checkNotNullParameter(creators, "creators");
        this.creators = creators;
    }

    private Fragment instantiateSuper(ClassLoader classLoader, String className) {
        Fragment fragment = super.instantiate(classLoader, className);
        Intrinsics.checkNotNullExpressionValue(fragment, "super.instantiate(classLoader, className)");
        return fragment;
    }

    @Override
    public Fragment instantiate(ClassLoader classLoader, String className) {
        Intrinsics.checkNotNullParameter(classLoader, "classLoader");
        Intrinsics.checkNotNullParameter(className, "className");
        // The lookup uses the loaded Class object, so map keys must be the classes from this same
        // loader.
        Class fragmentClass = FragmentFactory.loadFragmentClass(classLoader, className);
        Intrinsics.checkNotNullExpressionValue(fragmentClass, "loadFragmentClass(classLoader, className)");
        Provider creator = (Provider) this.creators.get(fragmentClass);
        // Unmapped classes take the default path, for example a fragment that is absent from
        // creatorsMap.
        if (creator == null) {
            return instantiateSuper(classLoader, className);
        }
        Object object = creator.get();
        // Throws if the provider returned null; a value that is not a Fragment fails the cast
        // below.
        Intrinsics.checkNotNullExpressionValue(object, "creator.get()");
        return (Fragment) object;
    }
}
