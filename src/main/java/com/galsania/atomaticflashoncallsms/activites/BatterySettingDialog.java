/*
 * Dialog that lets the user pick a battery level in 5 percent steps with a seek bar and hands the
 * chosen value back to the SettingActivity that opened it. The constructor builds the whole view
 * and seeds the bar from activity.getBatteryLevel(). The OK button calls setBatteryLevel and
 * setBatteryPercentText on that activity before dismissing. Cancel only dismisses, so nothing is
 * saved.
 */
package com.galsania.atomaticflashoncallsms.activites;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galsania.atomaticflashoncallsms.R;

public class BatterySettingDialog extends Dialog {

    private TextView countText;
    private SeekBar seekBar;
    private TextView okButton, cancelButton;
    /**
     * The opening activity; it gives the start value and receives the result on OK.
     */
    private SettingActivity activity;

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

        public void onStopTrackingTouch(SeekBar arg0) {

        }

        public void onStartTrackingTouch(SeekBar arg0) {

        }

        public void onProgressChanged(SeekBar seekBar, int value, boolean arg2) {
            switch (seekBar.getId()) {
                case R.id.battery_setting_onlength_seekbar:
                    // each seek bar step is 5 percent
                    countText.setText((value * 5) + " %");
                    break;
            }

        }
    };

    public BatterySettingDialog(SettingActivity activity, int theme) {
        super(activity, theme);
        this.activity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        // The back key cancels the dialog, but a tap outside it does not.
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.battery_setting_dialog);
        countText = findViewById(R.id.battery_setting_onlength_count);

        okButton = findViewById(R.id.battery_setting_bt_ok);
        cancelButton = findViewById(R.id.battery_setting_bt_cancel);
        okButton.setTypeface(MainActivity.mediumFont);
        cancelButton.setTypeface(MainActivity.mediumFont);
        TextView dialogTitle = findViewById(R.id.battery_setting_title);
        dialogTitle.setTypeface(MainActivity.mediumFont);


        TextView levelTitle = findViewById(R.id.battery_setting_onlength_title);
        levelTitle.setTypeface(MainActivity.regularFont);
        countText.setTypeface(MainActivity.regularFont);

        seekBar = findViewById(R.id.battery_setting_onlength_seekbar);
        seekBar.setOnSeekBarChangeListener(seekListener);


        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Progress p is stored as 5 * p, so progress 7 saves 35 and shows "35 %".
                BatterySettingDialog.this.activity.setBatteryLevel(5 * (seekBar.getProgress()));
                BatterySettingDialog.this.activity.setBatteryPercentText((5 * (seekBar.getProgress())) + " %");
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });


        // Integer division maps a level back to a step, so 35 becomes 7; setProgress can fire the
        // listener, and the next line then overwrites its text with the stored level.
        seekBar.setProgress(activity.getBatteryLevel() / 5);
        countText.setText(activity.getBatteryLevel() + " %");
    }


}
