/*
 * Checkbox preference whose title is allowed to wrap over several lines; its four constructors
 * only pass their arguments to the superclass.
 */
package com.midalia.siska.ragekentrung;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Custom {@link android.support.v7.preference.CheckBoxPreference} whose title may wrap
 * over several lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    /**
     * After the superclass binds the row, the standard title view is switched to multi-line; the
     * null check skips layouts without android.R.id.title.
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView textLabel = (TextView) holder.findViewById(android.R.id.title);
        if (textLabel != null) {
            textLabel.setSingleLine(false);
        }
    }
}
