/*
 * Toggles a PreferenceScreen's bottom divider by calling its showBottomDivider(boolean) method,
 * which is found once by reflection when the class loads.
 */
package app.brimetor;

import java.lang.reflect.Method;

public class PreferenceScreenHelper {
    static Class preferenceScreenClass = Reflection.forName("android.preference.PreferenceScreen");
    static Method showBottomDividerMethod = Reflection.getMethod(preferenceScreenClass, "showBottomDivider", boolean.class);

    public static void setShowBottomDivider(Object preferenceScreen, boolean showBottomDivider) {
        Reflection.invokeMethod(preferenceScreen, showBottomDividerMethod, showBottomDivider);
    }
}
