/*
 * Stand-in for the robot's command server, which runs on the robot and isn't here. It speaks the
 * same text lines, one reply line to each request line:
 *   LIST                          -> the modules it was given, e.g. "grey:3,light:5"
 *   CALL <name>:<number> getValue -> that module's value
 *   CALL motors setvel2mtr ...    -> "OK"; the motors are only recorded
 * It prints every line it gets and keeps them in received. Run it alone with
 *   java stubs/RobotServer.java [port] [name:number=value ...]
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RobotServer {

	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, String> modules = new LinkedHashMap<String, String>();
	private final ServerSocket server;
	private final Thread acceptor = new Thread(this::accept);

	/** Listens on port; each module is given as name:number=value. */
	public RobotServer(int port, String... modules) throws IOException {
		for (String module : modules) {
			String[] nameValue = module.split("=", 2);
			this.modules.put(nameValue[0], nameValue[1]);
		}
		server = new ServerSocket(port);
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket client = server.accept();
				Thread handler = new Thread(() -> serve(client));
				handler.setDaemon(true);
				handler.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket client) {
		try (Socket socket = client;
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
			String line;
			while ((line = in.readLine()) != null) {
				System.out.println("robot <- " + line);
				received.add(line);
				out.println(answer(line.trim().split(" +")));
			}
		} catch (IOException e) {
			System.out.println("robot: " + e);
		}
	}

	private String answer(String[] words) {
		if (words[0].equals("LIST")) {
			return String.join(",", modules.keySet());
		}
		if (words[0].equals("CALL") && words.length >= 3) {
			if (words[1].equals("motors") && words[2].equals("setvel2mtr") && words.length == 7) {
				return "OK";
			}
			if (words[2].equals("getValue") && modules.containsKey(words[1])) {
				return modules.get(words[1]);
			}
		}
		return "ERROR " + String.join(" ", words);
	}

	public void close() throws Exception {
		server.close();
		// The port is freed only once the blocked accept has returned.
		acceptor.join();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 2009;
		String[] modules = args.length > 1 ? java.util.Arrays.copyOfRange(args, 1, args.length) : new String[0];
		new RobotServer(port, modules);
		System.out.println("Robot stand-in listening on port " + port);
		Thread.currentThread().join();
	}
}
