package com.zallavio.hellskitchen.resources;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int notification_small_icon = 2131099804;

        private drawable() {
        }
    }

    public static final class xml {
        public static final int network_security_config = 2131623936;

        private xml() {
        }
    }
}
