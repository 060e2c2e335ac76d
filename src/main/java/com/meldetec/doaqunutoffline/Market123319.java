/*
 * Same store-link logic as the other market class, but reads the Market123319_sublink resource:
 * Amazon item-id links, an alternate-store link, or Google Play market and web links passed to
 * MarketUtils.openLink.
 */
package com.meldetec.doaqunutoffline;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market123319 {
    public void runIntent(Context context) {
        Resources resources = context.getApplicationContext().getResources();

        String suburl = resources.getString(R.string.Market123319_sublink);
        String marketLink;
        String webLink;

        if (MarketUtils.isAmazonDevice()) {
            String itemId = MarketUtils.getAmazonId(suburl);
            // With no Amazon item id for the sub link, the user sees a short toast and no link
            // opens.
            if (itemId.length() > 0) {
                marketLink = "amzn://apps/" + itemId;
                webLink = "http://www.amazon.com/gp/mas/dl/" + itemId;
                MarketUtils.openLink(context, marketLink, webLink);
            }
            else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (MarketUtils.isAlternateStore()) {
            webLink = MarketUtils.getStoreId(context, suburl);
            // The alternate-store link serves as both the store and web link; null or empty means
            // nothing opens and no message appears.
            if (webLink != null && !webLink.equals("")) {
                MarketUtils.openLink(context, webLink, webLink);
            }
        }
        else {
            marketLink = "market://" + suburl;
            webLink = "http://play.google.com/store/"
                + (suburl.startsWith("details?") || suburl.startsWith("developer?")
                   ? "apps/" : "") + suburl;
            MarketUtils.openLink(context, marketLink, webLink);
        }
    }
}
