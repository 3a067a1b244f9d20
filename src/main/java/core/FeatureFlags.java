package core;

public final class FeatureFlags {
    /** Background uploads run as WorkManager work; else as a foreground service. */
    public static boolean workManagerEnabled = true;
    /** Tell the calling app when notifications can't be posted. */
    public static boolean pluginCallbacks = true;
}
