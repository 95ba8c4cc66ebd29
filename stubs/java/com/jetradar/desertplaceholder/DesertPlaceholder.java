// Stand-in for DesertPlaceholder (com.jetradar.desertplaceholder), which no package registry
// serves. A small stand-in written for this project: a centred message above a button, built
// in code. The message comes from android:text and the button label from android:hint in the
// layout (defaults below); the app calls setOnButtonClickListener.
package com.jetradar.desertplaceholder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DesertPlaceholder extends LinearLayout {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final Button button;

    public DesertPlaceholder(Context context) {
        this(context, null);
    }

    public DesertPlaceholder(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DesertPlaceholder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        TextView message = new TextView(context);
        message.setGravity(Gravity.CENTER);
        message.setText(attrText(attrs, "text", "Nothing here yet"));
        addView(message, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        button = new Button(context);
        button.setText(attrText(attrs, "hint", "Search"));
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnButtonClickListener(View.OnClickListener listener) {
        button.setOnClickListener(listener);
    }

    private CharSequence attrText(AttributeSet attrs, String name, String fallback) {
        if (attrs == null) {
            return fallback;
        }
        int resId = attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
        if (resId != 0) {
            return getContext().getText(resId);
        }
        String value = attrs.getAttributeValue(ANDROID_NS, name);
        return value != null ? value : fallback;
    }
}
