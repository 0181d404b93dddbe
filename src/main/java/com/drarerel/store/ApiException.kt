/*
 * An exception that carries a message and a numeric code, which defaults to zero.
 */
package com.drarerel.store

class ApiException(message: String, val code: Int = 0) : Exception(message)
