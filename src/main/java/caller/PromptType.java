/*
 * Two kinds of prompt: an app update or a notification permission request.
 */
package caller;

public enum PromptType {
    APP_UPDATE,
    NOTIFICATION_PERMISSION
}
