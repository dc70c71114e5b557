/*
 * Base class for the plug-in tests. Before each test it starts the auth server on the properties
 * file that HostApp.DATA names, and points testUrl at that server. It also clears the static
 * results and callbacks left by the last test and sets up the device id and permission. After each
 * test it stops the server.
 */
package com.valbedor.authplugin;

import com.valbedor.authplugin.other.ServerConfig;
import com.valbedor.authplugin.util.Utils;

import host.HostApp;

import java.io.File;

import org.junit.After;
import org.junit.Before;

import server.AuthServer;

/** Starts the stand-in server for each test and puts the plug-in's static state back. */
public abstract class PluginTest {

	AuthServer server;

	@Before
	public void startServer() throws Exception {
		// A new server per test, so any change a test makes to server.data is lost when the test
		// ends.
		server = new AuthServer(new File(HostApp.DATA));
		ServerConfig.testUrl = server.start(0);
		// Static fields live on across tests in the same JVM, so they are reset here.
		ServerConfig.errorCode = ServerConfig.errorMsg = Utils.payResult = "";
		Utils.keyboardDialog = null;
		Utils.callBack = null;
		// Initialize reads the device id, and that read needs this permission.
		HostApp.prepareDevice("860000000000001");
	}

	@After
	public void stopServer() {
		server.stop();
	}
}
