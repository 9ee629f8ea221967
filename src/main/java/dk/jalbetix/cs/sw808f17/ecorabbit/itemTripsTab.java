/*
 * A RelativeLayout that fills itself with the item_trips_tab layout, whichever of the three
 * standard view constructors creates it.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A layout that inflates item_trips_tab.xml into itself
 */

public class itemTripsTab extends RelativeLayout {
    public itemTripsTab(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflation runs after super so that the layout's children are added to a fully built
        // parent.
        init(context);
    }
    public itemTripsTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public itemTripsTab(Context context) {
        super(context);
        init(context);
    }
    private void init(Context context) {
        // Passing this as the root attaches the inflated children directly to this layout.
        inflate(context, R.layout.item_trips_tab, this);
    }
}
