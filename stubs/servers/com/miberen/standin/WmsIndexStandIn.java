package com.miberen.standin;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the directory of WMS servers that the app's server selection loads
 * (maps.example, /wmsindex/index_active_only.json). It lists the {@link WmsStandIn} servers it is
 * given by their GetCapabilities addresses, each described from what that stand-in serves (title,
 * layers, reference systems, formats, area), in the directory's JSON layout.
 */
public final class WmsIndexStandIn implements StandInServer.Handler {

    private final String[] capabilityUrls;

    /** @param capabilityUrls the GetCapabilities addresses of the listed WmsStandIn servers */
    public WmsIndexStandIn(String... capabilityUrls) {
        this.capabilityUrls = capabilityUrls;
    }

    @Override
    public StandInServer.Response handle(StandInServer.Request req) {
        if (!req.path.startsWith("/wmsindex/")) return null;
        StringBuilder layers = new StringBuilder();
        for (String[] l : WmsStandIn.LAYERS) layers.append(layers.length() > 0 ? ", " : "").append(l[1]);
        StringBuilder sb = new StringBuilder("{\"wmsindex\":[");
        for (int i = 0; i < capabilityUrls.length; i++) {
            if (i > 0) sb.append(',');
            sb.append("{\"server\":{\"gcurl\":\"").append(capabilityUrls[i])
                    .append("\",\"region\":\"Stand-in\",\"area\":\"World\",\"title\":\"Stand-in WMS ").append(i + 1)
                    .append("\",\"abstract\":\"").append(layers)
                    .append("\",\"crs\":\"EPSG:4326, EPSG:3857\",\"formats\":\"image/png, image/jpeg\",\"bbox\":\"85;180;-85;-180\"}}");
        }
        sb.append("]}");
        return new StandInServer.Response(200, "application/json", sb.toString().getBytes(StandardCharsets.UTF_8));
    }
}
