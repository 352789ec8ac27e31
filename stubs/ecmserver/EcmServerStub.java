package ecmserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import fi.iki.elonen.NanoHTTPD;

/**
 * ECM服务器的替身（stub），代替真实的ECM服务器，供测试和示例在本机运行。
 * 用户和应用（文件类型树）来自 stubs/ecm-server.json，文档和文件只保存在内存中，
 * 文件只记录名称、序号和大小。查询时的切片（isSlice）和水印印章（isStampCheck）不做。
 */
public class EcmServerStub extends NanoHTTPD {

	private final JSONObject users;

	private final JSONObject applications;

	private final Set<String> tokens = new HashSet<String>();

	/**
	 * 文档：scanId、app、index、files
	 */
	private final List<JSONObject> documents = new ArrayList<JSONObject>();

	private final SecureRandom random = new SecureRandom();

	private int nextId = 1;

	/**
	 * 构造方法，端口为0时由系统分配空闲端口
	 * 
	 * @param port
	 */
	public EcmServerStub(int port) throws IOException {
		super("127.0.0.1", port);
		JSONObject config = JSON.parseObject(new String(Files.readAllBytes(Paths
				.get("stubs/ecm-server.json")), "UTF-8"));
		users = config.getJSONObject("users");
		applications = config.getJSONObject("applications");
	}

	/**
	 * 在127.0.0.1的指定端口启动
	 * 
	 * @param args 端口
	 */
	public static void main(String[] args) throws IOException {
		EcmServerStub server = new EcmServerStub(Integer.parseInt(args[0]));
		server.start(SOCKET_READ_TIMEOUT, false);
		System.out.println("ECM server stub: http://127.0.0.1:" + server.getListeningPort());
	}

	@Override
	public synchronized Response serve(IHTTPSession session) {
		Map<String, String> files = new HashMap<String, String>();
		try {
			session.parseBody(files);
		} catch (Exception e) {
			return json(Response.Status.BAD_REQUEST, result("400", e.toString()));
		}
		Map<String, String> parms = session.getParms();
		String uri = session.getUri();
		if (uri.equals("/ecm-management/login")) {
			return login(parms.get("username"), parms.get("password"));
		}
		if (!tokens.contains(session.getHeaders().get("authorization"))) {
			return json(Response.Status.UNAUTHORIZED, result("401", "未登录"));
		}
		if (uri.equals("/ecm-management/document/init")) {
			return init(JSON.parseArray(parms.get("para")));
		}
		if (uri.equals("/ecm-capture/file/last/ordernum")) {
			return text(lastOrderNum(find(parms.get("scanId"), parms.get("tn")),
					parms.get("fileCode")));
		}
		if (uri.equals("/ecm-capture/uploadfile")) {
			return text(upload(parms, files));
		}
		JSONObject para = JSON.parseObject(parms.get("jsonPara"));
		if (!applications.containsKey(para.getString("outCode"))) {
			return json(Response.Status.OK, result("404", "应用不存在:" + para.getString("outCode")));
		}
		if (uri.equals("/ecm-imagevw/executeQuery")) {
			return query(select(para, false));
		}
		if (uri.equals("/ecm-imagevw/executeQueryByPrimaryKeys")) {
			return query(select(para, true));
		}
		if (uri.equals("/ecm-imagevw/executeDel")) {
			return delete(select(para, false), para.getString("ids"));
		}
		return json(Response.Status.NOT_FOUND, result("404", uri));
	}

	private Response login(String username, String password) {
		String known = users.getString(username);
		if (known == null || !known.equals(password)) {
			return json(Response.Status.OK, result("401", "用户名或密码错误"));
		}
		StringBuilder token = new StringBuilder();
		for (int i = 0; i < 32; i++) {
			token.append((char) ('a' + random.nextInt(26)));
		}
		tokens.add(token.toString());
		JSONObject answer = result("200", "登录成功");
		answer.put("data", new JSONObject().fluentPut("Authorization", token.toString()));
		return json(Response.Status.OK, answer);
	}

