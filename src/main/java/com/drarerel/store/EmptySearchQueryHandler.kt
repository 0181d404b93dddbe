package com.drarerel.store

// معالج فارغ يستقبل نصاً ولا يفعل شيئاً.
internal object EmptySearchQueryHandler : (String) -> Unit {
    /**
     * Any query, empty or not, is ignored.
     */
    override fun invoke(query: String) = Unit
}
