/*
 * Declares seven fixed action constants, compared by identity like any enum.
 */
package app.cyrevia.model;

public enum AppAction {
    SEND_APK, SEND_LINK, BACKUP, LAUNCH, UNINSTALL, SETTINGS, STORE
}
