/*
 * Android activity that drives a two-motor robot through a Robot client built from a user-entered
 * IP and the fixed port 2009. The first screen reads the IP and optional video fields;
 * cambiarIp(true) creates the Robot, and cambiarIp(false) rebuilds the control screen while
 * keeping the current robot, which is how the sensor and camera screens return. The shared flag
 * acelerometro picks the driving mode: while it is set, the button, voice and stop helpers send
 * nothing and onSensorChanged drives the motors from tilt. Every motor command goes through
 * set2MotorSpeed as four strings, a direction flag and a speed for each motor.
 */
package com.dralarel.android4butia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class DralarelActivity extends Activity implements SensorEventListener{


	private PowerManager mPowerManager;
	private PowerManager.WakeLock mWakeLock;
	private SensorManager mSensorManager;

	/**
	 * Only robotPuerto is initialised here; velocidad starts at 0.
	 */
	private int velocidad,robotPuerto = 2009;
	/**
	 * Stays null until the IP is accepted or restored; every method that sends commands or reads
	 * sensors dereferences it without a check.
	 */
	private Robot api = null;
	/**
	 * When true, tilt drives the motors and the button, voice and stop helpers do nothing; it is
	 * flipped only by cambiarEstadoAcelerometro or restored from saved state.
	 */
	private boolean acelerometro;

	private int contador = 0;
	/**
	 * Tags the speech-recognizer request so onActivityResult handles only its own result.
	 */
	private static final int REQUEST_CODE = 1234;

	private boolean primeraVez = true;
	/**
	 * Holds the rtsp URL built in cambiarIp, or null when no stream was given; null disables the
	 * camera button, so camaraLayout is never reached with a null path.
	 */
	private String SrcPath = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Setup runs only while primeraVez is true and then clears it. Later calls only log.
		if (primeraVez){
			super.onCreate(savedInstanceState);
			// The first screen is the IP and video entry form; the control screen replaces it only
			// through cambiarIp.
			setContentView(R.layout.elegir_ip);
	
			primeraVez = false;
			acelerometro = false;
			
			// Fetched once here and used by onPause, onResume and the tilt toggle to register and
			// unregister this activity.
			mSensorManager =(SensorManager) getSystemService(SENSOR_SERVICE);
			
			Button button = (Button) findViewById(R.id.Aceptar);
			// The robot is created on press (ACTION_DOWN), not on release; returning true consumes
			// the event so no click also fires.
			button.setOnTouchListener(new OnTouchListener() {	
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						cambiarIp(true);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {

					}
					return true;
				}
				});
			// A recreated activity, for example after a rotation, keeps its robot, camera and tilt mode.
			if (savedInstanceState != null && savedInstanceState.containsKey("ip")) {
				api = new Robot(savedInstanceState.getString("ip"), robotPuerto);
				SrcPath = savedInstanceState.getString("SrcPath");
				acelerometro = savedInstanceState.getBoolean("acelerometro");
				// Passing false keeps the restored robot and SrcPath and goes straight to the
				// control screen; the tilt listener for a restored true flag is registered later
				// by onResume.
				cambiarIp(false);
			}
		}else {
			Log.w("DralarelActivity onCreate()","Perdi el Robot");
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// State is saved only once a robot exists, which is why onCreate restores only when the
		// "ip" key is present.
		if (api != null) {
			outState.putString("ip", api.getIp());
			outState.putString("SrcPath", SrcPath);
			outState.putBoolean("acelerometro", acelerometro);
		}
	}

	// Tilt control stops while the activity is in the background, with the motors, as when the
	// toggle is turned off, and starts again when it returns.
	@Override
	protected void onPause() {
		super.onPause();
		if (acelerometro) {
			mSensorManager.unregisterListener(this);
			// Sends the stop command so the motors do not keep the last tilt speed while no sensor
			// events arrive.
			api.set2MotorSpeed("0", "0","0","0");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (acelerometro) {
			// Same sensor and rate as the toggle uses, so resuming restores exactly the tilt
			// control that onPause removed.
			Sensor s= mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			mSensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_UI);
		}
	}

	/**
	 * With hayCambio true, reads the form and replaces api and SrcPath; with false, reuses both.
	 * Either way it then rebuilds the control screen and reattaches every listener, since
	 * setContentView discards the previous views.
	 */
	private void cambiarIp(boolean hayCambio) {
		if (hayCambio){
			EditText ip = (EditText) findViewById(R.id.editText1);
			Log.w(
					"DralarelActivity onCreate()"
					,"Va a crear Robot");
			api = new Robot(ip.getText().toString(),robotPuerto);
			EditText srcVideo = (EditText) findViewById(R.id.urlVideo);
			EditText srcPuerto = (EditText) findViewById(R.id.urlPuerto);
			if(srcVideo.getText().toString().equals("")|| srcPuerto.getText().toString().equals("")){
				SrcPath = null;
			}else{
				SrcPath = "rtsp://" + ip.getText().toString() + ":" + srcPuerto.getText().toString()+"/" + srcVideo.getText().toString();
			}
		}		
		setContentView(R.layout.activity_dralarel);
		Button adelante = (Button) findViewById(R.id.button1);
		// Press starts the move and release calls parar, so the robot moves only while the button
		// is held; returning true keeps the gesture so the matching ACTION_UP arrives.
		adelante.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					moverAdelante();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					parar();
				}
				return true;
			}
		});
		Button izquierda = (Button) findViewById(R.id.button2);
		izquierda.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					moverIzquierda();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					parar();
				}
				return true;
			}
		});
		Button derecha = (Button) findViewById(R.id.Button01);
		derecha.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					moverDerecha();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					parar();
				}
				return true;
			}
		});

		Button atras = (Button) findViewById(R.id.Button02);
		atras.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					moverAtras();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					parar();
				}
				return true;
			}
		});

		SeekBar  seekbar= (SeekBar ) findViewById(R.id.seekBar1);
		seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar bar) {

			}

			public void onStartTrackingTouch(SeekBar bar) {
			}

			// Fires on every progress change, whether from the user or not, so velocidad always
			// follows the slider.
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				setearVelocidad(bar);

			}
		});

		ToggleButton tb = (ToggleButton) findViewById(R.id.toggleButton1);
		tb.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Flips the shared flag directly instead of reading the button's checked state.
				cambiarEstadoAcelerometro(v);
			}
		});

		Button grabar = (Button) findViewById(R.id.button3);
		grabar.setOnClickListener(new OnClickListener() {
			     public void onClick(View v) {
			 	grabarVoz();
			     }
		});
		// Disable voice input when no speech recognizer is installed
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() == 0) {
			grabar.setEnabled(false);
			grabar.setText("No hay reconocedor de voz");
		}

		Button sensores = (Button) findViewById(R.id.button4);
		sensores.setOnClickListener(new OnClickListener() {
			     public void onClick(View v) {
			         sensoresLayout();
			     }
		});
		Button camara = (Button) findViewById(R.id.verCamara);
		camara.setOnClickListener(new OnClickListener() {
			     public void onClick(View v) {
			         camaraLayout();
			     }
		});
		// Without a stream path, the camera screen cannot be opened from here.
		if (SrcPath == null){
			camara.setEnabled(false);
			camara.setText("Sin Camara");
		}

	}
	
	/**
	 * Shows the video screen, which has its own tilt toggle sharing the same flag, and starts
	 * playing SrcPath with a media controller; the back button rebuilds the control screen without
	 * replacing the robot.
	 */
	private void camaraLayout() {
		setContentView(R.layout.activity_video);
		Button volver = (Button) findViewById(R.id.camaraVolver);
		volver.setOnClickListener(new OnClickListener() {
			     public void onClick(View v) {
			         cambiarIp(false);
			     }
		});
		ToggleButton tb = (ToggleButton) findViewById(R.id.acelerometroVideo);
		tb.setOnClickListener(new OnClickListener() {
	
			public void onClick(View v) {
				cambiarEstadoAcelerometro(v);
			}
		});
        VideoView videoView = (VideoView)findViewById(R.id.videoView1);
		Log.w("VideoActivity onCreate()",SrcPath);
        videoView.setVideoURI(Uri.parse(SrcPath));
        videoView.setMediaController(new MediaController(this));
        videoView.requestFocus();
        videoView.start();
	}

	/**
	 * Opens the sensor screen and reads every sensor once right away; the refresh button repeats
	 * the read.
	 */
	private void sensoresLayout() {
		setContentView(R.layout.sensores);
		Button atras = (Button) findViewById(R.id.btnVolver);
		atras.setOnClickListener(new OnClickListener() {
			     public void onClick(View v) {
			         cambiarIp(false);
			     }
		});
		Button actualizar = (Button) findViewById(R.id.btnReiniciarValores);
		actualizar.setOnClickListener(new OnClickListener() {
			    public void onClick(View v) {
			        actualizarSensores();
			    }
		});
		actualizarSensores();
	}

	private void actualizarSensores() {
		// Each module entry is matched by substring in the order grey, light, button, distanc, and
		// its part after ":" is kept; for an entry "grey:3", numGrey becomes "3". A later entry of
		// the same kind overwrites an earlier one, and an entry holding no ":" would throw.
		String listaModulos[] = api.get_modules_list();
		String numGrey = "", numLight = "", numButton = "", numDistanc = "";
		for (int i = 0; i < listaModulos.length; i++) {
			if (listaModulos[i].contains("grey")) {
				numGrey = listaModulos[i].split(":")[1];
			} else if (listaModulos[i].contains("light")) {
				numLight = listaModulos[i].split(":")[1];
			} else if (listaModulos[i].contains("button")) {
				numButton = listaModulos[i].split(":")[1];
			}else if (listaModulos[i].contains("distanc")) {
				numDistanc = listaModulos[i].split(":")[1];
			}
		}
		
		char text[];
		// An empty number means no such module was listed, so the robot is not queried and a
		// notice is shown instead.
		if (numGrey.equals("")){
			text = "modulo no conectado".toCharArray();
		}else {
			text = ("" + api.getGrayScale(numGrey)).toCharArray();
		}
		TextView textview = (TextView) findViewById(R.id.grises);
		textview.setText(text, 0, text.length);

		if (numDistanc.equals("")){
			text = "modulo no conectado".toCharArray();
		}else {
			text = ("" + api.getDistance(numDistanc)).toCharArray();
		}
		textview = (TextView) findViewById(R.id.distancia);
		textview.setText(text, 0, text.length);
		
		if (numLight.equals("")){
			text = "modulo no conectado".toCharArray();
		}else {
			text = ("" + api.getAmbientLight(numLight)).toCharArray();
		}
		textview = (TextView) findViewById(R.id.luz);
		textview.setText(text, 0, text.length);
		
		if (numButton.equals("")){
			text = "modulo no conectado".toCharArray();
		}else {
			text = ("" + api.getButton(numButton)).toCharArray();
		}
		textview = (TextView) findViewById(R.id.boton);
		textview.setText(text, 0, text.length);
		
	}

	/**
	 * Launches the system speech recognizer in free-form mode; the recognized phrases return
	 * through onActivityResult under REQUEST_CODE.
	 */
	private void grabarVoz() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Voice recognition Demo...");
		startActivityForResult(intent, REQUEST_CODE);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Data is read only on success; a cancelled recognition changes nothing.
		if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
			ArrayList<String> matches = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// Shows the raw candidate list, formatted by ArrayList.toString as "[a, b]", before
			// any command runs.
			char text[] = matches.toString().toCharArray();
			TextView textview = (TextView) findViewById(R.id.textView2);
			textview.setText(text, 0, text.length);
			ejecutarVoz(matches);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Runs each recognized candidate as a command. Patterns use matches(), so the whole phrase
	 * must be one word; "adelante" matches, "ir adelante" does not. Every candidate is checked in
	 * order, so several can fire and the last sensor reading shown wins. Voice moves are never
	 * followed by parar, so the robot keeps going until another command.
	 */
	private void ejecutarVoz(ArrayList<String> matches) {
		Pattern adelante = Pattern.compile("adelante|Adelante");
		Pattern atras = Pattern.compile("atras|Atras|atrás|Atrás");
		Pattern izquierda = Pattern.compile("izquierda|Izquierda");
		Pattern derecha = Pattern.compile("derecha|Derecha");
		Pattern luz = Pattern.compile("luz|luces|lus");
		Pattern gris = Pattern.compile("gris|grises|griz");
		Pattern distancia = Pattern.compile("distancia|distancias");
		Pattern boton = Pattern.compile("boton|botones|botón");

		char text[];
		// Same module scan as actualizarSensores, done on every voice result even when only
		// movement words are heard.
		String listaModulos[] = api.get_modules_list();
		String numGrey ="",numLight="",numButton="",numDistanc = "";
		for (int i = 0; i < listaModulos.length; i++) {
			if (listaModulos[i].contains("grey")) {
				numGrey = listaModulos[i].split(":")[1];
			} else if (listaModulos[i].contains("light")) {
				numLight = listaModulos[i].split(":")[1];
			} else if (listaModulos[i].contains("button")) {
				numButton = listaModulos[i].split(":")[1];
			}else if (listaModulos[i].contains("distanc")) {
				numDistanc = listaModulos[i].split(":")[1];
			}
		}

		for (int i = 0; i < matches.size(); i++) {
			if (adelante.matcher(matches.get(i)).matches()) {
				moverAdelante();
			} else if (atras.matcher(matches.get(i)).matches()) {
				moverAtras();
			} else if (izquierda.matcher(matches.get(i)).matches()) {
				moverIzquierda();
			} else if (derecha.matcher(matches.get(i)).matches()) {
				moverDerecha();
			} else if (luz.matcher(matches.get(i)).matches()) {
				if (numLight.equals("")){
					text = "Luz: modulo no conectado".toCharArray();
				}else {
					text = ("Luz: " + api.getAmbientLight(numLight)).toCharArray();
				}
				TextView textview = (TextView) findViewById(R.id.textView2);
				textview.setText(text, 0, text.length);
			} else if (gris.matcher(matches.get(i)).matches()) {
				if (numGrey.equals("")){
					text = "Gris: modulo no conectado".toCharArray();
				}else {
					text = ("Gris: " + api.getGrayScale(numGrey)).toCharArray();
				}
				TextView textview = (TextView) findViewById(R.id.textView2);
				textview.setText(text, 0, text.length);
			} else if (distancia.matcher(matches.get(i)).matches()) {
				if (numDistanc.equals("")){
					text = "Distancia: modulo no conectado".toCharArray();
				}else {
					text = ("Distancia: " + api.getDistance(numDistanc)).toCharArray();
				}
				TextView textview = (TextView) findViewById(R.id.textView2);
				textview.setText(text, 0, text.length);
			} else if (boton.matcher(matches.get(i)).matches()) {
				if (numButton.equals("")){
					text = "Boton: modulo no conectado".toCharArray();
				}else {
					text = ("Boton: " + api.getButton(numButton)).toCharArray();
				}
				TextView textview = (TextView) findViewById(R.id.textView2);
				textview.setText(text, 0, text.length);
			}
		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_dralarel, menu);
		return true;
	}

	/**
	 * Clamp bound for each accelerometer axis before mixing.
	 */
	private static final float MAX = 45.0f;
	
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	/**
	 * Mixes tilt into two motor commands: the left speed from x+y and the right from y-x, each
	 * negative value giving direction flag 1 and its absolute value. For x=-4, y=1: x+y=-3 gives
	 * flag 1 and speed 300; y-x=5 gives flag 0 and speed 500. Speeds are scaled by 100 and capped
	 * at 990, and are sent as float strings such as "300.0".
	 */
	public void onSensorChanged(SensorEvent event) {
		if (acelerometro && event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			float x = event.values[0];
		    float y = event.values[1];
		    int sentidoDer = 0,sentidoIzq = 0;
		    
			if ( x > MAX) x =MAX;
		    else if ( x < -MAX) x=-MAX;
		    
		    if ( y > MAX) y =MAX;
		    else if ( y < -MAX) y=-MAX;
		        
		    // Mix the tilt into left and right motor values; the sign gives the direction
		    float xplusy = x + y;
		    float yminusx = y - x;

		    if ( xplusy < 0 ){
		    	xplusy = Math.abs(xplusy);
		    	sentidoIzq = 1;
		    }
		    if ( yminusx < 0 ){
		    	yminusx = Math.abs(yminusx);
		    	sentidoDer = 1;
		    }    
		    xplusy *= 100;
		    if ( xplusy > 990) xplusy = 990;
		    yminusx *= 100;
		    if ( yminusx > 990) yminusx = 990;
		    
		    api.set2MotorSpeed(sentidoIzq+"",xplusy+"", sentidoDer+"", yminusx+"");
		}
	}
	
	/**
	 * Both motors get the same velocidad; the direction flags pick the move: forward 1/1, back
	 * 0/0, right 1/0, left 0/1.
	 */
	public void moverAdelante() {	
		if (!acelerometro) {
			api.set2MotorSpeed("1",velocidad + "","1",velocidad + "");		
		}
	}

	public void moverAtras() {
		if (!acelerometro) {
			api.set2MotorSpeed("0",velocidad + "","0",velocidad + "");
		}
	}

	public void moverDerecha() {
		if (!acelerometro) {
			api.set2MotorSpeed("1",velocidad + "","0",velocidad + "");
		}
	}

	public void moverIzquierda() {
		if (!acelerometro) {
			api.set2MotorSpeed("0",velocidad + "","1",velocidad + "");
		}
	}

	/**
	 * Skipped in tilt mode, so releasing a drive button cannot override tilt control.
	 */
	public void parar() {
		if (!acelerometro) {
			api.set2MotorSpeed("0", "0","0","0");
		}
	}

	public void setearVelocidad(SeekBar seekbar) {

		// Speed is ten times the slider position, e.g. progress 25 gives 250, while the label
		// shows the raw 25.
		velocidad = 10 * seekbar.getProgress();
		char text[] = ("" + seekbar.getProgress()).toCharArray();
		TextView textview = (TextView) findViewById(R.id.textView2);
		textview.setText(text, 0, text.length);
	}

	public void cambiarEstadoAcelerometro(View v) {
		acelerometro = !acelerometro;
		// Turning on registers for accelerometer events; turning off unregisters and stops both
		// motors, since the last tilt command would otherwise keep them running.
		if(acelerometro){
			Sensor s= mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			mSensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_UI);
		}else{
			mSensorManager.unregisterListener(this);
			api.set2MotorSpeed("0", "0","0","0");
		}
	}

}
