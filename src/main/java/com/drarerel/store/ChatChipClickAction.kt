/*
 * Click callback that passes its stored chip text to the chip handler.
 */
package com.drarerel.store

internal class ChatChipClickAction(
    private val onChip: (String) -> Unit,
    private val chip: String
) : () -> Unit {
    override operator fun invoke() = onChip(chip)
}
