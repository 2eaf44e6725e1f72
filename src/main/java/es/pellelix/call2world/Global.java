package es.pellelix.call2world;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.widget.Button;

import es.pellelix.call2world.widget.CustomAboutDialogBuilder;
import es.pellelix.call2world.widget.CustomDialogBuilder;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Static helpers shared by the activities.
 */
public class Global {

    /**
     * Lower-case hex SHA-256 of the UTF-8 bytes of the text; used to sign the requests.
     */
    public static String computeHash(String text) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(text.getBytes("UTF-8"));

        StringBuilder sb = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            sb.append(String.format("%02x", b & 0xff));
        }

        return sb.toString();
    }

    /**
     * Shows the message in a dialog with a single accept button that closes it.
     */
    public static void alert(String message, Context context) {
        CustomDialogBuilder adb = new CustomDialogBuilder(context);
        adb.setTitle(" ");
        adb.setMessage("\n" + message + "\n");
        adb.setPositiveButton(context.getString(R.string.accept), null);

        AlertDialog dialog = adb.create();
        dialog.show();

        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setBackgroundResource(R.drawable.button_background);
        positiveButton.setTextSize(18);
        positiveButton.setTextColor(Color.WHITE);
    }

    /**
     * About dialog with the app's version name.
     */
    public static void showAbout(Activity activity) {
        CustomAboutDialogBuilder adb = new CustomAboutDialogBuilder(activity);
        String versionName = "";

        try {
            versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        adb.setVersion(versionName);
        adb.show();
    }

    /**
     * Starts the app again from SplashActivity in a new task, so Values and Cookies are set up
     * again.
     */
    public static void restart(Activity activity) {
        Intent intent = new Intent(activity, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
