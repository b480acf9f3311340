package com.ixtevo.fx;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int brand_launcher = 0x7f040000;
        public static int brand_mark = 0x7f040001;
        public static int ic_launcher = 0x7f040008;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0b0000;
    }
}
