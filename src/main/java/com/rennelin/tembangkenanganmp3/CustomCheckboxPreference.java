/*
 * Binds a support-library checkbox preference as usual, then switches its title view to multi-line
 * so long titles wrap instead of being cut to one line.
 */
package com.rennelin.tembangkenanganmp3;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{
    /**
     * Each constructor only forwards to CheckBoxPreference, so code and XML inflation behave as
     * for the parent.
     */
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // Runs first so the row is fully bound before its title is changed.
        super.onBindViewHolder(holder);
        // Allow the title to wrap onto several lines
        TextView textView = (TextView) holder.findViewById(android.R.id.title);
        // A layout without a view using the platform title id is left as bound.
        if (textView != null) {
            textView.setSingleLine(false);
        }
    }
}
