package dk.telvivo.pipcollagemaker.extra;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import dk.telvivo.pipcollagemaker.R;

import java.io.File;

/**
 * Helpers shared by the screens: the extracted template folder, permissions, the rate dialog and
 * view snapshots.
 */
public class AppUtils {

    /**
     * The folder the template archive is extracted into. HomeActivity sets it to files/Photo.
     */
    public static File cacheFile;
    /**
     * True when the process starts. The editor clears it once it has shown its tutorial.
     */
    public static boolean tutorialPending = true;

    /**
     * Returns true when the permission is held. Otherwise asks for it with request code 2, which
     * HomeActivity.onRequestPermissionsResult handles, and returns false.
     */
    public static boolean checkOrRequestPermission(Context context, String permission) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, 2);
        return false;
    }

    /**
     * For a refusal the system won't ask again: leads to this app's page in the system settings.
     */
    public static void showPermissionDeniedDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Permission Denied");
        builder.setMessage("Allow storage access in the app settings to use your photos");
        builder.setPositiveButton("SETTINGS", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.getPackageName(), null));
                context.startActivity(intent);
            }
        });
        builder.setNegativeButton("CANCEL", null);
        builder.show();
    }

    /**
     * What Back on the home screen shows: rate opens the store page, later leaves the app.
     */
    public static void showRateDialog(final Context context) {
        final Dialog rateDialog = new Dialog(context);
        rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rateDialog.setContentView(R.layout.popup_rate_now);
        rateDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        rateDialog.findViewById(R.id.txtRateUsPhoto).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rateDialog.dismiss();
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
            }
        });
        rateDialog.findViewById(R.id.txtLaterPhoto).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rateDialog.dismiss();
                ((Activity) context).finish();
            }
        });
        rateDialog.show();
    }

    public static float getScreenDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * The view drawn into a bitmap of its size.
     */
    public static Bitmap viewToBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
