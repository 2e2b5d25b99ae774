package io.almezo.utils;

/**
 * Every method returns 0 for any name, null included.
 */
public class CategoryUtils {
    public static int GetDefaultLogo(String categoryName) {
        int logo = 0;
        return logo;
    }

    public static int GetDefaultLogoWithDisplayName(String categoryName) {
        int logo = 0;
        return logo;
    }

    public static int GetIcon(String name){
        int res = 0;
        return res;
    }
}
