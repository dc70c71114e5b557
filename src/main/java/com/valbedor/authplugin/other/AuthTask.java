/*
 * Builds a signed authentication request from CPGlobaInfo values and the user's card and identity
 * fields, sends it off the UI thread, and reports the outcome. The constructor assembles and signs
 * the XML. doInBackground hands a ServerResponse to a new TaskExecutor, then polls the shared
 * CPGlobaInfo.responseXml until the worker fills it or clears CPGlobaInfo.serverResponse on
 * failure. A reply is parsed in mode 3 by AuthXmlParser. showResult then either writes
 * Utils.payResult or opens ResultInfo, and finishes the activity either way.
 */
package com.valbedor.authplugin.other;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.valbedor.authplugin.activity.ResultInfo;
import com.valbedor.authplugin.util.CPGlobaInfo;
import com.valbedor.authplugin.util.Utils;

import java.io.StringReader;

public class AuthTask extends AsyncTask {

    /**
     * Set only in showResult's Utils.resultFlag branch, where they are used to build
     * Utils.payResult.
     */
    private String respDesc;
    private String respCode;
    String requestXml = "";
    /**
     * Stays "" if signing throws, and performRequest still sends whatever it holds.
     */
    String signedXml = "";

    Activity activity;

    /**
     * Only one of these two dialogs is created, chosen by Utils.resultFlag. showResult must see
     * the same flag value to dismiss the one that exists.
     */
    ProgressDialog progressDialog;
    LoadingDialog loadingDialog;

