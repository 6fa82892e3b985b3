package com.miberen.mapapp;

/**
 * Helper function to get the toolbar icon for several purposes.
 *
 */
public final class ToolbarIcons {

    /**
     * Stateless singleton that maps a state bit set to a drawable resource.
     */
    public static final ToolbarIcons instance = new ToolbarIcons();

    private ToolbarIcons() {
    }

    /**
     * The waiting mask is tested before the active mask, so the waiting icon wins when bits of
     * both are set. When neither matches, the plain icon is returned. The other icon methods
     * follow the same order.
     */
    public int locateMeIcon(int state) {
        if (LayerUtils.hasFlag(state, 12)) {
            return R.drawable.jk_tb_locate_me_waiting_vector;

        } else if (LayerUtils.hasFlag(state, 1536)) {
            return R.drawable.jk_tb_locate_me_active_vector;

        } else {
            return R.drawable.jk_tb_locate_me_vector;
        }
    }

    /**
     * Mask 2 is tested before mask 64, so the waiting icon takes priority over the active one.
     */
    public int trackRecordIcon(int state) {
        if (LayerUtils.hasFlag(state, 2)) {
            return R.drawable.jk_tb_track_record_waiting_vector;

        } else if (LayerUtils.hasFlag(state, 64)) {
            return R.drawable.jk_tb_track_record_active_vector;

        } else {
            return R.drawable.jk_tb_track_record_vector;

        }
    }

    public int navIcon(int state) {
        if (LayerUtils.hasFlag(state, 48)) {
            return R.drawable.jk_tb_nav_waiting_vector;

        } else if (LayerUtils.hasFlag(state, 384)) {
            return R.drawable.jk_tb_nav_active_vector;

        } else {
            return R.drawable.jk_tb_nav_vector;

        }
    }

    public int routingIcon(int state) {
        if (LayerUtils.hasFlag(state, 32)) {
            return R.drawable.jk_tb_routing_waiting_vector;

        } else if (LayerUtils.hasFlag(state, 256)) {
            return R.drawable.jk_tb_routing_active_vector;

        } else {
            return R.drawable.jk_tb_routing_vector_state;

        }
    }

    public int gotoIcon(int state) {
        if (LayerUtils.hasFlag(state, 16)) {
            return R.drawable.jk_tb_goto_waiting_vector;

        } else if (LayerUtils.hasFlag(state, 128)) {
            return R.drawable.jk_tb_goto_active_vector;

        } else {
            return R.drawable.jk_tb_goto_vector_state;

        }
    }
}
