package playservices;

// Part of the Google Play services stand-in (README).
public final class PlayServicesConstants {
    /** The lowest Google Play services version the transfer screen accepts. */
    public static final int requiredVersion = 12451000;
}
