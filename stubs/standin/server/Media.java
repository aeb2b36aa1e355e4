/*
 * Stand-in for the app's music platform backend, which can't be had (see MusicPlatformServer).
 * The bytes it serves that are not JSON: a song's audio as a short WAV tone whose length and
 * pitch come from the song's data, and plain solid-colour PNG placeholders.
 */
package standin.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

final class Media {

    private static final int RATE = 8000;
    private static final Map<String, byte[]> TONES = new ConcurrentHashMap<>();

    private Media() {
    }

    /** 8 kHz 8-bit mono: the song's seconds long, pitched a semitone higher for each id step. */
    static byte[] wav(Catalogue.Item song) {
        return TONES.computeIfAbsent(song.id, id -> {
            int samples = RATE * song.seconds;
            double hz = 220 * Math.pow(2, Math.floorMod(id.hashCode(), 24) / 12.0);
            ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
            b.put(ascii("RIFF")).putInt(36 + samples).put(ascii("WAVEfmt ")).putInt(16);
            b.putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE);
            b.putShort((short) 1).putShort((short) 8).put(ascii("data")).putInt(samples);
            for (int i = 0; i < samples; i++) {
                b.put((byte) (128 + 64 * Math.sin(2 * Math.PI * hz * i / RATE)));
            }
            return b.array();
        });
    }

    /** A solid rectangle: the hue tells the kind of image, the shade its id. */
    static byte[] png(int width, int height, float hue, String id) {
        float shade = 0.45f + Math.floorMod(id.hashCode(), 5) * 0.1f;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(hue, 0.6f, shade);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
