package com.albelia.ringtonesminionoffline;

import android.content.Context;
import android.widget.Toast;

public class Market249653 {
    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market249653_sublink);
        if (MarketUtils.isAmazon()) {
            String amazonId = MarketUtils.getAmazonId(sublink);
            // An empty Amazon id opens nothing and shows a toast instead.
            if (amazonId.length() > 0) {
                MarketUtils.openLink(context, "amzn://apps/" + amazonId, "http://www.amazon.com/gp/mas/dl/" + amazonId);
                return;
            }
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        } else if (MarketUtils.isGooglePlay()) {
            String link = MarketUtils.resolveLink(context, sublink);
            // A null or empty resolved link opens nothing and shows no message.
            if (link != null && !link.equals("")) {
                MarketUtils.openLink(context, link, link);
            }
        } else {
            String intentLink = "market://" + sublink;
            String webLink = sublink.startsWith("details?") || sublink.startsWith("developer?") ? "http://play.google.com/store/apps/" + sublink : sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" + sublink : "http://play.google.com/store/" + sublink;
            MarketUtils.openLink(context, intentLink, webLink);
        }
    }
}
