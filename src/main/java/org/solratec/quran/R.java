package org.solratec.quran;

public final class R {
    public static final class array {
        public static final int arrQuranPageNames1=0x7f040000;
        public static final int arrQuranPageNames2=0x7f040001;
        public static final int arrQuranSurahs=0x7f040002;
        public static final int arrQuranSurahsEnglish=0x7f040003;
        public static final int arrQuranSurahsFiles=0x7f040004;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int curl=0x7f060001;
        public static final int textView1=0x7f060000;
    }
    public static final class layout {
        public static final int dialog_txt=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int strAboutUs=0x7f050001;
        public static final int strFAQ=0x7f050002;
    }
}
