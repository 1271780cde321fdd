// Stand-in for App Inventor's runtime: what holds a component (App Inventor is the host that loads this extension).
package com.google.appinventor.components.runtime;

public interface ComponentContainer {
    Form $form();
}
