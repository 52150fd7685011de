/*
 * Dialog button handler for accepting an upgrade promo: it logs a generic Yes action and a second
 * one tagged with promoId, then opens url with a VIEW intent.
 */
package app.gallery.net;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.zalvonex.main.BaseActivity;

public class UpgradePromoYesListener implements DialogInterface.OnClickListener {

    public final BaseActivity activity;
    public final int promoId;
    public final String url;

    public UpgradePromoYesListener(BaseActivity activity, int promoId, String url) {
        this.activity = activity;
        this.promoId = promoId;
        this.url = url;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.application.logAction("ACTION/AdInterstitialUpgradePromo/Yes");
        // The id is appended as text, so promoId 3 is logged as
        // ACTION/AdInterstitialUpgradePromo/Yes/3.
        this.activity.application.logAction("ACTION/AdInterstitialUpgradePromo/Yes/" + this.promoId);
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(this.url));
        this.activity.startActivity(intent);
    }
}
