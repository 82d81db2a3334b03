/*
 * Creates TLS sockets from a context that uses the platform's default key and trust managers. It
 * adds a host-name check to the two overloads that take a host name string. On Android 7 and later
 * the check runs inside the handshake through endpoint identification. On older versions,
 * createSocket(String, int) checks the finished session with the platform verifier. The remaining
 * overloads pass straight to the delegate.
 */
package com.talvavan.raltenix;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;

import android.os.Build;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public  class TrustAllSocketFactory extends SSLSocketFactory
{
	private final SSLSocketFactory delegate;

	public TrustAllSocketFactory()
	{
		try
		{
			SSLContext sc = SSLContext.getInstance("TLS");
			// Passing null managers selects the platform defaults for keys and trust.
			sc.init(null, null, new SecureRandom());
			this.delegate = sc.getSocketFactory();
		}
		catch (Exception e)
		{
			// Any failure is rethrown unchecked, so construction either yields a working delegate
			// or throws.
			throw new RuntimeException(e);
		}
	}

	public static SSLSocketFactory create()
	{
		return new TrustAllSocketFactory();
	}

	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
	{
		// Layers TLS over an existing connection; on Android 7 and later, the host check is set
		// for the handshake that follows.
		return checkHostnameInHandshake((SSLSocket) this.delegate.createSocket(s, host, port, autoClose));
	}

	public String[] getDefaultCipherSuites()
	{
		return this.delegate.getDefaultCipherSuites();
	}
	
	public String[] getSupportedCipherSuites()
	{
		return this.delegate.getSupportedCipherSuites();
	}
	
	/**
	 * Unlike the other overloads, this one connects with a 5000 ms timeout and finishes the
	 * handshake before returning. Connection or handshake failures, a certificate that doesn't
	 * name the host among them, surface here as IOException.
	 */
	public Socket createSocket(String host, int port) throws IOException 
	{
		// Endpoint identification must be set before the handshake starts, so it is applied to the
		// unconnected socket first.
		SSLSocket socket = checkHostnameInHandshake((SSLSocket) this.delegate.createSocket());
		socket.connect(new InetSocketAddress(host, port), 5000);
		socket.startHandshake();
		// Runs after startHandshake because the session it checks exists only from then on.
		checkHostname(socket, host);
		return socket;		
	}

	/** From Android 7, the handshake checks that the server's certificate names the host, as HttpsURLConnection does. */
	static SSLSocket checkHostnameInHandshake(SSLSocket socket)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			SSLParameters parameters = socket.getSSLParameters();
			// The "HTTPS" algorithm makes the handshake fail when the certificate doesn't match
			// the host name.
			parameters.setEndpointIdentificationAlgorithm("HTTPS");
			socket.setSSLParameters(parameters);
		}
		return socket;
	}

	/** Before Android 7, the platform's verifier checks the host name after the handshake. */
	static void checkHostname(SSLSocket socket, String host) throws SSLPeerUnverifiedException
	{
		// On Android 7 and later this does nothing, since the handshake has already checked the
		// host.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && !HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession()))
			throw new SSLPeerUnverifiedException("Hostname " + host + " not verified");
	}
		
	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
	{
		// None of these delegating overloads sets a host check.
		return this.delegate.createSocket(host, port, localHost, localPort);
	}
	
	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException
	{
		return this.delegate.createSocket(host, port);
	}
	
	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException 
	{
		return this.delegate.createSocket(address, port, localAddress, localPort);
	}
	
	@Override
	public Socket createSocket() throws IOException
	{
		return this.delegate.createSocket();
	}
	

	/**
	 * Verifies hostnames with the platform's default verifier
	 *
	 */
	public static class AcceptAllHostnameVerifier implements HostnameVerifier 
	{
	    /**
	     * Captured once when the class loads, so a default verifier set later on
	     * HttpsURLConnection isn't picked up.
	     */
	    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	    @Override
	    public boolean verify(String hostname, SSLSession session) 
	    {
	        return PLATFORM_VERIFIER.verify(hostname, session);
	    }	    
	}
}