    /**
     * Every argument and CPGlobaInfo field is concatenated between its tags as-is, at construction
     * time. Changes made to CPGlobaInfo after this point do not reach the request.
     */
    public AuthTask(Activity activity, String certType, String certNo, String usrName, String pin, String cardCvn2,
                    String cardExpire, String cardPhone, String msgExt, String misc) {
        this.activity = activity;

        requestXml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
                + "<CpPay application=\"Authen.Req\" version=\"" + CPGlobaInfo.version + "\""
                + " pluginVersion=\"" + CPGlobaInfo.pluginVersion + "\""
                + " terminalModel=\"" + CPGlobaInfo.terminalModel + "\""
                + " terminalOs=\"" + CPGlobaInfo.terminalOs + "\""
                + " pluginSerialNo=\"" + CPGlobaInfo.pluginSerialNo + "\""
                + " terminalPhysicalNo=\"" + CPGlobaInfo.terminalPhysicalNo + "\">"
                + "<appSysId>" + CPGlobaInfo.appSysId + "</appSysId>"
                + "<bankId>" + CPGlobaInfo.bankId + "</bankId>"
                + "<keyVersion>" + CPGlobaInfo.keyVersion + "</keyVersion>"
                + "<dcType>" + CPGlobaInfo.dcType + "</dcType>"
                + "<cardNo>" + CPGlobaInfo.cardNo + "</cardNo>"
                + "<cpToken>" + CPGlobaInfo.cpToken + "</cpToken>"
                + "<certType>" + certType + "</certType>"
                + "<certNo>" + certNo + "</certNo>"
                + "<usrName>" + usrName + "</usrName>"
                + "<pin>" + pin + "</pin>"
                + "<cardCvn2>" + cardCvn2 + "</cardCvn2>"
                + "<cardExpire>" + cardExpire + "</cardExpire>"
                + "<cardPhone>" + cardPhone + "</cardPhone>"
                + "<msgExt>" + msgExt + "</msgExt>"
                + "<misc>" + misc + "</misc>"
                + "</CpPay>";

        try {
            // Signing runs once, here. A failure is only printed.
            signedXml = Utils.buildSignedParams(requestXml);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a failed or timed-out request. Returns an AuthResult otherwise. params is
     * not read.
     */
    protected AuthResult performRequest(Integer... params) {
        String url = ServerConfig.serverUrl + "/cpServer";
        ServerResponse request = Utils.createPayRequest(url, signedXml);
        int timeout = 0;
        // A new executor is created for each request and published globally.
        CPGlobaInfo.taskExecutor = new TaskExecutor(activity);
        // Publishing the request lets ServerResponse.compute signal failure by setting this field
        // to null, which the loop below checks.
        CPGlobaInfo.serverResponse = request;
        CPGlobaInfo.taskExecutor.submitTask(request);
        // Each pass sleeps 300 ms. The counter allows 301 sleeps (timeout 0 through 300) before
        // the break, about 90.3 s in total. An interrupted sleep still counts, because the counter
        // was already incremented.
        while (CPGlobaInfo.responseXml == null) {
            // A null here means the worker saw an empty reply or an exception. Returning null
            // makes showResult report code 9901.
            if (CPGlobaInfo.serverResponse == null) {
                CPGlobaInfo.serverResponse = null;
                return null;
            }
            try {
                if (timeout <= 300) {
                    timeout++;
                    Thread.sleep(300L);
                }else {
                    break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
        if (CPGlobaInfo.responseXml == null) {
            return null;
        }
        if (CPGlobaInfo.responseXml != null) {
            // When this check returns false, the stored reply is discarded and an AuthResult not
            // filled by parsing is returned. The later fallbacks in showResult then choose the
            // code.
            if (!Utils.parseAuthResponse(CPGlobaInfo.responseXml)) {
                CPGlobaInfo.responseXml = null;
                return new AuthResult(new ParseContext());
            }
        }
        String respInfo = CPGlobaInfo.responseXml;
        AuthXmlParser xmlParser = new AuthXmlParser();
        try {
            // Mode 3 stores respSign in Utils.respSign. respCode and respDesc are read in every
            // mode.
            xmlParser.setParseMode(3);
            StringReader reader = new StringReader(respInfo);
            // A parse exception is only printed. getResult still returns the parser's AuthResult
            // with whatever was read before the failure.
            xmlParser.parse(reader);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return xmlParser.getResult();
    }

    @Override
    protected void onPostExecute(Object object) {
        // doInBackground returns null or an AuthResult, so this cast holds.
        showResult((AuthResult) object);
    }

    @Override
    protected Object doInBackground(Object... params) {
        return performRequest();
    }

    @Override
    protected void onPreExecute() {
        if (Utils.resultFlag) {
            if (loadingDialog == null) {
                loadingDialog = LoadingDialog.createLoadingDialog(activity);
                loadingDialog.setMessage("加载中");
                loadingDialog.setCancelable(false);
                loadingDialog.show();
            }
        } else {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("联网中,请稍后...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Codes are chosen in a fixed priority. A null result gives 9901. Otherwise the result's
     * non-empty respCode is used, then a non-empty ServerConfig.errorCode, and finally 9903.
     */
    protected void showResult(AuthResult result) {
        // 取消对话框
        if (Utils.resultFlag) {
            loadingDialog.dismiss();
        } else {
            progressDialog.dismiss();
        }

        // 清空服务端响应
        CPGlobaInfo.responseXml = null;

        if (Utils.resultFlag) {
            if (result == null) {
                respCode = "9901";
                respDesc = "网络链接超时";
            } else if (result.getRespCode() != null && !result.getRespCode().equals("")) {
                respCode = result.getRespCode();
                respDesc = result.getRespDesc();
            } else if (ServerConfig.errorCode != null && !ServerConfig.errorCode.equals("")) {
                respCode = ServerConfig.errorCode;
                respDesc = ServerConfig.errorMsg;
            } else {
                respCode = "9903";
                respDesc = "报文解析失败";
            }

            // Example: code "1234" with an empty description gives
            // "<respCode>1234</respCode><respDesc>" plus the cp_reason_unknow string and
            // "</respDesc>". "0000" gives the respCode element alone.
            if (respCode.equals("0000")) {
                Utils.payResult = "<respCode>0000</respCode>";
            } else if (respCode != null && !respCode.equals("")) {
                if (respDesc != null && !respDesc.equals("")) {
                    Utils.payResult = "<respCode>" + respCode + "</respCode><respDesc>" + respDesc + "</respDesc>";
                } else {
                    Utils.payResult = "<respCode>" + respCode + "</respCode><respDesc>" + activity.getString(Utils.getResourceId(Utils.packageName, "string", "cp_reason_unknow"))
                            + "</respDesc>";
                }
            } else {
                Utils.payResult = "<respCode>11111</respCode><respDesc>" + activity.getString(Utils.getResourceId(Utils.packageName, "string", "cp_reason_unknow")) + "</respDesc>";
            }
            activity.finish();
        } else {
            // 构建跳转intent
            Intent intent = new Intent(activity, ResultInfo.class);

            if (result == null) {
                // 跳转到结果页面
                Bundle bundle = new Bundle();
                bundle.putString("resultCode", "9901");
                bundle.putString("resultDesc", "网络链接超时");
                intent.putExtras(bundle);
            } else if (result.getRespCode() != null && !result.getRespCode().equals("")) {
                // 跳转到结果页面
                Bundle bundle = new Bundle();
                bundle.putString("resultCode", result.getRespCode());
                bundle.putString("resultDesc", result.getRespDesc());
                intent.putExtras(bundle);
            } else if (ServerConfig.errorCode != null && !ServerConfig.errorCode.equals("")) {
                Bundle bundle = new Bundle();
                bundle.putString("resultCode", ServerConfig.errorCode);
                bundle.putString("resultDesc", ServerConfig.errorMsg);
                intent.putExtras(bundle);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("resultCode", "9903");
                bundle.putString("resultDesc", "报文解析失败");
                intent.putExtras(bundle);
            }
            activity.startActivity(intent);
        }

        // Runs after both branches. In the intent branch, ResultInfo has already been started.
        activity.finish();
    }
}
