// Stand-in for React Native's host (not on the JVM): the base of native view managers.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
