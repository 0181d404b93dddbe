package com.drarerel.store

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/**
 * The scope argument goes unused; only the product id is passed.
 */
internal class QueueSummaryAction(private val vm: AppViewModel, private val product: Product) : suspend (CoroutineScope) -> Unit { override suspend fun invoke(scope: CoroutineScope) { vm.queueSummary(product.id) } }

/**
 * Runs on opening a product page: queues that product's rating summary.
 */
internal suspend fun queueRatingSummary(vm: AppViewModel, p: Product) = coroutineScope { QueueSummaryAction(vm, p)(this) }
