package com.dralarel.android4butia;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's link to the robot's command server: each request is one text line on a new TCP
 * connection, answered by one line. Failures are logged and never thrown into the activity.
 */
public class Robot {

	private static final int TIEMPO_MAXIMO = 2000;

	private final String ip;
	private final int puerto;
	// Android forbids network access on the UI thread, so every request runs on this one thread.
	private static final ExecutorService HILO = Executors.newSingleThreadExecutor();

	public Robot(String ip, int puerto) {
		this.ip = ip;
		this.puerto = puerto;
	}

	public String getIp() {
		return ip;
	}

	/** Sends one line and returns the reply line, or null when the robot can't be reached. */
	private String enviar(final String comando) {
		try {
			return HILO.submit(new Callable<String>() {
				public String call() throws Exception {
					try (Socket socket = new Socket()) {
						socket.connect(new InetSocketAddress(ip, puerto), TIEMPO_MAXIMO);
						socket.setSoTimeout(TIEMPO_MAXIMO);
						Writer salida = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
						salida.write(comando + "\n");
						salida.flush();
						return new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
					}
				}
			}).get();
		} catch (Exception e) {
			Log.w("Robot", "Sin respuesta a " + comando, e);
			return null;
		}
	}

	/** The connected modules as "name:number" entries; empty when the robot can't be reached. */
	public String[] get_modules_list() {
		String respuesta = enviar("LIST");
		if (respuesta == null || respuesta.trim().equals("")) {
			return new String[0];
		}
		return respuesta.trim().split(",");
	}

	/** Reads a module's value; -1 when the answer is missing or not a number. */
	private int getValue(String modulo, String numero) {
		String respuesta = enviar("CALL " + modulo + ":" + numero + " getValue");
		try {
			return Integer.parseInt(respuesta.trim());
		} catch (RuntimeException e) {
			Log.w("Robot", "Lectura invalida de " + modulo + ":" + numero + ": " + respuesta);
			return -1;
		}
	}

	public int getGrayScale(String numero) {
		return getValue("grey", numero);
	}

	public int getDistance(String numero) {
		return getValue("distanc", numero);
	}

	public int getAmbientLight(String numero) {
		return getValue("light", numero);
	}

	public int getButton(String numero) {
		return getValue("button", numero);
	}

	public void set2MotorSpeed(String sentidoIzq, String velocidadIzq, String sentidoDer, String velocidadDer) {
		enviar("CALL motors setvel2mtr " + sentidoIzq + " " + velocidadIzq + " " + sentidoDer + " " + velocidadDer);
	}
}
