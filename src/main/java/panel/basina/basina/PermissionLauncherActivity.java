/*
 * Decides at startup whether to ask for the notification permission, then sends each outcome to
 * launchLauncherActivity, which starts MainActivity and closes this screen. onCreate checks the
 * platform level and the current grant. requestNotificationPermission either skips to the launch
 * or shows the system prompt. onRequestPermissionsResult picks up the answer by matching
 * REQUEST_NOTIFICATION_PERMISSION. The two dialog builders offer a rationale prompt and a shortcut
 * to the app's settings page.
 */
package panel.basina.basina;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ir.valnelor.basina.MainActivity;

/**
 * Entry screen that asks for notification permission where needed, then always hands off to
 * MainActivity and finishes, whatever the user chooses.
 */
public class PermissionLauncherActivity extends AppCompatActivity {

    /**
     * Request code used by both requestPermissions calls; onRequestPermissionsResult matches it to
     * pick out this request's answer and passes any other code to the superclass.
     */
    private static final int REQUEST_NOTIFICATION_PERMISSION = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setOrientation();

        // The system prompt appears only on Android 13 (TIRAMISU) and later, and only while the
        // permission is not yet granted; every other case goes straight on.
        if (shouldRequestNotificationPermission()) {
            requestNotificationPermission();
        } else {
            launchLauncherActivity();
        }
    }

    private boolean shouldRequestNotificationPermission() {
        // The SDK check comes first, so the short-circuit means the grant check runs only on
        // versions where POST_NOTIFICATIONS is a runtime permission.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
               ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED;
    }

    private void setOrientation() {
        // UNSPECIFIED leaves the orientation to the system, so this screen turns with the device
        // like any unlocked activity.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    private void requestNotificationPermission() {
        // When the system says a rationale is due, which happens after an earlier denial, no
        // prompt is shown and the app opens anyway; otherwise the system dialog appears and the
        // answer arrives in onRequestPermissionsResult.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
            launchLauncherActivity();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_NOTIFICATION_PERMISSION);
        }
    }

    private void showPermissionRationaleDialog() {
        // The dialog can't be dismissed, so the user must press a button: the positive one reruns
        // the same permission request, and the negative one shows a short toast and launches
        // MainActivity.
        new AlertDialog.Builder(this)
                .setTitle("نیاز به دسترسی نوتیفیکیشن")
                .setMessage("برای دریافت نوتیفیکیشن‌های به موقع، لطفاً دسترسی نوتیفیکیشن‌ها را برای این اپلیکیشن فعال کنید.")
                .setPositiveButton("اجازه دهید", (dialog, which) ->
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                REQUEST_NOTIFICATION_PERMISSION))
                .setNegativeButton("رد", (dialog, which) -> {
                    Toast.makeText(this, "دسترسی نوتیفیکیشن رد شد.", Toast.LENGTH_SHORT).show();
                    launchLauncherActivity();
                })
                .setCancelable(false)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_NOTIFICATION_PERMISSION) {
            // grantResults can be empty when the request is interrupted, so the length is checked
            // before index 0; only POST_NOTIFICATIONS is requested, so index 0 holds its result.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "دسترسی نوتیفیکیشن تایید شد. لطفا دوباره کلیک کنید و منتظر بمانید تا اپ باز شود", Toast.LENGTH_LONG).show();
                // Both grant and denial show a long toast and then launch, so no answer leaves the
                // user on this screen.
                launchLauncherActivity();
            } else {
                Toast.makeText(this, "دسترسی نوتیفیکیشن رد شد. برای فعالسازی و دریافت نوتیفیکیشن در تنظیمات موبایل خود دسترسی نوتیفیکیشن را برای باسینا فعال کنید", Toast.LENGTH_LONG).show();
                launchLauncherActivity();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showPermissionDeniedDialog() {
        // Offers a path to this app's system settings page, where the permission can be turned on
        // by hand; neither button launches MainActivity or finishes this activity.
        new AlertDialog.Builder(this)
                .setTitle("نیاز به دسترسی نوتیفیکیشن")
                .setMessage("برای دریافت نوتیفیکیشن‌ها، لطفاً به تنظیمات اپلیکیشن بروید و دسترسی نوتیفیکیشن را فعال کنید.")
                .setPositiveButton("تنظیمات", (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The "package" scheme with this app's package name points the details screen
                    // at this app.
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                })
                .setNegativeButton("لغو", (dialog, which) ->
                        Toast.makeText(this, "نوتیفیکیشن‌ها فعال نخواهند شد.", Toast.LENGTH_SHORT).show())
                .setCancelable(false)
                .create()
                .show();
    }

    private void launchLauncherActivity() {
        // Finishing removes this activity, so Back from MainActivity does not return here and
        // rerun the permission flow.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
