/*
 * Defines a fixed palette of named colours as constants of a java.awt.Color subclass, each pairing
 * a lookup name with a packed 0xRRGGBB value, plus one fully transparent entry. When the class is
 * initialised, every constant is constructed first, in declaration order, and only then does the
 * static block ask ClassUtils for the predefined instances and index them by name in a private
 * map. The two static get methods read that map afterwards, so lookups can only find what was
 * registered during initialisation. Each instance keeps its name beside the inherited colour
 * value, and toString prints that name.
 */
package nl.ixvodex.util;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * Class representing well known HTML colors.
 */
public class HtmlColor extends Color {
    /**
     * NONE goes through the three-argument constructor with alpha set, so java.awt.Color reads the
     * top byte of the packed value as alpha. With a value of 0, red, green, blue and alpha are all
     * 0, which gives a fully transparent black. Its getName value is "none", while toString below
     * returns "NONE" for this instance only.
     */
    final public static HtmlColor NONE = new HtmlColor("none", 0, true);
    /**
     * Each two-argument entry passes a 0xRRGGBB literal; java.awt.Color sets alpha to 255 and
     * takes red, green and blue from the low three bytes. Here 0xeff7ff gives red 0xef (239),
     * green 0xf7 (247), blue 0xff (255) and alpha 255, so getRGB returns 0xffeff7ff.
     */
    final public static HtmlColor ALICE_BLUE = new HtmlColor("alice blue", 0xeff7ff);
    /**
     * WHITE hides the inherited static Color.WHITE field: HtmlColor.WHITE is this named instance,
     * while Color.WHITE stays the plain library constant. Both hold 0xffffff, so Color.equals
     * treats them as equal, but only this one has a name for getName and toString.
     */
    final public static HtmlColor WHITE = new HtmlColor("white", 0xffffff);
    final public static HtmlColor ANTIQUE_WHITE = new HtmlColor("antique white", 0xf9e8d2);
    /**
     * Numbered variants append the digit straight onto the name with no space, so the lookup key
     * is "antique white1", not "antique white 1". The Java field name, with underscores and
     * capitals, is never used as a key.
     */
    final public static HtmlColor ANTIQUE_WHITE1 = new HtmlColor("antique white1", 0xfeedd6);
    final public static HtmlColor ANTIQUE_WHITE2 = new HtmlColor("antique white2", 0xebdbc5);
    final public static HtmlColor ANTIQUE_WHITE3 = new HtmlColor("antique white3", 0xc8b9a6);
    /**
     * Within this series each step up in the suffix lowers every channel, for example red falls
     * from 0xfe (254) for "antique white1" through 0xeb (235) and 0xc8 (200) to 0x81 (129) here.
     */
    final public static HtmlColor ANTIQUE_WHITE4 = new HtmlColor("antique white4", 0x817468);
    final public static HtmlColor AQUAMARINE = new HtmlColor("aquamarine", 0x43b7ba);
    /**
     * BLACK is opaque because the two-argument constructor forces alpha to 255 even for 0x000000.
     * That is what separates it from NONE, whose red, green and blue are also 0 but whose alpha is
     * 0. It also hides Color.BLACK, with which it compares equal.
     */
    final public static HtmlColor BLACK = new HtmlColor("black", 0x000000);
    final public static HtmlColor BLANCHED_ALMOND = new HtmlColor("blanched almond", 0xfee8c6);
    /**
     * Hides Color.BLUE with the same pure value: red and green 0, blue 255, so
     * HtmlColor.BLUE.equals(Color.BLUE) is true although only this instance carries a name.
     */
    final public static HtmlColor BLUE = new HtmlColor("blue", 0x0000ff);
    final public static HtmlColor BLUE_VIOLET = new HtmlColor("blue violet", 0x7931df);
    final public static HtmlColor BROWN = new HtmlColor("brown", 0x980517);
    /**
     * The unnumbered entry is a separate colour from suffix 1: "cadet blue" is 0x578693, while
     * "cadet blue1" is 0x99f3ff. Code must not treat a name and its "1" form as aliases.
     */
    final public static HtmlColor CADET_BLUE = new HtmlColor("cadet blue", 0x578693);
    final public static HtmlColor CADET_BLUE1 = new HtmlColor("cadet blue1", 0x99f3ff);
    final public static HtmlColor CADET_BLUE2 = new HtmlColor("cadet blue2", 0x8ee2ec);
    final public static HtmlColor CADET_BLUE3 = new HtmlColor("cadet blue3", 0x77bfc7);
    final public static HtmlColor CADET_BLUE4 = new HtmlColor("cadet blue4", 0x4c787e);
    final public static HtmlColor CORAL = new HtmlColor("coral", 0xf76541);
    final public static HtmlColor CORNFLOWER_BLUE = new HtmlColor("cornflower blue", 0x151b8d);
    /**
     * CYAN, like MAGENTA and YELLOW further down, hides the like-named java.awt.Color field with
     * an HtmlColor that carries a name. Code that writes Color.CYAN still gets the unnamed library
     * instance, which get never returns.
     */
    final public static HtmlColor CYAN = new HtmlColor("cyan", 0x00ffff);
    final public static HtmlColor DARK_GOLDENROD = new HtmlColor("dark goldenrod", 0xaf7817);
    final public static HtmlColor DARK_GOLDENROD1 = new HtmlColor("dark goldenrod1", 0xfbb117);
    final public static HtmlColor DARK_GOLDENROD2 = new HtmlColor("dark goldenrod2", 0xe8a317);
    final public static HtmlColor DARK_GOLDENROD3 = new HtmlColor("dark goldenrod3", 0xc58917);
    final public static HtmlColor DARK_GOLDENROD4 = new HtmlColor("dark goldenrod4", 0x7f5217);
    final public static HtmlColor DARK_GREEN = new HtmlColor("dark green", 0x254117);
    final public static HtmlColor DARK_KHAKI = new HtmlColor("dark khaki", 0xb7ad59);
    final public static HtmlColor DARK_OLIVE_GREEN = new HtmlColor("dark olive green", 0x4a4117);
    final public static HtmlColor DARK_OLIVE_GREEN1 = new HtmlColor("dark olive green1", 0xccfb5d);
    final public static HtmlColor DARK_OLIVE_GREEN2 = new HtmlColor("dark olive green2", 0xbce954);
    final public static HtmlColor DARK_OLIVE_GREEN3 = new HtmlColor("dark olive green3", 0xa0c544);
    final public static HtmlColor DARK_OLIVE_GREEN4 = new HtmlColor("dark olive green4", 0x667c26);
    final public static HtmlColor DARK_ORANGE = new HtmlColor("dark orange", 0xf88017);
    final public static HtmlColor DARK_ORANGE1 = new HtmlColor("dark orange1", 0xf87217);
    final public static HtmlColor DARK_ORANGE2 = new HtmlColor("dark orange2", 0xe56717);
    final public static HtmlColor DARK_ORANGE3 = new HtmlColor("dark orange3", 0xc35617);
    final public static HtmlColor DARK_ORANGE4 = new HtmlColor("dark orange4", 0x7e3117);
    final public static HtmlColor DARK_ORCHID = new HtmlColor("dark orchid", 0x7d1b7e);
    final public static HtmlColor DARK_ORCHID1 = new HtmlColor("dark orchid1", 0xb041ff);
    final public static HtmlColor DARK_ORCHID2 = new HtmlColor("dark orchid2", 0xa23bec);
    final public static HtmlColor DARK_ORCHID3 = new HtmlColor("dark orchid3", 0x8b31c7);
    final public static HtmlColor DARK_ORCHID4 = new HtmlColor("dark orchid4", 0x571b7e);
    final public static HtmlColor DARK_SALMON = new HtmlColor("dark salmon", 0xe18b6b);
    final public static HtmlColor DARK_SEA_GREEN = new HtmlColor("dark sea green", 0x8bb381);
    final public static HtmlColor DARK_SEA_GREEN1 = new HtmlColor("dark sea green1", 0xc3fdb8);
    final public static HtmlColor DARK_SEA_GREEN2 = new HtmlColor("dark sea green2", 0xb5eaaa);
    final public static HtmlColor DARK_SEA_GREEN3 = new HtmlColor("dark sea green3", 0x99c68e);
    final public static HtmlColor DARK_SEA_GREEN4 = new HtmlColor("dark sea green4", 0x617c58);
    final public static HtmlColor DARK_SLATE_BLUE = new HtmlColor("dark slate blue", 0x2b3856);
    final public static HtmlColor DARK_SLATE_GRAY = new HtmlColor("dark slate gray", 0x25383c);
    final public static HtmlColor DARK_SLATE_GRAY1 = new HtmlColor("dark slate gray1", 0x9afeff);
    final public static HtmlColor DARK_SLATE_GRAY2 = new HtmlColor("dark slate gray2", 0x8eebec);
    final public static HtmlColor DARK_SLATE_GRAY3 = new HtmlColor("dark slate gray3", 0x78c7c7);
    final public static HtmlColor DARK_SLATE_GRAY4 = new HtmlColor("dark slate gray4", 0x4c7d7e);
    final public static HtmlColor DARK_TURQUOISE = new HtmlColor("dark turquoise", 0x3b9c9c);
    final public static HtmlColor DARK_VIOLET = new HtmlColor("dark violet", 0x842dce);
    final public static HtmlColor DEEP_PINK = new HtmlColor("deep pink", 0xf52887);
    /**
     * The deep pink series goes from the unnumbered name straight to 2, so get("deep pink1")
     * returns null. The same gap appears in several other series, such as deep sky blue, dodger
     * blue, lavender blush, light cyan, misty rose, peach puff, azure, bisque, cornsilk, honeydew,
     * ivory and snow.
     */
    final public static HtmlColor DEEP_PINK2 = new HtmlColor("deep pink2", 0xe4287c);
    final public static HtmlColor DEEP_PINK3 = new HtmlColor("deep pink3", 0xc12267);
    final public static HtmlColor DEEP_PINK4 = new HtmlColor("deep pink4", 0x7d053f);
    final public static HtmlColor DEEP_SKY_BLUE = new HtmlColor("deep sky blue", 0x3bb9ff);
    final public static HtmlColor DEEP_SKY_BLUE2 = new HtmlColor("deep sky blue2", 0x38acec);
    final public static HtmlColor DEEP_SKY_BLUE3 = new HtmlColor("deep sky blue3", 0x3090c7);
    final public static HtmlColor DEEP_SKY_BLUE4 = new HtmlColor("deep sky blue4", 0x25587e);
    /**
     * Every name in this class is spelled with "gray", so lookups such as "dim grey" or "slate
     * grey" return null rather than falling back to this entry.
     */
    final public static HtmlColor DIM_GRAY = new HtmlColor("dim gray", 0x463e41);
    final public static HtmlColor DODGER_BLUE = new HtmlColor("dodger blue", 0x1589ff);
    final public static HtmlColor DODGER_BLUE2 = new HtmlColor("dodger blue2", 0x157dec);
    final public static HtmlColor DODGER_BLUE3 = new HtmlColor("dodger blue3", 0x1569c7);
    final public static HtmlColor DODGER_BLUE4 = new HtmlColor("dodger blue4", 0x153e7e);
    final public static HtmlColor FIREBRICK = new HtmlColor("firebrick", 0x800517);
    final public static HtmlColor FLORAL_WHITE = new HtmlColor("floral white", 0xfff9ee);
    final public static HtmlColor FOREST_GREEN = new HtmlColor("forest green", 0x4e9258);
    final public static HtmlColor GHOST_WHITE = new HtmlColor("ghost white", 0xf7f7ff);
    final public static HtmlColor GOLD = new HtmlColor("gold", 0xd4a017);
    final public static HtmlColor GOLDENROD = new HtmlColor("goldenrod", 0xedda74);
    /**
     * GRAY hides Color.GRAY, and the values differ: 0x736f6e is red 0x73 (115), green 0x6f (111),
     * blue 0x6e (110), whereas the library Color.GRAY is 128 on each channel. Switching a
     * reference between HtmlColor.GRAY and Color.GRAY therefore changes the rendered colour.
     */
    final public static HtmlColor GRAY = new HtmlColor("gray", 0x736f6e);
    /**
     * The gray series is keyed by a number written straight after "gray", but not every number
     * between 0 and 100 is declared. There is no "gray1", "gray19" or "gray33", for instance, so
     * get returns null for those names.
     */
    final public static HtmlColor GRAY0 = new HtmlColor("gray0", 0x150517);
    /**
     * GRAY100 holds 0xffffff, the same value as WHITE. Color.equals and hashCode compare only the
     * packed ARGB value, so WHITE.equals(GRAY100) is true and the two collide in any hash-based
     * set of colours. They are still separate objects, filed under separate names here.
     */
    final public static HtmlColor GRAY100 = new HtmlColor("gray100", 0xffffff);
    final public static HtmlColor GRAY18 = new HtmlColor("gray18", 0x250517);
    final public static HtmlColor GRAY21 = new HtmlColor("gray21", 0x2b1b17);
    final public static HtmlColor GRAY23 = new HtmlColor("gray23", 0x302217);
    final public static HtmlColor GRAY24 = new HtmlColor("gray24", 0x302226);
    final public static HtmlColor GRAY25 = new HtmlColor("gray25", 0x342826);
    final public static HtmlColor GRAY26 = new HtmlColor("gray26", 0x34282c);
    final public static HtmlColor GRAY27 = new HtmlColor("gray27", 0x382d2c);
    final public static HtmlColor GRAY28 = new HtmlColor("gray28", 0x3b3131);
    final public static HtmlColor GRAY29 = new HtmlColor("gray29", 0x3e3535);
    final public static HtmlColor GRAY30 = new HtmlColor("gray30", 0x413839);
    final public static HtmlColor GRAY31 = new HtmlColor("gray31", 0x41383c);
    final public static HtmlColor GRAY32 = new HtmlColor("gray32", 0x463e3f);
    final public static HtmlColor GRAY34 = new HtmlColor("gray34", 0x4a4344);
    final public static HtmlColor GRAY35 = new HtmlColor("gray35", 0x4c4646);
    final public static HtmlColor GRAY36 = new HtmlColor("gray36", 0x4e4848);
    final public static HtmlColor GRAY37 = new HtmlColor("gray37", 0x504a4b);
    final public static HtmlColor GRAY38 = new HtmlColor("gray38", 0x544e4f);
    final public static HtmlColor GRAY39 = new HtmlColor("gray39", 0x565051);
    final public static HtmlColor GRAY40 = new HtmlColor("gray40", 0x595454);
    final public static HtmlColor GRAY41 = new HtmlColor("gray41", 0x5c5858);
    final public static HtmlColor GRAY42 = new HtmlColor("gray42", 0x5f5a59);
    final public static HtmlColor GRAY43 = new HtmlColor("gray43", 0x625d5d);
    final public static HtmlColor GRAY44 = new HtmlColor("gray44", 0x646060);
    final public static HtmlColor GRAY45 = new HtmlColor("gray45", 0x666362);
    final public static HtmlColor GRAY46 = new HtmlColor("gray46", 0x696565);
    final public static HtmlColor GRAY47 = new HtmlColor("gray47", 0x6d6968);
    final public static HtmlColor GRAY48 = new HtmlColor("gray48", 0x6e6a6b);
    final public static HtmlColor GRAY49 = new HtmlColor("gray49", 0x726e6d);
    final public static HtmlColor GRAY50 = new HtmlColor("gray50", 0x747170);
    final public static HtmlColor GRAY51 = new HtmlColor("gray51", 0x787473);
    final public static HtmlColor GRAY52 = new HtmlColor("gray52", 0x7a7777);
    final public static HtmlColor GRAY53 = new HtmlColor("gray53", 0x7c7979);
    final public static HtmlColor GRAY54 = new HtmlColor("gray54", 0x807d7c);
    final public static HtmlColor GRAY55 = new HtmlColor("gray55", 0x82807e);
    final public static HtmlColor GRAY56 = new HtmlColor("gray56", 0x858381);
    final public static HtmlColor GRAY57 = new HtmlColor("gray57", 0x878583);
    final public static HtmlColor GRAY58 = new HtmlColor("gray58", 0x8b8987);
    final public static HtmlColor GRAY59 = new HtmlColor("gray59", 0x8d8b89);
    final public static HtmlColor GRAY60 = new HtmlColor("gray60", 0x8f8e8d);
    final public static HtmlColor GRAY61 = new HtmlColor("gray61", 0x939190);
    final public static HtmlColor GRAY62 = new HtmlColor("gray62", 0x959492);
    final public static HtmlColor GRAY63 = new HtmlColor("gray63", 0x999795);
    final public static HtmlColor GRAY64 = new HtmlColor("gray64", 0x9a9998);
    final public static HtmlColor GRAY65 = new HtmlColor("gray65", 0x9e9c9b);
    final public static HtmlColor GRAY66 = new HtmlColor("gray66", 0xa09f9d);
    final public static HtmlColor GRAY67 = new HtmlColor("gray67", 0xa3a2a0);
    final public static HtmlColor GRAY68 = new HtmlColor("gray68", 0xa5a4a3);
    final public static HtmlColor GRAY69 = new HtmlColor("gray69", 0xa9a8a6);
    final public static HtmlColor GRAY70 = new HtmlColor("gray70", 0xacaba9);
    final public static HtmlColor GRAY71 = new HtmlColor("gray71", 0xaeadac);
    final public static HtmlColor GRAY72 = new HtmlColor("gray72", 0xb1b1af);
    final public static HtmlColor GRAY73 = new HtmlColor("gray73", 0xb3b3b1);
    final public static HtmlColor GRAY74 = new HtmlColor("gray74", 0xb7b6b4);
    final public static HtmlColor GRAY75 = new HtmlColor("gray75", 0xb9b8b6);
    final public static HtmlColor GRAY76 = new HtmlColor("gray76", 0xbcbbba);
    final public static HtmlColor GRAY77 = new HtmlColor("gray77", 0xbebebc);
    final public static HtmlColor GRAY78 = new HtmlColor("gray78", 0xc1c1bf);
    final public static HtmlColor GRAY79 = new HtmlColor("gray79", 0xc3c4c2);
    final public static HtmlColor GRAY80 = new HtmlColor("gray80", 0xc7c7c5);
    final public static HtmlColor GRAY81 = new HtmlColor("gray81", 0xcacac9);
    final public static HtmlColor GRAY82 = new HtmlColor("gray82", 0xcccccb);
    final public static HtmlColor GRAY83 = new HtmlColor("gray83", 0xd0cfcf);
    final public static HtmlColor GRAY84 = new HtmlColor("gray84", 0xd2d2d1);
    final public static HtmlColor GRAY85 = new HtmlColor("gray85", 0xd5d5d4);
    final public static HtmlColor GRAY86 = new HtmlColor("gray86", 0xd7d7d7);
    final public static HtmlColor GRAY87 = new HtmlColor("gray87", 0xdbdbd9);
    final public static HtmlColor GRAY88 = new HtmlColor("gray88", 0xdddddc);
    final public static HtmlColor GRAY89 = new HtmlColor("gray89", 0xe0e0e0);
    final public static HtmlColor GRAY90 = new HtmlColor("gray90", 0xe2e3e1);
    final public static HtmlColor GRAY91 = new HtmlColor("gray91", 0xe5e6e4);
    final public static HtmlColor GRAY92 = new HtmlColor("gray92", 0xe8e9e8);
    final public static HtmlColor GRAY93 = new HtmlColor("gray93", 0xebebea);
    final public static HtmlColor GRAY94 = new HtmlColor("gray94", 0xeeeeee);
    final public static HtmlColor GRAY95 = new HtmlColor("gray95", 0xf0f1f0);
    final public static HtmlColor GRAY96 = new HtmlColor("gray96", 0xf4f4f3);
    final public static HtmlColor GRAY97 = new HtmlColor("gray97", 0xf6f6f5);
    final public static HtmlColor GRAY98 = new HtmlColor("gray98", 0xf9f9fa);
    final public static HtmlColor GRAY99 = new HtmlColor("gray99", 0xfbfbfb);
    /**
     * Hides Color.GREEN with the same pure channel, red and blue 0 and green 255, so the two
     * compare equal under Color.equals.
     */
    final public static HtmlColor GREEN = new HtmlColor("green", 0x00ff00);
    final public static HtmlColor GREEN_YELLOW = new HtmlColor("green yellow", 0xb1fb17);
    final public static HtmlColor HOT_PINK = new HtmlColor("hot pink", 0xf660ab);
    final public static HtmlColor HOT_PINK1 = new HtmlColor("hot pink1", 0xf665ab);
    final public static HtmlColor HOT_PINK2 = new HtmlColor("hot pink2", 0xe45e9d);
    final public static HtmlColor HOT_PINK3 = new HtmlColor("hot pink3", 0xc25283);
    final public static HtmlColor HOT_PINK4 = new HtmlColor("hot pink4", 0x7d2252);
    final public static HtmlColor INDIAN_RED = new HtmlColor("indian red", 0x5e2217);
    final public static HtmlColor INDIAN_RED1 = new HtmlColor("indian red1", 0xf75d59);
    final public static HtmlColor INDIAN_RED2 = new HtmlColor("indian red2", 0xe55451);
    final public static HtmlColor INDIAN_RED3 = new HtmlColor("indian red3", 0xc24641);
    final public static HtmlColor INDIAN_RED4 = new HtmlColor("indian red4", 0x7e2217);
    final public static HtmlColor KHAKI = new HtmlColor("khaki", 0xada96e);
    final public static HtmlColor LAVENDER_BLUSH = new HtmlColor("lavender blush", 0xfdeef4);
    final public static HtmlColor LAVENDER_BLUSH2 = new HtmlColor("lavender blush2", 0xebdde2);
    final public static HtmlColor LAVENDER_BLUSH3 = new HtmlColor("lavender blush3", 0xc8bbbe);
    final public static HtmlColor LAVENDER_BLUSH4 = new HtmlColor("lavender blush4", 0x817679);
    final public static HtmlColor LAWN_GREEN = new HtmlColor("lawn green", 0x87f717);
    final public static HtmlColor LEMON_CHIFFON = new HtmlColor("lemon chiffon", 0xfff8c6);
    final public static HtmlColor LEMON_CHIFFON2 = new HtmlColor("lemon chiffon2", 0xece5b6);
    final public static HtmlColor LEMON_CHIFFON3 = new HtmlColor("lemon chiffon3", 0xc9c299);
    final public static HtmlColor LEMON_CHIFFON4 = new HtmlColor("lemon chiffon4", 0x827b60);
    final public static HtmlColor LIGHT_BLUE = new HtmlColor("light blue", 0xaddfff);
    final public static HtmlColor LIGHT_BLUE1 = new HtmlColor("light blue1", 0xbdedff);
    final public static HtmlColor LIGHT_BLUE2 = new HtmlColor("light blue2", 0xafdcec);
    final public static HtmlColor LIGHT_BLUE3 = new HtmlColor("light blue3", 0x95b9c7);
    final public static HtmlColor LIGHT_BLUE4 = new HtmlColor("light blue4", 0x5e767e);
    final public static HtmlColor LIGHT_CORAL = new HtmlColor("light coral", 0xe77471);
    final public static HtmlColor LIGHT_CYAN = new HtmlColor("light cyan", 0xe0ffff);
    final public static HtmlColor LIGHT_CYAN2 = new HtmlColor("light cyan2", 0xcfecec);
    final public static HtmlColor LIGHT_CYAN3 = new HtmlColor("light cyan3", 0xafc7c7);
    final public static HtmlColor LIGHT_CYAN4 = new HtmlColor("light cyan4", 0x717d7d);
    final public static HtmlColor LIGHT_GOLDENROD = new HtmlColor("light goldenrod", 0xecd872);
    final public static HtmlColor LIGHT_GOLDENROD1 = new HtmlColor("light goldenrod1", 0xffe87c);
    final public static HtmlColor LIGHT_GOLDENROD2 = new HtmlColor("light goldenrod2", 0xecd672);
    final public static HtmlColor LIGHT_GOLDENROD3 = new HtmlColor("light goldenrod3", 0xc8b560);
    final public static HtmlColor LIGHT_GOLDENROD4 = new HtmlColor("light goldenrod4", 0x817339);
    /**
     * Multi-word keys keep exactly one space between words, so the key is "light goldenrod
     * yellow". Leading, trailing or doubled spaces will not match, because the map compares whole
     * strings.
     */
    final public static HtmlColor LIGHT_GOLDENROD_YELLOW = new HtmlColor("light goldenrod yellow", 0xfaf8cc);
    final public static HtmlColor LIGHT_PINK = new HtmlColor("light pink", 0xfaafba);
    final public static HtmlColor LIGHT_PINK1 = new HtmlColor("light pink1", 0xf9a7b0);
    final public static HtmlColor LIGHT_PINK2 = new HtmlColor("light pink2", 0xe799a3);
    final public static HtmlColor LIGHT_PINK3 = new HtmlColor("light pink3", 0xc48189);
    final public static HtmlColor LIGHT_PINK4 = new HtmlColor("light pink4", 0x7f4e52);
    final public static HtmlColor LIGHT_SALMON = new HtmlColor("light salmon", 0xf9966b);
    final public static HtmlColor LIGHT_SALMON2 = new HtmlColor("light salmon2", 0xe78a61);
    final public static HtmlColor LIGHT_SALMON3 = new HtmlColor("light salmon3", 0xc47451);
    final public static HtmlColor LIGHT_SALMON4 = new HtmlColor("light salmon4", 0x7f462c);
    final public static HtmlColor LIGHT_SEA_GREEN = new HtmlColor("light sea green", 0x3ea99f);
    final public static HtmlColor LIGHT_SKY_BLUE = new HtmlColor("light sky blue", 0x82cafa);
    final public static HtmlColor LIGHT_SKY_BLUE2 = new HtmlColor("light sky blue2", 0xa0cfec);
    final public static HtmlColor LIGHT_SKY_BLUE3 = new HtmlColor("light sky blue3", 0x87afc7);
    final public static HtmlColor LIGHT_SKY_BLUE4 = new HtmlColor("light sky blue4", 0x566d7e);
    final public static HtmlColor LIGHT_SLATE_BLUE = new HtmlColor("light slate blue", 0x736aff);
    final public static HtmlColor LIGHT_SLATE_GRAY = new HtmlColor("light slate gray", 0x6d7b8d);
    final public static HtmlColor LIGHT_STEEL_BLUE = new HtmlColor("light steel blue", 0x728fce);
    final public static HtmlColor LIGHT_STEEL_BLUE1 = new HtmlColor("light steel blue1", 0xc6deff);
    final public static HtmlColor LIGHT_STEEL_BLUE2 = new HtmlColor("light steel blue2", 0xb7ceec);
    final public static HtmlColor LIGHT_STEEL_BLUE3 = new HtmlColor("light steel blue3", 0x9aadc7);
    final public static HtmlColor LIGHT_STEEL_BLUE4 = new HtmlColor("light steel blue4", 0x646d7e);
    final public static HtmlColor LIGHT_YELLOW = new HtmlColor("light yellow", 0xfffedc);
    final public static HtmlColor LIGHT_YELLOW2 = new HtmlColor("light yellow2", 0xedebcb);
    final public static HtmlColor LIGHT_YELLOW3 = new HtmlColor("light yellow3", 0xc9c7aa);
    final public static HtmlColor LIGHT_YELLOW4 = new HtmlColor("light yellow4", 0x827d6b);
    final public static HtmlColor LIME_GREEN = new HtmlColor("lime green", 0x41a317);
    /**
     * MAGENTA is 0xff00ff, which is red 255, green 0 and blue 255, the same value as the hidden
     * Color.MAGENTA.
     */
    final public static HtmlColor MAGENTA = new HtmlColor("magenta", 0xff00ff);
    final public static HtmlColor MAROON = new HtmlColor("maroon", 0x810541);
    final public static HtmlColor MEDIUM_AQUAMARINE = new HtmlColor("medium aquamarine", 0x348781);
    final public static HtmlColor MEDIUM_BLUE = new HtmlColor("medium blue", 0x152dc6);
    final public static HtmlColor MEDIUM_FOREST_GREEN = new HtmlColor("medium forest green", 0x347235);
    final public static HtmlColor MEDIUM_GOLDENROD = new HtmlColor("medium goldenrod", 0xccb954);
    final public static HtmlColor MEDIUM_ORCHID = new HtmlColor("medium orchid", 0xb048b5);
    final public static HtmlColor MEDIUM_ORCHID1 = new HtmlColor("medium orchid1", 0xd462ff);
    final public static HtmlColor MEDIUM_ORCHID2 = new HtmlColor("medium orchid2", 0xc45aec);
    final public static HtmlColor MEDIUM_ORCHID3 = new HtmlColor("medium orchid3", 0xa74ac7);
    final public static HtmlColor MEDIUM_ORCHID4 = new HtmlColor("medium orchid4", 0x6a287e);
    final public static HtmlColor MEDIUM_PURPLE = new HtmlColor("medium purple", 0x8467d7);
    final public static HtmlColor MEDIUM_PURPLE1 = new HtmlColor("medium purple1", 0x9e7bff);
    final public static HtmlColor MEDIUM_PURPLE2 = new HtmlColor("medium purple2", 0x9172ec);
    final public static HtmlColor MEDIUM_PURPLE3 = new HtmlColor("medium purple3", 0x7a5dc7);
    final public static HtmlColor MEDIUM_PURPLE4 = new HtmlColor("medium purple4", 0x4e387e);
    final public static HtmlColor MEDIUM_SEA_GREEN = new HtmlColor("medium sea green", 0x306754);
    final public static HtmlColor MEDIUM_SLATE_BLUE = new HtmlColor("medium slate blue", 0x5e5a80);
    final public static HtmlColor MEDIUM_SPRING_GREEN = new HtmlColor("medium spring green", 0x348017);
    final public static HtmlColor MEDIUM_TURQUOISE = new HtmlColor("medium turquoise", 0x48cccd);
    final public static HtmlColor MEDIUM_VIOLET_RED = new HtmlColor("medium violet red", 0xca226b);
    final public static HtmlColor MIDNIGHT_BLUE = new HtmlColor("midnight blue", 0x151b54);
    final public static HtmlColor MINT_CREAM = new HtmlColor("mint cream", 0xf5fff9);
    final public static HtmlColor MISTY_ROSE = new HtmlColor("misty rose", 0xfde1dd);
    final public static HtmlColor MISTY_ROSE2 = new HtmlColor("misty rose2", 0xead0cc);
    final public static HtmlColor MISTY_ROSE3 = new HtmlColor("misty rose3", 0xc6afac);
    final public static HtmlColor MISTY_ROSE4 = new HtmlColor("misty rose4", 0x806f6c);
    final public static HtmlColor NAVAJO_WHITE = new HtmlColor("navajo white", 0xfddaa3);
    final public static HtmlColor NAVAJO_WHITE2 = new HtmlColor("navajo white2", 0xeac995);
    final public static HtmlColor NAVAJO_WHITE3 = new HtmlColor("navajo white3", 0xc7aa7d);
    final public static HtmlColor NAVAJO_WHITE4 = new HtmlColor("navajo white4", 0x806a4b);
    final public static HtmlColor NAVY = new HtmlColor("navy", 0x150567);
    final public static HtmlColor OLD_LACE = new HtmlColor("old lace", 0xfcf3e2);
    final public static HtmlColor OLIVE_DRAB = new HtmlColor("olive drab", 0x658017);
    final public static HtmlColor OLIVE_DRAB1 = new HtmlColor("olive drab1", 0xc3fb17);
    final public static HtmlColor OLIVE_DRAB2 = new HtmlColor("olive drab2", 0xb5e917);
    final public static HtmlColor OLIVE_DRAB3 = new HtmlColor("olive drab3", 0x99c517);
    final public static HtmlColor OLIVE_DRAB4 = new HtmlColor("olive drab4", 0x617c17);
    /**
     * ORANGE hides Color.ORANGE, and the values differ: 0xf87a17 is red 0xf8 (248), green 0x7a
     * (122), blue 0x17 (23), while the library constant is 255, 200, 0. Code relying on either
     * must pick its class deliberately.
     */
    final public static HtmlColor ORANGE = new HtmlColor("orange", 0xf87a17);
    final public static HtmlColor ORANGE_RED = new HtmlColor("orange red", 0xf63817);
    final public static HtmlColor ORANGE_RED2 = new HtmlColor("orange red2", 0xe43117);
    final public static HtmlColor ORANGE_RED3 = new HtmlColor("orange red3", 0xc22817);
    final public static HtmlColor ORANGE_RED4 = new HtmlColor("orange red4", 0x7e0517);
    final public static HtmlColor ORCHID = new HtmlColor("orchid", 0xe57ded);
    final public static HtmlColor PALE_GOLDENROD = new HtmlColor("pale goldenrod", 0xede49e);
    final public static HtmlColor PALE_GREEN = new HtmlColor("pale green", 0x79d867);
    final public static HtmlColor PALE_GREEN1 = new HtmlColor("pale green1", 0xa0fc8d);
    final public static HtmlColor PALE_GREEN2 = new HtmlColor("pale green2", 0x94e981);
    final public static HtmlColor PALE_GREEN3 = new HtmlColor("pale green3", 0x7dc56c);
    final public static HtmlColor PALE_GREEN4 = new HtmlColor("pale green4", 0x4e7c41);
    final public static HtmlColor PALE_TURQUOISE = new HtmlColor("pale turquoise", 0xaeebec);
    final public static HtmlColor PALE_TURQUOISE1 = new HtmlColor("pale turquoise1", 0xbcfeff);
    final public static HtmlColor PALE_TURQUOISE2 = new HtmlColor("pale turquoise2", 0xadebec);
    final public static HtmlColor PALE_TURQUOISE3 = new HtmlColor("pale turquoise3", 0x92c7c7);
    final public static HtmlColor PALE_TURQUOISE4 = new HtmlColor("pale turquoise4", 0x5e7d7e);
    final public static HtmlColor PALE_VIOLET_RED = new HtmlColor("pale violet red", 0xd16587);
    final public static HtmlColor PALE_VIOLET_RED1 = new HtmlColor("pale violet red1", 0xf778a1);
    final public static HtmlColor PALE_VIOLET_RED2 = new HtmlColor("pale violet red2", 0xe56e94);
    final public static HtmlColor PALE_VIOLET_RED3 = new HtmlColor("pale violet red3", 0xc25a7c);
    final public static HtmlColor PALE_VIOLET_RED4 = new HtmlColor("pale violet red4", 0x7e354d);
    final public static HtmlColor PAPAYA_WHIP = new HtmlColor("papaya whip", 0xfeeccf);
    final public static HtmlColor PEACH_PUFF = new HtmlColor("peach puff", 0xfcd5b0);
    final public static HtmlColor PEACH_PUFF2 = new HtmlColor("peach puff2", 0xeac5a3);
    final public static HtmlColor PEACH_PUFF3 = new HtmlColor("peach puff3", 0xc6a688);
    final public static HtmlColor PEACH_PUFF4 = new HtmlColor("peach puff4", 0x806752);
    /**
     * PINK hides Color.PINK with a different value: 0xfaafbe is red 250, green 175, blue 190,
     * whereas the library constant is 255, 175, 175, so the two are not equal under Color.equals.
     */
    final public static HtmlColor PINK = new HtmlColor("pink", 0xfaafbe);
    final public static HtmlColor PLUM = new HtmlColor("plum", 0xb93b8f);
    final public static HtmlColor POWDER_BLUE = new HtmlColor("powder blue", 0xaddce3);
    /**
     * RED hides Color.RED with the same 0xff0000 value, so RED.equals(Color.RED) is true even
     * though only this instance has a name.
     */
    final public static HtmlColor RED = new HtmlColor("red", 0xff0000);
    final public static HtmlColor ROSY_BROWN = new HtmlColor("rosy brown", 0xb38481);
    final public static HtmlColor ROSY_BROWN1 = new HtmlColor("rosy brown1", 0xfbbbb9);
    final public static HtmlColor ROSY_BROWN2 = new HtmlColor("rosy brown2", 0xe8adaa);
    final public static HtmlColor ROSY_BROWN3 = new HtmlColor("rosy brown3", 0xc5908e);
    final public static HtmlColor ROSY_BROWN4 = new HtmlColor("rosy brown4", 0x7f5a58);
    final public static HtmlColor ROYAL_BLUE = new HtmlColor("royal blue", 0x2b60de);
    final public static HtmlColor ROYAL_BLUE1 = new HtmlColor("royal blue1", 0x306eff);
    final public static HtmlColor ROYAL_BLUE2 = new HtmlColor("royal blue2", 0x2b65ec);
    final public static HtmlColor ROYAL_BLUE3 = new HtmlColor("royal blue3", 0x2554c7);
    final public static HtmlColor ROYAL_BLUE4 = new HtmlColor("royal blue4", 0x15317e);
    final public static HtmlColor SANDY_BROWN = new HtmlColor("sandy brown", 0xee9a4d);
    final public static HtmlColor SEA_GREEN = new HtmlColor("sea green", 0x4e8975);
    final public static HtmlColor SEA_GREEN1 = new HtmlColor("sea green1", 0x6afb92);
    final public static HtmlColor SEA_GREEN2 = new HtmlColor("sea green2", 0x64e986);
    final public static HtmlColor SEA_GREEN3 = new HtmlColor("sea green3", 0x54c571);
    final public static HtmlColor SEA_GREEN4 = new HtmlColor("sea green4", 0x387c44);
    final public static HtmlColor SIENNA = new HtmlColor("sienna", 0x8a4117);
    final public static HtmlColor SKY_BLUE = new HtmlColor("sky blue", 0x6698ff);
    /**
     * The literal ends in a capital F; Java hex digits ignore case, so the value is 0x82caff,
     * which is red 130, green 202 and blue 255.
     */
    final public static HtmlColor SKY_BLUE1 = new HtmlColor("sky blue1", 0x82cafF);
    final public static HtmlColor SKY_BLUE2 = new HtmlColor("sky blue2", 0x79baec);
    final public static HtmlColor SKY_BLUE3 = new HtmlColor("sky blue3", 0x659ec7);
    final public static HtmlColor SKY_BLUE4 = new HtmlColor("sky blue4", 0x41627e);
    final public static HtmlColor SLATE_BLUE = new HtmlColor("slate blue", 0x737ca1);
    final public static HtmlColor SLATE_BLUE1 = new HtmlColor("slate blue1", 0x7369ff);
    final public static HtmlColor SLATE_BLUE2 = new HtmlColor("slate blue2", 0x6960ec);
    final public static HtmlColor SLATE_BLUE3 = new HtmlColor("slate blue3", 0x574ec7);
    final public static HtmlColor SLATE_BLUE4 = new HtmlColor("slate blue4", 0x342d7e);
    final public static HtmlColor SLATE_GRAY = new HtmlColor("slate gray", 0x657383);
    final public static HtmlColor SLATE_GRAY1 = new HtmlColor("slate gray1", 0xc2dfff);
    final public static HtmlColor SLATE_GRAY2 = new HtmlColor("slate gray2", 0xb4cfec);
    final public static HtmlColor SLATE_GRAY3 = new HtmlColor("slate gray3", 0x98afc7);
    final public static HtmlColor SLATE_GRAY4 = new HtmlColor("slate gray4", 0x616d7e);
    final public static HtmlColor SPRING_GREEN = new HtmlColor("spring green", 0x4aa02c);
    final public static HtmlColor SPRING_GREEN1 = new HtmlColor("spring green1", 0x5efb6e);
    final public static HtmlColor SPRING_GREEN2 = new HtmlColor("spring green2", 0x57e964);
    final public static HtmlColor SPRING_GREEN3 = new HtmlColor("spring green3", 0x4cc552);
    final public static HtmlColor SPRING_GREEN4 = new HtmlColor("spring green4", 0x347c2c);
    final public static HtmlColor STEEL_BLUE = new HtmlColor("steel blue", 0x4863a0);
    final public static HtmlColor STEEL_BLUE1 = new HtmlColor("steel blue1", 0x5cb3ff);
    final public static HtmlColor STEEL_BLUE2 = new HtmlColor("steel blue2", 0x56a5ec);
    final public static HtmlColor STEEL_BLUE3 = new HtmlColor("steel blue3", 0x488ac7);
    final public static HtmlColor STEEL_BLUE4 = new HtmlColor("steel blue4", 0x2b547e);
    final public static HtmlColor TAN = new HtmlColor("tan", 0xd8af79);
    final public static HtmlColor THISTLE = new HtmlColor("thistle", 0xd2b9d3);
    final public static HtmlColor TURQUOISE = new HtmlColor("turquoise", 0x43c6db);
    final public static HtmlColor VIOLET = new HtmlColor("violet", 0x8d38c9);
    final public static HtmlColor VIOLET_RED = new HtmlColor("violet red", 0xe9358a);
    final public static HtmlColor VIOLET_RED1 = new HtmlColor("violet red1", 0xf6358a);
    final public static HtmlColor VIOLET_RED2 = new HtmlColor("violet red2", 0xe4317f);
    final public static HtmlColor VIOLET_RED3 = new HtmlColor("violet red3", 0xc12869);
    final public static HtmlColor VIOLET_RED4 = new HtmlColor("violet red4", 0x7d0541);
    final public static HtmlColor WHEAT = new HtmlColor("wheat", 0xf3daa9);
    /**
     * YELLOW hides Color.YELLOW; both are red 255, green 255, blue 0 with full alpha, so they
     * compare equal.
     */
    final public static HtmlColor YELLOW = new HtmlColor("yellow", 0xffff00);
    final public static HtmlColor YELLOW_GREEN = new HtmlColor("yellow green", 0x52d017);
    /**
     * Declaration order means nothing to get, since the map is keyed by name. It only fixes the
     * sequence in which the static initialiser builds the fields, and all of that finishes before
     * the static block below runs.
     */
    final public static HtmlColor AQUAMARINE1 = new HtmlColor("aquamarine1", 0x87fdce);
    final public static HtmlColor AQUAMARINE2 = new HtmlColor("aquamarine2", 0x7deabe);
    final public static HtmlColor AQUAMARINE3 = new HtmlColor("aquamarine3", 0x69c69f);
    final public static HtmlColor AQUAMARINE4 = new HtmlColor("aquamarine4", 0x417c64);
    final public static HtmlColor AZURE = new HtmlColor("azure", 0xefffff);
    final public static HtmlColor AZURE2 = new HtmlColor("azure2", 0xdeecec);
    final public static HtmlColor AZURE3 = new HtmlColor("azure3", 0xbcc7c7);
    final public static HtmlColor AZURE4 = new HtmlColor("azure4", 0x7a7d7d);
    final public static HtmlColor BEIGE = new HtmlColor("beige", 0xf5f3d7);
    final public static HtmlColor BISQUE = new HtmlColor("bisque", 0xfde0bc);
    final public static HtmlColor BISQUE2 = new HtmlColor("bisque2", 0xead0ae);
    final public static HtmlColor BISQUE3 = new HtmlColor("bisque3", 0xc7af92);
    final public static HtmlColor BISQUE4 = new HtmlColor("bisque4", 0x816e59);
    final public static HtmlColor BLUE1 = new HtmlColor("blue1", 0x1535ff);
    final public static HtmlColor BLUE2 = new HtmlColor("blue2", 0x1531ec);
    final public static HtmlColor BLUE3 = new HtmlColor("blue3", 0x1528c7);
    final public static HtmlColor BLUE4 = new HtmlColor("blue4", 0x151b7e);
    /**
     * The brown series stops at 3, as do firebrick and magenta, so get("brown4") returns null.
     */
    final public static HtmlColor BROWN1 = new HtmlColor("brown1", 0xf63526);
    final public static HtmlColor BROWN2 = new HtmlColor("brown2", 0xe42d17);
    final public static HtmlColor BROWN3 = new HtmlColor("brown3", 0xc22217);
    final public static HtmlColor BURLYWOOD1 = new HtmlColor("burlywood1", 0xfcce8e);
    final public static HtmlColor BURLYWOOD2 = new HtmlColor("burlywood2", 0xeabe83);
    final public static HtmlColor BURLYWOOD3 = new HtmlColor("burlywood3", 0xc6a06d);
    final public static HtmlColor BURLYWOOD4 = new HtmlColor("burlywood4", 0x806341);
    final public static HtmlColor CHARTREUSE = new HtmlColor("chartreuse", 0x8afb17);
    final public static HtmlColor CHARTREUSE2 = new HtmlColor("chartreuse2", 0x7fe817);
    final public static HtmlColor CHARTREUSE3 = new HtmlColor("chartreuse3", 0x6cc417);
    final public static HtmlColor CHARTREUSE4 = new HtmlColor("chartreuse4", 0x437c17);
    final public static HtmlColor CHOCOLATE = new HtmlColor("chocolate", 0xc85a17);
    final public static HtmlColor CORAL2 = new HtmlColor("coral2", 0xe55b3c);
    final public static HtmlColor CORAL3 = new HtmlColor("coral3", 0xc34a2c);
    final public static HtmlColor CORAL4 = new HtmlColor("coral4", 0x7e2817);
    final public static HtmlColor CORNSILK = new HtmlColor("cornsilk", 0xfff7d7);
    final public static HtmlColor CORNSILK2 = new HtmlColor("cornsilk2", 0xece5c6);
    final public static HtmlColor CORNSILK3 = new HtmlColor("cornsilk3", 0xc8c2a7);
    final public static HtmlColor CORNSILK4 = new HtmlColor("cornsilk4", 0x817a68);
    final public static HtmlColor CYAN1 = new HtmlColor("cyan1", 0x57feff);
    final public static HtmlColor CYAN2 = new HtmlColor("cyan2", 0x50ebec);
    final public static HtmlColor CYAN3 = new HtmlColor("cyan3", 0x46c7c7);
    final public static HtmlColor CYAN4 = new HtmlColor("cyan4", 0x307d7e);
    /**
     * The firebrick numbered variants sit apart from the unnumbered "firebrick" entry declared
     * earlier. Distance in the file does not matter for lookup; only the exact name string does.
     */
    final public static HtmlColor FIREBRICK1 = new HtmlColor("firebrick1", 0xf62817);
    final public static HtmlColor FIREBRICK2 = new HtmlColor("firebrick2", 0xe42217);
    final public static HtmlColor FIREBRICK3 = new HtmlColor("firebrick3", 0xc11b17);
    final public static HtmlColor GAINSBORO = new HtmlColor("gainsboro", 0xd8d9d7);
    final public static HtmlColor GOLD1 = new HtmlColor("gold1", 0xfdd017);
    final public static HtmlColor GOLD2 = new HtmlColor("gold2", 0xeac117);
    final public static HtmlColor GOLD3 = new HtmlColor("gold3", 0xc7a317);
    final public static HtmlColor GOLD4 = new HtmlColor("gold4", 0x806517);
    final public static HtmlColor GOLDENROD1 = new HtmlColor("goldenrod1", 0xfbb917);
    final public static HtmlColor GOLDENROD2 = new HtmlColor("goldenrod2", 0xe9ab17);
    final public static HtmlColor GOLDENROD3 = new HtmlColor("goldenrod3", 0xc68e17);
    final public static HtmlColor GOLDENROD4 = new HtmlColor("goldenrod4", 0x805817);
    final public static HtmlColor GREEN1 = new HtmlColor("green1", 0x5ffb17);
    final public static HtmlColor GREEN2 = new HtmlColor("green2", 0x59e817);
    final public static HtmlColor GREEN3 = new HtmlColor("green3", 0x4cc417);
    final public static HtmlColor GREEN4 = new HtmlColor("green4", 0x347c17);
    final public static HtmlColor HONEYDEW = new HtmlColor("honeydew", 0xf0feee);
    final public static HtmlColor HONEYDEW2 = new HtmlColor("honeydew2", 0xdeebdc);
    final public static HtmlColor HONEYDEW3 = new HtmlColor("honeydew3", 0xbcc7b9);
    final public static HtmlColor HONEYDEW4 = new HtmlColor("honeydew4", 0x7a7d74);
    final public static HtmlColor IVORY = new HtmlColor("ivory", 0xffffee);
    final public static HtmlColor IVORY2 = new HtmlColor("ivory2", 0xececdc);
    final public static HtmlColor IVORY3 = new HtmlColor("ivory3", 0xc9c7b9);
    final public static HtmlColor IVORY4 = new HtmlColor("ivory4", 0x817d74);
    final public static HtmlColor KHAKI1 = new HtmlColor("khaki1", 0xfff380);
    final public static HtmlColor KHAKI2 = new HtmlColor("khaki2", 0xede275);
    final public static HtmlColor KHAKI3 = new HtmlColor("khaki3", 0xc9be62);
    final public static HtmlColor KHAKI4 = new HtmlColor("khaki4", 0x827839);
    final public static HtmlColor LAVENDER = new HtmlColor("lavender", 0xe3e4fa);
    final public static HtmlColor LINEN = new HtmlColor("linen", 0xf9eee2);
    final public static HtmlColor MAGENTA1 = new HtmlColor("magenta1", 0xf43eff);
    final public static HtmlColor MAGENTA2 = new HtmlColor("magenta2", 0xe238ec);
    final public static HtmlColor MAGENTA3 = new HtmlColor("magenta3", 0xc031c7);
    final public static HtmlColor MAROON1 = new HtmlColor("maroon1", 0xf535aa);
    final public static HtmlColor MAROON2 = new HtmlColor("maroon2", 0xe3319d);
    final public static HtmlColor MAROON3 = new HtmlColor("maroon3", 0xc12283);
    final public static HtmlColor MAROON4 = new HtmlColor("maroon4", 0x7d0552);
    final public static HtmlColor MOCCASIN = new HtmlColor("moccasin", 0xfde0ac);
    final public static HtmlColor ORANGE1 = new HtmlColor("orange1", 0xfa9b17);
    final public static HtmlColor ORANGE2 = new HtmlColor("orange2", 0xe78e17);
    final public static HtmlColor ORANGE3 = new HtmlColor("orange3", 0xc57717);
    final public static HtmlColor ORANGE4 = new HtmlColor("orange4", 0x7f4817);
    final public static HtmlColor ORCHID1 = new HtmlColor("orchid1", 0xf67dfa);
    final public static HtmlColor ORCHID2 = new HtmlColor("orchid2", 0xe473e7);
    final public static HtmlColor ORCHID3 = new HtmlColor("orchid3", 0xc160c3);
    final public static HtmlColor ORCHID4 = new HtmlColor("orchid4", 0x7d387c);
    final public static HtmlColor PERU = new HtmlColor("peru", 0xc57726);
    final public static HtmlColor PINK2 = new HtmlColor("pink2", 0xe7a1b0);
    final public static HtmlColor PINK3 = new HtmlColor("pink3", 0xc48793);
    final public static HtmlColor PINK4 = new HtmlColor("pink4", 0x7f525d);
    final public static HtmlColor PLUM1 = new HtmlColor("plum1", 0xf9b7ff);
    final public static HtmlColor PLUM2 = new HtmlColor("plum2", 0xe6a9ec);
    final public static HtmlColor PLUM3 = new HtmlColor("plum3", 0xc38ec7);
    final public static HtmlColor PLUM4 = new HtmlColor("plum4", 0x7e587e);
    final public static HtmlColor PURPLE = new HtmlColor("purple", 0x8e35ef);
    final public static HtmlColor PURPLE1 = new HtmlColor("purple1", 0x893bff);

