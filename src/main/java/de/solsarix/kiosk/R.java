package de.solsarix.kiosk;

public final class R {
    private R() {
    }

    public static final class id {
        public static int adminCornerHotspot = 0x7f08003b;
        public static int displayOffOverlay = 0x7f080050;
        public static int kioskWebView = 0x7f080062;
        public static int rootContainer = 0x7f080079;
        public static int touchLockOverlay = 0x7f0800ad;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0c001c;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_SolsarixKiosk = 0x7f0d00f4;

        private style() {
        }
    }

    public static final class xml {
        public static int device_admin = 0x7f0f0000;
        public static int file_paths = 0x7f0f0001;

        private xml() {
        }
    }
}
