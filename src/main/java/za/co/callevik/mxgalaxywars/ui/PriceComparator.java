package za.co.callevik.mxgalaxywars.ui;

import com.android.billingclient.api.SkuDetails;

import java.util.Comparator;

class PriceComparator implements Comparator<SkuDetails> {

    final BuyCreditsActivity activity;

    PriceComparator(BuyCreditsActivity activity) {
        this.activity = activity;
    }

    @Override
    public int compare(SkuDetails first, SkuDetails second) {
        // Sorts ascending by getPriceAmountMicros(), so the lowest value is listed first.
        return first.getPriceAmountMicros() < second.getPriceAmountMicros() ? -1 : 1;
    }
}
