package com.dalnenix.android.ruler;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ruler=0x7f020000;
    }
    public static final class id {
        public static final int enterDiameterButtonLayout=0x1010005;
        public static final int enterDiameterCancelButton=0x1010007;
        public static final int enterDiameterOkButton=0x1010006;
        public static final int enterDiameterOverallLayout=0x1010000;
        public static final int enterDiameterUnitTextView=0x1010004;
        public static final int enterDiameterValueEditText=0x1010003;
        public static final int enterDiameterValueLayout=0x1010001;
        public static final int enterDiameterValueTextView=0x1010002;
        public static final int recalibrateButtonLayout=0x101000d;
        public static final int recalibrateCancelButton=0x101000f;
        public static final int recalibrateOkButton=0x101000e;
        public static final int recalibrateOverallLayout=0x1010009;
        public static final int recalibrateValueEditText=0x101000c;
        public static final int recalibrateValueLayout=0x101000a;
        public static final int recalibrateValueTextView=0x101000b;
        public static final int rulerView=0x1010008;
    }
    public static final class layout {
        public static final int enter_diameter_dialog=0x7f030000;
        public static final int main=0x7f030001;
        public static final int recalibrate_dialog=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int backlit=0x7f04000a;
        public static final int calibration_factor=0x7f040005;
        public static final int cancel=0x7f040004;
        public static final int diameter=0x7f040002;
        public static final int enter_diameter=0x7f040008;
        public static final int inch=0x7f040007;
        public static final int localized_language=0x7f040001;
        public static final int manually_enter_diameter=0x7f040010;
        public static final int measuring_tool=0x7f04000d;
        public static final int mm=0x7f040006;
        public static final int ok=0x7f040003;
        public static final int recalibrate=0x7f040009;
        public static final int recalibrate_screen=0x7f04000f;
        public static final int static_ruler=0x7f04000e;
        public static final int use_imperial=0x7f04000b;
        public static final int use_metric=0x7f04000c;
    }
}
