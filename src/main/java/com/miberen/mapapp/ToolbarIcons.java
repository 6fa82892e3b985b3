/*
 * Maps a tracking-state bit set to the drawable resource ID shown on a toolbar button, with one
 * method per button and one shared instance behind a private constructor. Each method tests its
 * waiting flags first, then its active flags, and falls back to the idle icon, so a state carrying
 * both waiting and active bits shows the waiting icon. The state value is only read, never stored.
 */
package com.miberen.mapapp;

/**
 * Helper function to get the toolbar icon for several purposes.
 *
 */
public final class ToolbarIcons {

    public static final ToolbarIcons instance = new ToolbarIcons();

    private ToolbarIcons() {
    }

    /**
     * Each check passes two flags OR-ed into one mask to LayerUtils.hasFlag, so how a state
     * holding only one of the two is treated follows from that helper.
     */
    public int locateMeIcon(int state) {
        if (LayerUtils.hasFlag(state, TrackingService.FLAG_LOCATE_WAITING_GPS | TrackingService.FLAG_LOCATE_WAITING)) {
            return R.drawable.jk_tb_locate_me_waiting_vector;

        } else if (LayerUtils.hasFlag(state, TrackingService.FLAG_FOLLOW_NETWORK | TrackingService.FLAG_FOLLOW_GPS)) {
            return R.drawable.jk_tb_locate_me_active_vector;

        } else {
            return R.drawable.jk_tb_locate_me_vector;
        }
    }

    /**
     * The waiting flag is tested before the recording flag, so the waiting icon takes priority
     * over the active one.
     */
    public int trackRecordIcon(int state) {
        if (LayerUtils.hasFlag(state, TrackingService.FLAG_RECORD_WAITING)) {
            return R.drawable.jk_tb_track_record_waiting_vector;

        } else if (LayerUtils.hasFlag(state, TrackingService.FLAG_RECORDING)) {
            return R.drawable.jk_tb_track_record_active_vector;

        } else {
            return R.drawable.jk_tb_track_record_vector;

        }
    }

    /**
     * Goto and route flags share one set of icons here, with the waiting mask checked ahead of the
     * active mask; routingIcon and gotoIcon below split the same flags per mode.
     */
    public int navIcon(int state) {
        if (LayerUtils.hasFlag(state, TrackingService.FLAG_GOTO_WAITING | TrackingService.FLAG_ROUTE_WAITING)) {
            return R.drawable.jk_tb_nav_waiting_vector;

        } else if (LayerUtils.hasFlag(state, TrackingService.FLAG_GOTO | TrackingService.FLAG_ROUTE)) {
            return R.drawable.jk_tb_nav_active_vector;

        } else {
            return R.drawable.jk_tb_nav_vector;

        }
    }

    public int routingIcon(int state) {
        if (LayerUtils.hasFlag(state, TrackingService.FLAG_ROUTE_WAITING)) {
            return R.drawable.jk_tb_routing_waiting_vector;

        } else if (LayerUtils.hasFlag(state, TrackingService.FLAG_ROUTE)) {
            return R.drawable.jk_tb_routing_active_vector;

        } else {
            return R.drawable.jk_tb_routing_vector_state;

        }
    }

    public int gotoIcon(int state) {
        if (LayerUtils.hasFlag(state, TrackingService.FLAG_GOTO_WAITING)) {
            return R.drawable.jk_tb_goto_waiting_vector;

        } else if (LayerUtils.hasFlag(state, TrackingService.FLAG_GOTO)) {
            return R.drawable.jk_tb_goto_active_vector;

        } else {
            return R.drawable.jk_tb_goto_vector_state;

        }
    }
}