    final public static HtmlColor PURPLE2 = new HtmlColor("purple2", 0x7f38ec);
    final public static HtmlColor PURPLE3 = new HtmlColor("purple3", 0x6c2dc7);
    final public static HtmlColor PURPLE4 = new HtmlColor("purple4", 0x461b7e);
    /**
     * Some series stop early: red ends at red2, tan at tan2 and tomato at tomato3, so get returns
     * null for the higher suffixes.
     */
    final public static HtmlColor RED1 = new HtmlColor("red1", 0xf62217);
    final public static HtmlColor RED2 = new HtmlColor("red2", 0xe41b17);
    final public static HtmlColor SALMON1 = new HtmlColor("salmon1", 0xf88158);
    final public static HtmlColor SALMON2 = new HtmlColor("salmon2", 0xe67451);
    final public static HtmlColor SALMON3 = new HtmlColor("salmon3", 0xc36241);
    final public static HtmlColor SALMON4 = new HtmlColor("salmon4", 0x7e3817);
    final public static HtmlColor SEASHELL = new HtmlColor("seashell", 0xfef3eb);
    final public static HtmlColor SEASHELL2 = new HtmlColor("seashell2", 0xebe2d9);
    final public static HtmlColor SEASHELL3 = new HtmlColor("seashell3", 0xc8bfb6);
    final public static HtmlColor SEASHELL4 = new HtmlColor("seashell4", 0x817873);
    final public static HtmlColor SIENNA1 = new HtmlColor("sienna1", 0xf87431);
    final public static HtmlColor SIENNA2 = new HtmlColor("sienna2", 0xe66c2c);
    final public static HtmlColor SIENNA3 = new HtmlColor("sienna3", 0xc35817);
    final public static HtmlColor SIENNA4 = new HtmlColor("sienna4", 0x7e3517);
    final public static HtmlColor SNOW = new HtmlColor("snow", 0xfff9fa);
    final public static HtmlColor SNOW2 = new HtmlColor("snow2", 0xece7e6);
    final public static HtmlColor SNOW3 = new HtmlColor("snow3", 0xc8c4c2);
    final public static HtmlColor SNOW4 = new HtmlColor("snow4", 0x817c7b);
    final public static HtmlColor TAN1 = new HtmlColor("tan1", 0xfa9b3c);
    final public static HtmlColor TAN2 = new HtmlColor("tan2", 0xe78e35);
    final public static HtmlColor THISTLE1 = new HtmlColor("thistle1", 0xfcdfff);
    final public static HtmlColor THISTLE2 = new HtmlColor("thistle2", 0xe9cfec);
    final public static HtmlColor THISTLE3 = new HtmlColor("thistle3", 0xc6aec7);
    final public static HtmlColor THISTLE4 = new HtmlColor("thistle4", 0x806d7e);
    final public static HtmlColor TOMATO = new HtmlColor("tomato", 0xf75431);
    final public static HtmlColor TOMATO2 = new HtmlColor("tomato2", 0xe54c2c);
    final public static HtmlColor TOMATO3 = new HtmlColor("tomato3", 0xc23e17);
    final public static HtmlColor TURQUOISE1 = new HtmlColor("turquoise1", 0x52f3ff);
    final public static HtmlColor TURQUOISE2 = new HtmlColor("turquoise2", 0x4ee2ec);
    final public static HtmlColor TURQUOISE3 = new HtmlColor("turquoise3", 0x43bfc7);
    final public static HtmlColor TURQUOISE4 = new HtmlColor("turquoise4", 0x30787e);
    final public static HtmlColor WHEAT1 = new HtmlColor("wheat1", 0xfee4b1);
    final public static HtmlColor WHEAT2 = new HtmlColor("wheat2", 0xebd3a3);
    final public static HtmlColor WHEAT3 = new HtmlColor("wheat3", 0xc8b189);
    final public static HtmlColor WHEAT4 = new HtmlColor("wheat4", 0x816f54);
    /**
     * YELLOW1 is the last constant before the map. Any new constant must also be declared above
     * the static block, because static initialisers run in textual order and a field declared
     * after it would still be null when the map is built.
     */
    final public static HtmlColor YELLOW1 = new HtmlColor("yellow1", 0xfffc17);
    /**
     * Name-to-colour index, assigned and filled only inside the static block. It is private with
     * no accessor, so callers reach it only through the two get methods. Keys are compared with
     * String.equals, so lookup is case-sensitive and space-sensitive.
     */
    private static final Map<String, HtmlColor> MAP;

