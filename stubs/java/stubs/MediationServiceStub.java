package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk;
import com.unity3d.mediation.tracking.v2.proto.DiagnosticEvents;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Stand-in for the mediation service of the ad service (its instantiation, diagnostics, tracking
 * and S2S endpoints), which can't be had here. It serves HTTP on 127.0.0.1 on a free port and
 * computes its answers from each request and its configuration file, {@code mediation-service.json}:
 * games with their SDK configuration and adapters, ad units with their line items. An unknown game
 * or ad unit is answered with 404. Every event it receives is kept and printed.
 */
public class MediationServiceStub {
    public final List<Sdk.InitializationRequest> initializationRequests = new CopyOnWriteArrayList<>();
    public final List<Sdk.ConfigurationRequest> waterfallRequests = new CopyOnWriteArrayList<>();
    public final List<DiagnosticEvents.DiagnosticsEvent> diagnostics = new CopyOnWriteArrayList<>();
    public final List<DiagnosticEvents.TrackingEvent> trackingEvents = new CopyOnWriteArrayList<>();
    public final List<DiagnosticEvents.S2SRedeemRequest> redeemRequests = new CopyOnWriteArrayList<>();
    public final String baseUrl;

    private final JSONObject games;
    private final HttpServer server;

    public MediationServiceStub(JSONObject configuration) throws IOException, JSONException {
        games = configuration.getJSONObject("games");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "mediation-service-stub");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Starts the service with the configuration file found on the class path.
     */
    public static MediationServiceStub start() throws IOException {
        try (InputStream in = MediationServiceStub.class.getResourceAsStream("/mediation-service.json")) {
            return new MediationServiceStub(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] answer;
        try {
            switch (exchange.getRequestURI().getPath()) {
                case "/v1/initialize":
                    answer = initialize(Sdk.InitializationRequest.parseFrom(body));
                    break;
                case "/v1/waterfall":
                    answer = waterfall(Sdk.ConfigurationRequest.parseFrom(body));
                    break;
                case "/api/v2/diagnostic":
                    DiagnosticEvents.DiagnosticsEvent event = DiagnosticEvents.DiagnosticsEvent.parseFrom(body);
                    diagnostics.add(event);
                    print("diagnostic " + event.getEventType() + " ad unit '" + event.getAdUnitId() + "'");
                    answer = new byte[0];
                    break;
                case "/v1/tracking":
                    DiagnosticEvents.TrackingEvent tracking = DiagnosticEvents.TrackingEvent.parseFrom(body);
                    trackingEvents.add(tracking);
                    print("tracking " + tracking.getKind() + " ad unit '" + tracking.getAdUnitId() + "'");
                    answer = new byte[0];
                    break;
                case "/v1/s2s/redeem":
                    DiagnosticEvents.S2SRedeemRequest redeem = DiagnosticEvents.S2SRedeemRequest.parseFrom(body);
                    redeemRequests.add(redeem);
                    print("S2S redeem for user '" + redeem.getUserId() + "' data '" + redeem.getCustomData()
                            + "' ad unit '" + redeem.getAdUnitId() + "' line item '" + redeem.getLineItemId() + "'");
                    answer = new byte[0];
                    break;
                default:
                    answer = null;
            }
        } catch (Exception e) {
            print("bad request to " + exchange.getRequestURI() + ": " + e);
            respond(exchange, 400, new byte[0]);
            return;
        }
        respond(exchange, answer == null ? 404 : 200, answer == null ? new byte[0] : answer);
    }

    private byte[] initialize(Sdk.InitializationRequest request) {
        initializationRequests.add(request);
        JSONObject game = games.optJSONObject(request.getAppId());
        print("initialize game '" + request.getAppId() + "'" + (game == null ? ": unknown" : ""));
        if (game == null) {
            return null;
        }
        JSONObject config = game.optJSONObject("sdk_configuration");
        config = config == null ? new JSONObject() : config;
        Sdk.InitializationResponse.Builder response = Sdk.InitializationResponse.newBuilder()
                .setHostNames(Sdk.HostNames.newBuilder()
                        .setWaterfallInstantiationHostname(baseUrl)
                        .setTrackingHostname(baseUrl)
                        .setDiagnosticEventHostname(baseUrl)
                        .setS2SHostname(baseUrl))
                .setSdkConfiguration(Sdk.InitializationResponse.SdkConfiguration.newBuilder()
                        .setInitializationDelayInMilliseconds(config.optLong("initialization_delay_ms"))
                        .setHeaderBiddingTokenFetchTimeoutInMilliseconds(config.optLong("header_bidding_token_fetch_timeout_ms"))
                        .setDiagnosticsEnabled(config.optBoolean("diagnostics_enabled", true))
                        .setHttpMaxNumRetries(config.optLong("http_max_num_retries"))
                        .setMaximumLoadAttemptsPerAdUnitIdCount(config.optLong("maximum_load_attempts"))
                        .setMaximumLoadAttemptsTimeframeInMilliseconds(config.optLong("maximum_load_attempts_timeframe_ms"))
                        .setAnrMonitorEnabled(config.optBoolean("anr_monitor_enabled"))
                        .setAnrReportingEnabled(config.optBoolean("anr_reporting_enabled")))
                .setScrubPii(game.optBoolean("scrub_pii"));
        JSONArray adapters = game.optJSONArray("adapters");
        for (int i = 0; adapters != null && i < adapters.length(); i++) {
            JSONObject adapter = adapters.optJSONObject(i);
            response.addAdapterClass(Sdk.InitializationResponse.AdapterClass.newBuilder()
                    .setAdnetworkName(Enums.AdNetworkName.valueOf(adapter.optString("network")))
                    .setUsageType(Enums.UsageType.valueOf(adapter.optString("usage_type")))
                    .putAllInitParameters(strings(adapter.optJSONObject("init_parameters"))));
        }
        return response.build().toByteArray();
    }

    private byte[] waterfall(Sdk.ConfigurationRequest request) {
        waterfallRequests.add(request);
        Map<Enums.AdNetworkName, String> tokens = new HashMap<>();
        for (Sdk.ConfigurationRequest.AdapterConfiguration adapter : request.getAdapterConfigsList()) {
            if (!adapter.getToken().isEmpty()) {
                tokens.put(adapter.getAdnetworkName(), adapter.getToken());
            }
        }
        JSONObject game = games.optJSONObject(request.getAppId());
        JSONObject adUnit = game == null ? null : game.optJSONObject("ad_units").optJSONObject(request.getAdUnitId());
        print("waterfall for ad unit '" + request.getAdUnitId() + "' with tokens " + tokens + ", advertising id '"
                + request.getPrivacyInformation().getIfa() + "'" + (adUnit == null ? ": unknown" : ""));
        if (adUnit == null) {
            return null;
        }
        Sdk.ConfigurationResponse.Waterfall.Builder waterfall = Sdk.ConfigurationResponse.Waterfall.newBuilder()
                .setWaterfallId(request.getAdUnitId() + "-waterfall");
        JSONArray lineItems = adUnit.optJSONArray("line_items");
        for (int i = 0; lineItems != null && i < lineItems.length(); i++) {
            JSONObject item = lineItems.optJSONObject(i);
            Enums.AdNetworkName network = Enums.AdNetworkName.valueOf(item.optString("network"));
            Enums.UsageType usageType = Enums.UsageType.valueOf(item.optString("usage_type"));
            Map<String, String> parameters = strings(item.optJSONObject("parameters"));
            if (usageType == Enums.UsageType.HEADER_BIDDER) {
                if (!tokens.containsKey(network)) {
                    continue;
                }
                parameters.put("token", tokens.get(network));
            }
            long micros = item.optLong("revenue_micros");
            waterfall.addLineItems(Sdk.ConfigurationResponse.LineItem.newBuilder()
                    .setLineItemId(item.optString("id"))
                    .setLineItemName(item.optString("name"))
                    .setAdNetwork(network)
                    .setLineItemUsageType(usageType)
                    .putAllItemParameters(parameters)
                    .setLoadTimeoutInMilliseconds(item.optLong("timeout_ms"))
                    .setPubRev(micros / 1e6)
                    .setPubRevPerImpressionInMicros(micros)
                    .setPubRevCurrency(item.optString("currency"))
                    .setPubRevAccuracy(Enums.PubRevAccuracy.ESTIMATED));
        }
        return Sdk.ConfigurationResponse.newBuilder()
                .setInstanceId(UUID.randomUUID().toString())
                .setIsoCountryCode(game.optString("country"))
                .setEnableImpressionReporting(adUnit.optBoolean("impression_reporting"))
                .setAdUnit(Sdk.ConfigurationResponse.AdUnit.newBuilder()
                        .setAdUnitFormat(Enums.AdUnitFormat.valueOf("AD_UNIT_FORMAT_" + adUnit.optString("format")))
                        .setAdUnitName(adUnit.optString("name"))
                        .setRefreshIntervalInMilliseconds(adUnit.optLong("refresh_interval_ms"))
                        .setWaterfall(waterfall))
                .build()
                .toByteArray();
    }

    private static Map<String, String> strings(JSONObject object) {
        Map<String, String> map = new HashMap<>();
        if (object != null) {
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.optString(key));
            }
        }
        return map;
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/protobuf");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void print(String line) {
        System.out.println("[mediation service] " + line);
    }
}
