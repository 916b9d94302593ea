package ibox.pro.sdk.external.hardware.reader.smartpeak;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.fenlalio.myposoid_android.R;

/**
 * The PIN pad that the terminal's PIN entry device reads: twelve keys labelled as the device lays them out, and a
 * star per digit typed. The touches go to the device, which is told where each key is on the screen.
 */
public class PinPadView extends LinearLayout {

	/** Key values of the device's layout that are no digit. */
	private static final byte KEY_CANCEL = 0x1b;
	private static final byte KEY_ENTER = 0x0d;

	public PinPadView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private ViewGroup keys() {
		return (ViewGroup) findViewById(R.id.pin_pad_keys);
	}

	/** Shows as many stars as digits typed. */
	public void setInput(int len) {
		StringBuilder stars = new StringBuilder();
		for (int i = 0; i < len; i++) {
			stars.append('*');
		}
		((TextView) findViewById(R.id.pin_pad_input)).setText(stars);
	}

	/** Labels the keys with the device's layout: a digit, Cancel or OK for each, in order. */
	public void setP1000LayoutKeys(byte[] layout) {
		ViewGroup keys = keys();
		for (int i = 0; i < keys.getChildCount() && i < layout.length; i++) {
			Button key = (Button) keys.getChildAt(i);
			if (layout[i] == KEY_CANCEL) {
				key.setText(android.R.string.cancel);
			} else if (layout[i] == KEY_ENTER) {
				key.setText(android.R.string.ok);
			} else {
				key.setText(String.valueOf((char) layout[i]));
			}
		}
	}

	/** Where each key is on the screen: left, top, right and bottom, two bytes each (high byte first). */
	public byte[] getP1000Layout() {
		ViewGroup keys = keys();
		byte[] layout = new byte[keys.getChildCount() * 8];
		int[] at = new int[2];
		for (int i = 0; i < keys.getChildCount(); i++) {
			View key = keys.getChildAt(i);
			key.getLocationOnScreen(at);
			int[] edges = { at[0], at[1], at[0] + key.getWidth(), at[1] + key.getHeight() };
			for (int e = 0; e < 4; e++) {
				layout[i * 8 + e * 2] = (byte) (edges[e] >> 8);
				layout[i * 8 + e * 2 + 1] = (byte) edges[e];
			}
		}
		return layout;
	}
}
