/*
 * Static lookups mapping a name to an int; each ignores its argument and returns 0.
 */
package io.almezo.utils;

public class CategoryUtils {
    public static int GetDefaultLogo(String categoryName) {
        return 0;
    }

    public static int GetDefaultLogoWithDisplayName(String categoryName) {
        return 0;
    }

    public static int GetIcon(String name){
        return 0;
    }
}
