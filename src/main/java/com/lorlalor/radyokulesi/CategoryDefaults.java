/*
 * Constants for the default brand and a market URL, here null.
 */
package com.lorlalor.radyokulesi;

public final class CategoryDefaults {
    public static final AppUtils.Brand defaultBrand = AppUtils.Brand.CAT;
    public static final String marketUrl = null;
}
