/*
 * Turns a station's bit-flag field into a list of external-link descriptors for social networks
 * and a website, each with a display title, an icon and a metadata key. stationExternalLinks tests
 * each known flag against station.getExternalLinkFlags() in a fixed order and builds one
 * StationExternalLinkInfo per set bit. Each descriptor builds its request URL by asking the
 * station for a request key for its metadata key, then appending that key to the metadata service
 * URL as the k query parameter.
 */
package com.lorlalor.radyokulesi.model;

import com.lorlalor.radyokulesi.API.ServiceManager;
import net.bluespiresoftware.aRadioCat.R;

import java.util.ArrayList;

public class StationExternalLinks {

    /**
     * Each type is a distinct single bit, so several can be combined in one flags int; TIKTOK and
     * WEBSITE are 0x10 and 0x20.
     */
    private final static int     EXTERNAL_LINK_FLAG_TYPE_INSTAGRAM  = 0x1;
    private final static int     EXTERNAL_LINK_FLAG_TYPE_FACEBOOK   = 0x2;
    private final static int     EXTERNAL_LINK_FLAG_TYPE_WHATSAPP   = 0x4;
    private final static int     EXTERNAL_LINK_FLAG_TYPE_TWITTER    = 0x8;
    private final static int     EXTERNAL_LINK_FLAG_TYPE_TIKTOK     = 16;
    private final static int     EXTERNAL_LINK_FLAG_TYPE_WEBSITE    = 32;

    /**
     * The order here sets the order of the returned link list, and a new flag constant must be
     * added here or it is never reported.
     */
    private static int[] allExternalLinkTypes() {
        return new int[]{
                EXTERNAL_LINK_FLAG_TYPE_INSTAGRAM,
                EXTERNAL_LINK_FLAG_TYPE_FACEBOOK,
                EXTERNAL_LINK_FLAG_TYPE_WHATSAPP,
                EXTERNAL_LINK_FLAG_TYPE_TWITTER,
                EXTERNAL_LINK_FLAG_TYPE_TIKTOK,
                EXTERNAL_LINK_FLAG_TYPE_WEBSITE,
        };
    }

    /**
     * Example: if the station returns key "abc", the result is the service URL followed by
     * "?k=abc".
     */
    public static String metadataRequestUrlForMetadataKey (Station station, String metadataKey) {
        String requestKey = station.metadataRequestKeyForType(metadataKey);
        return ServiceManager.makeMetadataServiceUrl() + "?k=" + requestKey;
    }

    public static class StationExternalLinkInfo {
        private final int    type;
        private final String title;
        private final String metadataKey;
        private final int    iconResource;

        /**
         * Accepts one flag value only; a combined value such as 0x3 or any unknown number falls to
         * default, leaving type 0, a null title and key, and icon 0.
         */
        StationExternalLinkInfo (int type) {
            switch (type) {
                case EXTERNAL_LINK_FLAG_TYPE_INSTAGRAM:
                    this.type = type;
                    this.title = "Instagram";
                    this.metadataKey = "social_ins";
                    this.iconResource = R.drawable.ic_instagram;
                    break;
                case EXTERNAL_LINK_FLAG_TYPE_FACEBOOK:
                    this.type = type;
                    this.title = "Facebook";
                    this.metadataKey = "social_fb";
                    this.iconResource = R.drawable.ic_facebook;
                    break;
                case EXTERNAL_LINK_FLAG_TYPE_WHATSAPP:
                    this.type = type;
                    this.title = "WhatsApp";
                    this.metadataKey = "social_wa";
                    this.iconResource = R.drawable.ic_whatsapp;
                    break;
                case EXTERNAL_LINK_FLAG_TYPE_TWITTER:
                    this.type = type;
                    this.title = "X (Twitter)";
                    this.metadataKey = "social_tw";
                    this.iconResource = R.drawable.ic_twitter;
                    break;
                case EXTERNAL_LINK_FLAG_TYPE_TIKTOK:
                    this.type = type;
                    this.title = "TikTok";
                    this.metadataKey = "social_tt";
                    this.iconResource = R.drawable.ic_tiktok;
                    break;

                case EXTERNAL_LINK_FLAG_TYPE_WEBSITE:
                    this.type = type;
                    this.title = "Web";
                    this.metadataKey = "web";
                    this.iconResource = R.drawable.ic_web;
                    break;

                default:
                    this.type = 0;
                    this.title = null;
                    this.metadataKey = null;
                    this.iconResource = 0;
                    break;
            }
        }

        public int getIconResource() {
            return iconResource;
        }

        public String getTitle() {
            return title;
        }

        public int getType() {
            return type;
        }

        /**
         * A descriptor built from an unknown type passes a null key here.
         */
        public String makeMetadataUrlForStation(Station station) {
            return StationExternalLinks.metadataRequestUrlForMetadataKey(station, this.metadataKey);
        }

        /**
         * Only the website type returns true; every social link type returns false.
         */
        public boolean webViewOpeningThisShouldBlockMedia() {
            if (this.type == EXTERNAL_LINK_FLAG_TYPE_WEBSITE) {
                return true;
            }
            return false;
        }
    }

    /**
     * Example: flags 0x21 (Instagram and Website) yields [Instagram, Web]; bits outside the six
     * known ones are ignored, and flags 0 yields an empty list.
     */
    public static ArrayList<StationExternalLinkInfo> stationExternalLinks(Station station) {
        ArrayList<StationExternalLinkInfo> linkArray = new ArrayList<>();
        for (int type : allExternalLinkTypes()) {
            if ((station.getExternalLinkFlags() & type) != 0) {
                linkArray.add(
                    new StationExternalLinkInfo(type)
                );
            }
        }
        return linkArray;
    }

    /**
     * Checks the raw flags, so a station whose only set bits are unknown ones returns true even
     * though stationExternalLinks returns an empty list for it.
     */
    public static boolean stationHasAtLeastOneExternalLink(Station station) {
        if (station.getExternalLinkFlags() == 0) {
            return false;
        }
        return true;
    }

}
