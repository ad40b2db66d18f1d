// Stand-in for the first host app's marketing banner.
package com.salmon.film.main.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MarketingBannerView extends FrameLayout {
    public MarketingBannerView(Context context, AttributeSet attrs) { super(context, attrs); }
}
