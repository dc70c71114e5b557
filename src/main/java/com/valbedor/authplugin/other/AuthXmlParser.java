/*
 * Reads a server XML reply with an Android pull parser and scatters the values it finds. Some go
 * into its own holder objects (KeyHolder, CardInfo, AuthResult, AuthValueHolder, bank list) and
 * many go into static fields of CPGlobaInfo, Utils and ServerConfig. setParseMode must be called
 * before parse, because the mode decides which start tags are read. respCode and respDesc are
 * stored in the AuthResult whatever the mode. All holders share one ParseContext created with the
 * parser. Callers read the outcome through the getters after parse returns.
 */
package com.valbedor.authplugin.other;

import android.util.Xml;

import com.valbedor.authplugin.util.CPGlobaInfo;
import com.valbedor.authplugin.util.Utils;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings("rawtypes")
public class AuthXmlParser {

    /**
     * Tag names matched only in mode 8.
     */
    private static final String CERT_TYPE_TAG = "certType";
    private static final String CERT_NO_TAG = "certNo";
    private static final String USR_NAME_TAG = "usrName";
    private static final String CARD_PHONE_TAG = "cardPhone";

    /**
     * Created once in the constructor. Each parse call rebinds it with setInput, but the holders
     * are not recreated, so parsing twice on one instance writes into the same objects.
     */
    private XmlPullParser parser;

    /**
     * The default 0 matches no case, so only respCode and respDesc are read.
     */
    private int parseMode = 0;

    private KeyHolder keys;
    private CardInfo cardInfo;
    private AuthResult result;
    private ArrayList bankList;
    private AuthValueHolder authValues;

    /**
     * The one context handed to every holder and to each BankItem made in mode 7.
     */
    private ParseContext parseContext = new ParseContext();

    public KeyHolder getKeys() {
        return keys;
    }

    public CardInfo getCardInfo() {
        return cardInfo;
    }

    public AuthValueHolder getAuthValues() {
        return authValues;
    }

    public AuthResult getResult() {
        return result;
    }

    /**
     * Null unless a mode 7 parse has seen a CpPay start tag.
     */
    public ArrayList getBankList() {
        return bankList;
    }

    public AuthXmlParser() {
        keys = new KeyHolder(parseContext);
        cardInfo = new CardInfo(parseContext);
        result = new AuthResult(parseContext);
        authValues = new AuthValueHolder(parseContext);
        parser = Xml.newPullParser();
    }

    public void setParseMode(int mode) {
        this.parseMode = mode;
    }

