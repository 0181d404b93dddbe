/*
 * Suspending helper that shows the fixed incomplete-data snackbar message and waits for it.
 */
package com.drarerel.store

import androidx.compose.material3.SnackbarHostState

internal suspend fun showIncompleteDataSnackbar(snack: SnackbarHostState) {
    snack.showSnackbar("راجع البيانات الناقصة.")
}
