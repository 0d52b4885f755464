package net.zalvovan.crash.impl;

import android.text.TextUtils;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;

class CustomSocketImpl extends SocketImpl {
    private long threadId;
    private CoreComponent config;
    private LogHandlerComponent reporter;
    private NetworkBreadcrumb session;
    private static Field addressField;
    private static Field fdField;
    private static Field localportField;
    private static Field portField;
    private SocketImpl delegate;
    private static Method[] socketImplMethods = new Method[20];
    private static boolean reflectionReady;

    static {
        try {
            addressField = SocketImpl.class.getDeclaredField("address");
            fdField = SocketImpl.class.getDeclaredField("fd");
            localportField = SocketImpl.class.getDeclaredField("localport");
            portField = SocketImpl.class.getDeclaredField("port");
            Field[] fields = new Field[]{addressField, fdField, localportField, portField};
            int fieldsLength = fields.length;
            int i;
            for (i = 0; i < fieldsLength; i++) {
                Field field = fields[i];
                if (field != null) {
                    field.setAccessible(true);
                }
            }
            socketImplMethods[0] = SocketImpl.class.getDeclaredMethod("accept", SocketImpl.class);
            socketImplMethods[1] = SocketImpl.class.getDeclaredMethod("available");
            socketImplMethods[2] = SocketImpl.class.getDeclaredMethod("bind", InetAddress.class, Integer.TYPE);
            socketImplMethods[3] = SocketImpl.class.getDeclaredMethod("close");
            socketImplMethods[4] = SocketImpl.class.getDeclaredMethod("connect", InetAddress.class, Integer.TYPE);
            socketImplMethods[5] = SocketImpl.class.getDeclaredMethod("connect", SocketAddress.class, Integer.TYPE);
            socketImplMethods[6] = SocketImpl.class.getDeclaredMethod("connect", String.class, Integer.TYPE);
            socketImplMethods[7] = SocketImpl.class.getDeclaredMethod("create", Boolean.TYPE);
            socketImplMethods[8] = SocketImpl.class.getDeclaredMethod("getFileDescriptor");
            socketImplMethods[9] = SocketImpl.class.getDeclaredMethod("getInetAddress");
            socketImplMethods[10] = SocketImpl.class.getDeclaredMethod("getInputStream");
            socketImplMethods[11] = SocketImpl.class.getDeclaredMethod("getLocalPort");
            socketImplMethods[12] = SocketImpl.class.getDeclaredMethod("getOutputStream");
            socketImplMethods[13] = SocketImpl.class.getDeclaredMethod("getPort");
            socketImplMethods[14] = SocketImpl.class.getDeclaredMethod("listen", Integer.TYPE);
            socketImplMethods[15] = SocketImpl.class.getDeclaredMethod("sendUrgentData", Integer.TYPE);
            socketImplMethods[16] = SocketImpl.class.getDeclaredMethod("setPerformancePreferences", Integer.TYPE, Integer.TYPE, Integer.TYPE);
            socketImplMethods[17] = SocketImpl.class.getDeclaredMethod("shutdownInput");
            socketImplMethods[18] = SocketImpl.class.getDeclaredMethod("shutdownOutput");
            socketImplMethods[19] = SocketImpl.class.getDeclaredMethod("supportsUrgentData");
            Method[] mset = socketImplMethods;
            int msetLength = mset.length;
            for (i = 0; i < msetLength; i++) {
                Method method = mset[i];
                if (method != null) {
                    method.setAccessible(true);
                }
            }
            reflectionReady = true;
        } catch (NoSuchFieldException e) {
            reflectionReady = false;
        } catch (NoSuchMethodException e2) {
            reflectionReady = false;
        } catch (SecurityException e3) {
            reflectionReady = false;
        }
    }

