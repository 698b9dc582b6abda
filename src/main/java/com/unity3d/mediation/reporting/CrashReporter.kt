/*
 * Turns a Throwable into a crash diagnostic event and posts it asynchronously to the diagnostics
 * endpoint. report skips throwables of the Exceptions type, flattens the message and stack into
 * strings with "N/A" for blanks, then calls sendCrashReport. sendCrashReport fills a protobuf
 * builder from the device, game and session services and sends its bytes through the HttpTracker.
 * Failures while building or dispatching are only logged, and the callback just logs and closes
 * successful responses.
 */
package com.unity3d.mediation.reporting

import com.unity3d.mediation.ServiceEndpoints
import com.unity3d.mediation.ServiceKinds
import com.unity3d.mediation.ad.AdHelper
import com.unity3d.mediation.deviceinfo.DeviceInfo2
import com.unity3d.mediation.exceptions.Exceptions
import com.unity3d.mediation.gameinfo.GameInfo
import com.unity3d.mediation.instantiationservice.SdkContext
import com.unity3d.mediation.logger.MediationLogger
import com.unity3d.mediation.tracking.HttpCallbacks
import com.unity3d.mediation.tracking.HttpTracker
import com.unity3d.mediation.tracking.v2.proto.DiagnosticEvents
import com.unity3d.mediation.tracking.v2.proto.EventType
import com.unity3d.mediation.tracking.v2.proto.Platform
import okhttp3.Response
import java.util.UUID

/**
 * This is the crash reporting service. It sends a diagnostic event to the diagnostics service
 * when a crash occurs.
 */
open class CrashReporter(
    /** Host url manager to get diagnostic service root url. */
    private val hostUrlManager: ServiceKinds,

    /** Game info service to get game id. */
    private val gameInfoService: GameInfo,

    /** Http client to send events to backend. */
    private val httpClient: HttpCallbacks,

    /** Session manager to get session id. */
    private val sessionManager: SdkContext,

    /** Device info service. */
    private val deviceInfoService: DeviceInfo2
): ErrorReporter {
    private val platform = Platform.PLATFORM_ANDROID
    private val eventType = EventType.EVENT_TYPE_EXECUTION_CRASH

    /**
     * This sends a crash diagnostic event carrying the throwable's message and stack trace
     * to the diagnostics service.
     */
    fun sendCrashReport(throwableMsg: String?, throwableStack: String?) {
        // Each call gets a fresh random event id and the current timestamp, while the
        // configuration instance id is a fixed constant.
        val builder = DiagnosticEvents.DiagnosticsEvent.newBuilder()
            .setPlatform(platform)
            .setSdkVersion(deviceInfoService.sdkVersion)
            .setDeviceInfo(deviceInfoService.deviceInfoData.asDiagnosticEventDeviceInfo())
            .setMadeWithUnity(deviceInfoService.isMadeWithUnity)
            .setAppId(gameInfoService.gameId)
            .setAppVersion(gameInfoService.getAppVersion())
            .setEventType(eventType)
            .setTimestamp(AdHelper.currentTimestamp())
            .setConfigurationResponseInstanceId("00000000-0000-0000-0000-000000000000")
            .setId(UUID.randomUUID().toString())
            .setSessionId(sessionManager.service.sessionId)
            .putStringTags("THROWABLE_MSG", throwableMsg)
            .putStringTags("THROWABLE_STACK_TRACE", throwableStack)

        // The installation id is optional, so the field stays unset when the game info service has
        // none.
        val installationId = gameInfoService.installationId
        if (installationId != null) {
            builder.setInstallationId(installationId)
        }
        // The casts and the build sit inside the try, so a ClassCastException or build failure is
        // logged rather than propagated.
        try {
            val message = builder.build()

            // With no DIAGNOSTICS entry in the endpoint map, the URL becomes the bare relative
            // path "/api/v2/diagnostic".
            val urlBuilder =
                (hostUrlManager as ServiceEndpoints).endpointUrls[ServiceKinds.ServiceKind.DIAGNOSTICS] ?: ""
            val sendUrl = "$urlBuilder/api/v2/diagnostic"
            (httpClient as HttpTracker).sendAsync(message.toByteArray(), sendUrl, CrashSendCallback())
        } catch (e: java.lang.Exception) {
            MediationLogger.logErrorWithCause("Exception while sending Unity Mediation crash report: ", e)
        }
    }

    override fun report(throwable: Throwable) {
        // Throwables of the Exceptions type return silently and are never reported.
        if (throwable is Exceptions) {
            return
        }
        try {
            var throwableMsg = throwable.message
            // A null message becomes "" here and then "N/A" below, so a NullPointerException
            // without a message is sent as "N/A".
            throwableMsg = if (throwableMsg == null) "" else throwableMsg
            var stack = ""
            // Each frame goes on its own line, so two frames a and b give "a\nb\n", with a
            // trailing newline.
            for (stackTraceElement in throwable.stackTrace) {
                stack += stackTraceElement.toString() + "\n"
            }
            throwableMsg = if (throwableMsg.isEmpty()) "N/A" else throwableMsg
            // A throwable whose stackTrace array is empty is sent with the stack "N/A".
            stack = if (stack.isEmpty()) "N/A" else stack
            sendCrashReport(throwableMsg, stack)
        } catch (e: java.lang.Exception) {
            // No Exception from formatting or sending reaches the caller of report.
            MediationLogger.logErrorWithCause("Exception while sending Unity Mediation crash report: ", e)
        }
    }

    private class CrashSendCallback: HttpCallbacks.HttpCallback {
        override fun onFailure(e: java.lang.Exception) {
            MediationLogger.debug("Failed to send Unity mediation crash report")
        }

        override fun onSuccess(response: Response) {
            // Closing the response releases its connection, since the body is never read.
            MediationLogger.debug("Unity Mediation crash report sent.")
            response.close()
        }
    }
}
