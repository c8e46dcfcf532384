/*
 * Page inflated from recovery_pin_page that offers one of two PIN recovery routes, chosen once at
 * construction. With a stored email and a network connection it shows the address and a button
 * that starts a PinManager.ResetPin task and then triggers the back action. Otherwise it shows a
 * RecoveryPin code and saves that object's new PIN as the emergency PIN in CryptoPreferences. The
 * preferences object is released when the view is detached.
 */
package fenrelia.locker.jOS;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fenrelia.library.tool;
import fenrelia.locker.PinManager;
import fenrelia.locker.RecoveryPin;
import fenrelia.locker.preferences.CryptoPreferences;
import fenrelia.logger.Log;

public class RecoverPinPage extends RelativeLayout{ 
	private static final String TAG = "RecoverPinPage";
	TextView recoverycode;
	TextView back;
	TextView msg;
	private CryptoPreferences mCryptoPreferences;
	
	public RecoverPinPage(Context context) {
		super(context);
		init();
	}
	public RecoverPinPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public RecoverPinPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		inflate(getContext(),R.layout.recovery_pin_page, this);
		mCryptoPreferences = new CryptoPreferences(getContext());
		msg = findViewById(R.id.pin_recovery_msg);
		recoverycode = findViewById(R.id.recoverycode);
		back = findViewById(R.id.back);
		// Being offline falls back to the code route even when an email is stored.
		if (!mCryptoPreferences.isEmailSet() || !tool.areWeOnline(getContext())) {
			recoverBySecurecode();
		}
		else 
		{
			recoverByEmail();
		}
	}

    private void recoverByEmail() {
        final String email = mCryptoPreferences.getEmail();
        recoverycode.setText(email);
        recoverycode.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        recoverycode.setTypeface(null, Typeface.BOLD);
        msg.setText(R.string.recoverPinByMail);


        Button recoverButton = findViewById(R.id.pin_recovery_button_recover);
        
        recoverButton.setVisibility(View.VISIBLE); 
        recoverButton.setOnClickListener(new OnClickListener()  
        {
        	@Override
        	public void onClick(View v) {
        		// performClick on back runs whatever listener setOnBackClickListener installed, so
        		// the page closes right after the reset starts.
        		PinManager.ResetPin resetPin = new PinManager.ResetPin();
        		resetPin.execute(getContext(), email);
        		back.performClick();
        	}
        });
    }

    private void recoverBySecurecode() {
        RecoveryPin mRecoveryPin = new RecoveryPin();
        Context c =getContext();
        recoverycode.setText(mRecoveryPin.getRecoveryPin()); 
        msg.setText(String.format(c.getString(R.string.recoverPinByCode), c.getString(R.string.recovery_page)));
        Log.d(TAG,"resetPinOffline");

        // The displayed code and the stored PIN come from the same RecoveryPin instance, and
        // commit is what saves the emergency PIN.
        mCryptoPreferences.setEmergencyPin(mRecoveryPin.getNewPin());
        mCryptoPreferences.commit();
    }
	public void setOnBackClickListener(OnClickListener ocl)
	{
		back.setOnClickListener(ocl);
	}

	@Override
	protected void onDetachedFromWindow() {
		// The field is null after this, so the page must not touch preferences again once it is
		// detached.
		mCryptoPreferences.destroy();
		mCryptoPreferences = null;
		super.onDetachedFromWindow();
	}
}
