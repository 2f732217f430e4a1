package com.quatafen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;

import java.util.Locale;

/**
 * What the engine's side of the bridge shares: the game's activity, localized text and dialogs.
 */
public class NativeUtility {

    private static Activity cocos2dActivity;

    static void setCocos2dActivity(Activity activity) {
        cocos2dActivity = activity;
    }

    public static Activity getCocos2dActivity() {
        return cocos2dActivity;
    }

    /**
     * A translation is a string resource named after the text, lower case with '_' for anything
     * that is not a letter or digit ("Permission necessary" is permission_necessary). Without one
     * the text comes back as given.
     */
    public static String getLocalizedText(String text) {
        Resources resources = PBApplication.getInstance().getResources();
        String name = text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "_");
        int id = resources.getIdentifier(name, "string", PBApplication.getInstance().getPackageName());
        return id == 0 ? text : resources.getString(id);
    }

    /**
     * Shows an AlertDialog on the game's activity; the negative button only when its label is not
     * empty. listener may be null.
     */
    public static void showDialog(final String title, final String message, final String positiveLabel,
                                  final String negativeLabel, final DialogInterface.OnClickListener listener) {
        cocos2dActivity.runOnUiThread(() -> {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(cocos2dActivity);
            dialogBuilder.setTitle(title);
            dialogBuilder.setMessage(message);
            dialogBuilder.setPositiveButton(positiveLabel, listener);
            if (!negativeLabel.isEmpty()) {
                dialogBuilder.setNegativeButton(negativeLabel, listener);
            }
            dialogBuilder.create().show();
        });
    }
}