    public CustomSocketImpl(SocketImpl impl, CoreComponent coreExecutor, LogHandlerComponent reporter) {
        this.delegate = impl;
        this.threadId = Thread.currentThread().getId();
        this.session = RecordRegistry.getInstance().getRecord(this.threadId);
        this.config = coreExecutor;
        this.reporter = reporter;
        if (this.session == null) {
            this.session = new NetworkBreadcrumb(this.config, this.reporter);
            RecordRegistry.getInstance().putRecord(Thread.currentThread().getId(), this.session);
        }
        updateLocalValues();
    }

    private Object invokeDelegate(int index, Object[] args) {
        if (this.delegate == null || !reflectionReady) {
            return null;
        }
        try {
            return socketImplMethods[index].invoke(this.delegate, args);
        } catch (IllegalAccessException e) {
            return e;
        } catch (InvocationTargetException e2) {
            return e2;
        } finally {
            updateLocalValues();
        }
    }

    private void updateLocalValues() {
        try {
            this.address = (InetAddress) addressField.get(this.delegate);
            this.fd = (FileDescriptor) fdField.get(this.delegate);
            this.port = ((Integer) portField.get(this.delegate)).intValue();
            this.localport = ((Integer) localportField.get(this.delegate)).intValue();
            if (this.address != null && !TextUtils.isEmpty(this.address.getHostAddress()) && (TextUtils.isEmpty(this.session.getDnsARecord()) || TextUtils.isEmpty(this.session.getDnsCName()))) {
                this.session.setDnsCName(this.address.getCanonicalHostName());
                this.session.setDnsARecord(this.address.getHostAddress());
            }
        } catch (IllegalAccessException e) {
            CrashLog.logError("CustomSocketImpl.updateLocalValues error. Error message : " + e.getMessage());
        }
    }

    @Override
    public final void accept(SocketImpl impl) throws IOException {
        throwIfFailed(invokeDelegate(0, new Object[]{impl}));
    }

    @Override
    public final int available() throws SocketException {
        try {
            ensureOpen();
            return ((Integer) requireResult(invokeDelegate(1, new Object[0]))).intValue();
        } catch (IOException e) {
            if (this.session != null) {
                this.session.logException(e);
            }
            throw e;
        }
    }

    @Override
    public final void bind(InetAddress inetAddress, int port) throws IOException {
        throwIfFailed(invokeDelegate(2, new Object[]{inetAddress, Integer.valueOf(port)}));
    }

    @Override
    public final void close() throws IOException {
        Object obj = invokeDelegate(3, new Object[0]);
        RecordRegistry.getInstance().removeRecord(this.threadId);
        throwIfFailed(obj);
    }

    @Override
    public final void connect(InetAddress address, int port) throws IOException {
        Object obj = invokeDelegate(4, new Object[]{address, Integer.valueOf(port)});
        if (obj instanceof Exception) {
            if (this.session != null) {
                this.session.logException((Exception) obj);
            }
            if (IOException.class.isAssignableFrom(((Exception) obj).getCause().getClass())) {
                this.fd = null;
                throw ((IOException) ((IOException) ((Exception) obj).getCause()));
            }
        }
    }

    @Override
    public final void connect(SocketAddress socketAddress, int timeout) throws IOException {
        Object obj = invokeDelegate(5, new Object[]{socketAddress, Integer.valueOf(timeout)});
        if (obj instanceof Exception) {
            if (this.session != null) {
                this.session.logException((Exception) obj);
            }
            if (IOException.class.isAssignableFrom(((Exception) obj).getCause().getClass())) {
                this.fd = null;
                throw ((IOException) ((IOException) ((Exception) obj).getCause()));
            }
        }
    }

    @Override
    public final void connect(String hostname, int port) throws IOException {
        Object obj = invokeDelegate(6, new Object[]{hostname, Integer.valueOf(port)});
        if (obj instanceof Exception) {
            if (this.session != null) {
                this.session.logException((Exception) obj);
            }
            if (IOException.class.isAssignableFrom(((Exception) obj).getCause().getClass())) {
                this.fd = null;
                throw ((IOException) ((IOException) ((Exception) obj).getCause()));
            }
        }
    }

