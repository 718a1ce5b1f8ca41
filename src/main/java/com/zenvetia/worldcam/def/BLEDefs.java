package com.zenvetia.worldcam.def;

import java.util.UUID;

public class BLEDefs {

    public static final int BLE_BUFFER_SIZE = 19;

    /**
     * All three UUIDs follow the Bluetooth base UUID form; only the first group differs between
     * them.
     */
    public static final UUID UUID_SERVICE = UUID.fromString("00001910-0000-1000-8000-00805f9b34fb");

    public static final UUID UUID_SEND = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    public static final UUID UUID_RECEIVE = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");

    /**
     * The standard Client Characteristic Configuration descriptor; writing it tells the device to
     * send notifications.
     */
    public static final UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final String BLE_DONGLE_NAME = "ViaTalk BT";

    /**
     * Current-operation modes of BLEManager: the last command written, which picks what the write
     * callback does next.
     */
    public static final int MODE_NULL = 0;
    public static final int MODE_AUTH = 1;
    public static final int MODE_MOUSE = 2;
    public static final int MODE_CC_KEY = 3;

    /**
     * Mode values are plain ints 0 to 3 and must stay distinct.
     */
    public static class Mode {
        public static final int MODE_KEYBOARD = 0;
        public static final int MODE_MOUSE = 1;
        public static final int MODE_CC = 2;
        public static final int MODE_AU = 3;
    }
}
