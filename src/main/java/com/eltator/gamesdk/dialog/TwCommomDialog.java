/*
 * Builds a two-button prompt entirely in code and shows it through one shared DialogFragment
 * instance. Callers take that instance from getDefault, chain the setters to store the title,
 * content, text size, cancelability and the two click listeners, and then show it. onCreateView
 * reads the stored fields each time the view is created. Because the instance is shared, a field
 * that is not set again keeps its value from the previous use.
 */
package com.eltator.gamesdk.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The SDK's common dialog: a title, a content text and two buttons, 取消 on the left and 确定 on
 * the right. Its view is built in code.
 */
public class TwCommomDialog extends DialogFragment {
    /**
     * Created lazily by getDefault and never cleared, so every caller shares one dialog and its
     * settings.
     */
    private static TwCommomDialog instance;

    private String title;
    private String content;
    private float textSize;
    private View.OnClickListener leftClickListener;
    private View.OnClickListener rightClickListener;

    public static TwCommomDialog getDefault() {
        if (instance == null) {
            instance = new TwCommomDialog();
        }
        return instance;
    }

    public TwCommomDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public TwCommomDialog setContent(String content) {
        this.content = content;
        return this;
    }

    /**
     * Size of the content text, in sp.
     */
    public TwCommomDialog setTextSize(float textSize) {
        this.textSize = textSize;
        return this;
    }

    public TwCommomDialog setDiaCancelable(boolean cancelable) {
        setCancelable(cancelable);
        return this;
    }

    public TwCommomDialog setLeftClickListener(View.OnClickListener listener) {
        leftClickListener = listener;
        return this;
    }

    public TwCommomDialog setRightClickListener(View.OnClickListener listener) {
        rightClickListener = listener;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        // Padding values are raw pixels, not dp: 32 px on the left, top and right, and 16 px at
        // the bottom.
        root.setPadding(32, 32, 32, 16);

        TextView titleView = new TextView(getActivity());
        titleView.setText(title);
        titleView.setGravity(Gravity.CENTER);
        root.addView(titleView);

        TextView contentView = new TextView(getActivity());
        contentView.setText(content);
        contentView.setTextSize(textSize);
        root.addView(contentView);

        LinearLayout buttons = new LinearLayout(getActivity());
        // The buttons only run the given listeners and neither dismisses the dialog, so a listener
        // must dismiss it if that is wanted; a null listener leaves its button doing nothing.
        buttons.addView(button("取消", leftClickListener));
        buttons.addView(button("确定", rightClickListener));
        root.addView(buttons);
        return root;
    }

    private Button button(String text, View.OnClickListener listener) {
        Button button = new Button(getActivity());
        button.setText(text);
        button.setOnClickListener(listener);
        // Width 0 with weight 1 on both buttons splits the row's width evenly between them.
        button.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }
}
