package ibox.pro.sdk.external.hardware.reader.smartpeak;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import ru.fenlalio.myposoid_android.R;

/** The dialog that shows the PIN pad while the terminal takes the cardholder's PIN. */
public class PinPadDialog extends Dialog {

	public PinPadDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
		setContentView(R.layout.smartpeak_pin_pad);
	}

	public PinPadView getPinPadView() {
		return (PinPadView) findViewById(R.id.pin_pad);
	}
}
