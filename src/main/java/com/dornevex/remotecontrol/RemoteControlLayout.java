package com.dornevex.remotecontrol;

/** A screen layout and the number of controls of each kind that it holds. */
public class RemoteControlLayout {

	// layout resource id
	int layout;

	// number of controls
	int buttons;
	int checkboxes;
	int spinners;
	int seekbars;

	// number of seek bar labels
	int textviews;

	public RemoteControlLayout(int layout, int buttons, int checkboxes,
			int spinners, int seekbars, int textviews) {
		this.layout = layout;
		this.buttons = buttons;
		this.checkboxes = checkboxes;
		this.spinners = spinners;
		this.seekbars = seekbars;
		this.textviews = textviews;
	}
}
