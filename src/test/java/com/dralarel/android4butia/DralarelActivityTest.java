/*
 * Exercises DralarelActivity under Robolectric against a local RobotServer on port 2009 that
 * records every line it receives. Each test types an address, touches Aceptar, then drives the
 * screen with touches, clicks, accelerometer events or speech results. It then checks the last
 * command the server recorded or the text shown. setUp starts the server before building the
 * activity, and tearDown closes it so the next test can bind the same port.
 */
package com.dralarel.android4butia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowVideoView;

import stubs.RobotServer;

@RunWith(RobolectricTestRunner.class)
public class DralarelActivityTest {

	/**
	 * Prefix of every motor command. Four words follow: left direction, left speed, right
	 * direction, right speed.
	 */
	private static final String MOTORES = "CALL motors setvel2mtr ";
	private static final String NO_CONECTADO = "modulo no conectado";

	private RobotServer robot;
	private ActivityController<DralarelActivity> controlador;
	private DralarelActivity activity;

	@Before
	public void setUp() throws Exception {
		// With these modules, LIST is answered "grey:3,distanc:2,light:5,button:1", and "CALL
		// grey:3 getValue" is answered "120".
		robot = new RobotServer(2009, "grey:3=120", "distanc:2=45", "light:5=800", "button:1=1");
		controlador = Robolectric.buildActivity(DralarelActivity.class).setup();
		activity = controlador.get();
	}

	@After
	public void tearDown() throws Exception {
		// close joins the accept thread, so port 2009 is free again before the next setUp binds
		// it.
		robot.close();
	}

	private void conectar(String puerto, String ruta) {
		((EditText) activity.findViewById(R.id.editText1)).setText("127.0.0.1");
		((EditText) activity.findViewById(R.id.urlPuerto)).setText(puerto);
		((EditText) activity.findViewById(R.id.urlVideo)).setText(ruta);
		// The connect button reacts to a touch-down event, not to a click, so a click here would
		// not connect.
		tocar(R.id.Aceptar, MotionEvent.ACTION_DOWN);
	}

