/*
 * Keeps a color's components in one mutable packed ARGB int, which the overridden getters read and
 * the setters rewrite, so the int here, not the value handed to the Color superclass, is the live
 * color. The ARGB value set at construction is also kept unchanged as the initial value, while
 * hashCode and equals follow the current int.
 */
package nl.ixvodex.util;

import java.awt.Color;

/**
 * A color whose components can be changed after construction.
 */
public class EditableColor extends Color {
    private final int initialARgb;
    private int argb;

    public EditableColor(final int r, final int g, final int b, final int a) {
        super(r, g, b, a);
        // Packs alpha into bits 24-31 and red, green and blue below it; the superclass call has
        // already rejected any component outside 0-255.
        this.argb = (a << 24) | ((r & 0xff) << 16) | ((g & 0xff) << 8) | ((b & 0xff) << 0);
        this.initialARgb = argb;
    }

    public EditableColor(final float r, final float g, final float b, final float a) {
        super(r, g, b, a);
        // Scales each 0-1 float by 255 and truncates, so 0.5 becomes 127 (0x7f).
        this.argb = ((int) (a * 255f)) << 24 |
                ((((int) (r * 255f)) & 0xff) << 16) |
                ((((int) (g * 255f)) & 0xff) << 8) |
                ((((int) (b * 255f)) & 0xff) << 0);
        this.initialARgb = argb;
    }

    public EditableColor(final int rgb) {
        super(rgb);
        // Forces the top byte to 0xff, so any alpha bits in rgb are overwritten and the color is
        // opaque.
        this.argb = 0xff000000 | rgb;
        this.initialARgb = argb;
    }

    public EditableColor(final Color color) {
        this(color.getRGB(), true);
    }

    public EditableColor(final int rgba, final boolean hasAlpha) {
        super(rgba);
        if (hasAlpha) {
            this.argb = rgba;
        } else {
            this.argb = 0xff000000 | rgba;
        }
        this.initialARgb = argb;
    }

    public int getInitialRGB() {
        // Alpha retained from instantiation
        return initialARgb;
    }

    public Color getInitialColor() {
        return new Color(initialARgb, true);
    }

    @Override
    public int getRGB() {
        return argb;
    }

    public void setRGB(int value) {
        this.argb = value;
    }

    @Override
    public int getRed() {
        return (argb >> 16) & 0xff;
    }

    public void setRed(int value) {
        // Clears bits 16-23 and ORs in only the low byte of value, so 0x1ff stores 0xff and the
        // other components stay as they were.
        argb = (argb & ~(0xff << 16)) | ((value & 0xff) << 16);
    }

    @Override
    public int getGreen() {
        return (argb >> 8) & 0xff;
    }

    public void setGreen(int value) {
        argb = (argb & ~(0xff << 8)) | ((value & 0xff) << 8);
    }

    @Override
    public int getBlue() {
        return (argb >> 0) & 0xff;
    }

    public void setBlue(int value) {
        argb = (argb & ~(0xff << 0)) | ((value & 0xff) << 0);
    }

    @Override
    public int getAlpha() {
        // Unsigned shift, so an alpha of 0xff reads as 255 rather than -1.
        return argb >>> 24;
    }

    public void setAlpha(int value) {
        argb = (argb & 0x00ffffff) | (value << 24);
    }

    public static int setTransparentValue(int colorValue, int transValue) {
        return (0x00ffffff & colorValue) | (transValue << 24);
    }

    public static int setTransparentValue(int colorValue, float transValue) {
        // Example: a transValue of 0.5 gives 127, which lands in the top byte as alpha 0x7f.
        return (0x00ffffff & colorValue) | (((int) (transValue * 0xff)) << 24);
    }

    public static boolean isClear(Color value) {
        return (value == null || ((value.getRGB() >>> 24) == 0));
    }

    @Override
    public int hashCode() {
        // The hash changes with every setter, so an instance must not be mutated while it is a key
        // in a hash-based collection.
        return argb;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Color) && (((Color) obj).getRGB() == argb);
    }

    @Override
    public String toString() {
        return '{' + super.toString() + " a=" + getAlpha() + '}';
    }
}
