// Stand-in for the SDN controller SDK: com.hp.util.ResourceUtils.
package com.hp.util;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Resource helpers.
 */
public final class ResourceUtils {

    private ResourceUtils() {
    }

    /**
     * Returns the resource bundle that lives next to the class: base name
     * {@code <package of c>.<baseName>}, the default locale, loaded by the class's own class
     * loader. For example (AppResource, "AuditLogMsg") reads
     * com/hp/sdn/app/sentinel/rs/resource/AuditLogMsg.properties.
     *
     * @throws java.util.MissingResourceException if no such bundle exists
     */
    public static ResourceBundle getBundledResource(Class<?> c, String baseName) {
        return ResourceBundle.getBundle(c.getPackage().getName() + "." + baseName,
                Locale.getDefault(), c.getClassLoader());
    }
}
