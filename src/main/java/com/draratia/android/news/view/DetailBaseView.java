/*
 * Base for detail pages; a subclass only has to expose its body text view.
 */
package com.draratia.android.news.view;

import android.widget.TextView;

public abstract class DetailBaseView {
    public abstract TextView getBodyView();
}
