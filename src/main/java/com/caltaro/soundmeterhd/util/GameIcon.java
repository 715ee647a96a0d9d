package com.caltaro.soundmeterhd.util;

import android.content.Context;
import android.content.res.Resources;

public class GameIcon {
    int index;
    int slot;
    boolean installed;
    
    public GameIcon(int iindex) {
        index = iindex;
    }
    
    public int resolveDrawable(Context _context) {
        Resources r = _context.getResources();
        // Resolves the drawable named "othergame_" plus the index, e.g. othergame_12; 0 when none
        // exists.
        int id = r.getIdentifier("othergame_"+index, "drawable", _context.getPackageName());
        return id;
    }
}
