/*
 * Stand-in for com.skydoves:androidribbon's RibbonView, which no registry here serves: a text view
 * drawn on a coloured band and rotated, with just the builder setters that MainActivity calls.
 */
package com.skydoves.androidribbon;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

public class RibbonView extends AppCompatTextView {

    public RibbonView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public static class Builder {
        private final Context context;
        private CharSequence text = "";
        private int textColor = Color.WHITE;
        private float textSize = 12f;
        private int textStyle;
        private int ribbonBackgroundColor = Color.RED;
        private int ribbonRotation;
        private float paddingLeft;
        private float paddingRight;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder setTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        /** In sp. */
        public Builder setTextSize(float textSize) {
            this.textSize = textSize;
            return this;
        }

        /** A Typeface style such as Typeface.BOLD. */
        public Builder setTextStyle(int textStyle) {
            this.textStyle = textStyle;
            return this;
        }

        public Builder setRibbonBackgroundColor(int ribbonBackgroundColor) {
            this.ribbonBackgroundColor = ribbonBackgroundColor;
            return this;
        }

        /** In degrees, clockwise. */
        public Builder setRibbonRotation(int ribbonRotation) {
            this.ribbonRotation = ribbonRotation;
            return this;
        }

        /** In pixels. */
        public Builder setPaddingLeft(float paddingLeft) {
            this.paddingLeft = paddingLeft;
            return this;
        }

        /** In pixels. */
        public Builder setPaddingRight(float paddingRight) {
            this.paddingRight = paddingRight;
            return this;
        }

        public RibbonView build() {
            RibbonView ribbon = new RibbonView(context);
            ribbon.setText(text);
            ribbon.setTextColor(textColor);
            ribbon.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            ribbon.setTypeface(ribbon.getTypeface(), textStyle);
            ribbon.setBackgroundColor(ribbonBackgroundColor);
            ribbon.setRotation(ribbonRotation);
            ribbon.setPadding((int) paddingLeft, ribbon.getPaddingTop(), (int) paddingRight, ribbon.getPaddingBottom());
            return ribbon;
        }
    }
}
