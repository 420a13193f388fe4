package com.ralsavia.core.ingest

/**
 * Xtream Codes connection details. Hosts are normalised once (scheme,
 * trailing slash, accidentally-pasted endpoint fragments).
 */
class XtreamAccount(server: String, val username: String, val password: String) {

    /** Normalised server origin, e.g. `http://host:port`. */
    val baseUrl: String = normalise(server)

    /**
     * The password is masked so the account can appear in logs.
     */
    override fun toString(): String = "XtreamAccount($baseUrl, user=$username, password=***)"

    private companion object {
        fun normalise(server: String): String {
            var url = server.trim()
            if (!url.startsWith("http://", ignoreCase = true) &&
                !url.startsWith("https://", ignoreCase = true)
            ) {
                url = "http://$url"
            }
            // Everything from the first endpoint path onward is dropped, including any query.
            return url.substringBefore("/player_api.php")
                .substringBefore("/get.php")
                .trimEnd('/')
        }
    }
}
