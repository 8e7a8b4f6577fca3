package com.lorlalor.radyokulesi.API;

import com.google.gson.annotations.SerializedName;

/**
 * The init answer as it comes from the server and as it is saved to files/Checksum: the sequence
 * and the InitResponse JSON text, or only the sequence with unchanged set.
 */
public class UncalculatedInitResponse {

    @SerializedName("seq")
    private String sequence;
    @SerializedName("data")
    private String data;
    @SerializedName("unchanged")
    private boolean unchanged;

    public String getSequence() {
        return sequence;
    }

    public String getCalculatedResponseString() {
        return data;
    }

    public boolean isUnchanged() {
        return unchanged;
    }
}
