package com.unity3d.mediation.reporting

import android.os.Looper
import com.unity3d.mediation.ServiceEndpoints
import com.unity3d.mediation.ServiceKinds
import com.unity3d.mediation.ad.AdHelper
import com.unity3d.mediation.deviceinfo.DeviceInfo2
import com.unity3d.mediation.gameinfo.GameInfo
import com.unity3d.mediation.instantiationservice.SdkContext
import com.unity3d.mediation.logger.MediationLogger
import com.unity3d.mediation.tracking.HttpCallbacks
import com.unity3d.mediation.tracking.HttpTracker
import com.unity3d.mediation.tracking.v2.proto.DiagnosticEvents
import com.unity3d.mediation.tracking.v2.proto.EventType
import com.unity3d.mediation.tracking.v2.proto.Platform
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * This is the ANR reporting service. It sends a diagnostic event to the diagnostics service
 * when an ANR occurs.
 */
class AnrReporter(
    private val debugMode: Boolean,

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
): Reporter {
    private val platform = Platform.PLATFORM_ANDROID
    private val anrDetectedEventType = EventType.EVENT_TYPE_ANR_DETECTED
    private val anrReportSentEventType = EventType.EVENT_TYPE_ANR_REPORT_SENT

    /**
     * Snapshots threads into JSON shaped as {"threadList":[{threadName, priority, state, isAlive,
     * isDemon, interrupted, trace:[...]}]}. The main thread comes first with its full stack. Every
     * other thread is listed, but only those whose name contains "unity-mediation-thread" keep
     * their frames; the rest get an empty trace array.
     */
    fun buildAnrTraceJson(): String {

        // Build a single list of structured objects
        val allTraces = mutableListOf<ThreadTrace>()

        // Main thread first
        val mainThread = Looper.getMainLooper().thread
        // The main thread's stack is read here, apart from the getAllStackTraces snapshot below,
        // so the two can come from slightly different moments.
        allTraces += ThreadTrace(
            threadName = mainThread.name,
            priority = mainThread.priority,
            state = mainThread.state.name,
            isAlive = mainThread.isAlive,
            isDemon = mainThread.isDaemon,
            interrupted = mainThread.isInterrupted,
            trace = mainThread.stackTrace.map { it.toString() }
        )

        // All other threads; only mediation threads keep their stack traces
        Thread.getAllStackTraces().forEach { (thread, stack) ->
            if (thread == mainThread) return@forEach
            // The main thread was already added, hence the skip above. Matching is a substring
            // test, so any thread whose name includes the marker keeps its stack.
            val traceLines : List<String> = if (thread.name.contains("unity-mediation-thread")) {
                stack.map { it.toString() }
            } else {
                emptyList()
            }

            allTraces += ThreadTrace(
                threadName = thread.name,
                priority = thread.priority,
                state = thread.state.name,
                isAlive = thread.isAlive,
                isDemon = thread.isDaemon,
                interrupted = thread.isInterrupted,
                trace = traceLines
            )
        }

        val result = JSONObject()

        val threadsArray = JSONArray()

        // Write the structured data into the JSON object
        allTraces.forEach { tt ->
            // Create a JSONObject for each ThreadTrace object
            val threadObject = JSONObject().apply {
                put("threadName", tt.threadName)
                put("priority", tt.priority)
                put("state", tt.state)
                put("isAlive", tt.isAlive)
                put("isDemon", tt.isDemon)
                put("interrupted", tt.interrupted)

                // Create a JSONArray for the trace lines
                val traceJsonArray = JSONArray()
                tt.trace.forEach { traceLine ->
                    traceJsonArray.put(traceLine)
                }

                put("trace", traceJsonArray) // Put the array into the object
            }

            // Add the complete thread object to the main threads array
            threadsArray.put(threadObject)
        }

        // name the whole array
        result.put("threadList", threadsArray)

        // Return the final JSON string
        return result.toString()

    }
    /**
     * This sends a diagnostic event of the given type to the diagnostics service,
     * with the given data attached as string tags when present.
     */
    fun sendAnrEvent(eventType: EventType, errorData: Map<String, String>?) {
        // Everything before the try runs unguarded: a failure while reading device, game or
        // session info reaches the caller instead of being logged.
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

        // Null and empty maps are treated the same: no tags are added.
        if (!errorData.isNullOrEmpty()) {
            builder.putAllStringTags(errorData);
        }

        val installationId = gameInfoService.installationId
        // The installation id is optional; when null the field stays unset.
        if (installationId != null) {
            builder.setInstallationId(installationId)
        }
        try {
            val message = builder.build()

            // If hostUrlManager or httpClient is not the concrete type, the cast throws inside the
            // try and is only logged. A missing diagnostics URL leaves just the path
            // "/api/v2/diagnostic".
            val urlBuilder =
                (hostUrlManager as ServiceEndpoints).endpointUrls[ServiceKinds.ServiceKind.DIAGNOSTICS] ?: ""
            val sendUrl = "$urlBuilder/api/v2/diagnostic"
            (httpClient as HttpTracker).sendAsync(message.toByteArray(), sendUrl, AnrSendCallback())
        } catch (e: java.lang.Exception) {
            MediationLogger.logErrorWithCause("Exception while sending ANR event: ", e)
        }
    }

    /**
     * Delivery results are only logged; failed sends are not retried.
     */
    private class AnrSendCallback: HttpCallbacks.HttpCallback {
        override fun onFailure(e: java.lang.Exception) {
            MediationLogger.debug("Exception while sending ANR event: " + e.message)
        }

        override fun onSuccess(response: Response) {
            MediationLogger.debug("Unity Mediation ANR event sent.")
            // Closing the OkHttp response releases its connection; the body is never read.
            response.close()
        }
    }

}
