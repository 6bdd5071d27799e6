/*
 * Looks up a user's age-verification status, either through the Google Play Age Signals API or
 * through a content-provider query, and reports the result through one AgeSignalsCallBack. Each
 * public entry point stores the callback and log tag in shared fields before starting its lookup,
 * so a later call on the same instance replaces them for any lookup still pending. Both paths map
 * the reported status to onVerified, onSupervised (with -1 for a missing age bound), onUnknown or
 * onError. Both retry selected failures up to maxRetries more times. The Android path finishes
 * later in task listeners, while the Amazon path queries on the calling thread.
 */
package com.selvevik.agesignals

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.util.Log
import com.google.android.play.agesignals.AgeSignalsException
import com.google.android.play.agesignals.AgeSignalsManagerFactory
import com.google.android.play.agesignals.AgeSignalsRequest
import com.google.android.play.agesignals.model.AgeSignalsErrorCode
import com.google.android.play.agesignals.model.AgeSignalsVerificationStatus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Suppress("SpellCheckingInspection")
class AgeSignals(private val context: Context) {
    /**
     * Null until checkAgeSignalsAmazon builds it; getMyData reports an error instead of querying
     * while it is null.
     */
    private var CONTENT_URI: Uri? = null
    /**
     * Every private lookup calls through this, so they may only be reached via the public entry
     * points that assign it first.
     */
    private lateinit var callBack: AgeSignalsCallBack
    /**
     * retryCount starts at 0 and a retry happens only while it is below 3, so one call makes at
     * most 4 attempts in total.
     */
    private val maxRetries = 3
    private var tag = "AgeSignals"

    // ===== Android 전용 =====
    private fun checkAgeSignalsWithRetry(retryCount: Int) {
        // A new manager and request are built on every attempt, including retries.
        val ageSignalsManager = AgeSignalsManagerFactory.create(context)

        val request = AgeSignalsRequest.builder().build()

        val task = ageSignalsManager.checkAgeSignals(request)
        // The listeners run when the task completes, after this method has already returned.
        task.addOnSuccessListener { ageSignalsResult ->
            Log.i(tag, "연령 체크 성공")
            // A missing install id is passed on as an empty userId.
            val userId = ageSignalsResult.installId() ?: ""
            val ageLower = ageSignalsResult.ageLower()
            val ageUpper = ageSignalsResult.ageUpper()
            val mostRecentApprovalDate: Date? = ageSignalsResult.mostRecentApprovalDate()
            // The date is formatted as year-month-day text; it becomes an empty string when there
            // is no approval date.
            val mostRecentApprovalDateString: String = mostRecentApprovalDate?.let {
                val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                dateFormat.format(it)
            } ?: ""

            // The subject is typed Any so that a null status can be replaced by "", which matches
            // no constant and reaches else, where onUnknown receives "".
            when (val userStatus: Any = ageSignalsResult.userStatus() ?: "") {
                AgeSignalsVerificationStatus.VERIFIED -> {
                    Log.i(tag, "UserStatus is VERIFIED")
                    callBack.onVerified()
                }

                // The three supervised states share one callback and differ only in the label; a
                // null age bound is passed as -1.
                AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_PENDING -> {
                    Log.i(tag, "UserStatus is SUPERVISED_APPROVAL_PENDING")
                    callBack.onSupervised(
                        ageLower ?: -1,
                        ageUpper ?: -1,
                        "SUPERVISED_APPROVAL_PENDING",
                        userId,
                        mostRecentApprovalDateString
                    )
                }

                AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_DENIED -> {
                    Log.i(tag, "UserStatus is SUPERVISED_APPROVAL_DENIED")
                    callBack.onSupervised(
                        ageLower ?: -1,
                        ageUpper ?: -1,
                        "SUPERVISED_APPROVAL_DENIED",
                        userId,
                        mostRecentApprovalDateString
                    )
                }

                AgeSignalsVerificationStatus.SUPERVISED -> {
                    Log.i(tag, "UserStatus is SUPERVISED")
                    callBack.onSupervised(
                        ageLower ?: -1,
                        ageUpper ?: -1,
                        "SUPERVISED",
                        userId,
                        mostRecentApprovalDateString
                    )
                }

                else -> {
                    // 그 밖의 모든 상태
                    callBack.onUnknown(userStatus.toString())
                }
            }

        }.addOnFailureListener { exception ->
            if (exception is AgeSignalsException) {
                val errorCode = exception.errorCode
                val errorMessage = getErrorMessage(errorCode)

                // 1. INTERNAL_ERROR인 경우 - 콜백 호출하고 재시도 안함
                if (errorCode == AgeSignalsErrorCode.INTERNAL_ERROR) {
                    callBack.onError(errorMessage)
                    return@addOnFailureListener
                }

                // 2. APP_NOT_OWNED인 경우 - 콜백 호출하고 재시도 안함
                if (errorCode == AgeSignalsErrorCode.APP_NOT_OWNED) {
                    callBack.onError(errorMessage)
                    return@addOnFailureListener
                }

                // 3. 나머지 오류 - maxRetries회까지 재시도
                if (retryCount < maxRetries) {
                    // This starts a new asynchronous task from inside the listener, so the retries
                    // do not pile up on the stack.
                    checkAgeSignalsWithRetry(retryCount + 1)
                    return@addOnFailureListener
                } else {
                    callBack.onError(errorMessage)
                    return@addOnFailureListener
                }
            } else {
                // Failures that are not AgeSignalsException are never retried.
                callBack.onError(exception.message ?: "No Message")
                return@addOnFailureListener
            }
        }
    }

