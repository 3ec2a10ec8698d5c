package app.pelsafen;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;

import java.util.ArrayList;

/**
 * Base of the SDK's activities: keeps ActivityStack up to date and asks for the permissions the
 * flow needs (the camera, and the microphone in wish mode).
 */
public class BaseActivity extends Activity {
    private static final int PERMISSION_REQUEST = 1;
    /** How the last activity ended; "FINISH_WITH_EXCEPTION" in it closes the scan screen. */
    public static String exitStatus = "";
    public boolean noTitle;
    public String sessionKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (noTitle) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        super.onCreate(savedInstanceState);
        ActivityStack.INSTANCE.activities.add(this);
    }

    @Override
    protected void onDestroy() {
        ActivityStack.INSTANCE.remove(this);
        super.onDestroy();
    }

    /** The permissions the flow needs that are not granted yet. */
    public ArrayList<String> getPermissions() {
        ArrayList<String> asked = new ArrayList<>();
        asked.add(Manifest.permission.CAMERA);
        if (hasWish()) {
            asked.add(Manifest.permission.RECORD_AUDIO);
        }
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : asked) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    /** True when all are granted; otherwise asks for the missing ones and answers false. */
    public boolean checkPermissions() {
        ArrayList<String> missing = getPermissions();
        if (missing.isEmpty()) {
            return true;
        }
        requestPermissions(missing.toArray(new String[0]), PERMISSION_REQUEST);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ArrayList<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        onPermissionsDenied(denied);
    }

    /** Called after a permission request with the permissions refused, empty when all were granted. */
    public void onPermissionsDenied(ArrayList deniedPermissions) {
    }

    public boolean hasWish() {
        return false;
    }

    public boolean ocrUnavailable() {
        return true;
    }

    /** The launching intent's extras as fragment arguments. */
    public Bundle buildArgs(Intent intent) {
        Bundle args = new Bundle();
        if (intent != null && intent.getExtras() != null) {
            args.putAll(intent.getExtras());
        }
        return args;
    }
}
