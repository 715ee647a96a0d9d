/*
 * Holds one promoted app's numeric index, the view id it was placed in and whether it is
 * installed, and maps the index to a drawable.
 */
package com.caltaro.soundmeterhd.util;

import android.content.Context;
import android.content.res.Resources;

public class GameIcon {
    int index;
    int slot;
    boolean installed;
    
    public GameIcon(int index) {
        this.index = index;
    }
    
    public int resolveDrawable(Context context) {
        Resources r = context.getResources();
        return r.getIdentifier("othergame_"+index, "drawable", context.getPackageName());
    }
}
