package com.lorlalor.radyokulesi.API;

/**
 * Tells DataManager that the server data equals the data in place, so it keeps it.
 */
public class UnchangedInitResponse extends InitResponse {
}
