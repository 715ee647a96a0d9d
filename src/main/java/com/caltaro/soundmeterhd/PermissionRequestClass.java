/*
 * Gates entry to MainActivity on the RECORD_AUDIO permission. From API 23 up it checks the
 * permission and asks for it if missing. A grant opens MainActivity in a fresh task, and a denial
 * shows a dialog offering another request or exit. Below API 23 the permission is not requested
 * and MainActivity opens at once. Request code 10001 and dialog id 3 tie the request, result and
 * dialog steps together.
 */
package com.caltaro.soundmeterhd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionRequestClass extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shown behind the system permission prompt while a request is pending.
        setContentView(R.layout.permission_layout);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermission();
        }
        else {
            startMainActivity();
        }
    }

    private void requestPermission() {
        int permissionStatus = ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO);

        // Already granted, so no prompt appears and the main screen opens directly.
        if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
            startMainActivity();
        }
        else {
            // The answer arrives asynchronously in onRequestPermissionsResult under the same code
            // 10001.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.RECORD_AUDIO}, 10001);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 10001:
                // An empty result, as when the prompt is dismissed without an answer, is treated
                // as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startMainActivity();
                } else {
                    // showDialog builds the dialog through onCreateDialog the first time and
                    // reuses it afterwards; id 3 must match the case there.
                    showDialog(3);
                }
                break;
        }
    }



    public void startMainActivity() {
        Intent mainScreenIntent = new Intent(PermissionRequestClass.this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK starts MainActivity in a cleared task, which removes this
        // screen from the back stack.
        mainScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(mainScreenIntent);
        // CLEAR_TASK is only honoured from HONEYCOMB, so on older devices this screen is closed
        // explicitly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            finish();
        }
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (id) {
            case 3:
                builder.setTitle(R.string.permission_title);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(R.string.permission_msg);
                builder.setPositiveButton(R.string.permission_again,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int position) {
                                // Runs the check again, which opens the system prompt again if the
                                // permission is still missing.
                                requestPermission();
                            }
                        });
                builder.setNegativeButton(R.string.permission_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int position) {
                                // Leaves without opening MainActivity.
                                finish();
                            }
                        });
                dialog = builder.create();
                break;
        }

        return dialog;
    }
}