    static {
        // Whatever array ClassUtils.getPredefinedInstances returns becomes the full set of lookup
        // entries; a constant missing from it cannot be found by get. Because this block comes
        // after every constant declaration, all of them are already constructed when it runs.
        HtmlColor[] constants = ClassUtils.getPredefinedInstances(HtmlColor.class);
        // The map is presized from the array length; its contents, not its capacity, decide what
        // get can return.
        MAP = new HashMap<String, HtmlColor>(constants.length);
        // Each instance is filed under its name string. If two instances carried the same name,
        // HashMap.put would keep only the one later in the array, and get would never return the
        // earlier.
        for (HtmlColor constant : constants)
            MAP.put(constant.name, constant);
    }

    /**
     * Set once by either constructor and never changed, so the key a constant was filed under
     * stays valid for the life of the class. Neither constructor rejects null, so an instance
     * built with a null name still works as a Color but has no usable key.
     */
    private final String name;

    /**
     * Creates a new HTML color object.
     *
     * @param name The name of the color.
     * @param rgb  The red, green and blue components.
     */
    public HtmlColor(final String name, final int rgb) {
        // Color(int) uses only the low 24 bits and sets alpha to 255. A value such as 0x80ff0000
        // passed here still comes out as opaque red, 0xffff0000; a caller who wants to keep a
        // supplied alpha byte must use the three-argument constructor.
        super(rgb);
        // Only the name is stored, and the constructor never touches MAP. That matters because
        // every constant runs this constructor before MAP is assigned. It also means an instance
        // created later by a caller is never added, so get cannot find it.
        this.name = name;
    }

