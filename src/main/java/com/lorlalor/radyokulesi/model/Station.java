/*
 * Holds one radio station as read by Gson and derives display data from it on demand. Genre ids
 * become BasicTag objects, which look up their Tag through DataManager for names and colored
 * labels. The province name is fetched once through DataManager and cached. The optional extras
 * map drives the streaming-method and high-bitrate hints. Several values are computed on first use
 * and kept in fields, so they reflect the lookups made at that moment.
 */
package com.lorlalor.radyokulesi.model;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.lorlalor.radyokulesi.CategoryDefaults;
import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.DataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class Station extends BaseModel {
	/**
	 * Province id that marks a station without a province; getProvinceName then caches null.
	 */
	public static final int STATION_NO_PROVINCE = -1;
	public static final int STATION_STREAMING_METHOD_NO_PREFERENCE = 1;
	public static final int STATION_STREAMING_METHOD_STANDARD_EXOPLAYER = 5;
	/**
	 * Sentinel that separates "not looked up yet" from a cached null province name; it is compared
	 * with equals.
	 */
	private static final String unsetCachedProvinceName = "-";
	/**
	 * The brand picks the base URL once; the placeholders take the station id, then a logo file
	 * name (see getLogoUrl).
	 */
	private static final String IMAGES_BASE_URL =
			CategoryDefaults.defaultBrand == AppUtils.Brand.CAT ? "https://img-cat.example/img/%d/%s" :
					"https://img.example/img/%d/%s";
	@SerializedName("hits")
	int hitCount;
	@SerializedName("new")
	int isNew;
	@SerializedName("hidden")
	boolean isHidden;
	@SerializedName("tags")
	private ArrayList<Integer> genreIds;
	/**
	 * Filled from genreIds by initGenres when first needed.
	 */
	private ArrayList<BasicTag> genres;
	private int id;
	private String name;
	private String url;
	private String urlAlt;
	private HashMap<String, Object> extras;
	@SerializedName("prov")
	private int provinceId;
	private String mCachedProvinceName = unsetCachedProvinceName;
	/**
	 * Stays -1 until setPopularityOrder assigns a rank.
	 */
	private int popularityOrder = -1;
	private String mCachedNormalizedName = null;

	public Station() {

	}

	public Station(String url) {
		this.url = url;
	}

	/**
	 * Tries to find station at index of the list. If cannot be found, go find and return it
	 *
	 * @param stationList the list to try find the station
	 * @return the index of the station in stationList; if not found, -1
	 */
	public int findIndexInList(ArrayList<Station> stationList) {
		if (stationList != null) {
			// indexOf relies on equals, which Station does not override, so this matches only this
			// same object; the loop below then matches by id.
			int list_index = stationList.indexOf(this);
			if (list_index != -1) {
				return list_index;
			}
			// If that fails, go find it.
			for (Station station : stationList) {
				if (station.getId() == id) {
					// Returns the position of the first station with the same id, found by a
					// second indexOf scan.
					return stationList.indexOf(station);
				}
			}
		}
		return -1;
	}

	public String getCachedNormalizedName() {
		if (mCachedNormalizedName == null) {
			// Lowercases with the default locale, then strips diacritics. The name must be
			// non-null, and the result is cached, so a later setName is not reflected.
			mCachedNormalizedName = AppUtils.stripDiacritics(getName().toLowerCase());
		}
		return mCachedNormalizedName;
	}

	public ArrayList<BasicTag> getGenres() {
		if (genres == null) initGenres();
		return genres;
	}

	public Integer getHitCount() {
		return hitCount;
	}

	public int getId() {
		return id;
	}

	public String getLogoUrl(String logoName) {
		return String.format(Locale.US, IMAGES_BASE_URL, id, logoName);
	}

	public String getName() {
		return name;
	}

	public int getPopularityOrder() {
		return popularityOrder;
	}

	public int getProvinceId() {
		return provinceId;
	}

	public String getProvinceName() {
		// If a province id is set but the lookup finds nothing, the sentinel stays, so this call
		// returns "-" and the next call looks up again.
		if (!unsetCachedProvinceName.equals(mCachedProvinceName)) {
			return mCachedProvinceName;
		} else if (provinceId != STATION_NO_PROVINCE) {
			BaseModelWithLocalizedName province = DataManager.getProvinceById(provinceId);
			if (province != null) {
				mCachedProvinceName = province.getName();
			}
		} else {
			mCachedProvinceName = null;
		}
		return mCachedProvinceName;
	}

	public int getStreamingMethodOverrideType() {
		// First, we check if we have any extra data.
		if (extras != null) {
			// First, read stream overriding method if we have one.
			Object stream_override_type_object = extras.get("smo");
			// An "smo" entry in extras wins over the URL check, even when it cannot be parsed.
			if (stream_override_type_object != null) {
				int stream_override_type = STATION_STREAMING_METHOD_NO_PREFERENCE;
				// A non-String value makes the cast throw and a non-numeric string makes parsing
				// throw; both are logged and fall back to no preference. For example, "5" gives 5.
				try {
					stream_override_type = Integer.valueOf((String) stream_override_type_object);
				} catch (Exception ignored) {
					AppUtils.logError("Error while getting smo from extras. Erroneous value " + stream_override_type_object);
				}
				return stream_override_type;
			}
		}
		// The url must be non-null here. Only a URL ending in .m3u8, optionally followed by one
		// slash, gets the ExoPlayer hint; a query string after the extension does not match.
		if (url.endsWith(".m3u8") || url.endsWith(".m3u8/")) {
			// HLS streams get a hint to use ExoPlayer.
			return STATION_STREAMING_METHOD_STANDARD_EXOPLAYER;
		}

		return STATION_STREAMING_METHOD_NO_PREFERENCE;
	}

	public String getUrl() {
		return url;
	}

	public boolean hasGenre(int genreId) {
		// genreIds must be set; autoboxing lets contains compare by value.
		return genreIds.contains(genreId);
	}

	public boolean hasLongGenreLine() {
		// Three or more genre ids count as a long line.
		return genreIds.size() >= 3;
	}

	public void initGenres() {
		if (genreIds == null) {
			throw new AssertionError("Station tried to init genres, while its genreIds are not set.");
		}
		// Each call rebuilds the list, replacing the previous BasicTag instances and their cached
		// spannables.
		genres = new ArrayList<>();
		for (int id : genreIds) {
			BasicTag tag = new BasicTag(id);
			genres.add(tag);
		}
	}

	public boolean isFavorite(Context context) {
		return LocalDataManager.isFavorite(context, id);
	}

	/**
	 * Very high bitrate check is done by using "vhb" optional component.
	 *
	 * @return Whether the station has very high bitrate or not. False if "vhb" component can't be found.
	 */
	public boolean isFlaggedVeryHighBitrate() {
		if (extras != null) {
			boolean result = false;

			Object high_bitrate_object = extras.get("vhb");

			try {
				AppUtils.logDebug(getName() + ": vhb (isFlaggedVeryHighBitrate) value for station: " + high_bitrate_object);
				// The cast expects a Double, which is how Gson stores JSON numbers in an
				// Object-typed map. A string value throws, is logged and gives false. For example,
				// 1.0 gives true and 0 gives false.
				if (high_bitrate_object != null && (double) high_bitrate_object > 0) {
					result = true;
				}
			} catch (Exception ignored) {
				AppUtils.logError(getName() + ": vhb Error while getting hbr from extras. Erroneous value: " + high_bitrate_object);
			}
			return result;
		}
		return false;
	}

	public boolean isNew() {
		return isNew != 0;
	}


	public void setPopularityOrder(int popularityOrder) {
		this.popularityOrder = popularityOrder;
	}

	public SpannedString makeListViewGenresSpannableText(boolean isNightMode) {
		// Starting from a SpannedString makes concat return a SpannedString, so the cast below
		// holds and each tag keeps its background span.
		SpannedString result = new SpannedString("");

		if (genres == null) initGenres();

		for (BasicTag genre : genres) {
			if (genre != null) {
				SpannableString genre_spannable = genre.coloredSpannable(isNightMode);
				if (genre_spannable != null) {
					// Two spaces follow every tag, the last one included.
					result = (SpannedString) TextUtils.concat(result, genre_spannable, "  ");
				} else {
					AppUtils.logError("There is a deleted genre!");
				}
			}
		}

		return result;
	}

	public String makeSimpleGenresText() {

		if (genres == null) initGenres();

		StringBuilder stringBuilder = new StringBuilder();
		Iterator<BasicTag> iterator = genres.iterator();

		while (iterator.hasNext()) {
			BasicTag genre_tag = iterator.next();
			if (genre_tag != null) {
				stringBuilder.append(genre_tag.getName());
				// If its not the last one, append separator comma
				if (iterator.hasNext()) {
					stringBuilder.append(", ");
				}
			} else {
				AppUtils.logError("There is a deleted genre!");
			}
		}
		return stringBuilder.toString();
	}

	@Override
	public String toString() {
		return "Station: #" + id + " " + name;
	}


	/**
	 * A very basic representation of search / directory result tag.
	 */
	public class BasicTag extends BaseModel {
		private final int id;
		/**
		 * The Tag's spannable is cached together with the night-mode flag it was built for; a
		 * change of mode triggers a fresh lookup.
		 */
		private boolean cachedColoredSpannableIsNightMode;
		private SpannableString cachedColoredSpannable;

		public BasicTag(int id) {
			this.id = id;
		}

		SpannableString coloredSpannable(boolean isNightMode) {
			if (cachedColoredSpannable == null || cachedColoredSpannableIsNightMode != isNightMode) {
				Tag tag = DataManager.getTagById(id);
				// When the Tag is missing, any earlier cached spannable is kept (possibly for the
				// other mode), or null is returned if none was built; callers log null as a
				// deleted genre.
				if (tag != null) {
					cachedColoredSpannable = tag.coloredSpannable(isNightMode);
					cachedColoredSpannableIsNightMode = isNightMode;
				}
			}
			return cachedColoredSpannable;
		}

		public int getId() {
			return id;
		}

		public String getName() {
			// Gives an empty string when the tag or its name is missing.
			String result = "";
			BaseModelWithLocalizedName genre = DataManager.getTagById(id);
			if (genre != null) {
				String name = genre.getName();
				if (name != null) {
					result = name;
				}
			}
			return result;
		}

		@Override
		public String toString() {
			return "BasicTag: #" + id;
		}
	}
}
