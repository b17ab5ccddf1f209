/*
 * Shows the lift and swivel control screen and forwards each button tap to the BleBusiness
 * singleton, either as a movement command or to its connection handling. Every tap first vibrates
 * the device, and stopping the screen disconnects the device.
 */
package com.renvifen.kitliftswivel;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.renvifen.kit.bleservice.BleBusiness;
import com.renvifen.kit.utils.VibratorUtil;

public class MainActivity extends Activity implements View.OnClickListener{

    private Button btnLiftUp;
	private Button btnLiftDown;
	private Button btnLiftStop;
	private Button btnLiftLeft;
	private Button btnLiftRight;

    private Button btnConnection;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lift_swivel);

        initView();
	}
	
	@Override
	protected void onStop() {
		// Disconnects each time the activity stops, before the superclass call, not only when it
		// is finished.
		BleBusiness.getInstance().disconnectDevice();
		super.onStop();
	}
	
	private void initView() {
		btnLiftUp = this.findViewById(R.id.btn_lift_up_swivel);
		btnLiftDown = this.findViewById(R.id.btn_lift_down_swivel);
		btnLiftStop = this.findViewById(R.id.btn_lift_stop_swivel);
		btnLiftLeft = this.findViewById(R.id.btn_lift_left_swivel);
		btnLiftRight = this.findViewById(R.id.btn_lift_right_swivel);
        btnConnection = this.findViewById(R.id.btn_lift_connection);

		btnLiftUp.setOnClickListener(this);
		btnLiftDown.setOnClickListener(this);
		btnLiftStop.setOnClickListener(this);
		btnLiftLeft.setOnClickListener(this);
		btnLiftRight.setOnClickListener(this);
        btnConnection.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
        // Vibrates for every click before the id is checked, so even an unmatched view gives
        // feedback.
        VibratorUtil.vibrator(MainActivity.this);
        // Each button id maps to exactly one BleBusiness call; any other id falls through to
        // default and does nothing beyond the vibration.
        switch (v.getId()) {
        case R.id.btn_lift_up_swivel:
            BleBusiness.getInstance().sendCmdOfElevatorUp();
            break;
        case R.id.btn_lift_stop_swivel:
            BleBusiness.getInstance().sendCmdOfElevatorStop();
            break;
        case R.id.btn_lift_down_swivel:
            BleBusiness.getInstance().sendCmdOfElevatorDown();
            break;
        case R.id.btn_lift_left_swivel:
            BleBusiness.getInstance().sendCmdOfElevatorTurnLeft();
            break;
        case R.id.btn_lift_right_swivel:
            BleBusiness.getInstance().sendCmdOfElevatorTurnRight();
            break;
        case R.id.btn_lift_connection:
            handleConnection();
            break;
        default:
            break;
        }
    }

    private void handleConnection() {
        BleBusiness.getInstance().handleConnection();
    }
}
