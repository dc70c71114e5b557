// Stand-in for the plug-in's authentication server, which can't be had here: a small working
// replacement on 127.0.0.1 that speaks the plug-in's protocol and answers from authserver.properties.
// Run alone: java stubs/server/AuthServer.java [port]   (then -Dvalbedor.serverUrl=http://127.0.0.1:port)
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.*;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * A request body is "base64(global xml)|base64(RSA(3DES key))|base64(3DES(xml))|base64(SHA-1(xml))";
 * the reply is "1|base64(3DES(reply xml))|base64(SHA-1(reply xml))", or "0|code|base64(text)" when
 * the request itself can't be read.
 */
public class AuthServer {

	public final Properties data = new Properties();
	private final Map<String, String> smsCodes = new HashMap<>();
	private final Set<String> checkedPhones = new HashSet<>();
	private final SecureRandom random = new SecureRandom();
	private HttpServer http;

	public AuthServer(File dataFile) throws IOException {
		try (Reader in = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
			data.load(in);
		}
	}

	public static void main(String[] args) throws Exception {
		AuthServer server = new AuthServer(new File("stubs/server/authserver.properties"));
		System.out.println("AuthServer on " + server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8090));
	}

	/** Starts on 127.0.0.1 (port 0: any free one) and returns the URL the plug-in posts to, less "/cpServer". */
	public String start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/cpServer", this::handle);
		http.start();
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		byte[] reply = answer(body).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}

	String answer(String body) {
		String[] parts = body.split("\\|", -1);
		if (parts.length != 4)
			return failure("9904", "报文格式错误");
		byte[] key;
		String xml;
		try {
			key = rsa(Cipher.DECRYPT_MODE, privateKey("frontPrivateKey"), b64(parts[1]));
			xml = new String(des(Cipher.DECRYPT_MODE, key, b64(parts[2])), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | RuntimeException e) {
			return failure("9905", "报文解密失败");
		}
		if (!sha1(xml).equals(parts[3].replaceAll("\\s", "")))
			return failure("9906", "报文摘要不符");
		String replyXml;
		try {
			Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement();
			replyXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><CpPay>" + reply(request) + "</CpPay>";
		} catch (Exception e) {
			return failure("9904", "报文格式错误");
		}
		try {
			return "1|" + Base64.getEncoder().encodeToString(des(Cipher.ENCRYPT_MODE, key,
					replyXml.getBytes(StandardCharsets.UTF_8))) + "|" + sha1(replyXml);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The elements of the reply for one request. */
	private String reply(Element req) throws GeneralSecurityException {
		String application = req.getAttribute("application");
		String merchantId = text(req, application.equals("Init.Req") || application.equals("GetFeedback.Req") ? "merchantId" : "appSysId");
		String[] merchant = split(data.getProperty("merchant." + merchantId));
		if (merchant == null && !application.equals("GetDynamicSms.Req"))
			return result("1001", "商户不存在");
		switch (application) {
		case "Init.Req":
			String pinKey = publicKey("pinPrivateKey");
			String reply = result("0000", "成功") + tag("keyVersion", data.getProperty("keyVersion"))
					+ tag("pinPublicKey", pinKey);
			String version = data.getProperty("configVersion");
			if (!version.equals(text(req, "configVersion"))) {
				String config = Base64.getEncoder().encodeToString(("<config version=\"" + version + "\"><umsPinPubKey>"
						+ pinKey + "</umsPinPubKey><frontPubKey>" + publicKey("frontPrivateKey")
						+ "</frontPubKey></config>").getBytes(StandardCharsets.UTF_8));
				reply += tag("configFile", config)
						+ tag("configFileHash", md5(config + req.getAttribute("terminalPhysicalNo")));
			}
			return reply;
		case "VerifySign.Req":
			if (!merchant[0].equals(text(req, "sign")))
				return result("2001", "签名错误");
			return result("0000", "成功") + (merchant[1].isEmpty() ? "" : cardInfo(merchant[1]));
		case "CheckCardInfo.Req":
			String pan = text(req, "pan");
			return data.getProperty("card." + pan) == null ? result("3001", "卡号不存在") : result("0000", "成功") + cardInfo(pan);
		case "Authen.Req":
			return authenticate(req);
		case "GetDynamicSms.Req":
			String mobile = text(req, "mobile");
			String code = String.format("%06d", random.nextInt(1000000));
			synchronized (smsCodes) {
				smsCodes.put(mobile, code);
			}
			System.out.println("SMS to " + mobile + ": " + code);
			return result("0000", "短信已发送");
		case "CheckDynamicSms.Req":
			synchronized (smsCodes) {
				if (!text(req, "mobileMac").equals(smsCodes.get(text(req, "mobile"))))
					return result("4001", "验证码错误");
				checkedPhones.add(text(req, "mobile"));
			}
			return result("0000", "成功");
		case "GetFeedback.Req":
			System.out.println("Feedback from " + text(req, "realName") + " (" + text(req, "mobileNumber") + "): "
					+ text(req, "comments"));
			return result("0000", "成功");
		default:
			return result("9907", "不支持的交易");
		}
	}

	private String authenticate(Element req) throws GeneralSecurityException {
		String[] card = split(data.getProperty("card." + text(req, "cardNo")));
		if (card == null)
			return result("3001", "卡号不存在");
		String certType = text(req, "certType"), certNo = text(req, "certNo"), usrName = text(req, "usrName");
		synchronized (smsCodes) {
			if (card[7].equals("yes") && !(text(req, "cardPhone").equals(card[6]) && checkedPhones.contains(card[6])))
				return result("4002", "预留手机号未验证");
		}
		if (!certType.isEmpty() && !(certType.equals(card[4]) && certNo.equals(card[5]) && usrName.equals(card[3])))
			return result("5002", "身份信息不符");
		byte[] block;
		try {
			block = rsa(Cipher.DECRYPT_MODE, privateKey("pinPrivateKey"), b64(text(req, "pin")));
		} catch (GeneralSecurityException | RuntimeException e) {
			return result("5003", "密码密文无法解密");
		}
		StringBuilder digits = new StringBuilder();
		for (int i = 1; i < block.length; i++)
			digits.append(String.format("%02x", block[i] & 0xff));
		int length = block[0];
		if (length < 0 || length > digits.length() || !digits.substring(0, length).equals(card[0]))
			return result("5001", "密码错误");
		return result("0000", "认证成功");
	}

	/** The SMS code last sent to a phone: what its owner reads. */
	public String smsSentTo(String mobile) {
		synchronized (smsCodes) {
			return smsCodes.get(mobile);
		}
	}

	private String cardInfo(String pan) {
		String[] card = split(data.getProperty("card." + pan));
		String sms = card[7].equals("yes") ? "0" : "1"; // the plug-in asks for a code where both flags are "0"
		return tag("pan", pan) + tag("panType", card[2]) + tag("panBankName", card[1]) + tag("isSMS", sms)
				+ tag("isMob", sms);
	}

	private static String[] split(String value) {
		return value == null ? null : value.split("\\|", -1);
	}

	private static String text(Element parent, String name) {
		org.w3c.dom.NodeList nodes = parent.getElementsByTagName(name);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}

	private static String result(String code, String desc) {
		return tag("respCode", code) + tag("respDesc", desc);
	}

	private static String tag(String name, String value) {
		return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
	}

	private static String failure(String code, String desc) {
		return "0|" + code + "|" + Base64.getEncoder().encodeToString(desc.getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] b64(String text) {
		return Base64.getMimeDecoder().decode(text);
	}

	private PrivateKey privateKey(String name) throws GeneralSecurityException {
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(b64(data.getProperty(name))));
	}

	private String publicKey(String privateName) throws GeneralSecurityException {
		RSAPrivateCrtKey key = (RSAPrivateCrtKey) privateKey(privateName);
		return Base64.getEncoder().encodeToString(KeyFactory.getInstance("RSA")
				.generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent())).getEncoded());
	}

	private static byte[] rsa(int mode, Key key, byte[] input) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(mode, key);
		return cipher.doFinal(input);
	}

	private static byte[] des(int mode, byte[] key, byte[] input) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key)));
		return cipher.doFinal(input);
	}

	private static String sha1(String text) {
		try {
			return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String md5(String text) throws GeneralSecurityException {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}
}
