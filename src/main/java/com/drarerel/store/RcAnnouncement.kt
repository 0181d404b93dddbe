/*
 * Pairs text with a visibility flag; neither has a default.
 */
package com.drarerel.store

data class RcAnnouncement(val text: String, val visible: Boolean)
