/*
 * Base dialog fragment that keeps its instance across configuration changes, stores a screen
 * position and an id for subclasses, and on dismissal reports that id to an optional listener.
 */
package de.teldatix.android.kaiserpfalz.dialogs;

import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;

public class Dialog extends DialogFragment {
    private OnDismissListener onDismissListener;

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public interface OnDismissListener {
        void onDismiss(String id);
    }

    int top;
    int left;
    String id;

	public Dialog() {
		setRetainInstance(true);
	}

	/**
	 * Only stores the coordinates; subclasses read top and left when they build their window.
	 */
	public void setLocation(int x, int y) {
		top = y;
		left = x;
	}

    public String getUUID() {
        return id;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (onDismissListener != null) {
            onDismissListener.onDismiss(id);
        }
    }
}
