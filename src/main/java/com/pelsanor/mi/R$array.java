/*
 * Maps each array resource name to a constant integer identifier, which code passes to resource
 * lookups in place of the name.
 */
package com.pelsanor.mi;

final class array {
    public static final int al_exo_playback_speeds        = 2130903040;
    public static final int al_exo_speed_multiplied_by_100 = 2130903041;
    public static final int com_google_android_gms_fonts_certs       = 2130903042;
    public static final int com_google_android_gms_fonts_certs_dev   = 2130903043;
    public static final int com_google_android_gms_fonts_certs_prod  = 2130903044;
    public static final int preloaded_fonts                          = 2130903045;

    /**
     * The private constructor keeps the holder from being instantiated, so its constants are
     * reached only statically.
     */
    private array() {}
}
