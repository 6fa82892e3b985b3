package com.miberen.standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the online tile servers (OSM-style z/x/y paths, x/y/z query parameters, Bing
 * quadkeys). Each answer is a real 256 px PNG (JPEG when the path asks for .jpg) drawn for the
 * requested tile: a colour computed from z/x/y with the tile's address written on it, so tests
 * can tell which tile was drawn where. Register it for each tile host with
 * {@code server.route(host, new TileServerStandIn())}.
 */
public final class TileServerStandIn implements StandInServer.Handler {

    private static final Pattern NUMBERS = Pattern.compile("(\\d+)");
    private static final Pattern QUADKEY = Pattern.compile("/[a-z]*([0-3]+)[.?]|/[a-z]*([0-3]+)$");

    @Override
    public StandInServer.Response handle(StandInServer.Request req) throws Exception {
        int[] zxy = tileOf(req);
        if (zxy == null) return StandInServer.Response.text(404, "no tile address in " + req.path);
        int z = zxy[0], x = zxy[1], y = zxy[2];
        int n = 1 << z;
        if (z < 0 || z > 22 || x < 0 || y < 0 || x >= n || y >= n) return StandInServer.Response.text(404, "no such tile");
        boolean jpeg = req.path.endsWith(".jpg") || req.path.endsWith(".jpeg");
        return new StandInServer.Response(200, jpeg ? "image/jpeg" : "image/png", render(z, x, y, jpeg));
    }

    /** The color of a tile, as tests can compute it. */
    public static int rgb(int z, int x, int y) {
        return Color.HSBtoRGB(((x * 31 + y * 17 + z * 7) % 36) / 36f, 0.35f, 0.95f) & 0xFFFFFF;
    }

    static int[] tileOf(StandInServer.Request req) {
        if (req.param("x") != null && req.param("y") != null && req.param("z") != null) {
            return new int[]{Integer.parseInt(req.param("z")), Integer.parseInt(req.param("x")), Integer.parseInt(req.param("y"))};
        }
        Matcher q = QUADKEY.matcher(req.path);
        if (req.path.contains("/tiles/") && q.find()) {
            String key = q.group(1) != null ? q.group(1) : q.group(2);
            int x = 0, y = 0;
            for (char c : key.toCharArray()) {
                int d = c - '0';
                x = x * 2 + (d & 1);
                y = y * 2 + ((d >> 1) & 1);
            }
            return new int[]{key.length(), x, y};
        }
        List<Integer> nums = new ArrayList<>();
        Matcher m = NUMBERS.matcher(req.path.replaceAll("\\.(png|jpg|jpeg)$", ""));
        while (m.find()) nums.add(Integer.parseInt(m.group(1)));
        if (nums.size() < 3) return null;
        int s = nums.size();
        return new int[]{nums.get(s - 3), nums.get(s - 2), nums.get(s - 1)};
    }

    static byte[] render(int z, int x, int y, boolean jpeg) throws Exception {
        BufferedImage img = new BufferedImage(256, 256, jpeg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb(z, x, y)));
        g.fillRect(0, 0, 256, 256);
        g.setColor(Color.DARK_GRAY);
        g.drawRect(0, 0, 255, 255);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 20));
        g.drawString(z + "/" + x + "/" + y, 12, 30);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, jpeg ? "jpg" : "png", out);
        return out.toByteArray();
    }
}
