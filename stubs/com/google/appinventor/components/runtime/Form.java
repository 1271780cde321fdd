// Stand-in for App Inventor's runtime: the screen, an Activity that holds the components and runs the blocks.
package com.google.appinventor.components.runtime;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class Form extends Activity implements ComponentContainer {
    private PermissionResultHandler permissionHandler;

    @Override
    public Form $form() {
        return this;
    }

    public Context $context() {
        return this;
    }

    /** Asks Android for the permission; the handler gets the answer. */
    public void askPermission(String permission, PermissionResultHandler handler) {
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            handler.HandlePermissionResponse(permission, true);
        } else {
            permissionHandler = handler;
            requestPermissions(new String[]{permission}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // This stub ignores requestCode and answers only the last handler, whereas App Inventor's
        // Form matches each request to its handler by its code.
        if (permissionHandler != null && permissions.length > 0) {
            permissionHandler.HandlePermissionResponse(permissions[0],
                    grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    /** Where the screen's blocks receive its components' events; a screen overrides it. */
    public boolean dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object[] args) {
        return false;
    }
}
