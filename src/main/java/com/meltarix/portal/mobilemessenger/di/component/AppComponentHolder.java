/*
 * Lets any object that implements it hand out the shared AppComponent.
 */
package com.meltarix.portal.mobilemessenger.di.component;

public interface AppComponentHolder {

    AppComponent getAppComponent();
}
