/*
 * Opens the store page named by a string resource, with the link form chosen by the build kind
 * that MarketLinkHelper reports. Amazon builds convert the sub-link to an Amazon app id,
 * alternative-store builds ask MarketLinkHelper for a link, and other builds target Google Play.
 * Each path that finds a link gives openMarketLink an app-scheme link and a second web link.
 * Resources come from the application context, while the caller's context is used for toasts and
 * launching.
 */
package com.midalia.siska.ragekentrung;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Googleplay_1591582232_a7af6ba3dd {

    public void runIntent(final Context context) {
        Context appContext = context.getApplicationContext();
        Resources resources = appContext.getResources();
        String subLink = resources.getString(R.string.Googleplay_1591582232_a7af6ba3dd_sublink);

        if (MarketLinkHelper.isAmazonBuild()) {
            String market = MarketLinkHelper.toAmazonAppId(subLink);
            // An empty id means the sub-link could not be converted, so only a short toast is
            // shown.
            if (market.length() > 0) {
                String amznLink = "amzn://apps/" + market;
                String partnerLink = "http://www.amazon.com/gp/mas/dl/" + market;
                MarketLinkHelper.openMarketLink(context, amznLink, partnerLink);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLinkHelper.isAlternativeStoreBuild()) {
            String link = MarketLinkHelper.getAlternativeStoreLink(context, subLink);
            // A null or empty link opens nothing and shows no message.
            if (link != null && !link.equals("")) {
                MarketLinkHelper.openMarketLink(context, link, link);
            }
        } else {
            String marketLink = "market://" + subLink;
            String basePartnerLink = "http://play.google.com/store/";
            if (subLink.startsWith("details?") || subLink.startsWith("developer?")) {
                basePartnerLink += "apps/";
            } else if (subLink.startsWith("dev?")) {
                basePartnerLink = "https://play.google.com/store/apps/";
            }
            String partnerMarketLink = basePartnerLink + subLink;
            MarketLinkHelper.openMarketLink(context, marketLink, partnerMarketLink);
        }
    }

}
