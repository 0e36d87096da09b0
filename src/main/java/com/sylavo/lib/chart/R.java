package com.sylavo.lib.chart;

public final class R {

    private R() {
    };

    public static final class color {
        public static final int color_border = 2131099702;
        public static final int color_chart_background = 2131099703;
        public static final int color_inner_grid = 2131099704;
        public static final int color_label_background = 2131099705;
        public static final int color_xy_line = 2131099706;

        private color() {
        };
    }

    public static final class dimen {
        public static final int chart_border_stroke_width = 2131165276;
        public static final int chart_inner_grid_stroke_width = 2131165277;
        public static final int chart_x_label_size = 2131165279;
        public static final int chart_y_label_size = 2131165280;
        public static final int linechart_line_stroke_width = 2131165364;

        private dimen() {
        };
    };

}
