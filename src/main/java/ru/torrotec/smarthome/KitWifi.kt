package ru.torrotec.smarthome

/**
 * Учётные данные Wi-Fi точки доступа этого набора.
 */
object KitWifi {
    /**
     * Compile-time constants: callers inline them, so changing them needs recompiling callers.
     */
    const val SSID = "Smart_home"
    const val PASS = "<WIFI_PASSWORD>"
}
