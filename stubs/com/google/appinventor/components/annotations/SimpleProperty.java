// Stand-in for App Inventor's annotation of the same name (App Inventor is the host that loads this extension).
package com.google.appinventor.components.annotations;

public @interface SimpleProperty {
}