    /**
     * Walks events until END_DOCUMENT. name is dereferenced only for START_TAG and END_TAG, where
     * getName returns the tag name. Values are read with nextText, which moves the parser to that
     * element's END_TAG. The next call to parser.next() then steps past it, so elements read this
     * way never reach the END_TAG branch.
     */
    public final void parse(Reader reader) {
        if (reader != null) {
            int eventType;
            String name;
            BankItem bank = null;
            try {
                parser.setInput(reader);
                eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    name = parser.getName();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            switch (this.parseMode) {
                                case 1: // 版本号
                                    // CpPay is the only tag read through an attribute here. The
                                    // rest take their element text.
                                    if (name.equals("CpPay")) {
                                        CPGlobaInfo.pluginSerialNo = parser.getAttributeValue(null, "pluginSerialNo");
                                    } else if (name.equals("configVersion")) {
                                        CPGlobaInfo.pluginVersion = parser.nextText();
                                    } else if (name.equals("updateUrl")) {
                                        // This break leaves only the inner switch, so the respCode
                                        // check below still runs for updateUrl.
                                        break;
                                    } else if (name.equals("cardTypeSupport")) {
                                        CPGlobaInfo.cardTypeSupport = parser.nextText();
                                    } else if (name.equals("keyVersion")) {
                                        CPGlobaInfo.keyVersion = parser.nextText();
                                    } else if (name.equals("pinPublicKey")) {
                                        CPGlobaInfo.pinParam = parser.nextText();
                                    } else if (name.equals("configFile")) {
                                        CPGlobaInfo.authConfig = parser.nextText();
                                    } else if (name.equals("msgExt")) {
                                        CPGlobaInfo.msgExt = parser.nextText();
                                    } else if (name.equals("configFileHash")) {
                                        CPGlobaInfo.authConfigMd5 = parser.nextText();
                                    }
                                    break;
                                case 2: // 信息获取
                                    if (name.equals("merchantName")) {
                                        cardInfo.setMerchantName(parser.nextText());
                                    } else if (name.equals("realName")) {
                                        cardInfo.setRealName(parser.nextText());
                                    } else if (name.equals("pan")) {
                                        cardInfo.setBankCard(parser.nextText());
                                    } else if (name.equals("panType")) {
                                        cardInfo.setPanType(parser.nextText());
                                    } else if (name.equals("idType")) {
                                        cardInfo.setIdType(parser.nextText());
                                    } else if (name.equals("idNo")) {
                                        cardInfo.setIdNo(parser.nextText());
                                    } else if (name.equals("merchantOrderDesc")) {
                                        cardInfo.setMerchantOrderDesc(parser.nextText());
                                    } else if (name.equals("mobileNumber")) {
                                        cardInfo.setMobile(parser.nextText());
                                    } else if (name.equals("email")) {
                                        cardInfo.setEmail(parser.nextText());
                                    } else if (name.equals("merchantOrderAmt")) {
                                        cardInfo.setMerchantOrderAmt(parser.nextText());
                                    } else if (name.equals("payType")) {
                                        CPGlobaInfo.payType = parser.nextText();
                                    }
                                    break;
                                case 3: // 签名校验
                                    if (name.equals("respSign")) {
                                        Utils.respSign = parser.nextText();
                                    }
                                    break;
                                case 4: // 获取配置文件
                                    if (name.equals("config")) {
                                        // Takes the first attribute of config, whatever its name.
                                        CPGlobaInfo.pluginVersion = parser.getAttributeValue(0);
                                    } else if (name.equals("umsPinPubKey")) {
                                        keys.setUmsPinPubKey(parser.nextText());
                                    } else if (name.equals("frontPubKey")) {
                                        keys.setFrontPubKey(parser.nextText());
                                    }
                                    break;
                                case 5: // 获取插件信息
                                    if (name.equals("appSysId")) {
                                        CPGlobaInfo.appSysId = parser.nextText();
                                    } else if (name.equals("cardNo")) {
                                        CPGlobaInfo.cardNo = parser.nextText();
                                    } else if (name.equals("cerType")) {
                                        CPGlobaInfo.idType = parser.nextText();
                                    } else if (name.equals("cerNo")) {
                                        CPGlobaInfo.idNo = parser.nextText();
                                    } else if (name.equals("cerName")) {
                                        CPGlobaInfo.certName = parser.nextText();
                                    } else if (name.equals("cardMobile")) {
                                        CPGlobaInfo.phoneNo = parser.nextText();
                                    } else if (name.equals("title")) {
                                        CPGlobaInfo.title = parser.nextText();
                                        Log.info("title: " + CPGlobaInfo.title);
                                    } else if (name.equals("sign")) {
                                        CPGlobaInfo.sign = parser.nextText();
                                    } else if (name.equals("env")) {
                                        // PRODUCT, INNERTEST and TEST each set both
                                        // Utils.useProduction and ServerConfig.serverUrl. Any
                                        // other value leaves both unchanged, and later requests in
                                        // AuthTask build their URL from serverUrl.
                                        String env = parser.nextText();
                                        Log.info("Environment: " + env);
                                        if ("PRODUCT".equals(env)) {
                                            Utils.useProduction = true;
                                            ServerConfig.serverUrl = ServerConfig.productUrl;
                                        } else if ("INNERTEST".equals(env)) {
                                            Utils.useProduction = false;
                                            ServerConfig.serverUrl = ServerConfig.innerTestUrl;
                                        } else if ("TEST".equals(env)) {
                                            Utils.useProduction = false;
                                            ServerConfig.serverUrl = ServerConfig.testUrl;
                                        }
                                        Log.info("httpURL: " + ServerConfig.serverUrl);
                                    }
                                    break;
                                case 6: // 预取信息
                                    // Fills CardInfo and the CPGlobaInfo flags used by later
                                    // screens. Unlike mode 8, pan and panType are not copied into
                                    // CPGlobaInfo.
                                    if (name.equals("panType")) {
                                        cardInfo.setPanType(parser.nextText());
                                    } else if (name.equals("pan")) {
                                        cardInfo.setBankCard(parser.nextText());
                                    } else if (name.equals("panBankName")) {
                                        cardInfo.setPanBankName(parser.nextText());
                                    } else if (name.equals("panBankId")) {
                                        CPGlobaInfo.bankId = parser.nextText();
                                    } else if (name.equals("isMob")) {
                                        CPGlobaInfo.reservePhoneFlag = parser.nextText();
                                    } else if (name.equals("isCVN2")) {
                                        CPGlobaInfo.isCVN2 = parser.nextText();
                                    } else if (name.equals("isExpire")) {
                                        CPGlobaInfo.isExpire = parser.nextText();
                                    } else if (name.equals("isSMS")) {
                                        CPGlobaInfo.smsAuthFlag = parser.nextText();
                                    }
                                    break;
                                case 7: // 银行列表
                                    // The list is created at the root tag. Each supportBankList
                                    // start tag begins a new BankItem that the following bankName,
                                    // creditCard and debitCard tags fill. Example: a reply with
                                    // two supportBankList elements yields a two-item list.
                                    if (name.equals("CpPay")) {
                                        bankList = new ArrayList();
                                    } else if (name.equals("supportBankList")) {
                                        bank = new BankItem(parseContext);
                                    } else if (name.equals("bankName")) {
                                        bank.setBankName(parser.nextText());
                                    } else if (name.equals("creditCard")) {
                                        bank.setCreditCard(parser.nextText());
                                    } else if (name.equals("debitCard")) {
                                        bank.setDebitCard(parser.nextText());
                                    }
                                    break;
                                case 8: // 交易信息获取
                                    // Each value goes into CardInfo and is then copied to the
                                    // CPGlobaInfo field that AuthTask later puts into its request.
                                    // For example, panType becomes dcType and pan becomes cardNo.
                                    if (name.equals("panType")) {
                                        cardInfo.setPanType(parser.nextText());
                                        CPGlobaInfo.dcType = cardInfo.getPanType();
                                    } else if (name.equals("pan")) {
                                        cardInfo.setBankCard(parser.nextText());
                                        CPGlobaInfo.cardNo = cardInfo.getBankCard();
                                    } else if (name.equals("panBankName")) {
                                        cardInfo.setPanBankName(parser.nextText());
                                    } else if (name.equals(CERT_TYPE_TAG)) {
                                        cardInfo.setIdType(parser.nextText());
                                        CPGlobaInfo.idType = cardInfo.getIdType();
                                    } else if (name.equals(CERT_NO_TAG)) {
                                        cardInfo.setIdNo(parser.nextText());
                                        CPGlobaInfo.idNo = cardInfo.getIdNo();
                                    } else if (name.equals(USR_NAME_TAG)) {
                                        cardInfo.setRealName(parser.nextText());
                                        CPGlobaInfo.certName = cardInfo.getRealName();
                                    } else if (name.equals(CARD_PHONE_TAG)) {
                                        cardInfo.setMobile(parser.nextText());
                                        CPGlobaInfo.phoneNo = cardInfo.getMobile();
                                    } else if (name.equals("panBankId")) {
                                        CPGlobaInfo.bankId = parser.nextText();
                                    } else if (name.equals("isMob")) {
                                        CPGlobaInfo.reservePhoneFlag = parser.nextText();
                                    } else if (name.equals("isCVN2")) {
                                        CPGlobaInfo.isCVN2 = parser.nextText();
                                    } else if (name.equals("isExpire")) {
                                        CPGlobaInfo.isExpire = parser.nextText();
                                    } else if (name.equals("isSMS")) {
                                        CPGlobaInfo.smsAuthFlag = parser.nextText();
                                    }
                                    break;
                                case 9: // 认证因子
                                    if (name.equals("testAuthValue")) {
                                        authValues.setTestAuthValue(parser.nextText());
                                    } else if (name.equals("proAuthValue")) {
                                        authValues.setProAuthValue(parser.nextText());
                                    }
                                    break;
                                case 10:    // 获取预支付信息
                                    // Stores the order session values (cpToken among them) that
                                    // AuthTask's request later includes. env is handled the same
                                    // way as in mode 5.
                                    if (name.equals("appSysId")) {
                                        CPGlobaInfo.appSysId = parser.nextText();
                                    } else if (name.equals("cpToken")) {
                                        CPGlobaInfo.cpToken = parser.nextText();
                                    } else if (name.equals("ordDate")) {
                                        CPGlobaInfo.ordDate = parser.nextText();
                                    } else if (name.equals("ordSeqId")) {
                                        CPGlobaInfo.ordSeqId = parser.nextText();
                                    } else if (name.equals("title")) {
                                        CPGlobaInfo.title = parser.nextText();
                                        Log.info("title: " + CPGlobaInfo.title);
                                    } else if (name.equals("sign")) {
                                        CPGlobaInfo.sign = parser.nextText();
                                    } else if (name.equals("env")) {
                                        String env = parser.nextText();
                                        Log.info("Environment: " + env);
                                        if ("PRODUCT".equals(env)) {
                                            Utils.useProduction = true;
                                            ServerConfig.serverUrl = ServerConfig.productUrl;
                                        } else if ("INNERTEST".equals(env)) {
                                            Utils.useProduction = false;
                                            ServerConfig.serverUrl = ServerConfig.innerTestUrl;
                                        } else if ("TEST".equals(env)) {
                                            Utils.useProduction = false;
                                            ServerConfig.serverUrl = ServerConfig.testUrl;
                                        }
                                        Log.info("httpURL: " + ServerConfig.serverUrl);
                                    }
                                    break;
                            }

                            // Runs after the mode switch for every start tag, so any mode records
                            // the response code and description.
                            if (name.equals("respCode")) {
                                result.setRespCode(parser.nextText());
                            } else if (name.equals("respDesc")) {
                                result.setRespDesc(parser.nextText());
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            // supportBankList is not consumed by nextText, so its END_TAG arrives
                            // here and closes the current item.
                            if (name.equals("supportBankList")) {
                                bankList.add(bank);
                            }
                            break;
                        case XmlPullParser.TEXT:
                            break;
                    }
                    eventType = parser.next();
                }
            } catch (XmlPullParserException e) {
                throw sneakyThrow(e);
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        } else {
            // A null reader is rejected before any state is touched.
            throw new NullPointerException("InputStream 不能为 空");
        }
    }

    // 原样抛出受检异常，无需在方法签名中声明
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure, the cast to T is not checked at run time, so the original checked
        // exception propagates unchanged. The RuntimeException return type lets callers write
        // throw sneakyThrow(e) so the compiler sees the branch end.
        throw (T) thrown;
    }
}
