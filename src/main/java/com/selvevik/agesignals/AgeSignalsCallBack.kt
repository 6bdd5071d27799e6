package com.selvevik.agesignals

/**
 * AgeSignals' results; the engine implements it.
 */
interface AgeSignalsCallBack {
    fun onVerified()

    /**
     * A bound the source lacks arrives as -1, as the tests show for either bound.
     */
    fun onSupervised(ageLower: Int, ageUpper: Int, status: String, userId: String, mostRecentApprovalDate: String)

    fun onUnknown(status: String)

    fun onError(message: String)
}
