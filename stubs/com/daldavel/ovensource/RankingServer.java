/*
 * Answers POSTed JSON with result 100 or a refusal of 200. A score insert keeps the higher of the
 * old and new scores. A ranking request filters players by type and sorts them by score
 * descending, then uid. It returns up to cnt rows from offset, and the asker's rank as one plus
 * the count of higher scores among the filtered players.
 */
package com.daldavel.ovensource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the game's ranking server (main.php), which is not part of this project.
 * It serves the players of stubs/players.tsv on 127.0.0.1 and computes each answer from them.
 */
public class RankingServer {
	static class Player {
		String uid, username, country;
		int score;
		List<String> friends;
	}

	private final Map<String, Player> players = new LinkedHashMap<>();
	private final HttpServer server;

	private RankingServer() throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/players.tsv"))) {
			if (line.startsWith("#")) continue;
			String[] f = line.split("\t", -1);
			Player p = new Player();
			p.uid = f[0];
			p.username = f[1];
			p.country = f[2];
			p.score = Integer.parseInt(f[3]);
			p.friends = f[4].isEmpty() ? List.of() : Arrays.asList(f[4].split(","));
			players.put(p.uid, p);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/game/ranking/main.php", this::handle);
		server.start();
	}

	public static RankingServer start() throws IOException {
		return new RankingServer();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/game/ranking/main.php";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		JSONObject answer;
		try {
			answer = answer(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		} catch (Exception e) {
			answer = refusal("bad request: " + e.getMessage());
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private synchronized JSONObject answer(JSONObject request) throws Exception {
		String type = request.optString("type");
		if (type.equals("REQ_INSERTSCORE")) {
			JSONObject data;
			try {
				data = new JSONObject(decrypt(request.getString("data")));
			} catch (Exception e) {
				return refusal("data does not decrypt or parse: " + e.getMessage());
			}
			Player p = players.get(data.optString("uid"));
			if (p == null) return refusal("unknown uid");
			p.score = Math.max(p.score, data.getInt("score"));
			return new JSONObject().put("result", 100).put("detail", "score saved, best " + p.score);
		}
		if (!type.matches("REQ_GET_(TOTAL|INTERNAL|HUB_FRIENDS)_RANKING")) return refusal("unknown type " + type);
		Player me = players.get(request.optString("uid"));
		if (me == null) return refusal("unknown uid");
		List<Player> list = new ArrayList<>();
		for (Player p : players.values()) {
			if (type.equals("REQ_GET_TOTAL_RANKING")
					|| type.equals("REQ_GET_INTERNAL_RANKING") && p.country.equals(me.country)
					|| type.equals("REQ_GET_HUB_FRIENDS_RANKING") && (p == me || me.friends.contains(p.uid))) {
				list.add(p);
			}
		}
		list.sort(Comparator.comparingInt((Player p) -> -p.score).thenComparing(p -> p.uid));
		int offset = request.getInt("offset");
		int end = Math.min(list.size(), offset + request.getInt("cnt"));
		JSONArray ranklist = new JSONArray();
		for (Player p : list.subList(Math.min(offset, end), end)) {
			ranklist.put(new JSONObject().put("score", p.score).put("username", p.username)
					.put("userid", p.uid).put("country", p.country));
		}
		int userrank = 1;
		for (Player p : list) {
			if (p.score > me.score) userrank++;
		}
		return new JSONObject().put("result", 100).put("detail", "ok").put("ranklist", ranklist)
				.put("ranklistsize", ranklist.length()).put("userrank", userrank)
				.put("username", me.username).put("userscore", me.score).put("country", me.country);
	}

	private static JSONObject refusal(String detail) {
		return new JSONObject(Map.of("result", 200, "detail", String.valueOf(detail)));
	}

	private static String decrypt(String hex) throws Exception {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MCrypt.SecretKey.getBytes("UTF-8"), "AES"),
				new IvParameterSpec(MCrypt.iv.getBytes("UTF-8")));
		byte[] plain = cipher.doFinal(bytes);
		int n = plain.length;
		while (n > 0 && plain[n - 1] == 0) n--;
		return new String(plain, 0, n, StandardCharsets.UTF_8);
	}
}