    /**
     * Turns a code into its constant's name; an unlisted code is reported with its number, for
     * example UNKNOWN_ERROR(42).
     */
    private fun getErrorMessage(errorCode: Int): String {
        return when (errorCode) {
            AgeSignalsErrorCode.API_NOT_AVAILABLE -> "API_NOT_AVAILABLE"
            AgeSignalsErrorCode.APP_NOT_OWNED -> "APP_NOT_OWNED"
            AgeSignalsErrorCode.CANNOT_BIND_TO_SERVICE -> "CANNOT_BIND_TO_SERVICE"
            AgeSignalsErrorCode.INTERNAL_ERROR -> "INTERNAL_ERROR"
            AgeSignalsErrorCode.NETWORK_ERROR -> "NETWORK_ERROR"
            AgeSignalsErrorCode.PLAY_SERVICES_NOT_FOUND -> "PLAY_SERVICES_NOT_FOUND"
            AgeSignalsErrorCode.PLAY_SERVICES_VERSION_OUTDATED -> "PLAY_SERVICES_VERSION_OUTDATED"
            AgeSignalsErrorCode.PLAY_STORE_NOT_FOUND -> "PLAY_STORE_NOT_FOUND"
            AgeSignalsErrorCode.PLAY_STORE_VERSION_OUTDATED -> "PLAY_STORE_VERSION_OUTDATED"
            AgeSignalsErrorCode.CLIENT_TRANSIENT_ERROR -> "CLIENT_TRANSIENT_ERROR"
            else -> "UNKNOWN_ERROR($errorCode)"
        }
    }

    // ===== Amazon =====
    private fun getMyData(retryCount: Int) {
        // The catch also covers exceptions thrown by the callbacks and by handleSuccessResponse,
        // and it reports them through onError as well.
        try {
            val uri = CONTENT_URI
            if (uri == null) {
                Log.e(tag, "CONTENT_URI is null")
                callBack.onError("CONTENT_URI not initialized")
                return
            }

            // The query runs on the calling thread, and only the first row of the result is read.
            val cursor = context.contentResolver.query(uri, null, null, null, null)

            if (cursor == null) {
                callBack.onError("Query returned null")
                return
            }

            // use closes the cursor on every exit, but a retry runs inside this block, so each
            // nested query opens its cursor before the outer one closes.
            cursor.use {
                if (it.moveToFirst()) {
                    // 1. responseStatus 확인
                    val statusColumnIndex = it.getColumnIndex("responseStatus")
                    // If the column is absent, the status becomes "", which matches no enum name
                    // and ends in "Unknown response status".
                    val responseStatusString = if (statusColumnIndex >= 0) {
                        it.getString(statusColumnIndex)
                    } else {
                        ""
                    }

                    // 문자열을 ResponseStatus enum으로 파싱
                    val responseStatus = ResponseStatus.entries.find {
                        // The match is exact and case-sensitive against the enum constant names.
                        it.name == responseStatusString
                    }

                    Log.i(tag, "ResponseStatus: $responseStatusString")

                    if (responseStatus == null) {
                        callBack.onError("Unknown response status")
                        // This leaves only the use block; nothing follows it, so getMyData ends.
                        return@use
                    }

                    // This when is exhaustive over ResponseStatus, so a new constant needs a
                    // branch here.
                    when (responseStatus) {
                        ResponseStatus.SUCCESS -> {
                            // 2. 성공: 실제 데이터 추출
                            handleSuccessResponse(it)
                        }

                        ResponseStatus.APP_NOT_OWNED -> {
                            callBack.onError(responseStatus.name)
                        }

                        // This is the only status that is retried, by synchronous recursion with
                        // retryCount + 1.
                        ResponseStatus.INTERNAL_TRANSIENT_ERROR -> {
                            // 3. 재시도 가능한 오류
                            if (retryCount < maxRetries) {
                                getMyData(retryCount + 1)
                            } else {
                                callBack.onError("INTERNAL_TRANSIENT_ERROR - Max retries exceeded")
                            }
                        }

                        ResponseStatus.INTERNAL_ERROR -> {
                            // 4. 내부 오류 - 즉시 실패
                            callBack.onError(responseStatus.name)
                        }

                        ResponseStatus.FEATURE_NOT_SUPPORTED -> {
                            // 5. 지원되지 않는 기능
                            callBack.onError(responseStatus.name)
                        }
                    }
                } else {
                    callBack.onError("No data available")
                }
            }
        } catch (e: Exception) {
            callBack.onError(e.message ?: "No Message")
        }
    }

