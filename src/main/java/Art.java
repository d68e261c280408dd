/**
 * Placeholder art: the game's real pictures are not part of this code. Every picture here is a
 * plain box of the size that PetCanvas draws it at, an ink ('#') border round an accent ('o')
 * fill, so each screen lays out and paints as it would with the real art.
 */
public class Art {

    /* accent colour for the 'o' parts, by species */
    static final int[] ACC = {
        0xF0E0B0, 0x60C060, 0xF0C030, 0xE0A060, 0xA07040, 0xF0A0C0,
        0x40B0A0, 0x4080E0, 0x60A0F0, 0xE0C040, 0x906090, 0x808080,
        0xC08040, 0x806040, 0xB0B0F0, 0xA06080, 0xE04848, 0xF08040,
        0xFFFFFF, 0x909090};

    private static final String[] PET1 = box(16, 16);
    /* 0 egg, 1..17 pets, 18 ghost, 19 grave */
    static final String[][] PET = {PET1, PET1, PET1, PET1, PET1, PET1, PET1, PET1, PET1, PET1,
        PET1, PET1, PET1, PET1, PET1, PET1, PET1, PET1, PET1, PET1};
    private static final String[] ICON1 = box(10, 9);
    static final String[][] ICON = {ICON1, ICON1, ICON1, ICON1, ICON1, ICON1, ICON1, ICON1};
    static final String[] HEART = box(7, 6), HEART0 = HEART;
    static final String[] COIN = box(5, 5);
    static final String[] POOP = box(8, 6);
    static final String[] FRUIT = box(7, 7), BOMB = FRUIT, MEAL = FRUIT, SNACK = FRUIT,
        CAKE = FRUIT, PILL = FRUIT;
    static final String[] BASKET = box(13, 5);
    static final String[] PARTY = box(9, 5), CROWN = PARTY;
    static final String[] SHADES = box(11, 3);

    private static String[] box(int w, int h) {
        String[] p = new String[h];
        for (int r = 0; r < h; r++) {
            StringBuffer b = new StringBuffer();
            for (int c = 0; c < w; c++)
                b.append(r == 0 || r == h - 1 || c == 0 || c == w - 1 ? '#' : 'o');
            p[r] = b.toString();
        }
        return p;
    }
}
