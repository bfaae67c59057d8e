package com.torrerio.shared.network

import java.io.IOException

/**
 * A non-2xx answer from the gateway: [status] is the HTTP code, [code] the server's `code` string.
 * The message is the server's own `message`, which is meant for the user, or null without one.
 */
class ApiException(val status: Int, val code: String?, message: String?) : IOException(message)
