/*
 * Implements an X509TrustManager that hands each server check to the platform's default trust
 * manager. That trust manager is built fresh from the default TrustManagerFactory on every call.
 * Client chains pass without any check. The owning socket factory is stored but not read here, and
 * the accepted-issuer list is returned as null.
 */
package com.valbedor.authplugin.other;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class AcceptAllTrustManager implements X509TrustManager {
	final CustomSSLSocketFactory owner;

	AcceptAllTrustManager(CustomSSLSocketFactory factory) {
		owner = factory;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		// do nothing
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		// 使用系统默认的信任管理器校验服务端证书
		systemTrustManager().checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}

	/**
	 * Initialises the default-algorithm factory with a null KeyStore, which makes it use the
	 * system trust store, and returns its first X509TrustManager. Setup failures and the no-match
	 * case both surface as CertificateException, so callers see one failure type.
	 */
	private static X509TrustManager systemTrustManager() throws CertificateException {
		try {
			TrustManagerFactory factory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					return (X509TrustManager) manager;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new CertificateException(e);
		}
		throw new CertificateException("No system X509TrustManager");
	}
}
