/*
 * Text view that shows the uppercase "sponsored" string and the uppercase app name, separated by a
 * space, each in its own color. The app name takes the app_name_color attribute, or the current
 * text color when that attribute is not set. Only the constructor that receives attributes builds
 * this text; the one-argument constructor leaves the view empty.
 */
package fenrelia.locker;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

public class SponsoredView extends TextView {
    int app_name_color;

    public SponsoredView(Context context) {
        super(context);
    }

    public SponsoredView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        TypedArray xmlOptions = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SponsoredView, 0, 0);
        try {
            app_name_color = xmlOptions.getColor(R.styleable.SponsoredView_app_name_color, getCurrentTextColor());
        } finally {
            // The typed array is recycled once the color is read, and in the finally block so an
            // exception can't skip it.
            xmlOptions.recycle();
        }

        // Get the "sponsored" label and the app name from the resources
        SpannableStringBuilder builder = new SpannableStringBuilder();
        Spannable sponsored = new SpannableString(getResources().getString(R.string.sponsored).toUpperCase());
        // Colors the label with the text color current at construction time, so later text color
        // changes don't reach this span.
        sponsored.setSpan(new ForegroundColorSpan(getCurrentTextColor()), 0, sponsored.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Spannable appName = new SpannableString(getResources().getString(R.string.app_name).toUpperCase());
        appName.setSpan(new ForegroundColorSpan(app_name_color), 0, appName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.append(sponsored);
        builder.append(" ");
        builder.append(appName);

        // Set as spannable text so both color spans stay in place.
        setText(builder, BufferType.SPANNABLE);
    }
}
