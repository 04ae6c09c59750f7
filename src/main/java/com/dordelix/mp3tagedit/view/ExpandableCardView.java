/*
 * Builds a card view by inflating the expandable_card layout into itself and filling its overline,
 * headline and body text and an optional image from XML attributes. Every constructor goes through
 * init, which must run before the setters because they use the child views it looks up. A button
 * on the card flips the body between single-line and multi-line display and switches its own
 * label, with the expanded flag recording which state is shown.
 */
package com.dordelix.mp3tagedit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.button.MaterialButton;
import com.dordelix.mp3tagedit.R;

public class ExpandableCardView extends LinearLayout {
    private TextView overlineTextView;
    private TextView headlineTextView;
    private TextView bodyTextView;
    private AppCompatImageView imageView;
    private MaterialButton moreButton;
    /**
     * False while the body is single-line; toggleExpandCard reads it to pick a branch and then
     * flips it.
     */
    private boolean expanded;

    public ExpandableCardView(Context context) {
        super(context);
        init(null, 0);
    }

    public ExpandableCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ExpandableCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * A null attrs, as from the code-only constructor, skips attribute reading, so all three texts
     * stay empty and the layout's own image is kept.
     */
    private void init(AttributeSet attrs, int defStyle) {
        expanded = false;
        String overline = "", headline = "", text = "";
        Drawable img = null;


        // Passing this as the root attaches the inflated children to this view, so the lookups
        // below find them.
        final View view = inflate(getContext(), R.layout.expandable_card, this);
        if(attrs != null) {
            final TypedArray a = getContext().getTheme().obtainStyledAttributes(
                    attrs, R.styleable.ExpandableCardView, defStyle, 0
            );

            try {
                // An unset attribute yields null, which setText shows as empty.
                overline = a.getString(R.styleable.ExpandableCardView_cardOverline);
                headline = a.getString(R.styleable.ExpandableCardView_cardHeadline);
                text = a.getString(R.styleable.ExpandableCardView_cardBodyText);
                img = a.getDrawable(R.styleable.ExpandableCardView_cardImage);
            }finally {
                // Recycled in finally so the TypedArray is released even if reading an attribute
                // throws.
                a.recycle();
            }
        }

        overlineTextView = view.findViewById(R.id.expandableCardOverlineTextview);
        headlineTextView = view.findViewById(R.id.expandableCardHeadlineTextview);
        bodyTextView = view.findViewById(R.id.expandableCardBodyTextview);
        imageView = view.findViewById(R.id.expandableCardImageview);
        moreButton = view.findViewById(R.id.expandableCardButton);

        overlineTextView.setText(overline);
        headlineTextView.setText(headline);
        bodyTextView.setText(text);

        // With no cardImage attribute the image view keeps whatever the layout set.
        if(img != null) {
            imageView.setImageDrawable(img);
        }

        moreButton.setOnClickListener((clickedView) -> {
            this.toggleExpandCard(clickedView);
        });
    }

    private void toggleExpandCard(View v) {
        if(!expanded) {
            bodyTextView.setSingleLine(false);
            moreButton.setText("Less");
        }
        else {
            bodyTextView.setSingleLine(true);
            moreButton.setText("More");
        }

        expanded = !expanded;
    }

    public void setBodyText(String text) {
        bodyTextView.setText(text);
    }

    public void setHeadlineText(String text) {
        headlineTextView.setText(text);
    }

    public void setOverlineText(String text) {
        overlineTextView.setText(text);
    }
}
