package fenrelia.library;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fenrelia.smartlauncher.notifier.library.R;

/**
 * Builds a material looking dialog from the layout dialog_simple_material: a title, a message or
 * a custom content, and a bar of buttons. Parts that are not set stay hidden.
 * The buttons do not dismiss the dialog by themselves (except the plain cancel button): their
 * listeners call {@link #dismiss()} when they need to.
 */
public class MaterialDialogBuilder {

    private final Context mContext;
    private final Dialog mDialog;
    private final TextView mTitle;
    private final TextView mMessage;
    private final ViewGroup mContent;
    private final ViewGroup mButtonBar;
    private final TextView mPositiveButton;
    private final TextView mNegativeButton;

    /**
     * The layout must hold the ids title, message, content, buttonbar, positiveButton and
     * negativeButton. If one is missing, its field is null and the constructor throws when hiding
     * it.
     */
    public MaterialDialogBuilder(Context context) {
        mContext = context;
        mDialog = new Dialog(context);
        // Must come before setContentView, because window features cannot be requested once
        // content is added.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_simple_material);

        mTitle = mDialog.findViewById(R.id.title);
        mMessage = mDialog.findViewById(R.id.message);
        mContent = mDialog.findViewById(R.id.content);
        mButtonBar = mDialog.findViewById(R.id.buttonbar);
        mPositiveButton = mDialog.findViewById(R.id.positiveButton);
        mNegativeButton = mDialog.findViewById(R.id.negativeButton);

        // Everything is shown only once it is set
        mTitle.setVisibility(View.GONE);
        mMessage.setVisibility(View.GONE);
        mContent.setVisibility(View.GONE);
        mButtonBar.setVisibility(View.GONE);
        mPositiveButton.setVisibility(View.GONE);
        mNegativeButton.setVisibility(View.GONE);
    }

    public void setTitle(int resId) {
        // getText keeps the resource's styling, which getString would drop.
        setTitle(mContext.getText(resId));
    }

    public void setTitle(CharSequence title) {
        mTitle.setText(title);
        mTitle.setVisibility(View.VISIBLE);
    }

    public void setMessage(int resId) {
        setMessage(mContext.getText(resId));
    }

    public void setMessage(CharSequence message) {
        mMessage.setText(message);
        mMessage.setVisibility(View.VISIBLE);
    }

    /**
     * @return the TextView holding the message
     */
    public TextView getMessage() {
        // The view stays hidden until setMessage is called, even if callers set its text here
        // directly.
        return mMessage;
    }

    /**
     * Puts the view in the content area, replacing what was there
     */
    public void setContent(View view) {
        // Only one content view is kept at a time, so a list from setAdapter is replaced as well.
        mContent.removeAllViews();
        mContent.addView(view);
        mContent.setVisibility(View.VISIBLE);
    }

    public Dialog getDialog() {
        return mDialog;
    }

    /**
     * Shows the items as a list in the content area
     */
    public void setAdapter(String[] items, AdapterView.OnItemClickListener listener) {
        // A new ListView on each call. A click does not dismiss the dialog; the listener gets the
        // position in items.
        ListView list = new ListView(mContext);
        list.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, items));
        list.setOnItemClickListener(listener);
        setContent(list);
    }

    public void setPositiveButton(int resId, View.OnClickListener listener) {
        setPositiveButton(mContext.getText(resId), listener);
    }

    public void setPositiveButton(CharSequence text, View.OnClickListener listener) {
        setButton(mPositiveButton, text, listener);
    }

    /**
     * Adds a cancel button that dismisses the dialog
     */
    public void setNegativeButton() {
        // Both setNegativeButton overloads share one view, so a later call replaces this listener
        // and its dismiss.
        setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    public void setNegativeButton(int resId, View.OnClickListener listener) {
        setNegativeButton(mContext.getText(resId), listener);
    }

    public void setNegativeButton(CharSequence text, View.OnClickListener listener) {
        setButton(mNegativeButton, text, listener);
    }

    /**
     * Adds a third button at the start of the button bar, looking like the negative one
     */
    public void setNeutralButton(CharSequence text, View.OnClickListener listener) {
        // Each call adds another view at index 0 rather than replacing the previous neutral
        // button. Its look is copied from the negative button.
        TextView neutral = new TextView(mContext);
        // getTextSize is in pixels, hence COMPLEX_UNIT_PX; the default sp unit would scale it a
        // second time.
        neutral.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNegativeButton.getTextSize());
        neutral.setTextColor(mNegativeButton.getTextColors());
        neutral.setTypeface(mNegativeButton.getTypeface());
        neutral.setTransformationMethod(mNegativeButton.getTransformationMethod());
        neutral.setGravity(mNegativeButton.getGravity());
        neutral.setMinWidth(mNegativeButton.getMinWidth());
        neutral.setMinHeight(mNegativeButton.getMinHeight());
        neutral.setPadding(mNegativeButton.getPaddingLeft(), mNegativeButton.getPaddingTop(),
                mNegativeButton.getPaddingRight(), mNegativeButton.getPaddingBottom());
        Drawable background = mNegativeButton.getBackground();
        // A drawable serves one view only, so the neutral button gets its own instance from the
        // constant state. A background without one is left unset.
        if (background != null && background.getConstantState() != null)
            neutral.setBackgroundDrawable(background.getConstantState().newDrawable(mContext.getResources()));
        neutral.setClickable(true);
        mButtonBar.addView(neutral, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setButton(neutral, text, listener);
    }

    private void setButton(TextView button, CharSequence text, View.OnClickListener listener) {
        button.setText(text);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
        // Any shown button makes the bar visible, and nothing here hides it again.
        mButtonBar.setVisibility(View.VISIBLE);
    }

    public void setCancelable(boolean cancelable) {
        mDialog.setCancelable(cancelable);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mDialog.setOnDismissListener(listener);
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
