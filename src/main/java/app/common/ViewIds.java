package app.common;

import com.calnozo.wirelessusg.R;

/**
 * View ids the viewers look up in their layouts.
 */
public abstract class ViewIds {
    public static final int image_view = R.id.image_view;
    public static final int preview_image = R.id.preview_image;
    public static final int info_text = R.id.info_text;
    public static final int time_text = R.id.time_text;
    public static final int gain_text = R.id.gain_text;
    public static final int depth_text = R.id.depth_text;
    public static final int tips_layout = R.id.tips_layout;
    public static final int status_text = R.id.status_text;
    public static final int notice_text = R.id.notice_text;
    public static final int mark_view = R.id.mark_view;
    public static final int biopsy_view = R.id.biopsy_view;
    public static final int biopsy_distance = R.id.biopsy_distance;
    public static final int biopsy_x_distance = R.id.biopsy_x_distance;
    public static final int biopsy_angle = R.id.biopsy_angle;
    public static final int panel_layout = R.id.panel_layout;
    public static final int panel_up = R.id.panel_up;
    public static final int panel_left = R.id.panel_left;
    public static final int panel_close = R.id.panel_close;
    public static final int panel_right = R.id.panel_right;
    public static final int panel_down = R.id.panel_down;
    public static final int panel_delete = R.id.panel_delete;
    public static final int panel_more = R.id.panel_more;
    public static final int panel_clear = R.id.panel_clear;
    public static final int note_edit = R.id.note_edit;
    public static final int viewer_toolbar = R.id.viewer_toolbar;
    public static final int TXTWLHERE = R.id.TXTWLHERE;
    public static final int TXTX = R.id.TXTX;
    public static final int TXTY = R.id.TXTY;
    public static final int TXTLEFTTIPS = R.id.TXTLEFTTIPS;
    public static final int TXTTIPS = R.id.TXTTIPS;
    public static final int panel_up_alt = R.id.panel_up_alt;
    public static final int panel_left_alt = R.id.panel_left_alt;
    public static final int panel_close_alt = R.id.panel_close_alt;
    public static final int panel_right_alt = R.id.panel_right_alt;
    public static final int panel_down_alt = R.id.panel_down_alt;
    public static final int panel_delete_alt = R.id.panel_delete_alt;
    public static final int panel_more_alt = R.id.panel_more_alt;
    public static final int panel_clear_alt = R.id.panel_clear_alt;
    public static final int mark_up = R.id.mark_up;
    public static final int mark_up_alt = R.id.mark_up_alt;
    public static final int mark_left = R.id.mark_left;
    public static final int mark_left_alt = R.id.mark_left_alt;
    public static final int mark_close = R.id.mark_close;
    public static final int mark_close_alt = R.id.mark_close_alt;
    public static final int mark_right = R.id.mark_right;
    public static final int mark_right_alt = R.id.mark_right_alt;
    public static final int mark_down = R.id.mark_down;
    public static final int mark_down_alt = R.id.mark_down_alt;
    public static final int mark_clear = R.id.mark_clear;
    public static final int mark_clear_alt = R.id.mark_clear_alt;
    public static final int clockDate = R.id.clockDate;
    public static final int clockDepth = R.id.clockDepth;
    public static final int clockGain = R.id.clockGain;
    public static final int clockInfoPanel = R.id.clockInfoPanel;
    public static final int clockTitle = R.id.clockTitle;
    public static final int clockPage = R.id.clockPage;
    public static final int clockBottomPanel = R.id.clockBottomPanel;
    public static final int freeTextTop = R.id.freeTextTop;
    public static final int freeTextMiddle = R.id.freeTextMiddle;
    public static final int freeTextBottom = R.id.freeTextBottom;
    public static final int freeTextExtra = R.id.freeTextExtra;
    public static final int labelView = R.id.labelView;
}
