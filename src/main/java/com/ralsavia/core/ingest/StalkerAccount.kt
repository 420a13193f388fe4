package com.ralsavia.core.ingest

/**
 * A Stalker/Ministra portal login: the portal URL the user typed and the device [mac].
 * Both are checked on construction (IllegalArgumentException) and redacted in [toString].
 */
class StalkerAccount(portalUrl: String, val mac: String, val deviceId: String? = null) {

    init {
        require(portalUrl.isNotBlank()) { "Portal URL is missing" }
        require(isValidMac(mac)) { "MAC address is invalid" }
    }

    /**
     * The API URL that `?type=…&action=…` is appended to. A typed `.php` URL is used as is;
     * otherwise the `/c/` page is dropped and `server/load.php` (under `/stalker_portal`) or
     * `portal.php` is appended: `http://host/c/` gives `http://host/portal.php`.
     */
    val endpoint: String = endpointOf(portalUrl)

    override fun toString(): String = "StalkerAccount(portal=***, mac=***)"

    companion object {
        private val macShape = Regex("^([0-9A-F]{2}:){5}[0-9A-F]{2}$", RegexOption.IGNORE_CASE)

        fun isValidMac(mac: String): Boolean = macShape.matches(mac)

        private fun endpointOf(portalUrl: String): String {
            var url = portalUrl.trim().substringBefore('?')
            if (!url.contains("://")) url = "http://$url"
            if (url.endsWith(".php", ignoreCase = true)) return url
            url = url.trimEnd('/').removeSuffix("/c").trimEnd('/')
            return if (url.endsWith("/stalker_portal")) "$url/server/load.php" else "$url/portal.php"
        }
    }
}
