/*
 * Maps a float range onto the integer progress of a seek bar, where progress p stands for minValue
 * + p * stepValue and the integer maximum is the number of whole steps from min to max. setRange,
 * setFloatProgress and getFloatProgress go through progressToValue and valueToProgress. Once
 * setOnFloatSeekBarChangeListener runs, the view is its own change listener and passes each event
 * to the client with the progress already turned into a float. The range fields survive
 * configuration changes in a saved state that wraps the superclass state.
 */
package com.miberen.mapapp.ui;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A Seekbar with float values, albeit using a integer based core.
 */
public final class FloatValueSeekBar extends AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener {

    private float minValue;

    private float maxValue = 1f;

    /**
     * setRange rejects a step of 0 or less, so the divisions in valueToProgress and
     * updateMaxProgress never divide by zero for a range set there.
     */
    private float stepValue = .1f;

    private FloatSeekBarListener listener;

    @SuppressWarnings("UnusedDeclaration")
    public FloatValueSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The defaults give a maximum of about (1 - 0) / 0.1, i.e. ten steps, until setRange is
        // called.
        updateMaxProgress();
    }

    private float progressToValue(int progress) {
        return minValue + (progress * stepValue);
    }

    private int valueToProgress(float value) {
        // Rounds to the nearest step: with min 0 and step 0.5, value 1.2 gives 2.4 and so progress
        // 2, which reads back as 1.0.
        return Math.round((value - minValue) / stepValue);
    }

    private void updateMaxProgress() {
        // The cast truncates, so a range that is not a whole number of steps loses its top: min 0,
        // max 2, step 0.75 gives 2.67 and a maximum of 2, whose top value is 1.5.
        setMax((int) ((maxValue - minValue) / stepValue));
    }

    private void setFloatValueProgress(float value) {
        setProgress(valueToProgress(value));
    }

    /**
     * Set the range.
     *
     * @param min The minimum value of the 'float' value.
     * @param max The maximum value of the 'float' value.
     * @param step The amount of "stepping".
     */
    public void setRange(float min, float max, float step) {
        // Both checks run before any field is written, so a rejected call leaves the old range in
        // place.
        if (min >= max) {
            throw new IllegalArgumentException("max must be > min !!");
        }

        if (step <= 0) {
            throw new IllegalArgumentException("step must be greater 0 !!");
        }

        this.minValue = min;
        this.maxValue = max;
        this.stepValue = step;

        updateMaxProgress();
        // Converts the current position to a value under the new range and back again, so the
        // integer position is kept and the float it stands for follows the new min and step:
        // progress 3 with min 0 and step 0.5 is 1.5, which maps back to 3.
        setFloatValueProgress(progressToValue(getProgress()));
    }

    /**
     * Get the 'float' based progress; includes the {@link #minValue} and {@link #stepValue}!
     */
    public float getFloatProgress() {
        return progressToValue(getProgress());
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {
        // Called only after setOnFloatSeekBarChangeListener registered this view, so the listener
        // passed there must not be null.
        listener.onValueChanged(seekBar, progressToValue(progress), fromUser);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from onSaveInstanceState below. The range is set and the
        // maximum rebuilt before the superclass restores progress, so progress is applied against
        // the restored maximum.
        FloatValueSeekbarSavedState svs = (FloatValueSeekbarSavedState) state;
        minValue = svs.getMinValue();
        maxValue = svs.getMaxValue();
        stepValue = svs.getStepValue();
        updateMaxProgress();
        super.onRestoreInstanceState(svs.getSuperState());
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        FloatValueSeekbarSavedState svs = new FloatValueSeekbarSavedState(superState);
        svs.setMinValue(minValue);
        svs.setMaxValue(maxValue);
        svs.setStepValue(stepValue);
        return svs;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        listener.onStartTrackingTouch(seekBar);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        listener.onStopTrackingTouch(seekBar);
    }

    /**
     * Set the seekbar to a certain float value
     * @param value The value the Seekbar is set to.
     */
    public void setFloatProgress(float value) {
        setProgress(valueToProgress(value));
    }

    /**
     * Set the listener to get the proper events (extension of {@link SeekBar.OnSeekBarChangeListener}).
     * @param listener The client code.
     */
    public void setOnFloatSeekBarChangeListener(FloatSeekBarListener listener) {
        this.listener = listener;
        // Registers this view as the seek bar's own listener, so integer events arrive in
        // onProgressChanged and the touch callbacks, which are reached only after this call.
        setOnSeekBarChangeListener(this);
    }

    public static final class FloatValueSeekbarSavedState extends BaseSavedState {
        private float minValue;
        private float maxValue;
        private float stepValue;

        private FloatValueSeekbarSavedState(Parcel in) {
            super(in);
            // Must read in the order writeToParcel writes: min, max, step.
            minValue = in.readFloat();
            maxValue = in.readFloat();
            stepValue = in.readFloat();
        }

        public FloatValueSeekbarSavedState(Parcelable superState) {
            super(superState);
        }

        public float getMinValue() {
            return minValue;
        }

        public void setMinValue(float minValue) {
            this.minValue = minValue;
        }

        public float getMaxValue() {
            return maxValue;
        }

        public void setMaxValue(float maxValue) {
            this.maxValue = maxValue;
        }

        public float getStepValue() {
            return stepValue;
        }

        public void setStepValue(float stepValue) {
            this.stepValue = stepValue;
        }

        @Override
        public void writeToParcel(@NonNull Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeFloat(minValue);
            out.writeFloat(maxValue);
            out.writeFloat(stepValue);
        }

        public static final Creator<FloatValueSeekbarSavedState> CREATOR = new Creator<FloatValueSeekbarSavedState>() {
            @Override
            public FloatValueSeekbarSavedState createFromParcel(Parcel in) {
                return new FloatValueSeekbarSavedState(in);
            }

            @Override
            public FloatValueSeekbarSavedState[] newArray(int size) {
                return new FloatValueSeekbarSavedState[size];
            }
        };
    }

    /**
     * Client API. Extension of {@link SeekBar.OnSeekBarChangeListener#onProgressChanged(SeekBar, int, boolean)}.
     */
    public interface FloatSeekBarListener {

        void onValueChanged(SeekBar seekBar, float value, boolean fromUser);

        void onStartTrackingTouch(SeekBar seekBar);

        void onStopTrackingTouch(SeekBar seekBar);
    }
}
