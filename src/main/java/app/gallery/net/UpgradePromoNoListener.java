/*
 * Dialog button handler for declining the upgrade promo; it only logs
 * ACTION/AdInterstitialUpgradePromo/No.
 */
package app.gallery.net;

import android.content.DialogInterface;

import com.zalvonex.main.BaseActivity;

public class UpgradePromoNoListener implements DialogInterface.OnClickListener {

    public final BaseActivity activity;

    public UpgradePromoNoListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.application.logAction("ACTION/AdInterstitialUpgradePromo/No");
    }
}