    @Override
    public final void create(boolean isStreaming) throws IOException {
        throwIfFailed(invokeDelegate(7, new Object[]{Boolean.valueOf(isStreaming)}));
        this.session.setStartTime(CrashUtils.getServerTimeMillis());
        this.session.setNetworkKind(this.config.getNetworkType());
    }

    @Override
    public final FileDescriptor getFileDescriptor() {
        return (FileDescriptor) invokeDelegate(8, new Object[0]);
    }

    @Override
    public final InetAddress getInetAddress() {
        return (InetAddress) invokeDelegate(9, new Object[0]);
    }

    @Override
    public final InputStream getInputStream() throws SocketException {
        try {
            ensureOpen();
            InputStream stream = (InputStream) requireResult(invokeDelegate(10, new Object[0]));
            if (stream instanceof HttpTrackingInputStream) {
                return stream;
            }
            return new HttpTrackingInputStream(stream);
        } catch (IOException e) {
            if (this.session != null) {
                this.session.logException(e);
            }
            throw e;
        }
    }

    @Override
    public final int getLocalPort() {
        return ((Integer) invokeDelegate(11, new Object[0])).intValue();
    }

    @Override
    public final Object getOption(int optID) throws SocketException {
        try {
            return this.delegate.getOption(optID);
        } catch (IOException e) {
            if (this.session != null) {
                this.session.logException(e);
            }
            throw e;
        }
    }

    @Override
    public final OutputStream getOutputStream() throws SocketException {
        try {
            ensureOpen();
            OutputStream outputStream = (OutputStream) requireResult(invokeDelegate(12, new Object[0]));
            if (outputStream instanceof HttpTrafficOutputStream) {
                return outputStream;
            }
            return new HttpTrafficOutputStream(outputStream);
        } catch (IOException e) {
            if (this.session != null) {
                this.session.logException(e);
            }
            throw e;
        }
    }

    @Override
    public final int getPort() {
        return ((Integer) invokeDelegate(13, new Object[0])).intValue();
    }

    @Override
    public final void listen(int backlog) throws IOException {
        throwIfFailed(invokeDelegate(14, new Object[]{Integer.valueOf(backlog)}));
    }

    @Override
    public final void sendUrgentData(int value) {
        invokeDelegate(15, new Object[]{Integer.valueOf(value)});
    }

    @Override
    public final void setOption(int optID, Object value) throws SocketException {
        try {
            this.delegate.setOption(optID, value);
        } catch (IOException e) {
            if (this.session != null) {
                this.session.logException(e);
            }
            throw e;
        }
    }

    @Override
    public final void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
        invokeDelegate(16, new Object[]{Integer.valueOf(connectionTime), Integer.valueOf(latency), Integer.valueOf(bandwidth)});
    }

    @Override
    public final void shutdownInput() {
        invokeDelegate(17, new Object[0]);
    }

    @Override
    public final void shutdownOutput() {
        invokeDelegate(18, new Object[0]);
    }

    @Override
    public final boolean supportsUrgentData() {
        return ((Boolean) invokeDelegate(19, new Class[0])).booleanValue();
    }

    @Override
    public final String toString() {
        return this.delegate.toString();
    }

    private Object requireResult(Object result) throws SocketException {
        if (result == null || result instanceof Exception) {
            Throwable cause = result instanceof InvocationTargetException ? ((Throwable) result).getCause() : (Throwable) result;
            if (cause instanceof SocketException) {
                throw (SocketException) cause;
            }
            SocketException socketException = new SocketException(cause == null ? "Socket delegate unavailable" : String.valueOf(cause.getMessage()));
            socketException.initCause(cause);
            throw socketException;
        }
        return result;
    }

    // the delegate's own IOException, as the connect methods throw it
    private void throwIfFailed(Object result) throws IOException {
        if (result instanceof InvocationTargetException && ((Exception) result).getCause() instanceof IOException) {
            throw (IOException) ((Exception) result).getCause();
        }
    }

    private void ensureOpen() throws SocketException {
        if (this.fd == null || !this.fd.valid()) {
            throw new SocketException("Socket is Closed");
        }
    }
}
