package com.lorlalor.radyokulesi.model;

import com.google.gson.annotations.SerializedName;
import com.lorlalor.radyokulesi.manager.SessionManager;

import java.util.HashMap;

public class BaseModelWithLocalizedName extends BaseModel {

    /**
     * Only default name.
     */
    protected String name;

    @SerializedName("name_locales")
    protected HashMap<String, String> nameLocales;

    // localized name will be cache for performance
    protected String localizedName;

    /**
     * Gives correct localized name, according to locale, and performance.
     *
     * @return Localized name
     */
    public String getName() {
        // The name is resolved once and cached. A later language change or setName call does not
        // refresh a name that is already cached.
        if (localizedName == null) {
            String language = SessionManager.getLanguage();
            // Falls back to the default name when there is no locale map or no entry for the
            // current language code.
            if (nameLocales != null && nameLocales.containsKey(language)) {
                localizedName = nameLocales.get(language);
            } else {
                localizedName = name;
            }
        }
        return localizedName;
    }

    /**
     * Returns turkish name for explicit needs of turkish name.
     * @return turkish name.
     */
    public String getTurkishName() {
        // Returns the default name field directly, skipping the locale lookup and the cache.
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
