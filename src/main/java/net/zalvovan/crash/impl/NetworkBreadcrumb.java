/*
 * Gathers the details of one network request through setters and parse calls (URL parts, method,
 * timing, byte counts, DNS results, network kind and a body), then reports them once through
 * logException. logException passes the fields to the log handler when it is enabled, removes the
 * calling thread's entry from RecordRegistry, writes a formatted block to the log and marks the
 * object logged, which also freezes addResponseVolume. Start time and end time keep their first
 * value until reset clears them. The static errorCodes table turns a failure's exception class
 * into the response code that is reported.
 */
package net.zalvovan.crash.impl;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

class NetworkBreadcrumb {

	private CoreComponent config;
	private LogHandlerComponent logHandler;

	private String protocol;
	private String host;
	private String path;
	private String query;
	private String method;
	/**
	 * Reported as is when logException gets no exception, so a request that never sets it reports
	 * 200; an exception replaces it with an errorCodes value.
	 */
	private int responseCode = 200;
	private String responseMessage;
	private int latency;
	private long startTime;
	private long endTime;
	private long requestVolume = 0;
	private long responseVolume = 0;
	private String dnsCName = "";
	private String dnsARecord = "";
	private String networkKind;//network type
	/**
	 * Grows through appendBody until something calls setBodyLimitReached(true); this class never
	 * sets that flag itself, and clearBody empties the builder.
	 */
	private StringBuilder body = new StringBuilder();

	private boolean urlParsed = false;
	private boolean methodSet = false;
	private boolean completed = false;
	private boolean bodyLimitReached = false;
	private boolean logged = false;
	private boolean stopped = false;
	private String loggingTime = "";

	/**
	 * Lookups use the exact canonical class name, so an unlisted IOException subclass gets code 1
	 * rather than its parent's 3, while java.net.SocketTimeoutException maps to 6.
	 */
	static Map<String, Integer> errorCodes = new HashMap<String, Integer>();

