/*
 * Imitates an incoming call. The screen wakes and shows over the lock screen, the optional "extra"
 * intent string is displayed, and the default ringtone loops on the ring stream while a
 * VibrateThread runs if vibration is enabled. Answering stops both and hides the answer button and
 * label; hanging up finishes the activity, and onDestroy stops and releases the player. While the
 * activity is resumed, the first light sensor, if there is one, dims the window when its reading
 * drops below 50.
 */
package com.norterix.qmote.action;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.norterix.qmote.R;
import com.norterix.qmote.util.Logger;

import java.util.List;

public class FakeCallActivity extends Activity implements SensorEventListener{

    WindowManager.LayoutParams layoutParams;

    boolean ringing = true;
    /**
     * Created with the activity and started at most once, in startRingtone, since a Thread cannot
     * be restarted.
     */
    Thread ringThread = new VibrateThread(this);

    private MediaPlayer player;

    private SensorManager sensorManager;

    private Sensor sensor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fake_call);
        // Kept so onSensorChanged can change screenBrightness on the same attributes object and
        // reapply it.
        layoutParams = getWindow().getAttributes();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        initSensors();

        String text = getIntent().getStringExtra("extra");
        if(text != null) {
            ((TextView) findViewById(R.id.txt_display)).setText(text);
        }

        startRingtone();
    }

    private void startRingtone() {
        try
        {
            // Any failure from here to start, such as a missing default ringtone, is printed, and
            // the vibration check below still runs.
            Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(),
                    RingtoneManager.TYPE_RINGTONE);

            player = new MediaPlayer();
            player.setDataSource(this, ringtoneUri);

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            // With ring volume at zero, the player is left unprepared and silent.
            if(audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0)
            {
                player.setAudioStreamType(AudioManager.STREAM_RING);
                player.setLooping(true);
                player.prepare();
                player.start();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (Logger.isVibrateEnabled(this)) {
            ringThread.start();
        }
    }


    /**
     * Runs when the call is answered and again from onDestroy, so it may run twice.
     */
    private void stopRingtone()
    {
        if(player != null)
        {
            player.stop();
        }

        ringing = false;
        // interrupt wakes the thread if it is blocked in sleep or wait, alongside the cleared
        // ringing flag.
        ringThread.interrupt();
    }

    private void initSensors() {
        sensorManager =  (SensorManager) getSystemService(SENSOR_SERVICE);

        // Every sensor name is logged at debug level.
        List<Sensor> listSensor = sensorManager.getSensorList(Sensor.TYPE_ALL);
        for(Sensor s : listSensor){
            Logger.debug("FakeCallActivity", "支援的感應器：" + s.getName());
        }

        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_LIGHT);
        if (sensors.isEmpty()) {
            Logger.warn("FakeCallActivity", "not support light sensor");
        } else {
            // Only the first light sensor is used; without one, sensor stays null and onResume and
            // onPause skip registration.
            sensor = sensors.get(0);
        }
    }

    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_answer:
                stopRingtone();
                hideAnswerButtons();
                break;

            case R.id.btn_hang_off:
                finish();
                break;
        }
    }

    private void hideAnswerButtons()
    {
        View btnAnswer = findViewById(R.id.btn_answer);
        btnAnswer.setVisibility(View.GONE);
        View txtCall = findViewById(R.id.txt_call);
        txtCall.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (sensor != null) {
            sensorManager.unregisterListener(this, sensor);
        }
    }

    @Override
    public void onDestroy() {
        stopRingtone();
        if(player != null)
        {
            player.release();
        }
        super.onDestroy();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // For a light sensor, values[0] is ambient light in lux; for example, a reading of 12 sets
        // window brightness to 0 and 300 sets it to 0.9 on the 0 to 1 scale.
        float value = event.values[0];
        // dim the screen when the light sensor is covered
        if (value < 50f) {
            Logger.info("FakeCallActivity", "off");
            layoutParams.screenBrightness = 0;
            getWindow().setAttributes(layoutParams);
        } else {
            layoutParams.screenBrightness = 0.9f;
            getWindow().setAttributes(layoutParams);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
