/*
 * Fills a set of image views, and optionally text views, with promotions for listed apps that are
 * not installed, and each filled slot opens that app's store page when tapped. setViewIds stores
 * the view ids in static fields and must run first, because populateGames reads imageIds.length.
 * populateGames checks every entry through the package manager and hides all slots. It then walks
 * games in array order, filling slots left to right until the slots or the entries run out. Each
 * numeric index is the key for both packageNameOf and titleOf, and it also names the drawable.
 */
package com.caltaro.soundmeterhd.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class OtherGames {
    /**
     * Array order, not the numeric index, decides which uninstalled entry gets the first slot; for
     * example, if the first two entries are installed, the third (index 12) fills slot 0.
     */
    public static final GameIcon[] games = {
        new GameIcon(OtherGames.TRANSPARENT_PHONE),
        new GameIcon(OtherGames.WHISTLE_FINDER),
        new GameIcon(OtherGames.MEGA_ZOOM),
        new GameIcon(OtherGames.FAKE_CALL),
        new GameIcon(OtherGames.NIGHTVISION_CAMERA),
        new GameIcon(OtherGames.METAL_DETECTOR),
        new GameIcon(OtherGames.THERMAL_CAMERA),
        new GameIcon(OtherGames.CARTOON_CAMERA),
        new GameIcon(OtherGames.THERMOMETER),
        new GameIcon(OtherGames.ANTIMOSQUITO),
        new GameIcon(OtherGames.SANTA_FAKE),
        new GameIcon(OtherGames.FIREWORKS_2015),
        new GameIcon(OtherGames.FLASHLIGHT),
        new GameIcon(OtherGames.VOICE_SMS),
        new GameIcon(OtherGames.DOG_WHISTLE),
        new GameIcon(OtherGames.HACK_THROUGH),
        new GameIcon(OtherGames.DOGVISION),
    };
    /**
     * These values are lookup keys for packageNameOf and titleOf and the suffix of the drawable
     * name; they are not array positions.
     */
    public final static int ANTIMOSQUITO = 0;
    public final static int DOG_WHISTLE = 1;
    public final static int THERMOMETER = 2;
    public final static int VOICE_SMS = 3;
    public final static int TRANSPARENT_PHONE=4;
    public final static int NIGHTVISION_CAMERA=5;
    public final static int THERMAL_CAMERA=6;
    public final static int CARTOON_CAMERA=8;
    public final static int HACK_THROUGH = 9;
    public final static int DOGVISION = 10;
    public final static int FIREWORKS_2015 = 11;
    public final static int MEGA_ZOOM=12;
    public final static int FLASHLIGHT=13;
    public final static int WHISTLE_FINDER=15;
    public final static int SANTA_FAKE=16;
    public final static int METAL_DETECTOR=17;
    public final static int FAKE_CALL=18;
    /**
     * Entries shown by the last populateGames call, in slot order; the list is replaced with a new
     * one on each call.
     */
    static ArrayList<GameIcon> visibleGames;
    /**
     * View ids of the slots, set by setViewIds; the array's length is the most promotions that can
     * be shown.
     */
    static int [] imageIds;
    /**
     * Optional title view ids, parallel to imageIds; when this is null, no titles are filled.
     */
    static int [] textIds;
    
    /**
     * Maps an index to the package name that is checked for installation and sent to the store; an
     * index with no case yields the literal text "null".
     */
    private final static String packageNameOf(int game) {
        switch (game){
            case ANTIMOSQUITO           :       return "com.caltaro.antimosquitoprank";
            case DOG_WHISTLE            :       return "com.caltaro.dogwhistle";
            case THERMOMETER            :        return  "com.caltaro.thermometer";
            case VOICE_SMS              :        return "com.caltaro.voice";
            case TRANSPARENT_PHONE      :       return "com.caltaro.transparentphone";
            case NIGHTVISION_CAMERA     :       return "com.caltaro.nightvisioncamera";
            case THERMAL_CAMERA         :       return  "com.caltaro.thermalcamera";
            case CARTOON_CAMERA         :       return  "com.caltaro.cartooncamera";
            case HACK_THROUGH           :       return  "com.caltaro.hacktheworld";
            case DOGVISION              :       return  "com.caltaro.dogvision";
            case FIREWORKS_2015           :       return  "com.caltaro.fireworks2015";
            case SANTA_FAKE             :       return  "com.caltaro.santavoice";
            case WHISTLE_FINDER         :        return  "com.caltaro.whistlephonefinder";
            case FLASHLIGHT             :           return  "com.caltaro.flashlight";
            case MEGA_ZOOM              :         return "com.caltaro.megazoomcamera";
            case METAL_DETECTOR         :       return  "com.caltaro.metaldetectorhd";
            case FAKE_CALL              :       return  "com.caltaro.fakecall";
        }
        return "null";
    }
    /**
     * Display title for a slot's text view, keyed the same way as packageNameOf.
     */
    private final static String titleOf(int game) {
        switch (game){
            case ANTIMOSQUITO           :       return "Anti Mosquito Sound Prank";
            case DOG_WHISTLE            :       return "Dog Whistle Trainer";
            case THERMOMETER            :        return  "Electronic Thermometer HD";
            case VOICE_SMS              :        return "SMS by Voice";
            case TRANSPARENT_PHONE      :       return  "Transparent Phone Screen Trick";
            case NIGHTVISION_CAMERA     :       return  "Night Vision Camera HD";
            case THERMAL_CAMERA         :       return  "Thermal Camera HD";
            case CARTOON_CAMERA         :       return  "Cartoon Camera HD";
            case HACK_THROUGH           :       return  "Hack The World Camera HD";
            case DOGVISION              :       return  "Dog Vision Simulator";
            case FIREWORKS_2015         :       return  "Fireworks 2015";
            case SANTA_FAKE             :       return  "Santa Claus Voice Effect";
            case WHISTLE_FINDER         :        return  "Whistle Phone Finder";
            case FLASHLIGHT             :           return "Handy Flashlight";
            case MEGA_ZOOM              :         return "Mega Zoom Camera";
            case METAL_DETECTOR         :       return "Metal Detector HD";
            case FAKE_CALL              :       return "Fake Call Screen PRO";
        }
        return "null";
    }
    public static void setViewIds(int [] _imageIds, int [] _textIds) {
        imageIds = _imageIds;
        textIds = _textIds;
        // A length mismatch would let textIds[i] go out of range in populateGames, so titles are
        // dropped rather than paired wrongly; with 4 image ids and 3 text ids, textIds becomes
        // null.
        if (textIds!=null && imageIds.length != textIds.length)
            textIds = null;
    }
    public static void populateGames (final Activity activity) {
        // Refreshes installed on every entry on each call, so an app installed since the last call
        // is no longer offered.
        for (int i=0; i<games.length; i++) {
            games[i].installed = isInstalled(packageNameOf(games[i].index), activity);
        }
        visibleGames = new ArrayList<GameIcon>();
        // Hides every slot first, so that slots left unfilled stay hidden when fewer apps are
        // uninstalled than there are slots.
        for (int i=0; i<imageIds.length; i++) {
            final ImageView iv = activity.findViewById(imageIds[i]);
            if (iv!=null)
                iv.setVisibility(View.INVISIBLE);
            if (textIds!=null) {
                final TextView tv = activity.findViewById(textIds[i]);
                if (tv!=null)
                    tv.setVisibility(View.INVISIBLE);
            }
        }
        int vCount = 0;
        // vCount is the next free slot; the loop ends once all slots are used, even if entries
        // remain.
        for (int i=0; i<games.length && vCount<imageIds.length; i++) {
            final GameIcon game = games[i];
            if (game.installed)
                continue;
            final ImageView iv = activity.findViewById(imageIds[vCount]);
            // A missing view uses up its slot, and this entry is passed over rather than tried
            // again in the next slot.
            if (iv==null) {
                ++vCount;
                continue;
            }
            visibleGames.add(game);
            iv.setImageResource(game.resolveDrawable(activity));
            iv.setVisibility(View.VISIBLE);
            // The listener captures the final game, so each slot opens the package of the entry it
            // shows.
            iv.setOnClickListener (new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMarket(activity, packageNameOf(game.index));
                }
            });
            if (textIds!=null) {
                final TextView tv = activity.findViewById(textIds[vCount]);
                if (tv!=null) {
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(titleOf(game.index));
                }
            }
            // Records the view id the entry was placed in.
            game.slot = imageIds[vCount];
            vCount++;
        }
    }
    public static void openMarket (Context context, String packageName) {
            // The market scheme is tried first; any exception from starting it switches to the web
            // URL with the same flags.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName));
            // NEW_TASK lets a context that is not an Activity start the activity.
            int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
            intent.setFlags(flags);
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                // no market app available, fall back to the web store
                final Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+packageName));
                intent2.setFlags(flags);
                // This call is not wrapped in a try, so a failure here propagates to the caller.
                context.startActivity(intent2);
            }
    }

    private static boolean isInstalled(String packageName, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // Only existence matters here: the returned info is discarded, and
            // NameNotFoundException means the package is absent; any other exception propagates.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }
}
