/*
 * Holds the settings page for one watch type and keeps the on-screen switches and the stored
 * Settings for that type in step. onViewCreated reads the watch type from the arguments, registers
 * with MainActivity as a refresh listener, gives each switch a listener that writes to Settings,
 * and opens the vibration, color and layout dialogs from their rows. onRefresh then reads the
 * stored values back into the switches, shows lock icons unless premium, and hides rows that do
 * not apply to the watch type. onDestroyView unregisters the listener, and every cast expects the
 * fragment's context to be a MainActivity.
 */
package com.ixvirix.navigationwear.Dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.ixvirix.navigationwear.MainActivity;
import com.ixvirix.navigationwear.R;
import com.ixvirix.navigationwear.Settings;
import com.ixvirix.navigationwear.WatchConnectionManager;

/**
 * A fragment of the settings tab of the main activity
 * Contains switches to enable and disable features.
 */
public class SettingsPageFragment extends Fragment implements MainActivity.RefreshListener {
	/**
	 * Argument key whose int value is the ordinal of a WatchConnectionManager.WatchType, decoded
	 * in onViewCreated.
	 */
	public static final String WATCH_TYPE = "watch_type";

	/**
	 * Set in onViewCreated; every Settings lookup and every row visibility rule below depends on
	 * it, so nothing may read it before the view is created.
	 */
	private WatchConnectionManager.WatchType watchType;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_settings, container, false);
	}

	/**
	 * Unregisters before the view goes away, because onRefresh reaches into getView() and would
	 * fail if the activity called it with no view.
	 */
	@Override
	public void onDestroyView() {
		((MainActivity) getContext()).removeRefreshListener(this);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Requests a fresh layout pass each time the page returns to the foreground; the check
		// skips it when there is no view.
		if(getView() != null){
			getView().requestLayout();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The arguments must be set and hold a valid ordinal; a missing WATCH_TYPE key reads as 0
		// and selects the first constant, while a value at or above values().length throws.
		Bundle args = getArguments();
		watchType = WatchConnectionManager.WatchType.values()[args.getInt(WATCH_TYPE)];

		((MainActivity) getContext()).addRefreshListener(this);

		{
			// Autostart has no premium gate, so every change is stored directly.
			final Switch autostart = view.findViewById(R.id.switch_autostart);
			autostart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Settings.get(watchType).setAutostart(getContext(), isChecked);
				}
			});
			// Tapping anywhere on the row flips the switch; setChecked fires the listener above
			// only when the state changes, so the save goes through one path.
			view.findViewById(R.id.autostart_layout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					autostart.setChecked(!autostart.isChecked());
				}
			});
		}

		{
			final Switch showProgress = view.findViewById(R.id.switch_progress);
			showProgress.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Only turning a feature on is gated. For a non-premium user, checking fires
					// this with true; setChecked(false) re-enters the listener with false, which
					// takes the else branch and stores false; then the purchase flow starts.
					// Turning off is always saved.
					if (isChecked && !Settings.get(watchType).isPremium(getContext())) {
						showProgress.setChecked(!isChecked);
						((MainActivity) getContext()).buy();
					} else
						Settings.get(watchType).setShowProgress(getContext(), isChecked);
				}
			});
			// Row tap toggles the switch and so runs the gate above.
			view.findViewById(R.id.layout_progress).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showProgress.setChecked(!showProgress.isChecked());
				}
			});
		}

		{
			// Current time is not premium-gated, unlike progress and the items below it.
			final Switch showCurrentTime = view.findViewById(R.id.switch_current_time);
			showCurrentTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Settings.get(watchType).setShowCurrentTime(getContext(), isChecked);
				}
			});
			view.findViewById(R.id.layout_current_time).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showCurrentTime.setChecked(!showCurrentTime.isChecked());
				}
			});
		}

		{
			final Switch showEta = view.findViewById(R.id.switch_eta);
			showEta.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Same premium gate as progress: a refused enable reverts the switch, which
					// stores false, then opens the purchase flow.
					if (isChecked && !Settings.get(watchType).isPremium(getContext())) {
						showEta.setChecked(!isChecked);
						((MainActivity) getContext()).buy();
					} else
						Settings.get(watchType).setShowEta(getContext(), isChecked);
				}
			});
			view.findViewById(R.id.layout_eta).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showEta.setChecked(!showEta.isChecked());
				}
			});
		}

		{
			final Switch showDepartures = view.findViewById(R.id.switch_departures);
			showDepartures.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Same premium gate as the other paid switches.
					if (isChecked && !Settings.get(watchType).isPremium(getContext())) {
						showDepartures.setChecked(!isChecked);
						((MainActivity) getContext()).buy();
					} else
						Settings.get(watchType).setShowDepartures(getContext(), isChecked);
				}
			});
			view.findViewById(R.id.layout_departures).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showDepartures.setChecked(!showDepartures.isChecked());
				}
			});
		}

		{
			final Switch showDuration = view.findViewById(R.id.switch_duration);
			showDuration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Same premium gate as the other paid switches.
					if (isChecked && !Settings.get(watchType).isPremium(getContext())) {
						showDuration.setChecked(!isChecked);
						((MainActivity) getContext()).buy();
					} else
						Settings.get(watchType).setShowDuration(getContext(), isChecked);
				}
			});
			view.findViewById(R.id.layout_duration).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showDuration.setChecked(!showDuration.isChecked());
				}
			});
		}

		{
			final Switch showLength = view.findViewById(R.id.switch_length);
			showLength.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Same premium gate as the other paid switches.
					if (isChecked && !Settings.get(watchType).isPremium(getContext())) {
						showLength.setChecked(!isChecked);
						((MainActivity) getContext()).buy();
					} else
						Settings.get(watchType).setShowLength(getContext(), isChecked);
				}
			});
			view.findViewById(R.id.layout_length).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showLength.setChecked(!showLength.isChecked());
				}
			});
		}

		// Each dialog gets the watch type before it is shown so it edits that type's Settings; the
		// dialogs go on the activity's framework fragment manager under a fixed tag.
		view.findViewById(R.id.vibration_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				VibrationDialogFragment vdf = new VibrationDialogFragment();
				vdf.setWatchType(watchType);
				vdf.show(((MainActivity) getContext()).getFragmentManager(), "dialog_vibration");
			}
		});

		// Opens the color scheme dialog for this watch type.
		view.findViewById(R.id.color_scheme).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ColorDialogFragment cdf = new ColorDialogFragment();
				cdf.setWatchType(watchType);
				cdf.show(((MainActivity) getContext()).getFragmentManager(), "dialog_color");
			}
		});

		// Opens the layout dialog for this watch type; the row is shown only for some watch types
		// in onRefresh.
		view.findViewById(R.id.layouts).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LayoutDialogFragment ldf = new LayoutDialogFragment();
				ldf.setWatchType(watchType);
				ldf.show(((MainActivity) getContext()).getFragmentManager(), "dialog_layout");
			}
		});

		{
			final Switch rotateDisplay = view.findViewById(R.id.switch_rotate);
			rotateDisplay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Same premium gate for display rotation.
					if (isChecked && !Settings.get(watchType).isPremium(getContext())) {
						rotateDisplay.setChecked(!isChecked);
						((MainActivity) getContext()).buy();
					} else
						Settings.get(watchType).setRotateDisplay(getContext(), isChecked);
				}
			});
			// Row tap toggles the rotate switch.
			view.findViewById(R.id.enable_rotate).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					rotateDisplay.setChecked(!rotateDisplay.isChecked());
				}
			});
		}
		// Runs last, after every listener is attached, so loading a stored value that differs from
		// the layout default fires that switch's listener and writes the value back through
		// Settings.
		onRefresh();
	}

	/**
	 * Called at the end of onViewCreated and by MainActivity through RefreshListener; it needs a
	 * live view because each lookup below dereferences getView() without a check.
	 */
	@Override
	public void onRefresh() {
		((Switch) getView().findViewById(R.id.switch_progress)).setChecked(Settings.get(watchType).getShowProgress(getContext()));
		((Switch) getView().findViewById(R.id.switch_current_time)).setChecked(Settings.get(watchType).getShowCurrentTime(getContext()));
		((Switch) getView().findViewById(R.id.switch_eta)).setChecked(Settings.get(watchType).getShowEta(getContext()));
		((Switch) getView().findViewById(R.id.switch_departures)).setChecked(Settings.get(watchType).getShowDepartures(getContext()));
		((Switch) getView().findViewById(R.id.switch_duration)).setChecked(Settings.get(watchType).getShowDuration(getContext()));
		((Switch) getView().findViewById(R.id.switch_length)).setChecked(Settings.get(watchType).getShowLength(getContext()));
		((Switch) getView().findViewById(R.id.switch_autostart)).setChecked(Settings.get(watchType).getAutostart(getContext()));
		((Switch) getView().findViewById(R.id.switch_rotate)).setChecked(Settings.get(watchType).getRotateDisplay(getContext()));
		
		// Lock icons sit beside the six premium-gated features; autostart and current time have
		// none.
		View progressLock = getView().findViewById(R.id.image_lock_progress);
		View etaLock = getView().findViewById(R.id.image_lock_eta);
		View departuresLock = getView().findViewById(R.id.image_lock_departures);
		View durationLock = getView().findViewById(R.id.image_lock_duration);
		View lengthLock = getView().findViewById(R.id.image_lock_length);
		View rotateLock = getView().findViewById(R.id.image_lock_rotate);
		// isPremium is queried once per icon, so all six show when the user is not premium and all
		// six hide when they are.
		progressLock.setVisibility(Settings.get(watchType).isPremium(getContext()) ? View.GONE : View.VISIBLE);
		etaLock.setVisibility(Settings.get(watchType).isPremium(getContext()) ? View.GONE : View.VISIBLE);
		departuresLock.setVisibility(Settings.get(watchType).isPremium(getContext()) ? View.GONE : View.VISIBLE);
		durationLock.setVisibility(Settings.get(watchType).isPremium(getContext()) ? View.GONE : View.VISIBLE);
		lengthLock.setVisibility(Settings.get(watchType).isPremium(getContext()) ? View.GONE : View.VISIBLE);
		rotateLock.setVisibility(Settings.get(watchType).isPremium(getContext()) ? View.GONE : View.VISIBLE);
		
		// The progress row appears only for WearOS and Amazfit watches.
		getView().findViewById(R.id.layout_progress).setVisibility(
				watchType == WatchConnectionManager.WatchType.WearOS || watchType == WatchConnectionManager.WatchType.Amazfit ? View.VISIBLE : View.GONE);
		// Autostart is hidden for Fitbit, Huawei and Amazfit and shown for every other type.
		getView().findViewById(R.id.autostart_layout).setVisibility(
				watchType == WatchConnectionManager.WatchType.Fitbit || watchType == WatchConnectionManager.WatchType.Huawei || watchType == WatchConnectionManager.WatchType.Amazfit ? View.GONE : View.VISIBLE);
		// Rotation is offered only for Samsung, WearOS and Huawei.
		getView().findViewById(R.id.enable_rotate).setVisibility(
				watchType == WatchConnectionManager.WatchType.Samsung || watchType == WatchConnectionManager.WatchType.WearOS || watchType == WatchConnectionManager.WatchType.Huawei ? View.VISIBLE : View.GONE);
		// The layout chooser row appears only for WearOS and Huawei.
		getView().findViewById(R.id.layouts).setVisibility(
				watchType == WatchConnectionManager.WatchType.WearOS || watchType == WatchConnectionManager.WatchType.Huawei ? View.VISIBLE : View.GONE);

		// Forces a redraw after the switch, icon and visibility changes.
		if (getView() != null) {
			getView().invalidate();
		}
	}

}
