/*
 * Stand-in for the HaHaLe server, which can't be had here: a small working replacement written
 * from what the app sends and reads (shared/server.md). Plain JDK HTTP server on 127.0.0.1:80
 * (stubs/hosts points api.example and dating-server.example here), state in memory, content
 * from stubs/data.json, pictures from stubs/img/. Request bodies and reply fields go through the
 * app's own CryptUtil.
 */
package stub;

import com.sl.hahale.util.CryptUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HaHaLeServer {

	static final File Dir = new File("stubs");
	private static final Pattern HeadPath = Pattern.compile("img/(nv|nan|zh)/(\\d+)\\.png");
	private static final Pattern AdPath = Pattern.compile("ad/(\\d+)\\.png");

	private static HaHaLeServer instance;

	/** Log-in with an older version than this is offered the download link. */
	public String latestVersion;
	public final List<JSONObject> feedback = new ArrayList<JSONObject>();
	public final List<JSONObject> errorLogs = new ArrayList<JSONObject>();

	private HttpServer http;
	private final JSONObject data;
	private final List<User> users = new ArrayList<User>();
	private final List<Joke> jokes = new ArrayList<Joke>();
	private final List<JSONObject> messages = new ArrayList<JSONObject>();
	private final List<JSONObject> hallMessages = new ArrayList<JSONObject>();
	private final Set<User> hallMembers = new LinkedHashSet<User>();

	static class User {
		int id, leAge = 1, hallJoined;
		String name, password, ask, answer, imgHead = "head.png";
		final List<JSONObject> saves = new ArrayList<JSONObject>();
		final List<User> friends = new ArrayList<User>();
	}

	static class Joke {
		int id, typeID, leCoin, clickNum;
		String title, content;
		final List<JSONObject> comments = new ArrayList<JSONObject>();
	}

	/** Starts the stand-in, once per JVM, or again after stop(), and returns it. */
	public static synchronized HaHaLeServer start() throws IOException, JSONException {
		if (instance == null) {
			instance = new HaHaLeServer();
		}
		if (instance.http == null) {
			instance.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			instance.http.createContext("/", instance::handle);
			instance.http.start();
		}
		return instance;
	}

	/** Takes the server off the network, keeping its state, as a server that is down. */
	public synchronized void stop() {
		http.stop(0);
		http = null;
	}

	private HaHaLeServer() throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(new File(Dir, "data.json").toPath()),
				StandardCharsets.UTF_8));
		latestVersion = data.getString("latestVersion");
		JSONArray list = data.getJSONArray("jokes");
		for (int i = 0; i < list.length(); i++) {
			JSONObject item = list.getJSONObject(i);
			Joke joke = new Joke();
			joke.id = item.getInt("id");
			joke.typeID = item.getInt("typeID");
			joke.leCoin = item.getInt("leCoin");
			joke.clickNum = item.getInt("clickNum");
			joke.title = item.getString("title");
			joke.content = item.getString("content");
			jokes.add(joke);
		}
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		byte[] body = null;
		String type = "application/json; charset=UTF-8";
		try {
			if ("GET".equals(exchange.getRequestMethod())) {
				File picture = picture(path);
				if (picture != null) {
					body = Files.readAllBytes(picture.toPath());
					type = "image/png";
				}
			} else {
				String text = new String(exchange.getRequestBody().readAllBytes(),
						StandardCharsets.UTF_8).trim();
				JSONObject request = text.isEmpty() ? new JSONObject()
						: new JSONObject(CryptUtil.getInstance().decryptAES(text));
				JSONObject reply = reply(path, request);
				if (reply != null) {
					body = reply.toString().getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (JSONException e) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	/** Head pictures by folder (as many as ClientChangeHead counts), head.png, ad pictures. */
	private File picture(String path) throws JSONException {
		if (path.equals("head.png")) {
			return new File(Dir, "img/head.png");
		}
		Matcher head = HeadPath.matcher(path);
		if (head.matches() && Integer.parseInt(head.group(2)) < data.getJSONObject("heads").getInt(head.group(1))) {
			return new File(Dir, "img/" + head.group(1) + ".png");
		}
		Matcher ad = AdPath.matcher(path);
		if (ad.matches() && Integer.parseInt(ad.group(1)) < data.getJSONArray("ads").length()) {
			return new File(Dir, "img/ad.png");
		}
		return null;
	}

	private JSONObject reply(String action, JSONObject req) throws JSONException {
		switch (action) {
		case "ClientHomeServlet":
			return home();
		case "ClientUserServlet":
			return user(req);
		case "ClientXiaohuaKindlist":
			return kindList(req);
		case "ClientXiaohuaDetail":
			return detail(req);
		case "ClientSave":
			return save(req);
		case "ClientXiaohuaComment":
			return comment(req);
		case "ClientSendMess":
			return sendMess(req);
		case "ClientAddFriend":
			return addFriend(req);
		case "ClientChangeHead":
			return changeHead(req);
		case "ClientHahaDating":
			return dating(req);
		case "ClientYoulian":
			return youlian(req);
		case "ClientAbout":
			return new JSONObject().put("about", enc(data.getString("about")));
		case "ClientHelp":
			return new JSONObject().put("help", enc(data.getString("help")));
		case "ClientYijianReback":
			feedback.add(req);
			return info("反馈成功！非常感谢您的支持！");
		case "ClientErrorLog":
			errorLogs.add(req);
			return info("错误日志已收到");
		default:
			return null;
		}
	}

	private JSONObject home() throws JSONException {
		List<Joke> hot = new ArrayList<Joke>(jokes);
		hot.sort((a, b) -> b.clickNum - a.clickNum);
		JSONArray hotArray = new JSONArray();
		for (Joke joke : hot.subList(0, Math.min(data.getInt("hotNum"), hot.size()))) {
			hotArray.put(new JSONObject().put("ID", joke.id).put("typeName", enc(kindName(joke.typeID)))
					.put("title", enc(joke.title)).put("clickNum", joke.clickNum));
		}
		JSONArray kinds = new JSONArray();
		JSONArray kindData = data.getJSONArray("kinds");
		for (int i = 0; i < kindData.length(); i++) {
			JSONObject kind = kindData.getJSONObject(i);
			kinds.put(new JSONObject().put("typeName", enc(kind.getString("typeName")))
					.put("typeID", kind.getInt("typeID")));
		}
		JSONArray ads = new JSONArray();
		JSONArray adData = data.getJSONArray("ads");
		for (int i = 0; i < adData.length(); i++) {
			JSONObject ad = adData.getJSONObject(i);
			ads.put(new JSONObject().put("url", enc(ad.getString("url")))
					.put("scrollTime", ad.getInt("scrollTime")).put("adUrl", enc(ad.getString("adUrl"))));
		}
		return new JSONObject().put("hot", hotArray).put("kind", kinds).put("ad", ads)
				.put("shangwu", data.getString("shangwu"));
	}

	private JSONObject user(JSONObject req) throws JSONException {
		int action = req.getInt("action");
		if (action == 0) {
			if (isOlder(req.getString("version"), latestVersion)) {
				return new JSONObject().put("isSucc", 2).put("info", "哈哈乐有新版本" + latestVersion + "，请下载更新")
						.put("link", data.getString("downloadLink"));
			}
			User user = userByName(req.getString("userName"));
			if (user == null || !user.password.equals(req.getString("password"))) {
				return new JSONObject().put("isSucc", 0).put("info", "账户名或密码错误！");
			}
			return new JSONObject().put("isSucc", 1).put("info", "登录成功！").put("userID", user.id)
					.put("isShowChargeContent", false);
		}
		if (action == 1) {
			if (userByName(req.getString("userName")) != null) {
				return new JSONObject().put("isSucc", 0).put("info", "该账户名已被注册！");
			}
			User user = new User();
			user.id = users.size() + 1;
			user.name = req.getString("userName");
			user.password = req.getString("password");
			user.ask = req.getString("ask1");
			user.answer = req.getString("answer1");
			users.add(user);
			return new JSONObject().put("isSucc", 1).put("info", "注册成功！").put("userID", user.id);
		}
		if (action == 9) {
			User user = userByName(req.getString("userName"));
			if (user == null || !user.ask.equals(req.getString("miti_ask_1"))
					|| !user.answer.equals(req.getString("miti_answer_1"))) {
				return new JSONObject().put("getSucc", 0).put("info", "账户名或密码提示问题不正确！");
			}
			return new JSONObject().put("getSucc", 1).put("userName", user.name).put("password", user.password);
		}
		User user = userById(req.getInt("userID"));
		if (user == null) {
			return info("用户不存在！");
		}
		switch (action) {
		case 2:
			return new JSONObject().put("imgHead", user.imgHead).put("userName", enc(user.name))
					.put("leAge", user.leAge)
					.put("save", user.saves.isEmpty() ? JSONObject.NULL : encList("save", saveRows(user)));
		case 3:
			return new JSONObject().put("save", encList("save", saveRows(user)));
		case 6:
			chosen(user.saves, req).clear();
			break;
		case 7:
			messages.removeAll(chosen(messagesTo(user), req));
			break;
		case 8:
			chosen(user.friends, req).clear();
			break;
		default:
			return null;
		}
		return info("删除成功！");
	}

	/** The rows a delete names: delType 1 the one at index (as listed), 2 all of them. */
	private static <T> List<T> chosen(List<T> rows, JSONObject req) throws JSONException {
		int index = req.optInt("index");
		return req.getInt("delType") == 1 ? rows.subList(index, index + 1) : rows;
	}

	private JSONArray saveRows(User user) throws JSONException {
		JSONArray rows = new JSONArray();
		for (JSONObject save : user.saves) {
			Joke joke = jokeById(save.getInt("detailId"));
			rows.put(new JSONObject().put("typeName", enc(kindName(joke.typeID))).put("title", enc(joke.title))
					.put("clickNum", joke.clickNum).put("typeID", save.getInt("typeID"))
					.put("detailId", joke.id).put("from", save.getInt("from")));
		}
		return rows;
	}

	private JSONObject kindList(JSONObject req) throws JSONException {
		int typeID = req.getInt("typeID");
		List<Joke> kind = new ArrayList<Joke>();
		for (Joke joke : jokes) {
			if (joke.typeID == typeID) {
				kind.add(joke);
			}
		}
		int per = data.getInt("perPageNum");
		JSONArray list = new JSONArray();
		for (Joke joke : page(kind, req.getInt("page"), per)) {
			list.put(new JSONObject().put("title", enc(joke.title)).put("clickNum", joke.clickNum)
					.put("leCoin", joke.leCoin).put("detailID", joke.id));
		}
		return new JSONObject().put("title", enc(kindName(typeID))).put("totalPage", (kind.size() + per - 1) / per)
				.put("perPageNum", per).put("mTotalNum", kind.size()).put("list", list);
	}

	private JSONObject detail(JSONObject req) throws JSONException {
		Joke joke = jokeById(req.getInt("detailId"));
		if (joke == null) {
			return new JSONObject();
		}
		joke.clickNum++;
		return new JSONObject().put("title", enc(joke.title)).put("content", enc(joke.content))
				.put("commentNum", joke.comments.size()).put("saveNum", saveNum(joke));
	}

	private int saveNum(Joke joke) throws JSONException {
		int num = 0;
		for (User user : users) {
			for (JSONObject save : user.saves) {
				num += save.getInt("detailId") == joke.id ? 1 : 0;
			}
		}
		return num;
	}

	private JSONObject save(JSONObject req) throws JSONException {
		User user = userById(req.getInt("userID"));
		Joke joke = jokeById(req.getInt("detailId"));
		if (user == null || joke == null) {
			return new JSONObject().put("succState", 0).put("succInfo", "收藏失败！");
		}
		for (JSONObject save : user.saves) {
			if (save.getInt("detailId") == joke.id) {
				return new JSONObject().put("succState", 2).put("succInfo", "您已经收藏过了！");
			}
		}
		user.saves.add(new JSONObject().put("detailId", joke.id).put("typeID", req.getInt("typeID"))
				.put("from", req.getInt("from")));
		return new JSONObject().put("succState", 1).put("succInfo", "收藏成功！");
	}

	private JSONObject comment(JSONObject req) throws JSONException {
		Joke joke = jokeById(req.getInt("detailId"));
		if (joke == null) {
			return info("笑话不存在！");
		}
		if (req.getInt("action") == 1) {
			User user = userById(req.getInt("userID"));
			joke.comments.add(new JSONObject().put("userID", user.id).put("userName", user.name)
					.put("time", now()).put("commentI", req.getString("comment")));
			return info("评论成功！");
		}
		return new JSONObject().put("comment", encList("comment", new JSONArray(joke.comments)));
	}

	private JSONObject sendMess(JSONObject req) throws JSONException {
		if (req.getInt("action") == 1) {
			User to = userById(req.getInt("to_userID"));
			User from = userById(req.getInt("my_userID"));
			if (to == null || from == null) {
				return info("用户不存在！");
			}
			messages.add(new JSONObject().put("to_userID", to.id).put("from_userID", from.id)
					.put("userName", from.name).put("time", now()).put("content", req.getString("content")));
			return info("发送成功！");
		}
		return new JSONObject().put("message", encList("message", new JSONArray(messagesTo(userById(req.getInt("userID"))))));
	}

	private List<JSONObject> messagesTo(User user) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject message : messages) {
			if (user != null && message.getInt("to_userID") == user.id) {
				list.add(message);
			}
		}
		return list;
	}

	private JSONObject addFriend(JSONObject req) throws JSONException {
		if (req.getInt("action") == 1) {
			User me = userById(req.getInt("my_userID"));
			User ta = userById(req.getInt("ta_userID"));
			if (me == null || ta == null) {
				return info("用户不存在！");
			}
			if (me.friends.contains(ta)) {
				return info("Ta已经是您的好友了！");
			}
			me.friends.add(ta);
			return info("添加好友成功！");
		}
		JSONArray rows = new JSONArray();
		for (User friend : userById(req.getInt("userID")).friends) {
			rows.put(friendRow(friend));
		}
		return new JSONObject().put("friend", encList("friend", rows));
	}

	private JSONObject changeHead(JSONObject req) throws JSONException {
		JSONObject heads = data.getJSONObject("heads");
		if (req.getInt("action") == 1) {
			return new JSONObject().put("nvHead_num", heads.getInt("nv")).put("nanHead_num", heads.getInt("nan"))
					.put("zhHead_num", heads.getInt("zh"));
		}
		userById(req.getInt("userID")).imgHead = req.getString("img_head_url");
		return info("更换头像成功！");
	}

	private JSONObject dating(JSONObject req) throws JSONException {
		User user = userById(req.getInt("userID"));
		if (user == null) {
			return info("用户不存在！");
		}
		switch (req.getInt("action")) {
		case 0:
			hallMembers.add(user);
			user.hallJoined = hallMessages.size();
			return info("欢迎进入哈哈大厅！");
		case 1:
			int from = Math.min(user.hallJoined + req.getInt("maxMessNum"), hallMessages.size());
			JSONArray mess = new JSONArray(hallMessages.subList(from, hallMessages.size()));
			JSONArray members = new JSONArray();
			for (User member : hallMembers) {
				members.put(friendRow(member));
			}
			JSONArray gonggao = new JSONArray();
			JSONArray notices = data.getJSONArray("notices");
			for (int i = 0; i < notices.length(); i++) {
				gonggao.put(new JSONObject().put("gao" + i, enc(notices.getJSONObject(i).getString("text")))
						.put("gao_link" + i, enc(notices.getJSONObject(i).getString("link"))));
			}
			return new JSONObject().put("all_mess", mess).put("all_users", members)
					.put("message", encList("message", new JSONArray(messagesTo(user)))).put("gonggao", gonggao);
		case 2:
			hallMembers.remove(user);
			return info("您已离开哈哈大厅！");
		case 3:
			hallMessages.add(new JSONObject().put("userName", user.name).put("time", now())
					.put("content", req.getString("mess")));
			return info("发表成功！");
		default:
			return null;
		}
	}

	private JSONObject youlian(JSONObject req) throws JSONException {
		JSONArray links = data.getJSONArray("links");
		List<JSONObject> all = new ArrayList<JSONObject>();
		for (int i = 0; i < links.length(); i++) {
			all.add(links.getJSONObject(i));
		}
		int per = data.getInt("perPageNum");
		return new JSONObject().put("totalPage", (all.size() + per - 1) / per).put("perPageNum", per)
				.put("mTotalNum", all.size()).put("links", new JSONArray(page(all, req.getInt("page"), per)));
	}

	private static <T> List<T> page(List<T> all, int page, int per) {
		int from = Math.min((page - 1) * per, all.size());
		return all.subList(from, Math.min(from + per, all.size()));
	}

	private static JSONObject friendRow(User user) throws JSONException {
		return new JSONObject().put("ta_userID", user.id).put("ta_userName", user.name).put("leAge", user.leAge)
				.put("imgHead", user.imgHead).put("saveNum", user.saves.size());
	}

	private User userByName(String name) {
		for (User user : users) {
			if (user.name.equals(name)) {
				return user;
			}
		}
		return null;
	}

	private User userById(int id) {
		return id >= 1 && id <= users.size() ? users.get(id - 1) : null;
	}

	private Joke jokeById(int id) {
		for (Joke joke : jokes) {
			if (joke.id == id) {
				return joke;
			}
		}
		return null;
	}

	private String kindName(int typeID) throws JSONException {
		JSONArray kinds = data.getJSONArray("kinds");
		for (int i = 0; i < kinds.length(); i++) {
			if (kinds.getJSONObject(i).getInt("typeID") == typeID) {
				return kinds.getJSONObject(i).getString("typeName");
			}
		}
		return "";
	}

	/** True when version a is older than b, comparing dotted numbers. */
	static boolean isOlder(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? Integer.parseInt(x[i]) : 0, q = i < y.length ? Integer.parseInt(y[i]) : 0;
			if (p != q) {
				return p < q;
			}
		}
		return false;
	}

	private static String encList(String key, JSONArray rows) throws JSONException {
		return enc(new JSONObject().put(key, rows).toString());
	}

	private static String enc(String text) {
		return CryptUtil.getInstance().encryptAES(text);
	}

	private static JSONObject info(String text) throws JSONException {
		return new JSONObject().put("info", text);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
