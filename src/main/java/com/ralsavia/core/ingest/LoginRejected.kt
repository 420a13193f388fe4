/*
 * Signals a rejected login as an IOException that carries a message.
 */
package com.ralsavia.core.ingest

import java.io.IOException

class LoginRejected(message: String) : IOException(message)
