package com.drarerel.store

/** A single timeline step. */
data class TlStep(val key: String, val label: String, val at: String?)
