/*
 * Shows the current time and date and keeps them updated. init() inflates the clock layout and
 * sizes the gap above the date. It then calls set(), which applies the preferred 12/24-hour mode,
 * locale, fonts, color, shadow and date background, and refresh(), which formats the text. set()
 * must run first because refresh() reads the locale, pattern and fonts it sets. While the view is
 * attached, a minute-tick receiver calls refresh(). Fonts live in static fields shared by all
 * Clock instances, and the static changed flag makes the next set() reload them.
 */
package fenrelia.locker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import fenrelia.library.tool;
import fenrelia.locker.preferences.Pref;
import fenrelia.logger.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Clock extends FrameLayout {
	public static final String KEY_MARGINTOP="datemargintop";
	private static final String TAG ="Clock" ;
	TextView hourText,ampmText, dateText;
	/**
	 * When true, the next set() on any instance reloads the shared fonts; set() clears it at the
	 * end of each pass.
	 */
	static boolean changed=false;
	String hourformat="hh:mm";
	/**
	 * fontH draws the hours, fontM the minutes from the colon on, and fontD the AM/PM marker and
	 * the date; any of them stays null if its load failed.
	 */
	static Typeface fontD, fontH, fontM;
	Locale locale;
	boolean developermode; //Sets the time to 28/03/2016 10:09

	/**
	 * ACTION_TIME_TICK arrives once a minute and only reaches receivers registered in code, so
	 * this one is registered on attach.
	 */
	BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {	                

		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};


	public Clock(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		hourText.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		});
	}

    // Constructores sobrecargados
    public Clock(Context context) {
        super(context);
        init();
    }

	public void init() {
		developermode = false;
		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated with a null root, so the XML root's layout params are dropped; the next lines
		// give the widget match-parent params instead.
		LinearLayout widget =(LinearLayout)inflater.inflate(R.layout.clock, null);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		widget.setLayoutParams(lp);
		addView(widget);

		hourText = widget.findViewById(R.id.hour);
		ampmText = widget.findViewById(R.id.ampm);
		dateText = widget.findViewById(R.id.date);

		// Se esiste prendi il margine tra l'ora e la data
		int topmargin=Pref.getInt(getContext(), KEY_MARGINTOP, 0);
		// The stored margin is scaled by the inches resource: above 10 it is multiplied by 4,
		// above 7 by 2, and otherwise used as is; e.g. a stored 10 with inches 8 gives 20.
		LinearLayout.LayoutParams vlp=(LinearLayout.LayoutParams)dateText.getLayoutParams();
		vlp.topMargin=topmargin;

		if (getResources().getInteger(R.integer.inches)>10)
			vlp.topMargin=topmargin*4 ;


        else if (getResources().getInteger(R.integer.inches)>7)
                vlp.topMargin=topmargin*2;

		dateText.setLayoutParams(vlp);
		if(getResources().getBoolean(R.bool.is_large_screen)) {
			hourText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 72);
			dateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			ampmText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

		}
		set();
		refresh();
	}




	@Override
	protected void onAttachedToWindow() {
		Log.d(TAG, "onAttachedToWindow");
		super.onAttachedToWindow();
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
		// Paired with the unregister on detach; unregistering a receiver that is not registered
		// throws.
		getContext().registerReceiver(timeTickReceiver, intentFilter);
	}

	@Override
	public void onDetachedFromWindow() {
		Log.d(TAG, "onDetachedToWindow");
		getContext().unregisterReceiver(timeTickReceiver);
		super.onDetachedFromWindow();
	}

    public int set() {

        boolean b24 = DateFormat.is24HourFormat(getContext());
        // ClockFormat 1 forces 12-hour with the US locale and 2 forces 24-hour with the Italian
        // locale. Any other value, including the -1 default, follows the system 24-hour setting
        // and the default locale.
        int mode=Pref.getInt(getContext(),"ClockFormat",-1);
        switch (mode) {
            case 1: b24=false; locale=Locale.US; break; // Force 12h
            case 2: b24=true; locale=Locale.ITALY; break; // Force 24h
            default: locale=Locale.getDefault(); break; // preferenza di sistema

        }
        if (b24)
            hourformat="HH:mm";
        else
            hourformat="h:mm a";

        // Fonts load once per process unless changed is set. If a load throws, the fonts assigned
        // before the failure keep their new values.
        if(fontH==null || changed) {
            try {
                fontH = tool.getFontFromFile(getContext(), Pref.KEY_CLOCKFONTH);
                fontM = tool.getFontFromFile(getContext(), Pref.KEY_CLOCKFONTM);
                fontD = tool.getFontFromFile(getContext(), Pref.KEY_CLOCKFONTD);
            }
            catch(Exception e) {
                Log.e(TAG, "Unable to load the clock fonts", e.fillInStackTrace());
            }
        }
        if (fontD==null)
            fontD=fontH;


        ampmText.setTypeface(fontD);
        dateText.setTypeface(fontD);

        // With fontM set, hourText's typeface is left alone because refresh() applies fontH and
        // fontM as spans.
        if (fontM==null)
            hourText.setTypeface(fontH);

        // get clock colors
        int clockcolor = Pref.get(getContext(), Pref.KEY_CLOCKCOLOR, Color.WHITE);
        hourText.setTextColor(clockcolor);
        ampmText.setTextColor(clockcolor);
        dateText.setTextColor(clockcolor);

        // adjust shadows
        String[] shadows=Pref.get(getContext(), Pref.KEY_CLOCKSHADOW, "1/0/0/#ff000000").split("/");
        try {
            float radius=Float.parseFloat(shadows[0]);
            int radiusdp=Math.min(tool.dpToPx(radius),25); // The blur radius is clamped at 25 px
            int xoffset=tool.dpToPx(Integer.parseInt(shadows[1]));
            int yoffset=tool.dpToPx(Integer.parseInt(shadows[2]));
            int shadcolor=Color.parseColor(shadows[3]);
            hourText.setShadowLayer(radiusdp,xoffset,yoffset,shadcolor);
            ampmText.setShadowLayer(radiusdp,xoffset,yoffset,shadcolor);
            dateText.setShadowLayer(radiusdp,xoffset,yoffset,shadcolor);
        }
        catch(Exception e) {}

        // adjust date background
        Boolean datebackground= Pref.getBoolean(getContext(), Pref.KEY_DATEBACKGROUND, false);

        // With the date background on, the date gets translucent black behind white text. Its
        // width becomes 80% of the screen width on large screens and match-parent otherwise. The
        // params are copied, so the scaled top margin is kept.
        if (datebackground) {
            int date_bg=Color.TRANSPARENT;
            int date_color=clockcolor;

            if (date_bg==Color.TRANSPARENT && date_color==clockcolor) {
                date_bg=0x88000000;
                date_color=Color.WHITE;
            }

            dateText.setBackgroundColor(date_bg);
            dateText.setTextColor(date_color);
            LinearLayout.LayoutParams  linearLayoutParams = new LinearLayout.LayoutParams((LinearLayout.LayoutParams) dateText.getLayoutParams());
            if (getResources().getBoolean(R.bool.is_large_screen)) {
                linearLayoutParams.width = (int) (tool.getScreenWidthPixel(getContext()) * 0.8);
            }
            else {
                linearLayoutParams.width = LayoutParams.MATCH_PARENT;
            }
            dateText.setLayoutParams(linearLayoutParams);
        }
        changed=false;
        return 0;
    }

	
	public class CustomTypefaceSpan extends TypefaceSpan {

		private final Typeface newType;

		public CustomTypefaceSpan(String family, Typeface type) {
			super(family);
			newType = type;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			applyCustomTypeFace(ds, newType);
		}

		@Override
		public void updateMeasureState(TextPaint paint) {
			applyCustomTypeFace(paint, newType);
		}

		private void applyCustomTypeFace(Paint paint, Typeface tf) {
			int oldStyle;
			Typeface old = paint.getTypeface();
			if (old == null) {
				oldStyle = Typeface.NORMAL;
			} else {
				oldStyle = old.getStyle();
			}

			// Style bits the old typeface had but the new one lacks are faked: an old BOLD_ITALIC
			// (3) with a NORMAL (0) font gives fake 3, so both fake bold and a -0.25 skew are set.
			int fake = oldStyle & ~tf.getStyle();
			if ((fake & Typeface.BOLD) != 0) {
				paint.setFakeBoldText(true);
			}

			if ((fake & Typeface.ITALIC) != 0) {
				paint.setTextSkewX(-0.25f);
			}

			paint.setTypeface(tf);
		}
	}

	public void refresh() {
		Calendar c=Calendar.getInstance();

        // debug reasons only
		if (developermode)
			c.set(2016, Calendar.MARCH, 28, 10, 9);


        // retrieve the system format mask
        SimpleDateFormat timeFormat,df;
        java.text.DateFormat f= java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT,locale);
		String hourpattern=(((SimpleDateFormat) f).toPattern());
		f= java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG, Locale.getDefault());
		String datepattern=((SimpleDateFormat) f).toPattern();
		if (hourformat!=null)
            timeFormat=new SimpleDateFormat(hourformat,locale);
        else
		    timeFormat=new SimpleDateFormat(hourpattern,locale);
        // Dots become colons, then the AM/PM view keeps only ASCII letters. For example, h:mm a in
        // the US locale at 10:09 gives "10:09 AM", so the view shows AM; in 24-hour mode it is
        // empty.
        String formattedTime=timeFormat.format(c.getTime()).replaceAll("[.]",":");
		ampmText.setText(formattedTime.replaceAll("[^A-Za-z]", ""));
        String t;
		// Keeps only colons and ASCII, Arabic-Indic, extended Arabic-Indic and Devanagari digits,
		// so "10:09 AM" becomes "10:09".
		try {t=formattedTime.replaceAll("[^\u0966-\u096f\u06f0-\u06f9\u0660-\u06690-9:]","");} //there should be a faster way to do this
        catch (Exception e) {t=formattedTime.replaceAll("[A-Za-z]", "");}


		if ( fontM!=null ) {

			Spannable s=new SpannableString(t);
			// For "10:09" the colon is at 2, so 0-2 gets fontH and 2-5 gets fontM. With no colon
			// the index is clamped to 0 and the whole string uses fontM.
			int colonIndex= Math.max(t.indexOf(":"),0);
            s.setSpan(new CustomTypefaceSpan("sans", fontH), 0, colonIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            s.setSpan(new CustomTypefaceSpan("sans", fontM), colonIndex, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            hourText.setText(s);
        }
        else hourText.setText(t);
		// The long date pattern is cut at its first comma and prefixed with the short weekday, so
		// a pattern such as "MMMM d, y" becomes "EE MMMM d". A pattern without a comma keeps its
		// year. The formatter uses the default locale.
		df=new SimpleDateFormat("EE "+ datepattern.split(",")[0]); // Excludes the year
		String formattedDate=df.format(c.getTime());
		dateText.setText(formattedDate.toUpperCase(Locale.getDefault()));

	}
}
