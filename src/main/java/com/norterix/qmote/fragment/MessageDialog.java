/*
 * Custom dialog with a title, message, optional top image, list or custom view, up to two bottom
 * buttons and a refresh button, set up through chained setters. The setters only store values in
 * fields. onCreate inflates the layout and copies them into the views in one pass, so all setup
 * must happen before the dialog is first created. Clicks on the three buttons arrive in onClick
 * and are forwarded to the matching listener along with this dialog. Show and dismiss both depend
 * on the animated flag; when it is false the dialog appears plainly and closes at once.
 */
package com.norterix.qmote.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationSet;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norterix.qmote.R;
import com.norterix.qmote.util.Logger;

public class MessageDialog extends Dialog implements View.OnClickListener {
    /**
     * The window's content frame, which the show and dismiss animations run on, rather than the
     * inflated layout inside it.
     */
    private View contentHolder;
    private View backgroundView;

    private ImageView topImageView;
    private TextView titleView;
    private TextView messageView;
    private ListView listView;
    private View bottomCornerView;
    private LinearLayout contentLayout;

    // Bottom view
    private View dividerHorizontal;
    private View dividerVertical;
    private View buttonGroup;
    private TextView positiveButton;
    private TextView negativeButton;
    private Button refreshButton;

    /**
     * Colour and image fields use zero to mean unset: each apply method leaves the layout's
     * default in place for zero, so a fully transparent colour cannot be chosen.
     */
    private int backgroundColor;
    private CharSequence title;
    private CharSequence message;
    private int titleColor;
    private int messageColor;
    private int topImageRes;

    private AnimationSet showAnimation;
    private AnimationSet dismissAnimation;

    private ListAdapter listAdapter;
    private AdapterView.OnItemClickListener itemClickListener;
    private View customView;

    private PositiveListener positiveListener;
    private NegativeListener negativeListener;
    private RefreshListener refreshListener;

    private CharSequence positiveText;
    private CharSequence negativeText;

    private boolean linksEnabled = false;
    private boolean messageStartAligned = false;
    private boolean animated = false;

    public MessageDialog(Context context) {
        this(context, 0);
    }

    public MessageDialog(Context context, int theme) {
        super(context, R.style.QDialog);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Stored only; onCreate copies it into titleView, so a title set after the dialog was
        // first created does not appear.
        this.title = title;
    }

