package com.midalia.siska.ragekentrung;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links for the store this build is for (the build's "store" setting, in BuildConfig.STORE:
 * google, amazon, or another name for an alternative store).
 */
final class MarketLinkHelper {

    static boolean isAmazonBuild() {
        return "amazon".equals(BuildConfig.STORE);
    }

    static boolean isAlternativeStoreBuild() {
        return !isAmazonBuild() && !"google".equals(BuildConfig.STORE);
    }

    /**
     * The Amazon Appstore path for a Play sublink: details?id=P gives android?p=P, search?q=Q gives
     * android?s=Q, and any other gives "".
     */
    static String toAmazonAppId(String subLink) {
        if (subLink.startsWith("details?id=")) {
            return "android?p=" + subLink.substring("details?id=".length());
        }
        if (subLink.startsWith("search?q=")) {
            return "android?s=" + subLink.substring("search?q=".length());
        }
        return "";
    }

    /**
     * The alternative store's link for a sublink, from the alternative_store_link resource; "" when
     * that is empty.
     */
    static String getAlternativeStoreLink(Context context, String subLink) {
        String link = context.getString(R.string.alternative_store_link);
        return link.length() > 0 ? String.format(link, subLink) : "";
    }

    /**
     * Opens link, else fallbackLink when no activity takes link, else shows a toast.
     */
    static void openMarketLink(Context context, String link, String fallbackLink) {
        if (!view(context, link) && !view(context, fallbackLink)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean view(Context context, String link) {
        // A new task, since the context may be the application's.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