    /**
     * Creates a new HTML color object that may be transparent.
     *
     * @param name  The name of the color.
     * @param rgb   The red, green and blue components, and the alpha component if {@code alpha} is set.
     * @param alpha Whether {@code rgb} contains an alpha component.
     */
    public HtmlColor(final String name, final int rgb, final boolean alpha) {
        // With alpha true, Color takes the top byte as the alpha value, so 0x80ff0000 gives alpha
        // 128 and red 255. With alpha false this behaves exactly like the two-argument
        // constructor. NONE uses this path with 0, which is why its alpha is 0.
        super(rgb, alpha);
        this.name = name;
    }

    /**
     * Returns the name of this color.
     *
     * @return The name of this color.
     */
    public String getName() {
        // Returns the lookup key in lowercase with spaces and any numeric suffix, for example
        // "light sky blue2". For NONE this is "none", even though toString gives "NONE".
        return name;
    }

    /**
     * Returns the HTML color for the given name.
     *
     * @param name The name of the HTML color.
     * @return The color.
     * @throws NullPointerException If {@code name == null}.
     */
    public static HtmlColor get(final String name) {
        // HashMap accepts null as a key and would simply return null here. Without this check a
        // null name would look the same as an unknown one; the check makes it fail at once with a
        // message naming the argument.
        if (name == null)
            throw new NullPointerException("argument name");
        // Matches the stored name exactly: get("alice blue") returns ALICE_BLUE, while "Alice
        // Blue", "alice_blue", "aliceblue" and "ALICE_BLUE" all return null. An unrecognised name
        // returns null rather than throwing, so callers must handle a null result.
        return MAP.get(name);
    }

    /**
     * Returns the HTML color for the given name.
     *
     * @param name         The name of the HTML color.
     * @param defaultColor The color returned when {@code name == null}; may be {@code null}.
     * @return The color.
     */
    public static HtmlColor get(final String name, final HtmlColor defaultColor) {
        // The default applies only when name is null. A non-null name goes straight to the map, so
        // get("no such colour", RED) returns null rather than RED, and get("red", null) returns
        // RED. Callers who want a fallback for unknown names must test the result themselves.
        return name == null ? defaultColor : MAP.get(name);
    }

    /**
     * Overrides Color.toString, which would print the class name and the red, green and blue
     * components; here the colour's name is printed instead, for example "alice blue".
     */
    public String toString() {
        // The test is by identity, so only the NONE constant itself prints as "NONE"; any other
        // instance built with the name "none" prints "none". toString output does not feed back
        // into get for NONE, since get("NONE") looks for an uppercase key that none of the names
        // declared here uses.
        return this == NONE ? "NONE" : name;
    }

}
