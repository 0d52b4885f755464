package net.zalvovan.crash.impl;

import android.content.Context;

import java.lang.reflect.Field;
import java.net.Socket;
import java.net.SocketImpl;
import java.net.SocketImplFactory;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * This class is designed and meant to be used internally. it uses it to record network stream....
 */
class NetworkMonitoringComponent extends CrashModule {

	private SSLSocketFactory defaultSocketFactory;
	private CoreComponent config;
	private SSLSocketFactory previousSocketFactory;
	private LogHandlerComponent reporter;
	private CustomSocketImplFactory customFactory;

	NetworkMonitoringComponent(Context context, CoreComponent config, LogHandlerComponent reporter) throws Exception {

		if (context == null || !ReflectionUtils.isComponentEnabled(config) || !ReflectionUtils.isComponentEnabled(reporter)) {
			throw new Exception("Invalid construct arguments.");
		}
		this.context = context;
		this.config = config;
		this.reporter = reporter;
	}

	private void overrideApacheFactory(SSLSocketFactory factory) {

		if (factory == null) {
			return;
		}
		org.apache.http.conn.ssl.SSLSocketFactory apacheFactory = org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();
		try {
			Field socketFactoryField = ReflectionUtils.findFieldByType(org.apache.http.conn.ssl.SSLSocketFactory.class,
					javax.net.ssl.SSLSocketFactory.class);
			socketFactoryField.set(apacheFactory, factory);
		} catch (IllegalAccessException e) {
			CrashLog.logError(e.getMessage());
		}
	}

	private SSLSocketFactory readApacheFactory() {

		org.apache.http.conn.ssl.SSLSocketFactory apacheFactory = org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();
		try {
			Field socketFactoryField = ReflectionUtils.findFieldByType(org.apache.http.conn.ssl.SSLSocketFactory.class,
					javax.net.ssl.SSLSocketFactory.class);
			return (SSLSocketFactory) socketFactoryField.get(apacheFactory);
		} catch (IllegalAccessException e) {

		}
		return null;
	}

	private void installSslFactory() {

		SSLSocketFactory original = null;
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, null, null);
			original = ctx.getSocketFactory();
		} catch (KeyManagementException e) {
			CrashLog.logError(e.getMessage());
		} catch (NoSuchAlgorithmException e) {

			CrashLog.logError(e.getMessage());
		}

		SslSocketFactoryWrapper wrapper = null;
		if (original == null) {
			defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
			wrapper = new SslSocketFactoryWrapper(HttpsURLConnection.getDefaultSSLSocketFactory());
		} else {
			defaultSocketFactory = original;
			wrapper = new SslSocketFactoryWrapper(original);
		}
		HttpsURLConnection.setDefaultSSLSocketFactory(wrapper);

		previousSocketFactory = readApacheFactory();
		if (previousSocketFactory != null) {
			overrideApacheFactory(new SslSocketFactoryWrapper(previousSocketFactory));
		}

		installOkHttpFactory(wrapper);

		HookInstaller.install();
	}

	private void installSocketFactory() {

		SocketImplFactory original = null;
		Field factoryField = null;
		boolean hasFactory = false;
		factoryField = ReflectionUtils.findFieldByType(Socket.class, SocketImplFactory.class);
		original = (SocketImplFactory) ReflectionUtils.getFieldValue(factoryField, null);
		if (original != null) {
			try {
				customFactory = new CustomSocketImplFactory(config, reporter, original);
				boolean good = customFactory.canCreateImpl();
				if (good) {
					Socket.setSocketImplFactory(customFactory);
				}
				hasFactory = good;
			} catch (Exception e) {
				// hasFactory stays false
			}
		} else {
			Object socket = null;
			factoryField = ReflectionUtils.findFieldByType(Socket.class, SocketImpl.class);
			socket = ReflectionUtils.getFieldValue(factoryField, new Socket());
			if (socket != null) {
				try {
					customFactory = new CustomSocketImplFactory(config, reporter, socket.getClass());

					boolean good = false;
					good = customFactory.canCreateImpl();
					if (good) {
						Socket.setSocketImplFactory(customFactory);
					}
					hasFactory = good;
				} catch (Exception e) {
					// hasFactory stays false
				}
			}
		}
		if (hasFactory) {
			installSslFactory();
		} else {
			CrashLog.logError("Error to make CustomSocketFactory.");
		}
	}

	public void createTimestamp() { // stop component

		if( !this.enabled.get() ) {
			return;
		}

		if (customFactory != null) {
			customFactory.disableCustomImpl();
		}

		if (defaultSocketFactory != null) {
			overrideApacheFactory(previousSocketFactory);
			installOkHttpFactory(defaultSocketFactory);
		}
		this.enabled.set(false);
	}

	public void start() { // start component
		try {
			if( isEnabled() ) {
				CrashLog.logError("Exception occurred during NetworkMonitoringComponent initializing. Exception Message : Already enabled component.");
				createTimestamp();
				return;
			}

			installSocketFactory(); // enable component

			this.enabled.set(true);
			CrashLog.logInfo(NetworkMonitoringComponent.class.getSimpleName() + " :::: Initializing Successfully Completed :::: ");
		} catch (Exception e) {
			CrashLog.logError("Exception occurred during NetworkMonitoringComponent initializing. Exception Message : " + e.getMessage());
			createTimestamp();
		}
	}

	private void installOkHttpFactory(SSLSocketFactory original) {

		if (original == null) {
			return;
		}
		try {
			Class clazz = Class.forName("com.squareup.okhttp.OkHttpClient");
			if (clazz != null) {
				Field socketFactoryField = clazz.getDeclaredField("defaultSslSocketFactory");
				socketFactoryField.setAccessible(true);
				Object okHttpClient = clazz.newInstance();
				socketFactoryField.set(okHttpClient, original);
			}
		} catch (ClassNotFoundException e) {
			CrashLog.logError(e.getMessage());
		} catch (NoSuchFieldException e) {
			CrashLog.logError(e.getMessage());
		} catch (IllegalAccessException e) {
			CrashLog.logError(e.getMessage());
		} catch (InstantiationException e) {
			CrashLog.logError(e.getMessage());
		} catch (NoClassDefFoundError err) {
			CrashLog.logError(err.getMessage());
		}
	}
}
