// Writes the plain placeholder images of src/main (solid shapes, no art): run once from the
// project's root with `java tools/Placeholders.java`. Texture files are solid-colour ETC1 .pkm files.
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public class Placeholders {
    static final String RES = "src/main/res/";
    static final String TEX = "src/main/assets/textures/";

    public static void main(String[] args) throws IOException {
        square(RES + "drawable/sd.png", 16, 16, 0xFF00897B, 0, 0, 16);
        square(RES + "mipmap-mdpi/ic_launcher.png", 48, 48, 0xFF3949AB, 0, 0, 48);
        square(RES + "drawable-nodpi/glass_button_dot.png", 96, 96, 0xC8ECEFF1, 0, 0, 96);
        square(RES + "drawable-nodpi/glass_button_bg.png", 256, 256, 0xB0ECEFF1, 0, 0, 256);
        square(RES + "drawable-nodpi/glass_button_sel.png", 256, 256, 0xFF1E88E5, 149, 26, 48);
        square(RES + "drawable-nodpi/glass_button_copy_ic.png", 256, 256, 0xFF43A047, 96, 96, 64);
        square(RES + "drawable-nodpi/glass_button_move_ic.png", 256, 256, 0xFFFB8C00, 96, 96, 64);
        square(RES + "drawable-nodpi/glass_button_copy_cntr_ic.png", 96, 96, 0xFF43A047, 32, 32, 32);
        square(RES + "drawable-nodpi/glass_button_move_cntr_ic.png", 96, 96, 0xFFFB8C00, 32, 32, 32);
        // The remaining arguments are the edge length, which must be a multiple of 4 to fill whole
        // ETC1 blocks, then red, green and blue as 4-bit values.
        texture(TEX + "DesktopTiles/tile_slate", 64, 5, 6, 7);
        texture(TEX + "DesktopWallpapers/wall_sand", 256, 12, 11, 9);
    }

    /** A transparent w x h PNG with one solid square of the given colour. */
    static void square(String path, int w, int h, int argb, int x, int y, int size) throws IOException {
        // New ARGB pixels start at zero, so everything outside the square stays fully transparent,
        // and Color(argb, true) keeps the top byte as alpha.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(argb, true));
        g.fillRect(x, y, size, size);
        g.dispose();
        // ImageIO creates no folders, and relative paths resolve against the working directory,
        // which is why the tool runs from the project root.
        new File(path).getParentFile().mkdirs();
        ImageIO.write(img, "png", new File(path));
    }

    /** A solid ETC1 texture (4-bit r, g, b) and its 96 x 96 JPEG preview. */
    static void texture(String base, int size, int r, int g, int b) throws IOException {
        new File(base).getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(base + ".pkm"))) {
            // PKM header, big-endian as DataOutputStream writes it: magic and version, format 0
            // (ETC1 RGB without mipmaps), then padded and real width and height, all equal here.
            out.writeBytes("PKM 10");
            out.writeShort(0);
            for (int i = 0; i < 4; i++) {
                out.writeShort(size);
            }
            // One 8-byte block covers 4 x 4 pixels, so size 64 gives 256 blocks. Multiplying by 17
            // fills both nibbles (5 becomes 0x55), so both sub-blocks share one base colour. The
            // zero bytes select individual mode, table 0 and pixel index 0, which adds 2 to each
            // channel.
            for (int i = 0; i < size * size / 16; i++) {
                out.write(new byte[] {(byte) (r * 17), (byte) (g * 17), (byte) (b * 17), 0, 0, 0, 0, 0});
            }
        }
        BufferedImage prev = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D gr = prev.createGraphics();
        // This matches the decoded texel: r = 5 gives 85 + 2 = 87. A channel above 14 would exceed
        // 255, and Color would throw.
        gr.setColor(new Color(17 * r + 2, 17 * g + 2, 17 * b + 2));
        gr.fillRect(0, 0, 96, 96);
        gr.dispose();
        ImageIO.write(prev, "jpg", new File(base + "_prev.jpg"));
    }
}
