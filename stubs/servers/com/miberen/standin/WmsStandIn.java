package com.miberen.standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for an OGC Web Map Service (WMS 1.1.1), the kind of server a user adds as a WMS layer.
 * GetCapabilities describes the service at the address it was asked at (the GetMap URL is built
 * from the request's Host), with a root layer and the layers of {@link #LAYERS}; GetMap draws a
 * WIDTH x HEIGHT picture of the requested BBOX whose colour is computed from the layer name and
 * the box centre ({@link #rgb}), so tests can tell which area of which layer was drawn. Unknown
 * layers or missing parameters get a ServiceException document. Parameter names are matched
 * regardless of case, as WMS asks.
 */
public final class WmsStandIn implements StandInServer.Handler {

    /** Layer name -> title. */
    public static final String[][] LAYERS = {{"relief", "Relief"}, {"roads", "Roads"}};

    @Override
    public StandInServer.Response handle(StandInServer.Request req) throws Exception {
        Map<String, String> p = new HashMap<>();
        for (Map.Entry<String, String> e : req.query.entrySet()) p.put(e.getKey().toUpperCase(Locale.ROOT), e.getValue());
        String request = p.getOrDefault("REQUEST", "");
        if ("GetCapabilities".equalsIgnoreCase(request)) return capabilities(req);
        if ("GetMap".equalsIgnoreCase(request)) return map(p);
        return exception("no such request: " + request);
    }

    /** The colour GetMap uses for a layer and a box centre, as tests can compute it. */
    public static int rgb(String layer, double lon, double lat) {
        float hue = (Math.abs(layer.hashCode()) % 12) / 12f + (float) ((lon + 180) / 3600.0 + (lat + 90) / 1800.0);
        return Color.HSBtoRGB(hue % 1f, 0.5f, 0.9f) & 0xFFFFFF;
    }

    private static StandInServer.Response capabilities(StandInServer.Request req) {
        String host = req.headers.getOrDefault("host", req.host);
        String href = "http://" + host + req.path + "?";
        StringBuilder sb = new StringBuilder()
                .append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<WMT_MS_Capabilities version=\"1.1.1\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">\n")
                .append("<Service><Name>OGC:WMS</Name><Title>Stand-in WMS</Title>")
                .append("<OnlineResource xlink:type=\"simple\" xlink:href=\"").append(href).append("\"/></Service>\n")
                .append("<Capability><Request>")
                .append("<GetCapabilities><Format>application/vnd.ogc.wms_xml</Format></GetCapabilities>")
                .append("<GetMap><Format>image/png</Format><Format>image/jpeg</Format>")
                .append("<DCPType><HTTP><Get><OnlineResource xlink:type=\"simple\" xlink:href=\"").append(href)
                .append("\"/></Get></HTTP></DCPType></GetMap></Request>\n")
                .append("<Layer><Title>Stand-in layers</Title><SRS>EPSG:4326</SRS><SRS>EPSG:3857</SRS>")
                .append("<LatLonBoundingBox minx=\"-180\" miny=\"-85\" maxx=\"180\" maxy=\"85\"/>\n");
        for (String[] l : LAYERS) {
            sb.append("<Layer queryable=\"0\"><Name>").append(l[0]).append("</Name><Title>").append(l[1])
                    .append("</Title><LatLonBoundingBox minx=\"-180\" miny=\"-85\" maxx=\"180\" maxy=\"85\"/></Layer>\n");
        }
        sb.append("</Layer></Capability></WMT_MS_Capabilities>\n");
        return new StandInServer.Response(200, "application/vnd.ogc.wms_xml", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static StandInServer.Response map(Map<String, String> p) throws Exception {
        String layer = p.get("LAYERS");
        String bbox = p.get("BBOX");
        if (layer == null || bbox == null || p.get("WIDTH") == null || p.get("HEIGHT") == null) {
            return exception("LAYERS, BBOX, WIDTH and HEIGHT are required");
        }
        boolean known = false;
        for (String[] l : LAYERS) known |= l[0].equals(layer);
        if (!known) return exception("unknown layer " + layer);
        String[] b = bbox.split(",");
        double minx = Double.parseDouble(b[0]), miny = Double.parseDouble(b[1]);
        double maxx = Double.parseDouble(b[2]), maxy = Double.parseDouble(b[3]);
        double cx = (minx + maxx) / 2, cy = (miny + maxy) / 2;
        String srs = p.getOrDefault("SRS", p.getOrDefault("CRS", "EPSG:4326"));
        if (srs.contains("3857")) {
            // metres of the spherical Mercator projection to degrees
            cx = cx / 20037508.34 * 180;
            cy = Math.toDegrees(2 * Math.atan(Math.exp(cy / 6378137.0)) - Math.PI / 2);
        }
        int w = Integer.parseInt(p.get("WIDTH")), h = Integer.parseInt(p.get("HEIGHT"));
        boolean jpeg = p.getOrDefault("FORMAT", "image/png").contains("jpeg");
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb(layer, cx, cy)));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, jpeg ? "jpg" : "png", out);
        return new StandInServer.Response(200, jpeg ? "image/jpeg" : "image/png", out.toByteArray());
    }

    private static StandInServer.Response exception(String msg) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ServiceExceptionReport version=\"1.1.1\">"
                + "<ServiceException>" + msg + "</ServiceException></ServiceExceptionReport>\n";
        return new StandInServer.Response(200, "application/vnd.ogc.se_xml", xml.getBytes(StandardCharsets.UTF_8));
    }
}
