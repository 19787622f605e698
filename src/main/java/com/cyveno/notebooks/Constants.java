/*
 * Holds app-wide numeric codes for page styles, handler messages and span style types. It also
 * holds span flags, a shared HTML string, the drawing cache directory name and event names. Two
 * helpers go with these: trimString shortens text with an ellipsis, and getFontTypeface maps a
 * font id to a typeface loaded from assets. Some fields are static but not final, so their values
 * can be changed from anywhere.
 */
package com.cyveno.notebooks;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;

/**
 * Holds the constants and some utility methods.
 *
 */
public class Constants {

    // Page style
    public static final int PAGE_STYLE_LINES = 1;
    // No lines
    public static final int PAGE_STYLE_NO_LINES = 2;

    // handler constats
    public static final int MSG_PAGE_DELETED = 12;
    /**
     * Message codes 12 and 13 mark a page deleted and a page updated.
     */
    public static final int MSG_PAGE_UPDATED = 13;

    // Spandable style flags
    public static final int STYLE_TYPE_TEXT = 1;
    /**
     * Each span style type gets its own code, from 1 to 3, so the types stay distinct.
     */
    public static final int STYLE_TYPE_COLOR = 2;
    public static final int STYLE_TYPE_BG_COLOR = 3;

    /**
     * Spans applied with SPAN_FLAG are marked as intermediate. SPAN_FLAG_SET applies
     * exclusive-exclusive, so the span does not grow when text is typed at either end.
     */
    public static int SPAN_FLAG = Spannable.SPAN_INTERMEDIATE;
    public static int SPAN_FLAG_SET = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;

    public static String HTML = "";

    /**
     * The argument is copied into a new String, so a null html throws a NullPointerException and
     * leaves HTML unchanged.
     */
    public static void setHtml(String html) {
        HTML = new String(html);
    }

    /**
     * Cuts text to textLength characters and adds "...", so ("Hello world", 5) gives "Hello...",
     * three characters longer than the limit. Text at or under the limit is returned as it is. A
     * null text throws.
     */
    public static String trimString(String text, int textLength) {
        String shortText = "";
        if (text.length() > textLength)
        {
            shortText = text.substring(0, textLength) + "...";
        }
        else
        {
            shortText = text;
        }
        return shortText;
    }

    public static Typeface getFontTypeface(Context context, int fontId) {
        // Ids 1 to 12 each map to one asset font file. Any other id, including 0, gives
        // Typeface.DEFAULT. Each call loads a new typeface from assets.
        Typeface tf = Typeface.DEFAULT;
        switch (fontId) {
            case 1:
                tf = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
                break;
            case 2:
                tf = Typeface.createFromAsset(context.getAssets(), "times.ttf");
                break;
            case 3:
                tf = Typeface.createFromAsset(context.getAssets(), "ComicRelief.ttf");
                break;
            case 4:
                tf = Typeface.createFromAsset(context.getAssets(), "Blokletters-Balpen.ttf");
                break;
            case 5:
                tf = Typeface.createFromAsset(context.getAssets(), "Architects Daughter.ttf");
                break;
            case 6:
                tf = Typeface.createFromAsset(context.getAssets(), "Pacifico.ttf");
                break;
            case 7:
                tf = Typeface.createFromAsset(context.getAssets(), "ShortStack-Regular.otf");
                break;
            case 8:
                tf = Typeface.createFromAsset(context.getAssets(), "Lintel-Regular.otf");
                break;
            case 9:
                tf = Typeface.createFromAsset(context.getAssets(), "NotoSans-Regular.ttf");
                break;
            case 10:
                tf = Typeface.createFromAsset(context.getAssets(), "NotoSerif-Regular.ttf");
                break;
            case 11:
                tf = Typeface.createFromAsset(context.getAssets(), "Belligerent.ttf");
                break;
            case 12:
                tf = Typeface.createFromAsset(context.getAssets(), "AlexBrush-Regular.ttf");
                break;
        }
        return tf;
    }

    /**
     * Names a directory for cached drawings.
     */
    public final static String DRAWING_CACHE_DIR = "notebook";

    /**
     * 
     * Interstitial flag.
     * 
     */

    public static boolean INTERSTITIAL_FAILED = false;

    /**
     * These event names go with app-open ads, the in-app purchase steps and promo clicks.
     */
    public static final String EVENT_AOD = "APP_OPEN_AD";
    public static final String EVENT_IAP_START = "IAP_START";
    public static final String EVENT_IAP_VERIFIED = "IAP_VERIFIED";
    public static final String EVENT_IAP_COMPLETE = "IAP_COMPLETE";
    public static final String EVENT_PROMO_CLICK = "PROMO_CLICKED";

}