	private void tocar(int id, int accion) {
		// Down time, event time, x, y and meta state are all 0; only the action matters to the
		// views.
		activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, accion, 0, 0, 0));
	}

	private void clic(int id) {
		activity.findViewById(id).performClick();
	}

	private String texto(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String ultimo() {
		// The server adds a line before replying, and Robot.enviar waits for that reply. A command
		// sent through Robot is therefore already listed when the call returns.
		return robot.received.get(robot.received.size() - 1);
	}

	private ShadowSensorManager sensores() {
		return shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
	}

	private void inclinar(float x, float y) {
		// Only x and y vary; z stays at 9.8, as with the phone lying flat.
		sensores().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] {x, y, 9.8f}).setTimestamp(1).build());
	}

	@Test
	public void conectarMuestraControlesYSinVideoNoHayCamara() {
		conectar("8554", "");
		assertNotNull(activity.findViewById(R.id.button1));
		assertFalse(activity.findViewById(R.id.verCamara).isEnabled());
		assertEquals("Sin Camara", texto(R.id.verCamara));
	}

	@Test
	public void botonesDeDireccionMuevenYAlSoltarParan() {
		conectar("", "");
		int[] botones = {R.id.button1, R.id.button2, R.id.Button01, R.id.Button02};
		// With the speed bar untouched every speed is 0, so each pair differs only in its
		// direction flags.
		String[] sentidos = {"1 0 1 0", "0 0 1 0", "1 0 0 0", "0 0 0 0"};
		for (int i = 0; i < botones.length; i++) {
			tocar(botones[i], MotionEvent.ACTION_DOWN);
			assertEquals(MOTORES + sentidos[i], ultimo());
			tocar(botones[i], MotionEvent.ACTION_UP);
			assertEquals(MOTORES + "0 0 0 0", ultimo());
		}
	}

	@Test
	public void barraFijaLaVelocidad() {
		conectar("", "");
		((SeekBar) activity.findViewById(R.id.seekBar1)).setProgress(50);
		assertEquals("50", texto(R.id.textView2));
		tocar(R.id.button1, MotionEvent.ACTION_DOWN);
		// A bar at 50 sends speed 500 on both sides.
		assertEquals(MOTORES + "1 500 1 500", ultimo());
	}

	@Test
	public void inclinacionMezclaYLimitaLosMotores() {
		conectar("", "");
		clic(R.id.toggleButton1);
		inclinar(-5, 2);
		assertEquals(MOTORES + "1 300.0 0 700.0", ultimo());
		inclinar(40, 30);
		// Tilt (40, 30) is far enough that both sides stop at 990.
		assertEquals(MOTORES + "0 990.0 1 990.0", ultimo());
		int recibidos = robot.received.size();
		tocar(R.id.button1, MotionEvent.ACTION_DOWN);
		// With tilt control on, touching a direction button sends nothing.
		assertEquals(recibidos, robot.received.size());
		controlador.pause();
		assertFalse(sensores().hasListener(activity));
		// Pausing both unregisters the listener and stops the motors, so the robot never keeps
		// moving unseen.
		assertEquals(MOTORES + "0 0 0 0", ultimo());
		controlador.resume();
		inclinar(0, 2);
		assertEquals(MOTORES + "0 200.0 0 200.0", ultimo());
		clic(R.id.toggleButton1);
		assertEquals(MOTORES + "0 0 0 0", ultimo());
		assertFalse(sensores().hasListener(activity));
	}

	@Test
	public void recrearConservaRobotCamaraEInclinacion() {
		conectar("8554", "video");
		clic(R.id.toggleButton1);
		// After recreation the new activity must still hold the robot, the camera address and tilt
		// mode, with exactly one listener registered.
		activity = controlador.recreate().get();
		assertTrue(activity.findViewById(R.id.verCamara).isEnabled());
		inclinar(0, 2);
		assertEquals(MOTORES + "0 200.0 0 200.0", ultimo());
		assertEquals(1, sensores().getListeners().size());
	}

	@Test
	public void vozEjecutaLasPalabrasExactas() {
		ResolveInfo reconocedor = new ResolveInfo();
		reconocedor.activityInfo = new ActivityInfo();
		reconocedor.activityInfo.packageName = "voz";
		reconocedor.activityInfo.name = "Reconocedor";
		// Without a resolvable speech activity the voice button is disabled, as
		// sinReconocedorLaVozSeDesactiva checks.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), reconocedor);
		conectar("", "");
		clic(R.id.button3);
		IntentForResult pedido = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, pedido.intent.getAction());

		Intent resultado = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList("ir adelante", "derecha")));
		shadowOf(activity).receiveResult(pedido.intent, Activity.RESULT_OK, resultado);
		assertEquals("[ir adelante, derecha]", texto(R.id.textView2));
		assertEquals(MOTORES + "1 0 0 0", ultimo());
		// "ir adelante" is not an exact command word, so forward is never sent; only "derecha"
		// moves the motors.
		assertFalse(robot.received.contains(MOTORES + "1 0 1 0"));

		resultado.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList("gris", "boton")));
		shadowOf(activity).receiveResult(pedido.intent, Activity.RESULT_OK, resultado);
		// "gris" reads the grey module at the number LIST gave, 3. "boton" then shows the button
		// reading, 1.
		assertTrue(robot.received.contains("CALL grey:3 getValue"));
		assertEquals("Boton: 1", texto(R.id.textView2));
	}

	@Test
	public void sinReconocedorLaVozSeDesactiva() {
		conectar("", "");
		assertFalse(activity.findViewById(R.id.button3).isEnabled());
		assertEquals("No hay reconocedor de voz", texto(R.id.button3));
	}

	@Test
	public void sensoresMuestranLecturasYVuelven() {
		conectar("", "");
		clic(R.id.button4);
		assertEquals("120", texto(R.id.grises));
		assertEquals("45", texto(R.id.distancia));
		assertEquals("800", texto(R.id.luz));
		assertEquals("1", texto(R.id.boton));
		clic(R.id.btnReiniciarValores);
		// One LIST is sent on opening the sensor screen and one on reset, so there are two.
		assertEquals(2, robot.received.stream().filter("LIST"::equals).count());
		clic(R.id.btnVolver);
		assertNotNull(activity.findViewById(R.id.button1));
	}

	@Test
	public void camaraReproduceElVideoDelRobot() {
		conectar("8554", "video");
		assertTrue(activity.findViewById(R.id.verCamara).isEnabled());
		clic(R.id.verCamara);
		ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.videoView1));
		assertEquals("rtsp://127.0.0.1:8554/video", video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		clic(R.id.acelerometroVideo);
		inclinar(0, 2);
		assertEquals(MOTORES + "0 200.0 0 200.0", ultimo());
		clic(R.id.camaraVolver);
		assertTrue(activity.findViewById(R.id.verCamara).isEnabled());
	}

	@Test
	public void menuTieneAjustes() {
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals("Ajustes", menu.findItem(R.id.menu_settings).getTitle());
	}

	@Test
	public void sinServidorLaAppSigueYNoHayModulos() throws Exception {
		// With the server closed, every connect is refused. Robot logs it and returns null or an
		// empty list, and the app keeps running.
		robot.close();
		conectar("", "");
		tocar(R.id.button1, MotionEvent.ACTION_DOWN);
		clic(R.id.button4);
		assertEquals(NO_CONECTADO, texto(R.id.grises));
		assertEquals(NO_CONECTADO, texto(R.id.boton));
	}

	@Test
	public void lecturaIlegibleDaMenosUno() throws Exception {
		robot.close();
		// "oscuro" is not an integer, so Robot.getValue's parse fails and the screen shows -1.
		robot = new RobotServer(2009, "grey:3=oscuro");
		conectar("", "");
		clic(R.id.button4);
		assertEquals("-1", texto(R.id.grises));
	}
}
