// Stand-in for the first host app's player ad start view.
package com.salmon.film.main.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class XuAdStartView extends FrameLayout {
    public XuAdStartView(Context context, AttributeSet attrs) { super(context, attrs); }
}
