// Stand-in for App Inventor's runtime: takes the answer to a permission request.
package com.google.appinventor.components.runtime;

public interface PermissionResultHandler {
    void HandlePermissionResponse(String permission, boolean granted);
}