    /**
     * Reads the cursor's current row. A missing string column becomes "", and a missing or SQL
     * NULL age column becomes null, later passed on as -1.
     */
    private fun handleSuccessResponse(cursor: Cursor) {
        // userStatus 컬럼 존재 여부 확인
        val userStatusIndex = cursor.getColumnIndex("userStatus")

        // 실제 데이터 읽기
        val userStatusType = if (userStatusIndex >= 0) {
            cursor.getString(userStatusIndex)
        } else {
            ""
        }

        val ageLowerIndex = cursor.getColumnIndex("ageLower")
        val ageLower = if (ageLowerIndex >= 0 && !cursor.isNull(ageLowerIndex)) {
            cursor.getInt(ageLowerIndex)
        } else {
            null
        }

        val ageUpperIndex = cursor.getColumnIndex("ageUpper")
        val ageUpper = if (ageUpperIndex >= 0 && !cursor.isNull(ageUpperIndex)) {
            cursor.getInt(ageUpperIndex)
        } else {
            null
        }

        val userIdIndex = cursor.getColumnIndex("userId")
        val userId = if (userIdIndex >= 0) {
            cursor.getString(userIdIndex)
        } else {
            ""
        }

        val approvalDateIndex = cursor.getColumnIndex("mostRecentApprovalDate")
        // Unlike the Android path, the date text is passed on exactly as the provider stored it.
        val mostRecentApprovalDate = if (approvalDateIndex >= 0) {
            cursor.getString(approvalDateIndex)
        } else {
            ""
        }
        when {
            // An absent, null or empty status is reported as onUnknown("NOT_ELIGIBLE"), while an
            // explicit UNKNOWN passes "UNKNOWN" instead.
            userStatusType.isNullOrEmpty() -> {
                Log.i(tag, "UserStatus is empty (laws don't apply)")
                callBack.onUnknown("NOT_ELIGIBLE")
            }

            userStatusType == "VERIFIED" -> {
                Log.i(tag, "UserStatus is VERIFIED")
                callBack.onVerified()
            }

            userStatusType == "SUPERVISED" -> {
                Log.i(tag, "UserStatus is SUPERVISED")
                callBack.onSupervised(
                    ageLower ?: -1,
                    ageUpper ?: -1,
                    "SUPERVISED",
                    userId,
                    mostRecentApprovalDate
                )
            }

            // CONSENT_NOT_GRANTED goes through onSupervised, with its own label.
            userStatusType == "CONSENT_NOT_GRANTED" -> {
                Log.i(tag, "UserStatus is CONSENT_NOT_GRANTED")
                callBack.onSupervised(
                    ageLower ?: -1,
                    ageUpper ?: -1,
                    "CONSENT_NOT_GRANTED",
                    userId,
                    mostRecentApprovalDate
                )
            }

            userStatusType == "UNKNOWN" -> {
                callBack.onUnknown(userStatusType)
            }

            else -> {
                // Any other status text becomes an error, for example "UNEXPECTED_USER_STATUS:
                // OTHER".
                callBack.onError("UNEXPECTED_USER_STATUS: $userStatusType")
            }
        }
    }

    fun checkAgeSignalsAmazon(callBack: AgeSignalsCallBack, path: String, authority: String) {
        this.callBack = callBack
        // Content URI 설정
        CONTENT_URI = Uri.parse("content://$authority$path")
        // The tag is a shared field, so it renames the log lines of any lookup still in progress.
        tag = "AgeSignals-Amazon"
        getMyData(retryCount = 0)
    }

    /**
     * Returns at once; the outcome arrives later through the task listeners.
     */
    fun checkAgeSignalsAndroid(callBack: AgeSignalsCallBack) {
        this.callBack = callBack
        tag = "AgeSignals-Android"
        checkAgeSignalsWithRetry(retryCount = 0)
    }
}
