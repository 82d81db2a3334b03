/*
 * Fragment that controls the relax switch, the gate-filter label and a refresh button, all found
 * in the hosting activity's view tree. It drives an AlertListActivity, so it must be attached to
 * one. When its view is created, updateFilterView checks the switch if the service is running,
 * shows the saved gate filter and, through setSwitchChecked, wires the click listeners. A switch
 * tap goes to onSwitchClicked, which disables the switch, asks for confirmation before turning the
 * service off, and hands the change to the activity. Filter taps call connectOrConfigure and
 * refresh taps call showAlertsList.
 */
package app.raltenix.support;

import android.preference.PreferenceManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.talvavan.raltenix.AlertListActivity;
import com.talvavan.raltenix.R;

public class AlertFilterFragment extends Fragment {

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String argumentOne;
    private String argumentTwo;

    /**
     * Returning true for ACTION_MOVE consumes drags before the switch sees them, so it cannot be
     * slid to a new state and changes only through a tap handled by onSwitchClicked.
     */
    private static boolean isMoveEvent(View v, MotionEvent event) {
        return event.getActionMasked() == MotionEvent.ACTION_MOVE;
    }

    private void onFilterClicked(View v) {
        getAlertActivity().connectOrConfigure();
    }

    private void onRefreshClicked(View v) {
        getAlertActivity().showAlertsList();
    }

    public void setSwitchEnabled(boolean enabled) {
        Activity parent = getActivity();
        SwitchCompat relaxSwitch = parent.findViewById(R.id.relax_switch);
        relaxSwitch.setEnabled(true);
    }


    /**
     * Throws ClassCastException if the host activity is not an AlertListActivity.
     */
    AlertListActivity getAlertActivity() {
        return (AlertListActivity) getActivity();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateFilterView();
    }

    /**
     * Every view is found through the activity rather than the fragment's own view, and a missing
     * switch or label is skipped instead of failing.
     */
    public void updateFilterView() {
        getAlertActivity();
        boolean checked = AlertListActivity.isServiceRunning(getActivity());
        // Also wires the switch, filter and refresh click listeners, so the controls respond only
        // after this runs.
        setSwitchChecked(checked);
        SwitchCompat relaxSwitch = getActivity().findViewById(R.id.relax_switch);
        if (relaxSwitch != null)
            relaxSwitch.setOnTouchListener((View v, MotionEvent event) -> isMoveEvent(v, event));

        // The stored value is trimmed, so a value of only spaces counts as empty and shows the
        // all-gates text.
        String gatesFilter = PreferenceManager.getDefaultSharedPreferences(getAlertActivity()).getString("gates_filter", "").trim();
        // Example: a "gates_filter" of "Gate_1,Gate_2" displays as "Gate 1" and "Gate 2" on two
        // lines.
        String gatesTxt = gatesFilter.isEmpty() ? getResources().getString(R.string.all_gates) : gatesFilter.replaceAll("_", " ").replaceAll(",", "\n");
        TextView lblGates = getActivity().findViewById(R.id.filter_btn);
        if (lblGates == null)
            return;
        lblGates.setText(gatesTxt);
    }

    void onSwitchClicked(View view) {

        final AlertListActivity activity = getAlertActivity();
        final SwitchCompat toggle = getActivity().findViewById(R.id.relax_switch);
        final boolean isChecked = toggle.isChecked();

        // The switch stays disabled until the dialog or onStartClicked finishes so a second tap
        // cannot start another change.
        toggle.setEnabled(false);
        // Turning relax off asks for confirmation; turning it on calls onStartClicked directly and
        // checks the switch only if it reports success.
        if (AlertListActivity.isServiceRunning(activity)) {
            // A dialog also dismisses after a Yes or No click, so the dismiss listener runs in
            // every case; it re-reads the service state, sets the switch to match and enables it
            // again, including after Yes.
            new AlertDialog.Builder(getActivity(), 2131886082)
                    .setTitle(R.string.pdc_disable)
                    .setMessage(R.string.pdc_disable_msg)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            activity.onStartClicked(toggle);
                            toggle.setChecked(false);
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            toggle.setChecked(AlertListActivity.isServiceRunning(activity));
                            toggle.setEnabled(true);
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            toggle.setChecked(AlertListActivity.isServiceRunning(activity));
                            toggle.setEnabled(true);
                        }
                    })
                    .show();
        } else {
            // Only a successful start checks the switch; on this path nothing here enables the
            // switch again, so that is left to other code such as setSwitchEnabled.
            if (activity.onStartClicked(toggle))
                toggle.setChecked(true);
        }
    }

    public void setSwitchChecked(boolean checked) {
        SwitchCompat relaxSwitch = getActivity().findViewById(R.id.relax_switch);
        if (relaxSwitch == null)
            return;
        relaxSwitch.setOnClickListener(null);
        relaxSwitch.setChecked(checked);
        relaxSwitch.setOnClickListener(this::onSwitchClicked);
        // Each missing view ends the wiring, so if filter_btn is absent the refresh button gets no
        // listener either.
        TextView filterBtn = getActivity().findViewById(R.id.filter_btn);
        if (filterBtn == null)
            return;
        filterBtn.setOnClickListener(v -> onFilterClicked(v));
        ImageButton refreshBtn = getActivity().findViewById(R.id.refresh_btn);
        if (refreshBtn == null)
            return;
        refreshBtn.setOnClickListener(x -> onRefreshClicked(x));
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them both fields stay null.
        if (getArguments() != null) {
            argumentOne = getArguments().getString(ARG_PARAM1);
            argumentTwo = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached to container here; the fragment manager adds it.
        View view = inflater.inflate(R.layout.fragment_alert_filter, container, false);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
