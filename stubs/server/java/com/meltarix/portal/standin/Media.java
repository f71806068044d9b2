/*
 * Serves the app's extra HTTP content from two fixed in-memory catalogues: http matches the
 * request path, builds the real-emotion or GIF JSON with Gson from those tables, and draws each
 * image as a one-colour 16-by-16 picture written through ImageIO.
 */
package com.meltarix.portal.standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Part of the stand-in messaging server: the HTTP content the app fetches besides the messaging
 * APIs, each over a small catalogue of the stand-in's own with images drawn as solid colours:
 * <ul>
 * <li>GET /re/RE_config.json, the real-emotion catalogue
 * ({"version","real_emotions":[{"id","preview_url","bg_url","fg_url","text_color","shadow_color",
 * "fg_opacity","bg_color","version"}]}), and its images /re/{id}/{preview|bg|fg}.png;</li>
 * <li>GET /v1/gifs/trending and /v1/gifs/search?q= with limit and offset, shaped as Giphy answers
 * (data with images fixed_height_small_still, fixed_height_small and original; meta;
 * pagination), and the images /giphy/{id}.gif and /giphy/{id}.png;</li>
 * <li>GET /forceupdate/{file}: the server's forceUpdateConfig.</li>
 * </ul>
 */
final class Media {
    private static final Gson GSON = new Gson();
    /** Real emotions: id, background colour, text colour; nine, as the chat screen offers them from nine on. */
    private static final String[][] EMOTIONS = {
        {"love", "#e53935", "#ffffff"}, {"party", "#8e24aa", "#ffeb3b"}, {"sunny", "#fb8c00", "#212121"},
        {"calm", "#1e88e5", "#ffffff"}, {"fresh", "#43a047", "#ffffff"}, {"night", "#263238", "#ffeb3b"},
        {"sweet", "#f48fb1", "#212121"}, {"cool", "#00acc1", "#212121"}, {"warm", "#6d4c41", "#ffffff"},
    };
    /** GIFs: id, colour, words it is found by. */
    private static final String[][] GIFS = {
        {"cat1", "#795548", "cat kitten cute"}, {"dog1", "#ff9800", "dog puppy cute"},
        {"hello1", "#2196f3", "hello hi wave"}, {"thanks1", "#4caf50", "thanks thank you"},
        {"party1", "#9c27b0", "party celebrate dance"},
    };

    private final StandInServer server;

    Media(StandInServer server) {
        this.server = server;
    }

    /** Answers the request if it is one of these paths; false otherwise. */
    boolean http(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/");
        if (path.equals("/re/RE_config.json")) {
            HttpApi.json(exchange, 200, realEmotions());
        } else if (parts.length == 4 && parts[1].equals("re") && find(EMOTIONS, parts[2]) != null
                && parts[3].matches("(preview|bg|fg)\\.png")) {
            image(exchange, find(EMOTIONS, parts[2])[parts[3].startsWith("fg") ? 2 : 1], "png");
        } else if (path.equals("/v1/gifs/trending") || path.equals("/v1/gifs/search")) {
            HttpApi.json(exchange, 200, gifs(HttpApi.query(exchange)));
        } else if (parts.length == 3 && parts[1].equals("giphy") && parts[2].matches("[a-z0-9]+\\.(gif|png)")
                && find(GIFS, parts[2].replaceFirst("\\..*", "")) != null) {
            image(exchange, find(GIFS, parts[2].replaceFirst("\\..*", ""))[1], parts[2].replaceFirst(".*\\.", ""));
        } else if (parts.length == 3 && parts[1].equals("forceupdate")) {
            HttpApi.json(exchange, 200, server.forceUpdateConfig);
        } else {
            return false;
        }
        return true;
    }

    private static String[] find(String[][] catalogue, String id) {
        for (String[] item : catalogue) {
            if (item[0].equals(id)) {
                return item;
            }
        }
        return null;
    }

    private String realEmotions() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String[] emotion : EMOTIONS) {
            String base = server.getHttpUrl() + "/re/" + emotion[0] + "/";
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", emotion[0]);
            item.put("preview_url", base + "preview.png");
            item.put("bg_url", base + "bg.png");
            item.put("fg_url", base + "fg.png");
            item.put("text_color", emotion[2]);
            item.put("shadow_color", "#000000");
            item.put("fg_opacity", 0.8);
            item.put("bg_color", emotion[1]);
            item.put("version", 1);
            list.add(item);
        }
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("version", 1);
        config.put("real_emotions", list);
        return GSON.toJson(config);
    }

    private String gifs(Map<String, String> query) {
        String q = query.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim();
        List<String[]> found = new ArrayList<>();
        for (String[] gif : GIFS) {
            if (q.isEmpty() || gif[2].contains(q)) {
                found.add(gif);
            }
        }
        int offset = Math.min(found.size(), Integer.parseInt(query.getOrDefault("offset", "0")));
        int limit = Integer.parseInt(query.getOrDefault("limit", "25"));
        List<Map<String, Object>> data = new ArrayList<>();
        for (String[] gif : found.subList(offset, Math.min(found.size(), offset + limit))) {
            String base = server.getHttpUrl() + "/giphy/" + gif[0];
            Map<String, Object> images = new LinkedHashMap<>();
            images.put("fixed_height_small_still", image(base + ".png", 100));
            images.put("fixed_height_small", image(base + ".gif", 100));
            images.put("original", image(base + ".gif", 200));
            Map<String, Object> item = new LinkedHashMap<>();
            // Each data item carries only type, id and images, while a Giphy GIF object also
            // carries fields such as url, title and rating.
            item.put("type", "gif");
            item.put("id", gif[0]);
            item.put("images", images);
            data.add(item);
        }
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("status", 200);
        meta.put("msg", "OK");
        Map<String, Object> pagination = new LinkedHashMap<>();
        pagination.put("total_count", found.size());
        pagination.put("count", data.size());
        pagination.put("offset", offset);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("data", data);
        result.put("meta", meta);
        result.put("pagination", pagination);
        return GSON.toJson(result);
    }

    /**
     * Width and height go out as JSON numbers here, whereas Giphy's own image objects give them as
     * strings.
     */
    private static Map<String, Object> image(String url, int size) {
        Map<String, Object> image = new LinkedHashMap<>();
        image.put("url", url);
        image.put("width", size);
        image.put("height", size);
        return image;
    }

    private static void image(HttpExchange exchange, String color, String format) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, "gif".equals(format) ? BufferedImage.TYPE_BYTE_INDEXED : BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, Color.decode(color).getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        exchange.getResponseHeaders().set("Content-Type", "image/" + format);
        HttpApi.respond(exchange, 200, out.toByteArray());
    }
}
