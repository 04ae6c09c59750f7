/*
 * Changes how the hint is read on devices whose manufacturer name contains MEIZU and that run
 * below API level P: there getHint reads TextView's private mHint field by reflection instead of
 * going through TextInputEditText. Any reflection failure, and every other device, falls back to
 * the superclass hint.
 */
package com.dordelix.mp3tagedit.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import java.lang.reflect.Field;

public class FixedTextInputEditText extends TextInputEditText {
    public FixedTextInputEditText(Context context) {
        super(context);
    }

    public FixedTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedTextInputEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private CharSequence getSuperHintHack()
            throws NoSuchFieldException, IllegalAccessException {

        // The field is looked up on TextView itself, since getDeclaredField does not search
        // superclasses.
        Field f = TextView.class.getDeclaredField("mHint");
        f.setAccessible(true);

        return (CharSequence) f.get(this);
    }

    @Override
    public CharSequence getHint() {
        if (Build.MANUFACTURER.toUpperCase().contains("MEIZU") && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            try {
                return getSuperHintHack();
            } catch (Exception e) {
                return super.getHint();
            }
        } else {
            return super.getHint();
        }
    }
}
