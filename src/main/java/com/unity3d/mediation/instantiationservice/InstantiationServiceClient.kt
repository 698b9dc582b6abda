/*
 * Builds protobuf configuration and initialization requests from game, session, consent,
 * advertising and device data, sends them synchronously over HTTP and parses the protobuf replies.
 * Both fetch methods follow the same path: fill a builder, serialize it to bytes, send the bytes
 * through the HttpTracker, then either parse the body or report the failure to the tracking events
 * and throw an IOException. toPermissionStatus turns consent map entries into protocol permission
 * statuses for both requests. The configuration fetch also shares an attempt record, keyed by
 * domain and ad unit, with other callers through the retry tracker, and delays a call after
 * earlier attempts returned 404.
 */
package com.unity3d.mediation.instantiationservice

import com.google.protobuf.InvalidProtocolBufferException
import com.unity3d.mediation.AttemptCounter
import com.unity3d.mediation.ServiceEndpoints
import com.unity3d.mediation.ServiceKinds
import com.unity3d.mediation.exceptions.Exceptions
import com.unity3d.mediation.gameinfo.GameInfo
import com.unity3d.mediation.instantiationservice.v1.proto.Enums
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk.ConfigurationRequest
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk.ConfigurationResponse
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk.InitializationRequest
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk.InitializationResponse
import com.unity3d.mediation.logger.MediationLogger
import com.unity3d.mediation.deviceinfo.ConnectivityType
import com.unity3d.mediation.deviceinfo.DeviceInfo
import com.unity3d.mediation.deviceinfo.DeviceType
import com.unity3d.mediation.deviceinfo.Orientation
import com.unity3d.mediation.mediationadapter.privacy.ConsentStatus
import com.unity3d.mediation.mediationadapter.privacy.PrivacyConsentType
import com.unity3d.mediation.tracking.HttpCallbacks
import com.unity3d.mediation.tracking.HttpTracker
import com.unity3d.mediation.tracking.TrackingEvents
import com.unity3d.mediation.utilities.AdvertisingIdProvider
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * The endpoint provider and request sender are declared as interfaces, but both fetch methods cast
 * them to ServiceEndpoints and HttpTracker, so any other implementation fails with a
 * ClassCastException. The retry tracker is shared state, and its lookup is done while holding a
 * lock on the tracker object.
 */
