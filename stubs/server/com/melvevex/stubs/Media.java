// Part of the stand-in servers (see StandIns): the media they serve, made here and never canned:
// placeholder images (one solid colour each) and speech spoken by Debian's espeak-ng and encoded
// by Debian's ffmpeg.
package com.melvevex.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

final class Media {
    private static final Map<String, byte[]> sCache = new ConcurrentHashMap<>();

    /** A width x height PNG of one colour, chosen by key, so different things look different. */
    static byte[] image(String key, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((key.hashCode() & 0xffff) / 65535f, 0.45f, 0.85f));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * The text spoken by espeak-ng with the voice, encoded as "opus" (Ogg Opus), "mp3" or
     * "vorbis" (Ogg Vorbis).
     */
    static byte[] speak(String text, String voice, String format) throws IOException {
        String key = voice + "|" + format + "|" + text;
        byte[] cached = sCache.get(key);
        if (cached != null) return cached;
        byte[] wav = run(null, "espeak-ng", "-v", voice, "--stdout", text.isEmpty() ? " " : text);
        byte[] encoded = encode(wav, format);
        sCache.put(key, encoded);
        return encoded;
    }

    /** Audio re-encoded by ffmpeg to "opus", "mp3" or "vorbis". */
    static byte[] encode(byte[] audio, String format) throws IOException {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-loglevel", "error", "-i", "pipe:0", "-vn"));
        switch (format) {
            case "mp3": cmd.addAll(Arrays.asList("-c:a", "libmp3lame", "-b:a", "64k", "-f", "mp3")); break;
            case "vorbis": cmd.addAll(Arrays.asList("-c:a", "libvorbis", "-f", "ogg")); break;
            default: cmd.addAll(Arrays.asList("-c:a", "libopus", "-b:a", "32k", "-f", "ogg")); break;
        }
        cmd.add("pipe:1");
        return run(audio, cmd.toArray(new String[0]));
    }

    /** The length of an Ogg Opus stream in whole seconds (last granule position at 48 kHz). */
    static int oggSeconds(byte[] ogg) {
        long granule = 0;
        for (int pos = 0; pos + 27 <= ogg.length; ) {
            if (ogg[pos] != 'O' || ogg[pos + 1] != 'g' || ogg[pos + 2] != 'g' || ogg[pos + 3] != 'S') break;
            long g = 0;
            for (int i = 7; i >= 0; i--) g = g << 8 | (ogg[pos + 6 + i] & 0xff);
            if (g != -1) granule = g;
            int segments = ogg[pos + 26] & 0xff, length = 0;
            for (int i = 0; i < segments && pos + 27 + i < ogg.length; i++) length += ogg[pos + 27 + i] & 0xff;
            pos += 27 + segments + length;
        }
        return (int) ((granule + 47999) / 48000);
    }

    static boolean isOgg(byte[] data) {
        return data.length > 4 && data[0] == 'O' && data[1] == 'g' && data[2] == 'g' && data[3] == 'S';
    }

    private static byte[] run(byte[] input, String... cmd) throws IOException {
        File errors = File.createTempFile("stub-media", ".log");
        Process process = new ProcessBuilder(cmd).redirectError(errors).start();
        Thread feeder = new Thread(() -> {
            try (java.io.OutputStream in = process.getOutputStream()) {
                if (input != null) in.write(input);
            } catch (IOException ignored) {
            }
        });
        feeder.start();
        byte[] output = process.getInputStream().readAllBytes();
        try {
            feeder.join();
            if (process.waitFor() != 0)
                throw new IOException(String.join(" ", cmd) + ": " + new String(java.nio.file.Files.readAllBytes(errors.toPath())));
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            errors.delete();
        }
        return output;
    }
}