    @Override
    public void setTitle(int resId) {
        setTitle(getContext().getText(resId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = View.inflate(getContext(), R.layout.fragment_dialog, null);
        setContentView(view);

        // android.R.id.content is the frame that holds the inflated layout, so animating it moves
        // the whole dialog body as one.
        contentHolder = getWindow().getDecorView().findViewById(android.R.id.content);
        backgroundView = view.findViewById(R.id.llBkg);
        topImageView = (ImageView) view.findViewById(R.id.ivTop);
        titleView = (TextView) view.findViewById(R.id.tvTitle);
        messageView = (TextView) view.findViewById(R.id.tvContent);
        listView = (ListView) view.findViewById(R.id.lvContent);
        bottomCornerView = view.findViewById(R.id.vBottomCorner);
        contentLayout = (LinearLayout) view.findViewById(R.id.llContent);
        refreshButton = (Button) view.findViewById(R.id.ibRefresh);


        dividerHorizontal = view.findViewById(R.id.divider_h);
        dividerVertical = view.findViewById(R.id.divider_v);
        buttonGroup = view.findViewById(R.id.llBtnGroup);
        positiveButton = (TextView) view.findViewById(R.id.btnPositive);
        negativeButton = (TextView) view.findViewById(R.id.btnNegative);

        // This dialog is the single click listener for all three buttons; onClick tells them apart
        // by view id.
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);

        titleView.setText(title);
        messageView.setText(message);
        positiveButton.setText(positiveText);
        negativeButton.setText(negativeText);

        // The button row follows which listeners are set. With neither, the row is hidden and the
        // bottom corner piece is shown instead. With one, the other button and the vertical
        // divider are hidden and the remaining button gets the single-button background. With
        // both, the layout's two-button row is left as it is.
        if(positiveListener == null && negativeListener == null) {
            bottomCornerView.setVisibility(View.VISIBLE);
            dividerHorizontal.setVisibility(View.GONE);
            buttonGroup.setVisibility(View.GONE);
        } else if(positiveListener == null && negativeListener != null) {
            positiveButton.setVisibility(View.GONE);
            dividerVertical.setVisibility(View.GONE);
            negativeButton.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.shape_dialog_bottom_single));
        } else if(positiveListener != null && negativeListener == null) {
            negativeButton.setVisibility(View.GONE);
            dividerVertical.setVisibility(View.GONE);
            positiveButton.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.shape_dialog_bottom_single));
        }

        // Shown only when a listener exists; otherwise the button keeps the visibility given by
        // the layout.
        if (refreshListener != null){
            refreshButton.setVisibility(View.VISIBLE);
        }

        // TextUtils.isEmpty is true for both null and zero length, so an unset title or message
        // removes its view instead of leaving a blank gap.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(message)) {
            messageView.setVisibility(View.GONE);
        }

        // LinkMovementMethod makes link spans in the message respond to taps; without it links are
        // drawn but inert.
        if (linksEnabled) {
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        if (messageStartAligned) {
            messageView.setGravity(Gravity.START);
        }

        // These must run after the findViewById calls above, since each one writes into a view
        // bound there.
        applyTextColors();
        applyBackground();
        applyTopImage();
        applyList();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every show, so the show animation plays each time the dialog appears,
        // not only the first.
        startShowAnimation(animated);
    }

    // plays the dismiss animation when animated, otherwise closes at once
    @Override
    public void dismiss() {
        startDismissAnimation(animated);
    }

    private void startShowAnimation(boolean animated) {
        if (animated) {
            contentHolder.startAnimation(showAnimation);
        }
    }

    private void startDismissAnimation(boolean animated) {
        if (animated) {
            contentHolder.startAnimation(dismissAnimation);
        } else {
            super.dismiss();
        }
    }

    private void applyBackground() {
        if (backgroundColor != 0) {
            // RoundRectShape takes x,y radius pairs for top-left, top-right, bottom-right and
            // bottom-left. With this array only the two top corners are rounded and the bottom
            // ones stay square. The radius comes from Logger.dipToPx with 6.0.
            int radius = Logger.dipToPx(getContext(), 6.0F);
            float[] outerRadius = new float[]{radius, radius, radius, radius, 0, 0, 0, 0};
            RoundRectShape rr = new RoundRectShape(outerRadius, null, null);
            ShapeDrawable drawable = new ShapeDrawable(rr);
            drawable.getPaint().setColor(backgroundColor);
            drawable.getPaint().setStyle(Paint.Style.FILL);
            backgroundView.setBackgroundDrawable(drawable);
        }
    }

    private void applyTextColors() {
        if (titleColor != 0) {
            titleView.setTextColor(titleColor);
        }
        if (messageColor != 0) {
            messageView.setTextColor(messageColor);
        }
    }

    private void applyTopImage() {
        if (topImageRes != 0) {
            topImageView.setVisibility(View.VISIBLE);
            topImageView.setImageResource(topImageRes);
        }
    }

    /**
     * A list and a custom view can both be set: the list fills listView, and the custom view is
     * appended after contentLayout's existing children.
     */
    private void applyList() {
        if (listAdapter != null) {
            listView.setVisibility(View.VISIBLE);
            listView.setAdapter(listAdapter);

            if (itemClickListener != null) {
                listView.setOnItemClickListener(itemClickListener);
            }
        }

        if (customView != null) {
            contentLayout.addView(customView);
        }
    }

    @Override
    public void onClick(View v) {
        // In onCreate the positive and negative buttons are hidden whenever their listener is
        // null, so a click on either one arrives only when its listener was set.
        int id = v.getId();
        if (R.id.btnPositive == id) {
            positiveListener.onClick(this);
        } else if (R.id.btnNegative == id) {
            negativeListener.onClick(this);
        } else if (R.id.ibRefresh == id){
            refreshListener.onClick(this);
        }
    }

    public MessageDialog setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    public MessageDialog setMessage(int resId) {
        return setMessage(getContext().getText(resId));
    }

    public MessageDialog enableLinks() {
        linksEnabled = true;
        return this;
    }

    public MessageDialog alignMessageStart() {
        messageStartAligned = true;
        return this;
    }

    /**
     * Text and listener are stored together, but only a non-null listener makes the button
     * visible; text with a null listener stays hidden.
     */
    public MessageDialog setPositiveButton(CharSequence text, PositiveListener listener) {
        positiveText = text;
        positiveListener = listener;
        return this;
    }

    public MessageDialog setPositiveButton(int resId, PositiveListener listener) {
        return setPositiveButton(getContext().getText(resId), listener);
    }

    public MessageDialog setNegativeButton(CharSequence text, NegativeListener listener) {
        negativeText = text;
        negativeListener = listener;
        return this;
    }

    public MessageDialog setNegativeButton(int resId, NegativeListener listener) {
        return setNegativeButton(getContext().getText(resId), listener);
    }
    
    /**
     * Sets the positive or the negative button, chosen by the listener's type.
     */
    public MessageDialog addButton(int resId, PositiveListener listener) {
        return setPositiveButton(resId, listener);
    }

    /**
     * Overload resolution on the listener's declared type selects this method, so a
     * NegativeListener always fills the negative button.
     */
    public MessageDialog addButton(int resId, NegativeListener listener) {
        return setNegativeButton(resId, listener);
    }

    public MessageDialog setRefreshListener(RefreshListener listener){
    	refreshListener = listener;
    	return this;
    }

    /**
     * Without an item click listener the list is shown, but no click handler is set on its rows.
     */
    public MessageDialog setAdapter(ListAdapter adapter) {
        listAdapter = adapter;
        return this;
    }

    public MessageDialog setAdapter(ListAdapter adapter, AdapterView.OnItemClickListener listener) {
        listAdapter = adapter;
        itemClickListener = listener;
        return this;
    }

    /**
     * The view is added to contentLayout in onCreate, and addView throws if the view already has a
     * parent, so it must be detached by then.
     */
    public MessageDialog setCustomView(View view) {
        customView = view;
        return this;
    }

    /**
     * The three listener interfaces share one signature; keeping them as separate types lets the
     * addButton overloads route each listener to its own button.
     */
    public static interface PositiveListener {
        public void onClick(MessageDialog dialog);
    }

    public static interface NegativeListener {
        public void onClick(MessageDialog dialog);
    }
    
    public static interface RefreshListener {
    	public void onClick(MessageDialog dialog);
    }
}
