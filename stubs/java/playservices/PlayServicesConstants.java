package playservices;

// Part of the Google Play services stand-in (README).
public final class PlayServicesConstants {
    /** The lowest services version the Drive sign-in works with. */
    public static final int requiredVersion = 12451000;
}
