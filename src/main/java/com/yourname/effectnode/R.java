package com.yourname.effectnode;

public final class R {
    public static final class layout {
        public static int activity_editor = 2131427356;
        public static int activity_game_editor = 2131427357;
        public static int activity_main = 2131427358;

        private layout() {}
    }
    
    public static final class id {
        public static int btn_add_component = 2131230807;
        public static int btn_add_object = 2131230808;
        public static int btn_add_script = 2131230809;
        public static int btn_gizmo_move = 2131230810;
        public static int btn_gizmo_rotate = 2131230811;
        public static int btn_gizmo_scale = 2131230812;
        public static int btn_load = 2131230813;
        public static int btn_menu = 2131230814;
        public static int btn_open_drawer = 2131230815;
        public static int btn_run = 2131230816;
        public static int btn_save = 2131230817;
        public static int btn_stop = 2131230818;
        public static int btn_transform_reset = 2131230819;
        public static int component_list = 2131230840;
        public static int drawer_layout = 2131230874;
        public static int fab_add = 2131230886;
        public static int fab_placement = 2131230887;
        public static int fab_script = 2131230888;
        public static int gl_container = 2131230901;
        public static int hierarchy_list = 2131230909;
        public static int inspector_panel = 2131230920;
        public static int inspector_pos_x = 2131230921;
        public static int inspector_pos_y = 2131230922;
        public static int inspector_pos_z = 2131230923;
        public static int inspector_title = 2131230924;
        public static int timeline_panel = 2131231094;
        public static int toolbar = 2131231093;

        private id() {}
    }
    
    public static final class string {
        public static int app_name = 2131623963;

        private string() {}
    }
    
    public static final class style {
        public static int AppTheme = 2131689480;

        private style() {}
    }
    
    public static final class xml {
        public static int file_paths = 2131820544;

        private xml() {}
    }
    
    public static final class color {
        public static int colorAccent = 2131034158;
        public static int colorPrimary = 2131034159;
        public static int colorPrimaryDark = 2131034160;

        private color() {}
    }
    
    public static final class raw {
        public static int bg_fragment = 2131558400;
        public static int bg_image_fragment = 2131558401;
        public static int bg_image_vertex = 2131558402;
        public static int bg_vertex = 2131558403;
        public static int fragment_shader = 2131558404;
        public static int obj_fragment = 2131558405;
        public static int obj_vertex = 2131558406;
        public static int vertex_shader = 2131558407;

        private raw() {}
    }
    
    private R() {}
}