open class InstantiationServiceClient(
    val gameInfo: GameInfo,
    val endpointProvider: ServiceKinds,
    val requestSender: HttpCallbacks,
    val session: SdkContext,
    val errorTracker: TrackingEvents,
    val advertisingIdProvider: AdvertisingIdProvider,
    val deviceInfoProvider: DeviceInfo,
    val retryTracker: AttemptCounter
) : ResponseProvider {

    /**
     * Blocks the calling thread, sometimes sleeping for a backoff delay first, then returns the
     * parsed waterfall configuration for one ad unit. A send failure, an HTTP error status or a
     * parse failure is tracked and then rethrown as an IOException whose message is the endpoint
     * prefix plus the caught exception.
     */
    @Throws(IOException::class)
    override fun fetchConfiguration(
        adUnitId: String,
        bundleId: String?,
        adapterSpecs: ArrayList<AdNetworkSpec>?,
        consents: Map<PrivacyConsentType, ConsentStatus>,
        limitAdTracking: Boolean
    ): ConfigurationResponse? {
        var gameId = gameInfo.gameId
        var installationId = gameInfo.installationId
        var domain: String = (endpointProvider as ServiceEndpoints).endpointUrls[ServiceKinds.ServiceKind.INSTANTIATION] ?: ""
        val serviceEndpoint = "$domain/v1/waterfall"
        // Each catch block appends the caught exception's string form to this prefix before the
        // final throw.
        var failureMessage = "Request to $serviceEndpoint failed due to "
        var response: Response? = null
        var requestBytes: ByteArray

        val androidInfo = ConfigurationRequest.PlatformInformation.AndroidInformation
            .newBuilder()
            .setUsesClearTextTraffic(deviceInfoProvider.usesCleartextTraffic())
            .build()

        val platformInformation = ConfigurationRequest.PlatformInformation
            .newBuilder()
            .setAndroidInformation(androidInfo)
            .build()

        val requestBuilder = ConfigurationRequest.newBuilder()
            .setAppId(gameId)
            .setAppVersion(gameInfo.appVersion)
            .setPlatform(Enums.Platform.ANDROID)
            .setSessionId(session.service.sessionId)
            .setSdkVersion("1.1.0")

        val ccpaConsent = consents[PrivacyConsentType.CCPA]
        val gdprConsent = consents[PrivacyConsentType.GDPR]
        val piplPersonalizationConsent = consents[PrivacyConsentType.PIPL_AD_PERSONALIZATION]
        val piplDataTransportConsent = consents[PrivacyConsentType.PIPL_DATA_TRANSPORT]

        val lawConsent = ConfigurationRequest.PrivacyInformation.LawConsent
            .newBuilder()
            .setCcpa(toPermissionStatus(ccpaConsent))
            .setGdpr(toPermissionStatus(gdprConsent))
            .setPiplPersonalization(toPermissionStatus(piplPersonalizationConsent))
            .setPiplSharingOutsideChina(toPermissionStatus(piplDataTransportConsent))
            .build()

        val privacyInformationBuilder = ConfigurationRequest.PrivacyInformation
            .newBuilder()
            .setLawConsent(lawConsent)

        // The advertising ID is added only when the provider returns one and limitAdTracking is
        // false; consent statuses are sent in either case.
        val advertisingId = advertisingIdProvider.getAdvertisingId()
        if (advertisingId != null) {
            if (!limitAdTracking) {
                privacyInformationBuilder.setIfa(advertisingId)
            }
        }

        requestBuilder.setPrivacyInformation(privacyInformationBuilder.build())

        requestBuilder.setAdUnitId(adUnitId)

        val deviceInformation = deviceInfoProvider.collectDeviceInformation()

        // Each device enum is mapped one to one, and any value without a matching case falls to
        // the protocol's unknown entry.
        val deviceInformationBuilder = ConfigurationRequest.DeviceInformation.newBuilder()
            .setMake(deviceInformation.make)
            .setModel(deviceInformation.model)
            .setApiLevel(deviceInformation.apiLevel.toString())
            .setOsVersion(deviceInformation.osVersion)
            .setNetworkType(
                when (deviceInformation.connectivityType) {
                    ConnectivityType.CELLULAR -> Enums.NetworkType.NETWORK_TYPE_CELLULAR
                    ConnectivityType.WIFI -> Enums.NetworkType.NETWORK_TYPE_WIFI
                    else -> Enums.NetworkType.NETWORK_TYPE_UNKNOWN
                }
            )
            .setDisplayHeightPx(deviceInformation.displayHeightPx.toLong())
            .setDisplayWidthPx(deviceInformation.displayWidthPx.toLong())
            .setUserAgent(deviceInformation.userAgent)
            .setLanguage(deviceInformation.language)
            .setDeviceType(
                when (deviceInformation.deviceType) {
                    DeviceType.PHONE -> Enums.DeviceType.DEVICE_TYPE_PHONE
                    DeviceType.TABLET -> Enums.DeviceType.DEVICE_TYPE_TABLET
                    DeviceType.TV -> Enums.DeviceType.DEVICE_TYPE_TV
                    else -> Enums.DeviceType.DEVICE_TYPE_UNKNOWN
                }
            )
            .setDeviceOrientation(
                when (deviceInformation.orientation) {
                    Orientation.LANDSCAPE -> Enums.DeviceOrientation.LANDSCAPE
                    Orientation.PORTRAIT -> Enums.DeviceOrientation.PORTRAIT
                    else -> Enums.DeviceOrientation.UNKNOWN_ORIENTATION
                }
            )
            .build()

        requestBuilder.setDeviceInformation(deviceInformationBuilder)

        requestBuilder.setPlatformInformation(platformInformation)

        // Null and empty bundle IDs are both left unset.
        if (!bundleId.isNullOrEmpty()) {
            requestBuilder.setBundleId(bundleId)
        }

        // A null spec list adds no adapter configurations. Otherwise each spec becomes one entry,
        // in input order, and its parameters are copied into the extra map.
        if (adapterSpecs != null) {
            val adapterConfigs: MutableList<ConfigurationRequest.AdapterConfiguration> = mutableListOf()
            for (adapterSpec in adapterSpecs) {
                val adapterConfig = ConfigurationRequest.AdapterConfiguration.newBuilder()
                    .setAdnetworkName(adapterSpec.adNetwork)
                    .setAdNetworkSdkVersion(adapterSpec.adNetworkSdkVersion)
                    .setAdNetworkAdapterVersion(adapterSpec.adapterVersion)
                    .setToken(adapterSpec.token)
                    .putAllExtra(adapterSpec.parameters)
                    .build()
                adapterConfigs.add(adapterConfig)
            }
            requestBuilder.addAllAdapterConfigs(adapterConfigs)
        }

        if (installationId != null) {
            requestBuilder.setInstallationId(installationId)
        }

        requestBytes = requestBuilder.build().toByteArray()

        // Exponential backoff of 2^attempts seconds, capped at 30 seconds
        val retryKey = domain + adUnitId
        // The key joins domain and ad unit ID, so the same ad unit served from another domain
        // keeps its own attempt history.
        var delay: Long
        // Only the lookup runs under the tracker lock; the sleep below happens after the lock is
        // released.
        synchronized(retryTracker) {
            val retryData = retryTracker.attempts[retryKey]
            delay = if (retryData == null) {
                0
            } else {
                // The entry's first value is used as the exponent and its second as a millisecond
                // timestamp. With first = 3, 2^3 = 8 s gives 8000 ms, and if the timestamp is 5000
                // ms old the wait is 3000 ms. With first = 6, 64 s is capped to 30 s, which gives
                // 30000 ms. Once more time has passed than the backoff, max clamps the delay to 0.
                val expontentialBackoffMs = TimeUnit.SECONDS.toMillis(
                    min(2.0.pow(retryData.first.toDouble())
                        .toLong(), TimeUnit.SECONDS.toSeconds(30))
                )
                max(0, expontentialBackoffMs - (System.currentTimeMillis() - retryData.second))
            }
        }

        try {
            if (delay > 0) {
                MediationLogger.info("Load for $adUnitId has been queued with a $delay ms delay.")
            }
            // Sleeping for 0 returns at once. An interrupt during the sleep is handled by the
            // InterruptedException catch.
            Thread.sleep(delay)


            response = (requestSender as HttpTracker).sendSync(requestBytes, serviceEndpoint, 3, 60000L)
            if (response == null) {
                throw IOException("Configuration http response was null.")
            }
            // A non-success status becomes an IOException that carries the status code and body
            // text, so it is tracked the same way as a transport failure.
            if (!response.isSuccessful && response.body != null) {
                throw IOException(
                    "Instantiation Service configuration request failed "
                            + "with http status code " + response.code
                            + " and server response: " + response.body!!.string()
                )
            }
            // A successful status clears this key's attempts before parsing, so a later parse
            // failure does not restore any backoff.
            retryTracker.reset(retryKey)
            // The body is read here, before the finally block closes the response.
            return ConfigurationResponse.parseFrom(response.body!!.bytes())
        } catch (exception: InvalidProtocolBufferException) {
            failureMessage += exception
            errorTracker.trackInstantiationServiceProtoFailedToParse(adUnitId)
        } catch (exception: IOException) {
            failureMessage += exception
            // The response is non-null when the status check threw. A null response means sendSync
            // threw or returned nothing, and that case is tracked with code 0.
            if (response != null) {
                errorTracker.trackInstantiationServiceHttpError(adUnitId, serviceEndpoint, response.code)
                // Only a 404 records an attempt, which feeds the backoff computed above on the
                // next call for this key. Other status codes leave the attempt history unchanged.
                if (response.code == 404) {
                    retryTracker.recordAttempt(retryKey)
                }
            } else {
                errorTracker.trackInstantiationServiceHttpError(adUnitId, serviceEndpoint, 0)
            }
        } catch (exception: InterruptedException) {
            // The interrupt flag is restored so callers can still see it. The method then falls
            // through and throws an IOException that carries only the prefix message.
            MediationLogger.logErrorWithCause("Instantiation Service thread was interrupted ", exception)
            Thread.currentThread().interrupt()
        } finally {
            // Closing in finally releases the response on every path, including after the return
            // expression has read the body.
            if (response != null) {
                response.close()
            }
        }
        // Reached only after one of the catch blocks handled a failure.
        throw IOException(failureMessage)
    }

    /**
     * Uses the same send, check and parse sequence as fetchConfiguration, but without a backoff
     * delay or retry tracking, and without device, advertising or adapter data.
     */
    @Throws(IOException::class)
    override fun fetchInitialization(consents: Map<PrivacyConsentType, ConsentStatus>): InitializationResponse? {
        var request: InitializationRequest
        var requestBytes: ByteArray
        var response: Response? = null
        var gameId = gameInfo.gameId
        var installationId = gameInfo.installationId
        var logId = "00000000-0000-0000-0000-000000000000" // placeholder id for the tracking calls

        // If game id is null or empty, throw exception.
        if (gameId == null || gameId.isEmpty()) {
            // Thrown before any request is built or sent, whenever the game ID is null or empty.
            throw Exceptions.MissingGameIdException(
                "Game id is empty. Please make sure a valid id is passed."
            )
        }
        var domain: String = (endpointProvider as ServiceEndpoints).endpointUrls[ServiceKinds.ServiceKind.INSTANTIATION] ?: ""
        var failureMessage: String
        val serviceEndpoint = "$domain/v1/initialize"
        failureMessage = "Request to $serviceEndpoint failed due to "

        val requestBuilder = InitializationRequest.newBuilder()
            .setAppId(gameId)
            .setPlatform(Enums.Platform.ANDROID)
            .setSessionId(session.service.sessionId)
            .setSdkVersion("1.1.0")

        val ccpaConsent = consents[PrivacyConsentType.CCPA]
        val gdprConsent = consents[PrivacyConsentType.GDPR]
        val piplPersonalizationConsent = consents[PrivacyConsentType.PIPL_AD_PERSONALIZATION]
        val piplDataTransportConsent = consents[PrivacyConsentType.PIPL_DATA_TRANSPORT]

        val lawConsent = InitializationRequest.PrivacyInformation.LawConsent.newBuilder()
            .setCcpa(toPermissionStatus(ccpaConsent))
            .setGdpr(toPermissionStatus(gdprConsent))
            .setPiplPersonalization(toPermissionStatus(piplPersonalizationConsent))
            .setPiplSharingOutsideChina(toPermissionStatus(piplDataTransportConsent))
            .build()

        // Unlike the configuration request, no advertising ID is added to the privacy information
        // here.
        val privacyInformation = InitializationRequest.PrivacyInformation.newBuilder()
            .setLawConsent(lawConsent)
            .build()
        requestBuilder.setPrivacyInformation(privacyInformation)

        if (installationId != null) {
            requestBuilder.setInstallationId(installationId)
        }
        request = requestBuilder.build()

        requestBytes = request.toByteArray()
        try {
            // No delay comes before this send, and failures are not recorded in the retry tracker.
            response = (requestSender as HttpTracker).sendSync(requestBytes, serviceEndpoint, 3, 60000L)
            if (response == null) {
                throw IOException("Configuration http response was null.")
            }
            if (!response.isSuccessful && response.body != null) {
                throw IOException("Instantiation Service initialization request failed "
                        + "with http status code " + response.code
                        + " and server response: " + response.body!!.string())
            }
            return InitializationResponse.parseFrom(response.body!!.bytes())
        } catch (exception: InvalidProtocolBufferException) {
            failureMessage += exception
            // Tracking calls pass logId in place of an ad unit ID, because this request has no ad
            // unit.
            errorTracker.trackInstantiationServiceProtoFailedToParse(logId)
        } catch (exception: IOException) {
            failureMessage += exception
            if (response != null) {
                errorTracker.trackInstantiationServiceHttpError(logId, serviceEndpoint, response.code)
            } else {
                errorTracker.trackInstantiationServiceHttpError(logId, serviceEndpoint, 0)
            }
        } finally {
            if (response != null) {
                response.close()
            }
        }
        throw IOException(failureMessage)
    }

    /**
     * A null status, which is what an absent consent type yields from the map lookup, maps to
     * unknown, and so does any status other than DENIED or GIVEN. For example, an empty consent
     * map sends unknown for all four laws.
     */
    fun toPermissionStatus(status: ConsentStatus?): Enums.PermissionStatus {
        return when (status) {
            null -> Enums.PermissionStatus.PERMISSION_STATUS_UNKNOWN
            ConsentStatus.DENIED -> Enums.PermissionStatus.PERMISSION_STATUS_REFUSED
            ConsentStatus.GIVEN -> Enums.PermissionStatus.PERMISSION_STATUS_GIVEN
            else -> Enums.PermissionStatus.PERMISSION_STATUS_UNKNOWN
        }
    }
}
