/*
 * Fills one shared map, once at class load, from each currency character to the two bytes the
 * reader displays it with. BluetoothUtils.encodeCurrencyCharacters concatenates these pairs in
 * order. Letters map to their own code points, so 'A' (0x41) becomes {0x00, 0x41}.
 */
package com.bbpos.bbdevice;

import java.util.EnumMap;
import java.util.Map;

/** The codes of the characters that a reader shows for a currency: each its Unicode code point, two bytes, big-endian. */
public class CurrencyCodeTable {
    public static final Map<BBDeviceController.CurrencyCharacter, byte[]> characterCodes = new EnumMap<>(BBDeviceController.CurrencyCharacter.class);

    static {
        // This needs CurrencyCharacter to have a constant named for every letter A to Z. A missing
        // one makes valueOf throw while the class is initialising.
        for (char letter = 'A'; letter <= 'Z'; letter++) put(BBDeviceController.CurrencyCharacter.valueOf(String.valueOf(letter)), letter);
        put(BBDeviceController.CurrencyCharacter.RUPEE, 0x20B9);
        put(BBDeviceController.CurrencyCharacter.YEN, 0x00A5);
        put(BBDeviceController.CurrencyCharacter.POUND, 0x00A3);
        put(BBDeviceController.CurrencyCharacter.EURO, 0x20AC);
        put(BBDeviceController.CurrencyCharacter.WON, 0x20A9);
        put(BBDeviceController.CurrencyCharacter.DIRHAM, 0x062F);
        put(BBDeviceController.CurrencyCharacter.RIYAL, 0xFDFC);
        put(BBDeviceController.CurrencyCharacter.RIYAL_2, 0x0631);
        put(BBDeviceController.CurrencyCharacter.DOLLAR, 0x0024);
        put(BBDeviceController.CurrencyCharacter.SPACE, 0x0020);
        put(BBDeviceController.CurrencyCharacter.SLASH_AND_DOT, 0x002F);
        put(BBDeviceController.CurrencyCharacter.DOT, 0x002E);
        put(BBDeviceController.CurrencyCharacter.YUAN, 0x5143);
        put(BBDeviceController.CurrencyCharacter.NEW_SHEKEL, 0x20AA);
    }

    private static void put(BBDeviceController.CurrencyCharacter character, int codePoint) {
        // The high byte comes first, so 0x20AC becomes {0x20, (byte) 0xAC}. Only the low sixteen
        // bits are kept, and each code listed above fits in them.
        characterCodes.put(character, new byte[]{(byte) (codePoint >> 8), (byte) codePoint});
    }
}
