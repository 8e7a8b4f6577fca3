/*
 * Province data with count and id; naming comes from the localized base.
 */
package com.lorlalor.radyokulesi.model;

public class Province extends BaseModelWithLocalizedName {

	int count, order, id;

	public int getCount() {
		return count;
	}

	public int getId() {
		return id;
	}
}