	/**
	 * 保存索引：按应用和索引找到或新建文档，返回应用的文件类型根节点
	 */
	private Response init(JSONArray para) {
		JSONArray data = new JSONArray();
		for (int i = 0; i < para.size(); i++) {
			String app = para.getJSONObject(i).getString("top_outsystem_code");
			JSONObject index = para.getJSONObject(i).getJSONObject("index");
			JSONObject application = applications.getJSONObject(app);
			if (application == null) {
				return json(Response.Status.OK, result("404", "应用不存在:" + app));
			}
			JSONObject document = null;
			for (JSONObject d : documents) {
				if (d.getString("app").equals(app) && d.getJSONObject("index").equals(index)) {
					document = d;
				}
			}
			if (document == null) {
				document = new JSONObject().fluentPut("scanId", String.valueOf(nextId++))
						.fluentPut("app", app).fluentPut("index", index)
						.fluentPut("files", new JSONArray());
				documents.add(document);
			}
			JSONObject node = (JSONObject) application.getJSONObject("root").clone();
			node.put("scanId", document.getString("scanId"));
			node.put("tn", application.getString("table"));
			data.add(node);
		}
		JSONObject answer = result("200", "OK");
		answer.put("data", data);
		return json(Response.Status.OK, answer);
	}

	/**
	 * 按scanId找文档，tn须是其应用的表名
	 */
	private JSONObject find(String scanId, String tn) {
		for (JSONObject d : documents) {
			if (d.getString("scanId").equals(scanId)
					&& applications.getJSONObject(d.getString("app")).getString("table").equals(tn)) {
				return d;
			}
		}
		return null;
	}

	private int lastOrderNum(JSONObject document, String fileCode) {
		int max = 0;
		if (document != null) {
			for (Object f : document.getJSONArray("files")) {
				JSONObject file = (JSONObject) f;
				if (file.getString("fileCode").equals(fileCode)) {
					max = Math.max(max, file.getIntValue("orderNum"));
				}
			}
		}
		return max;
	}

	private int upload(Map<String, String> parms, Map<String, String> files) {
		JSONObject document = find(parms.get("scanId"), parms.get("tn"));
		if (document == null || !files.containsKey("file")) {
			return 0;
		}
		// NanoHTTPD给第一个之后的文件部分编号，缩略图以thumbnail1到达
		String thumbnail = files.get("thumbnail1");
		document.getJSONArray("files").add(new JSONObject()
				.fluentPut("id", String.valueOf(nextId++))
				.fluentPut("fileCode", parms.get("fileCode"))
				.fluentPut("outCode", parms.get("outCode"))
				.fluentPut("fileName", parms.get("file"))
				.fluentPut("orderNum", Integer.parseInt(parms.get("lastOrderNum")) + 1)
				.fluentPut("size", new File(files.get("file")).length())
				.fluentPut("thumbnailSize", thumbnail == null ? 0 : new File(thumbnail).length()));
		return 1;
	}

	/**
	 * 找应用outCode的文档：按索引时索引含有所给的每一项，否则索引的某个值是docId
	 */
	private List<JSONObject> select(JSONObject para, boolean byIndex) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject d : documents) {
			JSONObject index = d.getJSONObject("index");
			if (d.getString("app").equals(para.getString("outCode"))
					&& (byIndex ? index.entrySet().containsAll(para.getJSONObject("index").entrySet())
							: index.containsValue(para.getString("docId")))) {
				found.add(d);
			}
		}
		return found;
	}

	private Response query(List<JSONObject> found) {
		List<JSONObject> files = new ArrayList<JSONObject>();
		for (JSONObject d : found) {
			files.addAll(d.getJSONArray("files").toJavaList(JSONObject.class));
		}
		files.sort(Comparator.comparing((JSONObject f) -> f.getString("fileCode"))
				.thenComparingInt(f -> f.getIntValue("orderNum")));
		JSONObject answer = result("200", "查询到" + files.size() + "个文件");
		answer.put("data", files);
		return json(Response.Status.OK, answer);
	}

	private Response delete(List<JSONObject> found, String ids) {
		List<String> idList = ids == null || ids.isEmpty() ? null : Arrays.asList(ids.split(","));
		int removed = 0;
		for (JSONObject d : found) {
			JSONArray files = d.getJSONArray("files");
			int before = files.size();
			files.removeIf(f -> idList == null || idList.contains(((JSONObject) f).getString("id")));
			removed += before - files.size();
		}
		return json(Response.Status.OK, result("200", "删除" + removed + "个文件"));
	}

	private static JSONObject result(String code, String desc) {
		return new JSONObject().fluentPut("resultCode", code).fluentPut("resultDesc", desc);
	}

	private static Response json(Response.Status status, JSONObject body) {
		return newFixedLengthResponse(status, "application/json;charset=UTF-8", body.toJSONString());
	}

	private static Response text(int body) {
		return newFixedLengthResponse(Response.Status.OK, "text/plain;charset=UTF-8", String.valueOf(body));
	}

}
