package host;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in acquirer host (the payment service is not here): a TCP server on the loopback address that
 * reads lenHi lenLo body and answers lenHi lenLo body, computed from the request and the accounts it
 * keeps. Bodies are "OP|field|..." requests and "code|field|..." answers; code 00 approves.
 */
public class AcquirerHost implements AutoCloseable {

	private final ServerSocket server;
	private final Map<String, Long> accounts = new HashMap<>();
	private final Map<Integer, String> consumes = new HashMap<>();
	private int trace;
	private int batch;
	private int settledCount;
	private long settledTotal;
	private int records;

	public AcquirerHost() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::serve, "acquirer-host");
		thread.setDaemon(true);
		thread.start();
	}

	public String ip() {
		return server.getInetAddress().getHostAddress();
	}

	public int port() {
		return server.getLocalPort();
	}

	public synchronized AcquirerHost openAccount(String pan, long balance) {
		accounts.put(pan, balance);
		return this;
	}

	public synchronized long balance(String pan) {
		return accounts.get(pan);
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	private void serve() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] body = new byte[in.readUnsignedShort()];
				in.readFully(body);
				byte[] answer = answer(new String(body, StandardCharsets.US_ASCII)).getBytes(StandardCharsets.US_ASCII);
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				out.writeShort(answer.length);
				out.write(answer);
				out.flush();
			} catch (IOException e) {
				// the connection or the server closed
			}
		}
	}

	synchronized String answer(String request) {
		String[] field = request.split("\\|");
		switch (field[0]) {
			case "SIGNIN":
				return "00|" + six(++batch);
			case "SETTLE":
				String settled = "00|" + settledCount + "|" + twelve(settledTotal);
				settledCount = 0;
				settledTotal = 0;
				return settled;
			case "ONLINE":
				return "00|" + ++records;
			default:
				break;
		}
		Long balance = field.length > 1 ? accounts.get(field[1]) : null;
		if (balance == null) {
			return "14";
		}
		switch (field[0]) {
			case "BALANCE":
				return "00|" + twelve(balance);
			case "CONSUME":
				long amount = Long.parseLong(field[2]);
				if (amount > balance) {
					return "51|" + twelve(balance);
				}
				accounts.put(field[1], balance - amount);
				consumes.put(++trace, field[1] + "|" + amount);
				settledCount++;
				settledTotal += amount;
				return "00|" + six(trace) + "|" + twelve(balance - amount);
			case "REPEAL":
				int original = Integer.parseInt(field[2]);
				String consume = consumes.remove(original);
				if (consume == null || !consume.startsWith(field[1] + "|")) {
					return "25";
				}
				long refund = Long.parseLong(consume.substring(consume.indexOf('|') + 1));
				accounts.put(field[1], balance + refund);
				settledCount--;
				settledTotal -= refund;
				return "00|" + six(original) + "|" + twelve(balance + refund);
			default:
				return "30";
		}
	}

	private static String six(long value) {
		return String.format("%06d", value);
	}

	private static String twelve(long value) {
		return String.format("%012d", value);
	}
}
