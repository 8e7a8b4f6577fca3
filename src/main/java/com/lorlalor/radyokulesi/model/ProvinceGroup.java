/*
 * Named group of provinces; Gson fills the list from the "provs" key, so it stays null when
 * absent.
 */
package com.lorlalor.radyokulesi.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ProvinceGroup {

	int order, id;

	@SerializedName("provs")
	ArrayList<Province> provinces;
	private String name;

	public String getName() {
		return name;
	}

	public ArrayList<Province> getProvinces() {
		return provinces;
	}
}
