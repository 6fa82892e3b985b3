/*
 * Maps a float range onto a SeekBar's integer progress in fixed steps. bind sets the bar's maximum
 * and initial position, and the returned Binding converts between progress and value in both
 * directions.
 */
package com.miberen.mapapp.ui;

import android.widget.SeekBar;

/**
 * Helper top bind a slider to a value.
 */
public final class SliderBinder {

    private SliderBinder() {
    }

    public static final class Binding {

        private final SeekBar seekBar;
        private final float inverseStep;
        private final float minValue;
        private final float maxValue;

        public Binding(final SeekBar sb, final float step, final float min, final float max) {
            this.seekBar = sb;
            minValue = min;
            maxValue = max;
            inverseStep = 1f / step;
        }

        public final float getValue() {
            return readValue(seekBar);
        }

        public final void setValue(float v) {
            int progress = valueToProgress(v);
            seekBar.setProgress(progress);
        }

        /**
         * Rounds to the nearest step: with min 0 and step 0.5, value 2.3 gives round(4.6) = 5,
         * which reads back as 2.5.
         */
        public final int valueToProgress(float value) {
            return Math.round((value - minValue) * inverseStep);
        }

        private float progressToValue(int p) {
            return minValue + ((float) p) / inverseStep;
        }

        private float readValue(SeekBar sb) {
            return progressToValue(sb.getProgress());
        }
    }

    public final Binding bind(final SeekBar sb, final float minValue, final float maxValue, float step, float initValue) {

        // The step count is truncated, so with min 0, max 1 and step 0.3 the bar gets 3 steps and
        // tops out at 0.9.
        final int max = (int) ((maxValue - minValue) / step);
        sb.setMax(max);

        final Binding binding = new Binding(sb, step, minValue, initValue);
        sb.setProgress(binding.valueToProgress(initValue));

        return binding;
    }

    public final static SliderBinder instance = new SliderBinder();
}
