package me.dm7.barcodescanner.core;

/**
 * Minimal resource identifiers used by the core scanner module.
 */
public final class R {

    private R() {
    }

    public static final class layout {
        private layout() {
        }

        public static final int merge_camera_preview_view_finder = 2131493006;
    }

    public static final class integer {
        private integer() {
        }

        public static final int viewfinder_border_length = 2131361812;
        public static final int viewfinder_border_width = 2131361813;
    }

    public static final class id {
        private id() {
        }

        public static final int camera_preview = 2131296374;
        public static final int view_finder_view = 2131296870;
    }

    public static final class color {
        private color() {
        }

        public static final int viewfinder_border = 2131099816;
        public static final int viewfinder_laser = 2131099817;
        public static final int viewfinder_mask = 2131099818;
    }
}