	/**
	 * Shared by all instances and set to GMT below, so loggingTime does not depend on the device
	 * time zone.
	 */
	private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
	static {
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	static {
		errorCodes.put("UnkownException", 1);
		errorCodes.put("java.lang.Exception", 2);
		errorCodes.put("java.io.IOException", 3);
		errorCodes.put("java.net.HttpRetryException", 4);
		errorCodes.put("java.io.InterruptedIOException", 5);
		errorCodes.put("java.net.SocketTimeoutException", 6);
		errorCodes.put("java.net.MalformedURLException", 7);
		errorCodes.put("java.net.ProtocolException", 8);
		errorCodes.put("java.net.SocketException", 9);
		errorCodes.put("java.net.BindException", 10);
		errorCodes.put("java.net.ConnectException", 11);
		errorCodes.put("java.net.NoRouteToHostException", 12);
		errorCodes.put("java.net.PortUnreachableException", 13);
		errorCodes.put("java.net.UnknownHostException", 14);
		errorCodes.put("java.net.UnknownServiceException", 15);
		errorCodes.put("java.net.URISyntaxException", 16);
		errorCodes.put("javax.net.ssl.SSLException", 17);
		errorCodes.put("javax.net.ssl.SSLHandshakeException", 18);
		errorCodes.put("javax.net.ssl.SSLKeyException", 19);
		errorCodes.put("javax.net.ssl.SSLPeerUnverifiedException", 20);
		errorCodes.put("javax.net.ssl.SSLProtocolException", 21);
		errorCodes.put("java.security.GeneralSecurityException", 22);
		errorCodes.put("java.security.DigestException", 23);
		errorCodes.put("java.security.InvalidAlgorithmParameterException", 24);
		errorCodes.put("java.security.KeyException", 25);
		errorCodes.put("java.security.InvalidKeyException", 26);
		errorCodes.put("java.security.KeyManagementException", 27);
		errorCodes.put("java.security.KeyStoreException", 28);
		errorCodes.put("java.security.NoSuchAlgorithmException", 29);
		errorCodes.put("java.security.NoSuchProviderException", 30);
		errorCodes.put("java.security.SignatureException", 31);
		errorCodes.put("java.security.UnrecoverableEntryException", 32);
		errorCodes.put("java.security.UnrecoverableKeyException", 33);
		errorCodes.put("java.security.cert.CertificateEncodingException", 34);
		errorCodes.put("java.security.cert.CertificateException", 35);
		errorCodes.put("java.security.cert.CertificateExpiredException", 36);
		errorCodes.put("java.security.cert.CertificateNotYetValidException", 37);
		errorCodes.put("java.security.cert.CertificateParsingException", 38);
		errorCodes.put("java.security.cert.CertificateRevokedException", 39);
		errorCodes.put("java.security.cert.CertPathBuilderException", 40);
		errorCodes.put("java.security.cert.CertPathValidatorException", 41);
		errorCodes.put("java.security.cert.CertStoreException", 42);
		errorCodes.put("java.security.cert.CRLException", 43);
	}

	NetworkBreadcrumb(CoreComponent config, LogHandlerComponent logHandler) {
		this.config = config;
		this.logHandler = logHandler;
    }

	void setResponseCode(int code) {
		this.responseCode = code;
	}

	/**
	 * On a malformed URL only the error is logged, and every field, urlParsed included, keeps its
	 * old value. A URL with no path gives an empty path, which logException refuses, and a URL
	 * without a query gives a null query.
	 */
	void parseUrl(String url)  {
		try {
			URL parsed_url = new URL(url);
			this.protocol = parsed_url.getProtocol();
			this.host = parsed_url.getHost();
            this. path = parsed_url.getPath();
			this.query = parsed_url.getQuery();

			urlParsed = true;
		} catch (MalformedURLException e) {
			CrashLog.logError(e.getMessage());
		}
	}

	/**
	 * endTime keeps its first value. latency is set once, and only after setStartTime, as
	 * currentTime minus startTime cast to int: a start of 1000 and a current time of 1250 give
	 * 250. If the two are equal latency stays 0, so a later call computes it again.
	 */
	void recordTiming(long currentTime) {
		if(endTime == 0){
			endTime = currentTime;
		}
		if (startTime != 0 && latency == 0) {
			latency = (int)(currentTime - startTime);
		}
	}

	void setRequestVolume(long volume) {
        this.requestVolume = volume;
    }

	void setResponseVolume(long volume) {
		// Negative sizes are ignored and the previous value is kept.
		if(0 <= volume){
			this.responseVolume = volume;
		}
	}

	void setHost(String host) {
		this.host = host;
	}

	void setMethod(String method) {
		this.method = method;
		this.methodSet = true;
	}

	void setPath(String path) {
		this.path = path;
	}

	void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	void setQuery(String query) {
		this.query = query;
	}

	boolean isSent() {
		return this.completed;
	}

	String getMethod() {
		return this.method;
	}

	long getRequestVolume() {
		return this.requestVolume;
	}

	long getResponseVolume() {
		return this.responseVolume;
	}

	void updateLoggingTime() {
		this.loggingTime = dateFormat.format(new Date());
	}

	/**
	 * Matches the given host exactly against the configured agreement and crash hosts; an empty
	 * value or a disabled config returns false, so nothing is ignored then.
	 */
	private boolean isIgnoredUrl(String url) {
		if(TextUtils.isEmpty(url)) {
			return false;
		}
		else{
			if(ReflectionUtils.isComponentEnabled(config)) {
				return url.equals(config.getAgreementHost()) || url.equals(config.getCrashHost());
			}else{
				return false;
			}
		}
	}

	/**
	 * Adds to the running total; unlike addResponseVolume, it still counts after logging.
	 */
	void addRequestVolume(long delta) {
		this.requestVolume += delta;
	}

	String getDnsCName() {
		return dnsCName;
	}

	void setNetworkKind(String networkKind) {
		this.networkKind = networkKind;
	}

	void setStartTime(long time) {
		// Keeps the first start time; later calls have no effect until reset sets it back to 0.
		if(this.startTime == 0) {
			this.startTime = time;
		}
	}

	boolean isLogged() {
		return logged;
	}

	boolean isBodyLimitReached() {
		return bodyLimitReached;
	}

	boolean isMethodSet() {
		return methodSet;
	}

	void setUrlParsed(boolean urlParsed) {
		this.urlParsed = urlParsed;
	}

	void setDnsCName(String dnsCName) {
		this.dnsCName = dnsCName;
	}

	void setMethodSet(boolean methodSet) {
		this.methodSet = methodSet;
	}

	boolean isStopped() {
		return stopped;
	}

	/**
	 * Empty or null chunks are skipped; once the limit flag is set, further chunks are dropped
	 * whole, not truncated.
	 */
	void appendBody(String chuck) {
		if(TextUtils.isEmpty(chuck)){
			return;
		}
		if(!bodyLimitReached){
			body.append(chuck);
		}
	}

	void setBodyLimitReached(boolean bodyLimitReached) {
		this.bodyLimitReached = bodyLimitReached;
	}

	String getBody() {
		return body.toString();
	}

	boolean isUrlParsed() {
		return urlParsed;
	}

	void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public String getDnsARecord() {
		return dnsARecord;
	}

	void setDnsARecord(String dnsARecord) {
		this.dnsARecord = dnsARecord;
	}

	void clearBody() {
		body.setLength(0);
	}

	/**
	 * Clears only the timing fields, so the next setStartTime and recordTiming calls take effect
	 * again; URL parts, volumes, flags and body stay.
	 */
	void reset() {
		this.startTime = 0;
		this.endTime = 0;
		this.latency = 0;
	}

	void setLogged(boolean logged) {
		this.logged = logged;
	}

	void logException(Exception e) {
		// loggingTime is refreshed before any check, so it changes even when the method returns
		// early; calls after a successful one do nothing else.
		updateLoggingTime();
		if (logged) {
			return;
		}

		if (host == null || protocol == null || isIgnoredUrl(host)) {
			return;
		}
		// Host, protocol, path and method must all be present and non-empty; a missing one skips
		// reporting and leaves logged false.
		if (host.isEmpty() || protocol.isEmpty() || path == null || path.isEmpty() || method == null || method.isEmpty()) {
			return;
		}
		if (e != null) {
			String errorName = e.getClass().getCanonicalName();
			Integer code = errorCodes.get(errorName);
			if (code != null) {
				responseCode = code;
			} else {
				// Falls back to the "UnkownException" entry, code 1; this key must match the
				// spelling in the table, or the lookup returns null and unboxing fails.
				responseCode = errorCodes.get("UnkownException");
			}

			// A failed request is reported with zero latency, whatever recordTiming measured.
			latency = 0;
		}

		// When no network kind was given, the config's current network type is used.
		if(TextUtils.isEmpty(networkKind)){
			networkKind = config.getNetworkType();
		}

		if(ReflectionUtils.isComponentEnabled(logHandler)) {
			logHandler.saveNetworkLog(protocol, host, path, query, method, responseCode, latency,
					requestVolume, responseVolume, e, dnsCName, dnsARecord, networkKind);
		}else{
			String errorMessage = "Cannot save networkData! Because that LogHandleComponent " +
									"is NULL or not initialized.";
			CrashLog.logDebug(errorMessage);
		}

        // Runs whether or not the handler saved the data, and is keyed by the calling thread's id.
        RecordRegistry.getInstance().removeRecord(Thread.currentThread().getId());

		String request_protocol = "request protocol : "+protocol+"\n";
		String request_domain = "request domain : "+host+"\n";
		String path_param = "request path param : "+path+"\n";
		String query_param = "request query param : "+query+"\n";
		String method_param = "request method : "+method+"\n";
		String dnsCName_log = "DNS CName : "+dnsCName+"\n";
		String dnsARecord_log = "DNS ARecord : "+dnsARecord+"\n";
		String responseCode_log = "response code : "+responseCode+"\n";
		String responseMessage_log = "response message : "+responseMessage+"\n";
		String latency_log = "latency value : "+latency+"\n";
		String requestVolume_log = "request Volume : "+requestVolume+"\n";
		String responseVolume_log = "response Volume : "+responseVolume+"\n";
		String networkKind_log = "network kind : "+networkKind+"\n";
		String loggingTime_log = "logging time : "+loggingTime+"\n";


        StringBuilder sb = new StringBuilder();
        sb.append("\n========================NETWORK BREADCRUMB START========================")
                .append("\n")
                .append(request_protocol)
                .append(request_domain)
                .append(path_param)
                .append(query_param)
                .append(method_param)
                .append(dnsCName_log)
                .append(dnsARecord_log)
                .append(responseCode_log)
                .append(responseMessage_log)
                .append(latency_log)
                .append(requestVolume_log)
                .append(responseVolume_log)
                .append(networkKind_log)
                .append(loggingTime_log)
                .append("========================NETWORK BREADCRUMB END========================");
		CrashLog.logInfo(sb.toString());
		// Set last, after the log block is written; it blocks repeat reports and stops
		// addResponseVolume.
		logged = true;
	}

	void addResponseVolume(long bytes) {
		// Ignored after logging, so the byte count stays as reported.
		if(!logged){
			this.responseVolume += bytes;
		}
	}

	void setStopped(boolean stopped) {
		this.stopped = stopped;
	}
}
