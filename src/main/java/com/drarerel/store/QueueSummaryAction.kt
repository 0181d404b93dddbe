package com.drarerel.store

import kotlinx.coroutines.CoroutineScope

/**
 * The scope argument goes unused; only the product id is passed.
 */
internal class QueueSummaryAction(private val vm: AppViewModel, private val product: Product) : suspend (CoroutineScope) -> Unit { override suspend fun invoke(scope: CoroutineScope) { vm.queueSummary(product.id) } }
