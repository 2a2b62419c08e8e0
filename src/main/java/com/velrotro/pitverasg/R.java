package com.velrotro.pitverasg;

public final class R {
    private R() { }
    public static final class string {
        public static int pitvera_google_web_client_id = 2131624003;
        private string() { }
    }
    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        private mipmap() { }
    }
    public static final class integer {
        public static int pitvera_version_code = 2131361797;
        private integer() { }
    }
    public static final class xml {
        public static int photo_paths = 2131820544;
        private xml() { }
    }
}
